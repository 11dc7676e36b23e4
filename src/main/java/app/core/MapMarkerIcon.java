/*
 * Turns map marker settings and labels into bitmap icons. An instance inflates a marker layout and
 * gives it a three-layer oval background: an outer circle, a middle dot tinted with the text
 * color, and an inner ring. It then sets the label and its size, and measures, lays out and draws
 * the view into a square bitmap. The static helpers draw a filled circle, an optional pointer
 * triangle and a direction arc onto existing bitmaps. Sizing settings are static and shared, so
 * whichever constructor or setter ran last governs all later drawing, including the static
 * helpers.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import java.util.Locale;

import androidx.core.content.ContextCompat;
import ua.in.citybus.kharkiv.R;

public class MapMarkerIcon {
    /**
     * Read once when the class loads; every pixel size below is derived from it.
     */
    private static final float density = CityBusUtils.getDensity(null);
    /**
     * Gap in pixels between the outer circle and the layers inside it: 2 at density 2 or more,
     * otherwise 1.
     */
    private static final int inset = density >= 2.0f ? 2 : 1;
    /**
     * Created lazily and reused by both static helpers, so each call sets its color, alpha and
     * style again before drawing.
     */
    private static Paint sharedPaint = null;

    /**
     * Border width in dp; borderPx rounds it up in pixels, so 2.5 dp at density 3 gives ceil(7.5)
     * = 8.
     */
    private static float borderWidth = 2.5f;
    private static int borderPx = (int) Math.ceil(borderWidth * density);
    /**
     * Marker size in dp; getMarkerSizePx scales it by density.
     */
    private static int markerSize = 26;
    /**
     * The arc spans arcBase + angle × arcScale degrees, so the defaults with angle 10 give 5 + 20
     * = 25 degrees.
     */
    private static int arcBase = 5;
    private static float arcScale = 2;
    public static boolean pointerEnabled = false;

    private final Context context;
    private ViewGroup markerView;
    private TextView labelView;
    /**
     * The shape fields are kept so that applyColor and renderLabelWithColor can recolor the
     * current layers in place.
     */
    private LayerDrawable layers;
    private ShapeDrawable circleShape;
    private ShapeDrawable dotShape;
    private ShapeDrawable ringShape;

    /**
     * Takes every setting from AppPrefs; like the other constructor, it overwrites the shared
     * static settings.
     */
    public MapMarkerIcon(@NonNull Context context) {
        this.context = context;
        this.initialize(
                AppPrefs.getMarkerSize(), AppPrefs.getMarkerRingWidth(), AppPrefs.getMarkerSpeedMultiplier(),
                AppPrefs.getMarkerZeroSpeedAngle(), AppPrefs.isMarkerPointerEnabled()
        );
    }

    public MapMarkerIcon(@NonNull Context context, int markerSize, float markerRingSize, float angleMultiplier, int startAngle, boolean pointerEnabled) {
        this.context = context;
        this.initialize(markerSize, markerRingSize, angleMultiplier, startAngle, pointerEnabled);
    }

    /**
     * Returns a new bitmap, or source itself when there is no pointer or circle and resizeAllowed
     * is true; in that case the arc is drawn straight onto source. Direction is in degrees
     * clockwise from up.
     */
    public static Bitmap decorateBitmap(@NonNull Bitmap source, int bgColor, int direction, int angle, boolean makeCircle, boolean resizeAllowed) {
        Canvas canvas;
        Bitmap newBitmap = source;

        // The shared paint may still hold the stroke settings from a previous arc.
        Paint paint = getSharedPaint();
        paint.setAlpha(255);
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);

        // For circle borders
        int sw = (makeCircle) ? (int) Math.ceil(density) : 0;

        // Example: a 40 px wide source at density 2 gives sw = 2 and radius = 22.
        float radius = ((float) source.getWidth()) / 2f + sw;
        // The source is drawn shifted by sw so the circle drawn behind it shows as a border around
        // it.
        float offsetContentX = sw;
        float offsetContentY = sw;
        float contentCenterX;
        float contentCenterY;

        if (MapMarkerIcon.pointerEnabled) {
            // ** Circle for direction arrow + circle border ** //

            // X and Y shifts of content circle center according to direction
            float vecX = (float) Math.sin(Math.toRadians(direction));
            // Canvas y grows downward, so the y component is subtracted when drawing: direction 0
            // points up and 90 points right.
            float vecY = (float) Math.cos(Math.toRadians(direction));

            // Distance from the center to the arrow tip
            float tipDistance = radius * 1.4142135f;

            // The arrow tip sits radius·√2 from the center, so the bitmap grows on both sides of
            // an axis by the overhang. Direction 0 with radius = 22 gives circleAdjustY =
            // ceil(0.414·22) = 10, for a 44×64 bitmap.
            float circleLimitX = Math.abs(vecX) * 1.4142135f;
            // Padding is needed only when the tip overhangs the circle on this axis, that is when
            // |vecX|·√2 > 1. At direction 45, |vecX|·√2 is 1, so no horizontal padding is added.
            float circleAdjustX = (float) Math.ceil(Math.max(circleLimitX - 1, 0) * radius);

            float circleLimitY = Math.abs(vecY) * 1.4142135f;
            float circleAdjustY = (float) Math.ceil(Math.max(circleLimitY - 1, 0) * radius);

            // Prepare extended bitmap (source bitmap with spare transparent space)
            newBitmap = Bitmap.createBitmap(
                    (int) (2 * (radius + circleAdjustX)), (int) (2 * (radius + circleAdjustY)), Bitmap.Config.ARGB_8888
            );
            canvas = new Canvas(newBitmap);

            // Both base corners lie on the circle at ±45° from the direction, so the triangle's
            // sides are tangent to the circle. At direction 0 the corners are (cx ∓ 0.707r, cy −
            // 0.707r) and the tip is at (cx, cy − 1.414r).
            float sinMinus45 = (float) Math.sin(Math.toRadians(direction - 45));
            float sinPlus45 = (float) Math.sin(Math.toRadians(direction + 45));

            contentCenterX = radius + circleAdjustX;
            contentCenterY = radius + circleAdjustY;

            Path path = new Path();
            path.moveTo(contentCenterX + tipDistance * vecX, contentCenterY - tipDistance * vecY);
            path.lineTo(contentCenterX + radius * sinMinus45, contentCenterY - radius * sinPlus45);
            path.lineTo(contentCenterX + radius * sinPlus45, contentCenterY + radius * sinMinus45);
            path.close();
            canvas.drawPath(path, paint);

        } else {
            // ** Circle for circle border ** //

            contentCenterX = radius;
            contentCenterY = radius;

            // Without makeCircle, the arc is drawn over the source pixels themselves, and a copy
            // is made only when the source may not be altered.
            if (makeCircle) {
                // Make new transparent bitmap
                newBitmap = Bitmap.createBitmap((int) (2 * radius), (int) (2 * radius), Bitmap.Config.ARGB_8888);
            } else if (!resizeAllowed) {
                // Make new mutable bitmap from immutable one
                newBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            }

            canvas = new Canvas(newBitmap);
        }

        // Top-left position of the source bitmap
        float sourceLeft = contentCenterX - radius + offsetContentX;
        float sourceTop = contentCenterY - radius + offsetContentY;

        if (makeCircle) {
            canvas.drawCircle(contentCenterX, contentCenterY, radius, paint);
        }
        // Only a freshly created blank bitmap needs the source drawn in; a copy or the source
        // itself already holds it.
        if (makeCircle || MapMarkerIcon.pointerEnabled) {
            canvas.drawBitmap(source, sourceLeft, sourceTop, null);
        }

        // Draw direction arc
        float borderOffset = borderPx / 2f + MapMarkerIcon.inset;
        RectF oval = new RectF(
                sourceLeft + borderOffset, sourceTop + borderOffset,
                canvas.getWidth() - sourceLeft - borderOffset, canvas.getHeight() - sourceTop - borderOffset
        );
        float arcWidth = arcBase + (angle * MapMarkerIcon.arcScale);
        paint.setColor(bgColor);
        paint.setAlpha(0xCC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderPx + 1);
        // Canvas arc angles run clockwise from three o'clock, so subtracting 90 puts direction 0
        // at the top, and subtracting half the width centers the arc. Direction 0 with width 25
        // starts at −102.5.
        canvas.drawArc(oval, direction - 90 - (arcWidth / 2), arcWidth, false, paint);

        return newBitmap;
    }

    /**
     * The result is square and sized from the source width alone, with sw pixels of circle showing
     * on each side.
     */
    public static Bitmap wrapInCircle(@NonNull Bitmap source, int bgColor) {
        int sw = (int) Math.ceil(density);
        final Bitmap newBitmap = Bitmap.createBitmap(source.getWidth() + sw * 2, source.getWidth() + sw * 2, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);

        Paint paint = getSharedPaint();
        paint.setAlpha(255);
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);

        float c = ((float) newBitmap.getWidth()) / 2f;
        canvas.drawCircle(c, c, c, paint);
        canvas.drawBitmap(source, sw, sw, paint);

        return newBitmap;
    }

    private static Paint getSharedPaint() {
        if (MapMarkerIcon.sharedPaint == null) {
            MapMarkerIcon.sharedPaint = new Paint();
            MapMarkerIcon.sharedPaint.setAntiAlias(true);
        }

        return MapMarkerIcon.sharedPaint;
    }

    /**
     * Gives a size in dp from the inner diameter and the label length. With size 26 and border 2.5
     * the inner diameter is 21, so two characters get floor(12.6) = 12, three get 10 and four or
     * more get 8. An empty label falls to the 0.4 factor.
     */
    private float textSizeFor(CharSequence source) {
        float size = markerSize - borderWidth * 2;
        float factor = 0.4f;

        switch (source.length()) {
            case 1:
            case 2: {
                factor = 0.6f;
                break;
            }
            case 3: {
                factor = 0.5f;
                break;
            }
            default: {
                factor = 0.4f;
                break;
            }
        }

        return (float) Math.floor(size * factor);
    }

    /**
     * Replaces all three shape fields. The ring layer covers the dot except for a band borderPx
     * wide, and the dot covers the circle except for an inset-wide rim, so the middle color shows
     * only as the border band.
     */
    private LayerDrawable createMarkerDrawable(int colorIndex) {
        int bg = this.resolveColor(colorIndex);

        // Outer circle layer
        this.circleShape = new ShapeDrawable(new OvalShape());
        this.circleShape.getPaint().setColor(bg);

        // Middle layer, tinted with the text color
        this.dotShape = new ShapeDrawable(new OvalShape());
        this.dotShape.getPaint().setColor(Color.WHITE);

        // Inner circle layer
        this.ringShape = new ShapeDrawable(new OvalShape());
        this.ringShape.getPaint().setColor(bg);

        // Merge layers
        int ringLayerInset = borderPx + MapMarkerIcon.inset;
        int dotLayerInset = MapMarkerIcon.inset;
        LayerDrawable layers = new LayerDrawable(new Drawable[]{this.circleShape, this.dotShape, this.ringShape});
        layers.setLayerInset(1, dotLayerInset, dotLayerInset, dotLayerInset, dotLayerInset);
        layers.setLayerInset(2, ringLayerInset, ringLayerInset, ringLayerInset, ringLayerInset);

        return layers;
    }

    /**
     * Measures with no constraint first, and re-measures at exactly the marker size only if the
     * content came out smaller. Only the width is used, so the bitmap is always square.
     */
    private Bitmap renderToBitmap() {
        final int pw = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.markerView.measure(pw, pw);

        int size = this.markerView.getMeasuredWidth();
        int requiredSizePx = this.getMarkerSizePx();
        if (size < requiredSizePx) {
            size = requiredSizePx;
            this.markerView.measure(
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
            );
        }

        this.markerView.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        markerView.draw(canvas);

        return bitmap;
    }

    public static void setMarkerSize(int markerSize) {
        MapMarkerIcon.markerSize = markerSize;
    }

    public static void setArcScale(float arcScale) {
        MapMarkerIcon.arcScale = arcScale;
    }

    public static void setArcBase(int base) {
        MapMarkerIcon.arcBase = base;
    }

    /**
     * The static values must be assigned before createMarkerDrawable, which reads borderPx. The
     * label padding matches the ring layer's inset, so the text stays inside the ring.
     */
    private void initialize(int markerSize, float markerRingSize, float angleMultiplier, int startAngle, boolean pointerEnabled) {
        MapMarkerIcon.borderWidth = markerRingSize;
        MapMarkerIcon.borderPx = (int) Math.ceil(MapMarkerIcon.borderWidth * density);
        MapMarkerIcon.markerSize = markerSize;
        MapMarkerIcon.arcScale = angleMultiplier;
        MapMarkerIcon.arcBase = startAngle;
        MapMarkerIcon.pointerEnabled = pointerEnabled;

        this.layers = createMarkerDrawable(0);
        this.markerView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.map_marker, null);
        this.labelView = this.markerView.findViewById(R.id.marker_text);
        this.labelView.setPadding(
                MapMarkerIcon.borderPx + MapMarkerIcon.inset,
                MapMarkerIcon.borderPx + MapMarkerIcon.inset,
                MapMarkerIcon.borderPx + MapMarkerIcon.inset,
                MapMarkerIcon.borderPx + MapMarkerIcon.inset
        );

        this.applyColorIndex(0);
    }

    public int getMarkerSizePx() {
        return (int) (markerSize * density);
    }

    /**
     * A negative index falls back to the default marker color; any other index is looked up as the
     * color resource named markerColor plus the number, for example markerColor3.
     */
    public int resolveColor(int colorIndex) {
        int colorResId = (colorIndex < 0)
                ? R.color.markerColor
                : CityBusUtils.getResourceId(this.context, String.format(Locale.US, "markerColor%d", colorIndex), "color");

        return ContextCompat.getColor(this.context, colorResId);
    }

    public Bitmap renderLabel(CharSequence label) {
        return this.renderLabelWithColor(label, Color.WHITE);
    }

    /**
     * Tinting the dot layer with the text color makes the border band match the label.
     */
    public Bitmap renderLabelWithColor(CharSequence label, @ColorInt int textColor) {
        this.dotShape.getPaint().setColor(textColor);

        if (this.labelView != null) {
            this.labelView.setText(label);
            this.labelView.setTextColor(textColor);
            this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSizeFor(label));
        }

        return this.renderToBitmap();
    }

    /**
     * Recolors only the outer and inner layers and reattaches the drawable, so the middle band
     * keeps its current color.
     */
    public void applyColor(@ColorInt int bgColor) {
        this.ringShape.getPaint().setColor(bgColor);
        this.circleShape.getPaint().setColor(bgColor);
        ViewCompat.setBackground(this.markerView, this.layers);
    }

    /**
     * The new width changes the shared static border for every instance. The rebuilt layers start
     * with a white middle band until the next render sets it.
     */
    public void setBorderWidthAndColor(float borderWidth, int colorIndex) {
        MapMarkerIcon.borderWidth = borderWidth;
        MapMarkerIcon.borderPx = (int) Math.ceil(borderWidth * density);

        this.layers = this.createMarkerDrawable(colorIndex);
        ViewCompat.setBackground(this.markerView, this.layers);
    }

    /**
     * The index wraps modulo 12, so 14 becomes 2. Java keeps the sign of the remainder, so −1
     * stays −1 and resolveColor gives the default color.
     */
    public void applyColorIndex(int colorIndex) {
        this.applyColor(this.resolveColor(colorIndex % 12));
        TextViewCompat.setTextAppearance(this.labelView, R.style.AppTheme_MarkerIcon_TextAppearance_Light);
    }
}
