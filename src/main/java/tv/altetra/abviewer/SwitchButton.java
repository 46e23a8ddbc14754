package tv.altetra.abviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import tv.altetra.rinch.R;

/**
 * On/off switch drawn from the artwork bottom (the track, "on" half then "off" half), mask (the
 * shape the track is cut to), frame, and btn_pressed/btn_unpressed (the knob).
 * <p>
 * A tap flips the switch and then calls the widget listener with the state the switch had
 * before the tap. setChecked from code only changes what is shown and calls no listener, so
 * state coming from the camera is not sent back.
 */
public class SwitchButton extends CompoundButton {

	private OnCheckedChangeListener mOnCheckedChangeWidgetListener;

	private Bitmap mBottom, mMask, mFrame, mBtnPressed, mBtnUnpressed;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SwitchButton(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		Resources resources = getResources();
		mBottom = BitmapFactory.decodeResource(resources, R.drawable.bottom);
		mMask = BitmapFactory.decodeResource(resources, R.drawable.mask);
		mFrame = BitmapFactory.decodeResource(resources, R.drawable.frame);
		mBtnPressed = BitmapFactory.decodeResource(resources, R.drawable.btn_pressed);
		mBtnUnpressed = BitmapFactory.decodeResource(resources, R.drawable.btn_unpressed);
		setClickable(true);
	}

	public void setOnCheckedChangeWidgetListener(OnCheckedChangeListener l) {
		mOnCheckedChangeWidgetListener = l;
	}

	@Override
	public boolean performClick() {
		// The listener gets the state from before the flip: tapping an unchecked switch reports
		// false, and the switch is then checked.
		boolean wasChecked = isChecked();
		// CompoundButton.performClick flips the state.
		boolean handled = super.performClick();
		if (mOnCheckedChangeWidgetListener != null) {
			mOnCheckedChangeWidgetListener.onCheckedChanged(this, wasChecked);
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is always that of the frame artwork; the measure specs are ignored.
		setMeasuredDimension(mFrame.getWidth(), mFrame.getHeight());
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// checked and pressed are drawn by onDraw
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int frameWidth = mFrame.getWidth();
		Bitmap btn = isPressed() ? mBtnPressed : mBtnUnpressed;
		int btnWidth = btn.getWidth();

		// An offscreen layer, so SRC_IN cuts the track to the mask only, not to whatever lies
		// behind the switch.
		int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		canvas.drawBitmap(mMask, 0, 0, mPaint);
		mPaint.setXfermode(mXfermode);
		// Checked shows the left ("on") part of the track, unchecked the right ("off") part.
		float trackLeft = isChecked() ? 0 : btnWidth - frameWidth;
		// e.g. frame 100 px and knob 40 px: unchecked draws the track from x = -60, so the mask
		// shows its right part.
		canvas.drawBitmap(mBottom, trackLeft, 0, mPaint);
		// Cleared so the frame and knob are drawn normally on top of the track.
		mPaint.setXfermode(null);
		canvas.drawBitmap(mFrame, 0, 0, mPaint);
		// In the same example the knob sits at x = 60 when checked and at 0 when not.
		float btnLeft = isChecked() ? frameWidth - btnWidth : 0;
		canvas.drawBitmap(btn, btnLeft, 0, mPaint);
		canvas.restoreToCount(count);
	}
}
