package tv.altetra.abviewer;

import java.util.HashMap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import tv.altetra.rinch.R;

/**
 * ViewPager that remembers which object its adapter made for each position, so the adapter can
 * find the page view again (findViewFromObject) when the page is destroyed. Optionally the pages
 * fade while scrolling (fadeEnabled) and are framed by an OutlineContainer (outlineEnabled,
 * outlineColor).
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard
	}

	private TransitionEffect mEffect;
	private boolean mFadeEnabled;
	private boolean mOutlineEnabled;
	private int mOutlineColor;

	/**
	 * Keyed by position: a newer object for a position replaces the older one. Entries are never
	 * removed here.
	 */
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		this(context, null);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.JazzyViewPager);
		// The style attribute indexes TransitionEffect. Only 0 (Standard) exists; any other value
		// throws.
		mEffect = TransitionEffect.values()[ta.getInt(R.styleable.JazzyViewPager_style, 0)];
		mFadeEnabled = ta.getBoolean(R.styleable.JazzyViewPager_fadeEnabled, false);
		mOutlineEnabled = ta.getBoolean(R.styleable.JazzyViewPager_outlineEnabled, false);
		mOutlineColor = ta.getColor(R.styleable.JazzyViewPager_outlineColor, Color.WHITE);
		ta.recycle();
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	/**
	 * Called by the adapter's instantiateItem with the object it returns for that position.
	 */
	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	/**
	 * The child of this pager (the page itself, or the OutlineContainer around it) that holds the
	 * object last set for the position; null if there is none.
	 */
	public View findViewFromObject(int position) {
		Object obj = mObjs.get(position);
		// Without an adapter, no child can be matched to the object.
		if (obj == null || getAdapter() == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (getAdapter().isViewFromObject(child, obj)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// With outlines on, each page is wrapped once. A child that already is an OutlineContainer
		// is added as it is.
		if (mOutlineEnabled && !(child instanceof OutlineContainer)) {
			OutlineContainer outline = new OutlineContainer(getContext(), mOutlineColor);
			outline.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			child = outline;
		}
		super.addView(child, index, params);
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (mFadeEnabled) {
			View left = findViewFromObject(position);
			View right = findViewFromObject(position + 1);
			if (left != null) {
				// e.g. offset 0.25: the left page gets alpha 0.75 and the page to its right 0.25.
				left.setAlpha(1 - offset);
			}
			if (right != null) {
				right.setAlpha(offset);
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}
}
