/*
 * Draws the adapter's items in rows around the middle row, shifted by scrollingOffset. Touches go
 * through a GestureDetector. A drag calls doScroll directly. A fling drives the Scroller, and
 * scrollStep replays the scroller's movement frame by frame into doScroll. When a fling ends, or
 * the detector leaves the up event unconsumed, justify starts a second scroller run that removes
 * the leftover offset, and the end of that run calls finishScrolling. doScroll keeps the offset
 * and currentItem consistent: each whole row of offset moves the current item by one and is taken
 * out of the offset.
 */
package tv.altetra.abviewer.wheel.widget;


import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import tv.altetra.rinch.R;

/**
 * Vertical picker wheel: shows the adapter's items in rows with the current item in the middle
 * row, scrolls by drag and fling, and always comes to rest on a whole item.
 */
public class WheelView extends View {

    /**
     * Rows that fit the default height, itemHeight * 5.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int TEXT_SIZE_SP = 20;
    private static final int ITEM_PADDING_DP = 8;
    /**
     * Milliseconds of the settling motion started by justify.
     */
    private static final int SCROLLING_DURATION = 400;
    /**
     * Milliseconds between scrollStep frames.
     */
    private static final int FRAME_DELAY = 16;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean isCyclic;

    /** How far (px) the rows are shifted down from the rest position of the current item. */
    private int scrollingOffset;
    /**
     * Set by startScrolling on the first drag or fling and cleared by finishScrolling.
     */
    private boolean isScrollingPerformed;
    /**
     * True while the scroller runs the settling motion, so that scrollStep ends with
     * finishScrolling and does not call justify again.
     */
    private boolean isJustifying;
    /**
     * Scroller position at the previous frame; scrollStep turns the difference into a doScroll
     * delta. Each fling or settle sets it to its start position.
     */
    private int lastScrollY;

    private Scroller scroller;
    private GestureDetector gestureDetector;

    private Paint itemsPaint;
    private Paint valuePaint;
    private int itemHeight;
    private int padding;
    private Drawable centerDrawable;


    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        padding = (int) (ITEM_PADDING_DP * getResources().getDisplayMetrics().density);

        itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemsPaint.setTextSize(textSize);
        itemsPaint.setTextAlign(Paint.Align.CENTER);
        itemsPaint.setColor(Color.GRAY);
        valuePaint = new Paint(itemsPaint);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setFakeBoldText(true);

        Paint.FontMetricsInt fm = itemsPaint.getFontMetricsInt();
        // Row height is the text height plus padding above and below; for example, ascent -19,
        // descent 5 and padding 8 give 40 px.
        itemHeight = fm.descent - fm.ascent + 2 * padding;

