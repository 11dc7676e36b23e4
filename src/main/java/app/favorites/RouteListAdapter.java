/*
 * Shows a list of routes with their names and vehicle icons, and toggles a route's selected flag
 * when its row is tapped. The flag lives on the Route objects themselves, so the lists handed in
 * by FavRoutesAdapter and SaveFavRoutesFragment see each change. Those callers later read
 * isSelected to decide which route ids to apply or save.
 */
package app.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView iconView;
        final View itemView;

        RouteViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.name);
            iconView = itemView.findViewById(R.id.icon);
        }
    }

    private final List<Route> routes;

    RouteListAdapter(List<Route> routes) {
        this.routes = routes;
    }

    /**
     * Taps without an adapter position are ignored; after a toggle the whole list is rebound.
     */
    private void onRouteClick(RouteViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            Route route = routes.get(position);
            route.toggleSelected();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        Route curr = routes.get(pos);
        RouteViewHolder holder = (RouteViewHolder) viewHolder;

        holder.nameView.setText(curr.getName());
        holder.iconView.setImageResource(curr.getVehicleIconResId());
        // The row's selected state mirrors the route's flag, so each rebind after a toggle
        // repaints it.
        holder.itemView.setSelected(curr.isSelected());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_fav_routes_list_subitem, parent, false);
        RouteViewHolder viewHolder = new RouteViewHolder(v);
        v.setOnClickListener((View view) -> onRouteClick(viewHolder, view));
        return viewHolder;
    }
}
