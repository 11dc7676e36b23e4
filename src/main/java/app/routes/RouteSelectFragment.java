/*
 * Shows the routes of one vehicle type as a selectable list and keeps it in step with a
 * RoutesViewModel shared with the parent fragment. The vehicle type arrives as an argument, and
 * onCreate fetches the route list from the view model. onCreateView then either shows an empty
 * view or builds the adapter and observes the selected id list and the count map. Taps toggle a
 * route in the shared selection, long presses make it the only selected route, save it and close
 * the parent screen, and taps on a badge open a route dialog. Changes to the selection are diffed
 * so that a single toggle rebinds only one row.
 */
package app.routes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

import app.core.CityBusUtils;
import app.core.DialogManager;

import app.base.BaseDialog;

import app.widget.InsetDividerDecoration;

public class RouteSelectFragment extends Fragment {

    /**
     * Routes of this page's vehicle type, in adapter order, so a list position doubles as an index
     * here. It is set once in onCreate and is empty when no arguments were given.
     */
    private List<Route> routes;
    private RoutesViewModel viewModel;

    /**
     * Opens this app's details page in system settings; if no activity handles that intent, it
     * falls back to the general list of installed applications. It is the action of the empty
     * view.
     */
    private void openAppSettings(View v) {
        try {
            String pkg = CityBusApplication.getInstance().getPackageName();
            startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    private void onSelectionChanged(
            RoutesAdapter adapter, ArrayList<Long> updatedIds)
    {
        // Copied before setSelectedIds so the diff below compares the adapter's previous selection
        // with the new one.
        List<Long> oldIds
                = new ArrayList<>(adapter.getSelectedIds());

        // These are set differences: for old {5, 7} and new {5, 7, 9}, removed is empty and added
        // is {9}, which gives one change.
        List<Long> removed
                = new ArrayList<>(oldIds);
        removed.removeAll(updatedIds);

        List<Long> added
                = new ArrayList<>(updatedIds);
        added.removeAll(oldIds);

        adapter.setSelectedIds(updatedIds);

        int changedCount = removed.size() + added.size();
        // Exactly one change rebinds only the matching row, and the non-null payload marks it to
        // RecyclerView as a partial update. Two or more changes redraw the whole list, and zero
        // changes do nothing.
        if(changedCount == 1) {
            for(int i = 0; i < routes.size(); i++) {
                Route route = routes.get(i);
                if(route != null &&
                    (added.contains(route.getId()) ||
                     removed.contains(route.getId())))
                {
                    adapter.notifyItemChanged(i, new Object());
                }
            }
        } else if(changedCount > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onCountsChanged(
            RoutesAdapter adapter, HashMap updatedCounts)
    {
        // A null count map is ignored; only rows whose route has a count in the map are rebound.
        if(updatedCounts == null) {
            return;
        }

        for(int i = 0; i < routes.size(); i++) {
            if(updatedCounts.containsKey(routes.get(i).getId())) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Stores the vehicle type under the key that onCreate reads back; the pager adapter creates
     * one instance per type.
     */
    public static RouteSelectFragment newInstance(int vehicleType) {
        RouteSelectFragment fragment = new RouteSelectFragment();

        Bundle args = new Bundle();
        args.putInt("routes_type", vehicleType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Passes the tapped view as the reveal anchor, together with the route id, to the dialog that
     * DialogManager shows under id 70.
     */
    private void showRouteDialog(View anchor, int routeIndex) {
        Bundle args = BaseDialog.createRevealArgs(anchor);
        args.putLong("route_id", routes.get(routeIndex).getId());
        args.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().show(70, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the parent fragment, so every page and the hosting RoutesFragment share one
        // selection and count state.
        viewModel = new ViewModelProvider(getParentFragment())
                .get(RoutesViewModel.class);

        Bundle args = getArguments();
        // Without arguments the page gets an empty list, which onCreateView turns into the empty
        // view.
        if(args != null) {
            int vehicleType = args.getInt("routes_type");
            routes = viewModel.getRoutes(vehicleType);
        } else {
            routes = new ArrayList<>(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(
                R.layout.fragment_routes_select, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.list);
        // Missing or empty routes replace the list with a view that opens app settings. Returning
        // early skips the adapter and both observers.
        if(routes == null || routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            View emptyView = rootView.findViewById(R.id.routes_empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(v -> openAppSettings(v));
            return rootView;
        }

        RoutesAdapter adapter = new RoutesAdapter(
            routes, viewModel.selectedRouteIds.getValue(), new RoutesAdapter.Listener() {
                @Override
                public void onClick(View v, int position) {
                    // A badge tap opens the route dialog instead of changing the selection.
                    if(v.getId() == R.id.badge) {
                        showRouteDialog(v, position);
                    } else {
                        boolean isCheckBox = (v.getId() == R.id.check);
                        CheckBox checkBox = (CheckBox)
                                (isCheckBox? v: v.findViewById(R.id.check));
                        // A tap on the check box has already toggled it, so only taps elsewhere in
                        // the row flip it by hand. The box state is then written to the selection.
                        if(!isCheckBox) {
                            checkBox.setChecked(!checkBox.isChecked());
                        }

                        setRouteSelected(
                                routes.get(position).getId(),
                                checkBox.isChecked(), /*isExclusive=*/false);

                    }
                }

                @Override
                public void onLongClick(View v, int position) {
                    // A long press makes this route the only selection, whatever the box state.
                    setRouteSelected(
                            routes.get(position).getId(),
                            ((CheckBox) v).isChecked(), /*isExclusive=*/true);
                }
            }
        );
        recyclerView.setAdapter(adapter);

        // Tied to the view lifecycle, so the observers stop when the view is destroyed and are
        // added again with a new adapter when it is rebuilt.
        viewModel.selectedRouteIds.observe(getViewLifecycleOwner(),
                updatedIds -> onSelectionChanged(adapter, updatedIds));
        viewModel.routeCounts.observe(getViewLifecycleOwner(),
                updatedCounts -> onCountsChanged(adapter, updatedCounts));

        LinearLayoutManager layoutManager;
        Context context = inflater.getContext();
        // At 590dp or wider the list has two columns. GridLayoutManager is a LinearLayoutManager,
        // so one variable and the vertical orientation cover both cases.
        if(CityBusUtils.getScreenWidthDp(context) >= 590.0f) {
            layoutManager = new GridLayoutManager(context, 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        int dividerInset = (int)(context.getResources()
                .getDimension(R.dimen.list_items_divider_indent));
        InsetDividerDecoration divider = new InsetDividerDecoration(
                context, 0, dividerInset);
        recyclerView.addItemDecoration(divider);

        return rootView;
    }

    /**
     * Edits the shared selection list in place rather than building a new one.
     */
    public void setRouteSelected(long routeId, boolean isSelected,
                                 boolean isExclusive)
    {
        ArrayList<Long> selectedRoutes =
                viewModel.selectedRouteIds.getValue();
        // Exclusive mode replaces the whole selection with this one route, persists it, and pops
        // the parent RoutesFragment so the routes screen closes.
        if(isExclusive) {
            selectedRoutes.clear();
            selectedRoutes.add(routeId);
            CityBusApplication.getInstance().saveSelectedRoutes(selectedRoutes);

            //closing fragment:
            RoutesFragment parent = (RoutesFragment) getParentFragment();
            if(parent != null) {
                parent.popBackStack();
            }
        } else {
            if(isSelected) {
                selectedRoutes.add(routeId);
            } else {
                // routeId is boxed to Long here, so this removes by value, not by index.
                selectedRoutes.remove(routeId);
            }

            // Setting the same list instance again notifies observers, including
            // onSelectionChanged on every page and the tab badges.
            viewModel.selectedRouteIds.setValue(selectedRoutes);
        }
    }

}
