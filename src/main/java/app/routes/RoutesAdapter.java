/*
 * Binds a list of routes to detailed RecyclerView rows, each showing the route badge, vehicle
 * type, price, note, stop names, route lengths, live vehicle count and a selection check box.
 * Clicks and long clicks become the row's current adapter position and go to the Listener, which
 * decides any change of selection. Check marks come from a private copy of the selected ids. A
 * caller changes that copy with setSelectedIds and must then notify the adapter, because the
 * setter redraws nothing.
 */
package app.routes;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.core.CityBusUtils;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, so its size and order may change only together with a notify call on this
     * adapter, as RecyclerView requires.
     */
    private final List<Route> routes;
    private List<Long> selectedIds;
    private final RoutesAdapter.Listener listener;

    RoutesAdapter(List<Route> routes, List<Long> selectedIds, RoutesAdapter.Listener listener) {
        this.routes = routes;
        // Copied so that later edits to the caller's list do not move check marks until
        // setSelectedIds is called again.
        this.selectedIds = new ArrayList<>(selectedIds);
        this.listener = listener;
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    private void onItemClick(RoutesAdapter.RouteViewHolder holder, View v) {
        // The position is read at click time because a holder is reused for other rows.
        // NO_POSITION occurs while the row is being removed or a layout is pending, and such
        // clicks are dropped.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onClick(v, position);
        }
    }

    private boolean onItemLongClick(RoutesAdapter.RouteViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onLongClick(v, position);
            // The long press is consumed only when a valid position was found; otherwise false
            // tells the view it was not handled.
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public List<Long> getSelectedIds() {
        // Returns the internal list itself, so edits made by a caller change which rows appear
        // checked on the next bind.
        return selectedIds;
    }

    @Override
    public RoutesAdapter.RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_routes_item, parent, false);
        final RoutesAdapter.RouteViewHolder holder = new RoutesAdapter.RouteViewHolder(v);
        // One listener serves the row, the badge and the check box, so tapping any of them reports
        // the same position; only the check box takes long clicks.
        View.OnClickListener onClickListener = view -> onItemClick(holder, view);
        holder.itemView.setOnClickListener(onClickListener);
        holder.badge.setOnClickListener(onClickListener);
        holder.check.setOnClickListener(onClickListener);
        holder.check.setOnLongClickListener(view -> onItemLongClick(holder, view));
        return holder;
    }

    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = new ArrayList<>(selectedIds);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        RoutesAdapter.RouteViewHolder holder = (RoutesAdapter.RouteViewHolder) h;
        Route route = getRoute(position);
        // Disabled routes are dimmed to three quarters opacity but stay listed and clickable.
        float alpha = route.isTemporarilyDisabled() ? 0.75f : 1.0f;
        holder.root.setAlpha(alpha);
        holder.badge.setBackgroundResource(route.getBackgroundResId());
        // longer route names get a smaller font so they fit into the badge
        int textSize;
        // For example, "123" gets 28 sp, "123A" with four characters gets 24 sp, and "123AB" gets
        // 20 sp.
        if (route.getName().length() > 4) {
            textSize = 20;
        } else if (route.getName().length() > 3) {
            textSize = 24;
        } else {
            textSize = 28;
        }
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.name.setText(route.getName());
        holder.type.setText(route.getVehicleTypeResId());
        // A price of zero or below hides the field; GONE removes it from the layout instead of
        // leaving a gap.
        if (route.getPrice() > 0) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(route.getPriceText(Locale.getDefault(), holder.price.getContext()));
        } else {
            holder.price.setVisibility(View.GONE);
        }
        // The disabled notice wins, so a disabled route's own note is not shown; an empty note is
        // treated like a missing one.
        if (route.isTemporarilyDisabled()) {
            holder.note.setText(R.string.routes_disabled);
            holder.note.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            holder.note.setText(CityBusUtils.fromHtmlText(route.getNote()));
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
        }
        // the description lists the stops separated by " - ": first, middle ones, last
        String[] points = route.getDescription().split("\\s-\\s");
        if (points.length > 0) {
            // For "A - B - C - D" the start is A and the finish is D; with a single point both
            // names get the same text, but the finish block is hidden below.
            holder.startName.setText(CityBusUtils.fromHtmlText(points[0]));
            holder.finishName.setText(CityBusUtils.fromHtmlText(points[points.length - 1]));
        }
        // Two points show only start and finish; three or more also show the middle row.
        holder.middle.setVisibility(points.length > 2 ? View.VISIBLE : View.GONE);
        holder.finish.setVisibility(points.length > 1 ? View.VISIBLE : View.GONE);
        if (points.length > 2) {
            // The inner stops, B and C in the example, become "B, C". The split needs whitespace
            // on both sides of the dash, so a hyphen inside a name such as "X-Y" stays intact.
            String[] middle = Arrays.asList(points).subList(1, points.length - 1).toArray(new String[points.length - 2]);
            holder.middleName.setText(TextUtils.join(", ", middle));
        }
        String formatter = holder.lengthForward.getContext().getString(R.string.route_info_length);
        boolean circular = route.isOneWay();
        // lengths are stored in metres and shown in kilometres
        if (circular) {
            // A one-way route gets one chip with the larger of the two lengths; for 12000 and
            // 11500 metres the value 12.0 is passed to the format string.
            holder.lengthCircular.setText(String.format(Locale.getDefault(), formatter,
                    Math.max(route.getLengthForward(), route.getLengthBackward()) * 0.001F));
        } else {
            holder.lengthForward.setText(String.format(Locale.getDefault(), formatter,
                    route.getLengthForward() * 0.001F));
            holder.lengthBackward.setText(String.format(Locale.getDefault(), formatter,
                    route.getLengthBackward() * 0.001F));
        }
        // Visibility is set on every bind because a recycled holder may still show the chips of a
        // route of the other kind.
        holder.lengthForward.setVisibility(circular ? View.GONE : View.VISIBLE);
        holder.lengthBackward.setVisibility(circular ? View.GONE : View.VISIBLE);
        holder.lengthCircular.setVisibility(circular ? View.VISIBLE : View.GONE);
        int tracker;
        // With live vehicles, the count and the filled marker are shown. Otherwise the count turns
        // INVISIBLE, which keeps its space, and the icon shows whether the route has a tracker id
        // at all.
        if (route.getCount() > 0) {
            holder.vehiclesCount.setText(String.valueOf(route.getCount()));
            holder.vehiclesCount.setVisibility(View.VISIBLE);
            tracker = R.drawable.ic_location_on;
        } else {
            holder.vehiclesCount.setVisibility(View.INVISIBLE);
            tracker = route.getTrackerId() != 0 ? R.drawable.ic_location : R.drawable.ic_location_off;
        }
        holder.trackingIcon.setImageResource(tracker);
        // Reset on every bind because holders are recycled; selection is matched by route id, not
        // by position.
        holder.check.setChecked(selectedIds.contains(route.getId()));
    }

    /**
     * Positions passed here are adapter positions taken at the moment of the event.
     */
    public interface Listener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Looks up each child view once when the holder is created, so binding does no view searches.
     */
    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final LinearLayout badge;
        final TextView name;
        final TextView price;
        final TextView type;
        final TextView note;
        final TextView startName;
        final TextView finishName;
        final TextView middleName;
        final View middle;
        final View finish;
        final Chip lengthForward;
        final Chip lengthBackward;
        final Chip lengthCircular;
        final ImageView trackingIcon;
        final TextView vehiclesCount;
        final CheckBox check;

        RouteViewHolder(View v) {
            super(v);
            root = v;
            badge = v.findViewById(R.id.badge);
            name = v.findViewById(R.id.name);
            price = v.findViewById(R.id.price);
            type = v.findViewById(R.id.type);
            note = v.findViewById(R.id.note);
            startName = v.findViewById(R.id.start_name);
            finishName = v.findViewById(R.id.finish_name);
            middleName = v.findViewById(R.id.middle_name);
            middle = v.findViewById(R.id.middle);
            finish = v.findViewById(R.id.finish);
            lengthForward = v.findViewById(R.id.length_forward);
            lengthBackward = v.findViewById(R.id.length_backward);
            lengthCircular = v.findViewById(R.id.length_circular);
            trackingIcon = v.findViewById(R.id.tracking_enabled);
            vehiclesCount = v.findViewById(R.id.vehicles_count);
            check = v.findViewById(R.id.check);
        }
    }
}
