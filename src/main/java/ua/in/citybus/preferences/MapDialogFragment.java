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

import v3.b_2;
import v3.c_2;
import v3.d_2;
import v3.f_2;

import x3.j_2;

import app.core.AppPrefs;

public class MapDialogFragment extends DialogFragment implements f_2, View.OnClickListener {

	public interface OnZoomSelectedListener {
		void onZoomSelected(float zoom);
	}

	private c_2 map;
	OnZoomSelectedListener listener;

	public void setListener(OnZoomSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void h(c_2 map) {
		Bundle args = getArguments();
		map.j(j_2.m(getView().getContext(), R.raw.map_style_default));
		this.map = map;
		map.k(1);
		map.h().d(true);
		map.l(21f);
		map.m(14f);

		CameraPosition position = AppPrefs.getInitialCameraPosition();
		// Relies on the "zoom" argument the preference sets; getArguments is not checked for null.
		map.i(b_2.e(position.b, args.getFloat("zoom")));
	}

	@Override
	public void onClick(View v) {
		// OK reports the current zoom, but only once a listener is set and the map is ready;
		// Cancel just dismisses; other views are ignored.
		if (v.getId() == android.R.id.button1) {
			if (listener != null && map != null)
				listener.onZoomSelected(map.f().c);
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

		d_2 mapFragment = d_2.b();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		mapFragment.a(this);
		mapFragment.setRetainInstance(true);
		transaction.add(R.id.map_container, mapFragment).commit();
		return view;
	}

	@Override
	public void onDestroy() {
		// Cleared so the preference gets no callback once the dialog is destroyed.
		listener = null;
		super.onDestroy();
	}
}
