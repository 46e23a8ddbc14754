package tv.altetra.custom;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over a list of ready-made page views: page i is the i-th view added. The pages
 * are rebuilt on every notifyDataSetChanged, so the list may be cleared and filled again.
 */
public class ContentPageAdapter extends PagerAdapter {

	private List<View> mViews = new ArrayList<View>();

	public void add(View view) {
		mViews.add(view);
	}

	public void removeAll() {
		mViews.clear();
	}

	public View getItemView(int position) {
		return mViews.get(position);
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		// A view can have only one parent. A page is in the container only between instantiateItem
		// and destroyItem.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is reported as gone, so the pager rebuilds all of them on each
		// notifyDataSetChanged.
		return POSITION_NONE;
	}
}
