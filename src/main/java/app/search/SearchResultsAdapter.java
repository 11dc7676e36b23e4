/*
 * Renders Itinerary results in a RecyclerView with two row layouts. Kind 2 gets a transfer row:
 * two routes with their stops, walking legs and ride lengths. Any other kind gets a direct row
 * showing one route. The item's kind is used as the view type, so onCreateViewHolder and
 * onBindViewHolder must agree on the same mapping: kind 2 builds and casts to TransferViewHolder,
 * and every other kind to DirectViewHolder. Taps on a row's badges, body or checkbox all go to one
 * RouteClickListener with the row's current position and item; the adapter only reads the items.
 * setItems swaps the whole list and redraws every row.
 */
package app.search;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.Route;

import app.core.CityBusUtils;

class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives every tap; the view argument lets the receiver tell a badge, the row body and the
     * checkbox apart.
     */
    private final RouteClickListener clickListener;
    /**
     * The list is held by reference, not copied, and positions passed to the listener index into
     * it.
     */
    private List<Itinerary> items;

    SearchResultsAdapter(List<Itinerary> items, RouteClickListener clickListener) {
        this.clickListener = clickListener;
        this.items = items;
    }

    /**
     * Reads the holder's current adapter position rather than one fixed at creation, because
     * holders are reused across rows. NO_POSITION means the holder no longer maps to an item, and
     * the tap is ignored.
     */
    private void onTransferItemClick(TransferViewHolder holder, View view) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            clickListener.onRouteClick(view, pos, items.get(pos));
        }
    }

    /**
     * Applies the same position rule as onTransferItemClick, for direct rows.
     */
    private void onDirectItemClick(DirectViewHolder holder, View view) {
        int pos = holder.getAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            clickListener.onRouteClick(view, pos, items.get(pos));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The kind doubles as the view type: 2 selects the transfer layout and every other value
     * selects the direct layout.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getKind();
    }

    /**
     * Replaces the reference and calls notifyDataSetChanged, so every row rebinds without per-item
     * animations.
     */
    public void setItems(List<Itinerary> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Itinerary item = items.get(position);
        final Context context = holder.itemView.getContext();
        // The metre and kilometre format strings are read once per bind and applied with the
        // default locale.
        final String distanceMeters = context.getString(R.string.search_distance_m);
        final String distanceKilometers = context.getString(R.string.search_distance_km);
        final Route routeA = item.getRouteA();
        // routeB is read for every row but used only by transfer rows.
        final Route routeB = item.getRouteB();
        switch (getItemViewType(position)) {
            // Transfer row: route A rides from the first start stop to the first end stop, then
            // route B rides from the second start stop to the second end stop.
            case 2: {
                TransferViewHolder transferHolder = (TransferViewHolder) holder;
                CityBusUtils.setTint(transferHolder.badgeA, routeA.getMarkerColorResId(), context);
                CityBusUtils.setTint(transferHolder.badgeB, routeB.getMarkerColorResId(), context);
                int routeAnameLength = routeA.getName().length();
                int routeBnameLength = routeB.getName().length();
                // Longer names get smaller text: 5 or more characters get 20dp, exactly 4 get
                // 24dp, and 3 or fewer get 28dp. A two-character name therefore gets 28dp.
                transferHolder.routeNameA.setTextSize(TypedValue.COMPLEX_UNIT_DIP, routeAnameLength > 4 ? 20 : routeAnameLength > 3 ? 24 : 28);
                transferHolder.routeNameB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, routeBnameLength > 4 ? 20 : routeBnameLength > 3 ? 24 : 28);
                transferHolder.routeNameA.setText(routeA.getName());
                transferHolder.routeNameB.setText(routeB.getName());
                // The price label is hidden for a price of zero or less; its text is set either
                // way.
                transferHolder.routePriceA.setVisibility(routeA.getPrice() > 0 ? View.VISIBLE : View.GONE);
                transferHolder.routePriceB.setVisibility(routeB.getPrice() > 0 ? View.VISIBLE : View.GONE);
                transferHolder.routePriceA.setText(routeA.getPriceText(Locale.getDefault(), context));
                transferHolder.routePriceB.setText(routeB.getPriceText(Locale.getDefault(), context));
                transferHolder.routeTypeNameA.setText(routeA.getVehicleTypeResId());
                transferHolder.routeTypeNameB.setText(routeB.getVehicleTypeResId());
                transferHolder.routeTypeA.setImageResource(routeA.getVehicleIconResId());
                transferHolder.routeTypeB.setImageResource(routeB.getVehicleIconResId());
                transferHolder.stopAStartName.setText(item.getFirstStartStop().getName());
                transferHolder.stopAFinishName.setText(item.getFirstEndStop().getName());
                // Stops are compared by id. When route A ends at the stop where route B starts,
                // the middle walking leg and the second start-stop name are hidden, because there
                // is no walk between them. Visibility is set in both cases because holders are
                // recycled.
                boolean noTransfer = item.getFirstEndStop().getId() == item.getSecondStartStop().getId();
                transferHolder.stopBStartName.setVisibility(noTransfer ? View.GONE : View.VISIBLE);
                transferHolder.walkAB.setVisibility(noTransfer ? View.GONE : View.VISIBLE);
                transferHolder.stopBStartName.setText(item.getSecondStartStop().getName());
                transferHolder.stopBFinishName.setText(item.getSecondEndStop().getName());
                // The outer walking legs use each stop's own distance value: the first start stop
                // for the walk in and the second end stop for the walk out. The middle leg is
                // measured between the two transfer stops.
                transferHolder.walkDistanceA.setText(String.format(Locale.getDefault(), distanceMeters, item.getFirstStartStop().getDistance()));
                transferHolder.walkDistanceB.setText(String.format(Locale.getDefault(), distanceMeters, item.getSecondEndStop().getDistance()));
                transferHolder.walkDistanceAB.setText(String.format(Locale.getDefault(), distanceMeters, item.getFirstEndStop().distanceTo(item.getSecondStartStop())));
                // The value from getDurationA is divided by 1000 and passed to the kilometre
                // format; for example, 2500 is shown as 2.5.
                transferHolder.rideDistanceA.setText(String.format(Locale.getDefault(), distanceKilometers, item.getDurationA() / 1000.0));
                transferHolder.rideDistanceB.setText(String.format(Locale.getDefault(), distanceKilometers, item.getDurationB() / 1000.0));
                // Shows the item's enabled flag; what a checkbox tap does is left to the click
                // listener.
                transferHolder.checkBox.setChecked(item.isEnabled());
                break;
            }
            // Direct row, for any kind other than 2. Only route A and the first start and end
            // stops are used, and the badge gets a background resource instead of a tint.
            default: {
                DirectViewHolder directHolder = (DirectViewHolder) holder;
                directHolder.badge.setBackgroundResource(routeA.getBackgroundResId());
                int routeAnameLength = routeA.getName().length();
                directHolder.routeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, routeAnameLength > 4 ? 20 : routeAnameLength > 3 ? 24 : 28);
                directHolder.routeName.setText(routeA.getName());
                directHolder.routePrice.setVisibility(routeA.getPrice() > 0 ? View.VISIBLE : View.GONE);
                directHolder.routePrice.setText(routeA.getPriceText(Locale.getDefault(), context));
                directHolder.routeTypeName.setText(routeA.getVehicleTypeResId());
                directHolder.routeType.setImageResource(routeA.getVehicleIconResId());
                directHolder.stopAStartName.setText(item.getFirstStartStop().getName());
                // The finish label shows the first end stop, which ends the only ride in a direct
                // row.
                directHolder.stopBFinishName.setText(item.getFirstEndStop().getName());
                directHolder.walkDistanceA.setText(String.format(Locale.getDefault(), distanceMeters, item.getFirstStartStop().getDistance()));
                // The walk out is the first end stop's own distance, since there is no second
                // ride.
                directHolder.walkDistanceB.setText(String.format(Locale.getDefault(), distanceMeters, item.getFirstEndStop().getDistance()));
                directHolder.rideDistance.setText(String.format(Locale.getDefault(), distanceKilometers, item.getDurationA() / 1000.0));
                directHolder.checkBox.setChecked(item.isEnabled());
                break;
            }
        }
    }

    /**
     * Inflates the layout for the view type and gives one listener per holder to its badges, root
     * and checkbox. The listener captures the holder, not a position, so it stays correct after
     * the holder is rebound to another row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View.OnClickListener clickListener;
        CheckBox checkBox;
        switch (viewType) {
            case 2: {
                final View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_search_item_transfer, parent, false);
                TransferViewHolder transferHolder = new TransferViewHolder(root);
                clickListener = view -> onTransferItemClick(transferHolder, view);
                transferHolder.badgeA.setOnClickListener(clickListener);
                transferHolder.badgeB.setOnClickListener(clickListener);
                transferHolder.root.setOnClickListener(clickListener);
                holder = transferHolder;
                checkBox = transferHolder.checkBox;
                break;
            }
            default: {
                final View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_search_item_direct, parent, false);
                DirectViewHolder directHolder = new DirectViewHolder(root);
                clickListener = view -> onDirectItemClick(directHolder, view);
                directHolder.badge.setOnClickListener(clickListener);
                directHolder.root.setOnClickListener(clickListener);
                holder = directHolder;
                checkBox = directHolder.checkBox;
                break;
            }
        }
        // The checkbox shares the row listener, so its taps reach onRouteClick like any other tap.
        // Android toggles the box itself on click; the shown state goes back to item.isEnabled()
        // the next time the row is bound.
        checkBox.setOnClickListener(clickListener);
        return holder;
    }

    /**
     * Callback for any tap on a result row: position is the adapter position at tap time, and item
     * is the itinerary at that index.
     */
    public interface RouteClickListener {

        void onRouteClick(View view, int position, Itinerary item);
    }

    /**
     * Caches the direct row's views once per inflate, so binding does no lookups. Each id must
     * exist in the direct layout, or its field is null and binding fails.
     */
    private static class DirectViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final LinearLayout badge;
        final TextView routeName;
        final TextView routeTypeName;
        final TextView routePrice;
        final ImageView routeType;
        final TextView stopAStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView rideDistance;
        final CheckBox checkBox;

        DirectViewHolder(View root) {
            super(root);
            this.root = root;
            badge = root.findViewById(R.id.badge);
            routeName = root.findViewById(R.id.route_name);
            routeTypeName = root.findViewById(R.id.route_type_name);
            routePrice = root.findViewById(R.id.route_price);
            routeType = root.findViewById(R.id.route_type);
            stopAStartName = root.findViewById(R.id.stop_a_start_name);
            stopBFinishName = root.findViewById(R.id.stop_b_finish_name);
            walkDistanceA = root.findViewById(R.id.walk_distance_a);
            walkDistanceB = root.findViewById(R.id.walk_distance_b);
            rideDistance = root.findViewById(R.id.ride_distance);
            checkBox = root.findViewById(R.id.check);
        }
    }

    /**
     * Caches the transfer row's views the same way; walkAB is the container of the middle walking
     * leg, which binding hides when both rides share a stop.
     */
    private static class TransferViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final LinearLayout badgeA;
        final LinearLayout badgeB;
        final TextView routeNameA;
        final TextView routeNameB;
        final TextView routePriceA;
        final TextView routePriceB;
        final TextView routeTypeNameA;
        final TextView routeTypeNameB;
        final ImageView routeTypeA;
        final ImageView routeTypeB;
        final TextView stopAStartName;
        final TextView stopAFinishName;
        final TextView stopBStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView walkDistanceAB;
        final LinearLayout walkAB;
        final TextView rideDistanceA;
        final TextView rideDistanceB;
        final CheckBox checkBox;

        TransferViewHolder(View root) {
            super(root);
            this.root = root;
            badgeA = root.findViewById(R.id.badge_a);
            badgeB = root.findViewById(R.id.badge_b);
            routeNameA = root.findViewById(R.id.route_name_a);
            routeNameB = root.findViewById(R.id.route_name_b);
            routePriceA = root.findViewById(R.id.route_price_a);
            routePriceB = root.findViewById(R.id.route_price_b);
            routeTypeNameA = root.findViewById(R.id.route_type_name_a);
            routeTypeNameB = root.findViewById(R.id.route_type_name_b);
            routeTypeA = root.findViewById(R.id.route_type_a);
            routeTypeB = root.findViewById(R.id.route_type_b);
            stopAStartName = root.findViewById(R.id.stop_a_start_name);
            stopAFinishName = root.findViewById(R.id.stop_a_finish_name);
            stopBStartName = root.findViewById(R.id.stop_b_start_name);
            stopBFinishName = root.findViewById(R.id.stop_b_finish_name);
            walkDistanceA = root.findViewById(R.id.walk_distance_a);
            walkDistanceB = root.findViewById(R.id.walk_distance_b);
            walkDistanceAB = root.findViewById(R.id.walk_distance_ab);
            walkAB = root.findViewById(R.id.walk_ab);
            rideDistanceA = root.findViewById(R.id.ride_distance_a);
            rideDistanceB = root.findViewById(R.id.ride_distance_b);
            checkBox = root.findViewById(R.id.check);
        }
    }
}
