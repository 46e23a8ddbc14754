package tv.altetra.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * Horizontal strip of scene-mode tabs. While it scrolls, the left and right arrows show whether
 * more tabs lie off screen on that side.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

	private View mView;
	private ImageView leftImage;
	private ImageView rightImage;
	/**
	 * setNavigation must be called before the first scroll, because onScrollChanged uses its views
	 * without checks.
	 */
	private int windowWidth = 0;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncHorizontalScrollView(Context context) {
		super(context);
	}

	/**
	 * @param view       the content row inside this view, whose width is compared with the screen
	 * @param leftImage  arrow shown while tabs are hidden on the left
	 * @param rightImage arrow shown while tabs are hidden on the right
	 * @param context    the activity, for the screen width
	 */
	public void setNavigation(View view, ImageView leftImage, ImageView rightImage,
			Activity context) {
		this.mView = view;
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width is used as the visible width of the strip.
		windowWidth = dm.widthPixels;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// This is tested first, so a row that cannot scroll shows no arrow, even at the left end.
		if (mView.getWidth() <= windowWidth) {
			// Everything fits on the screen.
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		} else if (l == 0) {
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		} else if (l + windowWidth >= mView.getWidth()) {
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
		} else {
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
		}
	}
}
