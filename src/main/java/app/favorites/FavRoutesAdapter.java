/*
 * Shows saved route sets as draggable rows, each with its own nested list of routes, and reports
 * taps back to the host through FavRouteClickListener. The host owns the list passed in and
 * changes it on removal, so this adapter and the fragment share one List. Reordering runs through
 * SwipeDragCallback: pressing the handle starts a drag on the attached ItemTouchHelper,
 * onItemMoved shifts the list one step at a time, and onDragFinished renumbers and stores the
 * whole list. setTouchHelper must be called before any row's handle is touched.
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
import ua.in.citybus.model.FavRoute;

class FavRoutesAdapter extends RecyclerView.Adapter<FavRoutesAdapter.FavRouteViewHolder> implements SwipeDragCallback.SwipeListener
{
    /**
     * Receives both row taps and remove-button taps; the host tells them apart by the clicked
     * view's id.
     */
    public interface FavRouteClickListener {
        void onItemClick(View clickedView, int position);
    }

    static class FavRouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final RecyclerView routesList;
        final ImageView reorderHandle;
        final ImageView removeButton;

        FavRouteViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            routesList = itemView.findViewById(R.id.routes_list);
            reorderHandle = itemView.findViewById(R.id.reorder);
            removeButton = itemView.findViewById(R.id.remove);
        }
    }

    private final List<FavRoute> routes;
    private final FavRouteClickListener clickListener;
    private ItemTouchHelper touchHelper;


    FavRoutesAdapter(List<FavRoute> routes, FavRouteClickListener clickListener) {
        this.routes = routes;
        this.clickListener = clickListener;
    }

    /**
     * getAdapterPosition returns NO_POSITION while the row is being removed or a data change is
     * waiting for layout, so such taps are dropped instead of indexing the list with -1.
     */
    private void onItemClick(FavRouteViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(v, position);
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the handle's normal touch handling still
     * runs.
     */
    private boolean onReorderTouch(FavRouteViewHolder holder, View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        // Start dragging as soon as the reorder handle is pressed
        if (action == MotionEvent.ACTION_DOWN) {
            touchHelper.startDrag(holder);
        }
        return false;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Remove-then-insert shifts the rows in between by one: moving 0 to 2 in [A,B,C] gives
        // [B,C,A].
        FavRoute route = routes.remove(fromPosition);
        routes.add(toPosition, route);
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSwiped(int position) {
    }

    @Override
    public void onDragFinished() {
        // The first row gets the largest order and the last gets 1, so three rows become 3, 2, 1;
        // the whole list is then written back in one call.
        int size = routes.size();
        for (int i = 0; i < size; i++) {
            FavRoute route = routes.get(i);
            route.setOrder(size - i);
        }
        CityBusApplication.getDataRepository().putFavRoutes(routes);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(FavRouteViewHolder holder, int pos) {
        FavRoute curr = routes.get(pos);

        // A set saved with an empty name shows the placeholder string.
        if (curr.getName().length() > 0) {
            holder.nameView.setText(curr.getName());
        } else {
            holder.nameView.setText(R.string.fav_no_name);
        }
        // A new nested adapter is built on every bind because recycled holders still carry the
        // previous set's routes; it toggles selection on the set's own Route objects.
        RouteListAdapter routeAdapter = new RouteListAdapter(curr.getRoutesList());
        holder.routesList.setAdapter(routeAdapter);
    }

    @Override
    public FavRouteViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_fav_routes_list_item, parent, false);
        final FavRouteViewHolder viewHolder = new FavRouteViewHolder(v);
        // One listener serves both the whole row and the remove button.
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
