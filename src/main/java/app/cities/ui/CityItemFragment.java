/*
 * Shows one city's details and lets the user download, upgrade, open or clear its database. It
 * takes the city, its stored version and the openFromList flag from the activity-scoped
 * CitiesViewModel that CitiesFragment filled, and returns to page 1 when no city is selected. When
 * opened from the list it acts on its own: it downloads when nothing is stored, opens an
 * up-to-date city, or upgrades when network use is allowed. A CityItemObserver on cityDbVersion
 * redraws the buttons and status through updateViews, which also reads the download and upgrade
 * states. Destroying the fragment cancels any download and clears the view model state.
 */
package app.cities.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.common.BaseTabFragment;

import app.base.BaseDialog;
import app.base.ClearCityConfirmDialog;
import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.RemoteConfigValues;

import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.City;

public class CityItemFragment extends BaseTabFragment {
    private CitiesViewModel viewModel;

    private void onCancelClick(View view) {
        viewModel.cancelDownload();
    }

    private void onStartClick(View view) {
        // A manual start passes 0L, while the automatic start in onViewCreated passes 2500L.
        viewModel.startDownload(0L);
    }

    private void onUpgradeClick(View view) {
        viewModel.startUpgrade();
    }

    private void onOpenClick(City city, View view) {
        viewModel.openCity(city);
    }

    private void onClearClick(View view) {
        // A click can arrive after the fragment is detached, when the parent fragment manager is
        // no longer available.
        if (!isAdded()) {
            return;
        }
        ClearCityConfirmDialog dialog = new ClearCityConfirmDialog();
        dialog.setArguments(BaseDialog.createRevealArgs(view));
        dialog.show(getParentFragmentManager(), "city_clear_confirm_dialog");
    }

    private static void updateProgress(ProgressBar progressBar, Integer progress) {
        // a negative progress means the size is not known yet
        progressBar.setIndeterminate(progress < 0);
        progressBar.setProgress(progress);
    }

    @Override
    public int getPageId() {
        // Page id 2, alongside the list page's 1.
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(getActivity()).get(CitiesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cities_item, container, false);
    }

    @Override
    public void onDestroy() {
        // The order matters: any running download is cancelled before the shared view model state
        // is reset.
        viewModel.cancelDownload();
        viewModel.clearState();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.title.setValue(R.string.cities_item_title);
        viewModel.navigationVisible.setValue(Boolean.TRUE);
        City city = viewModel.selectedCity;
        // With no selected city there is nothing to show, so the list page (id 1) is shown
        // instead.
        if (city == null) {
            ((CitiesActivity) getActivity()).showPage(1);
            return;
        }
        RemoteConfigValues.logScreenView(getContext(), "cities_item");
        ImageView logoView = view.findViewById(R.id.logo);
        TextView nameView = view.findViewById(R.id.name);
        View betaView = view.findViewById(R.id.beta);
        TextView regionView = view.findViewById(R.id.region);
        LinearLayout vehicleTypesLayout = view.findViewById(R.id.vehicle_types);
        LinearLayout dbInfoLayout = view.findViewById(R.id.db_info);
        LinearLayout dbLoadingLayout = view.findViewById(R.id.db_loading);
        TextView dbVersionCurrentView = view.findViewById(R.id.db_version_current);
        TextView dbNotLoadedView = view.findViewById(R.id.db_not_loaded);
        ImageView statusOkView = view.findViewById(R.id.status_ok);
        ImageView statusUpgradeView = view.findViewById(R.id.status_upgrade);
        ImageView deleteView = view.findViewById(R.id.delete);
        Button buttonUpgrade = view.findViewById(R.id.button_upgrade);
        Button buttonOpen = view.findViewById(R.id.button_open);
        Button buttonStart = view.findViewById(R.id.button_start);
        Button buttonCancel = view.findViewById(R.id.button_cancel);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        buttonCancel.setOnClickListener(v -> onCancelClick(v));
        buttonStart.setOnClickListener(v -> onStartClick(v));
        buttonUpgrade.setOnClickListener(v -> onUpgradeClick(v));
        buttonOpen.setOnClickListener(v -> onOpenClick(city, v));
        deleteView.setOnClickListener(v -> onClearClick(v));
        Glide.with(getContext())
                .load(city.getLogoUrl())
                .placeholder(R.drawable.city_placeholder)
                .into(logoView);
        nameView.setText(city.getName());
        betaView.setVisibility(city.getBeta() == 1 ? View.VISIBLE : View.GONE);
        regionView.setText(city.getRegion());
        if (vehicleTypesLayout != null) {
            // the first entry of the list has no icon
            ArrayList<Integer> availabilities = city.getAvailabilities();
            for (int child = 0; child < vehicleTypesLayout.getChildCount(); child++) {
                ImageView iconView = (ImageView) vehicleTypesLayout.getChildAt(child);
                // Uses the same mapping as the list row: icon i shows availabilities[i + 1] and is
                // hidden for 0 or past the end of the list. Here the colour comes from a rounded
                // background rather than a tint.
                if (child >= availabilities.size() - 1) {
                    iconView.setVisibility(View.GONE);
                } else {
                    int value = availabilities.get(child + 1);
                    iconView.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
                    iconView.setBackgroundResource(value == 3 ? R.drawable.bg_rounded_green :
                            value == 2 ? R.drawable.bg_rounded_orange : R.drawable.bg_rounded_gray);
                }
            }
        }
        // Progress values go straight to the bar and do not pass through updateViews.
        viewModel.downloadProgress.observe(getViewLifecycleOwner(), progress ->
                updateProgress(progressBar, progress));
        CityItemObserver observer = new CityItemObserver(this, city, buttonOpen, buttonUpgrade, buttonStart,
                buttonCancel, dbLoadingLayout, dbNotLoadedView, dbInfoLayout, dbVersionCurrentView,
                statusOkView, statusUpgradeView);
        // Registering delivers the current version once the view is active, so the first redraw
        // needs no further change.
        viewModel.cityDbVersion.observe(getViewLifecycleOwner(), observer);
        // Only opens from the list act automatically. Version 0 starts a download with 2500L, an
        // up-to-date city opens at once, and an outdated city upgrades only when AppPrefs allows
        // network use. In every other case the user acts through the buttons.
        if (viewModel.openFromList) {
            if (viewModel.cityDbVersion.getValue() == 0L) {
                viewModel.startDownload(2500L);
            } else if (city.isUpToDate()) {
                viewModel.openCity(city);
            } else if (AppPrefs.shouldUseNetwork(CityBusApplication.getInstance())) {
                viewModel.startUpgrade();
            }
        }
    }

