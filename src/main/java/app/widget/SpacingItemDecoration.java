/*
 * Gives every item half of each spacing on all four sides, so two neighbours together leave the
 * full gap, while the outer edges get only half. For example, horizontal 16 gives 8 per side: 16
 * between items and 8 at the list edge.
 */
package app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps around the items of a list or grid: the horizontal and vertical spacing in pixels.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontal;
    private final int vertical;

    public SpacingItemDecoration(Context context, int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division drops odd remainders, e.g. 15 gives 7 per side and a 14-pixel gap.
        outRect.set(horizontal / 2, vertical / 2, horizontal / 2, vertical / 2);
    }
}
