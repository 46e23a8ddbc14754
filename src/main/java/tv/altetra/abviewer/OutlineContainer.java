package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * Frame that JazzyViewPager puts around each page when outlines are on: the page is its only
 * child (getChildAt(0)) and a line of the outline colour is drawn along its edges.
 */
public class OutlineContainer extends FrameLayout {

	private Paint mOutlinePaint = new Paint();

	public OutlineContainer(Context context, int outlineColor) {
		super(context);
		mOutlinePaint.setColor(outlineColor);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		// 2 dp in pixels, e.g. 3 px at density 1.5.
		mOutlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mOutlinePaint.setAntiAlias(true);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the outline lies over the page.
		super.dispatchDraw(canvas);
		// A stroke is centred on its path; inset by half its width, it stays wholly inside the
		// view.
		float inset = mOutlinePaint.getStrokeWidth() / 2;
		canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mOutlinePaint);
	}
}
