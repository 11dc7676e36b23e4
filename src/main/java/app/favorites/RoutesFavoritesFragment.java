/*
 * Builds the saved-route-sets page: it loads the sets, shows them in a reorderable list or a
 * warning when there are none, and acts on taps. A remove tap deletes the set from the repository
 * and from the list shared with FavRoutesAdapter. Any other tap makes the set's currently toggled
 * routes the app's selected routes and closes the parent dialog.
 */
package app.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.core.SwipeDragCallback;
import app.widget.InsetDividerDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

public class RoutesFavoritesFragment extends Fragment {

    /**
     * The routes argument is the same List the adapter holds, so removing from it and then
     * notifying keeps the adapter's count in step.
     */
    private void onRowAction(List<FavRoute> routes, View contentContainer, View warningContainer, RecyclerView list, View v, int position) {
        if (v.getId() == R.id.remove) {
            FavRoute favRoute = routes.get(position);
            CityBusApplication.getDataRepository().deleteFavRoute(favRoute);
            FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_delete", null);
            routes.remove(position);
            // Removing the last set switches to the warning instead of notifying the hidden list.
            if (routes.size() == 0) {
                showEmptyState(contentContainer, warningContainer);
            } else {
                RecyclerView.Adapter adapter = list.getAdapter();
                adapter.notifyItemRemoved(position);
            }
        } else {
            FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_apply", null);
            FavRoute favRoute = routes.get(position);
            // Only routes left toggled on in the row's nested list are applied; if none are, an
            // empty selection is saved.
            ArrayList<Long> ids = new ArrayList<>();
            for (Route route : favRoute.getRoutesList()) {
                if (route.isSelected()) {
                    ids.add(route.getId());
                }
            }
            CityBusApplication.getInstance().saveSelectedRoutes(ids);
            FavoritesDialog dlg = (FavoritesDialog) getParentFragment();
            dlg.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Takes the content view first and the warning view second, the reverse of the stops page's
     * method.
     */
    public void showEmptyState(View contentContainer, View warningContainer) {
        contentContainer.setVisibility(View.GONE);
        warningContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reloaded from the repository each time the view is created; the list is kept only in
        // this view's lambdas, not in a field.
        List<FavRoute> favRoutes = CityBusApplication.getDataRepository().getFavRoutes();

        View v = inflater.inflate(R.layout.dialog_fav_page, container, false);
        TextView warningTextView = v.findViewById(R.id.fav_warning);
        warningTextView.setText(R.string.fav_routes_warning);
        View warningContainer = v.findViewById(R.id.fav_warning_container);
        View contentContainer = v.findViewById(R.id.fav_list_container);
        RecyclerView list = v.findViewById(R.id.fav_list);
        if (favRoutes.size() > 0) {
            FavRoutesAdapter adapter = new FavRoutesAdapter(favRoutes,
                    (v1, position) -> {
                        onRowAction(favRoutes, contentContainer, warningContainer, list, v1, position);
                    });
            list.addItemDecoration(new InsetDividerDecoration(list.getContext(), 0, 0));

            // The helper goes to both the list and the adapter, so that handle presses can start
            // drags.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter, false, true));
            itemTouchHelper.attachToRecyclerView(list);
            adapter.setTouchHelper(itemTouchHelper);
            list.setAdapter(adapter);

        } else {
            showEmptyState(contentContainer, warningContainer);
        }
        return v;
    }
}
