/*
 * Builds the favourite-stops page of the favourites dialog: it loads the stops, shows them in a
 * reorderable list or a warning when there are none, and handles taps. A remove tap deletes the
 * stop from the repository and from the shared list. Any other tap closes the parent dialog and
 * opens a stop screen chosen by whether the stop is fixed. The stops field is the same List the
 * adapter draws from, so every change to it is paired with a notify call or a switch to the empty
 * state.
 */
package app.favorites;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import app.core.SwipeDragCallback;
import app.common.BaseTabFragment;
import app.widget.InsetDividerDecoration;

import stops.SmartStopsFragment;
import stops.StopDetailsFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;

public class FavStopsFragment extends Fragment {

    private List<FavStop> stops;

    /**
     * Does nothing once the manager has saved its state, because committing then would throw
     * IllegalStateException.
     */
    private static void showFragment(FragmentManager fm, BaseTabFragment fragment, String fragmentTag) {
        if (fm.isStateSaved()) {
            return;
        }
        fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
    }

    /**
     * On removal the list entry is dropped before notifyItemRemoved, so the adapter's count
     * already matches; when the last stop goes, the list is hidden instead of notified.
     */
    private void onStopAction(View warningContainer, View contentContainer, RecyclerView list, View v, int position) {
        if (v.getId() == R.id.remove) {
            FavStop favStop = stops.get(position);
            CityBusApplication.getDataRepository().deleteFavStop(favStop);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_delete", null);
            stops.remove(position);
            if (stops.size() == 0) {
                showEmptyState(warningContainer, contentContainer);
            } else {
                RecyclerView.Adapter adapter = list.getAdapter();
                adapter.notifyItemRemoved(position);
            }
        } else {
            FavStop stop = stops.get(position);
            // The parent is expected to be the FavoritesDialog that hosts this page.
            FavoritesDialog dlg = (FavoritesDialog) getParentFragment();
            if (stop == null || dlg == null) {
                return;
            }
            dlg.dismissImmediately();
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_apply", null);
            // The dialog is already dismissed at this point, so a stop missing from the repository
            // simply ends the action.
            Stop detailedStop = CityBusApplication.getDataRepository().findStop(stop.getStopId());
            if (detailedStop == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putLong("stop_id", stop.getStopId());
            BaseTabFragment newFragment;
            // Fixed stops open StopDetailsFragment and others open SmartStopsFragment, both with
            // the stop id under "stop_id".
            if (detailedStop.isFixed()) {
                newFragment = new StopDetailsFragment();
            } else{
                newFragment = new SmartStopsFragment();
            }
            String fragmentTag = detailedStop.isFixed() ? "stops_smart_native_fragment" : "stops_smart_fragment";
            newFragment.setArguments(args);
            // The parent fragment manager is read only while this fragment is still attached.
            if (!isAdded()) {
                return;
            }
            FragmentManager fragmentManager = dlg.getParentFragmentManager();
            // The transaction is posted so that it runs after the current click handling returns
            // and the dialog dismissal has gone through.
            new Handler().post(() -> {
                showFragment(fragmentManager, newFragment, fragmentTag);
            });
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showEmptyState(View warningContainer, View contentContainer) {
        contentContainer.setVisibility(View.GONE);
        warningContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reloaded from the repository each time the view is created.
        stops = CityBusApplication.getDataRepository().getFavStops();
        View v = inflater.inflate(R.layout.dialog_fav_page, container, false);
        TextView warningTextView = v.findViewById(R.id.fav_warning);
        warningTextView.setText(R.string.fav_stops_warning);

        View warningContainer = v.findViewById(R.id.fav_warning_container);
        View contentContainer = v.findViewById(R.id.fav_list_container);
        RecyclerView list = v.findViewById(R.id.fav_list);
        if (stops.size() > 0) {
            FavStopsAdapter adapter = new FavStopsAdapter(stops,
                    (v1, position) -> onStopAction(warningContainer, contentContainer, list, v1, position));
            list.addItemDecoration(new InsetDividerDecoration(list.getContext(), 0, 0));

            // The helper is attached to the list and also handed to the adapter, so that handle
            // presses can start drags.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter, false, true));
            itemTouchHelper.attachToRecyclerView(list);
            adapter.setTouchHelper(itemTouchHelper);
            list.setAdapter(adapter);
        } else {
            showEmptyState(warningContainer, contentContainer);
        }

        return v;
    }
}
