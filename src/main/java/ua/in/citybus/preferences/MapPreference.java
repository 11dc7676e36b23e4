/*
 * Persistent preference that stores a map zoom level. Clicking it opens MapDialogFragment with the
 * current zoom and registers itself as the listener. A chosen zoom becomes the next dialog's start
 * value as picked, while the stored value is raised to at least 14 and written only if the change
 * listener accepts it. Without a Float default, 16 is used.
 */
package ua.in.citybus.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

public class MapPreference extends Preference implements MapDialogFragment.OnZoomSelectedListener {

	private float zoom;

	public MapPreference(Context context) {
		super(context, null);
		setPersistent(true);
	}

	@Override
	protected void onClick() {
		Bundle args = new Bundle();
		args.putFloat("zoom", zoom);

		MapDialogFragment fragment = new MapDialogFragment();
		fragment.setArguments(args);
		fragment.setListener(this);
		fragment.show(((Activity)getContext()).getFragmentManager(), "map_preference_dialog");
		super.onClick();
	}

	@Override
	public void onZoomSelected(float newZoom) {
		zoom = newZoom;
		if (newZoom < 14)
			newZoom = 14;
		if (callChangeListener(newZoom)) {
			persistFloat(newZoom);
			notifyChanged();
		}
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		float zoom = defaultValue instanceof Float ? (Float) defaultValue : 16;
		this.zoom = getPersistedFloat(zoom);
	}
}
