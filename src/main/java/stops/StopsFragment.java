/*
 * Drives the stops map through MapViewModel's LiveData instead of calling views directly. onCreate
 * loads favourites and any "position" argument. onCreateView wires search, buttons, routes grid,
 * sheet and control sliding, then asks for the map. onMapReady fills the cluster manager and
 * registers the camera and selection observers. Setting selectedStop anywhere (search pick,
 * cluster tap, launch argument, tutorial) reaches showStopDetails, which raises the marker and
 * collapses the sheet open. Hiding the sheet clears the selection again, and onDestroyView drops
 * subscriptions and map objects.
 */
package stops;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.common.BaseTabFragment;

import app.base.BaseDialog;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RemoteConfigValues;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map tab for stops: a search box, a clustered stop map and a bottom sheet with the selected
 * stop's name, favourite toggle and routes grid. Selection, camera, sheet state and panel
 * visibility live in MapViewModel, so they outlive a recreated view.
 */
public class StopsFragment extends BaseTabFragment implements com.google.android.gms.maps.OnMapReadyCallback, View.OnClickListener {
    private MapViewModel viewModel;
    private com.google.android.gms.maps.GoogleMap map;
    private com.google.maps.android.clustering.ClusterManager<StopClusterRenderer.StopClusterItem> clusterManager;
    /**
     * The single marker reused for whichever stop is selected. It is hidden at z-index -1 when
     * nothing is selected and raised to 0.01 while shown.
     */
    private Marker stopMarker;

    private AutoCompleteTextView searchInput;
    private TextView nameView;
    private ImageView favButton;
    private RecyclerView routesList;
    private MapScaleView scaleView;
    private View mapContainer;
    private View locationButtonContainer;
    private View compassView;
    /**
     * Favourites keyed by stop id. Built in onCreate, updated by the favourite button, and read in
     * onMapReady to flag each stop.
     */
    private androidx.collection.LongSparseArray<FavStop> favStops;
    /**
     * Set in onDestroyView. onMapReady checks it before applying launch arguments.
     */
    private boolean isDestroyed;
    /**
     * Set in onCreateView from whether saved state exists.
     */
    private boolean isFirstCreate;
    /**
     * Holds the search subscriptions. clear in onDestroyView disposes them but keeps the container
     * usable, so the next onCreateView can add new ones.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Turns a tapped suggestion back into a Stop by its position in the adapter that is on the
     * input at that moment. Errors go to ignoreError and are dropped.
     */
    private void observeStopSelection(AutoCompleteTextView input) {
        // retry resubscribes to the click events after any error, so one failed lookup does not
        // end the stream.
        Observable<Stop> itemClicks = com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView.itemClickEvents(input)
            .map(event -> StopsFragment.getStopAt(input, event))
            .retry();

        disposables.add(itemClicks.subscribe(
            stop -> onStopSelected(input, stop),
            StopsFragment::ignoreError
        ));
    }

    /**
     * Only terms longer than three characters, typed while the box has focus, reach searchByName.
     * The text first passes a 750 ms step. Results replace the suggestion list, and any error just
     * closes the drop-down.
     */
    private void observeSearchText(AutoCompleteTextView input) {
        // debounce emits a term only after 750 ms with no further change, so typing "abcdef"
        // quickly runs one search for "abcdef". The repository query runs on the io scheduler and
        // results return to the main thread, where the adapter is set.
        Observable<List<Stop>> items = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(input)
                .debounce(750, TimeUnit.MILLISECONDS)
                .filter(this::isSearchQueryValid)
                .map(CharSequence::toString)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(StopsFragment::searchStops)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retry();

        disposables.add(items.subscribe(
            predictions -> showPredictions(input, predictions),
            error -> hidePredictions(input, error)
        ));
    }

    /**
     * The cast relies on showPredictions having set an adapter that holds Stop items.
     */
    private static Stop getStopAt(AutoCompleteTextView input, com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent event) {
        // The event's position indexes whatever adapter the input holds when the tap is handled.
        return (Stop) input.getAdapter().getItem(event.position());
    }

