/*
 * Lists favourite stops as draggable rows and forwards taps to the host through
 * FavStopClickListener. The List passed in is the host fragment's own field, so removals made
 * there must be followed by a notify call on this adapter. A press on a row's handle starts a drag
 * on the ItemTouchHelper given through setTouchHelper, which must happen before the first touch.
 * Each step of a drag reorders the list through onItemMoved, and onDragFinished assigns new order
 * values and saves the list.
 */
package app.favorites;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.core.SwipeDragCallback;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.FavStop;

class FavStopsAdapter extends RecyclerView.Adapter<FavStopsAdapter.FavStopViewHolder> implements SwipeDragCallback.SwipeListener
{
    /**
     * Called for taps on the row and on its remove button; the view's id separates the two.
     */
    public interface FavStopClickListener {
        void onItemClick(View clickedView, int position);
    }

    static class FavStopViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView reorderHandle;
        final ImageView removeButton;

        FavStopViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            reorderHandle = itemView.findViewById(R.id.reorder);
            removeButton = itemView.findViewById(R.id.remove);
        }
    }

    private final List<FavStop> stops;
    private ItemTouchHelper touchHelper;
    private final FavStopClickListener clickListener;


    FavStopsAdapter(List<FavStop> stops, FavStopClickListener clickListener) {
        this.stops = stops;
        this.clickListener = clickListener;
    }

    /**
     * Taps on a row that has no adapter position, such as one being removed, are ignored.
     */
    private void onItemClick(FavStopViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(v, position);
        }
    }

    /**
     * The drag starts on ACTION_DOWN, and returning false leaves the touch unconsumed.
     */
    private boolean onReorderTouch(FavStopViewHolder holder, View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        // Start dragging as soon as the reorder handle is pressed
        if (action == MotionEvent.ACTION_DOWN) {
            touchHelper.startDrag(holder);
        }
        return false;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Moving 2 to 0 in [A,B,C] removes C and inserts it at the front, giving [C,A,B].
        FavStop stop = stops.remove(fromPosition);
        stops.add(toPosition, stop);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSwiped(int position) {
    }

    @Override
    public void onDragFinished() {
        // Order values count down from the size, so with four stops the top one gets 4 and the
        // bottom one 1, before the list is stored.
        int size = stops.size();
        for (int i = 0; i < size; i++) {
            FavStop stop = stops.get(i);
            stop.setOrder(size - i);
        }
        CityBusApplication.getDataRepository().putFavStops(stops);
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public void onBindViewHolder(FavStopViewHolder holder, int pos) {
        FavStop curr = stops.get(pos);

        holder.nameView.setText(curr.getName());
    }

    @Override
    public FavStopViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_fav_stops_list_item, parent, false);
        final FavStopViewHolder viewHolder = new FavStopViewHolder(v);
        // The same listener is set on the row and on the remove button.
        View.OnClickListener listener = (view) -> onItemClick(viewHolder, view);
        v.setOnClickListener(listener);
        viewHolder.removeButton.setOnClickListener(listener);

        viewHolder.reorderHandle.setOnTouchListener((view, event) ->
                onReorderTouch(viewHolder, view, event));

        return viewHolder;
    }

    void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }
}
