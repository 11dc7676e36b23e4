/*
 * RelativeLayout that always measures itself as a square, passing the same exact spec for both
 * sides.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context) {
		super(context);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec),
				widthSize = MeasureSpec.getSize(widthMeasureSpec),
				heightMode = MeasureSpec.getMode(heightMeasureSpec),
				heightSize = MeasureSpec.getSize(heightMeasureSpec),
				size = heightSize;
		// The width is used when it is exact and positive, or when the height is not a positive
		// exact size and the width is smaller; otherwise the height is used. Example: width
		// AT_MOST 300 with height EXACTLY 200 gives a 200 square.
		if ((widthMode == MeasureSpec.EXACTLY && widthSize > 0) || (heightMode != MeasureSpec.EXACTLY || heightSize <= 0) && widthSize < heightSize)
			size = widthSize;
		widthMeasureSpec = heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
