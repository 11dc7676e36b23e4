package ua.in.citybus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.BusRepository;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

/**
 * Starts the app as Android does, in Robolectric: the application class from the manifest, and
 * prints what it loaded. Run by the README's start command (mvn test -Dtest=StartApp), not by the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        BusRepository repository = CityBusApplication.getDataRepository();
        City city = CityBusApplication.getCurrentCity();
        System.out.println("Cities: " + repository.getCities().size());
        for (City each : repository.getCities()) {
            System.out.println("  " + each.getId() + " " + each.getName() + " (" + each.getRegion() + ")");
        }
        System.out.println("Current city: " + city.getName() + ", selected routes " + CityBusApplication.getInstance().getSelectedRoutes());
        System.out.println("Routes:");
        for (Route route : repository.queryRoutes(null, null)) {
            System.out.println("  " + route.getId() + " type " + route.getType() + " " + route.getName() + " " + route.getDescription());
        }
        System.out.println("Stops:");
        for (Stop stop : repository.getAllStops()) {
            System.out.println("  " + stop.getId() + " " + stop.getName() + " routes " + stop.getRouteIds());
        }
    }
}
