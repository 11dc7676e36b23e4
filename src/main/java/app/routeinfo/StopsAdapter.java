/*
 * Builds the flat row list behind the route stops list. A null entry marks each header, followed
 * by the forward stops; a two-way route adds a second header before the backward stops, while a
 * circular one lists both sets under one header. View types come from the null check, and the
 * header text, favourite icon and connector lines are derived from the position and the two counts
 * fixed in the constructor. Taps on stop rows go to the caller's listener.
 */
package app.routeinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

class StopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    interface StopClickListener {
        void onStopClick(View v, int position, Stop stop);
    }

    private static final int HEADER_VIEW_TYPE = 1;
    private static final int ITEM_VIEW_TYPE = 2;

    private final boolean circular;
    private final List<Stop> items;
    private final StopClickListener listener;
    /**
     * Row positions in onBindViewHolder are computed from these id counts. They line up only when
     * queryStopsOrdered returns one stop per id.
     */
    private final int forwardCount;
    private final int backwardCount;

    StopsAdapter(Route route, StopClickListener listener) {
        super();

        this.listener = listener;
        circular = route.isOneWay();

        items = new ArrayList<>();
        // A null entry marks a header row; getItemViewType relies on this.
        items.add(null); // first header

        ArrayList<Long> forwardStopIds = route.getStopIdsByDirection((byte) 1);
        ArrayList<Long> backwardStopIds = route.getStopIdsByDirection((byte) 2);

        forwardCount = forwardStopIds.size();
        backwardCount = backwardStopIds.size();

        items.addAll(CityBusApplication.getDataRepository().queryStopsOrdered(forwardStopIds));

        if (!circular) {
            items.add(null); // second header
        }

        items.addAll(CityBusApplication.getDataRepository().queryStopsOrdered(backwardStopIds));

        // mark favourite stops
        List<Long> stopIds = new ArrayList<>();
        stopIds.addAll(forwardStopIds);
        stopIds.addAll(backwardStopIds);

        // Each stop's favourite flag is set by a linear search of the favourite ids. When there
        // are no favourites, no flag is set here.
        List<FavStop> favs = CityBusApplication.getDataRepository().getFavStopsByIds(stopIds);
        if (favs != null && favs.size() > 0) {
            ArrayList<Long> favStopIds = new ArrayList<>(favs.size());
            for (FavStop stop : favs) {
                favStopIds.add(stop.getStopId());
            }

            for (Stop stop : items) {
                if (stop == null) {
                    continue; // headers here
                }

                stop.setFavourite(favStopIds.contains(stop.getId()));
            }
        }
    }

    private void onItemClick(StopViewHolder holder, View v) {
        // NO_POSITION comes back while the row is being removed or before layout has placed it, so
        // such taps are ignored.
        int position = holder.getAdapterPosition();

        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        listener.onStopClick(v, position, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == HEADER_VIEW_TYPE) {
            HeaderViewHolder h = (HeaderViewHolder) holder;

            int iconResId;
            int titleResId;

            if (circular) {
                iconResId = R.drawable.ic_circular;
                titleResId = R.string.route_info_circular;

            } else {
                // The header at position 0 is the forward header; any other header is the backward
                // one.
                titleResId = position == 0 ? R.string.route_info_forward : R.string.route_info_backward;
                iconResId = position == 0 ? R.drawable.ic_arrow_forward : R.drawable.ic_arrow_backward;
            }

            h.icon.setImageResource(iconResId);
            h.label.setText(titleResId);
        } else {
            StopViewHolder h = (StopViewHolder) holder;
            Stop item = items.get(position);

            h.name.setText(item.getName());
            h.itemView.setClickable(true);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the stop is
            // a favourite.
            h.favIcon.setVisibility(item.isFavourite() ? View.VISIBLE : View.INVISIBLE);

            // Hides the connector above the first stop and below the last stop of each direction.
            // With 3 forward and 2 backward stops the rows are: 0 header, 1–3 forward, 4 header,
            // 5–6 backward. The top line is hidden at 1 and 5, and the bottom line at 3 and 6.
            h.topLine.setVisibility(position == 1 || position == forwardCount + 2 ? View.INVISIBLE : View.VISIBLE);
            h.bottomLine.setVisibility(position == forwardCount || position == forwardCount + backwardCount + 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE) {
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_routes_info_stops_header, parent, false);
            return new HeaderViewHolder(headerView);
        }

        // stop item
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_routes_info_stops_item, parent, false);

        StopViewHolder holder = new StopViewHolder(itemView);
        // The listener reads the holder's current position on each tap, so a recycled holder
        // reports its current row.
        itemView.setOnClickListener(v -> onItemClick(holder, v));

        return holder;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        HeaderViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            label = itemView.findViewById(R.id.text);
        }
    }

    private static class StopViewHolder extends RecyclerView.ViewHolder {
        final View favIcon;
        final View itemView;
        final View stopIcon;
        final TextView name;
        final View topLine;
        final View bottomLine;

        StopViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            name = itemView.findViewById(R.id.text);
            stopIcon = itemView.findViewById(R.id.icon);
            favIcon = itemView.findViewById(R.id.fav);
            topLine = itemView.findViewById(R.id.line_top);
            bottomLine = itemView.findViewById(R.id.line_bottom);
        }
    }
}
