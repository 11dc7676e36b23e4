/*
 * Shows one status icon on the tracking map and opens an explanatory dialog when it is tapped.
 * Flags are integer codes kept in the shared TrackingViewModel. Network results, the server-error
 * LiveData and EventBus config events each add or remove codes and then refresh statusCode, whose
 * observer redraws the icon. The highest code present wins, so the constant values set display
 * priority. The constructor registers with EventBus, and the controller stays registered until
 * unregister is called.
 */
package ui.map;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import org.greenrobot.eventbus.EventBus;

import app.base.BaseDialog;

import events.ConfigChangedEvent;

import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;

import app.core.AppPrefs;
import app.core.DialogManager;
import app.core.RemoteConfigValues;

public class TrackingStatusController {
    private final TrackingMapFragment fragment;
    private final TrackingViewModel viewModel;
    private final ImageView statusIcon;

    private AnimatorSet pulseAnimator;

    TrackingStatusController(TrackingMapFragment fragment, View view) {
        this.fragment = fragment;
        // Scoped to the fragment, so other code that asks the same fragment's ViewModelProvider
        // gets this instance and its status set.
        viewModel = new ViewModelProvider(fragment).get(TrackingViewModel.class);

        View progressView = view.findViewById(R.id.progress);
        statusIcon = view.findViewById(R.id.status);
        statusIcon.setOnClickListener(this::onStatusClicked);
        // The pulse animator targets the icon and is only started and ended from
        // onPulseStateChanged.
        pulseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(fragment.getContext(), R.animator.pulse);
        pulseAnimator.setTarget(statusIcon);

        // Observers are tied to the view lifecycle, so they stop when the fragment's view is
        // destroyed while the view model lives on.
        viewModel.serverError.observe(fragment.getViewLifecycleOwner(), this::onUpdateFlagChanged);
        viewModel.statusCode.observe(fragment.getViewLifecycleOwner(), this::updateIcon);
        viewModel.networkStatus.observe(fragment.getViewLifecycleOwner(), state -> onPulseStateChanged(progressView, state));
        EventBus.getDefault().register(this);
    }

    /**
     * Codes without a case fall back to the info icon: no-ads, many routes, no selection, and the
     * -1 returned for an empty set.
     */
    private int iconForStatus(int code) {
        switch (code) {
            case STATUS_APP_UPDATE_AVAILABLE:
                return R.drawable.ic_new_releases;
            case STATUS_DB_UPDATE_AVAILABLE:
                return R.drawable.ic_update;
            case STATUS_WARNING:
                return R.drawable.ic_warning;
            case STATUS_SERVER_ERROR:
            case STATUS_ERROR:
                return R.drawable.ic_error;
            default:
                return R.drawable.ic_info;
        }
    }

    /**
     * The TreeSet is sorted ascending, so last() is the highest flag. With {1, 4} this returns 4,
     * and the warning icon shows instead of the database-update one; an empty set yields -1.
     */
    private int currentStatus() {
        return viewModel.statusCodes.isEmpty() ? -1 : viewModel.statusCodes.last();
    }

    /**
     * Builds the dialog for whichever status is currently on top, not for each active flag.
     */
    private void onStatusClicked(View view) {
        int title;
        int message;
        int status = currentStatus();
        switch (status) {
            case STATUS_NO_ADS:
                title = R.string.tracking_status_no_ads;
                message = R.string.tracking_status_no_ads_text;
                break;
            case STATUS_DB_UPDATE_AVAILABLE:
                title = R.string.tracking_status_db_update_available;
                message = R.string.tracking_status_db_update_available_text;
                break;
            case STATUS_MANY_ROUTES_SELECTED:
                title = R.string.tracking_status_too_much_routes_selected;
                message = R.string.tracking_status_too_much_routes_selected_text;
                break;
            case STATUS_WARNING:
                title = R.string.tracking_status_warning;
                message = R.string.tracking_status_warning_text;
                break;
            case STATUS_SERVER_ERROR:
            case STATUS_ERROR:
                title = R.string.tracking_status_error;
                message = R.string.tracking_status_error_text;
                break;
            case STATUS_NO_SELECTION:
                title = R.string.tracking_status_no_routes_selected;
                message = R.string.tracking_status_no_routes_selected_text;
                break;
            // The -1 from an empty set also lands here, though the icon is hidden then.
            case STATUS_APP_UPDATE_AVAILABLE:
            default:
                title = R.string.tracking_status_update;
                message = R.string.tracking_status_update_text;
        }

        Bundle args = BaseDialog.createRevealArgs(view);
        args.putInt("resource_icon", iconForStatus(status));
        args.putInt("resource_title", title);
        args.putInt("resource_message", message);
        // Only three statuses add an action button, and the database-update one has a name but a
        // null URL.
        if (status == STATUS_APP_UPDATE_AVAILABLE) {
            args.putBoolean("play_button", true);
            args.putString("button_name", view.getContext().getResources().getString(R.string.dialog_button_update));
            args.putString("button_url", "https://play.google.com/store/apps/details?id=" +
                    fragment.getContext().getPackageName());
        }
        if (status == STATUS_DB_UPDATE_AVAILABLE) {
            args.putString("button_name", view.getContext().getResources().getString(R.string.dialog_button_update));
            args.putString("button_url", null);
        }
        if (status == STATUS_WARNING) {
            args.putString("button_name", view.getContext().getResources().getString(R.string.dialog_button_details));
            args.putString("button_url", "http://transit.example/ua/faq/#tracking");
        }
        DialogManager.getInstance().show(40, args);
    }

