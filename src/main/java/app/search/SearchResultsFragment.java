/*
 * Shows the results of a route search between positions A and B. On first creation it copies the
 * positions and names from the arguments into a fragment-scoped RouteSearchViewModel, resolves any
 * missing names, logs the search and starts loadRoutes. The view then observes the two names,
 * routesLoaded and routesResult to fill the header, switch between progress, not-found panel and
 * list, and feed the adapter. Row clicks open a route dialog through DialogManager, flip an
 * itinerary's enabled flag, or show RouteMapFragment. The floating button saves the enabled
 * itineraries' route ids and switches MainActivity to another page. The host activity is assumed
 * to be MainActivity.
 */
package app.search;

import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.base.BaseDialog;
import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RemoteConfigValues;
import app.common.BaseTabFragment;
import app.widget.InsetDividerDecoration;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.Route;

/**
 * Results screen for a search between positions A and B. Its page id is 4.
 */
public class SearchResultsFragment extends BaseTabFragment {

    /**
     * Assigned in onCreateView and used by the scroll listener, the loading state and the
     * tutorial, so those must run only after the view exists.
     */
    private FloatingActionButton fab;
    /**
     * Scoped to this fragment, so it lives as long as the fragment and keeps its state across
     * recreation of the fragment's view.
     */
    private RouteSearchViewModel viewModel;

    @Override
    public int getPageId() {
        return 4;
    }

    /**
     * The adapter takes the list as is. Before an adapter is attached there is nothing to update.
     */
    private static void updateAdapter(RecyclerView recyclerView, List<Itinerary> items) {
        // The cast relies on setupRecyclerView having installed a SearchResultsAdapter.
        SearchResultsAdapter adapter = (SearchResultsAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    private void logSearchEvent(LatLng from, LatLng to) {
        Bundle bundle = new Bundle();
        // The search is described by its origin and destination coordinates only.
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, null);
        // %f uses the default locale, so in locales with a decimal comma the two numbers also
        // contain commas, e.g. "50,000000,36,000000".
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, String.format(Locale.getDefault(), "%f,%f", from.latitude, from.longitude));
        bundle.putString(FirebaseAnalytics.Param.DESTINATION, String.format(Locale.getDefault(), "%f,%f", to.latitude, to.longitude));
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    private void showFabShowcase() {
        if (getActivity() == null) {
            return;
        }
        // The host must be MainActivity for this cast.
        TutorialManager tutor = ((MainActivity) getActivity()).getTutorialManager();
        if (tutor.shouldShowSearchList()) {
            tutor.showSearchListTutorial(fab);
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager;
        // Screens at least 590dp wide show results in two columns.
        if (CityBusUtils.getScreenWidthDp(getContext()) >= 590) {
            // GridLayoutManager extends LinearLayoutManager, so one variable holds either. For
            // example, 600dp gives two columns and 400dp gives a single list.
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        float dividerInset = recyclerView.getResources().getDimension(R.dimen.list_items_divider_indent);
        // The constructor takes endInset before startInset, so the divider is indented on the
        // start side and reaches the end padding.
        recyclerView.addItemDecoration(new InsetDividerDecoration(recyclerView.getContext(),
                0, (int) dividerInset));
        // The list may still be null here before loading. Later results arrive through
        // updateAdapter.
        recyclerView.setAdapter(new SearchResultsAdapter(viewModel.routesResult.getValue(), this::onRouteClick));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                // Only the scroll direction matters, and a dy of zero changes nothing.
                if (dy > 0) {
                    // The isShown checks avoid repeating hide or show on every scroll event of a
                    // continued scroll.
                    if (fab.isShown()) {
                        fab.hide();
                    }
                } else if (dy < 0) {
                    if (!fab.isShown()) {
                        fab.show();
                    }
                }
            }
        });
    }