    private void updateViews(City city, Button buttonOpen, Button buttonUpgrade, Button buttonStart,
                             Button buttonCancel, LinearLayout dbLoadingLayout,
                             TextView dbNotLoadedView, LinearLayout dbInfoLayout,
                             TextView dbVersionCurrentView, ImageView statusOkView,
                             ImageView statusUpgradeView, Long cityDbVersion) {
        // a state of 404 marks a failed download or upgrade
        // Each failure toast is shown once. The state is reset to 0 so the next redraw does not
        // repeat it. openFromList is cleared so the manual buttons return.
        if (viewModel.downloadState == 404) {
            CityBusUtils.showToast(getContext(), getString(R.string.cities_error_download), Toast.LENGTH_LONG);
            viewModel.downloadState = 0;
            viewModel.openFromList = false;
        }
        if (viewModel.upgradeState == 404) {
            CityBusUtils.showToast(getContext(), getString(R.string.cities_error_upgrade), Toast.LENGTH_LONG);
            viewModel.upgradeState = 0;
            viewModel.openFromList = false;
        }
        // A state of 1 means a download or an upgrade is running.
        boolean inProgress = viewModel.downloadState == 1 || viewModel.upgradeState == 1;
        boolean networkAvailable = AppPrefs.shouldUseNetwork(getContext());
        boolean upToDate = city.isUpToDate();
        // Open shows only when a version is stored, nothing is running, and the page either was
        // not opened from the list or cannot use the network. For example, version 5 with
        // openFromList true and the network available hides it.
        boolean hideOpen = !(cityDbVersion > 0L && (!viewModel.openFromList || !networkAvailable) && !inProgress);
        // Upgrade shows when a stored version is not up to date, under the same list-and-network
        // condition. Unlike Open, it stays visible while an upgrade runs, but it is disabled
        // below.
        boolean hideUpgrade = !(cityDbVersion != 0L && !upToDate && (!viewModel.openFromList || !networkAvailable));
        // Start shows only when no version is stored, the page was not opened from the list, and
        // no download is running.
        boolean hideStart = !(cityDbVersion == 0L && !viewModel.openFromList && viewModel.downloadState != 1);
        buttonOpen.setVisibility(hideOpen ? View.GONE : View.VISIBLE);
        buttonUpgrade.setVisibility(hideUpgrade ? View.GONE : View.VISIBLE);
        buttonUpgrade.setEnabled(viewModel.upgradeState != 1);
        buttonStart.setVisibility(hideStart ? View.GONE : View.VISIBLE);
        buttonCancel.setVisibility(viewModel.downloadState == 1 ? View.VISIBLE : View.GONE);
        dbLoadingLayout.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        dbNotLoadedView.setVisibility(cityDbVersion == 0L && !inProgress ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the info block's space while it is hidden.
        dbInfoLayout.setVisibility(cityDbVersion > 0L && !inProgress ? View.VISIBLE : View.INVISIBLE);
        // The version is read again from AppPrefs rather than taken from cityDbVersion, then
        // multiplied by 1000 before formatting; for example, 86400 becomes 86400000.
        String formattedDate = CityBusUtils.formatDate("dd.MM.yyyy", AppPrefs.getDbCurrentVersion(city.getId()) * 1000L);
        dbVersionCurrentView.setText(String.format(getString(R.string.cities_db_version_from), formattedDate));
        // These status icons depend only on isUpToDate, not on whether anything is stored.
        statusOkView.setVisibility(upToDate ? View.VISIBLE : View.GONE);
        statusUpgradeView.setVisibility(upToDate ? View.GONE : View.VISIBLE);
    }

    /**
     * A static entry point that lets CityItemObserver reach the private updateViews; it only
     * forwards its arguments.
     */
    public static void refreshViews(CityItemFragment fragment, City city, Button buttonOpen,
                                    Button buttonUpgrade, Button buttonStart, Button buttonCancel,
                                    LinearLayout dbLoadingLayout, TextView dbNotLoadedView,
                                    LinearLayout dbInfoLayout, TextView dbVersionCurrentView,
                                    ImageView statusOkView, ImageView statusUpgradeView,
                                    Long cityDbVersion) {
        fragment.updateViews(city, buttonOpen, buttonUpgrade, buttonStart, buttonCancel,
                dbLoadingLayout, dbNotLoadedView, dbInfoLayout, dbVersionCurrentView,
                statusOkView, statusUpgradeView, cityDbVersion);
    }
}
