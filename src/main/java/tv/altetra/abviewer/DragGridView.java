package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * A GridView whose items can be moved: a long press on an item picks it up, a picture of it
 * follows the finger, and on release the listener is told the item's position and the position
 * it was dropped on (INVALID_POSITION when dropped outside the items). The owner changes its
 * data and refreshes the adapter.
 * <p>
 * Touches are watched in dispatchTouchEvent, because the items' own buttons take them first.
 */
public class DragGridView extends GridView {

	public interface OnChanageListener {
		void onChange(int from, int to);
	}

	private OnChanageListener onChanageListener;

	private final Handler mHandler = new Handler();

	private final int mTouchSlop;

	private int mDownX, mDownY;
	private int mMoveX, mMoveY;
	// finger position inside the picked-up item
	private int mOffsetX, mOffsetY;

	private int mDragPosition = INVALID_POSITION;
	private View mDragView;
	private Bitmap mDragBitmap;
	private boolean isDrag = false;

	private final Paint mDragPaint = new Paint();

	private final Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Alpha 180 of 255: the picture of the dragged item is drawn about 70% opaque.
		mDragPaint.setAlpha(180);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(180);
	}

	public DragGridView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragPaint.setAlpha(180);
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			// INVALID_POSITION when the press is between or beyond the items; no long press is
			// timed then.
			mDragPosition = pointToPosition(x, y);
			if (mDragPosition != INVALID_POSITION) {
				mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isDrag) {
				mMoveX = x;
				mMoveY = y;
				invalidate();
				// During a drag, moves are consumed here and reach neither the items nor the
				// grid's scrolling.
				return true;
			}
			// A finger that moves before the long press is a scroll.
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
				mHandler.removeCallbacks(mLongPressRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
			mHandler.removeCallbacks(mLongPressRunnable);
			if (isDrag) {
				// The source is read before stopDrag; the target is the position under the release
				// point.
				int from = mDragPosition;
				stopDrag();
				if (onChanageListener != null) {
					// to is INVALID_POSITION when the item is released outside the items. from and
					// to may be equal.
					onChanageListener.onChange(from, pointToPosition(x, y));
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongPressRunnable);
			if (isDrag) {
				stopDrag();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startDrag() {
		// Child index = adapter position minus first visible position. If the item is no longer on
		// screen this is null and no drag starts.
		mDragView = getChildAt(mDragPosition - getFirstVisiblePosition());
		if (mDragView == null) {
			return;
		}
		isDrag = true;
		mMoveX = mDownX;
		mMoveY = mDownY;
		// The offset keeps the finger at the same spot on the picture as it had on the item.
		mOffsetX = mDownX - mDragView.getLeft();
		mOffsetY = mDownY - mDragView.getTop();

		mDragBitmap = Bitmap.createBitmap(mDragView.getWidth(), mDragView.getHeight(),
				Bitmap.Config.ARGB_8888);
		mDragView.draw(new Canvas(mDragBitmap));
		// The item is hidden, not removed, so its cell stays empty until the drop.
		mDragView.setVisibility(View.INVISIBLE);

		// The item's buttons saw the press; cancel it so no click follows the drop.
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX,
				mDownY, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		// Keep the moves here, not in a scrolling parent.
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
	}

	private void stopDrag() {
		isDrag = false;
		mDragView.setVisibility(View.VISIBLE);
		mDragView = null;
		// The picture is drawn only while isDrag, so it can be freed here.
		mDragBitmap.recycle();
		mDragBitmap = null;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isDrag) {
			canvas.drawBitmap(mDragBitmap, mMoveX - mOffsetX, mMoveY - mOffsetY, mDragPaint);
		}
	}
}
