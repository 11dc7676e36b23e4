/*
 * Shows the list of cities and routes a chosen city either straight into the app or to its detail
 * page. On view creation it checks location permission and requests it when neither fine nor
 * coarse is granted. The granted flag in the shared CitiesViewModel then triggers a nearest-city
 * lookup from the last known location, which is offered in a snackbar. The adapter wraps the view
 * model's city list, and updateState drives the progress bar and list refresh. openCityItem writes
 * the selected city, its stored version and the open-from-list flag into the activity-scoped view
 * model before replacing this page with CityItemFragment, which reads them back.
 */
package app.cities.ui;

import android.content.Context;
import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.tasks.Task;

import java.util.List;

import app.common.BaseTabFragment;

import com.google.android.gms.location.LocationServices;

import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.City;

import androidx.core.content.ContextCompat;
import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.RemoteConfigValues;

import app.widget.SpacingItemDecoration;

public class CitiesFragment extends BaseTabFragment {
    private CitiesViewModel viewModel;
    private List<City> cities;
    private Snackbar suggestionSnackbar;

    /**
     * A null Task is skipped here; a successful task with a null location is filtered out in
     * showSuggestion.
     */
    private void requestLocationSuggestion(View view) {
        Context context = view.getContext();
        Task<Location> result = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        if (result != null) {
            result.addOnCompleteListener(locationResult -> showSuggestion(view, locationResult));
        }
    }

    /**
     * Always passes openFromList true, so an up-to-date city opens directly and any other city
     * goes to the detail page.
     */
    private void onSuggestionAccepted(City city, View view) {
        openCityItem(city, true);
    }

