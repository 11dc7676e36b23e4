/*
 * Supplies the routes pager with one RouteSelectFragment per vehicle type, titled from a string
 * resource named after that type.
 */
package app.routes;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;
import java.util.Locale;

import app.core.CityBusUtils;

class RoutesPagerAdapter extends FragmentPagerAdapter {

    private final List<Integer> vehicleTypes;
    private final Context context;

    RoutesPagerAdapter(FragmentManager fm, List<Integer> vehicleTypes, Context context) {
        // Only the visible page is moved to the resumed state; off-screen pages stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.vehicleTypes = vehicleTypes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return vehicleTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Builds the name vehicle_type_<type> with Locale.US digits and resolves it to a string
        // id.
        int titleId = CityBusUtils.getResourceId(null,
                String.format(Locale.US, "vehicle_type_%d",
                        vehicleTypes.get(position)), "string");
        return context.getString(titleId);
    }

    @Override
    public RouteSelectFragment getItem(int position) {
        return RouteSelectFragment.newInstance(vehicleTypes.get(position));
    }

}
