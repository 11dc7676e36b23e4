/*
 * Drives the panel showing the vehicle selected on the map, fed by TrackingViewModel LiveData.
 * Selecting a vehicle highlights it in the vehicle markers and starts a one-second main-thread
 * ticker. The ticker re-renders the panel so the age of the last update keeps counting; clearing
 * the selection stops the ticker and follow mode. Hiding the panel clears the selection, and
 * network status starts or stops a spinning refresh icon. stop() ends both the ticker and the
 * spin.
 */
package ui.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import io.reactivex.Observable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import app.base.BaseDialog;

import androidx.core.content.ContextCompat;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.ArrivalPredictor;
import ua.in.citybus.model.VehicleMarker;

import app.core.CityBusUtils;
import app.core.DialogManager;

class VehicleInfoHolder {

    /**
     * Always signed whole numbers: 3 formats as +3, -2 as -2 and 0 as +0.
     */
    private static final NumberFormat deltaFormat = new DecimalFormat("+#;-#");

    private final ImageView typeView;
    private final ImageView lowFloorView;
    private final ImageView conditionerView;
    private final TextView routeView;
    private final TextView platesView;
    private final ImageView headingView;
    private final TextView lastUpdatedView;
    private final TextView speedView;
    private final TextView scheduleView;
    private final TextView delayView;
    private final ImageView refreshIcon;
    private final TrackingViewModel viewModel;
    /**
     * Pixels per dp, used to convert the panel's hidden offset.
     */
    private final float density;

    /**
     * Holds the ticker subscription; clear() disposes it but leaves the container usable for the
     * next start.
     */
    private final io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();
    private final Context context;
    private RotateAnimation refreshAnimation;

    VehicleInfoHolder(TrackingMapFragment fragment, View vehicleInfo) {

        viewModel = new ViewModelProvider(fragment).get(TrackingViewModel.class);
        density = fragment.getResources().getDisplayMetrics().density;
        context = vehicleInfo.getContext();

        vehicleInfo.setOnClickListener(view -> onViewClick(view));
        vehicleInfo.setOnLongClickListener(view -> onViewLongClick(view));

        platesView = vehicleInfo.findViewById(R.id.plates);
        routeView = vehicleInfo.findViewById(R.id.route);
        typeView = vehicleInfo.findViewById(R.id.type);
        lowFloorView = vehicleInfo.findViewById(R.id.low_floor);
        conditionerView = vehicleInfo.findViewById(R.id.conditioner);
        headingView = vehicleInfo.findViewById(R.id.heading);
        speedView = vehicleInfo.findViewById(R.id.speed);
        lastUpdatedView = vehicleInfo.findViewById(R.id.last_updated);
        scheduleView = vehicleInfo.findViewById(R.id.schedule);
        delayView = vehicleInfo.findViewById(R.id.delay);
        refreshIcon = vehicleInfo.findViewById(R.id.refresh);

        vehicleInfo.findViewById(R.id.additional_info).setVisibility(View.GONE);

        viewModel.vehicleInfoVisible
                .observe(fragment.getViewLifecycleOwner(), visible -> onPanelToggled(vehicleInfo, visible));

        viewModel.selectedVehicle
                .observe(fragment.getViewLifecycleOwner(), arrival -> onVehicleChanged(arrival));

        viewModel.networkStatus
                .observe(fragment.getViewLifecycleOwner(), (state) -> onStateChanged(state));
    }

    private void stopUpdates() {
        subscriptions.clear();
    }