    private void showSuggestion(View view, Task<Location> locationResult) {
        if (locationResult.isSuccessful() && locationResult.getResult() != null) {
            Location location = locationResult.getResult();
            // A null from findNearestCity means no city was found, and then no snackbar is shown.
            City city = CityBusApplication.getDataRepository().findNearestCity(new LatLng(location.getLatitude(), location.getLongitude()));
            if (city != null) {
                // The location task completes asynchronously, so the activity may already be gone
                // or finishing at this point.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    RecyclerView list = view.findViewById(R.id.list);
                    String message = String.format(getString(R.string.cities_suggest_formatter), city.getName());
                    // The duration is given in milliseconds: 10000 keeps the snackbar up for ten
                    // seconds.
                    suggestionSnackbar = Snackbar.make(view, message, 10000);
                    suggestionSnackbar.setAction(R.string.cities_suggest_yes,
                                    yesView -> onSuggestionAccepted(city, yesView))
                            .addCallback(new Snackbar.Callback() {
                                // leaves room for the snackbar below the list while it is shown
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    // Clearing the flag stops maybeSuggestCity from offering a
                                    // suggestion again while this view model lives. The padding
                                    // goes back to 8 dp; at density 2.0 that is 16 px.
                                    viewModel.suggestionShown = false;
                                    list.setPadding(
                                            list.getPaddingLeft(),
                                            list.getPaddingTop(),
                                            list.getPaddingRight(),
                                            (int) (CityBusUtils.getDensity(list.getContext()) * 8.0F)
                                    );
                                    super.onDismissed(snackbar, event);
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {
                                    // 56 dp of bottom padding; at density 2.0 that is 112 px.
                                    list.setPadding(
                                            list.getPaddingLeft(),
                                            list.getPaddingTop(),
                                            list.getPaddingRight(),
                                            (int) (CityBusUtils.getDensity(list.getContext()) * 56.0F)
                                    );
                                    super.onShown(snackbar);
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * A click on the status frame (id status) passes openFromList false, which always leads to the
     * detail page. A click anywhere else on the row lets an up-to-date city open directly.
     */
    private void onCityClicked(View view, int position) {
        City city = cities.get(position);
        if (city != null) {
            openCityItem(city, view.getId() != R.id.status);
        }
    }

    // 1: loading, 200: list updated, 404: update failed
    private void updateDownloadState(ProgressBar progressBar, CitiesAdapter adapter, Integer state) {
        // For 200 the case falls through: after the list is refreshed, the 404 check fails and
        // control reaches default, which hides the bar. 404 shows a toast and returns before
        // default. 0 and any other value only hide the bar.
        switch(state) {
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 200:
                adapter.notifyDataSetChanged();
            case 404:
                if (state == 404) {
                    // Setting 0 notifies this observer again, and 0 takes the default branch that
                    // hides the progress bar.
                    viewModel.updateState.setValue(0);
                    CityBusUtils.showToast(getContext(),
                            getString(R.string.cities_error_update), Toast.LENGTH_LONG);
                    return;
                }
            default:
                progressBar.setVisibility(View.GONE);
        }
    }

    private void maybeSuggestCity(View view, Boolean isGranted) {
        // Both the grant and the view model's suggestionShown flag must be true. The flag is
        // cleared when a suggestion snackbar is dismissed.
        if (isGranted && viewModel.suggestionShown) {
            requestLocationSuggestion(view);
        }
    }

    private void checkActivityState(Boolean isPermissionsChecked) {
        if (isPermissionsChecked) {
            CitiesActivity activity = (CitiesActivity) getActivity();
            if (activity != null) {
                activity.isFinishing();
            }
        }
    }

    @Override
    public int getPageId() {
        // Page id 1; CityItemFragment falls back to showPage(1) when it has no selected city.
        return 1;
    }

    private void openCityItem(City city, boolean openFromList) {
        // An up-to-date city opened from the list goes straight to viewModel.openCity. A city that
        // is not up to date, or any open that does not come from the list, goes to the detail
        // page. For example, a status-frame click on a current city still shows its details.
        if (!city.isUpToDate() || !openFromList) {
            // The bundle stays empty; the detail page reads its inputs from the shared view model
            // instead.
            Bundle arguments = new Bundle();
            viewModel.openFromList = openFromList;
            viewModel.selectedCity = city;
            // A version of 0 is treated as nothing stored. Setting it here lets CityItemFragment
            // choose between download, open and upgrade as soon as it starts observing.
            viewModel.cityDbVersion.setValue(AppPrefs.getDbCurrentVersion(city.getId()));

            Fragment cityItemFragment = new CityItemFragment();
            cityItemFragment.setArguments(arguments);

            // Committing after the state is saved throws, and the parent manager is unavailable
            // once the fragment is detached, so the transition is skipped in both cases.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                getParentFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                        .replace(R.id.fragment_container, cityItemFragment, "cities_item_fragment")
                        .addToBackStack("cities_item_fragment")
                        .commit();
            }
        } else {
            viewModel.openCity(city);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this page and CityItemFragment share one CitiesViewModel.
        ViewModelProvider provider = new ViewModelProvider(getActivity());
        viewModel = provider.get(CitiesViewModel.class);
        // The same list instance the adapter wraps, so onCityClicked indexes exactly what the
        // adapter shows.
        cities = viewModel.getCities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfigValues.logScreenView(getContext(), "cities");
        View view = inflater.inflate(R.layout.fragment_cities, container, false);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        RecyclerView listView = view.findViewById(R.id.list);

        CitiesAdapter adapter = new CitiesAdapter(cities, (v, position) -> {
            onCityClicked(v, position);
        });

        listView.setAdapter(adapter);
        // Tied to the view lifecycle, so updates stop when the view is destroyed and resume for a
        // new view.
        viewModel.updateState.observe(getViewLifecycleOwner(), state -> {
            updateDownloadState(progressBar, adapter, state);
        });

        Context context = inflater.getContext();
        float screenWidth = CityBusUtils.getScreenWidthDp(context);
        LinearLayoutManager layoutManager;
        // At 590 dp or wider the list becomes a two-column grid. GridLayoutManager extends
        // LinearLayoutManager, so one variable can hold either.
        if (screenWidth >= 590.0F) {
            layoutManager = new GridLayoutManager(context, 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(layoutManager);

        int itemSpacing = (int) context.getResources().getDimension(R.dimen.list_items_spacing);
        // The dimension is truncated to whole pixels by the cast and used as the spacing between
        // items.
        listView.addItemDecoration(new SpacingItemDecoration(context, 0, itemSpacing));

        return view;
    }

    public void onDestroyView() {
        // The snackbar is attached to this fragment's view, so it is dismissed before that view is
        // destroyed.
        if (suggestionSnackbar != null) {
            suggestionSnackbar.dismiss();
        }
        super.onDestroyView();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request made in onViewCreated. permissionsChecked is set
        // whether or not anything was granted.
        if (requestCode == 1) {
            // Either fine or coarse location is enough for a suggestion.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                viewModel.locationGranted.setValue(Boolean.TRUE);
            }
            viewModel.permissionsChecked.setValue(Boolean.TRUE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity takes its title and navigation visibility from the shared view model. This
        // page hides navigation and the detail page shows it.
        viewModel.title.setValue(R.string.activity_cities_title);
        viewModel.navigationVisible.setValue(Boolean.FALSE);
        Context context = getContext();

        // Permission is requested only when neither fine nor coarse location is granted; otherwise
        // both flags are set at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            viewModel.locationGranted.setValue(Boolean.TRUE);
            viewModel.permissionsChecked.setValue(Boolean.TRUE);
        }

        // These observers are registered after the flags may already be set. LiveData delivers the
        // current value once the view lifecycle is active, so an immediate grant still reaches
        // maybeSuggestCity.
        viewModel.locationGranted.observe(getViewLifecycleOwner(), isGranted ->
                maybeSuggestCity(view, isGranted));
        viewModel.permissionsChecked.observe(getViewLifecycleOwner(), isChecked ->
                checkActivityState(isChecked));
    }
}