    private void onStopSelected(AutoCompleteTextView input, Stop stop) {
        // The selectedStop observer is registered in onMapReady. If the map is not ready yet,
        // LiveData keeps the value and delivers it when that observer is added.
        viewModel.selectedStop.setValue(stop);
        CityBusUtils.hideKeyboard(input);
    }

    private static void ignoreError(Throwable error) {
    }

    /**
     * "abcd" passes and "abc" does not. Text that changes while the box lacks focus starts no
     * search.
     */
    private boolean isSearchQueryValid(CharSequence term) {
        return (term.length() > 3) && searchInput.isFocused();
    }

    private static Observable<List<Stop>> searchStops(String term) {
        // The query runs when this method is called, which flatMap does on the io scheduler. just
        // only wraps the finished list.
        return Observable.just(CityBusApplication.getDataRepository().searchStops(term));
    }

    private void showPredictions(AutoCompleteTextView input, List<Stop> items) {
        StopsPredictionAdapter autoCompleteAdapter = new StopsPredictionAdapter(
                getContext(),
                R.layout.fragment_stops_predictions_list_item,
                items
        );

        // A new adapter is set for every result, so positions reported to observeStopSelection
        // index into this latest list.
        input.setAdapter(autoCompleteAdapter);
        String name = input.getText().toString();
        // Only the first result is compared, and the comparison is case-sensitive.
        if ((items.size() >= 1) && name.equals(items.get(0).getName())) {
            //avoid showing predictions for exact name
            input.dismissDropDown();
        } else {
            input.showDropDown();
        }
    }

    private static void hidePredictions(AutoCompleteTextView input, Throwable throwable) {
        input.dismissDropDown();
    }

    /**
     * Full width while focused, one control size otherwise. The CHANGING transition enabled in
     * onCreateView animates the switch.
     */
    private void onSearchFocusChanged(View input, boolean hasFocus) {
        ViewGroup.LayoutParams layoutParams = input.getLayoutParams();
        // getDimension returns pixels, truncated here to an int width.
        layoutParams.width = hasFocus ? ViewGroup.LayoutParams.MATCH_PARENT : (int) getResources().getDimension(R.dimen.map_controls_size);
        input.setLayoutParams(layoutParams);
    }

    private void toggleSearchFocus(View button) {
        // Changing focus also fires onSearchFocusChanged, so this button both shows the keyboard
        // and widens the box, or hides it and shrinks the box.
        if (searchInput.isFocused()) {
            CityBusUtils.hideKeyboard(searchInput);
            searchInput.clearFocus();
        } else {
            searchInput.requestFocus();
            CityBusUtils.showKeyboard(searchInput);
        }
    }

    /**
     * A visible panel forces the offset to 0, which puts every control at rest. A hidden panel
     * moves the buttons right by the offset, the search panel and overlay left, and the scale
     * down.
     */
    private void slideControls(View mapButtons, float offset, View searchPanel, Boolean panelVisible) {
        // Every panel change ends any search. Clearing focus also shrinks the search box through
        // its focus listener.
        CityBusUtils.hideKeyboard(searchInput);
        searchInput.clearFocus();
        // Width is 0 before the first layout, so no animation runs then. onCreateView sets the
        // starting translation directly instead.
        if (mapButtons.getWidth() != 0) {
            if (panelVisible) {
                offset = 0;
            }

            // All four controls move over the same 300 ms. The scale moves down by the offset that
            // moves the others sideways.
            mapButtons.animate().setDuration(300).translationX(offset);
            searchPanel.animate().setDuration(300).translationX(-offset);
            scaleView.animate().setDuration(300).translationY(offset);
            if (compassView != null) {
                compassView.animate().setDuration(300).translationX(-offset);
            }
        }

        Activity activity = getActivity();
        // The status bar is left alone while the activity is being recreated or is finishing.
        if ((activity != null) && !activity.isChangingConfigurations() && !activity.isFinishing()) {
            // A light status bar is set while the panel is hidden, and removed while it is
            // visible.
            CityBusUtils.setLightStatusBar(activity.getWindow(), !panelVisible);
        }
    }

