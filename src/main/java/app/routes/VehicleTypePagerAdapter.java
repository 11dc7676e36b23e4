package app.routes;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per vehicle type, in the order of vehicleTypes. Each page is a new RoutesDialogPageFragment for
 * that type.
 */
class VehicleTypePagerAdapter extends FragmentPagerAdapter {
    private final List<Integer> vehicleTypes;

    VehicleTypePagerAdapter(FragmentManager fm, List<Integer> vehicleTypes) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.vehicleTypes = vehicleTypes;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public RoutesDialogPageFragment getItem(int position) {
        return RoutesDialogPageFragment.newInstance(vehicleTypes.get(position));
    }
}
