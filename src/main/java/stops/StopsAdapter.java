/*
 * Binds arrivals to rows of a stop board. Each row looks its route up in the route cache and shows
 * the badge, the start, middle and finish stop names for the arrival's direction, a note, feature
 * chips, and the minutes, distance and time in the arrival's colour. The list is replaced
 * wholesale through setStops: the caller diffs getStops against the new list with
 * StopsDiffCallback, swaps it in, then dispatches the updates. Row taps are turned into adapter
 * positions for OnItemClickListener.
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

import app.core.CityBusUtils;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.Route;

class StopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final OnItemClickListener listener;
    /**
     * Replaced as a whole by setStops and never changed here; getStops hands back this same
     * reference for diffing.
     */
    private List<Arrival> stops;

    StopsAdapter(List<Arrival> stops, OnItemClickListener listener) {
        this.stops = stops;
        this.listener = listener;
    }

    private Arrival getStop(int position) {
        return this.stops.get(position);
    }

    /**
     * A holder being removed or not yet laid out reports NO_POSITION, and such taps are dropped.
     */
    private void onItemClick(StopViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            this.listener.onClick(view, position);
        }
    }

    public List<Arrival> getStops() {
        return stops;
    }

    @Override
    public int getItemCount() {
        return this.stops.size();
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stops_smart_item, parent, false);
        StopViewHolder viewHolder = new StopViewHolder(view);
        // The listener reads the holder's position at tap time, so it stays correct after rows
        // move without being set again on rebind.
        View.OnClickListener itemClickListener = view1 -> onItemClick(viewHolder, view1);
        viewHolder.itemView.setOnClickListener(itemClickListener);
        return viewHolder;
    }

    /**
     * Sends no change notifications; the caller must dispatch a DiffUtil result or the
     * RecyclerView shows stale rows.
     */
    public void setStops(List<Arrival> list) {
        stops = list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StopViewHolder viewHolder = (StopViewHolder) holder;
        Arrival arrival = getStop(position);
        // Display fields come from the cached Route found by the trip's route id.
        Route route = CityBusApplication.getInstance().getRouteCache().getRoute(arrival.getTrip().getRoute().getId());

        viewHolder.badge.setBackgroundResource(route.getBackgroundResId());
        viewHolder.type.setText(route.getVehicleTypeResId());
        int nameLength = route.getName().length();
        // For example, a name of length 2 gives 28sp, length 4 gives 24sp, and length 5 or more
        // gives 20sp.
        float textSize = nameLength > 4 ? 20 : nameLength > 3 ? 24 : 28;
        viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        viewHolder.name.setText(route.getName());

        viewHolder.plates.setVisibility(arrival.getTrip().getName().isEmpty() ? View.GONE : View.VISIBLE);
        viewHolder.plates.setText(arrival.getTrip().getName());

        // The description lists stop names separated by " - "
        List<String> descriptionParts = Arrays.asList(route.getDescription().split("\\s-\\s"));
        // Direction 2 runs the route backwards, so the parts are reversed to put its own start
        // first. For example, "A - B - C" becomes C, B, A.
        if (arrival.getDirection() == 2) {
            Collections.reverse(descriptionParts);
        }
        if (descriptionParts.size() > 0) {
            viewHolder.startName.setText(CityBusUtils.fromHtmlText(descriptionParts.get(0)));
            viewHolder.finishName.setText(CityBusUtils.fromHtmlText(descriptionParts.get(descriptionParts.size() - 1)));
        }

        // For example, three parts A, B, C show start A, middle B and finish C. With two parts the
        // middle is hidden, and with one the finish is hidden too.
        viewHolder.middle.setVisibility(descriptionParts.size() > 2 ? View.VISIBLE : View.GONE);
        viewHolder.finish.setVisibility(descriptionParts.size() > 1 ? View.VISIBLE : View.GONE);

        if (descriptionParts.size() > 2) {
            List<String> middle = descriptionParts.subList(1, descriptionParts.size() - 1);
            // All parts between the first and last are joined with ", ", and the array is sized to
            // exactly that count.
            viewHolder.middleName.setText(TextUtils.join(", ", middle.toArray(new String[descriptionParts.size() - 2])));
        }

        // The disabled notice takes priority over the route's own note; the note row is hidden
        // when neither applies.
        if (route.isTemporarilyDisabled()) {
            viewHolder.note.setText(R.string.routes_disabled);
            viewHolder.note.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            viewHolder.note.setText(CityBusUtils.fromHtmlText(route.getNote()));
            viewHolder.note.setVisibility(View.VISIBLE);
        } else {
            viewHolder.note.setVisibility(View.GONE);
        }

        // The price text is set even when the chip is hidden for a price of 0 or less.
        viewHolder.price.setVisibility(route.getPrice() > 0 ? View.VISIBLE : View.GONE);
        viewHolder.price.setText(route.getPriceText(Locale.getDefault(), viewHolder.price.getContext()));
        viewHolder.lowFloor.setVisibility(arrival.getTrip().isLowFloor() ? View.VISIBLE : View.GONE);
        viewHolder.conditioner.setVisibility(arrival.getTrip().hasConditioner() ? View.VISIBLE : View.GONE);

        viewHolder.estimate.setText(String.valueOf(arrival.getMinutes()));
        // The distance left is divided by 1000 before formatting, so 1500 is shown through the
        // format as 1.5.
        viewHolder.distance.setText(String.format(Locale.getDefault(),
                viewHolder.distance.getContext().getString(R.string.stops_distance_format), arrival.getDistanceLeft() / 1000.0));

        String displayTime = arrival.getDisplayTime();
        if (displayTime.length() > 0) {
            viewHolder.time.setVisibility(View.VISIBLE);
            viewHolder.time.setText(displayTime);
        } else {
            viewHolder.time.setVisibility(View.GONE);
        }

        // One arrival colour is shared by the distance, minutes, units and time, so the whole
        // estimate block changes colour together.
        int color = arrival.getColor();
        viewHolder.distance.setTextColor(color);
        viewHolder.estimate.setTextColor(color);
        viewHolder.units.setTextColor(color);
        viewHolder.time.setTextColor(color);
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    /**
     * Rows are matched by the trip's vehicle id and rebound only when minutes, display time or
     * distance left change. Changes to any other field leave the row as it is.
     */
    static class StopsDiffCallback extends DiffUtil.Callback {
        private final List<Arrival> oldStops;
        private final List<Arrival> newStops;

        StopsDiffCallback(List<Arrival> oldStops, List<Arrival> newStops) {
            this.oldStops = oldStops;
            this.newStops = newStops;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Arrival oldStop = oldStops.get(oldItemPosition);
            Arrival newStop = newStops.get(newItemPosition);
            // Distances are compared exactly, so any change in distance left rebinds the row.
            return oldStop.getMinutes() == newStop.getMinutes()
                    && oldStop.getDisplayTime().equals(newStop.getDisplayTime())
                    && oldStop.getDistanceLeft() == newStop.getDistanceLeft();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Arrival oldStop = oldStops.get(oldItemPosition);
            Arrival newStop = newStops.get(newItemPosition);
            // Identity follows the vehicle, so when re-sorting by minutes reorders vehicles,
            // DiffUtil reports moves rather than removals and inserts.
            return oldStop.getTrip().getVehicleId() == newStop.getTrip().getVehicleId();
        }

        @Override
        public int getNewListSize() {
            return newStops.size();
        }

        @Override
        public int getOldListSize() {
            return oldStops.size();
        }
    }

    /**
     * Finds every row view once when the holder is created, so onBindViewHolder only sets values.
     */
    private static class StopViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badge;
        final TextView type;
        final TextView name;
        final TextView plates;
        final View middle;
        final View finish;
        final TextView startName;
        final TextView middleName;
        final TextView finishName;
        final TextView note;
        final Chip conditioner;
        final Chip lowFloor;
        final Chip price;
        final TextView estimate;
        final TextView units;
        final TextView time;
        final TextView distance;

        StopViewHolder(View view) {
            super(view);
            badge = view.findViewById(R.id.badge);
            type = view.findViewById(R.id.type);
            name = view.findViewById(R.id.name);
            plates = view.findViewById(R.id.plates);

            middle = view.findViewById(R.id.middle);
            finish = view.findViewById(R.id.finish);
            startName = view.findViewById(R.id.start_name);
            middleName = view.findViewById(R.id.middle_name);
            finishName = view.findViewById(R.id.finish_name);
            note = view.findViewById(R.id.note);
            conditioner = view.findViewById(R.id.conditioner);
            lowFloor = view.findViewById(R.id.low_floor);
            price = view.findViewById(R.id.price);

            estimate = view.findViewById(R.id.estimate);
            units = view.findViewById(R.id.units);
            time = view.findViewById(R.id.time);
            distance = view.findViewById(R.id.distance);
        }
    }
}
