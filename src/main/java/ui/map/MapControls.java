/*
 * Connects the map screen's controls to a Google map and a shared TrackingViewModel: a
 * RecyclerView of route chips, plus quick-filter, more, location and zoom buttons. Clicking a
 * route chip draws or hides that route's polyline and stop markers. These map objects are created
 * once per route id, cached in sparse arrays keyed by id, and afterwards only shown, hidden or
 * recoloured. LiveData observers replace the route list, update vehicle counts, slide the controls
 * in and out and show or remove the location button. Drawing needs the map, so selections made
 * before onMapReady are only flagged on the Route and get drawn when onMapReady delivers the map.
 */
package ui.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseDialog;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.VehicleMarkers;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RouteCache;

import stops.StopsFragment;

import androidx.core.content.ContextCompat;

/**
 * Registered as the click listener of the location and zoom buttons and as the long-click listener
 * of the location button; both callbacks dispatch on the view id.
 */
public class MapControls implements View.OnClickListener, View.OnLongClickListener {

    private final View container;
    private final TrackingMapFragment fragment;
    private final TrackingViewModel viewModel;
    private final RouteListAdapter routeAdapter;

    /**
     * Polyline per route id, added to the map the first time the route is drawn and afterwards
     * only made visible, hidden or recoloured; clearSelection and deselectRoute hide entries but
     * never remove them.
     */
    private final LongSparseArray<Polyline> routePaths = new LongSparseArray<>();
    /**
     * Stop markers per route id, built on the first draw that happens while stops are shown;
     * hidden together with the route's polyline.
     */
    private final LongSparseArray<List<Marker>> stopMarkers = new LongSparseArray<>();
    /**
     * Colour each route was last drawn with; drawRoute compares it with the route's current colour
     * to decide whether the cached polyline and stop icons need repainting.
     */
    private final LongSparseArray<Integer> routeColors = new LongSparseArray<>();
    /**
     * Ids currently listed, in adapter order, so list positions index straight into it;
     * onRoutesChanged replaces it and hands the same list to the adapter.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();

    private View compassView;
    /**
     * Null until onMapReady; drawRoute and onClick return early while it is null.
     */
    private GoogleMap map;

