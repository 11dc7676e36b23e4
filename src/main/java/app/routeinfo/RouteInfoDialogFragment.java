/*
 * A dialog that shows a route in tabbed pages and lets the user either toggle the route in the
 * selected list or confirm a chosen color. onCreate fixes the route id and the pending color.
 * onCreateView loads the route and the application's selected route list and builds the pager.
 * onClick applies the chosen action and always dismisses. The color page writes into selectedColor
 * directly, and the value reaches AppPrefs and the route only when the confirm button is pressed.
 */
package app.routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.base.BaseDialog;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

import app.core.AppPrefs;

public class RouteInfoDialogFragment extends BaseDialog implements View.OnClickListener {

    private Route                       route;
    private ArrayList<Long>             selectedRouteIds;
    private boolean                     inSelected;
    private long                        routeId;
    /**
     * Package-private so that RouteColorsFragment can read and write it. -1 stands for the header
     * cell and 0..11 for a swatch.
     */
    int selectedColor;

    private void logRouteOpened(long routeId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(routeId));
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.logEvent("route_info", bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeId = getArguments().getLong("route_id");
        // A saved value wins over the stored preference, so a recreated dialog keeps an
        // unconfirmed pick. -1 is the fallback when the key is missing.
        selectedColor = savedInstanceState != null
                ? savedInstanceState.getInt("color_selected", -1)
                : AppPrefs.getRouteColor(routeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        route            = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
        selectedRouteIds = CityBusApplication.getInstance().getSelectedRoutes();
        // Computed once per view creation; both the button label and the toggle in onClick depend
        // on it.
        inSelected       = selectedRouteIds.contains(routeId);

        final View view = inflater.inflate(R.layout.dialog_with_pager, container, false);

        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setVisibility(View.GONE);

        Button button = view.findViewById(android.R.id.button3);
        button.setVisibility(getArguments().getBoolean("show_neutral_button") ? View.VISIBLE : View.GONE);
        button.setOnClickListener(this);
        button.setText(this.inSelected
                ? R.string.dialog_button_remove_from_selected
                : R.string.dialog_button_add_to_selected);

        ViewPager pager = view.findViewById(R.id.dialog_pager);
        RouteInfoPagerAdapter adapter = new RouteInfoPagerAdapter(getContext(), getChildFragmentManager(), route);
        pager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so child page fragments are
        // not destroyed and rebuilt while swiping between tabs.
        pager.setOffscreenPageLimit(2);
        int position = getArguments().getInt("page_id", -1);
        // A missing or out-of-range page_id falls back to the first page.
        pager.setCurrentItem(position >= 0 && position < adapter.getCount() ? position : 0);

        TabLayout tabLayout = view.findViewById(R.id.dialog_tabs);
        tabLayout.setupWithViewPager(pager);

        // Runs on every view creation, so a recreated dialog logs again.
        logRouteOpened(routeId);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("color_selected", selectedColor);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == android.R.id.button3) {
            // The long routeId cannot widen to int, so it is boxed to Long and remove(Object) is
            // chosen. The list therefore removes by value, not by index.
            if (inSelected)
                selectedRouteIds.remove(routeId);
            else
                selectedRouteIds.add(routeId);
            CityBusApplication.getInstance().saveSelectedRoutes(selectedRouteIds);
        } else if (id == android.R.id.button1) {
            // Java's % keeps the sign, so -1 stays -1 and 0..11 stay unchanged. Only a changed
            // value updates the route, AppPrefs and the saved selection.
            int color = selectedColor % 12;
            if (color != AppPrefs.getRouteColor(routeId)) {
                route.setPermanentColorIndex(color);
                AppPrefs.setRouteColor(routeId, color);
                CityBusApplication.getInstance().saveSelectedRoutes(selectedRouteIds);
            }
        }
        // Both buttons close the dialog, so the toggle is applied at most once per opening.
        dismissImmediately();
    }
}
