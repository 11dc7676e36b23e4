/*
 * Drives the live vehicle-tracking map screen: it creates or reuses a child SupportMapFragment,
 * and once the map is ready it wires view-model LiveData to map settings, camera moves and marker
 * clicks. Camera idle positions flow through an RxJava pipeline that updates stop markers and
 * vehicle views right away, then after a one-second quiet period saves the camera and posts a
 * BoundsChangedEvent. Vehicle data, database updates and route selection arrive as EventBus events
 * while the fragment is started. TrackingViewModel holds the UI state and the vehicle markers so
 * they outlive the view, and onDestroyView tears down subscriptions and markers, which the next
 * onMapReady rebuilds.
 */
package ui.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.EventBus;

import androidx.collection.ArrayMap;

import androidx.core.content.ContextCompat;

import app.base.BaseDialog;

import io.reactivex.disposables.CompositeDisposable;

import androidx.appcompat.content.res.AppCompatResources;

import events.BoundsChangedEvent;
import events.DatabaseUpdateEvent;
import events.NetworkStatusEvent;
import events.RoutesSelectedChangedEvent;

import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import stops.SmartStopsFragment;
import stops.StopDetailsFragment;

import app.common.BaseTabFragment;

import androidx.core.graphics.drawable.DrawableCompat;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.ArrivalPredictor;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehicleMarker;
import ua.in.citybus.model.VehicleMarkers;
import ua.in.citybus.views.MapScaleView;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RefreshableLiveData;
import app.core.RemoteConfigValues;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Depends on onCreate running before onCreateView and onMapReady, because both read
 * trackingViewModel, mapViewModel and vehicleMarkers without null checks.
 */
public class TrackingMapFragment extends BaseTabFragment implements OnMapReadyCallback {
    /**
     * Cache of non-favourite stop markers keyed by stop id, filled lazily by refreshStopMarkers
     * and emptied in onDestroyView; favourite markers added by addStopMarkers are not stored here.
     */
    private final ArrayMap<Long, Marker> stopMarkers = new ArrayMap<>();
    /**
     * Holds the location poller and the camera pipeline; clearing it in onDestroyView stops both.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View mapContainer;
    private BitmapDescriptor stopIcon;

    private RecyclerView routesRecycler;
    private View menuButton;
    private View mapConfigButton;

    private VehicleInfoHolder infoController;
    private TrackingStatusController statusController;
    private MapControls routesController;
    private View statusContainer;
    private View infoPanel;
    private VehicleUpdatesViewModel updatesViewModel;

    private GoogleMap googleMap;

    private MapScaleView scaleView;

    private TrackingViewModel trackingViewModel;
    private MapViewModel mapViewModel;
    private Snackbar updateSnackbar;
    private BitmapDescriptor favStopIcon;
    /**
     * Ids of favourite stops, set by loadFavStopIcons; addStopMarkers and refreshStopMarkers read
     * it, and each runs only under a preference that also triggers loadFavStopIcons first.
     */
    private ArrayList<Long> favStopIds;

    /**
     * Same instance as trackingViewModel.vehicleMarkers, so markers and their state survive view
     * recreation.
     */
    private VehicleMarkers vehicleMarkers;

    /**
     * Assumes the host activity is MainActivity; the cast fails otherwise.
     */
    private void openMenu(final View view) {
        ((MainActivity) getActivity()).setDrawerOpen(true);
    }

    /**
     * The reveal args are built from the clicked button so the dialog can open from its position.
     */
    private static void onMapConfigClick(final View view) {
        DialogManager.getInstance().show(60, BaseDialog.createRevealArgs(view));
    }

