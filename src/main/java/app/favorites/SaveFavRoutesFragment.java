/*
 * Dialog that saves the currently selected routes as a named favourite set. The route ids and
 * Route objects are loaded when the fragment is constructed and shown in a RouteListAdapter, where
 * the user can toggle them. On confirm, only the routes still toggled on are stored, together with
 * a grouping of them by type.
 */
package app.favorites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseDialog;
import androidx.collection.ArrayMap;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;

public class SaveFavRoutesFragment extends BaseDialog implements View.OnClickListener {

    /**
     * Read when the fragment is constructed, not when its view is created.
     */
    private ArrayList<Long> favRouteIds = CityBusApplication.getInstance().getSelectedRoutes();
    private List<Route> routes = CityBusApplication.getDataRepository().queryRoutesOrdered(favRouteIds, null, true);

    private void logSaveEvent(String name) {
        Bundle bundle = new Bundle();
        // Ids are logged comma-joined, so 12 and 7 become "12,7"; these are the ids loaded at
        // construction, not only the ones checked at save time.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, TextUtils.join(",", favRouteIds));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_save", bundle);
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            // An empty name is accepted, and the favourites list shows a placeholder for it.
            EditText editText = getDialog().findViewById(R.id.name);
            String name = editText.getText().toString();
            // Only the rows left toggled on go into the set.
            List<Route> checked = new ArrayList<>();
            ArrayList<Long> checkedIds = new ArrayList<>();
            for (Route route : routes) {
                if (route.isSelected()) {
                    checked.add(route);
                    checkedIds.add(route.getId());
                }
            }
            ArrayMap<Integer, List<String>> info = FavRoute.groupByType(checked);
            FavRoute favRoute = new FavRoute(name, checkedIds, info);
            CityBusApplication.getDataRepository().addFavRoute(favRoute);
            logSaveEvent(name);
        }
        // Both buttons dismiss the dialog; only button1 saves first.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fav_routes_save, container, false);
        v.findViewById(android.R.id.button1).setOnClickListener(this);
        v.findViewById(android.R.id.button2).setOnClickListener(this);

        RecyclerView list = v.findViewById(R.id.routes_list);
        RouteListAdapter adapter = new RouteListAdapter(routes);
        list.setAdapter(adapter);

        return v;
    }


}
