/*
 * Adapts ItemTouchHelper gestures for a RecyclerView into SwipeListener callbacks, with swipe and
 * drag each switchable in the constructor. During a drag, onMove forwards every step and tracks
 * the first source and latest target positions. clearView compares the two, reports onDragFinished
 * only for a net move, and resets both to -1. Swiped rows fade with their horizontal offset.
 */
package app.core;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

	private final SwipeListener listener;
	private final boolean swipeEnabled;
	private final boolean dragEnabled;

	private int dragFromPosition = -1;
	private int dragToPosition = -1;

	public SwipeDragCallback(SwipeListener listener, boolean swipeEnabled, boolean dragEnabled) {
		this.listener = listener;
		this.swipeEnabled = swipeEnabled;
		this.dragEnabled = dragEnabled;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
		listener.onItemSwiped(holder.getAdapterPosition());
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// A drag from 2 to 3 and back to 2 leaves both positions at 2, so no finish is reported. A
		// swipe never calls onMove, so both stay -1 and nothing is reported.
		if (dragToPosition != dragFromPosition) {
			listener.onDragFinished();
		}
		dragToPosition = -1;
		dragFromPosition = -1;
		super.clearView(recyclerView, viewHolder);
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// drag: up | down, swipe: left | right
		return ItemTouchHelper.Callback.makeMovementFlags(dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0,
				swipeEnabled ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0);
	}

	@Override
	public boolean isLongPressDragEnabled() {
		// Long-press never starts a drag, so drags begin only when the caller starts one on the
		// ItemTouchHelper.
		return false;
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// fade the item out while it is swiped
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			// Alpha falls linearly with the offset: a swipe of half the list width gives 0.5.
			final float alpha = 1 - Math.abs(dX) / recyclerView.getWidth();
			viewHolder.itemView.setAlpha(alpha);
		}
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Only the first step of a drag records the source, because later steps report the item's
		// already-moved position.
		if (dragFromPosition == -1) {
			dragFromPosition = source.getAdapterPosition();
		}
		dragToPosition = target.getAdapterPosition();
		listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	public interface SwipeListener {

		void onItemMoved(int fromPosition, int toPosition);

		void onItemSwiped(int position);

		void onDragFinished();
	}
}