        setBackgroundResource(R.drawable.wheel_bg);
        centerDrawable = getResources().getDrawable(R.drawable.wheel_val);

        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // The offset is reset so that the new items start at rest; currentItem is kept.
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    /**
     * Interpolator of the motion that settles the wheel on a whole item.
     */
    public void setInterpolator(Interpolator interpolator) {
        // A running fling or settle is stopped before the scroller is replaced, because scrollStep
        // reads this field.
        stopScrolling();
        scroller = new Scroller(getContext(), interpolator);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * The text of the current item.
     */
    public String getCurrentItemValue() {
        // Requires an adapter; with StrericWheelAdapter an out-of-range index gives null.
        return adapter.getItem(currentItem);
    }

    /**
     * An index outside the items wraps round on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            // Negative indexes wrap too: with 5 items, -1 gives (-1 % 5 + 5) % 5 = 4, and 7 gives
            // 2.
            index = (index % count + count) % count;
        }
        // Setting the same index keeps the offset in progress. doScroll relies on this and
        // restores the offset itself after a change.
        if (index != currentItem) {
            currentItem = index;
            scrollingOffset = 0;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxLength = adapter != null ? adapter.getMaximumLength() : 0;
        // The width fits the longest item, measured in widths of "0", plus two paddings on each
        // side.
        int width = (int) (maxLength * itemsPaint.measureText("0")) + 4 * padding;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        if (adapter != null && adapter.getItemsCount() > 0) {
            int count = adapter.getItemsCount();
            Paint.FontMetricsInt fm = itemsPaint.getFontMetricsInt();
            // The rows drawn on each side fill half the height plus two spare rows for the rows
            // sliding in at the edges; height 200 with itemHeight 40 gives 100 / 40 + 2 = 4.
            int rows = centerY / itemHeight + 2;
            for (int i = -rows; i <= rows; i++) {
                int index = currentItem + i;
                if (isCyclic) {
                    index = (index % count + count) % count;
                } else if (index < 0 || index >= count) {
                    continue;
                }
                String text = adapter.getItem(index);
                if (text == null) {
                    continue;
                }
                // Row i sits i rows below the middle, plus the offset. Subtracting (ascent +
                // descent) / 2 centres the glyphs vertically on that line.
                float baseline = centerY + i * itemHeight + scrollingOffset - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(text, getWidth() / 2f, baseline, i == 0 ? valuePaint : itemsPaint);
            }
        }
        // The highlight band is one row tall around the middle and is drawn over the text.
        centerDrawable.setBounds(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2);
        centerDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return true;
        }
        // A fling consumes the up event and starts its own motion; otherwise the released wheel is
        // settled.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch cancels any fling or settle, so the finger takes over from the current
            // offset.
            stopScrolling();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the old position minus the new one, so negating it moves the rows with
            // the finger.
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int count = adapter.getItemsCount();
            // A scroller position is currentItem * itemHeight minus the offset. A non-cyclic fling
            // is bounded between the rows of the first and last items; a cyclic one is practically
            // unbounded.
            int maxY = isCyclic ? Integer.MAX_VALUE / 2 : (count - 1) * itemHeight;
            int minY = isCyclic ? -maxY : 0;
            // For example, item 3 with rows of 40 and an offset of 10 starts the fling at 110.
            lastScrollY = currentItem * itemHeight - scrollingOffset;
            startScrolling();
            isJustifying = false;
            // The velocity is halved and negated: a downward swipe lowers the scroller position,
            // and scrollStep turns that into a positive delta, moving the rows down.
            scroller.fling(0, lastScrollY, 0, (int) -velocityY / 2, 0, 0, minY, maxY);
            postDelayed(scrollStep, FRAME_DELAY);
            return true;
        }
    };

    /** One frame of a fling or of the settling motion: moves the rows by what the scroller moved. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // The scroller is advanced to the present time before its position is read. The delta
            // is the previous position minus the current one, the same sign rule used at the start
            // of a fling.
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = lastScrollY - currY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            // A finished fling hands over to justify, and a finished settle ends the loop through
            // finishScrolling.
            if (!scroller.isFinished()) {
                postDelayed(this, FRAME_DELAY);
            } else if (isJustifying) {
                isJustifying = false;
                finishScrolling();
            } else {
                justify();
            }
        }
    };

    /**
     * Shifts the rows by delta px; whenever the shift passes half a row the neighbouring item
     * becomes the current one. A non-cyclic wheel stops at its first and last items.
     */
    private void doScroll(int delta) {
        scrollingOffset += delta;
        // Whole rows passed, rounded so that half a row switches the item: with itemHeight 40, an
        // offset of 25 gives count 1, and the previous item becomes current.
        int count = Math.round((float) scrollingOffset / itemHeight);
        int pos = currentItem - count;
        int items = adapter.getItemsCount();
        if (isCyclic) {
            pos = (pos % items + items) % items;
        } else if (pos < 0) {
            // At an end, only the rows actually available are counted, so the rest stays in the
            // offset and is then clamped.
            count = currentItem;
            pos = 0;
        } else if (pos >= items) {
            count = currentItem - items + 1;
            pos = items - 1;
        }
        // setCurrentItem zeroes the offset when the item changes, so the offset is saved first and
        // the consumed rows are subtracted afterwards: 25 minus one row of 40 leaves -15.
        int offset = scrollingOffset;
        setCurrentItem(pos);
        scrollingOffset = offset - count * itemHeight;
        if (!isCyclic) {
            // A non-cyclic wheel may drift at most one row past its first or last item.
            scrollingOffset = Math.max(-itemHeight, Math.min(itemHeight, scrollingOffset));
        }
        invalidate();
    }

    /** Moves the rows back so that the current item sits exactly in the middle. */
    private void justify() {
        if (scrollingOffset == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        isJustifying = true;
        // The scroller runs from 0 to scrollingOffset. The per-frame deltas are the negatives of
        // its steps, so together they remove exactly the offset by the end.
        scroller.startScroll(0, 0, 0, scrollingOffset, SCROLLING_DURATION);
        postDelayed(scrollStep, FRAME_DELAY);
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        // Without this, a frame still pending would find the scroller finished and start a settle.
        removeCallbacks(scrollStep);
        isJustifying = false;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
        }
        invalidate();
    }
}
