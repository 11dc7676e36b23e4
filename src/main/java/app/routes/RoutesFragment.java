/*
 * Hosts the routes screen: a ViewPager with one RouteSelectFragment per vehicle type, tabs with
 * icons and badges counting the selected routes of each type, and a menu row for select or clear
 * all, search and confirm. It owns the RoutesViewModel that the child pages fetch through their
 * parent fragment, so the selected id list it observes is the same one those pages edit.
 * Confirming saves the selection through the application object and pops this fragment off the
 * back stack; child pages trigger the same pop on a long press.
 */
package app.routes;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.math.MathUtils;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AppPrefs;
import app.common.BaseTabFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.Route;

import app.core.CityBusUtils;
import app.core.RemoteConfigValues;

public class RoutesFragment 
    extends BaseTabFragment
    implements View.OnClickListener, 
               View.OnLongClickListener
{

    private RoutesViewModel viewModel;
    private LinearLayout routesMenu;
    private TabLayout tabLayout;

    /**
     * Popping after the fragment manager has saved its state throws IllegalStateException, and a
     * detached fragment has no manager, so both cases skip the pop.
     */
    void popBackStack() {
        if(isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }

    private void updateBadges(View rootView, ArrayList<Long> selectedIds) {
        ((TextView) rootView.findViewById(R.id.routes_select_all_name))
                .setText((selectedIds.size() > 0)?
                        R.string.routes_clear_all:
                        R.string.routes_select_all);

        // Counts selected routes per vehicle type and skips ids with no known type. For ids {3, 4,
        // 8} with types 1, 1 and 2, type 1 counts 2 and type 2 counts 1.
        SparseIntArray selectedCounts = new SparseIntArray();
        for(Long routeId: selectedIds) {
            Integer vehicleType = viewModel.routeTypes.get(routeId);
            if(vehicleType != null) {
                selectedCounts.put(vehicleType,
                        selectedCounts.get(vehicleType, 0) + 1);
            }
        }

        // Tab i stands for vehicleTypes.get(i), the same order the pager adapter uses. A tab whose
        // type has no selected route gets a hidden badge.
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null) {
                int count = selectedCounts.get(
                        viewModel.vehicleTypes.get(i), 0);

                BadgeDrawable badge = tab.getOrCreateBadge();
                badge.setNumber(count);
                badge.setVisible(count > 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState
    ) {
        RemoteConfigValues.logScreenView(getContext(), "routes");

        View rootView = inflater.inflate(
                R.layout.fragment_routes, container, false);

        ViewPager viewPager = rootView.findViewById(R.id.pager);
        RoutesPagerAdapter adapter = new RoutesPagerAdapter(
                getChildFragmentManager(), viewModel.vehicleTypes, getContext());
        viewPager.setAdapter(adapter);

        // The page remembered in the view model wins unless the arguments name a page of zero or
        // more. The result is clamped to the adapter's range before use.
        int page = viewModel.selectedPage;
        if(getArguments() != null) {
            int pageFromArgs = getArguments().getInt("page_id", -1);
            if(pageFromArgs >= 0) {
                page = pageFromArgs;
            }
        }
        viewModel.selectedPage = MathUtils.clamp(page,
                0, adapter.getCount() - 1);
        viewPager.setCurrentItem(viewModel.selectedPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int pos, float offset, int offsetPx) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Recorded in the view model so the page survives the view being rebuilt.
                viewModel.selectedPage = position;

            }
        });

        tabLayout = rootView.findViewById(R.id.tabs);
        // Tab titles come from the pager adapter. Icons are looked up by a resource name built
        // from the vehicle type, with Locale.US keeping the digits ASCII.
        tabLayout.setupWithViewPager(viewPager);

        //icons margin
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null) {
                tab.setIcon(CityBusUtils.getResourceId(getContext(),
                        String.format(Locale.US, "ic_vehicle_type_%d",
                                viewModel.vehicleTypes.get(i)), "drawable"));

                // Treats the tab view's first child as the icon and cuts its bottom margin to a
                // third.
                View icon = tab.view.getChildAt(0);
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams)icon.getLayoutParams();

                lp.bottomMargin /= 3;
                icon.setLayoutParams(lp);
            }
        }

        // Badges and the select-all label refresh whenever the shared selection changes.
        viewModel.selectedRouteIds.observe(getViewLifecycleOwner(),
                selectedIds -> updateBadges(rootView, selectedIds));

        routesMenu = rootView.findViewById(R.id.routes_menu);
        // Every menu child reports to onClick; only the first child also gets the long-press
        // handler.
        for(int i = 0; i < routesMenu.getChildCount(); i++) {
            routesMenu.getChildAt(i).setOnClickListener(this);
        }
        routesMenu.getChildAt(0).setOnLongClickListener(this);

        updateShowcase();

        return rootView;
    }

    private void updateShowcase() {
        if(getActivity() == null) {
            return;
        }

        // Assumes the host activity is MainActivity.
        TutorialManager showcase = ((MainActivity)getActivity()).getTutorialManager();
        if(showcase.shouldShowRoutes()) {
            showcase.showRoutesTutorial(routesMenu);
        }
    }

    @Override
    public int getPageId() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment; child pages reach the same instance through getParentFragment.
        viewModel = new ViewModelProvider(this)
                .get(RoutesViewModel.class);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With anything selected, this clears the whole selection across all types. With nothing
        // selected, it selects every route of the current vehicle type only. The list is edited in
        // place and set again to notify observers.
        if(id == R.id.routes_select_all) {
            ArrayList<Long> ids = viewModel.selectedRouteIds.getValue();
            if(ids.size() > 0) {
                ids.clear();
            } else {
                List<Route> routes = viewModel.getRoutes(
                        viewModel.getCurrentVehicleType());
                ids.clear();
                for(int i = 0; i < routes.size(); i++) {
                    ids.add(routes.get(i).getId());
                }
            }
            viewModel.selectedRouteIds.setValue(ids);
        } else if(id == R.id.routes_search) {
            if(getActivity() != null) {
                ((MainActivity)getActivity()).navigateToPage(3);
            }
        } else if(id == R.id.routes_set) {
            // Confirming with an empty selection only shows a toast and keeps the screen open.
            if(viewModel.selectedRouteIds.getValue().size() == 0) {
                CityBusUtils.showToast(getContext(),
                        getString(R.string.routes_not_selected),
                        Toast.LENGTH_SHORT);
            } else {
                CityBusApplication.getInstance()
                        .saveSelectedRoutes(
                                viewModel.selectedRouteIds.getValue());
                popBackStack();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Acts only when nothing is selected. Returning false leaves the press unconsumed, so the
        // normal click can still run on release.
        if(viewModel.selectedRouteIds.getValue().size() > 0) {
            return false;
        }

        // nothing is selected: restore the saved selection
        ArrayList<Long> latestIds = AppPrefs
                .getSelectedRouteIds();
        // Returning true consumes the long press after the saved selection has been put back.
        viewModel.selectedRouteIds.setValue(latestIds);
        return true;
    }


}
