/*
 * Shows the vehicles heading to one stop, soonest first. onCreate finds the stop and its favourite
 * record from the "stop_id" argument and hands the stop to StopsViewModel. onCreateView builds the
 * views that the handlers below rely on and observes the view model's status. Status 1 spins the
 * status icon, 200 rebuilds the list from the view model's route schedules and vehicles, 400 shows
 * the empty view, and 0 or 500 only stop the spinning. The screen also toggles the favourite, goes
 * back to StopsFragment, and opens a route dialog when a row is tapped.
 */
package stops;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.BaseTabFragment;

import app.base.BaseDialog;
import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RemoteConfigValues;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.ArrivalPredictor;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Schedule;
import ua.in.citybus.model.Stop;

import app.widget.InsetDividerDecoration;

public class SmartStopsFragment extends BaseTabFragment {
    /**
     * Set in onCreate and then read by every handler and by onCreateView, which dereference it
     * without checks.
     */
    private Stop stop;
    /**
     * Null whenever the stop is not a favourite; toggleFavourite keeps it in step with
     * stop.isFavourite() because removal needs its id.
     */
    private FavStop favStop;
    private ImageView statusIcon;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private StopsViewModel viewModel;
    /**
     * Declared with the general adapter type but always holds the StopsAdapter made in
     * onCreateView, which onStopClicked and updateNearbyList cast to.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Builds the reveal arguments from the tapped row, adds the route id and the neutral-button
     * flag, and asks DialogManager for dialog 70.
     */
    private void openRouteDetails(View view, long routeId) {
        Bundle extras = BaseDialog.createRevealArgs(view);
        extras.putLong("route_id", routeId);
        extras.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().show(70, extras);
    }

