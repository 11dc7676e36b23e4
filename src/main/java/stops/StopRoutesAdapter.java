/*
 * Binds arrival rows for one stop into a RecyclerView. Each StopViewModel.Arrival supplies the
 * vehicle-side fields, while the route itself is fetched from the application's route cache using
 * the arrival's timestamp. The owning fragment swaps the list with setRoutes and then dispatches a
 * DiffUtil result from RouteDiffCallback, because setRoutes sends no change notification itself.
 * Row clicks reach the ItemClickListener as adapter positions.
 */
package stops;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import app.core.CityBusUtils;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.StopViewModel;

class StopRoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Compares two arrival lists for DiffUtil. It only reads the lists it is given, so the old
     * list must still be the adapter's content while calculateDiff runs.
     */
    static class RouteDiffCallback extends DiffUtil.Callback {

        private final List<StopViewModel.Arrival> oldRoutes;

        private final List<StopViewModel.Arrival> newRoutes;

        RouteDiffCallback(List<StopViewModel.Arrival> oldRoutes, List<StopViewModel.Arrival> newRoutes) {
            this.oldRoutes = oldRoutes;
            this.newRoutes = newRoutes;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            StopViewModel.Arrival oldRoute = this.oldRoutes.get(oldItemPosition);
            StopViewModel.Arrival newRoute = this.newRoutes.get(newItemPosition);
            return oldRoute.vehicleId == newRoute.vehicleId && oldRoute.destination.equals(newRoute.destination);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            StopViewModel.Arrival oldRoute = this.oldRoutes.get(oldItemPosition);
            StopViewModel.Arrival newRoute = this.newRoutes.get(newItemPosition);
            return oldRoute.arrivalSeconds == newRoute.arrivalSeconds;
        }

        @Override
        public int getNewListSize() {
            return this.newRoutes.size();
        }

        @Override
        public int getOldListSize() {
            return this.oldRoutes.size();
        }

    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badge;
        final TextView type;
        final TextView name;
        final TextView plates;
        final TextView note;
        final View middle;
        final View finish;
        final TextView startName;
        final TextView middleName;
        final TextView finishName;
        final Chip lowFloor;
        final Chip price;
        final TextView estimate;
        final TextView units;
        final TextView time;

        RouteViewHolder(View view) {
            super(view);
            this.badge = view.findViewById(R.id.badge);
            this.type = view.findViewById(R.id.type);
            this.name = view.findViewById(R.id.name);
            this.plates = view.findViewById(R.id.plates);
            this.note = view.findViewById(R.id.note);
            this.middle = view.findViewById(R.id.middle);
            this.finish = view.findViewById(R.id.finish);
            this.startName = view.findViewById(R.id.start_name);
            this.middleName = view.findViewById(R.id.middle_name);
            this.finishName = view.findViewById(R.id.finish_name);
            this.lowFloor = view.findViewById(R.id.low_floor);
            this.price = view.findViewById(R.id.price);
            this.estimate = view.findViewById(R.id.estimate);
            this.units = view.findViewById(R.id.units);
            this.time = view.findViewById(R.id.time);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The stop this list belongs to, used to decide which way each route's description is read.
     */
    private final Long stopId;
    /**
     * Replaced wholesale by setRoutes; no copy is made.
     */
    private List<StopViewModel.Arrival> routes;

    private final ItemClickListener listener;

    private StopViewModel.Arrival getRoute(int position) {
        return routes.get(position);
    }

    /**
     * getAdapterPosition returns NO_POSITION while the row is being removed or laid out, and such
     * clicks are dropped.
     */
    private void handleItemClick(RouteViewHolder holder, View v) {
        int itemPos = holder.getAdapterPosition();
        if (itemPos != RecyclerView.NO_POSITION) {
            listener.onItemClick(v, itemPos);
        }
    }

    StopRoutesAdapter(Long stopId, List<StopViewModel.Arrival> routes, ItemClickListener clickListener) {
        this.stopId = stopId;
        this.routes = routes;
        this.listener = clickListener;
    }

    public List<StopViewModel.Arrival> getRoutes() {
        return this.routes;
    }

    @Override
    public int getItemCount() {
        return this.routes.size();
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stops_smart_native_item, parent, false);
        final RouteViewHolder viewHolder = new RouteViewHolder(itemLayoutView);

        // The listener captures the holder rather than a position, so it stays correct when the
        // holder is rebound to another row.
        View.OnClickListener itemClickListener = v -> handleItemClick(viewHolder, v);
        viewHolder.itemView.setOnClickListener(itemClickListener);

        return viewHolder;
    }

    /**
     * Sends no notification; the caller must dispatch changes afterwards, as the fragment does
     * with its DiffResult.
     */
    public void setRoutes(List<StopViewModel.Arrival> routes) {
        this.routes = routes;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder h = ((RouteViewHolder) holder);
        StopViewModel.Arrival route = getRoute(position);
        Route r = CityBusApplication.getInstance().getRouteCache().getRoute(route.timestamp);

        h.badge.setBackgroundResource(r.getBackgroundResId());
        h.type.setText(r.getVehicleTypeResId());
        int len = r.getName().length();
        // Longer route names get smaller text: "12" gets 28 dp, "1234" gets 24 dp and "12345" gets
        // 20 dp.
        h.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, len > 4 ? 20 : len > 3 ? 24 : 28);
        h.name.setText(r.getName());
        h.plates.setVisibility(route.routeName.isEmpty() ? View.GONE : View.VISIBLE);
        h.plates.setText(route.routeName);

        // The description is split on " - " into its stop names; for example "A - B - C" gives [A,
        // B, C]. The list is reversed when containsStopOn(stopId, 2) holds, giving [C, B, A].
        List<String> rawName = Arrays.asList(r.getDescription().split(" - "));
        if (r.getStops().containsStopOn(stopId, 2)) {
            Collections.reverse(rawName);
        }
        // split can return an empty array, in which case the start and finish texts are left as
        // they were.
        if (rawName.size() > 0) {
            h.startName.setText(CityBusUtils.fromHtmlText(rawName.get(0)));
            h.finishName.setText(CityBusUtils.fromHtmlText(rawName.get(rawName.size() - 1)));
        }
        // One name shows only the start, two add the finish, and three or more also show the
        // middle row.
        h.middle.setVisibility(rawName.size() > 2 ? View.VISIBLE : View.GONE);
        h.finish.setVisibility(rawName.size() > 1 ? View.VISIBLE : View.GONE);
        if (rawName.size() > 2) {
            // Everything between the first and last name is joined; "A - B - C - D" gives "B, C".
            String[] rawMiddleStops = rawName.subList(1, rawName.size() - 1).toArray(new String[rawName.size() - 2]);
            h.middleName.setText(TextUtils.join(", ", rawMiddleStops));
        }
        // The disabled notice takes precedence over the route's own note.
        if (r.isTemporarilyDisabled()) {
            h.note.setText(R.string.routes_disabled);
            h.note.setVisibility(View.VISIBLE);
        } else {
            if (r.getNote() != null && r.getNote().length() > 0) {
                h.note.setText(CityBusUtils.fromHtmlText(r.getNote()));
                h.note.setVisibility(View.VISIBLE);
            } else {
                h.note.setVisibility(View.GONE);
            }
        }
        // The price text is always set, but the chip is shown only for a positive price.
        h.price.setVisibility(r.getPrice() > 0 ? View.VISIBLE : View.GONE);
        h.price.setText(r.getPriceText(Locale.getDefault(), h.price.getContext()));

        h.lowFloor.setVisibility(route.lowFloor ? View.VISIBLE : View.GONE);

        // The estimate field shows the arrival's vehicleId.
        h.estimate.setText(String.valueOf(route.vehicleId));
        if (route.destination.length() > 0) {
            h.time.setVisibility(View.VISIBLE);
            h.time.setText(route.destination);
        } else {
            h.time.setVisibility(View.GONE);
        }
        // Status 1 colours the estimate, units and time with the accent colour; any other status
        // uses the main colour.
        int colorResId = route.status == 1 ? R.color.colorAccent : R.color.colorMain;
        int textColor = ContextCompat.getColor(CityBusApplication.getInstance(), colorResId);
        h.estimate.setTextColor(textColor);
        h.units.setTextColor(textColor);
        h.time.setTextColor(textColor);
    }
}
