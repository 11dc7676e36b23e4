/*
 * Lists a route's stops inside the route info dialog and opens a stop screen when one is tapped.
 * onCreate reads the route from the cache by id, and onCreateView sets a StopsAdapter whose click
 * callback leads to onStopSelected. That method picks a stop fragment, logs an analytics event and
 * dismisses the parent dialog. It then posts the fragment transaction to the dialog's parent
 * manager so it runs on a later pass of the message loop.
 */
package app.routeinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.BaseTabFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import stops.SmartStopsFragment;
import stops.StopDetailsFragment;

public class RouteStopsFragment extends Fragment {
    public Route route;

    private static void addFragment(FragmentManager fm, BaseTabFragment f, String tag) {
        // A commit after the state is saved throws, so in that case the transaction is dropped.
        if (!fm.isStateSaved()) {
            // The tag is used both for the fragment and for its back stack entry.
            fm.beginTransaction()
                    .replace(R.id.fragment_container, f, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    private void onStopSelected(View v, int position, Stop item) {

        // The parent is expected to be RouteInfoDialogFragment; without a parent the tap is
        // ignored.
        RouteInfoDialogFragment container = (RouteInfoDialogFragment) getParentFragment();
        if (container == null) {
            return;
        }
        FirebaseAnalytics.getInstance(getContext()).logEvent("stops_apply", null);

        BaseTabFragment f;

        // Fixed stops open StopDetailsFragment under the tag "stops_smart_native_fragment"; other
        // stops open SmartStopsFragment under "stops_smart_fragment".
        if (item.isFixed()) {
            f = new StopDetailsFragment();
        } else {
            f = new SmartStopsFragment();
        }

        String tag = item.isFixed() ? "stops_smart_native_fragment" : "stops_smart_fragment";

        Bundle args = new Bundle();
        args.putLong("stop_id", item.getId());
        f.setArguments(args);

        // If this fragment is no longer added, nothing opens, although the analytics event has
        // already been logged.
        if (!isAdded()) {
            return;
        }

        // The manager is captured before dismiss so the posted lambda still has it.
        FragmentManager fm = container.getParentFragmentManager();
        container.dismiss();

        // The transaction runs later from the handler's queue, after this click and the dismiss
        // call have returned.
        new Handler().post(() -> addFragment(fm, f, tag));
    }

    public static RouteStopsFragment newInstance(long routeId) {
        RouteStopsFragment fragment = new RouteStopsFragment();

        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.route = CityBusApplication.getInstance().getRouteCache().getRoute(args.getLong("route_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.dialog_routes_info_stops_list, container, false);
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is built once from the route read in onCreate.
        recyclerView.setAdapter(new StopsAdapter(route, (v, position, item) -> onStopSelected(v, position, item)));

        return recyclerView;
    }
}
