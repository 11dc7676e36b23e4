/*
 * Adapter for the row of route chips. Each item looks up its route by id in the RouteCache and
 * shows its selection state, name and colour, and optionally its vehicle count and a vehicle-type
 * label. Clicks and long clicks are passed to a RouteItemListener with the adapter position
 * current at click time.
 */
package ui.map;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

import app.core.AppPrefs;
import app.core.RouteCache;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RouteCache routeCache;
    private ArrayList<Long> routeIds;
    /**
     * Read once when the adapter is created; a later preference change only shows with a new
     * adapter.
     */
    private final boolean showCount = AppPrefs.isShowVehiclesCount();
    /**
     * True only when the listed routes mix vehicle types; recomputed by updateMixedTypes.
     */
    private boolean showType;
    private final RouteItemListener listener;

    RouteListAdapter(ArrayList<Long> routeIds, RouteItemListener listener) {
        this.routeIds = routeIds;
        this.listener = listener;
        routeCache = CityBusApplication.getInstance().getRouteCache();
        updateMixedTypes();
    }

    /**
     * Compares each route's type with the first route's; for example, two buses and a tram set
     * showType, while all buses clear it. Ids missing from the cache are skipped, and if the first
     * route is missing the flag stays false.
     */
    private synchronized void updateMixedTypes() {
        if (routeIds.size() > 0) {
            Route firstRoute = routeCache.getRoute(routeIds.get(0));
            if (firstRoute != null) {
                int type = firstRoute.getType();

                for (int i = 1; i < routeIds.size(); i++) {
                    Route route = routeCache.getRoute(routeIds.get(i));
                    if (route != null && type != route.getType()) {
                        showType = true;
                        return;
                    }
                }
            }
        }
        showType = false;
    }

    /**
     * getAdapterPosition is NO_POSITION while a data change is pending, so such clicks are
     * dropped.
     */
    private void onItemClick(RecyclerView.ViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position);
        }
    }

    private boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemLongClick(view, holder.getAdapterPosition());
        }
        // The long press is always consumed, even when it is dropped.
        return true;
    }

    @Override
    public int getItemCount() {
        return routeIds.size();
    }

    /**
     * A new list must arrive through here so the mixed-type flag matches it.
     */
    void setRouteIds(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
        updateMixedTypes();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder viewHolder = (RouteViewHolder) holder;
        // Every listed id is expected to resolve in the cache, since the route is used without a
        // null check.
        Route route = routeCache.getRoute(routeIds.get(position));

        viewHolder.container.setSelected(route.isSelected());
        viewHolder.nameView.setText(route.getName());

        // Text shrinks with name length: up to 3 characters get 14sp, 4 characters 12sp and longer
        // names 11sp; for example, "12" gets 14sp and "273e" gets 12sp.
        final int size = (route.getName().length() < 4) ? 14 : (route.getName().length() < 5) ? 12 : 11;

        viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        viewHolder.nameView.setTextColor(route.getColor());
        viewHolder.countView.setVisibility(showCount ? View.VISIBLE : View.GONE);
        if (showCount) {
            viewHolder.countView.setText(String.valueOf(route.getCount()));
            viewHolder.countView.setTextColor(route.getColor());
        }

        if (showType) {
            viewHolder.typeView.setVisibility(View.VISIBLE);
            viewHolder.typeView.setText(route.getVehicleShortNameResId());
        } else {
            viewHolder.typeView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_routes_list_item,
                parent, false);
        RecyclerView.ViewHolder holder = new RouteViewHolder(view);
        // Listeners capture the holder rather than a position, so the position is read at click
        // time.
        view.setOnClickListener(view1 -> onItemClick(holder, view1));
        view.setOnLongClickListener(view1 -> onItemLongClick(holder, view1));
        return holder;
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView nameView;
        TextView typeView;
        TextView countView;

        RouteViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            nameView = itemView.findViewById(R.id.route_name);
            typeView = itemView.findViewById(R.id.route_type);
            countView = itemView.findViewById(R.id.route_count);
        }
    }

    public interface RouteItemListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
