/*
 * Binds routes to compact selectable rows that show the name, the stops as up to three HTML lines,
 * a note, the live vehicle count with a tracking icon, and a check box. Clicks and long clicks are
 * turned into the row's adapter position and passed to the Listener; the adapter never changes the
 * selection itself. Check marks are redrawn only on bind, so after setSelectedIds the caller has
 * to notify the adapter.
 */
package app.routes;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.CityBusUtils;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

/**
 * Compact route rows for RoutesDialogPageFragment. It follows the same selection rules as RoutesAdapter: a
 * private copy of the ids drives the check marks.
 */
class SelectRoutesAdapter extends RecyclerView.Adapter<SelectRoutesAdapter.SelectViewHolder> {
    private final List<Route> routes;
    /**
     * Replaced, never edited, by setSelectedIds; getSelectedIds hands out this same instance.
     */
    private List<Long> selectedIds;
    private final SelectRoutesAdapter.Listener listener;

    SelectRoutesAdapter(List<Route> routes, List<Long> selectedIds, SelectRoutesAdapter.Listener listener) {
        this.routes = routes;
        this.selectedIds = new ArrayList<>(selectedIds);
        this.listener = listener;
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    private void onItemClick(SelectRoutesAdapter.SelectViewHolder holder, View v) {
        // Read at click time because holders are reused. Clicks on a row that is being removed or
        // is not yet laid out report NO_POSITION and are ignored.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onClick(v, position);
        }
    }

    private boolean onItemLongClick(SelectRoutesAdapter.SelectViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // Consumes the long press only with a valid position; otherwise the check box sees it
            // as unhandled.
            listener.onLongClick(v, position);
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * The internal list, which RoutesDialogPageFragment reads as the old selection before replacing it.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public void onBindViewHolder(SelectViewHolder holder, int position) {
        Route route = getRoute(position);
        int textSize;
        // Smaller than in the detailed rows: "123" gets 20 sp, "123A" gets 18 sp and "123AB" gets
        // 16 sp.
        if (route.getName().length() > 4) {
            textSize = 16;
        } else if (route.getName().length() > 3) {
            textSize = 18;
        } else {
            textSize = 20;
        }
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        holder.name.setText(route.getName());
        // first stop, middle stops and last stop on separate lines
        String[] points = route.getDescription().split("\\s-\\s");
        String description;
        // "A - B - C - D" becomes "A<br>B, C<br>D", two points give "A<br>B", and a single point
        // stays unchanged.
        if (points.length > 2) {
            String[] middle = Arrays.asList(points).subList(1, points.length - 1).toArray(new String[points.length - 2]);
            description = TextUtils.concat(points[0], "<br>",
                    TextUtils.join(", ", middle), "<br>",
                    points[points.length - 1]).toString();
        } else {
            description = TextUtils.join("<br>", points);
        }
        // The whole text is parsed as HTML, so the inserted br tags become line breaks and any
        // markup in stop names is rendered as well.
        holder.description.setText(CityBusUtils.fromHtmlText(description));
        float alpha = route.isTemporarilyDisabled() ? 0.75f : 1.0f;
        // Set on every bind because rows are recycled; disabled routes are dimmed to three
        // quarters opacity.
        holder.itemView.setAlpha(alpha);
        // The disabled notice replaces any note the route has; an empty note is hidden like a
        // missing one.
        if (route.isTemporarilyDisabled()) {
            holder.note.setText(R.string.routes_disabled);
            holder.note.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            holder.note.setText(CityBusUtils.fromHtmlText(route.getNote()));
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
        }
        int tracker;
        // Without live vehicles, the count becomes INVISIBLE and keeps its space in the row, and
        // the icon shows whether the route has a tracker id.
        if (route.getCount() > 0) {
            holder.count.setText(String.valueOf(route.getCount()));
            holder.count.setVisibility(View.VISIBLE);
            tracker = R.drawable.ic_location_on;
        } else {
            holder.count.setVisibility(View.INVISIBLE);
            tracker = route.getTrackerId() != 0 ? R.drawable.ic_location : R.drawable.ic_location_off;
        }
        holder.trackingIcon.setImageResource(tracker);
        // Matched by route id from the private copy, so a route stays checked at whatever position
        // it is bound.
        holder.checkbox.setChecked(selectedIds.contains(route.getId()));
    }

    @Override
    public SelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_routes_select_item, parent, false);
        final SelectRoutesAdapter.SelectViewHolder holder = new SelectRoutesAdapter.SelectViewHolder(v);
        View.OnClickListener onClickListener = view -> onItemClick(holder, view);
        // The row and checkbox share one listener. Long click is only on the checkbox, which
        // RoutesDialogPageFragment relies on.
        v.setOnClickListener(onClickListener);
        holder.checkbox.setOnClickListener(onClickListener);
        holder.checkbox.setOnLongClickListener(view -> onItemLongClick(holder, view));
        return holder;
    }

    void setSelectedIds(List<Long> selectedIds) {
        // Only the copy is replaced; nothing is redrawn here.
        this.selectedIds = new ArrayList<>(selectedIds);
    }

    public interface Listener {
        /**
         * Both methods receive the adapter position read at the moment of the event.
         */
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    static class SelectViewHolder extends RecyclerView.ViewHolder {
        /**
         * Assigned the same view as the inherited itemView, so both names refer to the row root.
         */
        final View itemView;
        final TextView name;
        final TextView description;
        final ImageView trackingIcon;
        final CheckBox checkbox;
        final TextView note;
        final TextView count;

        SelectViewHolder(View v) {
            super(v);
            itemView = v;
            name = v.findViewById(R.id.routes_select_name);
            description = v.findViewById(R.id.routes_select_description);
            trackingIcon = v.findViewById(R.id.routes_select_tracking);
            checkbox = v.findViewById(R.id.routes_select_checkbox);
            note = v.findViewById(R.id.routes_select_note);
            count = v.findViewById(R.id.routes_select_count);
        }
    }
}