    /**
     * Wires the adapter and buttons and subscribes to view-model LiveData through
     * getViewLifecycleOwner, so it can only be created once the fragment's view exists.
     */
    @SuppressLint("ResourceType")
    MapControls(TrackingMapFragment fragment, View mapContainer, RecyclerView routesRecycler) {

        container = mapContainer;
        final View buttonsContainer = container.findViewById(R.id.btn_container);
        ViewGroup menuContainer = mapContainer.findViewById(R.id.btn_menu_container);
        this.fragment = fragment;
        // Scoped to the fragment, so this returns the same TrackingViewModel instance that
        // VehicleInfoHolder gets for the same fragment.
        viewModel = new ViewModelProvider(fragment).get(TrackingViewModel.class);

        routeAdapter = new RouteListAdapter(routeIds, new RouteListAdapter.RouteItemListener() {
            @Override
            public void onItemClick(View view, int position) {

                // A click can be delivered after the list has shrunk, so positions past the end
                // are ignored.
                if (position >= routeIds.size()) {
                    return;
                }

                RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();
                final Route route = routeCache.getRoute(routeIds.get(position));

                if (route != null) {

                    VehicleMarkers vehicleMarkers = fragment.getVehicleMarkers();

                    // Clicking a selected route hides it; clicking an unselected one draws it.
                    if (route.isSelected()) {
                        deselectRoute(route.getId());
                    } else {

                        // Single-path mode: each other selected route is unselected, its chip and
                        // vehicles refreshed and its path hidden before the clicked route is
                        // drawn.
                        if (!AppPrefs.isMultiplePathsEnabled()) {
                            for (int i = 0; i < routeIds.size(); i++) {
                                Route anotherRoute = routeCache.getRoute(routeIds.get(i));
                                if (anotherRoute != null && anotherRoute.isSelected()) {
                                    anotherRoute.toggleSelected();
                                    routeAdapter.notifyItemChanged(i);
                                    vehicleMarkers.refreshRoute(anotherRoute);
                                    deselectRoute(anotherRoute.getId());
                                }
                            }
                        }

                        // Animates the camera to the route only when the zoom-to-fit preference is
                        // on.
                        drawRoute(route, AppPrefs.isZoomToFit());
                    }

                    // The flag is flipped after drawing so the adapter and vehicleMarkers refreshes
                    // below see the new state.
                    route.toggleSelected();

                    routeAdapter.notifyItemChanged(position);
                    vehicleMarkers.refreshRoute(route);

                    // With quick filters on, the favourites depend on the selection, so they are
                    // recomputed after it changes.
                    if (AppPrefs.isQuickFiltersEnabled()) {
                        vehicleMarkers.updateFavorites();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                if (position >= routeIds.size()) {
                    return;
                }

                // The dialog receives reveal arguments from the pressed chip, the chip's route id
                // and the neutral-button flag.
                Bundle args = BaseDialog.createRevealArgs(view);
                args.putLong("route_id", routeIds.get(position));
                args.putBoolean("show_neutral_button", true);

                DialogManager.getInstance().show(70, args);
            }
        });

        routesRecycler.setAdapter(routeAdapter);

        // Reads the theme attribute buttonsRoundedSize as a dimension resource id, falling back to
        // map_controls_size when the theme does not define it.
        TypedArray values = fragment.getContext()
                .obtainStyledAttributes(new TypedValue().data, new int[]{R.attr.buttonsRoundedSize});
        int buttonSize = values.getResourceId(0, R.dimen.map_controls_size);
        values.recycle();

        // Both ends of the list get its left padding plus one button size; for example, 8 px of
        // padding and a 48 px button give 56 px at the top and at the bottom.
        final int extraSpace = (int) (routesRecycler.getPaddingLeft() + fragment.getResources().getDimension(buttonSize));

        // Padding is only reset when it differs from the target value.
        if (routesRecycler.getPaddingBottom() != extraSpace) {
            routesRecycler.setPadding(
                    routesRecycler.getPaddingLeft(),
                    extraSpace,
                    routesRecycler.getPaddingRight(),
                    extraSpace
            );
        }

        final View quickFilterButton = buttonsContainer.findViewById(R.id.btn_quick_filter);
        // The selected state mirrors the stored quick-filter preference.
        quickFilterButton.setSelected(AppPrefs.isQuickFiltersEnabled());
        quickFilterButton.setOnClickListener(v -> onQuickFilterClick(quickFilterButton, v));

        LinearLayout quickFilterContainer = (LinearLayout) quickFilterButton.getParent();
        // The quick-filter row gets the list's left padding on three sides and none at the bottom;
        // the more-button row below mirrors this with no top padding.
        if (quickFilterContainer.getPaddingBottom() != routesRecycler.getPaddingLeft()) {
            quickFilterContainer.setPadding(
                    routesRecycler.getPaddingLeft(),
                    routesRecycler.getPaddingLeft(),
                    routesRecycler.getPaddingLeft(),
                    0
            );
        }

        View moreButton = buttonsContainer.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(v -> onMoreClick(v));
        moreButton.setOnLongClickListener(v -> onMoreLongClick(v));

        LinearLayout moreButtonContainer = (LinearLayout) moreButton.getParent();
        if (moreButtonContainer.getPaddingBottom() != routesRecycler.getPaddingLeft()) {
            moreButtonContainer.setPadding(
                    routesRecycler.getPaddingLeft(),
                    0,
                    routesRecycler.getPaddingLeft(),
                    routesRecycler.getPaddingLeft()
            );
        }

        // Each new selected-routes list replaces the adapter data and redraws the selection.
        viewModel.selectedRoutes.observe(
                fragment.getViewLifecycleOwner(),
                this::onRoutesChanged
        );

        // Counts are observed only if the preference is on at construction; the adapter also reads
        // this preference once to decide whether to show the count.
        if (AppPrefs.isShowVehiclesCount()) {
            viewModel.vehicleCounts.observe(
                    fragment.getViewLifecycleOwner(),
                    this::updateRouteCounts
            );
        }

        Resources res = fragment.getResources();
        // Hidden controls move by one button size plus a margin on each side; for example, 48 + 2
        // × 8 = 64 px. Buttons slide right and the menu slides left.
        float hideOffset = res.getDimension(R.dimen.map_controls_size)
                + (2 * res.getDimension(R.dimen.map_controls_borderless_margin));

        viewModel.controlsVisible.observe(fragment.getViewLifecycleOwner(), (visible) -> {
            animateControls(hideOffset, buttonsContainer, menuContainer, visible);
        });

        // When the screen starts with controls hidden, they are placed off screen at once, so the
        // observer's first animated call finds them already in place.
        if (!viewModel.controlsVisible.getValue()) {
            buttonsContainer.setTranslationX(hideOffset);
            menuContainer.setTranslationX(-hideOffset);

            if (this.compassView != null) {
                this.compassView.setTranslationX(-hideOffset);
            }
        }

        final View locationButtonContainer = buttonsContainer.findViewById(R.id.btn_location_container);

        // The location button container is shown, or removed as GONE, following the
        // locationEnabled value.
        viewModel.locationEnabled
                .observe(fragment.getViewLifecycleOwner(), visible -> setViewVisible(locationButtonContainer, visible));

        ImageView locationButton = buttonsContainer.findViewById(R.id.btn_location);
        locationButton.setOnClickListener(this); // request location on click
        locationButton.setOnLongClickListener(this); // show stops on long click

        LinearLayout zoomContainer = buttonsContainer.findViewById(R.id.btn_zoom);
        View zoomInButton = zoomContainer.findViewById(R.id.btn_zoom_in);
        View zoomOutButton = zoomContainer.findViewById(R.id.btn_zoom_out);

        zoomInButton.setOnClickListener(this);
        zoomOutButton.setOnClickListener(this);
    }

    /**
     * Shows a route's path and, while stops are shown, its stop markers, reusing cached map
     * objects. On the first draw the polyline and markers are added. A later draw in the same
     * colour only makes them visible again. A new colour repaints the polyline and gives every
     * cached marker one shared new icon.
     */
    private void drawRoute(Route route, boolean shouldZoom) {
        if (map == null) {
            // selected routes are drawn in onMapReady once the map is ready
            return;
        }

        final long routeId = route.getId();
        Integer lastColor = routeColors.get(routeId);
        // A missing entry means the route was never drawn, which counts as a colour change.
        boolean colorChanged = lastColor == null || lastColor != route.getColor();

        routeColors.put(routeId, route.getColor());

        Polyline polyline = routePaths.get(routeId);
        if (polyline != null) {

            if (colorChanged) {
                polyline.setColor(route.getColor());
            }

            polyline.setVisible(true);
        } else {
            polyline = map.addPolyline(route.getPolylineOptions());
            routePaths.put(routeId, polyline);
        }

        if (shouldZoom) {
            map.animateCamera(cameraUpdateFor(polyline.getPoints()));
        }

        // Stops are handled only while the view model's showStops flag is set; a route first drawn
        // with the flag off gets its markers on a later draw made with it on.
        if (viewModel.showStops) {
            List<Marker> stops = stopMarkers.get(routeId);
            if (stops != null) {
                // One icon is built and shared by all of the route's markers, and only when the
                // colour changed.
                final com.google.android.gms.maps.model.BitmapDescriptor icon = colorChanged ? stopMarkerIcon(route.getColor()) : null;
                for (Marker marker : stops) {
                    marker.setVisible(true);
                    if (colorChanged) {
                        marker.setIcon(icon);
                    }
                }
            } else {
                // Stop ids of direction 1 and then direction 2 are concatenated and loaded in a
                // single ordered query.
                ArrayList<Long> stopIds = new ArrayList<>();
                stopIds.addAll(route.getStopIdsByDirection((byte) 1));
                stopIds.addAll(route.getStopIdsByDirection((byte) 2));

                List<Stop> routeStops = CityBusApplication.getDataRepository().queryStopsOrdered(stopIds);
                com.google.android.gms.maps.model.BitmapDescriptor stopIcon = stopMarkerIcon(route.getColor());
                stops = new ArrayList<>(routeStops.size());

                for (Stop stop : routeStops) {
                    // Markers are centred on the stop and given a negative z-index, which draws
                    // them beneath markers with higher z-index; each marker carries its Stop as
                    // its tag.
                    Marker marker = map.addMarker(new MarkerOptions().position(stop.getPosition())
                            .zIndex(-2.0F)
                            .anchor(0.5f, 0.5f)
                            .icon(stopIcon));
                    marker.setTag(stop);
                    stops.add(marker);
                }

                stopMarkers.put(routeId, stops);
            }
        }
    }

    /**
     * Builds a camera move that fits all points. It uses the screen size as the map size and a
     * tenth of the width as padding; for example, 1080 px wide gives 108 px of padding. Points
     * must not be empty, since LatLngBounds.Builder.build throws when nothing was included.
     */
    private com.google.android.gms.maps.CameraUpdate cameraUpdateFor(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }

        LatLngBounds bounds = builder.build();

        DisplayMetrics displayMetrics = fragment.getResources().getDisplayMetrics();

        final int width = displayMetrics.widthPixels;

        return CameraUpdateFactory.newLatLngBounds(
                bounds,
                width,
                displayMetrics.heightPixels,
                width / 10
        );
    }

    /**
     * Tints the circle layer of the stop drawable with the route colour and renders it as a square
     * of the stop size from preferences.
     */
    private com.google.android.gms.maps.model.BitmapDescriptor stopMarkerIcon(int color) {
        LayerDrawable icon = (LayerDrawable) androidx.appcompat.content.res.AppCompatResources.getDrawable(fragment.getContext(), R.drawable.bg_marker_stops);
        ((GradientDrawable) icon.findDrawableByLayerId(R.id.circle)).setColor(color);

        final int size = AppPrefs.getStopSize();

        return CityBusUtils.drawableToDescriptor(icon, size, size);
    }

    /**
     * Hides every cached path and stop marker without removing them, so later draws can reuse
     * them; Route selection flags are left unchanged.
     */
    private void clearSelection() {
        for (int i = 0; i < routePaths.size(); i++) {
            Polyline path = routePaths.valueAt(i);
            path.setVisible(false);
        }
        for (int i = 0; i < stopMarkers.size(); i++) {
            List<Marker> stops = stopMarkers.valueAt(i);
            for (Marker stop : stops) {
                stop.setVisible(false);
            }
        }
    }

    /**
     * Hides a single route's path and stops; ids that were never drawn are ignored. Callers change
     * the Route's selected flag themselves.
     */
    private void deselectRoute(long routeId) {
        Polyline path = routePaths.get(routeId);
        if (path != null) {
            path.setVisible(false);
        }
        List<Marker> stops = stopMarkers.get(routeId);
        if (stops != null) {
            for (Marker stop : stops) {
                stop.setVisible(false);
            }
        }
    }

    /**
     * Toggling returns the new preference value, which sets the button state before the favourites
     * are refreshed.
     */
    private void onQuickFilterClick(View view, View sender) {
        boolean value = AppPrefs.toggleQuickFilters();
        view.setSelected(value);
        fragment.getVehicleMarkers().updateFavorites();
    }

    private static void onMoreClick(View v) {
        DialogManager.getInstance().show(
                80,
                BaseDialog.createRevealArgs(v)
        );
    }

    /**
     * Returning true consumes the long press, so the click does not also fire.
     */
    private static boolean onMoreLongClick(View v) {
        DialogManager.getInstance().show(
                20,
                BaseDialog.createRevealArgs(v)
        );

        return true;
    }

    /**
     * Replaces the listed routes, hides everything drawn and then redraws each route whose
     * selected flag is set. When both the multiple-paths and auto-show preferences are on, every
     * listed route is marked selected first, so all of them are drawn. Without the map, drawRoute
     * returns early and onMapReady draws them later.
     */
    private void onRoutesChanged(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
        routeAdapter.setRouteIds(routeIds);
        routeAdapter.notifyDataSetChanged();

        clearSelection();

        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();

        for (Long id : this.routeIds) {
            Route route = routeCache.getRoute(id);
            if (route != null) {
                if (AppPrefs.isMultiplePathsEnabled() && AppPrefs.isPathsAutoShow()) {
                    route.setSelected(true);
                }
                if (route.isSelected()) {
                    drawRoute(route, false);
                }
            }
        }
    }

    /**
     * Copies per-route vehicle counts onto the cached Routes of the selected list and refreshes
     * only the rows whose count changed; ids absent from counts get 0. Index i is used as the
     * adapter position, which holds because the adapter shows this same selectedRoutes list.
     * Nothing happens once the activity is gone or finishing.
     */
    private void updateRouteCounts(LongSparseArray<Integer> counts) {
        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        List<Long> routes = viewModel.selectedRoutes.getValue();
        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();

        for (int i = 0; i < routes.size(); i++) {
            Long id = routes.get(i);
            Route route = routeCache.getRoute(id);
            Integer count = counts.get(id, 0);
            if (route != null && route.getCount() != count) {
                route.setCount(count);
                routeAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * When hiding, moves the buttons right by hideOffset and the menu and compass left by the same
     * amount; when showing, moves all of them back to 0. A light status bar is requested while the
     * controls are hidden, but not during a configuration change or while the activity is
     * finishing.
     */
    private void animateControls(float hideOffset,
                                 View buttonsContainer,
                                 ViewGroup menuContainer,
                                 Boolean visible) {

        // During the tutorial, the new position is applied at once rather than animated.
        final int duration = (viewModel.tutorialShown) ? 0 : 300;
        final float translation = (visible) ? 0f : hideOffset;

        buttonsContainer.animate()
                .setDuration(duration)
                .translationX(translation);

        menuContainer
                .animate()
                .setDuration(duration)
                .translationX(-translation);

        if (this.compassView != null) {
            this.compassView
                    .animate()
                    .setDuration(duration)
                    .translationX(-translation);
        }

        Activity activity = fragment.getActivity();
        if (activity != null && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            CityBusUtils.setLightStatusBar(activity.getWindow(), !visible);
        }
    }

    private static void setViewVisible(View view, Boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Completion handler for the last-known-location task. getLastLocation can succeed with a null
     * result, so both success and a non-null location are required. With a location, StopsFragment
     * opens with that position, replacing the fragment container and going on the back stack.
     * Otherwise a toast is shown and the keyboard is hidden.
     */
    private void showStops(FragmentActivity activity, com.google.android.gms.tasks.Task<Location> location) {
        if (fragment == null) {
            return;
        }

        if (location.isSuccessful() && location.getResult() != null) {
            Location currentLocation = location.getResult();

            Bundle bundle = new Bundle();
            bundle.putParcelable(
                    "position",
                    new LatLng(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude()
                    )
            );

            Fragment stopsFragment = new StopsFragment();
            stopsFragment.setArguments(bundle);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, stopsFragment, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
        } else {
            CityBusUtils.showToast(activity,
                    fragment.getString(R.string.message_location_not_available),
                    Toast.LENGTH_SHORT);
            Activity fragmentActivity = fragment.getActivity();
            CityBusUtils.hideKeyboard(fragmentActivity.getCurrentFocus());
        }
    }

    /**
     * Ignored until the map is ready. The location button asks for a location only when fine or
     * coarse permission is granted and otherwise does nothing; the zoom buttons change the zoom by
     * one level.
     */
    @Override
    public void onClick(View view) {
        if (map == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.btn_location) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                CityBusUtils.requestLocation(activity, map);
            }
        } else if (id == R.id.btn_zoom_in) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.btn_zoom_out) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * A long press on the location button opens the stops near the last known location. The
     * completion listener is bound to the activity, so the Task API drops it when the activity
     * stops. Returns false when the activity is gone or permission is missing.
     */
    @Override
    public boolean onLongClick(View view) {
        final int id = view.getId();

        if (id == R.id.btn_location) {

            final FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                com.google.android.gms.tasks.Task<Location> currentLocation = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(activity).getLastLocation();

                if (currentLocation == null) {
                    return false;
                }

                currentLocation.addOnCompleteListener(activity, location -> {
                    this.showStops(activity, location);
                });
                // Consumed, so the release does not also fire the click.
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the map, then draws every listed route that is already flagged selected, catching up
     * on selections made before the map existed; these draws never zoom.
     */
    @SuppressLint("ResourceType")
    void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if (container != null) {
            // The compass view found here is the one animateControls moves together with the menu.
            compassView = container.findViewById(5);
        }

        RouteCache routeCache = CityBusApplication.getInstance().getRouteCache();

        for (int i = 0; i < this.routeIds.size(); i++) {
            Route route = routeCache.getRoute(this.routeIds.get(i));
            if (route != null && route.isSelected()) {
                drawRoute(route, false);
            }
        }
    }

}
