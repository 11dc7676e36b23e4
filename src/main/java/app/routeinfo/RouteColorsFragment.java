/*
 * Shows the color picker inside RouteInfoDialogFragment and keeps that parent's selectedColor in
 * step with taps. It lays RouteColorAdapter out on a three-column grid and converts between the
 * parent's color index and adapter positions by adding or subtracting one.
 */
package app.routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ua.in.citybus.kharkiv.R;

public class RouteColorsFragment extends Fragment {

    public static RouteColorsFragment newInstance() {
        return new RouteColorsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view           = inflater.inflate(R.layout.dialog_routes_info_colors_list, container, false);
        final RecyclerView list   = view.findViewById(R.id.list);
        final GridLayoutManager layoutManager = new GridLayoutManager(list.getContext(), 3);

        // With three columns, the header fills the first row and the twelve swatches form four
        // full rows.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the header takes the whole row
                return position == 0 ? 3 : 1;
            }
        });

        list.setLayoutManager(layoutManager);

        // Without a parent, or with selectedColor at -1, the header at position 0 starts selected.
        RouteInfoDialogFragment parent = (RouteInfoDialogFragment) getParentFragment();
        // adapter positions are shifted by one because of the header
        int selectedPosition = parent != null ? parent.selectedColor + 1 : 0;
        list.setAdapter(new RouteColorAdapter(selectedPosition, (v, position) -> setParentSelectedColor(parent, v, position)));
        return view;
    }

    /**
     * Subtracting one turns positions 1..12 into colors 0..11 and a header tap into -1. The dialog
     * persists the value only when its confirm button is pressed.
     */
    private static void setParentSelectedColor(RouteInfoDialogFragment parent, View v, int position) {
        if (parent != null)
            parent.selectedColor = position - 1;
    }
}