    /**
     * Recomputed from controlsVisible and vehicleInfoVisible whenever panelState changes: hidden
     * controls give 100dp, visible controls with vehicle info give 0, visible controls without it
     * give 54dp.
     */
    private void updateScaleOffset(final Boolean visible) {
        final float density = getResources().getDisplayMetrics().density;
        // A screen at least 640dp wide counts as large.
        final boolean largeScreen = getResources().getDisplayMetrics().widthPixels >= 640 * density;
        float topOffset = 100f;
        if (trackingViewModel.controlsVisible.getValue()) {
            topOffset = trackingViewModel.vehicleInfoVisible.getValue() ? 0 : 54;
        }
        // On large screens a positive offset drops by 54dp, so 100 becomes 46 and 54 becomes 0;
        // with density 2.0 an offset of 46 moves the scale 92 pixels down.
        if (largeScreen && topOffset > 0) topOffset -= 54;
        // Cancelling a running animation first keeps overlapping panel changes from fighting over
        // the translation.
        scaleView.clearAnimation();
        scaleView.animate()
                .setDuration(trackingViewModel.tutorialShown ? 0 : 200)
                .translationY(topOffset * density);
    }

    /**
     * Follow mode shows the crosshair and marks the info container as selected; leaving it hides
     * the crosshair with GONE so it takes no layout space.
     */
    private static void updateCrosshairVisibility(final View crosshair,
                                                  final View infoContainer,
                                                  final Boolean showCrosshair) {
        crosshair.setVisibility(showCrosshair ? View.VISIBLE : View.GONE);
        infoContainer.setSelected(showCrosshair);
    }

    /**
     * Finishes and restarts MainActivity with both transitions set to 0, so the reload after a
     * database update happens with no visible animation.
     */
    private void restartActivity(final FragmentActivity activity, final View view) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
        startActivity(new Intent(activity.getApplicationContext(), MainActivity.class));
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Runs once per interval tick from startLocationUpdates; the tick value is not used.
     */
    private void refreshLocation(final Long tick) {
        CityBusUtils.requestLocation(getActivity(), googleMap);
    }

    /**
     * Rotation and tilt gestures are toggled together from the rotationEnabled setting.
     */
    private static void setMapControlsEnabled(final GoogleMap googleMap, final Boolean enabled) {
        googleMap.getUiSettings().setRotateGesturesEnabled(enabled);
        googleMap.getUiSettings().setTiltGesturesEnabled(enabled);
    }

    /**
     * Runs on each camera idle: passes the bearing to the vehicle markers, re-renders the info
     * panel and, when the scale is on, updates it, then pushes the position into the camera
     * pipeline.
     */
    private void onCameraMoved(final GoogleMap googleMap, final ObservableEmitter<CameraPosition> emitter) {
        final CameraPosition cameraPosition = googleMap.getCameraPosition();
        vehicleMarkers.onBearingChanged(cameraPosition.bearing);
        infoController.render();
        if (mapViewModel.scaleEnabled.getValue() && scaleView != null) {
            scaleView.onCameraChanged(cameraPosition);
        }
        emitter.onNext(cameraPosition);
    }

    /**
     * Acts as the Observable.create body: the map's single idle listener becomes the source of the
     * stream, so setting another idle listener elsewhere would cut the pipeline off.
     */
    private void scheduleCameraUpdate(final GoogleMap googleMap, final ObservableEmitter<CameraPosition> emitter) {
        googleMap.setOnCameraIdleListener(() -> onCameraMoved(googleMap, emitter));
    }

    /**
     * The visible region is widened by VehicleMarkers.expandBounds before the stop query.
     */
    private void updateVisibleStops(final GoogleMap googleMap, final CameraPosition cameraPosition) {
        final LatLngBounds mapBounds = VehicleMarkers.expandBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
        // Below zoom 15 stops are hidden rather than queried; zoom 14.5 passes null, which hides
        // every cached marker and returns early.
        refreshStopMarkers(cameraPosition.zoom < 15 ? null : mapBounds);
    }

    /**
     * Gives the vehicle markers the unexpanded visible bounds and current zoom before stale
     * markers are removed.
     */
    private void updateRouteBounds(final GoogleMap googleMap, final CameraPosition cameraPosition) {
        final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        vehicleMarkers.setView(bounds, cameraPosition.zoom);
        vehicleMarkers.removeStale(true);
    }

