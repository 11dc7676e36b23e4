/*
 * Draws a map scale bar: a metric label above and an imperial label below one horizontal line,
 * with a tick at the end of each unit's length. onCameraChanged stores zoom and latitude, skipping
 * changes under 0.01 zoom and 0.1 degrees latitude, and recomputes both labels; onMeasure
 * recomputes them when the width limit changes. Each label takes the largest round distance from
 * its table that fits that width. Nothing is drawn before the first camera position, because zoom
 * starts at -1 and latitude at -99, which make computeScaleLabel return null.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.kharkiv.R;

public class MapScaleView extends View {

	// zoom level 0 in metres for latitude 0
	private static final double MAP_SCALE_METRIC = 4.00750167e7;
	// the same in feet
	private static final double MAP_SCALE_IMPERIAL = 1.3147971358267717E8;
	/**
	 * Imperial steps switch from feet to multiples of a mile (5280 ft) after 2000 ft, giving
	 * labels of 1, 2, 5, 10 and so on up to 2000 mi.
	 */
	private static final double[] METRIC_SCALES = new double[] {
			1, 2, 5, 10, 20, 50, 100, 200, 500,
			1e3, 2e3, 5e3, 1e4, 2e4, 5e4, 1e5, 2e5, 5e5, 1e6, 2e6};
	private static final double[] IMPERIAL_SCALES = new double[] {
			1, 2, 5, 10, 20, 50, 100, 200, 500,
			1e3, 2e3, 5.28e3, 10.56e3, 26.4e3,
			52.8e3, 105.6e3, 264e3, 528e3, 1056e3, 2640e3, 5280e3, 10560e3};

	private int width;
	private float zoom = -1;
	private final float tickLength;
	private final float density;
	private final float lineY;
	private final float outlineStrokeWidth;
	private final float halfLineWidth;
	private final float textStrokeWidth;
	private Pair<String, Float> metricLabel;
	private Pair<String, Float> imperialLabel;
	private double latitude = -99;
	private boolean wrapContent;
	private int maxWidth;
	private boolean alignEnd;

	private final Paint textPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint outlinePaint = new Paint();
	private final Path linePath = new Path();
	private final Path outlinePath = new Path();
	private final float textHeight;
	private int cachedWidth;

	public MapScaleView(Context context) {
		this(context, null);
	}

	public MapScaleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		int defColor = Color.parseColor("#DD000000");
		int defOutlineColor = Color.parseColor("#FFFFFF");
		int color;
		int outlineColor;

		density = getResources().getDisplayMetrics().density;
		maxWidth = (int) (100 * density);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MapScaleView, 0, 0);
		try {
			alignEnd = a.getBoolean(0, false);
			color = a.getColor(1, defColor);
			outlineColor = a.getColor(2, defOutlineColor);
		} finally {
			a.recycle();
		}
		a = context.getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth }, 0, 0);
		try {
			maxWidth = a.getDimensionPixelSize(0, maxWidth);
		} finally {
			a.recycle();
		}

		// The line is 1.333 dp wide; ticks are six line widths long, and the outline is twice the
		// line width so that it shows on both sides of the line.
		float lineWidth = 1.333f * density;
		tickLength = lineWidth * 6;
		outlineStrokeWidth = 2 * lineWidth;
		halfLineWidth = lineWidth / 2;
		textStrokeWidth = 2 * density;

		textPaint.setAntiAlias(true);
		textPaint.setColor(color);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(10 * density);

		linePaint.setAntiAlias(true);
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);

		outlinePaint.set(linePaint);
		outlinePaint.setColor(outlineColor);
		outlinePaint.setTextSize(textPaint.getTextSize());
		outlinePaint.setTypeface(textPaint.getTypeface());

		Rect bounds = new Rect();
		String text = "0123456789kmift";
		outlinePaint.getTextBounds(text, 0, text.length(), bounds);
		textHeight = bounds.height();
		lineY = textHeight + tickLength / 2;
	}

	private String formatDistance(double distance, boolean metric) {
		String value;
		if (metric) {
			if (distance < 1) {
				// The casts truncate, and the km and mi cases divide the truncated value: 5e3 m
				// prints "5 km" and 26.4e3 ft prints "5 mi".
				value = (int) (distance * 100) + " cm";
			} else if (distance < 1e3) {
				value = (int) distance + " m";
			} else {
				value = (int) distance / 1000 + " km";
			}
		} else {
			if (distance < 5280) {
				value = (int) distance + " ft";
			} else {
				value = (int) distance / 5280 + " mi";
			}
		}
		return value;
	}

	private int measureDimension(int size, int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int spec = MeasureSpec.getSize(measureSpec);
		// EXACTLY takes the spec size, AT_MOST caps the wanted size and UNSPECIFIED keeps it:
		// wanting 300 px under AT_MOST 200 gives 200.
		if (mode == MeasureSpec.EXACTLY)
			size = spec;
		else if (mode == MeasureSpec.AT_MOST)
			size = Math.min(size, spec);
		return size;
	}

	private void updateLabels() {
		metricLabel = computeScaleLabel(true);
		imperialLabel = computeScaleLabel(false);
		invalidate();
		if (wrapContent)
			requestLayout();
	}

	int computeHeight() {
		return (int) Math.ceil(textStrokeWidth / 2 + 2 * textHeight + tickLength);
	}

	Pair<String, Float> computeScaleLabel(boolean metric) {
		if (zoom < 0 || Math.abs(latitude) >= 90)
			return null;

		double mapScale = metric ? MAP_SCALE_METRIC : MAP_SCALE_IMPERIAL;
		mapScale /= 256;
		mapScale /= density;
		double[] scales = metric ? METRIC_SCALES : IMPERIAL_SCALES;
		// Example: metric, density 2, zoom 15, latitude 0 gives 4.0075e7 / 256 / 2 / 32768, about
		// 2.39 m per pixel. With width 200, maxDistance is about 478 m, so the loop picks 200 and
		// the bar is about 84 px long. At latitude 50, the cosine (about 0.64) shrinks this.
		double pixelScale = mapScale * Math.cos(latitude * Math.PI / 180) / Math.pow(2, zoom);
		double maxDistance = width * pixelScale;
		// Starting above maxDistance forces at least one step down the table; if no entry fits,
		// the loop stops at the smallest one, 1.
		double distance = 1 + maxDistance;
		int i = scales.length;
		// largest scale step that still fits into the available width
		while (distance > maxDistance && i > 0)
			distance = scales[--i];
		return new Pair<>(formatDistance(distance, metric), (float) (distance / pixelScale));
	}

	int computeWidth() {
		if (metricLabel == null || imperialLabel == null)
			return 0;
		// The longer of the two bars plus one stroke width, covering the line's thickness at its
		// end.
		return (int) Math.ceil(Math.max(metricLabel.second, imperialLabel.second) + linePaint.getStrokeWidth());
	}

	public void onCameraChanged(CameraPosition position) {
		if (Math.abs(position.zoom - zoom) < 0.01 && Math.abs(position.target.latitude - latitude) < 0.1)
			return;
		zoom = position.zoom;
		latitude = position.target.latitude;
		updateLabels();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (metricLabel == null || imperialLabel == null)
			return;

		// End alignment needs a measured width, so before the first measure it is switched off,
		// and it stays off until setAlignEnd is called again.
		if (alignEnd && cachedWidth == 0)
			alignEnd = false;

		int left = alignEnd ? cachedWidth : 0;
		float height = textHeight * 2 + tickLength;
		float maxWidth = Math.max(metricLabel.second, imperialLabel.second);
		float minWidth = Math.min(metricLabel.second, imperialLabel.second);
		// True when the metric bar is longer. Each tick then points toward its own label: the
		// longer metric tick goes up and the shorter imperial tick goes down.
		boolean imperialMinor = metricLabel.second > imperialLabel.second;
		if (alignEnd) {
			// Mirrored for end alignment: with cachedWidth 120 and bars of 84 and 100, the ticks
			// sit at x 36 and 20, and the line runs leftwards from 120.
			maxWidth = cachedWidth - maxWidth;
			minWidth = cachedWidth - minWidth;
		}
		float ty = textHeight / 2;

		linePath.rewind();
		// abs gives halfLineWidth when left is 0 and cachedWidth minus halfLineWidth at the right
		// edge, keeping the line's end inside the view.
		linePath.moveTo(Math.abs(left - halfLineWidth), lineY);
		linePath.lineTo(maxWidth, lineY);
		linePath.lineTo(maxWidth, imperialMinor ? textHeight - ty : textHeight + tickLength + ty);
		linePath.moveTo(minWidth, lineY);
		linePath.lineTo(minWidth, imperialMinor ? textHeight + tickLength + ty : textHeight - ty);

		// Same shape, but starting at the edge and extended by half a line width past each tick;
		// it is drawn wider and first, so the outline color surrounds the line.
		outlinePath.rewind();
		outlinePath.moveTo(left, lineY);
		outlinePath.lineTo(maxWidth, lineY);
		outlinePath.lineTo(maxWidth, imperialMinor ? textHeight - ty - halfLineWidth
				: textHeight + tickLength + ty + halfLineWidth);
		outlinePath.moveTo(minWidth, lineY);
		outlinePath.lineTo(minWidth, imperialMinor ? textHeight + tickLength + ty + halfLineWidth
				: textHeight - ty - halfLineWidth);

		outlinePaint.setStrokeWidth(outlineStrokeWidth);
		canvas.drawPath(outlinePath, outlinePaint);
		canvas.drawPath(linePath, linePaint);

		Paint.Align align = alignEnd ? Paint.Align.RIGHT : Paint.Align.LEFT;
		textPaint.setTextAlign(align);
		outlinePaint.setTextAlign(align);

		// Labels are stroked in the outline color first (outlinePaint keeps the stroke style
		// copied from linePaint), then filled on top.
		outlinePaint.setStrokeWidth(textStrokeWidth);
		canvas.drawText(metricLabel.first, left, textHeight, outlinePaint);
		canvas.drawText(metricLabel.first, left, textHeight, textPaint);
		canvas.drawText(imperialLabel.first, left, height, outlinePaint);
		canvas.drawText(imperialLabel.first, left, height, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureDimension(maxWidth, widthMeasureSpec);
		int height = measureDimension(computeHeight(), heightMeasureSpec);
		if (this.width != width) {
			this.width = width;
			updateLabels();
		}
		// Unless the width is exact, the view shrinks to the longer bar, and cachedWidth keeps
		// this width for end alignment.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			width = computeWidth();
		wrapContent = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
		cachedWidth = width;
		setMeasuredDimension(width, height);
	}

	public void setAlignEnd(boolean alignEnd) {
		this.alignEnd = alignEnd;
		invalidate();
	}

	public void setColor(int color) {
		textPaint.setColor(color);
		linePaint.setColor(color);
		invalidate();
	}

	public void setOutlineColor(int color) {
		outlinePaint.setColor(color);
		invalidate();
	}
}
