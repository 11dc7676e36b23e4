/*
 * Lists a header cell followed by twelve color swatches for picking a route color, and tracks one
 * selected position. RouteColorsFragment creates it with the starting position and a listener. A
 * tap moves the selection, rebinds the previously selected cell, marks the tapped cell by hand and
 * then reports the position to the listener. Position 0 is the header and positions 1 to 12 map to
 * color indices 0 to 11, so callers convert with a shift of one.
 */
package app.routeinfo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ua.in.citybus.kharkiv.R;

import app.core.CityBusUtils;

class RouteColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called on every valid tap, even when the tapped cell was already selected.
     */
    private final OnColorSelectListener listener;
    /**
     * Adapter position of the highlighted cell. 0 means the header, and a value outside 0..12
     * leaves every cell unhighlighted.
     */
    private       int                   selectedPosition;

    interface OnColorSelectListener {

        void onColorSelected(View view, int position);
    }

    RouteColorAdapter(int selected, OnColorSelectListener l) {
        selectedPosition = selected;
        listener         = l;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header at position 0 and type 2 is every swatch; onCreateViewHolder and
        // onBindViewHolder branch on these same numbers.
        return position == 0 ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder viewHolder;
        final View              view;

        if (viewType == 1) {
            view       = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routes_info_colors_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else {
            view       = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routes_info_colors_item, parent, false);
            viewHolder = new ItemViewHolder(view);
        }

        // The holder is captured instead of the bind position, so a tap reads the live adapter
        // position. The header layout needs an icon view as well, because onItemClicked looks it
        // up on both kinds of cell.
        view.setOnClickListener(v -> onItemClicked(viewHolder, view, v));

        return viewHolder;
    }

    private void onItemClicked(RecyclerView.ViewHolder viewHolder, View view, View v) {
        // NO_POSITION is returned while the item is being removed or its data awaits layout, so
        // such taps are ignored, including the listener call.
        final int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            if (selectedPosition != position) {
                int prev         = selectedPosition;
                selectedPosition = position;
                // Only the old cell is rebound, and onBindViewHolder now clears its highlight; the
                // tapped cell is updated directly below instead. A non-empty payload lets the
                // default item animator update the same holder in place rather than crossfading a
                // copy.
                notifyItemChanged(prev, new Object());
                view.setSelected(true);
                view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
            listener.onColorSelected(v, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final Context   c;
        final ItemViewHolder    vh;
        final HeaderViewHolder hv;

        int viewType = viewHolder.getItemViewType();
        if (viewType == 1) {
            hv = (HeaderViewHolder) viewHolder;
            hv.rootView.setSelected(selectedPosition == position);
            hv.iconView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        } else {
            vh = (ItemViewHolder) viewHolder;
            c  = vh.badgeView.getContext();

            vh.rootView.setSelected(selectedPosition == position);
            vh.iconView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

            // The color resource name comes from position minus one: position 1 gives markerColor0
            // and position 12 gives markerColor11. The % 12 keeps the index within 0..11 for the
            // 13 items.
            String iconName = String.format(Locale.US, "markerColor%d", (position - 1) % 12);

            int colorResId = CityBusUtils.getResourceId(c, iconName, "color");
            androidx.core.widget.ImageViewCompat.setImageTintList(vh.badgeView,
                    ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(c, colorResId)));
        }
    }

    @Override
    public int getItemCount() {
        // One header plus twelve swatches. This count must agree with the 12 used in the color
        // name and in RouteInfoDialogFragment's modulo.
        return 13;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final ImageView iconView;

        HeaderViewHolder(View v) {
            super(v);
            rootView = v;
            iconView = v.findViewById(R.id.icon);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final ImageView badgeView;
        final View iconView;

        ItemViewHolder(View v) {
            super(v);
            rootView  = v;
            badgeView = v.findViewById(R.id.badge);
            iconView  = v.findViewById(R.id.icon);
        }
    }
}