    /**
     * A half-turn around the icon's centre every 500 ms with linear speed, created once and
     * reused.
     */
    private RotateAnimation createRefreshAnimation() {
        if (refreshAnimation == null) {
            refreshAnimation = new RotateAnimation(0.0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            refreshAnimation.setRepeatMode(Animation.RESTART);
            refreshAnimation.setDuration(500L);
            refreshAnimation.setInterpolator(new LinearInterpolator());
        }
        // Set on every start: stopping sets the count to 0.
        refreshAnimation.setRepeatCount(Animation.INFINITE);

        return refreshAnimation;
    }

    /**
     * Toggles follow mode. Only when it is switched on and a vehicle is shown does the camera
     * target move to the vehicle position.
     */
    private void onViewClick(View view) {
        // Reads the old value before flipping it; getValue is unboxed here, so followMode must
        // already hold a value.
        boolean following = viewModel.followMode.getValue();
        viewModel.followMode.setValue(!following);

        ArrivalPredictor vehicle = viewModel.selectedVehicle.getValue();
        if (!following && vehicle != null) {
            viewModel.cameraTarget.setValue(vehicle.getPosition());
        }
    }

    private boolean onViewLongClick(View view) {
        ArrivalPredictor vehicle = viewModel.selectedVehicle.getValue();
        // The long press is consumed even when no vehicle is selected.
        if (vehicle == null)
            return true;

        Bundle args = BaseDialog.createRevealArgs(view);
        args.putLong("route_id", vehicle.getRoute().getId());
        args.putBoolean("show_neutral_button", true);

        DialogManager.getInstance().show(70, args);

        return true;
    }

    private void onPanelToggled(View vehicleInfo, Boolean visible) {

        if (vehicleInfo != null) {
            // The hidden offset is 80 dp converted to pixels, e.g. 160 px at density 2.0. During
            // the tutorial, the panel moves without animation.
            vehicleInfo.animate()
                    .setDuration(((viewModel.tutorialShown) ? 0 : 200))
                    .translationY(visible ? 0 : 80 * density);
        }

        // Closing the panel clears the selection, which through onVehicleChanged stops updates and
        // follow mode.
        if (!visible) {
            viewModel.selectedVehicle.setValue(null);
        }
    }

    private void onVehicleChanged(ArrivalPredictor vehicle) {
        if (vehicle != null) {
            viewModel.vehicleMarkers.selectVehicle(vehicle.getVehicleId());
            startUpdates();
        } else {
            // 0 is passed when no vehicle is shown, and follow mode is reset with it.
            viewModel.vehicleMarkers.selectVehicle(0L);
            stopUpdates();
            viewModel.followMode.setValue(false);
        }
    }

    /**
     * Status 1 spins the refresh icon, 200 re-renders and then stops it, 204 only stops it, and
     * any other value does nothing.
     */
    private void onStateChanged(Integer state) {
        switch (state) {
            case 1:
                startRefreshAnimation();
                break;
            case 200:
                render();
                // falls through: the animation stops on both results
            case 204:
                stopRefreshAnimation();
        }
    }

    private void onTick(Long tick) {
        render();
    }

    private static void ignoreError(Throwable error) {
    }

    /**
     * Disposes any earlier ticker first, so only one runs. Renders at once, then every second on
     * the main thread; ticker errors are passed to a handler that does nothing.
     */
    private void startUpdates() {
        stopUpdates();
        render();

        subscriptions.add(Observable.interval(1000L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(tick -> onTick(tick), error -> ignoreError(error)));
    }

    /**
     * Spins only while the panel is visible; clearing first restarts the spin from angle 0.
     */
    private void startRefreshAnimation() {
        if (viewModel.vehicleInfoVisible.getValue()) {
            refreshIcon.clearAnimation();
            refreshIcon.startAnimation(createRefreshAnimation());
        }
    }

    /**
     * Setting the repeat count to 0 lets the current half-turn finish instead of cutting it off.
     */
    private void stopRefreshAnimation() {
        Animation animation = refreshIcon.getAnimation();

        if (animation != null) {
            animation.setRepeatCount(0);
        }
    }

    void stop() {
        stopUpdates();
        stopRefreshAnimation();
    }

    void render() {
        ArrivalPredictor vehicle = viewModel.selectedVehicle.getValue();

        // With no vehicle or no route, the panel is closed, except during the tutorial.
        if (vehicle == null || vehicle.getRoute() == null) {
            if (!viewModel.tutorialShown) {
                viewModel.vehicleInfoVisible.setValue(false);
            }
            return;
        }

        platesView.setText(vehicle.getName());
        routeView.setText(vehicle.getRoute().getName());
        routeView.setTextColor(vehicle.getRoute().getColor());
        typeView.setImageResource(vehicle.getRoute().getVehicleIconResId());
        typeView.setColorFilter(vehicle.getRoute().getColor());
        lowFloorView.setVisibility(vehicle.isLowFloor() ? View.VISIBLE : View.GONE);
        conditionerView.setVisibility(vehicle.hasConditioner() ? View.VISIBLE : View.GONE);
        scheduleView.setText(vehicle.getSchedule());
        delayView.setText(deltaFormat.format(vehicle.getDelay()));
        // A negative delay uses markerColor0; zero or positive uses markerColor2.
        delayView.setTextColor(ContextCompat.getColor(context,
                vehicle.getDelay() < 0 ? R.color.markerColor0 : R.color.markerColor2));

        // The arrow is turned relative to the map bearing; for example, heading 90° on a map
        // rotated 30° shows at 60°.
        headingView.animate()
                .rotation(vehicle.getHeading() - VehicleMarker.getMapBearing())
                .setDuration(200);

        speedView.setText((vehicle.hasSpeed()) ?
                String.valueOf(vehicle.getSpeed()) : speedView.getContext().getString(R.string.tracking_info_no_speed));

        // Age in ms of the last report, measured against server time. For example, 125000 shows
        // "125" seconds; 300000 is over 179999, so it shows minutes, 300000 / 60000 = 5; anything
        // over 599999 shows the infinity text.
        final long diff = CityBusUtils.currentServerTime() - vehicle.getLastUpdate();
        String lastUpdate;
        if (diff > 599999L) {
            lastUpdate = context.getString(R.string.tracking_info_infinity);
        } else if (diff > 179999L) {
            lastUpdate = String.format(context.getString(R.string.tracking_time_formatter_min), diff / 60000);
        } else {
            lastUpdate = String.valueOf(diff / 1000);
        }

        lastUpdatedView.setText(lastUpdate);

        // Colour by age: up to 20000 ms is green, up to 40000 ms orange, older red; for example,
        // 30000 ms is orange. Both the refresh icon and the age text use it.
        final int colorRes;
        if (diff <= 20000L) {
            colorRes = R.color.green;
        } else if (diff <= 40000L) {
            colorRes = R.color.orange;
        } else {
            colorRes = R.color.red;
        }

        final int color = ContextCompat.getColor(context, colorRes);
        refreshIcon.setColorFilter(color);
        lastUpdatedView.setTextColor(color);
    }
}
