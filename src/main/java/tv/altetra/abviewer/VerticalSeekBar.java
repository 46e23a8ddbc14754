package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned by 90 degrees: the minimum is at the bottom and the maximum at the top.
 * The bar is measured, laid out and drawn as a horizontal SeekBar with width and height swapped,
 * on a canvas turned by -90 degrees, so subclasses that draw after super.onDraw draw along the
 * bar on x, with getWidth() as the cross axis.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Kept here as well, because onTouchEvent below replaces SeekBar's own touch handling, so the
	 * start and stop calls to the listener are made by this class.
	 */
	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are passed swapped, so the base class lays out its track along the
		// view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal bar with the specs swapped. The result is then swapped back so
		// the view reports its upright size.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// rotate(-90) maps a drawing point (x, y) to (y, -x), and the translate shifts it to (y, h
		// - x). So x = 0 lands at the bottom and x = h at the top.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * Called when a touch on the bar begins. Subclasses that override it call super.
	 */
	public void onStartTrackingTouch() {
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStartTrackingTouch(this);
		}
	}

	/**
	 * Called when the touch on the bar ends. Subclasses that override it call super.
	 */
	public void onStopTrackingTouch() {
		if (mOnSeekBarChangeListener != null) {
			mOnSeekBarChangeListener.onStopTrackingTouch(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar takes no touches, and false lets the event go to other views.
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			onStartTrackingTouch();
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouchEvent(event);
			onStopTrackingTouch();
			setPressed(false);
			break;
		case MotionEvent.ACTION_CANCEL:
			onStopTrackingTouch();
			setPressed(false);
			break;
		}
		// True for every action, so the rest of the gesture keeps coming here.
		return true;
	}

	/**
	 * The touch height gives the progress: the top of the bar is the maximum.
	 */
	private void trackTouchEvent(MotionEvent event) {
		// With max 100 and height 400, a touch at y = 100 gives 100 - 25 = 75. A touch above or
		// below the bar gives a value outside 0..max, which setProgress clamps.
		setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
		// The thumb is placed with the swapped size again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
