package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Playback bar over the whole recorded span. One step of progress is one second, one minute or
 * one hour after the start tick, as the owner chose; the bar only counts steps. While the steps
 * are seconds the span is at most one day and the recorded segments are drawn on the bar in
 * red, like GraduationSeekBar does for its day.
 */
public class CustomSeekBar extends View {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(CustomSeekBar seekBar);

		void onStopTrackingTouch(CustomSeekBar seekBar);
	}

	private static final int THUMB_RADIUS = 12;

	private OnSeekBarChangeListener mOnSeekBarChangeListener;

	/**
	 * mProgress always lies in [0, mMax].
	 */
	private int mMax = 100;
	private int mProgress = 0;
	// Thumb position in steps, not rounded; follows the finger while it is down.
	private float mProgressX = 0;

	private long start_tick;
	private boolean second_precision;
	private List<RecordInfo> recordinfo;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context) {
		super(context);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mOnSeekBarChangeListener = l;
	}

	/**
	 * Lowering the max pulls the progress down without calling the listener.
	 */
	public void setMax(int max) {
		mMax = max;
		if (mProgress > max) {
			mProgress = max;
			mProgressX = max;
		}
		invalidate();
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	/**
	 * @param start_tick       time of step 0, in ms since the epoch
	 * @param second_precision true when one step is one second
	 */
	public void sethour_precision(long start_tick, boolean second_precision) {
		this.start_tick = start_tick;
		this.second_precision = second_precision;
		invalidate();
	}

	/**
	 * Where the thumb is, in steps (may lie between two steps).
	 */
	public float getProgressX() {
		return mProgressX;
	}

	public void setisHaveMotion(List<RecordInfo> recordinfo) {
		this.recordinfo = recordinfo;
		invalidate();
	}

	/**
	 * Clamped to [0, mMax]. The listener is called only on a real change. For user input,
	 * mProgressX keeps the unrounded finger position.
	 */
	private void setProgress(int progress, boolean fromUser) {
		if (progress < 0)
			progress = 0;
		if (progress > mMax)
			progress = mMax;
		if (!fromUser)
			mProgressX = progress;
		if (progress != mProgress) {
			mProgress = progress;
			invalidate();
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onProgressChanged(this, progress, fromUser);
			}
		}
	}

	private int getBarLength() {
		// The thumb centre travels this width; one radius is left free at each end so the thumb is
		// never clipped.
		return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * THUMB_RADIUS;
	}

	private float stepToX(float step) {
		// e.g. max 100, bar 400 px, left padding 10: step 25 is drawn at x = 10 + 12 + 25 x 400 /
		// 100 = 122.
		return getPaddingLeft() + THUMB_RADIUS + step * getBarLength() / mMax;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getPaddingTop() + getPaddingBottom() + 2 * THUMB_RADIUS;
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float left = stepToX(0);
		float right = stepToX(mMax);
		float thumb = stepToX(mProgressX);

		mPaint.setStrokeWidth(6);
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(left, y, right, y, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawLine(left, y, thumb, y, mPaint);

		if (second_precision && null != recordinfo) {
			mPaint.setColor(Color.RED);
			// Records are in minutes since the epoch; the bar's steps are seconds after
			// start_tick.
			long start_second = start_tick / 1000;
			for (RecordInfo record : recordinfo) {
				// e.g. start_tick 3600000 ms (second 3600) and a record at minute 61 lasting 2
				// minutes cover steps 60 to 180.
				long from = record.starttime * 60 - start_second;
				long to = from + record.keep * 60;
				// Segments that lie wholly before step 0 or after the end are skipped; the rest
				// are clipped to the bar.
				if (to <= 0 || from >= mMax)
					continue;
				float x1 = stepToX(Math.max(from, 0));
				float x2 = stepToX(Math.min(to, mMax));
				// Very short segments are widened to 2 px so they remain visible.
				if (x2 - x1 < 2)
					x2 = x1 + 2;
				canvas.drawLine(x1, y, x2, y, mPaint);
			}
		}

		mPaint.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
		canvas.drawCircle(thumb, y, THUMB_RADIUS, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			trackTouchEvent(event);
			// The listener hears the start of tracking before the first progress change from this
			// touch.
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStartTrackingTouch(this);
			}
			// The progress is rounded to the nearest step, while the thumb stays exactly under the
			// finger.
			setProgress(Math.round(mProgressX), true);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouchEvent(event);
			setProgress(Math.round(mProgressX), true);
			break;
		case MotionEvent.ACTION_UP:
			trackTouchEvent(event);
			setProgress(Math.round(mProgressX), true);
			setPressed(false);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		// A cancel leaves the progress where the last move put it.
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mOnSeekBarChangeListener != null) {
				mOnSeekBarChangeListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	/**
	 * Moves the thumb under the finger, kept within the bar.
	 */
	private void trackTouchEvent(MotionEvent event) {
		int length = getBarLength();
		float x = event.getX() - getPaddingLeft() - THUMB_RADIUS;
		if (x < 0)
			x = 0;
		if (x > length)
			x = length;
		// e.g. a finger 200 px into a 400 px bar with max 3600 gives step 1800.0.
		mProgressX = x * mMax / length;
		invalidate();
	}
}
