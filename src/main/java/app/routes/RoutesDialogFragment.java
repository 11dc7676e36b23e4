/*
 * Shows a dialog with a pager page and a tab for each vehicle type, and lets the user build a
 * route selection that the first button saves. The selection lives in the ViewModel's
 * selectedRouteIds, which the buttons replace or edit in place. An observer registered in
 * onCreateView then recounts the tab badges and relabels the third button on every change. The
 * current page is kept in the ViewModel, and a "page_id" argument can override it when the view is
 * created.
 */
package app.routes;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.android.material.badge.BadgeDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.base.BaseDialog;
import app.core.CityBusUtils;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

public class RoutesDialogFragment extends BaseDialog implements View.OnClickListener, View.OnLongClickListener {
    private RoutesViewModel viewModel;
    private TabLayout tabLayout;

    // shows on each tab's badge how many selected routes belong to its vehicle type
    private void updateTabCounts(Button clearButton, ArrayList<Long> ids) {
        // While anything is selected, the third button offers clearing; with nothing selected it
        // offers selecting all.
        clearButton.setText(ids.size() > 0 ? R.string.routes_clear : R.string.routes_all);
        SparseIntArray counts = new SparseIntArray();
        for (Long id : ids) {
            // Ids with no known vehicle type are skipped and count toward no tab.
            Integer type = viewModel.routeTypes.get(id);
            if (type != null) {
                counts.put(type, counts.get(type, 0) + 1);
            }
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // Tab i stands for vehicleTypes.get(i), the list the pager is built from. With
                // selected ids of types 1, 1 and 3, the type 1 tab shows 2, the type 3 tab shows
                // 1, and every other badge is hidden.
                int count = counts.get(viewModel.vehicleTypes.get(i), 0);
                BadgeDrawable badge = tab.getOrCreateBadge();
                badge.setNumber(count);
                badge.setVisible(count > 0);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case android.R.id.button1:
                // An empty selection is not saved; a toast appears and the dialog stays open.
                if (viewModel.selectedRouteIds.getValue().size() == 0) {
                    CityBusUtils.showToast(getContext(), getString(R.string.routes_not_selected), Toast.LENGTH_SHORT);
                    return;
                }
                CityBusApplication.getInstance().saveSelectedRoutes(viewModel.selectedRouteIds.getValue());
                break;
            case android.R.id.button3:
                // clears the selection, or selects every route of the current vehicle type
                ArrayList<Long> ids = viewModel.selectedRouteIds.getValue();
                if (ids.size() > 0) {
                    // The current list is edited in place and then set again, so observers run
                    // with the same instance holding the new contents.
                    ids.clear();
                } else {
                    // Only routes of the vehicle type currently shown are added, not those of
                    // every type.
                    List<Route> routes = viewModel.getRoutes(viewModel.getCurrentVehicleType());
                    ids.clear();
                    for (int i = 0; i < routes.size(); i++) {
                        ids.add(routes.get(i).getId());
                    }
                }
                viewModel.selectedRouteIds.setValue(ids);
                return;
        }
        // Reached after saving and for any other button, such as button2, which closes without
        // saving; the third button returns earlier, so the dialog stays open.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this dialog, so the ViewModel lives as long as the dialog does.
        viewModel = new ViewModelProvider(this).get(RoutesViewModel.class);
        View v = inflater.inflate(R.layout.dialog_with_pager, container, false);
        v.findViewById(android.R.id.button1).setOnClickListener(this);
        v.findViewById(android.R.id.button2).setOnClickListener(this);
        Button clearButton = v.findViewById(android.R.id.button3);
        clearButton.setText(R.string.routes_all);
        clearButton.setVisibility(View.VISIBLE);
        clearButton.setOnClickListener(this);
        clearButton.setOnLongClickListener(this);
        ViewPager pager = v.findViewById(R.id.dialog_pager);
        VehicleTypePagerAdapter pagerAdapter = new VehicleTypePagerAdapter(getChildFragmentManager(), viewModel.vehicleTypes);
        pager.setAdapter(pagerAdapter);
        int latestPage = viewModel.selectedPage;
        if (getArguments() != null) {
            // A missing argument reads as -1 and, like any negative page, falls back to the page
            // kept in the ViewModel.
            latestPage = getArguments().getInt("page_id", -1);
            if (latestPage < 0) {
                latestPage = viewModel.selectedPage;
            }
        }
        // Clamped to the existing pages: with three vehicle types, a requested page of 5 opens
        // page 2.
        viewModel.selectedPage = androidx.core.math.MathUtils.clamp(latestPage, 0, pagerAdapter.getCount() - 1);
        pager.setCurrentItem(viewModel.selectedPage);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping this current lets the ViewModel save the page when cleared and lets the
                // select-all button use the shown vehicle type.
                viewModel.selectedPage = position;
            }
        });
        tabLayout = v.findViewById(R.id.dialog_tabs);
        tabLayout.setupWithViewPager(pager);
        // Runs after setupWithViewPager, which creates one tab per pager page, so tab i matches
        // vehicleTypes.get(i).
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                int type = viewModel.vehicleTypes.get(i);
                // tab icon from the drawable named after the vehicle type
                tab.setIcon(CityBusUtils.getResourceId(getContext(), String.format(Locale.US, "ic_vehicle_type_%d", type), "drawable"));
            }
        }
        // Observed with the view's lifecycle, so the badges update for the initial value and for
        // every later change while the view exists.
        viewModel.selectedRouteIds.observe(getViewLifecycleOwner(), ids -> updateTabCounts(clearButton, ids));
        return v;
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press selects the routes of every type, but only when nothing is selected;
        // otherwise it returns false and leaves the press unconsumed.
        if (viewModel.selectedRouteIds.getValue().size() > 0) {
            return false;
        }
        ArrayList<Long> ids = CityBusApplication.getDataRepository().getRouteIds();
        viewModel.selectedRouteIds.setValue(ids);
        return true;
    }
}
