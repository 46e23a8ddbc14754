/*
 * A three-tab bar built from an inflated layout. After XML inflation it adds that layout once,
 * hooks its three buttons to itself and treats the first button as selected. A tap on a different
 * tab swaps the bar's background to the one for that tab, records it as current and tells the
 * registered listener. performOnclick can also be called directly to select a tab from code.
 */
package tv.altetra.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import tv.altetra.rinch.R;

public class AlteTraWulianTabView extends LinearLayout implements android.view.View.OnClickListener{
	private Context mContext;
	private View mRootView;
	private View mFristView;
	private View mSecondView;
	private View mThirdView;

	private OnAlteTraClickListener mListener;
	private View mCurrentView; 



	public AlteTraWulianTabView( Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public AlteTraWulianTabView(Context context) {
		super(context);		
	}

	@Override
	public void onFinishInflate() {
		// mRootView guards against adding the tab layout a second time.
		if (mRootView == null) {
			View v = makeView();
			LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			addView(v, frameParams);
		}
	}

	public void setOnAlteTraClickListener(OnAlteTraClickListener l){
		mListener = l;
	}

	/**
	 * Needs initControllerView to have found all three buttons, since each is used without a null
	 * check.
	 */
	public void setAlteTraEnabled(Boolean b){
		mFristView.setEnabled(b);
		mSecondView.setEnabled(b);
		mThirdView.setEnabled(b);

	}

	protected View makeView() {
		LayoutInflater inflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = inflate.inflate(R.layout.wuliantablayout, null);
		initControllerView(mRootView);

		return mRootView;
	}	

	public void initControllerView(View v) { 

		if (v != null) {
			mRootView = v;

			mFristView = v.findViewById(R.id.all_sensor_btn);
			if (mFristView != null) {
				mFristView.setOnClickListener(this);
			}			
			mSecondView = v.findViewById(R.id.action_sensor_btn);
			if (mSecondView != null) {
				mSecondView.setOnClickListener(this);
			}		

			mThirdView = v.findViewById(R.id.alarm_sensor_btn);
			if (mThirdView != null) {
				mThirdView.setOnClickListener(this);
			}
			// The first tab starts as current, so onClick ignores taps on it until another tab is
			// chosen.
			mCurrentView = mFristView;
		}
	}

	@Override
	public void onClick(View v) { 
		// Taps on the tab that is already selected are dropped, so the background and listener
		// change only on a real switch.
		if(mCurrentView == null || mCurrentView.getId()!=v.getId()){
			performOnclick(v.getId());
		}
	}





	/**
	 * Unlike onClick, this does not skip the current tab. An unknown id leaves the background
	 * unchanged but still becomes current (looked up in the root, possibly null) and is passed to
	 * the listener.
	 */
	public void performOnclick(int resid) {
		if (mRootView != null) {
			if (R.id.all_sensor_btn == resid) {
				mRootView.setBackgroundResource(R.drawable.sensor_background_title);
			} else if ( R.id.action_sensor_btn == resid) {
				mRootView.setBackgroundResource(R.drawable.scene_background_title);
			}else if ( R.id.alarm_sensor_btn == resid) {
				mRootView.setBackgroundResource(R.drawable.alarm_background_title);
			} 
			mCurrentView =  mRootView.findViewById(resid);			
			if(mListener != null){
				mListener.onAlteTraClick(mCurrentView); 
			}

		}

	}

}
