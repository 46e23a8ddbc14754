package tv.altetra.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Bottom tab bar of MainActivity. It holds the tab RadioButtons and the alarm badge, so it is a
 * plain row and not a RadioGroup: the owner sets the checked state of every button itself.
 * A click on a button (a tap or performClick) checks that button and is reported with the
 * button's id, also when the button was already checked.
 */
public class AlteTraRadioGroup extends LinearLayout {

	public interface OnClickListener {
		void onClick(View v, int checkedId);
	}

	private OnClickListener mOnClickListener;

	/**
	 * One listener is shared by all the buttons; the view id tells them apart.
	 */
	private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// RadioButton.performClick has already checked the button at this point.
			if (mOnClickListener != null) {
				mOnClickListener.onClick(v, v.getId());
			}
		}
	};

	public AlteTraRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlteTraRadioGroup(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The buttons are wired once, after inflation. Buttons added later in code are not
		// reported.
		listenToButtons(this);
	}

	/**
	 * This takes the class's own listener type, so it does not replace the row's View click
	 * listener.
	 */
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	/**
	 * The buttons may sit in a wrapper together with the badge, so the whole tree is walked.
	 */
	private void listenToButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Only RadioButtons get the listener. Other children, such as the badge, are left
			// alone.
			if (child instanceof RadioButton) {
				child.setOnClickListener(mButtonClickListener);
			} else if (child instanceof ViewGroup) {
				listenToButtons((ViewGroup) child);
			}
		}
	}
}
