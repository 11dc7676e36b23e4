/*
 * Lets the user choose two points, A and B, by tapping the map, dragging markers, picking a stop,
 * using the current location or typing an address, and then opens route results between them.
 * Typed text goes through a debounced Rx pipeline that merges local stop matches with Places
 * address predictions, and a chosen row is resolved to coordinates and written through setPoint.
 * The view model's LiveData (positions, addresses, camera position, search radius) is the shared
 * state, and observers registered in onCreateView and onMapReady redraw the input text, the A/B
 * markers and their radius circles from it. Stop markers are reloaded for the visible area each
 * time the camera goes idle.
 */
package app.search;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import app.common.BaseTabFragment;
import io.reactivex.disposables.CompositeDisposable;

import androidx.collection.LongSparseArray;

import app.base.BaseDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import androidx.core.content.ContextCompat;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.Stop;
import ua.in.citybus.views.MapScaleView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.core.CityBusUtils;
import app.core.BusRepository;
import app.core.AppPrefs;
import app.core.RemoteConfigValues;
import app.core.MapMarkerIcon;

/**
 * Acts as its own click listener for every button in the layout, as the map-ready callback, and as
 * the dismiss listener of the search settings dialog, so it can refresh the radius circles.
 */
public class SearchFragment extends BaseTabFragment implements OnMapReadyCallback, View.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * One row of the autocomplete dropdown. The type decides which fields are filled: PLACE rows
	 * carry a placeId and get their position only after a details fetch, STOP rows carry a
	 * position from the start, and ADDRESS_SEARCH rows carry neither.
	 */
	private static class Prediction {
		static final int STOP = 1;
		static final int PLACE = 2;
		static final int ADDRESS_SEARCH = 3;
		final int type;
		final String name;
		final String description;
		/**
		 * Not final because attachPlaceLatLng fills it in for PLACE rows once the place details
		 * arrive.
		 */
		LatLng position;
		String placeId;

		Prediction(String placeId, String primaryText, String secondaryText) {
			type = PLACE;
			this.placeId = placeId;
			name = primaryText;
			description = secondaryText;
		}

		Prediction(Long stopId, String primaryText, String secondaryText, LatLng position) {
			type = STOP;
			name = primaryText;
			description = secondaryText;
			this.position = position;
		}

		/**
		 * For this row the primary text is a fixed label and the secondary text holds the typed
		 * query.
		 */
		Prediction(String primaryText, String secondaryText) {
			type = ADDRESS_SEARCH;
			name = primaryText;
			description = secondaryText;
		}

		/**
		 * AutoCompleteTextView writes this string into the field when a row is chosen, so the
		 * address-search row leaves the typed query in the field instead of its label.
		 */
		@Override public String toString() {
			if (type == ADDRESS_SEARCH) return description;
			return name;
		}
	}

	/**
	 * Renders each prediction as a name line plus an optional location line, from the layout given
	 * as textViewResourceId.
	 */
	private static class PredictionAdapter extends ArrayAdapter<Prediction> {
		private Context context;
		private int resource;
		private List<Prediction> items;

		PredictionAdapter(Context context, int textViewResourceId, List<Prediction> addresses) {
			super(context, textViewResourceId, addresses);
			this.context = context;
			resource = textViewResourceId;
			items = addresses;
		}

		@Override public View getView(int pos, View view, ViewGroup parent) {
			// Inflates only when there is no recycled row to reuse; a recycled row keeps the same
			// two child views and just gets new text.
			if (view == null)
				view = LayoutInflater.from(context).inflate(resource, parent, false);

			TextView name = view.findViewById(R.id.name);
			TextView location = view.findViewById(R.id.location);

			Prediction prediction = items.get(pos);
			name.setText(prediction.name);
			// The address-search row's label is shown disabled, which sets it apart from the real
			// matches.
			name.setEnabled(prediction.type != Prediction.ADDRESS_SEARCH);

			// The description is hidden when it is empty and for address-search rows, where it
			// holds the query rather than a location. For example, a stop row shows its name above
			// the stop label.
			boolean withLocation = !TextUtils.isEmpty(prediction.description) && prediction.type != Prediction.ADDRESS_SEARCH;
			location.setText(withLocation ? prediction.description : "");
			location.setVisibility(withLocation ? View.VISIBLE : View.GONE);
			return view;
		}
	}

	/**
	 * One endpoint of the search: a draggable labelled marker plus a translucent circle of the
	 * search radius around it. Both map objects are created on the first show, then moved, and are
	 * removed together.
	 */
	private static class MarkerHolder {
		BitmapDescriptor icon;
		Marker marker;
		Circle circle;
		/**
		 * Starts from the saved preference; later values come from viewModel.searchRadius through
		 * setRadius.
		 */
		int radius = AppPrefs.getSearchRadius();
		int colorRes;

		MarkerHolder(int color) {
			colorRes = color;
		}

		public void remove() {
			if (marker != null) {
				marker.remove();
				marker = null;
			}
			if (circle != null) {
				circle.remove();
				circle = null;
			}
		}

		void updateCircle(GoogleMap map) {
			if (circle != null) {
				circle.setRadius(radius);
				// the circle is shown only when the map is zoomed in enough for its radius
				double minVisibleZoom = 14.2 - Math.log(radius / 100f) / Math.log(2);
				circle.setVisible(map.getCameraPosition().zoom > minVisibleZoom);
			}
		}

		void show(LatLng position, GoogleMap map, Context context) {
			// The position observers can fire before the map is ready, so a missing map, context
			// or position makes this a no-op.
			if (position == null || map == null || context == null) return;

			if (marker == null)
				marker = map.addMarker(new MarkerOptions().position(position).draggable(true).anchor(.5f, .5f).icon(icon).zIndex(1f));
			else
				marker.setPosition(position);

			if (circle == null) {
				int markerColor = ContextCompat.getColor(context, colorRes);
				// Alpha 64 of 255 gives a fill of about a quarter opacity in the marker's colour;
				// with stroke width 0 no outline is drawn.
				int fillColor = androidx.core.graphics.ColorUtils.setAlphaComponent(markerColor, 64);
				CircleOptions opts = new CircleOptions().center(position).radius(radius).strokeWidth(0f).strokeColor(markerColor).fillColor(fillColor);
				circle = map.addCircle(opts);
			} else
				circle.setCenter(position);

			// Visibility is recomputed for the current zoom both after creating the circle and
			// after moving it.
			updateCircle(map);
		}

		void setRadius(int radius, GoogleMap map) {
			this.radius = radius;
			updateCircle(map);
		}
	}

	/**
	 * The two endpoints use different colours; their icons are assigned in onMapReady.
	 */
	private final MarkerHolder markerA = new MarkerHolder(R.color.markerColor1);
	private final MarkerHolder markerB = new MarkerHolder(R.color.markerColor2);
	private LocationSearchViewModel viewModel;
	private GoogleMap map;
	private MapScaleView scaleView;
	private BitmapDescriptor stopIcon;
	private PlacesClient placesClient;
	/**
	 * Set from the current city in onCreate and used to restrict the Places predictions to that
	 * area.
	 */
	private RectangularBounds bounds;

	private View headerView;
	private View footerView;
	private View locationContainer;

	/**
	 * Holds every Rx subscription of the current view; onDestroyView clears it.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Stop markers on the map, keyed by stop id; updateStopMarkers replaces the whole array after
	 * each reload.
	 */
	private LongSparseArray<Marker> stopMarkers = new LongSparseArray<>();

	// --------------------------------
	// A-B inputs panel
	// --------------------------------

	private void showDefaultStops() {
		// Runs only while the fragment still has an activity and a view, and only when the
		// tutorial manager wants the search start tutorial.
		if (getActivity() == null || getView() == null) return;
		MainActivity activity = (MainActivity) getActivity();
		TutorialManager showcase = activity.getTutorialManager();
		if (!showcase.shouldShowSearchStart()) return;

		BusRepository db = CityBusApplication.getDataRepository();
		// Takes the stop ids of the first selected route in direction 1 and places A and B at one
		// third and two thirds of the way along. With 9 stops these are indexes 3 and 6; with 1
		// stop both are index 0. An empty list would make get throw.
		ArrayList<Long> pointIds = db.findFirstRoute(CityBusApplication.getInstance().getSelectedRoutes()).getStopIdsByDirection((byte) 1);
		Stop stopA = db.findStop(pointIds.get(pointIds.size() / 3));
		// A null address makes setPoint ask the view model to resolve the address from the
		// coordinates.
		setPoint(0, stopA.getPosition(), null);

		Stop stopB = db.findStop(pointIds.get(pointIds.size() * 2 / 3));
		setPoint(1, stopB.getPosition(), null);

		showcase.showSearchTutorial(getView().findViewById(R.id.search_panel), this);
	}

	private void swapAddresses() {
		// Acts only when both markers are on the map. It swaps the view model values, and the
		// observers then move the markers and rewrite both fields.
		if (markerA.marker == null || markerB.marker == null) return;
		LatLng position = viewModel.positionA.getValue();
		String address = viewModel.addressA.getValue();
		viewModel.addressA.setValue(viewModel.addressB.getValue());
		viewModel.positionA.setValue(viewModel.positionB.getValue());
		viewModel.addressB.setValue(address);
		viewModel.positionB.setValue(position);
	}

	private void bindTextSearch(final AutoCompleteTextView addressInput) {
		// The text waits 1 s after the last keystroke, then the filter drops unneeded queries, the
		// search runs on the io scheduler, and the results come back on the main thread. retry()
		// resubscribes to the text changes after any error, so the field keeps searching.
		Observable<List<Prediction>> observable = com.jakewharton.rxbinding2.widget.RxTextView.textChanges(addressInput)
			.debounce(1000, TimeUnit.MILLISECONDS)
			.map(CharSequence::toString)
			.filter(query -> shouldSearch(addressInput, query))
			.observeOn(Schedulers.io())
			.flatMap(query -> searchPredictions(query))
			.observeOn(AndroidSchedulers.mainThread())
			.retry();
		disposables.add(observable
			.subscribe(list -> showPredictions(addressInput, list),
				exception -> onPredictionError(addressInput, exception)));
	}

	private void bindItemClicks(final AutoCompleteTextView addressInput) {
		// Maps the click to the clicked row, fetches place details on the io scheduler when the
		// row needs them, and hands the result back on the main thread.
		Observable<Prediction> observable = com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView.itemClickEvents(addressInput)
			.map(event -> getSelectedItem(addressInput, event))
			.observeOn(Schedulers.io())
			.flatMap(selectedPrediction -> fetchPlaceDetails(selectedPrediction))
			.observeOn(AndroidSchedulers.mainThread());
		disposables.add(observable
			.subscribe(selectedPrediction -> onPredictionSelected(addressInput, selectedPrediction),
				exception -> {
					onPlaceError(exception);
					// The error ended the stream: the field listens again for its next choice.
					bindItemClicks(addressInput);
				}));
	}

	private boolean shouldSearch(AutoCompleteTextView addressInput, String query) {
		// The A or B address in the view model is picked by the id of the field.
		String currentAddress = (addressInput.getId() == R.id.search_address_a ? viewModel.addressA : viewModel.addressB).getValue();

		// When the field holds exactly the stored address, the text was written by
		// setTextIfChanged and not typed, so it is not searched again.
		if (addressInput.getText().toString().equals(currentAddress))
			return false;

		// At least 4 characters are needed: "abc" is skipped and "abcd" is searched.
		return query.length() >= 4;
	}

	/**
	 * Local stop matches are always included; Places predictions are added only when activeSessionToken
	 * is set. In the merged list stops come first and places after.
	 */
	private Observable<List<Prediction>> searchPredictions(String query) throws InterruptedException, ExecutionException {
		// The local stop query runs on the calling io thread before any Places request is built.
		BusRepository db = CityBusApplication.getDataRepository();
		Observable<List<Stop>> stopsObservable = Observable.just(db.searchStops(query));
		Observable<List<Prediction>> predictionsObservable = stopsObservable.map(list -> buildStopList(query, list));
		if (viewModel.activeSessionToken == null)
			return predictionsObservable;

		FindAutocompletePredictionsRequest predictionRequest = buildPredictionRequest(query);
		// Tasks.await blocks the io thread until Places answers; a failed task throws
		// ExecutionException out of flatMap, and the retry in bindTextSearch catches it.
		Task<FindAutocompletePredictionsResponse> predictionTask = placesClient.findAutocompletePredictions(predictionRequest);
		Observable<List<Prediction>> placesPredictionsObservable =
			Observable.just(Tasks.await(predictionTask))
				.map(SearchFragment::toPredictions);
		// Each side emits a single list, so zip produces one merged list with the stops first.
		return Observable.zip(predictionsObservable, placesPredictionsObservable, SearchFragment::mergePredictions);
	}

	private static Prediction getSelectedItem(AutoCompleteTextView addressInput, com.jakewharton.rxbinding2.widget.AdapterViewItemClickEvent event) {
		// The position indexes the adapter set by the latest showPredictions, so it matches the
		// list the user saw.
		return (Prediction) addressInput.getAdapter().getItem(event.position());
	}

	private List<Prediction> buildStopList(String query, List<Stop> list) {
		List<Prediction> predictions = new ArrayList<>();
		for (Stop stop : list)
			predictions.add(new Prediction(stop.getId(), stop.getName(), getString(R.string.search_stop), stop.getPosition()));
		// The address-search row is appended only while no session token is active and the view
		// model allows a search. Choosing it calls viewModel.getSessionToken(), and
		// searchPredictions asks Places only while activeSessionToken is set.
		if (viewModel.activeSessionToken == null && viewModel.canSearch())
			predictions.add(new Prediction(getString(R.string.search_by_address), query));
		return predictions;
	}

	private FindAutocompletePredictionsRequest buildPredictionRequest(String query) {
		// Restricts predictions to the city bounds, one country code and address results, and
		// attaches the current session token so that fetchPlaceDetails can use the same session
		// for the later lookup.
		return FindAutocompletePredictionsRequest.builder()
			.setLocationRestriction(bounds)
			.setCountry("UA")
			.setTypeFilter(TypeFilter.ADDRESS)
			.setSessionToken(viewModel.getSessionToken())
			.setQuery(query)
			.build();
	}

	private static List<Prediction> toPredictions(FindAutocompletePredictionsResponse response) {
		List<Prediction> predictions = new ArrayList<>();
		for (AutocompletePrediction placePrediction : response.getAutocompletePredictions())
			predictions.add(new Prediction(
				placePrediction.getPlaceId(),
				placePrediction.getPrimaryText(null).toString(),
				placePrediction.getSecondaryText(null).toString()));
		return predictions;
	}

	private static List<Prediction> mergePredictions(List<Prediction> list1, List<Prediction> list2) {
		// Appends to and returns the first list. This is safe only because buildStopList builds a
		// new list for each query.
		list1.addAll(list2);
		return list1;
	}

	private void showPredictions(AutoCompleteTextView addressInput, List<Prediction> predictions) {
		Context context = getContext();
		// A new adapter is made for each result set rather than updating the old one, so the
		// positions used by getSelectedItem match the latest list.
		final PredictionAdapter adapter =
			new PredictionAdapter(context, R.layout.fragment_search_predictions_list_item, predictions);
		addressInput.setAdapter(adapter);
		String currentValue = addressInput.getText().toString();
		// A single result equal to the field text means the user already has that value, so the
		// dropdown is closed instead of showing it again. For example, a field holding "Central
		// Market" with that as the only match shows no dropdown.
		if (predictions.size() == 1 && currentValue.equals(predictions.get(0).name))
			addressInput.dismissDropDown();
		else
			addressInput.showDropDown();
	}

	private Observable<Prediction> fetchPlaceDetails(Prediction selectedPrediction) throws InterruptedException, ExecutionException {
		// Only PLACE rows need a network lookup, for just the name and coordinates; stop rows
		// already have a position and address-search rows are passed on unchanged.
		if (selectedPrediction.type == Prediction.PLACE) {
			List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
			FetchPlaceRequest placeRequest = FetchPlaceRequest.builder(selectedPrediction.placeId, placeFields)
				.setSessionToken(viewModel.getSessionToken())
				.build();
			Task<FetchPlaceResponse> placeDetailsTask = placesClient.fetchPlace(placeRequest);
			// This blocks the io thread until the details arrive; on failure the error ends the
			// stream and bindItemClicks subscribes again.
			return Observable.just(Tasks.await(placeDetailsTask))
				.map(response -> attachPlaceLatLng(selectedPrediction, response));
		} else {
			return Observable.just(selectedPrediction);
		}
	}

	private static Prediction attachPlaceLatLng(Prediction prediction, FetchPlaceResponse response) {
		// Fills in the position on the same Prediction object that was clicked and returns it.
		prediction.position = response.getPlace().getLatLng();
		return prediction;
	}

	private void onPredictionSelected(AutoCompleteTextView addressInput, Prediction selectedPrediction) {
		if (selectedPrediction.type == Prediction.ADDRESS_SEARCH) {
			// The address-search row sets no point; it only calls getSessionToken, which the
			// Places branch of searchPredictions depends on.
			viewModel.getSessionToken();
		} else {
			// The field id chooses point A (0) or B (1). Passing the name as the address means
			// setPoint skips the reverse lookup.
			setPoint(addressInput.getId() == R.id.search_address_a ? 0 : 1, selectedPrediction.position, selectedPrediction.name);
			CityBusUtils.hideKeyboard(addressInput);
			// Only a Places selection resets the view model session; a stop selection leaves it
			// unchanged.
			if (selectedPrediction.type == Prediction.PLACE)
				viewModel.resetSession();
		}
	}

	private void onPlaceError(Throwable exception) {
		CityBusUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
	}

	private void onPredictionError(AutoCompleteTextView addressInput, Throwable exception) {
		// Closes the dropdown so no stale predictions stay on screen under the toast.
		addressInput.dismissDropDown();
		CityBusUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
	}

	private static void setTextIfChanged(AutoCompleteTextView textView, String text) {
		// Skips setText when the text is already there, because setText fires the text watchers
		// again and resets the cursor even for equal text.
		if (!textView.getText().toString().equals(text))
			textView.setText(text);
	}


	/**
	 * The value observed from viewModel.searchRadius is passed as the circle radius of both markers.
	 */
	private void updateMarkerRadius(GoogleMap map, Integer radius) {
		markerA.setRadius(radius, map);
		markerB.setRadius(radius, map);
	}

	// --------------------------------
	// Map
	// --------------------------------

	private void onCameraChanged(GoogleMap map, CameraPosition cameraPosition) {
		markerA.updateCircle(map);
		markerB.updateCircle(map);
		// Circles are refreshed on every change, but the camera is moved only when the stored
		// position differs from the current one. emitVisibleBounds writes the current
		// position back into cameraPosition, so without this check each camera move would start
		// another.
		if (cameraPosition == null || map.getCameraPosition().equals(cameraPosition)) return;
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	private void onAddressALatLngChanged(GoogleMap map, LatLng latLng) {
		// A null position means the point was cleared, so its marker and circle are removed; a
		// non-null one is drawn only once the map exists.
		if (latLng == null)
			markerA.remove();
		else if (map != null)
			markerA.show(latLng, map, getContext());
	}

	private void onAddressBLatLngChanged(GoogleMap map, LatLng latLng) {
		if (latLng == null)
			markerB.remove();
		else if (map != null)
			markerB.show(latLng, map, getContext());
	}

	public void setPointFromMap(LatLng latLng) {
		// Fills the first empty point: A if it is unset, else B; when both are set the tap is
		// ignored. Used for map taps, stop marker taps and the current location.
		int pointId = 0;
		if (viewModel.positionA.getValue() == null)
			pointId = 0;
		else if (viewModel.positionB.getValue() == null)
			pointId = 1;
		else
			return;

		setPoint(pointId, latLng, null);
	}

	private void moveCameraToPoint(int pointId) {
		LatLng latLng =
			(pointId == 0 ? viewModel.positionA : viewModel.positionB).getValue();
		if (map != null && latLng != null)
			map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
	}

	private void emitVisibleBounds(GoogleMap map, ObservableEmitter<LatLngBounds> emitter) {
		// Saving the camera in the view model lets onMapReady restore it after the view is
		// recreated.
		viewModel.cameraPosition.setValue(map.getCameraPosition());
		emitter.onNext(map.getProjection().getVisibleRegion().latLngBounds);
	}

	private void listenCameraIdle(GoogleMap map, ObservableEmitter<LatLngBounds> emitter) {
		// Installing this listener replaces any earlier camera-idle listener, so only the latest
		// emitter receives bounds.
		map.setOnCameraIdleListener(() -> emitVisibleBounds(map, emitter));
	}

	private void onCameraIdle(GoogleMap map, LatLngBounds bounds) {
		// The scale bar is redrawn when the camera settles, in addition to the updates on each
		// move.
		scaleView.onCameraChanged(map.getCameraPosition());
	}

	private void onCameraMove(GoogleMap map) {
		scaleView.onCameraChanged(map.getCameraPosition());
	}

	private boolean updateStopsForZoom(GoogleMap map, LatLngBounds bounds) {
		float zoom = map.getCameraPosition().zoom;
		// Stops are shown only above zoom 15. At 15 or below, every stop marker is removed and the
		// bounds are filtered out, so no database query runs; zoom 15.5 loads stops and zoom 15.0
		// clears them.
		boolean shouldUpdate = zoom > 15;
		if (!shouldUpdate) {
			for (int i = 0; i < stopMarkers.size(); i++)
				stopMarkers.valueAt(i).remove();
			stopMarkers.clear();
		}
		return shouldUpdate;
	}

	private static List<Stop> loadStopsInBounds(LatLngBounds bounds) {
		// Called on the computation scheduler, so the database query stays off the main thread.
		return CityBusApplication.getDataRepository().queryStopsInBounds(bounds);
	}

	private void updateStopMarkers(GoogleMap map, List<Stop> stopsInBounds) {
		// Reuses markers for stops that are still in view, adds markers for new stops, and removes
		// the rest. Each reused marker is taken out of stopMarkers, so the loop below removes only
		// stale ones: old {1,2} and new {2,3} keep 2, add 3 and remove 1.
		LongSparseArray<Marker> newMarkers = new LongSparseArray<>(stopsInBounds.size());
		for (Stop stop : stopsInBounds) {
			long stopId = stop.getId();
			int idx = stopMarkers.indexOfKey(stopId);
			if (idx < 0) {
				MarkerOptions opts = new MarkerOptions()
					.position(stop.getPosition())
					.icon(stopIcon)
					.zIndex(0f)
					.anchor(.5f, .5f);
				Marker marker = map.addMarker(opts);
				newMarkers.put(stopId, marker);
			} else {
				newMarkers.put(stopId, stopMarkers.get(stopId));
				stopMarkers.remove(stopId);
			}
		}
		for (int i = 0; i < stopMarkers.size(); i++)
			stopMarkers.valueAt(i).remove();
		stopMarkers = newMarkers;
	}

	/**
	 * Used as the onError handler of the stop stream so that a failure there does not raise
	 * OnErrorNotImplementedException.
	 */
	private static void ignoreError(Throwable e) {}

	private boolean onMarkerClick(GoogleMap map, Marker marker) {
		// Clicking A or B pans to that marker. Any other marker, which is a stop, fills the next
		// empty point with the stop's position.
		if (marker.equals(markerA.marker))
			map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		else if (marker.equals(markerB.marker))
			map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		else
			setPointFromMap(marker.getPosition());
		// Returning true consumes the click, so the map's default marker handling does not run.
		return true;
	}

	private void setPoint(int pointId, LatLng latLng, String address) {
		(pointId == 0 ? viewModel.positionA : viewModel.positionB).setValue(latLng);
		if (address == null)
			viewModel.resolveAddress(latLng, pointId);
		else
			(pointId == 0 ? viewModel.addressA : viewModel.addressB).setValue(address);
		// Without a map only the view model is updated; the observers draw the marker once the map
		// is ready.
		if (map == null) return;
		LatLngBounds screenBounds = map.getProjection().getVisibleRegion().latLngBounds;
		// The current visible region is widened to include the new point and fitted to the screen.
		// The height leaves out 160 dp for the panels, which is 480 px at density 3.
		LatLngBounds bounds = screenBounds.including(latLng);
		int width = getResources().getDisplayMetrics().widthPixels;
		int actionBarHeight = (int) (160 * getResources().getDisplayMetrics().density);
		int height = getResources().getDisplayMetrics().heightPixels - actionBarHeight;
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));
	}

	public void openRoutes() {
		LatLng locationA = viewModel.positionA.getValue();
		LatLng locationB = viewModel.positionB.getValue();
		// Both points are required; otherwise only a toast is shown.
		if (locationA == null || locationB == null) {
			CityBusUtils.showToast(getContext(), getString(R.string.search_two_points_required), Toast.LENGTH_SHORT);
			return;
		}
		Bundle arguments = new Bundle();
		arguments.putParcelable("position_a", locationA);
		arguments.putParcelable("position_b", locationB);
		arguments.putString("address_a", viewModel.addressA.getValue());
		arguments.putString("address_b", viewModel.addressB.getValue());
		Fragment resultsFragment = new SearchResultsFragment();
		resultsFragment.setArguments(arguments);
		String headerTransitionName = getString(R.string.transition_search_header);
		String footerTransitionName = getString(R.string.transition_search_footer);
		// The header and footer get transition names so they can animate into the results screen
		// as shared elements.
		ViewCompat.setTransitionName(headerView, headerTransitionName);
		ViewCompat.setTransitionName(footerView, footerTransitionName);
		// Committing after the state is saved would throw IllegalStateException, so the navigation
		// is dropped while the fragment is detached or its state is saved.
		if (!isAdded() || getParentFragmentManager().isStateSaved()) return;
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		transaction.addSharedElement(headerView, headerTransitionName);
		transaction.addSharedElement(footerView, footerTransitionName);
		transaction.replace(R.id.fragment_container, resultsFragment, "routes_search_list_fragment")
			.addToBackStack("routes_search_list_fragment")
			.commit();
	}

	// --------------------------------
	// OnMapReadyCallback implementation
	// --------------------------------

	@Override public void onMapReady(final GoogleMap map) {
		// The map can become ready after the view is gone; in that case nothing is set up.
		if (getView() == null) return;

		this.map = map;

		// Adds 20 dp of top padding, which shifts map controls and camera centring below the top
		// edge.
		int padding = (int) (20 * CityBusUtils.getDensity(getContext()));
		map.setPadding(0, padding, 0, 0);

		// Both styles hide the map's own transit stops, and one also hides points of interest,
		// depending on the preference.
		int styleId = AppPrefs.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi;
		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), styleId));
		map.setMapType(AppPrefs.getMapType());
		map.setTrafficEnabled(AppPrefs.isMapTrafficEnabled());
		map.getUiSettings().setCompassEnabled(AppPrefs.isMapRotationEnabled());
		map.getUiSettings().setRotateGesturesEnabled(AppPrefs.isMapRotationEnabled());
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		// Request code 1 is handled in onRequestPermissionsResult. The my-location layer and the
		// location button appear only when at least one location permission is already granted.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		else {
			map.setMyLocationEnabled(true);
			locationContainer.setVisibility(View.VISIBLE);
		}

		// All observers here are tied to the view lifecycle, so they go away with the view and are
		// added again on the next onMapReady.
		viewModel.searchRadius.observe(getViewLifecycleOwner(), radius -> updateMarkerRadius(map, radius));
		// The saved view model camera wins over the preference default. Moving the camera before
		// observing means the observer's first delivery finds the camera already there and does
		// not animate.
		CameraPosition cameraPosition = viewModel.cameraPosition.getValue();
		if (cameraPosition == null)
			cameraPosition = AppPrefs.getInitialCameraPosition();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		viewModel.cameraPosition.observe(getViewLifecycleOwner(), position -> onCameraChanged(map, position));

		int markerSize = AppPrefs.getStopSize();
		// Stop markers use a square icon whose size comes from preferences.
		stopIcon = CityBusUtils.drawableToDescriptor(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops), markerSize, markerSize);

		// One MapMarkerIcon is reused, so its colour index must be set right before rendering each
		// label.
		MapMarkerIcon markerIcon = new MapMarkerIcon(getContext());
		markerIcon.applyColorIndex(1);
		markerA.icon = BitmapDescriptorFactory.fromBitmap(markerIcon.renderLabel(getString(R.string.search_marker_name_a)));
		markerIcon.applyColorIndex(2);
		markerB.icon = BitmapDescriptorFactory.fromBitmap(markerIcon.renderLabel(getString(R.string.search_marker_name_b)));
		// These observers are registered only after both icons exist, because MarkerHolder.show
		// reads the icon when it creates the marker.
		viewModel.positionA.observe(getViewLifecycleOwner(), latLng -> onAddressALatLngChanged(map, latLng));
		viewModel.positionB.observe(getViewLifecycleOwner(), latLng -> onAddressBLatLngChanged(map, latLng));

		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override public void onMarkerDrag(Marker marker) {}

			@Override public void onMarkerDragStart(Marker marker) {
				// While dragging, the circle would stay at the old centre, so it is hidden;
				// setPoint on drag end moves it and updateCircle decides if it is shown again.
				Circle circle = (marker.equals(markerA.marker) ? markerA : markerB).circle;
				if (circle != null)
					circle.setVisible(false);
			}

			@Override public void onMarkerDragEnd(Marker marker) {
				// Stop markers are not draggable, so any marker that is not A is B.
				setPoint(!marker.equals(markerA.marker) ? 1 : 0, marker.getPosition(), null);
			}
		});

		// Wraps the camera-idle listener: each idle saves the camera position and emits the
		// visible bounds.
		Observable<LatLngBounds> updateStops = Observable.<LatLngBounds>create(emitter -> listenCameraIdle(map, emitter))
			.subscribeOn(AndroidSchedulers.mainThread());

		// With the scale bar enabled, it is updated on every camera move and once right away for
		// the initial camera.
		if (AppPrefs.isMapScaleEnabled()) {
			updateStops =
				updateStops.doOnNext(bounds -> onCameraIdle(map, bounds));
			map.setOnCameraMoveListener(() -> onCameraMove(map));
			onCameraMove(map);
		}

		disposables.add(updateStops
			.debounce(500, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.filter(bounds -> updateStopsForZoom(map, bounds))
			.observeOn(Schedulers.computation())
			.map(bounds -> loadStopsInBounds(bounds))
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(stopsInBounds -> updateStopMarkers(map, stopsInBounds), error -> ignoreError(error)));

		map.setOnMapClickListener(this::setPointFromMap);
		map.setOnMarkerClickListener(marker -> onMarkerClick(map, marker));

		// The tutorial defaults are applied first, so points passed in the arguments override
		// them.
		showDefaultStops();

		if (getArguments() != null) {
			LatLng pointA = getArguments().getParcelable("position_a");
			LatLng pointB = getArguments().getParcelable("position_b");
			if (pointA != null)
				setPoint(0, pointA, null);
			if (pointB != null)
				setPoint(1, pointB, null);
			// With both points given, the camera is fitted to them with 100 px of padding.
			if (pointA != null && pointB != null) {
				LatLngBounds routeBounds = LatLngBounds.builder()
					.include(pointA)
					.include(pointB)
					.build();
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, 100));
			}
		}
	}

	// --------------------------------
	// BaseTabFragment implementation
	// --------------------------------

	@Override public int getPageId() {
		return 3;
	}

	// ------------------------------------
	// OnClickListener implementation
	// ------------------------------------

	@Override public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.search_a)
			moveCameraToPoint(0);
		else if (id == R.id.search_b)
			moveCameraToPoint(1);
		else if (id == R.id.search_clear_a) {
			// Clearing sets the text to empty and the position to null; the position observer then
			// removes the marker and circle.
			viewModel.addressA.setValue("");
			viewModel.positionA.setValue(null);
		} else if (id == R.id.search_clear_b) {
			viewModel.addressB.setValue("");
			viewModel.positionB.setValue(null);
		} else if (id == R.id.search_config) {
			// The dialog opens from the clicked view's reveal arguments; its dismissal calls
			// onDismiss here, which refreshes the circles for the current radius.
			Bundle arguments = BaseDialog.createRevealArgs(v);
			SearchConfigDialog dialog = new SearchConfigDialog();
			dialog.setTargetFragment(this, 1);
			dialog.setArguments(arguments);
			if (!isAdded() || getParentFragmentManager().isStateSaved()) return;
			dialog.show(getParentFragmentManager(), "search_config_dialog");
		} else if (id == R.id.search_clear) {
			viewModel.addressA.setValue("");
			viewModel.addressB.setValue("");
			viewModel.positionA.setValue(null);
			viewModel.positionB.setValue(null);
		} else if (id == R.id.search_current) {
			// Uses the last known location; the result goes to onLocationReceived, and the
			// listener is scoped to the activity's lifecycle.
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			else {
				Task<Location> locationTask = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation();
				if (locationTask == null)
					return;
				locationTask.addOnCompleteListener(getActivity(), this::onLocationReceived);
			}
		} else if (id == R.id.search_swap)
			swapAddresses();
		else if (id == R.id.search_find)
			openRoutes();
		else if (id == R.id.btn_location) {
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			// This button asks for no permission and acts only when one is already granted.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				CityBusUtils.requestLocation(activity, map);
		} else if (id == R.id.btn_zoom_in) {
			if (map == null) return;
			map.animateCamera(CameraUpdateFactory.zoomIn());
		} else if (id == R.id.btn_zoom_out) {
			if (map == null) return;
			map.animateCamera(CameraUpdateFactory.zoomOut());
		}
	}

	// --------------------------------
	// Fragment implementation
	// --------------------------------

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewModel = new ViewModelProvider(this).get(LocationSearchViewModel.class);
		// The slide transition needs API 21 or newer; older devices switch screens without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Slide slide = new Slide(Gravity.BOTTOM);
			setExitTransition(slide);
			setReenterTransition(slide);
		}
		// The city bounds are read once here and kept for every prediction request.
		bounds = CityBusApplication.getCurrentCity().getBounds();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_map, container, false);
		RemoteConfigValues.logScreenView(getContext(), "search");

		FragmentManager fragmentManager = getChildFragmentManager();
		// The map is a child fragment; getMapAsync later calls onMapReady on this fragment.
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		fragmentManager.beginTransaction()
			.replace(R.id.map_container, mapFragment, "search_map_fragment")
			.commit();
		mapFragment.getMapAsync(this);

		AutoCompleteTextView addressAInput = v.findViewById(R.id.search_address_a);
		AutoCompleteTextView addressBInput = v.findViewById(R.id.search_address_b);
		headerView = v.findViewById(R.id.search_header);
		footerView = v.findViewById(R.id.search_footer);

		// Places must be initialized before a client is created; the application context is used
		// so the client does not hold on to a single activity.
		Places.initialize(CityBusApplication.getInstance(), getString(R.string.google_maps_key));
		placesClient = Places.createClient(getContext());

		// Both fields share the same pipelines; handlers tell A from B by the field's id.
		bindTextSearch(addressAInput);
		bindTextSearch(addressBInput);

		bindItemClicks(addressAInput);
		bindItemClicks(addressBInput);

		v.findViewById(R.id.search_clear_a).setOnClickListener(this);
		v.findViewById(R.id.search_clear_b).setOnClickListener(this);
		v.findViewById(R.id.search_a).setOnClickListener(this);
		v.findViewById(R.id.search_b).setOnClickListener(this);

		ViewGroup menu = v.findViewById(R.id.search_menu);
		// Every child of the menu is routed to onClick, which dispatches by view id.
		for (int i = 0; i < menu.getChildCount(); i++)
			menu.getChildAt(i).setOnClickListener(this);

		locationContainer = v.findViewById(R.id.btn_location_container);
		v.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
		v.findViewById(R.id.btn_zoom_out).setOnClickListener(this);
		v.findViewById(R.id.btn_location).setOnClickListener(this);

		scaleView = v.findViewById(R.id.map_scale);

		// These observers keep both fields in sync with the stored addresses, including after
		// swaps, clears and reverse lookups.
		viewModel.addressA.observe(getViewLifecycleOwner(), addressA -> setTextIfChanged(addressAInput, addressA));
		viewModel.addressB.observe(getViewLifecycleOwner(), addressB -> setTextIfChanged(addressBInput, addressB));

		return v;
	}

	@Override public void onDestroyView() {
		// The markers and circles are removed, the subscriptions disposed and the map cleared.
		// CompositeDisposable.clear keeps the container usable, so a recreated view can add new
		// subscriptions.
		markerA.remove();
		markerB.remove();
		stopMarkers.clear();
		disposables.clear();
		if (map != null)
			map.clear();
		super.onDestroyView();
	}

	@Override public void onDismiss(DialogInterface dialogInterface) {
		// The settings dialog may have changed the radius or the zoom, so the visible circles are
		// re-evaluated when it closes.
		if (markerA.circle != null)
			markerA.updateCircle(map);
		if (markerB.circle != null)
			markerB.updateCircle(map);
	}

	// ------------------------------------
	// Permission callbacks implementation
	// ------------------------------------

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 is handled; the result array is empty when the request was
		// cancelled.
		if (requestCode != 1 || grantResults.length <= 0) return;
		// The entries follow the request order (fine, then coarse); a grant of either enables the
		// my-location layer.
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[1] != PackageManager.PERMISSION_GRANTED)
			return;
		if (map != null)
			map.setMyLocationEnabled(true);
	}

	private void onLocationReceived(Task<Location> locationTask) {
		// A known location fills the next empty point; with no location, a toast is shown and
		// location updates are requested so that a later try can succeed.
		if (locationTask.isSuccessful() && locationTask.getResult() != null) {
			Location location = locationTask.getResult();
			setPointFromMap(new LatLng(location.getLatitude(), location.getLongitude()));
		} else {
			CityBusUtils.showToast(getContext(), getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
			CityBusUtils.requestLocationUpdates(getActivity());
		}
	}
}