    /**
     * Needs the host to be a MainActivity, and anchors the tutorial on the status icon's parent,
     * so it must run after statusIcon is found.
     */
    private void showShowcaseHint() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TutorialManager showcase = ((MainActivity) activity).getTutorialManager();
        if (showcase.shouldShowStopsSmart()) {
            showcase.showSmartStopsTutorial((ViewGroup) statusIcon.getParent());
        }
    }

    /**
     * A repeat count of 0 lets the running half-turn finish its current cycle and then stop,
     * rather than cutting the icon off mid-rotation.
     */
    private void stopRefreshAnimation() {
        Animation animation = statusIcon.getAnimation();
        if (animation != null) {
            animation.setRepeatCount(0);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Tapping the stop name ends up here. If this screen was opened from "stops_fragment", a plain
     * back press returns there. Otherwise a new StopsFragment for the same stop id and position
     * replaces the container and is put on the back stack.
     */
    private void onBackClicked(View view) {
        String parentFragmentTag = getArguments().getString("parent_tag");
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (parentFragmentTag != null && parentFragmentTag.equals("stops_fragment")) {
            activity.onBackPressed();
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Committing a transaction after the state is saved throws IllegalStateException, so
            // the tap is ignored instead.
            if (fm == null || fm.isStateSaved()) {
                return;
            }

            Bundle arguments = new Bundle();
            arguments.putLong("stop_id", stop.getId());
            arguments.putParcelable("position", stop.getPosition());

            Fragment fragment = new StopsFragment();
            fragment.setArguments(arguments);
            fm.beginTransaction().replace(R.id.fragment_container, fragment, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
        }
    }

    /**
     * Receives the close button and hides its parent, then turns the preference off so
     * onCreateView does not show the hint again.
     */
    private static void hideHint(View hint) {
        ((ViewGroup) hint.getParent()).setVisibility(View.GONE);
        AppPrefs.setStopsSmartHintEnabled(false);
    }

    /**
     * Swipes during a load are ignored. Otherwise any earlier load is cancelled before a new one
     * starts, and the spinner is cleared by stopRefreshAnimation when the next final status
     * arrives.
     */
    private void onRefresh() {
        if (viewModel.isLoading()) {
            return;
        }
        viewModel.cancelLoading();
        viewModel.load();
    }

    /**
     * stop.isFavourite() decides the direction. Removal deletes by favStop's id, adding creates
     * and stores a new FavStop, and both log an analytics event with the stop name. The view must
     * be the add_favourite ImageView, since its icon is swapped here.
     */
    private void toggleFavourite(View view) {
        if (stop.isFavourite()) {
            CityBusApplication.getDataRepository().removeFavStop(favStop.getId());
            logEvent("stops_delete", stop.getName());
            favStop = null;
            stop.setFavourite(false);
            ((ImageView) view).setImageResource(R.drawable.ic_fav_add);
            Toast.makeText(getContext(), R.string.fav_removed, Toast.LENGTH_SHORT).show();
        } else {
            favStop = new FavStop(stop.getName(), stop.getId());
            CityBusApplication.getDataRepository().addFavStop(favStop);
            logEvent("stops_save", stop.getName());
            stop.setFavourite(true);
            ((ImageView) view).setImageResource(R.drawable.ic_fav);
            Toast.makeText(getContext(), R.string.fav_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The position comes from StopsAdapter's click handler, which has already dropped NO_POSITION
     * taps.
     */
    private void onStopClicked(View view, int position) {
        Arrival arrival = ((StopsAdapter) adapter).getStops().get(position);
        if (arrival != null) {
            openRouteDetails(view, arrival.getTrip().getRoute().getId());
        }
    }

    /**
     * Status values other than the five listed are ignored.
     */
    private void onStatusChanged(Integer status) {
        switch (status) {
            case 1:
                startRotation();
                break;

            case 200:
                updateNearbyList();
                stopRefreshAnimation();
                break;

            // The list keeps whatever rows it already shows; only the empty view is made visible.
            case 400:
                stopRefreshAnimation();
                emptyView.setVisibility(View.VISIBLE);
                break;

            case 0:
            case 500:
                stopRefreshAnimation();
                break;

        }
    }

    /**
     * Sorts by minutes ascending and breaks ties by distance left. For example, (3, 800) comes
     * before (3, 1200), which comes before (4, 100).
     */
    private static int compareStops(Arrival arrival1, Arrival arrival2) {
        int time1 = arrival1.getMinutes();
        int time2 = arrival2.getMinutes();

        if (time1 < time2) {
            return -1;
        }

        if (time1 > time2) {
            return 1;
        }

        // Equal minutes and equal distances give 0, and Collections.sort is stable, so such
        // vehicles keep the order in which the map yielded them.
        return Double.compare(arrival1.getDistanceLeft(), arrival2.getDistanceLeft());
    }

    /**
     * Builds a fresh list of arrivals from the view model's vehicles and route schedules, then
     * swaps it into the adapter with animated row changes.
     */
    private void updateNearbyList() {
        LongSparseArray<Schedule> schedule = viewModel.getRouteArrivals();
        ArrayMap<Long, ArrivalPredictor> vehicles = viewModel.getVehicles();
        List<Arrival> nearbyList = new ArrayList<>();

        for (ArrivalPredictor predictor : vehicles.values()) {
            // Filter too old data first:
            long elapsed = CityBusUtils.currentServerTime() - predictor.getLastTime();
            // For example, a lag of 219999 keeps the vehicle and 220000 drops it. Vehicles with no
            // route are dropped as well.
            if (elapsed >= 220000L || predictor.getRoute() == null) {
                continue;
            }

            long routeId = predictor.getRoute().getId();
            // Schedules are keyed by route id, so a vehicle on a route with no schedule for this
            // stop is skipped.
            Schedule routeSchedule = schedule.get(routeId);

            if (routeSchedule == null) {
                continue;
            }

            Arrival arrival = new Arrival(predictor, routeSchedule);
            // A vehicle is listed only if its minutes are not negative and it is not standing at
            // the start of its direction: a speed below 4 and a distance left within 50 of the
            // stop's distance from the start.
            boolean arrived = arrival.getMinutes() < 0;
            boolean standingAtStart = predictor.getSpeed() < 4 && Math.abs(routeSchedule.getDistance() - arrival.getDistanceLeft()) < 50;

            // For example, with a schedule distance of 1000, a vehicle at speed 2 and 970 left
            // differs by 30 and is dropped, while the same vehicle at speed 5 is kept.
            if (!arrived && !standingAtStart) {
                nearbyList.add(arrival);
            }
        }

        // INVISIBLE rather than GONE keeps the empty view's space in the layout while rows are
        // shown.
        emptyView.setVisibility(nearbyList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        Collections.sort(nearbyList, SmartStopsFragment::compareStops);

        StopsAdapter nearbyAdapter = (StopsAdapter) adapter;
        // The diff must be computed against the adapter's current list before setStops replaces
        // it. Swapping first would compare the new list with itself and report no changes.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new StopsAdapter.StopsDiffCallback(nearbyAdapter.getStops(), nearbyList));
        nearbyAdapter.setStops(nearbyList);
        result.dispatchUpdatesTo(nearbyAdapter);
    }

    /**
     * Turns the icon half a turn about its centre every 500 ms, without end, until
     * stopRefreshAnimation drops the repeat count. Clearing first makes a repeated status 1
     * restart the spin instead of layering a second animation.
     */
    public void startRotation() {
        RotateAnimation rotate = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);

        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());

        statusIcon.clearAnimation();
        statusIcon.startAnimation(rotate);
    }

    @Override
    public int getPageId() {
        return 6;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared element transitions exist only from Lollipop on, so older devices open this
        // screen without the move animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(getContext())
                    .inflateTransition(android.R.transition.move);

            setSharedElementEnterTransition(transition);
            setSharedElementReturnTransition(transition);
        }

        // Arguments must carry "stop_id". The stop found for it is used below without a null
        // check.
        long stopId = getArguments().getLong("stop_id");

        stop = CityBusApplication.getDataRepository().findStop(stopId);
        favStop = CityBusApplication.getDataRepository().findFavStop(stopId);
        // The favourite flag is derived from whether a FavStop record exists for this stop id.
        stop.setFavourite(favStop != null);

        // The provider is scoped to this fragment, so the same StopsViewModel is returned across
        // view recreation, and the stop is set again on each onCreate.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(StopsViewModel.class);
        viewModel.setStop(stop);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfigValues.logScreenView(getContext(), "stops_smart");

        final View view = inflater.inflate(R.layout.fragment_stops_smart, container, false);
        final RecyclerView list = view.findViewById(R.id.list);

        TextView name = view.findViewById(R.id.name);
        name.setText(stop.getName());
        // Tapping the stop name acts as back navigation through onBackClicked.
        name.setOnClickListener(this::onBackClicked);

        statusIcon = view.findViewById(R.id.status);
        emptyView = view.findViewById(R.id.empty);

        // The hint and its close button are wired only while the preference is on; hideHint turns
        // it off for good.
        if (AppPrefs.isStopsSmartHintEnabled()) {
            view.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.hint_close).setOnClickListener(SmartStopsFragment::hideHint);
        }

        refreshLayout = view.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorMain);
        refreshLayout.setOnRefreshListener(this::onRefresh);

        ImageView addFavourite = view.findViewById(R.id.add_favourite);
        addFavourite.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        addFavourite.setOnClickListener(this::toggleFavourite);

        // Starts from an empty list, so the first status 200 diff reports every arrival as an
        // insert.
        adapter = new StopsAdapter(Collections.emptyList(), this::onStopClicked);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        list.setAdapter(adapter);

        // The divider is inset by this dimension, with no inset on the other side.
        final int indent = (int) list.getResources().getDimension(R.dimen.list_items_divider_indent);
        list.addItemDecoration(new InsetDividerDecoration(list.getContext(), 0, indent));

        // Observed with the view's lifecycle, so status changes reach only views from this
        // onCreateView and stop when they are destroyed.
        viewModel.status.observe(getViewLifecycleOwner(), this::onStatusChanged);
        // Runs last because the tutorial anchors on statusIcon's parent, set above.
        showShowcaseHint();

        return view;
    }

    /**
     * Sends a Firebase Analytics event with the stop name as the item name parameter.
     */
    public void logEvent(String event, String name) {
        Bundle itemData = new Bundle();
        itemData.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent(event, itemData);
    }
}
