package tv.altetra.custom;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller put into a ViewPager's mScroller field by reflection, so that a page change (tap on a
 * tab, setCurrentItem) slides over a fixed, slower duration instead of the pager's own short one.
 */
public class AlteTraViewPagerScroller extends Scroller {

	private static final int SCROLL_DURATION = 600;

	public AlteTraViewPagerScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The requested duration is ignored, so every page change takes 600 ms.
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Without this override, the form without a duration would use Scroller's default length.
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
	}
}
