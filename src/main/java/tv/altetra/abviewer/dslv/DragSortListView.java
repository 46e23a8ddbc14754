package tv.altetra.abviewer.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import tv.altetra.rinch.R;

/**
 * ListView whose rows can be reordered by dragging: a touch on a row's drag handle (attr
 * drag_handle_id, default R.id.drag_handle) lifts a picture of the row that follows the finger;
 * a line marks where it would land, and on release the DropListener gets drop(from, to), "to"
 * being the index the item should end up at. Near the top or bottom (attr drag_scroll_start, a
 * fraction of the height) the list scrolls at the speed the DragScrollProfile gives. With
 * remove_enabled, a tap on a row's view click_remove_id (default R.id.click_remove) calls the
 * RemoveListener.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        /**
         * @param w how deep the dragged row is in the scroll region, 0 at its inner edge to 1 at
         *          the list's edge
         * @param t milliseconds since the previous scroll step
         * @return scroll speed in pixels per millisecond
         */
        float getSpeed(float w, long t);
    }

    /**
     * About 60 scroll steps a second.
     */
    private static final int SCROLL_FRAME = 16;

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragScrollProfile mScrollProfile;

    private boolean mDragEnabled;
    private int mDragHandleId;
    private boolean mRemoveEnabled;
    private int mClickRemoveId;
    private float mDragScrollStart;

    /** List position of the row being dragged, INVALID_POSITION when no drag is going on. */
    private int mDragPos = INVALID_POSITION;
    /**
     * Meaningful only while mDragPos is valid. It is the "to" passed to drop.
     */
    private int mDropPos;
    /**
     * Set on the down event on a remove view. The remove happens only if the release is still on
     * that view.
     */
    private int mRemovePos = INVALID_POSITION;
    private Bitmap mFloatBitmap;
    /**
     * The top of the floating picture in list coordinates. mTouchOffset keeps the finger at the
     * same spot on the picture as on the row, so the picture does not jump when the drag starts.
     */
    private int mFloatY;
    private int mTouchOffset;
    private long mLastScrollTime;

    private Paint mFloatPaint = new Paint();
    private Paint mMarkPaint = new Paint();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        mDragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        mDragHandleId = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, R.id.drag_handle);
        mRemoveEnabled = a.getBoolean(R.styleable.DragSortListView_remove_enabled, false);
        mClickRemoveId = a.getResourceId(R.styleable.DragSortListView_click_remove_id, R.id.click_remove);
        mDragScrollStart = a.getFloat(R.styleable.DragSortListView_drag_scroll_start, 0.3f);
        // float_alpha runs 0..1 and is scaled to 0..255; the default 0.7 gives 178.
        mFloatPaint.setAlpha((int) (255 * a.getFloat(R.styleable.DragSortListView_float_alpha, 0.7f)));
        a.recycle();
        mMarkPaint.setColor(0xFF33B5E5);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragScrollProfile(DragScrollProfile ssp) {
        mScrollProfile = ssp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down event can start a drag or a remove. Returning true sends the rest of the
        // gesture to onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int pos = pointToPosition(x, y);
            if (pos != INVALID_POSITION) {
                // pointToPosition gives a list position; the child index is that minus the first
                // visible position.
                View row = getChildAt(pos - getFirstVisiblePosition());
                // The drag handle is checked before the remove view, and a drag needs a
                // DropListener.
                if (mDragEnabled && mDropListener != null && hits(row, mDragHandleId, x, y)) {
                    startDrag(pos, row, y);
                    return true;
                }
                if (mRemoveEnabled && mRemoveListener != null && hits(row, mClickRemoveId, x, y)) {
                    mRemovePos = pos;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos != INVALID_POSITION) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloat((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveFloat((int) ev.getY());
                // Read before stopDrag clears the drag state, and drop is called after it. The
                // listener can then change the adapter with no drag in progress.
                int from = mDragPos;
                int to = mDropPos;
                stopDrag();
                // Releasing over the starting row calls nothing.
                if (from != to) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            }
            return true;
        }
        if (mRemovePos != INVALID_POSITION) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                int which = mRemovePos;
                mRemovePos = INVALID_POSITION;
                // The row can be null if it has scrolled out of view by the release.
                View row = getChildAt(which - getFirstVisiblePosition());
                if (row != null && hits(row, mClickRemoveId, (int) ev.getX(), (int) ev.getY())) {
                    mRemoveListener.remove(which);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mRemovePos = INVALID_POSITION;
                break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Whether (x, y) of this list falls on the row's visible child view with the given id. */
    private boolean hits(View row, int id, int x, int y) {
        View v = row.findViewById(id);
        if (v == null || v.getVisibility() != VISIBLE) {
            return false;
        }
        // The view's own rectangle is moved into this list's coordinates, the ones touch events
        // use.
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        offsetDescendantRectToMyCoords(v, r);
        return r.contains(x, y);
    }

    private void startDrag(int pos, View row, int y) {
        // The picture is taken once, so later changes to the row do not show on it.
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));
        mDragPos = pos;
        mDropPos = pos;
        mTouchOffset = y - row.getTop();
        mFloatY = row.getTop();
        mLastScrollTime = SystemClock.uptimeMillis();
        // Keeps a scrolling parent from taking the move events during the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // The runnable reposts itself every frame until stopDrag removes it.
        postDelayed(mScrollRunnable, SCROLL_FRAME);
        invalidate();
    }

    private void stopDrag() {
        mDragPos = INVALID_POSITION;
        mFloatBitmap = null;
        removeCallbacks(mScrollRunnable);
        invalidate();
    }

    private void moveFloat(int y) {
        mFloatY = y - mTouchOffset;
        updateDropPos();
        invalidate();
    }

    /** The drop position is the row under the middle of the floating picture. */
    private void updateDropPos() {
        // With the picture's top at 200 and height 80, the centre is 240; the first child whose
        // bottom is below 240 is the drop row.
        int centre = mFloatY + mFloatBitmap.getHeight() / 2;
        int first = getFirstVisiblePosition();
        // The last visible row, used when the centre is below every child.
        int pos = first + getChildCount() - 1;
        for (int i = 0; i < getChildCount(); i++) {
            if (centre < getChildAt(i).getBottom()) {
                pos = first + i;
                break;
            }
        }
        // Capped at the last item.
        mDropPos = Math.min(pos, getCount() - 1);
    }

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long t = now - mLastScrollTime;
            mLastScrollTime = now;
            int centre = mFloatY + mFloatBitmap.getHeight() / 2;
            // With height 1000 and start 0.3, the region is 300 px. A centre at 150 gives w = 0.5
            // upward, and one at 900 gives w = (900 - 700) / 300 ≈ 0.67 downward.
            float region = getHeight() * mDragScrollStart;
            float w = 0;
            int dir = 0;
            if (centre < region) {
                w = (region - centre) / region;
                dir = -1;
            } else if (centre > getHeight() - region) {
                w = (centre - (getHeight() - region)) / region;
                dir = 1;
            }
            if (dir != 0 && mScrollProfile != null) {
                // A centre past the list edge makes w exceed 1, so it is capped. The pixels are
                // truncated: 0.05 px/ms over 16 ms is 0.8, which gives no scroll in that step.
                int dy = dir * (int) (mScrollProfile.getSpeed(Math.min(w, 1f), t) * t);
                if (dy != 0) {
                    scrollListBy(dy);
                    updateDropPos();
                    invalidate();
                }
            }
            // Reposted even when nothing scrolled, so scrolling starts as soon as the picture
            // enters a region.
            postDelayed(this, SCROLL_FRAME);
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragPos != INVALID_POSITION) {
            View target = getChildAt(mDropPos - getFirstVisiblePosition());
            if (target != null && mDropPos != mDragPos) {
                // The line goes above the target when moving up and below it when moving down,
                // where the item will land.
                int lineY = mDropPos < mDragPos ? target.getTop() : target.getBottom();
                // density as half the thickness makes the line about 2 dp thick.
                float half = getResources().getDisplayMetrics().density;
                canvas.drawRect(0, lineY - half, getWidth(), lineY + half, mMarkPaint);
            }
            // Drawn after the rows and the line, so the picture is on top.
            canvas.drawBitmap(mFloatBitmap, 0, mFloatY, mFloatPaint);
        }
    }
}