    /**
     * Adds or removes the server-error code (6) to match the flag, then pushes the change to
     * observers.
     */
    private void onUpdateFlagChanged(Boolean needsUpdate) {
        viewModel.setStatus(STATUS_SERVER_ERROR, needsUpdate);
        viewModel.statusCode.refreshAsync();
    }

    /**
     * The observed value is ignored, and visibility and image are read from the set directly.
     */
    private void updateIcon(Integer state) {
        statusIcon.setVisibility(hasStatus() ? View.VISIBLE : View.GONE);
        statusIcon.setImageResource(iconForStatus(currentStatus()));
    }

    /**
     * 1 keeps the current flags and 200 clears both error and warning. 204 sets warning and clears
     * error, and any other value, including 0, sets error and clears warning, so this method never
     * leaves both set.
     */
    private void onPulseStateChanged(View progressView, Integer state) {
        switch (state) {
            case HTTP_LOADING:
                break;
            case HTTP_OK:
                viewModel.setStatus(STATUS_ERROR, false);
                viewModel.setStatus(STATUS_WARNING, false);
                break;
            case HTTP_NO_CONTENT:
                viewModel.setStatus(STATUS_ERROR, false);
                viewModel.setStatus(STATUS_WARNING, true);
                break;
            default:
                viewModel.setStatus(STATUS_WARNING, false);
                viewModel.setStatus(STATUS_ERROR, true);
        }
        viewModel.statusCode.refreshAsync();

        // Read right after setStatus, so it sees the new flags even though the statusCode refresh
        // is asynchronous.
        boolean showStatuses = hasStatus();
        if (showStatuses) {
            // Checked first so that a running pulse is not restarted on every network update.
            if (!pulseAnimator.isRunning()) pulseAnimator.start();
        } else {
            pulseAnimator.end();
        }

        // the progress is shown only while loading and when no status icon is displayed
        if (progressView != null) {
            progressView.setVisibility(state == HTTP_LOADING && !showStatuses ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasStatus() {
        return !viewModel.statusCodes.isEmpty();
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        // The app-update flag needs both a newest build above 3100 and a version name other than
        // "3.1.0".
        long newestBuild = RemoteConfigValues.getNewestVersionCode();
        String newestVersion = RemoteConfigValues.getNewestVersion();
        viewModel.setStatus(STATUS_APP_UPDATE_AVAILABLE, newestBuild > 3100L && !newestVersion.equals("3.1.0"));

        // The database flag is set while the stored city database version is lower than the
        // current city's version.
        long currentTime = AppPrefs.getCityDbVersion();
        long newestRelease = CityBusApplication.getCurrentCity().getDbVersion();
        viewModel.setStatus(STATUS_DB_UPDATE_AVAILABLE, currentTime < newestRelease);

        viewModel.statusCode.refreshAsync();
    }

    /**
     * The values double as priority: the highest one in the set decides the icon and the dialog.
     */
    public static final int STATUS_APP_UPDATE_AVAILABLE = 0;
    public static final int STATUS_DB_UPDATE_AVAILABLE = 1;
    public static final int STATUS_NO_ADS = 2;
    public static final int STATUS_MANY_ROUTES_SELECTED = 3;
    public static final int STATUS_WARNING = 4;
    public static final int STATUS_ERROR = 5;
    public static final int STATUS_NO_SELECTION = 7;

    /**
     * Private, so outside code cannot name it; this class sets it only through
     * onUpdateFlagChanged.
     */
    private static final int STATUS_SERVER_ERROR = 6;

    /**
     * Same values as in VehicleUpdatesViewModel. 1 is not an HTTP code and marks the start of a load.
     */
    private static final int HTTP_LOADING = 1;
    private static final int HTTP_OK = 200;
    private static final int HTTP_NO_CONTENT = 204;
}
