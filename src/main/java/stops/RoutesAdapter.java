/*
 * Flattens a SparseArray of vehicle type to routes into one list of Integer headers and Route
 * rows. getItemViewType tells the two kinds apart, and StopsFragment's grid uses that type to give
 * headers a full row. onCreateViewHolder builds a plain TextView for each kind. onBindViewHolder
 * then sets either the route's name, badge background and click callback, or the type's string
 * resource with no click.
 */
package stops;

import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.core.CityBusUtils;
import ua.in.citybus.model.Route;

/**
 * The routes of the selected stop on the stops page: for each vehicle type a header row (view
 * type 1) followed by the routes' badges.
 */
public class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position, Route route);
    }

    /**
     * Holds Integer type keys and Route objects mixed. This is the list the constructor received,
     * and setRoutes clears and refills it in place.
     */
    private final List<Object> items;
    private final ItemClickListener listener;

    public RoutesAdapter(List<Object> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces the rows with the routes grouped by vehicle type.
     */
    public void setRoutes(SparseArray<List<Route>> routesByType) {
        items.clear();
        // SparseArray keys come out in ascending order. For example {3:[C], 1:[A, B]} becomes [1,
        // A, B, 3, C], with each header directly before its routes.
        for (int i = 0; i < routesByType.size(); i++) {
            items.add(routesByType.keyAt(i));
            items.addAll(routesByType.valueAt(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Route counts as a header. onBindViewHolder casts such items to
        // Integer.
        return items.get(position) instanceof Route ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // 6 dp is turned into pixels by the screen density. At density 2.0 this gives 12 px on
        // every side.
        int padding = (int) (6 * CityBusUtils.getDensity(parent.getContext()));
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(viewType == 1 ? Gravity.START : Gravity.CENTER);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == 0) {
            // Route badges get opaque white 16 sp text, drawn over the background that
            // onBindViewHolder sets from the route.
            view.setTextColor(0xffffffff);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        Object item = items.get(position);
        if (item instanceof Route) {
            Route route = (Route) item;
            view.setText(route.getName());
            view.setBackgroundResource(route.getBackgroundResId());
            // The position is read when the tap happens, not at bind time, so it matches the row's
            // place at that moment.
            view.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition(), route));
        } else {
            int type = (Integer) item;
            // The string resource name is built from the type key. Type 3 looks up
            // "vehicle_type_3".
            view.setText(CityBusUtils.getResourceId(view.getContext(), "vehicle_type_" + type, "string"));
            // A recycled view may still carry a route's click listener from an earlier bind.
            // Clearing it keeps headers from opening a route.
            view.setOnClickListener(null);
        }
    }
}
