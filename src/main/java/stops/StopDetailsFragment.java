/*
 * Shows live arrivals for one stop. onCreate resolves the stop and its favourite record from the
 * data repository using the "stop_id" argument. onCreateView wires up the name, the favourite
 * toggle, swipe-to-refresh and the list, while onStart and onStop start and reset the view model's
 * load. The view model reports progress through loadingState, and onStatusChanged maps those codes
 * to a spinning status icon, the empty view, or a sorted and diffed update of StopRoutesAdapter.
 * If no stop is found, only the name and empty view are set up, so refreshLayout and adapter stay
 * null.
 */
package stops;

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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import app.common.BaseTabFragment;

import app.base.BaseDialog;

import app.core.DialogManager;
import app.core.RemoteConfigValues;

import app.widget.InsetDividerDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.networking.DefaultStopViewModel;
import ua.in.citybus.networking.StopViewModel;

public class StopDetailsFragment extends BaseTabFragment {

    private Stop stop;
    /**
     * Persisted favourite record for stop, or null when it is not a favourite; toggleFavourite
     * relies on it being non-null whenever stop.isFavourite() is true.
     */
    private FavStop favStop;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private ImageView statusIcon;
    private StopViewModel viewModel;
    /**
     * Declared generically but only ever assigned a StopRoutesAdapter, which onRouteClicked and
     * updateRoutes cast it back to.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Ends both loading indicators: the rotating status icon and the swipe-to-refresh spinner.
     */
    private void stopAnimation() {
        Animation animation = statusIcon.getAnimation();
        if (animation != null) {
            // Dropping the repeat count from infinite to zero lets the running rotation end at the
            // close of its current cycle instead of looping.
            animation.setRepeatCount(0);
        }
        // refreshLayout is null when onCreateView returned early for a missing stop.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Goes back to the stop list: a plain back press when this screen was opened from
     * "stops_fragment", otherwise a new StopsFragment centred on this stop's id and position,
     * pushed onto the back stack.
     */
    private void navigateBack(View v) {
        String parentTag = getArguments().getString("parent_tag");
        MainActivity activity = ((MainActivity) getActivity());
        if (activity == null) return;
        if (parentTag != null && parentTag.equals("stops_fragment")) {
            activity.onBackPressed();
        } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Committing a transaction after the activity saved its state throws, so navigation is
            // skipped in that window.
            if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                Bundle args = new Bundle();
                args.putLong("stop_id", stop.getId());
                args.putParcelable("position", stop.getPosition());
                Fragment stopsFragment = new StopsFragment();
                stopsFragment.setArguments(args);
                fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, stopsFragment, "stops_fragment")
                    .addToBackStack("stops_fragment")
                    .commit();
            }
        }
    }

    /**
     * Ignores pulls while a load is already running; otherwise it clears the view model and
     * reloads this stop.
     */
    private void onRefresh() {
        if (!viewModel.isLoading()) {
            viewModel.reset();
            viewModel.loadStop(stop);
        }
    }

    /**
     * Flips the favourite state in three places that must agree: the repository, favStop and the
     * stop's flag. The icon is swapped to match and a toast confirms the change.
     */
    private void toggleFavourite(View v) {
        int stringResId;
        if (stop.isFavourite()) {
            CityBusApplication.getDataRepository().removeFavStop(favStop.getId());
            logAnalyticsEvent("stops_delete", stop.getName());
            favStop = null;
            stop.setFavourite(false);
            stringResId = R.string.fav_removed;
            ((ImageView) v).setImageResource(R.drawable.ic_fav_add);
        } else {
            favStop = new FavStop(stop.getName(), stop.getId());
            CityBusApplication.getDataRepository().addFavStop(favStop);
            logAnalyticsEvent("stops_save", stop.getName());
            stop.setFavourite(true);
            stringResId = R.string.fav_added;
            ((ImageView) v).setImageResource(R.drawable.ic_fav);
        }
        Toast.makeText(getContext(), stringResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The arrival's timestamp field is the key the adapter also uses for its route-cache lookup,
     * so it identifies the route whose details dialog is opened.
     */
    private void onRouteClicked(View view, int pos) {
        StopViewModel.Arrival r = ((StopRoutesAdapter) adapter).getRoutes().get(pos);
        if (r != null) {
            openRouteDetails(view, r.timestamp);
        }
    }

    /**
     * Maps loadingState codes: 1 starts the spinner, 200 refreshes the list, 400 shows the empty
     * view, and 0 or 500 only stop the indicators; any other code is ignored.
     */
    private void onStatusChanged(Integer state) {
        switch (state) {
            case 1: // loading
                startRotation();
                break;
            case 200: // loaded
                updateRoutes();
                stopAnimation();
                break;
            // On 400 the current list rows are left in place and the empty view is drawn over
            // them.
            case 400:
                stopAnimation();
                emptyView.setVisibility(View.VISIBLE);
                break;
            case 0:
            case 500:
                stopAnimation();
                break;
            default:
        }
    }

    /**
     * Orders arrivals by ascending vehicleId; for example ids 3 and 7 give -1, so 3 comes first.
     */
    private static int compareByArrival(StopViewModel.Arrival o1, StopViewModel.Arrival o2) {
        int currentId = o1.vehicleId;
        int prevId = o2.vehicleId;
        return currentId < prevId ? -1 : (currentId == prevId ? 0: 1);
    }

    /**
     * Reveal arguments are built from the tapped row so the dialog can animate out from it;
     * DialogManager then shows dialog 70 with the route key added.
     */
    private void openRouteDetails(View v, long timestamp) {
        Bundle args = BaseDialog.createRevealArgs(v);
        args.putLong("route_id", timestamp);
        args.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().show(70, args);
    }

    /**
     * The tutorial is anchored to the status icon's parent layout.
     */
    private void showHintIfNeeded() {
        if (getActivity() == null) return;
        TutorialManager tutorialManager = ((MainActivity) getActivity()).getTutorialManager();
        if (tutorialManager.shouldShowStopsSmart()) {
            tutorialManager.showSmartStopsTutorial((ViewGroup) statusIcon.getParent());
        }
    }

    @Override
    public int getPageId() {
        return 6;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Shared-element move transitions exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Transition transition = TransitionInflater
                    .from(getContext())
                    .inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(transition);
            setSharedElementReturnTransition(transition);
        }
        long stopId = getArguments().getLong("stop_id");
        stop = CityBusApplication.getDataRepository().findStop(stopId);
        favStop = CityBusApplication.getDataRepository().findFavStop(stopId);
        // The favourite flag is derived each time from whether a favourite record exists for this
        // id.
        if (stop != null) {
            this.stop.setFavourite(this.favStop != null);
        }
        // Scoped to this fragment, so the same view model instance survives configuration changes.
        viewModel = new ViewModelProvider(this).get(DefaultStopViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RemoteConfigValues.logScreenView(getContext(), "stops_smart");
        View root = inflater.inflate(R.layout.fragment_stops_smart_native, container, false);
        statusIcon = root.findViewById(R.id.status);
        emptyView = root.findViewById(R.id.empty);
        final TextView nameTextView = root.findViewById(R.id.name);
        // Without a stop, only the message and empty view are shown, and no listeners, list or
        // loadingState observer are attached.
        if (stop == null) {
            nameTextView.setText(getString(R.string.stops_no_data));
            emptyView.setVisibility(View.VISIBLE);
            return root;
        }
        nameTextView.setText(stop.getName());
        nameTextView.setOnClickListener(v -> navigateBack(v));

        refreshLayout = root.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorMain);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        final ImageView favToggle = root.findViewById(R.id.add_favourite);
        favToggle.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        favToggle.setOnClickListener(v -> toggleFavourite(v));

        // The list starts empty; rows arrive only through updateRoutes after a 200 state.
        adapter = new StopRoutesAdapter(stop.getId(), Collections.emptyList(), (view, pos) -> onRouteClicked(view, pos));
        LinearLayoutManager lManager = new LinearLayoutManager(getContext());
        lManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView rv = root.findViewById(R.id.list);
        rv.setLayoutManager(lManager);
        rv.setAdapter(adapter);

        int dividerInset = (int) rv.getResources().getDimension(R.dimen.list_items_divider_indent);
        rv.addItemDecoration(new InsetDividerDecoration(rv.getContext(), 0, dividerInset));

        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed while
        // the view model lives on.
        viewModel.loadingState.observe(getViewLifecycleOwner(), state -> onStatusChanged(state));

        showHintIfNeeded();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each return to the foreground triggers a fresh load.
        viewModel.loadStop(stop);
    }

    @Override
    public void onStop() {
        // Resetting on stop clears the view model's state before the next onStart reloads.
        viewModel.reset();
        super.onStop();
    }

    public void logAnalyticsEvent(String event, String param) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, param);
        FirebaseAnalytics
                .getInstance(getContext())
                .logEvent(event, bundle);
    }


    public void updateRoutes() {
        // This is the view model's own list, so the sort below reorders it in place.
        List<StopViewModel.Arrival> filteredRoutes = viewModel.items;

        emptyView.setVisibility(filteredRoutes.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        Collections.sort(filteredRoutes, (o1, o2) -> compareByArrival(o1, o2));
        final StopRoutesAdapter adapter = ((StopRoutesAdapter) this.adapter);
        StopRoutesAdapter.RouteDiffCallback diffCallback = new StopRoutesAdapter.RouteDiffCallback(
                adapter.getRoutes(),
                filteredRoutes
        );
        // The diff must be computed while the adapter still holds the old list; setRoutes comes
        // next so the dispatched notifications bind against the new rows.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        adapter.setRoutes(filteredRoutes);

        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * Spins the status icon half a turn every 500 ms around its centre, linearly and without end,
     * until stopAnimation lowers the repeat count.
     */
    public void startRotation() {
        RotateAnimation rotate = new RotateAnimation(
                0, 180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setDuration(500);
        rotate.setInterpolator(new LinearInterpolator());
        // Clearing first replaces any rotation still running from an earlier loading state.
        statusIcon.clearAnimation();
        statusIcon.startAnimation(rotate);
    }
}