    /**
     * This runs after the one-second debounce. It saves the camera so the next onMapReady can
     * restore it. The event flag is true when there is no camera target, or when the camera centre
     * is more than 10 away from it by SphericalUtil.distanceBetween.
     */
    private void onCameraIdleEvent(final GoogleMap googleMap, final CameraPosition cameraPosition) {
        AppPrefs.saveCameraPosition(cameraPosition);

        final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng userLocation = trackingViewModel.cameraTarget.getValue();
        EventBus.getDefault().post(
                new BoundsChangedEvent(bounds, vehicleMarkers.isCompact(),
                userLocation == null
                        || SphericalUtil.computeDistanceBetween(cameraPosition.target, userLocation) > 10));
    }

    private static void logError(final Throwable error) {

    }

    /**
     * Returns true in both branches, which tells the Maps API the click is handled and skips its
     * default info window and camera move.
     */
    private boolean onMarkerSelected(final Marker marker) {
        // Dispatch is by tag type: vehicle markers carry an ArrivalPredictor, stop markers a Stop;
        // other tags are ignored.
        if (marker.getTag() instanceof ArrivalPredictor) {
            final ArrivalPredictor predictor = (ArrivalPredictor) marker.getTag();
            trackingViewModel.selectedVehicle.setValue(predictor);
            // Selecting a vehicle also opens its info panel; in follow mode the camera target
            // update makes the cameraTarget observer pan to it.
            trackingViewModel.vehicleInfoVisible.setValue(true);
            if (trackingViewModel.followMode.getValue())
                trackingViewModel.cameraTarget.setValue(predictor.getPosition());
        } else if (marker.getTag() instanceof Stop) {
            final Stop stop = (Stop) marker.getTag();
            Bundle args = new Bundle();
            args.putLong("stop_id", stop.getId());
            // Fixed stops open StopDetailsFragment and other stops SmartStopsFragment, both with
            // the stop id in the arguments and their own back-stack tag.
            Fragment stopDetailsFrg = stop.isFixed() ? new StopDetailsFragment() : new SmartStopsFragment();
            stopDetailsFrg.setArguments(args);
            String tag = stop.isFixed() ? "stops_smart_native_fragment" : "stops_smart_fragment";
            // Committing after state has been saved would throw, so the navigation is dropped in
            // that case.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                getParentFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, stopDetailsFrg, tag)
                        .addToBackStack(tag)
                        .commit();
            }
        }
        return true;
    }

    private void onMapClick(final LatLng latLng) {
        // a map tap first shows the controls, then hides the vehicle info, then hides the controls
        RefreshableLiveData<Boolean> liveDataToUpdate =
                !trackingViewModel.controlsVisible.getValue()
                ? trackingViewModel.controlsVisible : (
                trackingViewModel.vehicleInfoVisible.getValue()
                        ? trackingViewModel.vehicleInfoVisible
                        : trackingViewModel.controlsVisible);
        // The vehicle info panel is always closed; a controls toggle flips the current value, so
        // hidden controls become shown and shown ones hidden.
        Boolean newValue = liveDataToUpdate == trackingViewModel.vehicleInfoVisible ?
                false : !liveDataToUpdate.getValue();
        liveDataToUpdate.setValue(newValue);
    }

    /**
     * Observer of cameraTarget; a null target is ignored.
     */
    private void moveToUserLocation(final GoogleMap googleMap, final LatLng latLng) {
        if (latLng == null) {
            return;
        }
        final ArrivalPredictor predictedArrival = trackingViewModel.selectedVehicle.getValue();
        // Only with follow mode, both rotation preferences and a selected vehicle does the camera
        // turn to the vehicle heading while keeping the zoom; otherwise it just pans.
        if (trackingViewModel.followMode.getValue()
                && AppPrefs.isMapAutoRotateEnabled()
                && AppPrefs.isMapRotationEnabled()
                && predictedArrival != null) {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder()
                            .target(latLng)
                            .zoom(googleMap.getCameraPosition().zoom)
                            .bearing(predictedArrival.getHeading())
                            .build()));
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Observer of mapType; applies the type to the map and picks the button background for it.
     */
    private void updateControlBackgrounds(final GoogleMap googleMap, final boolean isNight,
                                          final int bgRoundedAllResId, final int bgOvalResId,
                                          final Integer mapType) {
        googleMap.setMapType(mapType);
        // Map type 4 is GoogleMap's hybrid type; hybrid maps and night mode use the rounded
        // background, other cases the oval one.
        int bgResId = mapType == 4 || isNight
                ? bgRoundedAllResId : bgOvalResId;
        if (menuButton != null) {
            menuButton.setBackgroundResource(bgResId);
        }
        if (mapConfigButton != null) {
            mapConfigButton.setBackgroundResource(bgResId);
        }
    }

    private void updateScaleView(final GoogleMap googleMap) {
        scaleView.onCameraChanged(googleMap.getCameraPosition());
    }

    /**
     * The continuous move listener exists only while the scale is shown; when hidden, the scale
     * becomes INVISIBLE, keeping its layout space, and the listener is removed.
     */
    private void onScaleVisibilityChanged(final GoogleMap googleMap, Boolean isShow) {
        scaleView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (isShow) {
            scaleView.onCameraChanged(googleMap.getCameraPosition());
        }
        googleMap.setOnCameraMoveListener(isShow ? () -> updateScaleView(googleMap) : null);
    }

    /**
     * The style is chosen from AppPrefs alone: showing stops selects the no_stops styles, and the
     * POI preference then picks the variant with or without POI.
     */
    private void applyMapStyle(final GoogleMap googleMap, final Boolean darkMode) {
        int darkStyle = R.raw.map_style_default;
        int lightStyle = R.raw.map_style_default_no_poi;

        if (AppPrefs.isShowStops()) {
            darkStyle = R.raw.map_style_no_stops;
            lightStyle = R.raw.map_style_no_stops_no_poi;
        }
        int mapStyleResId = AppPrefs.isMapPoiEnabled() ? darkStyle : lightStyle;
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), mapStyleResId));
    }

    /**
     * A Play Services status other than 0 (success) shows the library's error dialog and no map is
     * created.
     */
    private void initMapFragment() {
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        final int status = googleApi.isGooglePlayServicesAvailable(CityBusApplication.getInstance());
        if (status != 0) {
            final Dialog dialog = googleApi.getErrorDialog(getActivity(), status, 9001);
            dialog.show();
        } else {
            SupportMapFragment mapFragment;
            final FragmentManager fragmentManager = getChildFragmentManager();

            // Looks up the map fragment by tag first so a fragment restored by the child manager
            // is reused instead of adding a second one.
            if ((mapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag("tracking_map_fragment")) == null) {
                mapFragment = SupportMapFragment.newInstance();
                fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment, "tracking_map_fragment").commit();
            }
            // Calls onMapReady on this fragment once the map is available.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Called from onMapReady when a location permission is granted, or from the permission result.
     */
    private void startLocationUpdates() {
        // The locationEnabled check keeps a second call from starting another one-second poller;
        // polling also needs the auto-focus preference.
        if (!trackingViewModel.locationEnabled.getValue() && AppPrefs.isMapAutoFocusEnabled()) {
            disposables.add(Observable.interval(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::refreshLocation));
        }
        // Setting true turns on the map's my-location layer through the observer registered in
        // onMapReady.
        trackingViewModel.locationEnabled.setValue(true);
    }

    /**
     * Adds one marker per favourite stop with the favourite icon at z-index -3, below other
     * markers; these are cleared by googleMap.clear in onDestroyView.
     */
    private void addStopMarkers() {
        final List<Stop> stops = CityBusApplication.getDataRepository().queryStopsOrdered(favStopIds);
        for (Stop stop : stops) {
            googleMap.addMarker(new MarkerOptions()
                    .position(stop.getPosition())
                    .zIndex(-3f)
                    .anchor(0.5f, 0.5f)
                    .icon(favStopIcon)
            ).setTag(stop);
        }
    }

    /**
     * The what's-new dialog is queued only when AppPrefs.updateWhatsNewVersion returns true for
     * the current version resource; the dialog manager is resumed in either case so any queued
     * dialogs can show.
     */
    private void showWhatsNewDialog() {
        DialogManager dialogManager = DialogManager.getInstance();
        if (AppPrefs.updateWhatsNewVersion(getResources().getInteger(R.integer.whats_new_version))) {
            Bundle args = new Bundle();
            args.putInt("resource_icon", R.drawable.ic_new_releases);
            args.putInt("resource_title", R.string.whats_new);
            args.putString("neutral_button_name", getString(R.string.whats_new_change_history));
            args.putString("neutral_button_url", getString(R.string.about_release_notes_url));
            args.putString("message", getString(R.string.whats_new_text));
            dialogManager.enqueueDialog(40, args, 1);
        }
        dialogManager.resume();
    }

    /**
     * A detached fragment has no activity to get the tutorial manager from, so nothing is shown.
     */
    private void showInfoPanel() {
        if (getActivity() == null) {
            return;
        }

        TutorialManager tutorialManager = ((MainActivity) getActivity()).getTutorialManager();
        // tutorialShown is true unless the tutorial was skipped; while it is true dialogs stay
        // suspended and scale moves are not animated.
        trackingViewModel.tutorialShown = !TutorialManager.isSkipped();
        if (trackingViewModel.tutorialShown) {
            DialogManager.getInstance().setSuspended(true);
            if (tutorialManager.shouldShowTrackingMenu()) {
                tutorialManager.showTrackingTutorial(this, menuButton, routesRecycler, infoPanel);
            } else if (getView() != null) {
                tutorialManager.showErrorsTutorial(this, statusContainer);
            }
        } else {
            showWhatsNewDialog();
        }
    }

    /**
     * Builds both stop icons from the preferred stop size; the favourite icon is 6 pixels larger,
     * so a size of 20 gives 26 by 26.
     */
    private void loadFavStopIcons() {
        final List<FavStop> favStops = CityBusApplication.getDataRepository().getFavStops();
        favStopIds = new ArrayList<>(favStops.size());
        for (final FavStop favStop : favStops) {
            favStopIds.add(favStop.getStopId());
        }
        int iconSize = AppPrefs.getStopSize();
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_nav_fav);
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorAccent));
        favStopIcon = CityBusUtils.drawableToDescriptor(drawable, iconSize + 6, iconSize + 6);
        final LayerDrawable bgSecondaryStops = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        final GradientDrawable circle = (GradientDrawable) bgSecondaryStops.findDrawableByLayerId(R.id.circle);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.blue));
        // The blue circle layer of the marker background is tinted before rendering the regular
        // stop icon.
        stopIcon = CityBusUtils.drawableToDescriptor(bgSecondaryStops, iconSize, iconSize);
    }

    /**
     * Hides every cached marker first, then shows or creates markers only for stops inside the
     * bounds, so stops that left the view stay hidden.
     */
    private void refreshStopMarkers(final LatLngBounds bounds) {
        for (Marker marker : stopMarkers.values()) {
            if (marker.isVisible()) {
                marker.setVisible(false);
            }
        }
        if (bounds == null) {
            return;
        }

        final List<Stop> stops = CityBusApplication.getDataRepository().queryStopsInBounds(bounds);
        final boolean isFavouritesOnly = AppPrefs.isShowFavStops();
        for (Stop stop : stops) {
            final long stopId = stop.getId();
            Marker stopMarker;
            // A cached marker is reused and made visible instead of adding a duplicate for the
            // same stop.
            if (stopMarkers.containsKey(stopId)) {
                stopMarker = stopMarkers.get(stopId);
                if (stopMarker != null) stopMarker.setVisible(true);
            } else {
                final boolean isFavourite = favStopIds.contains(stopId);
                // favourite stops already have their own markers in this mode
                if (!isFavouritesOnly || !isFavourite) {
                    stopMarker = googleMap.addMarker(new MarkerOptions()
                            .position(stop.getPosition())
                            .zIndex(-3f)
                            .anchor(0.5f, 0.5f)
                            .icon(isFavourite ? favStopIcon : stopIcon)
                    );
                    stopMarker.setTag(stop);
                    stopMarkers.put(stopId, stopMarker);
                }
            }
        }
    }

    /**
     * Returns the view-model-owned markers, which stay the same object across view recreation.
     */
    public VehicleMarkers getVehicleMarkers() {
        return vehicleMarkers;
    }

    /**
     * The status is refreshed after it is set so observers pick up the change.
     */
    public void setAdBlocked(boolean blocked) {
        trackingViewModel.setStatus(TrackingStatusController.STATUS_NO_ADS, blocked);
        trackingViewModel.statusCode.refreshAsync();
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // The map can become ready after the view is gone, in which case no listeners are
        // registered.
        if (getView() == null) {
            return;
        }

        // Stored so event handlers can use it; onBusesUpdate skips vehicle updates while it is
        // null.
        googleMap = map;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        routesController.onMapReady(map);
        vehicleMarkers.redrawAll(map);

        // Icons and favourite ids are loaded whenever either stop preference is on, which
        // addStopMarkers and refreshStopMarkers rely on.
        if (AppPrefs.isShowFavStops() || AppPrefs.isShowStops()) {
            loadFavStopIcons();
        }

        // Permission is requested only when both fine and coarse are denied; request code 1
        // matches the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    1);
        } else {
            startLocationUpdates();
        }

        trackingViewModel.locationEnabled.observe(getViewLifecycleOwner(), map::setMyLocationEnabled);
        trackingViewModel.cameraTarget.observe(getViewLifecycleOwner(), latLng -> moveToUserLocation(map, latLng));

        // Both backgrounds come from the current theme, index 0 from
        // selectableItemBackgroundBorderless and index 1 from buttonsBgRoundedAll, each falling
        // back to the same selector drawable.
        TypedArray typedArray = getContext()
                .obtainStyledAttributes(new TypedValue().data,
                        new int[] {
                                R.attr.selectableItemBackgroundBorderless,
                                R.attr.buttonsBgRoundedAll
                        });
        int bgOvalResId = typedArray.getResourceId(0, R.drawable.map_btn_bg_rounded_all_selector);
        int bgRoundedAllResId = typedArray.getResourceId(1, R.drawable.map_btn_bg_rounded_all_selector);
        typedArray.recycle();
        // Night mode is read once here and captured by the mapType observer.
        boolean isNightModeEnabled =
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        mapViewModel.mapType.observe(getViewLifecycleOwner(), mapType ->
                updateControlBackgrounds(map, isNightModeEnabled,
                        bgRoundedAllResId, bgOvalResId, mapType));
        mapViewModel.trafficEnabled.observe(getViewLifecycleOwner(), map::setTrafficEnabled);
        mapViewModel.scaleEnabled.observe(getViewLifecycleOwner(), isShow -> onScaleVisibilityChanged(map, isShow));
        mapViewModel.poiEnabled.observe(getViewLifecycleOwner(), darkTheme -> applyMapStyle(map, darkTheme));
        mapViewModel.rotationEnabled.observe(getViewLifecycleOwner(), enabled -> setMapControlsEnabled(map, enabled));

        if (mapContainer != null && AppPrefs.isMapRotationEnabled()) {
            // the map's own compass button, moved below the custom controls
            final View compassView = mapContainer.findViewById(5);
            final RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) compassView.getLayoutParams();
            final Resources res = getContext().getResources();
            float margin = res.getDimension(R.dimen.map_controls_borderless_margin);
            float height = res.getDimension(R.dimen.map_controls_size);
            // Margins are in pixels: with control height 48, margin 8 and status bar 24, the top
            // margin is 96 + 24 + 24 = 144 and the left margin 8 minus one density unit.
            layoutParams.topMargin = (int) (height * 2 + 3 * margin + CityBusUtils.getStatusBarHeight());
            layoutParams.leftMargin = (int) (margin - res.getDisplayMetrics().density * 1);
            compassView.setLayoutParams(layoutParams);
        }

        // Each camera idle emits a position; subscribing on the main thread keeps listener setup
        // on the UI thread the map requires.
        Observable<CameraPosition> observable = Observable.create(emitter -> scheduleCameraUpdate(map, emitter));
        observable = observable.subscribeOn(AndroidSchedulers.mainThread());

        // Stop markers follow the camera only when stops are shown; vehicle bounds are always
        // updated, both on every idle before the debounce.
        if (AppPrefs.isShowStops()) {
            observable = observable.doOnNext(cameraPosition -> updateVisibleStops(map, cameraPosition));
        }
        observable = observable.doOnNext(cameraPosition -> updateRouteBounds(map, cameraPosition));

        // The debounce delays the save and the bounds event until the camera has been idle for a
        // full second, so quick pans produce one event.
        disposables.add(observable
                .debounce(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cameraPosition -> onCameraIdleEvent(map, cameraPosition),
                    TrackingMapFragment::logError
                )
        );
        // Runs after the pipeline subscribes, so the idle listener is already set when the camera
        // jumps to the saved or initial position.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(AppPrefs.getInitialCameraPosition()));

        map.setOnMarkerClickListener(this::onMarkerSelected);
        map.setOnMapClickListener(this::onMapClick);

        // Favourite markers are added once per map and are not tied to the visible bounds.
        if (AppPrefs.isShowFavStops()) {
            addStopMarkers();
        }

        showInfoPanel();
    }

    @Override
    public int getPageId() {
        return 1;
    }

    /**
     * Priority 100 lets this handler receive the event before lower-priority subscribers.
     */
    @Subscribe(priority = 100)
    public void onBusesUpdate(final NetworkStatusEvent event) {
        // Vehicles are updated only for status 200 with a ready map; the status code is still
        // recorded for every event.
        if (event.getStatusCode() == 200 && googleMap != null) {
            final List<Vehicle> busesData = event.getVehicles();
            vehicleMarkers.updateVehicles(busesData, googleMap);

            if (AppPrefs.isShowVehiclesCount()) {
                trackingViewModel.vehicleCounts.setValue(vehicleMarkers.countByRoute());
            }
            final ArrivalPredictor predictedArrival = trackingViewModel.selectedVehicle.getValue();
            // In follow mode each update moves the camera target to the selected vehicle, and the
            // cameraTarget observer then animates the map.
            if (trackingViewModel.followMode.getValue() && predictedArrival != null) {
                trackingViewModel.cameraTarget.setValue(predictedArrival.getPosition());
            }
        }
        trackingViewModel.networkStatus.setValue(event.getStatusCode());
    }

    /**
     * Drawing mode and frame rate are static VehicleMarker settings applied before any markers are
     * drawn.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VehicleMarker.setMode(AppPrefs.getDrawMode());
        VehicleMarker.setMinFrames(AppPrefs.getAnimationFramerate());
        // mapViewModel is shared through the activity. trackingViewModel belongs to this fragment
        // and owns the vehicle markers.
        mapViewModel = new ViewModelProvider(getActivity()).get(MapViewModel.class);
        trackingViewModel = new ViewModelProvider(this).get(TrackingViewModel.class);
        vehicleMarkers = trackingViewModel.vehicleMarkers;
    }

    /**
     * The controllers are created before observers are registered, and the map fragment is
     * requested last so onMapReady finds them in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        RemoteConfigValues.logScreenView(getContext(), "tracking");
        final View rootView = inflater.inflate(R.layout.fragment_tracking_map, container, false);

        menuButton = rootView.findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this::openMenu);

        mapConfigButton = rootView.findViewById(R.id.btn_map_config);
        mapConfigButton.setOnClickListener(TrackingMapFragment::onMapConfigClick);

        routesRecycler = rootView.findViewById(R.id.map_routes_recycler);
        infoPanel = rootView.findViewById(R.id.info);
        statusContainer = rootView.findViewById(R.id.status_container);
        mapContainer = rootView.findViewById(R.id.map_container);

        routesController = new MapControls(this, rootView, routesRecycler);
        infoController = new VehicleInfoHolder(this, infoPanel);
        statusController = new TrackingStatusController(this, statusContainer);
        scaleView = rootView.findViewById(R.id.map_scale);

        View crosshair = rootView.findViewById(R.id.crosshair);
        View infoContainer = ((ViewGroup) infoPanel).getChildAt(0);
        // The panelState value itself is not used; updateScaleOffset reads the current panel flags
        // from the view model.
        trackingViewModel.panelState.observe(getViewLifecycleOwner(), this::updateScaleOffset);
        trackingViewModel.followMode.observe(getViewLifecycleOwner(),
                showCrosshair -> updateCrosshairVisibility(crosshair, infoContainer,showCrosshair));

        initMapFragment();

        return rootView;
    }

    /**
     * Only changed routes that are currently selected are kept, changing the event's own list;
     * selected routes 7 and 9 against changed 3, 7 and 12 leave one route.
     */
    @Subscribe
    public void onDBUpdate(final DatabaseUpdateEvent event) {
        ArrayList<Long> routeTypes = CityBusApplication.getInstance().getSelectedRoutes();
        event.routeIds.retainAll(routeTypes);

        final FragmentActivity activity = getActivity();
        // No snackbar is shown while the activity is changing configuration, finishing or missing.
        if (activity == null || activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }

        // With no selected route changed the snackbar lasts 3.5 seconds and has no action;
        // otherwise 10 seconds with an action that restarts the activity.
        final int changedRoutes = event.routeIds.size();
        updateSnackbar = Snackbar.make(getView(), getString(R.string.db_updated),
                changedRoutes == 0 ? 3500 : 10000);

        if (changedRoutes > 0) {
            updateSnackbar.setAction(R.string.db_update_apply, view -> restartActivity(activity, view));
        }
        updateSnackbar.show();
    }

    /**
     * Teardown order matters: subscriptions stop before markers are released and the map cleared,
     * so no callback works on removed markers.
     */
    @Override
    public void onDestroyView() {
        disposables.clear();
        // The location poller went with the subscriptions: the next view's map starts it again.
        trackingViewModel.locationEnabled.setValue(false);
        infoController.stop();
        statusController.unregister();
        // Marker state lives in the view model, so releaseAll frees the map objects while
        // redrawAll in the next onMapReady recreates them.
        vehicleMarkers.releaseAll();
        if (googleMap != null) {
            googleMap.clear();
        }
        // Cached stop markers are removed and the cache emptied so refreshStopMarkers on the next
        // map does not reuse markers from the old one.
        for (Marker marker : stopMarkers.values()) {
            marker.remove();
        }
        stopMarkers.clear();
        if (updateSnackbar != null) {
            updateSnackbar.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Starts location updates when code 1 comes back with a location permission granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            startLocationUpdates();
        }
    }

    /**
     * Sticky delivery hands this handler the last route selection as soon as onStart registers.
     */
    @Subscribe(sticky = true, priority = 1)
    public void onRoutesSelectedChangedEvent(final RoutesSelectedChangedEvent routesChangedEvent) {
        ArrayList<Long> routes = routesChangedEvent.getRoutes();
        vehicleMarkers.setRoutes(routes);
        trackingViewModel.selectedRoutes.setValue(routes);

        // An empty selection raises the no-selection status and more than 30 routes the
        // many-routes status, so 31 routes sets only the second; the async refresh then updates
        // observers.
        trackingViewModel.setStatus(TrackingStatusController.STATUS_NO_SELECTION, routes.isEmpty());
        trackingViewModel.setStatus(TrackingStatusController.STATUS_MANY_ROUTES_SELECTED, routes.size() > 30);
        trackingViewModel.statusCode.refreshAsync();
    }

    /**
     * EventBus registration is paired with unregister in onStop, so events arrive only while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The provider returns the same view model on every start, and loading restarts each time.
        updatesViewModel = new ViewModelProvider(this).get(VehicleUpdatesViewModel.class);
        updatesViewModel.startLoading();
        // Setting the existing false value again makes the controls observers run once more with
        // it.
        if (!trackingViewModel.controlsVisible.getValue()) {
            trackingViewModel.controlsVisible.setValue(false);
        }
    }

    /**
     * Unregisters before the loading is cancelled, so no vehicle events are handled once the
     * fragment stops.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        updatesViewModel.cancelLoading();
        super.onStop();
    }
}
