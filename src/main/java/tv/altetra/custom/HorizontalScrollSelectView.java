/*
 * Shows titles as a horizontal, scrollable row of text views, each a third of the given width,
 * with one highlighted as selected. A title is selected by initData (first child), by tap, by
 * title or by index, and the listener is told only when the selection changes. Selecting by title
 * or index sets both the highlight colour and the size of 18, while a tap or initData changes only
 * the colour.
 */
package tv.altetra.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.rinch.R;

/**
 * 场景横版ScrollView选及切换
 */
public class HorizontalScrollSelectView extends HorizontalScrollView implements View.OnClickListener {
	
	private Context mContext;
	
	private ArrayList<String> mTitles = new ArrayList<String>();
	
	private LinearLayout mRootView;
	private View mSelectView;
	private OnAlteTraClickListener mListener;
	
	private final static float FONTSIZE_NORMAL = 16;
	private final static float FONTSIZE_HIGHLIGHT = 18;
	
	public HorizontalScrollSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public HorizontalScrollSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public HorizontalScrollSelectView(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setOnAlteTraClickListener(OnAlteTraClickListener l) {
		mListener = l;
	}

	/**
	 * mRootView is created only here, so initData, clearData and the select methods need the view
	 * to come from layout inflation.
	 */
	@Override
	public void onFinishInflate() {
		if (mRootView == null) {
			mRootView = new LinearLayout(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			addView(mRootView, params);
		}
	}
	
	public void initData(String[] titles, int screen_width) {
		// Titles are appended to any already present, so call clearData first to replace them; the
		// first child, not the first new title, is then highlighted.
		if (titles == null || titles.length == 0) return;
		
		for (String title : titles) {
			mTitles.add(title);
			addTitleView(title, screen_width);
		}
		
		// highlight the first view
		View default_view = mRootView.getChildAt(0);
		select(default_view);
	}
	
	public void clearData() {
		if(mTitles == null && mTitles.size() <= 0) {
			return;
		}
		mTitles.clear();
		mRootView.removeAllViews();
	}
	
	public ArrayList<String> getDataList() {
		return mTitles;
	}
	
	private void addTitleView(String title, int screen_width) {
		TextView view = new TextView(mContext);
		view.setTextColor(mContext.getResources().getColor(R.color.white));
		view.setClickable(true);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(FONTSIZE_NORMAL);
		view.setText(title);
		view.setOnClickListener(this);
		
		// Integer division: a width of 1080 gives 360 per title, so three titles fill the row and
		// more scroll; 1000 gives 333.
		int view_width = screen_width/3;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view_width, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		
		mRootView.addView(view, params);
		mRootView.requestLayout();
	}
	
	public void select(String title) {
		if (title == null) return;
		
		if (mSelectView != null && ((String)(((TextView)mSelectView).getText())).equals(title)) return;
		
		for (int i = 0; i < mRootView.getChildCount(); i ++) {
			TextView v = (TextView)mRootView.getChildAt(i);
			// With duplicate titles every match is highlighted and the listener fires once per
			// match, leaving mSelectView on the last one.
			if (title.equals(((String)(v.getText())))) {
				v.setTextColor(mContext.getResources().getColor(R.color.sence_selected_color));
				v.setTextSize(FONTSIZE_HIGHLIGHT);
				mSelectView = v;
				
				// notify listener
				if (mListener != null) mListener.onAlteTraClick(v);
			} else {
				v.setTextColor(mContext.getResources().getColor(R.color.white));
				v.setTextSize(FONTSIZE_NORMAL);
			}
		}
	}
	
	public void select(int index) {
		// An index outside mTitles throws IndexOutOfBoundsException.
		String title = mTitles.get(index);
		select(title);
	}
	
	public String getCurrentTitle() {
		return mSelectView == null ? null : (String)(((TextView)mSelectView).getText());
	}
	
	/**
	 * Returns the first index whose title equals the selected text; 0 stands for the first title,
	 * no selection and no match alike.
	 */
	public int getCurrentIndex() {
		String title = getCurrentTitle();
		if (title != null) {
			for (int i = 0; i < mTitles.size(); i ++) {
				if (title.equals(mTitles.get(i))) {
					return i;
				}
			}
			
			return 0;
		}
		
		return 0;
	}
	
	private void select(View view) {
		if (view == null) return;
		
		if (mSelectView != null && mSelectView.equals(view)) return;
		
		for (int i = 0; i < mRootView.getChildCount(); i ++) {
			TextView v = (TextView)mRootView.getChildAt(i);
			if (view.equals(v)) {
				mSelectView = view;
				v.setTextColor(mContext.getResources().getColor(R.color.sence_selected_color));
				
				if (mListener != null) mListener.onAlteTraClick(view);
			} else {
				v.setTextColor(mContext.getResources().getColor(R.color.white));
			}
		}
	}

	// title onclick
	@Override
	public void onClick(View v) {
		for (int i = 0; i < mRootView.getChildCount(); i ++) {
			// Only a click on one of the row's own children changes the selection.
			if (v.equals(mRootView.getChildAt(i))) {
				select(v);
				break;
			}
		}
	}
}
