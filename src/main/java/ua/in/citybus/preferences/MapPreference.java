package ua.in.citybus.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

public class MapPreference extends Preference implements MapDialogFragment.OnZoomSelectedListener {

	private float zoom;

	public MapPreference(Context context) {
		super(context, null);
		K0(true);
	}

	@Override
	protected void Z() {
		Bundle args = new Bundle();
		args.putFloat("zoom", zoom);

		MapDialogFragment fragment = new MapDialogFragment();
		fragment.setArguments(args);
		fragment.setListener(this);
		fragment.show(((Activity)q()).getFragmentManager(), "map_preference_dialog");
		super.Z();
	}

	@Override
	public void onZoomSelected(float newZoom) {
		zoom = newZoom;
		// zoom keeps the raw pick for the next dialog, while values below 14 are raised to 14
		// before e and n0.
		if (newZoom < 14)
			newZoom = 14;
		if (e(newZoom)) {
			n0(newZoom);
			S();
		}
	}

	@Override
	protected void i0(Object defaultValue) {
		// Falls back to 16 when the default isn't a Float.
		float zoom = defaultValue instanceof Float ? (Float) defaultValue : 16;
		this.zoom = B(zoom);
	}
}