    private void onRouteClick(final View view, final int position, final Itinerary item) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Clicks that arrive after the fragment is detached are ignored.
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }
        switch (id) {
            // All three badge ids share one branch. badge_b selects route B, and the others select
            // route A.
            case R.id.badge: {
                // fall through
            }
            case R.id.badge_a: {
                // fall through
            }
            case R.id.badge_b: {
                // The reveal arguments come from the clicked badge, so the dialog opens from that
                // view.
                Bundle args = BaseDialog.createRevealArgs(view);
                Route route = (id == R.id.badge_b ? item.getRouteB() : item.getRouteA());
                args.putLong("route_id", route.getId());
                DialogManager.getInstance().show(70, args);
                return;
            }
            // This only flips the item's flag. saveCheckedRoutes reads it later.
            case R.id.check: {
                // No row is rebound here, because the CheckBox already shows the new state.
                item.setEnabled(((CheckBox) view).isChecked());
                return;
            }
            // Any other view, such as the row root, opens the map with the itinerary and both end
            // positions.
            default: {
                RouteMapFragment fragment = new RouteMapFragment();
                Bundle args = BaseDialog.createRevealArgs(view);
                args.putParcelable("route_found", item);
                args.putParcelable("position_a", viewModel.positionA.getValue());
                args.putParcelable("position_b", viewModel.positionB.getValue());
                fragment.setArguments(args);
                fragment.show(getParentFragmentManager(), "routes_map_dialog");
            }
        }
    }

    private void onFabClick(View view) {
        // Also reached when the list is empty, in which case saveCheckedRoutes saves an empty
        // list.
        saveCheckedRoutes();
    }

    private void onBackClick(View view) {
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }
        // Returns to the screen that opened the search.
        getParentFragmentManager().popBackStack();
    }

    private static void setAddress(TextView addressView, String address) {
        // A null name leaves the previous text, e.g. until resolveStopName delivers one.
        if (address != null) {
            addressView.setText(address);
        }
    }

    /**
     * A true value hides the progress bar, and only then can the not-found panel appear, when the
     * list is empty.
     */
    private void updateLoadingState(View progress, ViewGroup notFound, RecyclerView recyclerView, Boolean loaded) {
        // routesResult is read at the moment routesLoaded changes, so the panels reflect the list
        // as it is at that time.
        List<Itinerary> foundRoutes = viewModel.routesResult.getValue();
        final boolean hasItems = foundRoutes != null && foundRoutes.size() > 0;
        progress.setVisibility(loaded ? View.GONE : View.VISIBLE);
        // Loaded and empty shows the not-found panel. Not loaded shows the progress bar only. Any
        // items show the list whatever the loaded value is.
        notFound.setVisibility(!hasItems && loaded ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        if (hasItems) {
            // A circular reveal needs API 21 and a view attached to a window; otherwise the button
            // is shown without the animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fab.isAttachedToWindow()) {
                fab.setVisibility(View.VISIBLE);
                // The cast applies before the division. For a 56×56 button, the hypotenuse 79.2
                // becomes 79, then 39.
                final int finalRadius = (int) Math.hypot(fab.getWidth(), fab.getHeight()) / 2;
                // The reveal grows from the button's centre, from a radius of 0.
                final int cx = fab.getWidth() / 2;
                final int cy = fab.getHeight() / 2;
                Animator reveal = ViewAnimationUtils.createCircularReveal(fab, cx, cy, 0, finalRadius);
                reveal.setDuration(600);
                reveal.start();
            } else {
                fab.show();
            }
        } else {
            // With no items the button is hidden, so there is nothing to save.
            fab.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transitions are set only on API 21 and above. Older versions use the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionInflater inflater = TransitionInflater.from(getContext());
            Transition transition = inflater.inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(transition);
            setSharedElementReturnTransition(transition);
            // When another screen replaces this one, it slides out toward the top.
            setExitTransition(new Slide(Gravity.TOP));
            setAllowEnterTransitionOverlap(true);
        }
        viewModel = new ViewModelProvider(this).get(RouteSearchViewModel.class);
        // Arguments are read only on first creation, and "position_a"/"position_b" must be
        // present. After recreation the view model keeps its state, so the search is not logged or
        // loaded again.
        if (savedInstanceState == null) {
            final Bundle args = getArguments();
            LatLng fromLatLng = args.getParcelable("position_a");
            LatLng toLatLng = args.getParcelable("position_b");
            viewModel.positionA.setValue(fromLatLng);
            viewModel.positionB.setValue(toLatLng);
            String fromName = args.getString("address_a");
            String toName = args.getString("address_b");
            // When no name is passed, one is resolved from the coordinates. Index 0 is for A and 1
            // is for B.
            if (TextUtils.isEmpty(fromName)) {
                viewModel.resolveStopName(fromLatLng, 0);
            } else {
                viewModel.nameA.setValue(fromName);
            }
            if (TextUtils.isEmpty(toName)) {
                viewModel.resolveStopName(toLatLng, 1);
            } else {
                viewModel.nameB.setValue(toName);
            }
            // Logged only on first creation, so rotating the screen does not log a second search.
            logSearchEvent(fromLatLng, toLatLng);
            viewModel.loadRoutes();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged on every view creation, including recreation, unlike the search event.
        RemoteConfigValues.logScreenView(getContext(), "search_results");
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        TextView addressA = view.findViewById(R.id.search_address_a);
        TextView addressB = view.findViewById(R.id.search_address_b);
        View progressBar = view.findViewById(R.id.search_progressbar);
        ViewGroup notFound = view.findViewById(R.id.search_not_found);
        fab = view.findViewById(R.id.search_fab);
        fab.setOnClickListener(this::onFabClick);
        RecyclerView recyclerView = view.findViewById(R.id.search_recycler);
        // Needs viewModel, which onCreate has already set before onCreateView runs.
        setupRecyclerView(recyclerView);
        Button back = view.findViewById(R.id.search_back);
        back.setOnClickListener(this::onBackClick);
        // Observers are tied to the view lifecycle so they are dropped when the view is destroyed
        // while the fragment survives.
        viewModel.nameA.observe(getViewLifecycleOwner(), address -> setAddress(addressA, address));
        viewModel.nameB.observe(getViewLifecycleOwner(), address -> setAddress(addressB, address));
        viewModel.routesLoaded.observe(getViewLifecycleOwner(), loaded -> updateLoadingState(progressBar, notFound, recyclerView, loaded));
        viewModel.routesResult.observe(getViewLifecycleOwner(), result -> updateAdapter(recyclerView, result));
        // Runs after fab is found, because the tutorial anchors to it.
        showFabShowcase();
        return view;
    }

    /**
     * Only enabled itineraries contribute, and route B only for double routes. The set drops
     * duplicates, e.g. enabled items [5] and [5,7] save {5,7}.
     */
    public void saveCheckedRoutes() {
        Set<Long> checkedIds = new HashSet<>();
        List<Itinerary> items = viewModel.routesResult.getValue();
        // Before any results arrive, nothing is saved and the page does not change.
        if (items == null) {
            return;
        }
        for (Itinerary item : items) {
            if (item.isEnabled()) {
                checkedIds.add(item.getRouteA().getId());
                if (item.isDoubleRoute()) {
                    checkedIds.add(item.getRouteB().getId());
                }
            }
        }
        // The list's order follows the HashSet's iteration order, which is not the order of the
        // results.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(checkedIds));
        // Without an activity the routes are still saved, but no navigation happens. Otherwise the
        // host must be MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).navigateToPage(1);
        }
    }

}
