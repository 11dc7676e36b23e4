/*
 * Dialog for picking a map zoom level. onCreateView inflates the layout, wires the two buttons and
 * adds a map fragment. When the map is ready, it is styled, limited to zoom 14 through 21 and
 * centred on the app's initial camera target at the zoom passed in the "zoom" argument. The
 * positive button sends the current camera zoom to the listener and dismisses; the negative button
 * only dismisses.
 */
package ua.in.citybus.preferences;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.kharkiv.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.MapStyleOptions;

import app.core.AppPrefs;

public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback, View.OnClickListener {

	public interface OnZoomSelectedListener {
		void onZoomSelected(float zoom);
	}

	private GoogleMap map;
	OnZoomSelectedListener listener;

	public void setListener(OnZoomSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Arguments must be set before the dialog is shown; a missing "zoom" key reads as 0.
		Bundle args = getArguments();
		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getView().getContext(), R.raw.map_style_default));
		this.map = map;
		map.setMapType(1);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.setMaxZoomPreference(21f);
		map.setMinZoomPreference(14f);

		CameraPosition position = AppPrefs.getInitialCameraPosition();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, args.getFloat("zoom")));
	}

	@Override
	public void onClick(View v) {
		// button1 and button2 are the platform positive and negative button ids; clicks from any
		// other view return without dismissing.
		if (v.getId() == android.R.id.button1) {
			if (listener != null && map != null)
				listener.onZoomSelected(map.getCameraPosition().zoom);
		} else if (v.getId() != android.R.id.button2)
			return;
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity())
				.inflate(R.layout.dialog_map, container, false);
		view.findViewById(android.R.id.button1).setOnClickListener(this);
		view.findViewById(android.R.id.button2).setOnClickListener(this);

		MapFragment mapFragment = MapFragment.newInstance();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// onMapReady calls getView(), so it relies on the map callback arriving after this method
		// has returned the view.
		mapFragment.getMapAsync(this);
		mapFragment.setRetainInstance(true);
		transaction.add(R.id.map_container, mapFragment).commit();
		return view;
	}

	@Override
	public void onDestroy() {
		// Releases the listener reference when the fragment is destroyed.
		listener = null;
		super.onDestroy();
	}
}
