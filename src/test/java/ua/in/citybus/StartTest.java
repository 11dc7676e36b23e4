/*
 * Checks the app's first start and a restart, with no server involved. A fresh install must import
 * the bundled cities, routes and stops, make city 10 current and select its default routes. A
 * restart must keep the saved city, the filtered route selection and any repository edits, without
 * importing the bundled data again.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import app.core.AppPrefs;
import app.core.BusRepository;
import ua.in.citybus.model.City;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopApp() throws Exception {
        AppRestart.stop();
    }

    @Test
    public void freshInstallImportsBundledCitiesRoutesAndStops() {
        BusRepository repository = CityBusApplication.getDataRepository();
        ArrayList<String> names = new ArrayList<>();
        for (City city : repository.getCities()) {
            names.add(city.getName());
        }
        assertEquals(Arrays.asList("Kharkiv", "Poltava"), names);
        assertEquals(10L, CityBusApplication.getCurrentCity().getId());
        // A TreeSet sorts the route ids and drops duplicates, so the order in which getRouteIds
        // returns them does not matter.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), new ArrayList<>(new TreeSet<>(repository.getRouteIds())));
        assertEquals(10, repository.getAllStops().size());
        assertEquals("Derzhprom", repository.findStop(1004).getName());
        // A first selection of the city takes its default routes.
        assertEquals(Arrays.asList(1L, 2L), CityBusApplication.getInstance().getSelectedRoutes());
    }

    @Test
    public void restartRestoresSavedCityAndSelectionWithoutImportingAgain() throws Exception {
        CityBusApplication app = (CityBusApplication) RuntimeEnvironment.getApplication();
        BusRepository repository = CityBusApplication.getDataRepository();
        // Route 99 is not one of the city's routes, so the restart drops it and keeps the order of
        // 3 and 1.
        AppPrefs.setSelectedRouteIds(Arrays.asList(3L, 99L, 1L));
        // Removing route 4 and setting Poltava's version to 5 are markers: a second import would
        // bring both back to their bundled state.
        repository.removeRoutesByIds(Collections.singletonList(4L));
        City poltava = repository.findCity(20);
        poltava.setDbVersion(5);
        repository.updateCity(poltava);

        AppRestart.restart(app);

        repository = CityBusApplication.getDataRepository();
        assertEquals(10L, CityBusApplication.getCurrentCity().getId());
        assertEquals(Arrays.asList(3L, 1L), app.getSelectedRoutes());
        // The selection is stored under the city-prefixed key as a comma-joined string, so "3,1"
        // shows the filtered list was written back.
        assertEquals("3,1", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString(AppPrefs.withCityPrefix("_routes_ids_selected"), null));
        assertNull(repository.findRoute(4));
        assertEquals(5L, repository.findCity(20).getDbVersion());
    }
}
