/*
 * Preference that edits a float through an integer SeekBar, where progress p stands for minValue +
 * step * p; with the defaults of 0 to 1 in steps of 0.1, the bar has 10 positions. The constructor
 * reads range, step, display format and the continuous-update flag from styled attributes.
 * onSetInitialValue loads the stored value and onBindViewHolder pushes it into the bar. Dragging
 * updates the shown text and calls change listeners only when continuousUpdate is set, and the
 * value is persisted when the drag ends.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import ua.in.citybus.kharkiv.R;

import ua.in.citybus.kharkiv.R;

public final class FloatSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private float defaultValue;
	private float currentValue;
	private float minValue;
	private float maxValue;
	private float step;
	private String valueFormat;
	private SeekBar seekBar;
	private TextView valueText;

	boolean continuousUpdate;

	public FloatSeekBarPreference(Context context) {
		this(context, null);
	}

	public FloatSeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.seekBarPreferenceStyle);
	}

	public FloatSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FloatSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		setLayoutResource(R.layout.preference_float_seekbar);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatSeekBarPreference, defStyleAttr, defStyleRes);
		continuousUpdate = a.getBoolean(3, false);
		minValue = a.getFloat(2, 0.0f);
		maxValue = a.getFloat(1, 1.0f);
		step = a.getFloat(4, 0.1f);
		String format = a.getString(0);
		valueFormat = format == null ? "%3.1f" : format;
		a.recycle();
	}

	private void syncSeekBar() {
		if (seekBar != null) {
			// The casts truncate: range 1 with step 0.3 gives max 3, so the highest reachable
			// value is 0.9.
			seekBar.setMax((int) ((maxValue - minValue) / step));
			seekBar.setProgress((int) ((currentValue - minValue) / step));
		}
	}

	public final float getCurrentValue() {
		// Reads the bar, not currentValue, so before the view is bound it returns minValue
		// whatever is stored.
		return minValue + (seekBar != null ? step * seekBar.getProgress() : 0);
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
		syncSeekBar();
	}

	public final void setCurrentValue(float currentValue) {
		this.currentValue = currentValue;
		persistFloat(currentValue);
		// notifyChanged makes the list rebind this row, which moves the bar to the new value.
		notifyChanged();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		super.onBindViewHolder(view);

		view.itemView.setClickable(false);

		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		valueText = (TextView) view.findViewById(R.id.seekbar_value);

		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax((int) ((maxValue - minValue) / step));
		seekBar.setProgress((int) ((currentValue - minValue) / step));
		seekBar.setEnabled(isEnabled());
		valueText.setText(String.format(valueFormat, currentValue));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Kept so that onSetInitialValue has a fallback when it receives no Float.
		return defaultValue = a.getFloat(index, 0.0f);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		final float value = defaultValue instanceof Float ? (Float) defaultValue : this.defaultValue;
		currentValue = getPersistedFloat(value);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		if (fromUser) {
			currentValue = minValue + step * progress;
			valueText.setText(String.format(valueFormat, currentValue));
			if (continuousUpdate)
				callChangeListener(currentValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// Storage is written once per drag gesture, with the bar's final position.
		persistFloat(currentValue = minValue + step * seek.getProgress());
	}
}
