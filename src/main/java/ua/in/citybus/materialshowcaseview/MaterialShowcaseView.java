/*
 * Builds the overlay in code: a bottom panel with the title, the text and the buttons sits over a
 * full-screen dim drawn in onDraw, with a hole cut at the target's on-screen position. The nested
 * builder sets private fields directly and returns the same instance, so nothing appears until
 * show adds the view to the activity's decor view. Seen state is shared through TutorialManager's
 * preferences under "status_" plus the status key, with -1 marking a seen step. When a
 * ShowcaseSequence shows the step, dismiss hands control back to it so the next step can appear.
 */
package ua.in.citybus.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tutorial step: an overlay that dims the screen around its target (a circle, a rectangle or
 * no shape at all), with a title, a text, a dismiss button and an optional skip button. Dismissing
 * records the step's status key, so that a seen step stays seen.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * Shape codes used in onDraw; circle is the default until the builder picks another.
     */
    private static final int SHAPE_CIRCLE = 0;
    private static final int SHAPE_RECTANGLE = 1;
    private static final int SHAPE_NONE = 2;

    /**
     * Anti-aliasing smooths the edge of a circular hole; the dim colour is set in the constructor.
     */
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private final TextView contentView;
    private final Button dismissButton;
    private final Button skipButton;
    private View target;
    private int shape = SHAPE_CIRCLE;
    /**
     * Pixels added on each side of the target's width before the hole is cut; paddingY does the
     * same vertically.
     */
    private int paddingX;
    private int paddingY;
    /**
     * Moves the hole down by this many pixels, or up if negative, without changing its size.
     */
    private int shapeOffset;
    /**
     * With no key the step is never recorded, so it always counts as unseen.
     */
    private String statusKey;
    private ShowcaseListener listener;
    /**
     * Null when the step is shown on its own; show sets it when a sequence drives the step.
     */
    private ShowcaseSequence sequence;

    public MaterialShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; this enables it so the dim gets painted.
        setWillNotDraw(false);
        // A clickable overlay consumes touches, so the views underneath cannot be tapped while the
        // step is shown.
        setClickable(true);
        dimPaint.setColor(0xDD000000);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels; at a density of 2.0 this gives 48 px on each side.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(16);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        skipButton = new Button(context);
        // Stays hidden until setSkipText gives it a label.
        skipButton.setVisibility(GONE);
        dismissButton = new Button(context);
        dismissButton.setOnClickListener(v -> dismiss());
        buttons.addView(skipButton);
        buttons.addView(dismissButton);
        panel.addView(titleView);
        panel.addView(contentView);
        panel.addView(buttons);
        // The panel spans the full width and hugs the bottom edge, at the height its content
        // needs.
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setSkipListener(View.OnClickListener skipListener) {
        skipButton.setOnClickListener(skipListener);
    }

    boolean hasBeenSeen() {
        // A step is seen only when its stored status equals -1; a missing value reads as 0, which
        // means unseen.
        return statusKey != null && TutorialManager.getPreferences().getInt("status_" + statusKey, 0) == -1;
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * Package-private so that ShowcaseSequence can pass itself; the public overload passes null,
     * so its dismiss advances no sequence.
     */
    void show(Activity activity, ShowcaseSequence sequence) {
        this.sequence = sequence;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Adding to the decor view places the overlay above the whole activity, app bar included,
        // filling it.
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onDisplayed(this);
        }
    }

    /** Records the step as seen, removes the overlay and moves the sequence on. */
    public void dismiss() {
        // apply updates the in-memory preferences at once, so the next step's hasBeenSeen check
        // already sees this one as seen.
        if (statusKey != null) {
            TutorialManager.getPreferences().edit().putInt("status_" + statusKey, -1).apply();
        }
        hide();
        removeFromWindow();
        if (listener != null) {
            listener.onDismissed(this);
        }
        if (sequence != null) {
            // Called last, so the next step is added only after this one has left the window and
            // its listener has run.
            sequence.onItemDismissed();
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void removeFromWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The even-odd fill counts the area inside both the full rectangle and the shape as
        // outside the path, which leaves the hole clear.
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // When there is no target, the shape is none, or the target is not shown, no hole is cut
        // and the whole overlay is dimmed.
        if (target != null && shape != SHAPE_NONE && target.isShown()) {
            int[] targetAt = new int[2];
            int[] selfAt = new int[2];
            target.getLocationOnScreen(targetAt);
            getLocationOnScreen(selfAt);
            // Subtracting this view's screen position puts the target in local coordinates.
            // Example: a 60x40 target at (100, 500) on screen, with the overlay at (0, 80),
            // padding 10 and 5 and offset 0, gives a hole from (90, 415) to (170, 465).
            Rect hole = new Rect(targetAt[0] - selfAt[0] - paddingX, targetAt[1] - selfAt[1] - paddingY + shapeOffset,
                    targetAt[0] - selfAt[0] + target.getWidth() + paddingX, targetAt[1] - selfAt[1] + target.getHeight() + paddingY + shapeOffset);
            if (shape == SHAPE_RECTANGLE) {
                dim.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CW);
            } else {
                // The diameter is the longer side of the padded rectangle: the 80x50 hole above
                // gives radius 40, centred at (130, 440).
                dim.addCircle(hole.exactCenterX(), hole.exactCenterY(), Math.max(hole.width(), hole.height()) / 2f, Path.Direction.CW);
            }
        }
        canvas.drawPath(dim, dimPaint);
        // Children such as the panel are drawn after onDraw, so they appear on top of the dim.
        super.onDraw(canvas);
    }

    public static class MaterialShowcaseViewBuilder {

        private final MaterialShowcaseView view;
        private final Activity activity;

        /**
         * The view is created here with the activity as its context; every setter below changes
         * this one instance.
         */
        public MaterialShowcaseViewBuilder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public MaterialShowcaseViewBuilder setTarget(View target) {
            view.target = target;
            return this;
        }

        public MaterialShowcaseViewBuilder setTargetPadding(int x, int y) {
            view.paddingX = x;
            view.paddingY = y;
            return this;
        }

        public MaterialShowcaseViewBuilder setShapeOffset(int offset) {
            view.shapeOffset = offset;
            return this;
        }

        public MaterialShowcaseViewBuilder withRectangleShape() {
            view.shape = SHAPE_RECTANGLE;
            return this;
        }

        public MaterialShowcaseViewBuilder withoutShape() {
            view.shape = SHAPE_NONE;
            return this;
        }

        public MaterialShowcaseViewBuilder setTitleText(int resId) {
            view.titleView.setText(resId);
            return this;
        }

        public MaterialShowcaseViewBuilder setContentText(int resId) {
            view.contentView.setText(resId);
            return this;
        }

        public MaterialShowcaseViewBuilder setDismissText(int resId) {
            view.dismissButton.setText(resId);
            return this;
        }

        /**
         * Setting a skip label is what makes the skip button visible; its click action comes only
         * from setSkipListener.
         */
        public MaterialShowcaseViewBuilder setSkipText(int resId) {
            view.skipButton.setText(resId);
            view.skipButton.setVisibility(VISIBLE);
            return this;
        }

        public MaterialShowcaseViewBuilder setStatusKey(String key) {
            view.statusKey = key;
            return this;
        }

        public MaterialShowcaseViewBuilder setListener(ShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        /**
         * Returns the same instance each time, so calling build twice yields one shared view.
         */
        public MaterialShowcaseView build() {
            return view;
        }
    }
}