    private void updateScale(com.google.android.gms.maps.GoogleMap map) {
        // Only registered as the camera-move listener when the scale preference is on, so the
        // scale follows the camera during a gesture.
        scaleView.onCameraChanged(map.getCameraPosition());
    }

    /**
     * The camera position is kept in the ViewModel so the map is restored to it when recreated.
     */
    private void onCameraIdle(com.google.android.gms.maps.GoogleMap map, boolean scaleEnabled) {
        CameraPosition position = map.getCameraPosition();

        if (scaleEnabled) {
            scaleView.onCameraChanged(position);
        }
        viewModel.cameraPosition.setValue(position);
        // The map holds one idle listener, so the cluster manager is called from here to recompute
        // clusters for the new zoom and bounds.
        clusterManager.onCameraIdle();
    }

    /**
     * Taps on the selected-stop marker are reported as handled. Every other marker goes to the
     * cluster manager.
     */
    private boolean onMarkerClick(Marker marker) {
        // stopMarker is not a cluster item, so the cluster manager would not claim it. Returning
        // true consumes the tap, which skips the map's default centring and info window.
        return marker.equals(stopMarker) || clusterManager.onMarkerClick(marker);
    }

    /**
     * The tapped point is not used; each tap flips the panel.
     */
    private void toggleLocationPanel(LatLng point) {
        // Unboxing assumes a non-null value. The field starts TRUE and only booleans are ever set.
        boolean panelVisible = viewModel.locationPanelVisible.getValue();
        viewModel.locationPanelVisible.setValue(!panelVisible);
    }

