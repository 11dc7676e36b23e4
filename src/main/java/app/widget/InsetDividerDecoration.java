/*
 * Draws dividers straight onto the canvas in onDraw and reserves no space through item offsets, so
 * each line sits at the bottom edge of its row. The insets are fixed at construction and swapped
 * for right-to-left layouts.
 */
package app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ua.in.citybus.kharkiv.R;

/**
 * A one-pixel divider under every row but the last, inset from the start and the end.
 */
public class InsetDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int endInset;
    private final int startInset;

    public InsetDividerDecoration(Context context, int endInset, int startInset) {
        this.endInset = endInset;
        this.startInset = startInset;
        // This getColor overload with a Theme needs API 23.
        paint.setColor(context.getResources().getColor(R.color.gray_600, context.getTheme()));
        // Called after setColor, so it replaces the colour's own alpha with 60 of 255.
        paint.setAlpha(60);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // For example, with no padding, startInset 72 and endInset 0, a left-to-right list draws
        // from 72 to the full width. A right-to-left list draws from 0 to width minus 72.
        int left = parent.getPaddingLeft() + (rtl ? endInset : startInset);
        int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? startInset : endInset);
        // Only the children currently laid out are visited, so the line is skipped under the last
        // visible row, not only under the adapter's last item.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding the translation keeps the line with its row while the row animates.
            float y = child.getBottom() + child.getTranslationY();
            canvas.drawRect(left, y, right, y + 1, paint);
        }
    }
}
