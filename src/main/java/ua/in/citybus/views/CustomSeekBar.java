/*
 * Compound view around a SeekBar that keeps an integer value from min to max and shows and reports
 * it multiplied by scale. Styled attributes set header, range, start value, scale, step, decimal
 * places and a mode. "seekbar_boundless" picks the boundless layout and any other value the
 * bounded one, which also shows min and max labels. Progress is offset by min, so progress 0 means
 * min; moves are snapped to multiples of step and reach the listener only when the value changes.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ua.in.citybus.kharkiv.R;

import ua.in.citybus.kharkiv.R;

public class CustomSeekBar extends FrameLayout {

	public interface OnValueChangeListener {
		void onValueChanged(SeekBar seekBar, int value, float normalized);
	}

	private int min;
	private int max;
	private int value;
	private float scale;
	private String header;
	private boolean showHeader;
	private boolean showLimits;
	private int step;
	private int mode;
	private String valueFormat;

	private TextView valueText;
	private OnValueChangeListener valueChangeListener;
	private SeekBar seekBar;

	/**
	 * Without attributes the attribute defaults apply, as with an empty attribute set.
	 */
	public CustomSeekBar(Context context) {
		this(context, null);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initView();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar);
		header = a.getString(0);
		if (header == null)
			header = "";
		mode = "seekbar_boundless".equals(a.getString(8)) ? 2 : 1;
		showHeader = a.getBoolean(5, header.length() > 0);
		showLimits = a.getBoolean(6, true);
		min = a.getInt(2, 0);
		max = a.getInt(1, 100);
		value = a.getInt(9, 0);
		scale = a.getFloat(3, 1);
		step = a.getInt(7, 1);
		// The decimal-places attribute becomes a format such as %.2f for 2, used for the value
		// label and both limit labels.
		valueFormat = "%." + a.getInt(4, 0) + "f";
		a.recycle();
	}

	private void initView() {
		View view = inflate(getContext(), mode == 1 ? R.layout.seekbar : R.layout.seekbar_boundless, null);
		TextView headerText = view.findViewById(R.id.seekbar_header);
		headerText.setText(header);
		headerText.setVisibility(showHeader ? VISIBLE : GONE);

		if (mode == 1) { // bounded layout shows the limits
			TextView minValue = view.findViewById(R.id.seekbar_min_value);
			minValue.setText(String.format(valueFormat, min * scale));
			TextView maxValue = view.findViewById(R.id.seekbar_max_value);
			maxValue.setText(String.format(valueFormat, max * scale));
			if (!showLimits) {
				minValue.setVisibility(GONE);
				maxValue.setVisibility(GONE);
			}
		}

		valueText = view.findViewById(R.id.seekbar_value);
		valueText.setText(String.format(valueFormat, getNormalizedValue()));
		seekBar = view.findViewById(R.id.seekbar);
		seekBar.setMax(max - min);
		seekBar.setProgress(value - min);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Snapping counts from min: with min 5, step 10 and progress 27, progress becomes
				// 20 and value 25.
				progress = (progress / step) * step;
				int previousValue = value;
				value = progress + min;
				// Moves within one step leave value unchanged, so neither the text nor the
				// listener is updated.
				if (previousValue != value) {
					valueText.setText(String.format(valueFormat, getNormalizedValue()));
					if (valueChangeListener != null)
						valueChangeListener.onValueChanged(seekBar, value, getNormalizedValue());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		addView(view);
	}

	public float getNormalizedValue() {
		return value * scale;
	}

	public void setDefaultValue(float value) {
		setNormalizedValue(value);
	}

	public void setNormalizedValue(float normalized) {
		// The cast truncates toward zero: with scale 0.5, normalized 3.9 gives 7.8 and so value 7.
		setValue((int) (normalized / scale));
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.valueChangeListener = listener;
	}

	public void setValue(int value) {
		this.value = value;
		valueText.setText(String.format(valueFormat, getNormalizedValue()));
		// If the progress changes, the listener above recomputes value from the snapped progress.
		// A value off the step grid may therefore be replaced, and the change listener may be
		// called.
		seekBar.setProgress(this.value - min);
	}
}