    private void collapseSheet(LatLng point) {
        viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Without the equality check, each idle would post the position, this observer would move the
     * camera there again, and a new idle would follow.
     */
    private static void updateCamera(com.google.android.gms.maps.GoogleMap map, CameraPosition position) {
        // A null position is ignored, and animation is used only for a real change.
        if ((position != null) && !map.getCameraPosition().equals(position)) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    /**
     * A null stop means the selection was cleared (the sheet was hidden). The enter transition
     * postponed in onViewCreated is released only once a stop is shown.
     */
    private void onStopChanged(Stop stop) {
        if (stop == null) {
            return;
        }

        // showStopDetails reads the value from the ViewModel again rather than taking this
        // parameter.
        showStopDetails();
        startPostponedEnterTransition();
    }

    private boolean onItemClick(StopClusterRenderer.StopClusterItem clusterItem) {
        Stop stop = clusterItem.getStop();
        // The selectedStop observer opens the sheet. Returning true stops the cluster manager's
        // default handling of the tap.
        viewModel.selectedStop.setValue(stop);

        return true;
    }

    /**
     * If cluster clicked then zoom to it
     */
    private boolean zoomToCluster(com.google.android.gms.maps.GoogleMap map, com.google.maps.android.clustering.Cluster cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The library's Cluster is used as a raw type here, so its items are cast to ClusterItem
        // before their positions are read.
        for (com.google.maps.android.clustering.ClusterItem item : (Collection<com.google.maps.android.clustering.ClusterItem>) cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();

        // Padding is a tenth of the screen width. For example, 1080 px wide gives 108 px on each
        // side of the cluster's bounds.
        int widthMax = getResources().getDisplayMetrics().widthPixels;
        int heightMax = getResources().getDisplayMetrics().heightPixels;

        // The whole display size is passed as the map's size, so the bounds fit the screen area,
        // with the tenth-width padding kept clear around them.
        map.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                bounds,
                widthMax,
                heightMax,
                widthMax / 10
            )
        );

        return true;
    }

    /**
     * Runs for every value of sheetState, including the first one delivered when the observer is
     * registered. That value (hidden by default) sets the sheet's starting state.
     */
    private void onSheetStateChanged(BottomSheetBehavior behavior, Integer newState) {
        // Only a differing state is pushed to the behaviour. This avoids re-applying the state the
        // sheet callback just reported.
        if (behavior.getState() != newState) {
            behavior.setState(newState);
        }

        // Hiding also drops the marker below other markers, so it cannot cover a stop dot.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            if (stopMarker != null) {
                stopMarker.setVisible(false);
                stopMarker.setZIndex(-1.0f);
            }

            // Clearing the selection makes onStopChanged return early.
            viewModel.selectedStop.setValue(null);
        }
    }

    private static void openRouteDetails(View view, int position, Route route) {
        // Rows without a route do nothing.
        if (route != null) {
            // Arguments start from BaseDialog.createRevealArgs for the tapped badge. The route id
            // and the neutral-button flag are added to them.
            Bundle bundle = BaseDialog.createRevealArgs(view);
            bundle.putLong("route_id", route.getId());
            bundle.putBoolean("show_neutral_button", true);
            DialogManager.getInstance().show(70, bundle);
        }
    }

    private void setupBottomSheet(View sheetContainer) {
        // BottomSheetBehavior.from throws unless the view's layout params carry a
        // BottomSheetBehavior.
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheetContainer);

        // The ViewModel-to-sheet observer is registered before the sheet-to-ViewModel callback.
        // The two form a loop that the equality check in onSheetStateChanged ends.
        viewModel.sheetState.observe(getViewLifecycleOwner(),
                (sheetState) -> onSheetStateChanged(behavior, sheetState));

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Drag and settle states are never stored. sheetState holds only resting states,
                // so onSheetStateChanged never pushes a state in the middle of a gesture.
                if ((newState != BottomSheetBehavior.STATE_DRAGGING)
                        && (newState != BottomSheetBehavior.STATE_SETTLING)) {
                    viewModel.sheetState.setValue(newState);
                }
            }

            @Override public void onSlide(View bottomSheet, float slideOffset) { }
        });
    }

    private void setupRoutesList() {
        // The adapter starts empty and owns its list. showStopDetails later fills it through
        // setRoutes.
        routesList.setAdapter(new RoutesAdapter(new ArrayList<>(0), StopsFragment::openRouteDetails));

        // Columns are the screen width in dp, capped at 520, minus 16, divided by 56 and
        // truncated. A 360 dp screen gives (360-16)/56 = 6. A 600 dp screen is capped: (520-16)/56
        // = 9.
        float maxWidth = Math.min(CityBusUtils.getScreenWidthDp(getContext()), 520);
        // The cast truncates, so 7.9 columns become 7.
        final int colsCount = (int) ((maxWidth - 16) / 56.0f);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), colsCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 take a full row. All others take one column.
                if ((routesList != null) && (routesList.getAdapter().getItemViewType(position) == 1)) {
                    return colsCount;
                } else {
                    return 1;
                }
            }
        });
        routesList.setLayoutManager(layoutManager);
    }

    /**
     * Runs only from the selectedStop observer, which onMapReady registers after map and stopMarker are
     * assigned, so both are non-null here.
     */
    private void showStopDetails() {
        // A cleared selection arriving here does nothing.
        Stop stop = viewModel.selectedStop.getValue();
        if (stop == null) {
            return;
        }

        stopMarker.setVisible(true);
        // The selected marker sits at 0.01, above stop dots at the default z-index of 0, so it is
        // drawn on top.
        stopMarker.setZIndex(0.01f);
        stopMarker.setPosition(stop.getPosition());
        // When this pan ends, onCameraIdle posts the new position. updateCamera then finds the
        // camera already there and does not move it again.
        map.animateCamera(CameraUpdateFactory.newLatLng(stop.getPosition()));

        nameView.setText(stop.getName());
        favButton.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);

        // The sheet opens collapsed only from hidden. An already expanded sheet stays expanded.
        if (viewModel.sheetState.getValue() == BottomSheetBehavior.STATE_HIDDEN) {
            // setValue notifies observers at once, so onSheetStateChanged pushes the collapsed
            // state to the behaviour before this method continues.
            viewModel.sheetState.setValue(BottomSheetBehavior.STATE_COLLAPSED);
        }

        final SparseArray<List<Route>> routesByType = CityBusApplication.
                                getDataRepository().
                groupRoutesByType(stop.getRouteIds(), null);

        ((RoutesAdapter) routesList.getAdapter()).setRoutes(routesByType);
    }

    /**
     * Called with the map from getMapAsync in onCreateView.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // The view may be gone by the time the map arrives. All setup below needs it.
        if (getView() == null) {
            return;
        }

        // Stored for the zoom, location and stop-detail code that runs after the map is ready.
        map = googleMap;

        final boolean rotationEnabled = AppPrefs.isMapRotationEnabled();
        // The POI preference picks one of two raw style resources.
        googleMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(getContext(), AppPrefs.isMapPoiEnabled()
                ? R.raw.map_style_no_stops
                : R.raw.map_style_no_stops_no_poi)
        );
        googleMap.setMapType(AppPrefs.getMapType());
        googleMap.setTrafficEnabled(AppPrefs.isMapTrafficEnabled());

        // The same preference turns on both the compass and rotate gestures.
        googleMap.getUiSettings().setCompassEnabled(rotationEnabled);
        googleMap.getUiSettings().setRotateGesturesEnabled(rotationEnabled);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (rotationEnabled && (mapContainer != null)) {
            // One control row plus its margin plus the status bar height.
            int mapTopPadding = (int) (getResources().getDimension(R.dimen.map_controls_size)
                    + getResources().getDimension(R.dimen.map_controls_borderless_margin));
            mapTopPadding += CityBusUtils.getStatusBarHeight();
            // Top padding keeps the map's own controls and centring clear of the search row and
            // the status bar.
            googleMap.setPadding(0, mapTopPadding, 0, 0);

            // compassView stays null when rotation is off. Every other use of it checks for null.
            compassView = mapContainer.findViewById(5);
        }

        // Permission is requested only when neither fine nor coarse location is held. Request code
        // 1 is the one onRequestPermissionsResult checks. The location button is shown only when a
        // permission is already held.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[] {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            requestPermissions(permissions, 1);
        } else {
            // setMyLocationEnabled requires a location permission, and this branch runs only when
            // one is held.
            googleMap.setMyLocationEnabled(true);
            locationButtonContainer.setVisibility(View.VISIBLE);
        }

        // The saved camera is applied before the observer is added.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(viewModel.cameraPosition.getValue()));
        googleMap.setOnMapClickListener(this::collapseSheet);

        // Registered after moveCamera, so the value delivered first matches the camera and
        // updateCamera does not animate.
        viewModel.cameraPosition.observe(getViewLifecycleOwner(), cameraPosition -> updateCamera(googleMap, cameraPosition));

        // The cluster manager is created before the camera-idle and marker-click listeners below,
        // which both use it.
        clusterManager = new com.google.maps.android.clustering.ClusterManager<>(getContext(), googleMap);
        // The renderer receives the application instance as its context.
        StopClusterRenderer renderer = new StopClusterRenderer(CityBusApplication.getInstance(), googleMap, clusterManager);
        // Clusters with fewer than 6 stops are drawn as separate dots. For example, 5 nearby stops
        // show as five dots and 6 show as one numbered cluster.
        renderer.setMinClusterSize(6);

        // The marker starts at 0,0 and is moved by showStopDetails. It must exist before the
        // selectedStop observer is added.
        stopMarker = googleMap.addMarker(
            new MarkerOptions()
                    .position(new LatLng(0, 0))
                    .icon(renderer.getStopIcon())
                    .anchor(0.5f, 0.5f)
                    .zIndex(-1)
                    .visible(false)
        );

        // If a stop is already selected, for example after recreation, LiveData delivers it here
        // and the sheet shows it at once.
        viewModel.selectedStop.observe(getViewLifecycleOwner(), this::onStopChanged);

        Bundle args = getArguments();
        // Launch arguments apply only on a fresh creation, and only while the view still exists. A
        // restored fragment keeps its own selection. A missing "stop_id" reads as 0 and selects
        // nothing.
        if (isFirstCreate && !isDestroyed && (args != null)) {
            long stopId = args.getLong("stop_id");
            if (stopId > 0) {
                Stop stop = CityBusApplication.getDataRepository().findStop(stopId);
                // findStop's result is set as it is. A null result counts as no selection.
                viewModel.selectedStop.setValue(stop);
            }

            if (args.getBoolean("expanded")) {
                // Expanded is stored before the stop's observer runs, so showStopDetails keeps it
                // instead of collapsing.
                viewModel.sheetState.setValue(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        clusterManager.setRenderer(renderer);
        // Taps on single dots and on clusters are routed to different handlers: single dots select
        // a stop, clusters zoom to fit.
        clusterManager.setOnClusterItemClickListener(this::onItemClick);
        clusterManager.setOnClusterClickListener((cluster) -> zoomToCluster(googleMap, cluster));

        final boolean scaleEnabled = AppPrefs.isMapScaleEnabled();
        if (scaleEnabled) {
            // The scale is drawn once for the starting camera, before any move happens.
            scaleView.onCameraChanged(googleMap.getCameraPosition());
            googleMap.setOnCameraMoveListener(() -> updateScale(googleMap));
        }
        googleMap.setOnCameraIdleListener(() -> onCameraIdle(googleMap, scaleEnabled));

        googleMap.setOnMarkerClickListener(this::onMarkerClick);

        List<Stop> stops = CityBusApplication.getDataRepository().getAllStops();
        // Favourite flags come from favStops, which onCreate loads, keyed by stop id.
        for (Stop stop : stops) {
            // indexOfKey is non-negative only when the stop's id has a stored favourite.
            stop.setFavourite(favStops.indexOfKey(stop.getId()) >= 0);
            // Every stop becomes a cluster item, and the cluster manager decides which ones are
            // grouped.
            clusterManager.addItem(new StopClusterRenderer.StopClusterItem(stop));
        }

        googleMap.setOnMapClickListener(this::toggleLocationPanel);

        // Runs last, because the tutorial selects a stop through selectedStop and needs the
        // observer and marker above.
        showTutorial();
    }

    @Override
    public int getPageId() {
        return 5;
    }

    public void openStopDetails(long stopId) {
        // nameView is set in onCreateView. Before that there is nothing to animate from.
        if (nameView == null) {
            return;
        }

        final String detailsFragmentTag  =  "stops_smart_native_fragment";
        final String smartFragmentTag     =  "stops_smart_fragment";
        // The stop is looked up again by id, and isFixed decides which details screen opens.
        final Stop stop = CityBusApplication.getDataRepository().findStop(stopId);
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        args.putString("parent_tag", "stops_fragment");

        Fragment detailsFragment;
        // Fixed stops open StopDetailsFragment. Others open SmartStopsFragment, each under its own
        // back-stack tag.
        if (stop.isFixed()) {
            detailsFragment = new StopDetailsFragment();
        } else {
            detailsFragment = new SmartStopsFragment();
        }
        String nextFragmentTag = stop.isFixed() ? detailsFragmentTag : smartFragmentTag;
        detailsFragment.setArguments(args);

        View nameContainer = (View) nameView.getParent();

        // Committing a transaction after the state is saved throws, so no transaction is made
        // then.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            String transitionName = nameView.getContext().getString(R.string.transition_stops_name_container);
            // The name container is the shared element, and it gets its transition name just
            // before the transaction.
            ViewCompat.setTransitionName(nameContainer, transitionName);
            getParentFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .addSharedElement(nameContainer, transitionName)
                    .replace(R.id.fragment_container, detailsFragment, nextFragmentTag)
                    .addToBackStack(nextFragmentTag)
                    .commit();
        }
    }

    @Override
    public boolean onBackPressed() {
        // A visible sheet is hidden first, and that consumes the back press.
        if (viewModel.sheetState.getValue() != BottomSheetBehavior.STATE_HIDDEN) {
            // onSheetStateChanged then hides the marker and clears the selection.
            viewModel.sheetState.setValue(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }

        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            FragmentManager fm = getParentFragmentManager();
            // With more than two entries, back returns to "tracking_fragment".
            if (fm.getBackStackEntryCount() > 2) {
                // Flag 0 pops every entry above "tracking_fragment" and keeps that entry.
                fm.popBackStack("tracking_fragment", 0);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * One handler for all buttons, chosen by view id. The stop-dependent actions do nothing
     * without a selection.
     */
    @Override public void onClick(View view) {
        Stop stop = viewModel.selectedStop.getValue();
        int id = view.getId();

        if (id == R.id.stops_smart) {
            if (stop != null) {
                openStopDetails(stop.getId());
            }
        } else if (id == R.id.add_favourite) {
            // Favourite
            if (stop == null) {
                return;
            }

            // favStops is keyed by stop id.
            FavStop favStop = favStops.get(stop.getId());
            // The stop is added when it is not marked favourite or has no stored entry. Otherwise
            // it is removed.
            boolean isFavourite = !stop.isFavourite() || (favStop == null);

            if (isFavourite) {
                favStop = new FavStop(stop.getName(), stop.getId());
                CityBusApplication.getDataRepository().addFavStop(favStop);
                favStops.put(favStop.getStopId(), favStop);
            } else {
                // The repository removes by the FavStop's own id, while favStops is keyed by the
                // stop id.
                CityBusApplication.getDataRepository().removeFavStop(favStop.getId());
                favStops.remove(favStop.getStopId());
            }
            // This flag is what StopClusterRenderer reads to choose the accent dot.
            stop.setFavourite(isFavourite);
            ((ImageView) view).setImageResource(isFavourite ? R.drawable.ic_fav : R.drawable.ic_fav_add);

            int messageId = isFavourite ? R.string.fav_added : R.string.fav_removed;
            Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();

            Bundle itemBundle = new Bundle();
            itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stop.getName());
            // Each toggle logs an analytics event named by its direction, with the stop's name as
            // the item name.
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent(
                isFavourite ? "stops_save" : "stops_delete",
                itemBundle
            );
        } else if (id == R.id.btn_location) {
            // My location
            FragmentActivity activity = getActivity();
            // Either fine or coarse permission is enough to request a location.
            if (activity != null &&
                ((androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                 || (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED))) {

                // CityBusUtils.requestLocation is given the activity and the map.
                CityBusUtils.requestLocation(activity, map);
            }
        } else if (id == R.id.btn_zoom_in) {
            // Zoom in
            if (map == null) {
                return;
            }
            // zoomIn and zoomOut change the zoom by one level. The resulting idle stores the new
            // camera in the ViewModel.
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.btn_zoom_out) {
            // Zoom out
            if (map == null) {
                return;
            }
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same ViewModel comes back after a configuration change.
        viewModel = new ViewModelProvider(this).get(MapViewModel.class);
        Bundle args = getArguments();

        if (args != null) {
            LatLng position = args.getParcelable("position");
            if (position != null) {
                // A "position" argument opens the map there at zoom 15.
                viewModel.cameraPosition.setValue(CameraPosition.fromLatLngZoom(position, 15));
            }
        }

        List<FavStop> favourites = CityBusApplication.getDataRepository().getFavStops();
        // Rebuilt from the repository on every onCreate, so toggles saved earlier through
        // addFavStop or removeFavStop show up here.
        favStops = new androidx.collection.LongSparseArray<>();
        for (FavStop favStop : favourites) {
            favStops.put(favStop.getStopId(), favStop);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // No saved state means a fresh creation, which is the only case where launch arguments
        // apply in onMapReady.
        isFirstCreate = savedInstanceState == null;
        RemoteConfigValues.logScreenView(getContext(), "stops");
        View view = inflater.inflate(R.layout.fragment_stops_map, container, false);
        mapContainer = view.findViewById(R.id.map_container);
        locationButtonContainer = view.findViewById(R.id.btn_location_container);

        FragmentManager fragmentManager = getChildFragmentManager();
        final String tag = "stops_map_fragment";
        // After recreation the child map fragment already exists under this tag and is reused
        // rather than added twice.
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag(tag);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.map_container, mapFragment, tag)
                    .commit();
        }
        // onMapReady is called once the map is ready. Each view creation requests it again, which
        // runs the map setup again for the new view.
        mapFragment.getMapAsync(this);

        searchInput = view.findViewById(R.id.stops_search);
        searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);
        view.findViewById(R.id.stops_search_button).setOnClickListener(this::toggleSearchFocus);
        ViewGroup searchContainer = (ViewGroup) searchInput.getParent();
        // The search container must have a LayoutTransition from its layout. getLayoutTransition
        // returns null otherwise.
        searchContainer.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Subscriptions made here are cleared in onDestroyView, so each view gets exactly one
        // pair.
        observeSearchText(searchInput);
        observeStopSelection(searchInput);

        view.findViewById(R.id.btn_location).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.btn_zoom_out).setOnClickListener(this);

        nameView = view.findViewById(R.id.name);

        ImageView smartButton = view.findViewById(R.id.stops_smart);
        smartButton.setOnClickListener(this);
        favButton = view.findViewById(R.id.add_favourite);
        favButton.setOnClickListener(this);

        routesList = view.findViewById(R.id.stops_routes);
        setupRoutesList();
        setupBottomSheet(view.findViewById(R.id.stops_bottom_sheet));

        scaleView = view.findViewById(R.id.map_scale);
        View mapButtons = view.findViewById(R.id.map_btn_container);
        View searchPanel = view.findViewById(R.id.stops_search_container);

        // The offset is one control size plus a margin on each side. For example, a 48 size with
        // an 8 margin gives 64.
        final float mapOffset = getResources().getDimension(R.dimen.map_controls_size)
                + getResources().getDimension(R.dimen.map_controls_borderless_margin) * 2;

        viewModel.locationPanelVisible.observe(getViewLifecycleOwner(),
                (panelVisible) -> slideControls(mapButtons, mapOffset, searchPanel, panelVisible));

        // slideControls skips unmeasured views, so the hidden-panel offsets are applied here
        // directly.
        if (!viewModel.locationPanelVisible.getValue()) {
            mapButtons.setTranslationX(mapOffset);
            searchPanel.setTranslationX(-mapOffset);
            if (compassView != null) {
                compassView.setTranslationX(-mapOffset);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // isDestroyed stops a late map callback from applying launch arguments. Disposing the
        // subscriptions keeps them from touching released views.
        isDestroyed = true;
        disposables.clear();
        if (map != null) {
            // clear removes all markers from the map, stopMarker included. onMapReady adds it
            // again for the next view.
            map.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 and the permission order come from onMapReady, with fine location at
        // index 0 and coarse at index 1.
        if ((requestCode == 1) && (grantResults.length > 0)
                && ((grantResults[0] == PackageManager.PERMISSION_GRANTED)
                || (grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // setValue with the same false value still notifies observers, so slideControls runs again
        // on start and applies the status bar for a hidden panel.
        if (!viewModel.locationPanelVisible.getValue()) {
            viewModel.locationPanelVisible.setValue(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Released in onStopChanged once a selected stop is shown.
        postponeEnterTransition();
    }

    private void showTutorial() {
        // getActivity is null while the fragment is detached, and no tutorial is shown then.
        if (getActivity() == null) {
            return;
        }

        // The cast assumes the host is MainActivity.
        TutorialManager showcase = ((MainActivity) getActivity()).getTutorialManager();
        if (showcase.shouldShowStops()) {
            long cityId = CityBusApplication.getCurrentCity().getId();
            Stop stop = CityBusApplication.getDataRepository().getDefaultStop(cityId);
            // The city's last stop is selected so the sheet has content for the tutorial.
            viewModel.selectedStop.setValue(stop);
            // The tutorial is anchored to the view two levels above nameView and receives this
            // fragment.
            showcase.showStopsTutorial((ViewGroup) (nameView.getParent().getParent()), this);
        }
    }

    /**
     * Suggestion list that shows only each stop's name.
     */
    private static class StopsPredictionAdapter extends ArrayAdapter<Stop> {
        /**
         * These copies of the constructor arguments are what getView uses, alongside the base
         * class's own list.
         */
        private final Context context;
        private final int layoutId;
        private final List<Stop> items;
        StopsPredictionAdapter(Context context, int layoutId, List<Stop> items) {
            super(context, layoutId, items);
            this.context = context;
            this.layoutId = layoutId;
            this.items = items;
        }

        @Override
        public View getView(int position, View view, android.view.ViewGroup parent) {
            // A recycled row is reused and only a missing one is inflated. The layout must contain
            // a TextView with id name.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(layoutId, parent, false);
            }

            TextView name = view.findViewById(R.id.name);
            name.setText(items.get(position).getName());

            return view;
        }
    }
}
