/*
 * Shows a checkbox list of one vehicle type's routes, taken from the RoutesViewModel shared with
 * the parent dialog. Taps change viewModel.selectedRouteIds, whose observer diffs the old and new
 * ids to decide which rows to rebind. Updates to routeCounts rebind only the rows whose route has
 * a count. A long press on a checkbox saves that one route alone through the application and
 * dismisses the parent dialog. With no routes, the page shows an empty view whose tap opens the
 * system's app settings.
 */
package app.routes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

/**
 * One page of the routes dialog, listing routes of one vehicle type. It shares the dialog's
 * RoutesViewModel.
 */
public class RoutesDialogPageFragment extends Fragment {
    private RoutesViewModel viewModel;
    /**
     * Row positions in the adapter index into this list. Clicks and diffs rely on that when they
     * call routes.get(position).
     */
    private List<Route> routes;

    public RoutesDialogPageFragment() {
        // Starts empty, so a page created without arguments shows the empty view.
        routes = new ArrayList<>(0);
    }

    /**
     * Falls back to the app list settings when the app details screen cannot be opened.
     */
    private void openAppSettings(View view) {
        try {
            String packageName = CityBusApplication.getInstance().getPackageName();
            // Opens this app's own details screen, built from its package name.
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + packageName));
            startActivity(settingsIntent);
        } catch (android.content.ActivityNotFoundException e) {
            // Reached only when no activity handles the details intent.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }

    // a single toggled route is refreshed alone, larger changes refresh the whole list
    private void onSelectionChanged(SelectRoutesAdapter adapter, ArrayList<Long> newIds) {
        List<Long> oldIds = adapter.getSelectedIds();
        // Old ids must be read before setSelectedIds replaces them. For example, old [1, 2] and
        // new [2, 3] give disabled [1] and enabled [3], two changes, so the whole list refreshes.
        List<Long> disabled = new ArrayList<>(oldIds);
        disabled.removeAll(newIds);
        List<Long> enabled = new ArrayList<>(newIds);
        enabled.removeAll(oldIds);
        // The new ids are set before notifying, so rebinding reads them.
        adapter.setSelectedIds(newIds);
        // For example, old [1, 2] and new [1, 2, 3] give enabled [3] and disabled [], one change,
        // so only the row of route 3 is rebound. Equal lists give zero changes and nothing is
        // notified.
        int changes = enabled.size() + disabled.size();
        if (changes == 1) {
            for (int i = 0; i < routes.size(); i++) {
                Route route = routes.get(i);
                // Null entries are skipped. Both lists are checked, so the row is found whichever
                // way the route flipped.
                if (route != null && (enabled.contains(route.getId()) || disabled.contains(route.getId()))) {
                    adapter.notifyItemChanged(i);
                }
            }
        } else if (changes > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onCountsChanged(SelectRoutesAdapter adapter, HashMap<Long, Integer> counts) {
        if (counts != null) {
            for (int i = 0; i < routes.size(); i++) {
                // Only rows whose route has a count in the map are rebound, and a null map changes
                // nothing.
                if (counts.containsKey(routes.get(i).getId())) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    public static RoutesDialogPageFragment newInstance(int type) {
        // The type goes into the arguments Bundle rather than a field, so it survives the fragment
        // being recreated.
        RoutesDialogPageFragment fragment = new RoutesDialogPageFragment();
        Bundle bundle = new Bundle();
        // Read back in onCreate to pick this page's routes.
        bundle.putInt("routes_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the parent fragment, so every page and the dialog share one selection and one
        // count map. This fragment must be hosted inside a fragment.
        viewModel = new ViewModelProvider(getParentFragment()).get(RoutesViewModel.class);
        Bundle args = getArguments();
        if (args != null) {
            int type = args.getInt("routes_type");
            // This can be null for a type with no entry, and onCreateView shows the empty view
            // then.
            routes = viewModel.getRoutes(type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routes_select, container, false);
        RecyclerView recycler = v.findViewById(R.id.list);
        // Covers both a null list for a type with no entry and an empty list.
        if (routes == null || routes.size() == 0) {
            recycler.setVisibility(View.GONE);
            View emptyView = v.findViewById(R.id.routes_empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(this::openAppSettings);
        } else {
            final SelectRoutesAdapter adapter = new SelectRoutesAdapter(routes, viewModel.selectedRouteIds.getValue(),
                    new SelectRoutesAdapter.Listener() {
                        @Override
                        public void onClick(View view, int position) {
                            // A tap on the checkbox has already toggled it. A tap elsewhere on the
                            // row toggles it here, so both paths end with the checkbox showing the
                            // wanted state.
                            boolean isCheckbox = view.getId() == R.id.routes_select_checkbox;
                            CheckBox checkbox = (CheckBox) (isCheckbox ? view : view.findViewById(R.id.routes_select_checkbox));
                            if (!isCheckbox) {
                                checkbox.setChecked(!checkbox.isChecked());
                            }
                            // Unchecking passes false, and updateSelection then removes the id.
                            updateSelection(routes.get(position).getId(), checkbox.isChecked(), false);
                        }

                        @Override
                        public void onLongClick(View view, int position) {
                            // Only the checkbox has a long-click listener. Long press picks just
                            // this route.
                            if (view.getId() == R.id.routes_select_checkbox) {
                                CheckBox checkbox = (CheckBox) view;
                                checkbox.setChecked(true);
                                updateSelection(routes.get(position).getId(), true, true);
                            }
                        }
                    });
            recycler.setAdapter(adapter);
            // Both observers end with the view, so a rebuilt view gets a fresh adapter and fresh
            // observers.
            viewModel.selectedRouteIds.observe(getViewLifecycleOwner(), ids -> onSelectionChanged(adapter, ids));
            viewModel.routeCounts.observe(getViewLifecycleOwner(), counts -> onCountsChanged(adapter, counts));
        }
        return v;
    }

    // single: select only this route, save it and close the dialog
    public void updateSelection(long id, boolean selected, boolean single) {
        // Changes the list held by the LiveData in place rather than a copy.
        ArrayList<Long> ids = viewModel.selectedRouteIds.getValue();
        if (single) {
            // The dialog closes right after saving, so the list is not handed back to
            // selectedRouteIds.
            ids.clear();
            ids.add(id);
            CityBusApplication.getInstance().saveSelectedRoutes(ids);
            // The parent is cast to RoutesDialogFragment. The null check covers a page no longer
            // attached to a parent.
            RoutesDialogFragment dialog = (RoutesDialogFragment) getParentFragment();
            if (dialog != null) {
                dialog.dismiss();
            }
        } else {
            if (selected) {
                ids.add(id);
            } else {
                // The primitive long boxes to Long and picks remove(Object), so this removes by
                // value. An int id would remove by index instead.
                ids.remove(id);
            }
            // Setting the same list instance again still notifies every observer, which runs
            // onSelectionChanged on each page.
            viewModel.selectedRouteIds.setValue(ids);
        }
    }
}
