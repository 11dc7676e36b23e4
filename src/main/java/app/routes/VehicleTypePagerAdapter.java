package app.routes;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per vehicle type, in the order of vehicleTypes. Each page is a new RoutesFragment2 for
 * that type.
 */
class VehicleTypePagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> vehicleTypes;

    VehicleTypePagerAdapter(FragmentManager fm, List<Integer> vehicleTypes) {
        super(fm, 1);
        this.vehicleTypes = vehicleTypes;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public RoutesFragment2 getItem(int position) {
        return RoutesFragment2.newInstance(vehicleTypes.get(position));
    }
}
