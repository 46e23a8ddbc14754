/*
 * Draws an 11-tick scale labelled 0 to 100 over a VerticalSeekBar and passes touch start and stop
 * to an optional listener. Tick positions run along the canvas x axis, using the top and bottom
 * paddings and the view height. The cross position is taken from the view width.
 * setProgressLocation sets progress to seconds since local midnight, the same way as the
 * horizontal bar.
 */
package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Date;

/**
 * 带刻度的竖直拖动条，覆盖基类的onDraw()方法，重新绘制刻度
 */
public class GraduationVerticalSeekBar extends VerticalSeekBar {

	/**
	 * Optional receiver of drag start and stop; every call site checks it for null.
	 */
	private OnVerticalSeekBarChangeListener mOnVerticalSeekBarChangeListener;

	public interface OnVerticalSeekBarChangeListener {
		void onStartTrackingTouch();

		void onStopTrackingTouch();
	}

	private long select_time;

	public GraduationVerticalSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public GraduationVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraduationVerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int mPaddingLeft = getPaddingLeft();
		int mPaddingRight = getPaddingRight();
		// 20 px is added to each vertical padding to leave room for the end labels.
		int mPaddingTop = getPaddingTop() + 20;
		int mPaddingBottom = getPaddingBottom() + 20;

		/* 计算获取有效高度 */
		int width = getWidth();
		int height = getHeight();
		// The track loses another 20 px. With height 500 and no padding, mLength is 440 and space
		// is 44.
		int mLength = height - mPaddingTop - mPaddingBottom - 20;
		/* 绘制刻度线，每5格为长，其余为短 */
		float space = mLength / 10f;

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(3);// 设置线宽
		Typeface font = Typeface.create("宋体", Typeface.BOLD);
		p.setTextSize(20);
		// The base line starts at paddingBottom + 30, and the ticks start at paddingTop + 30. The
		// two only meet when the top and bottom paddings are equal.
		canvas.drawLine(10 + mPaddingBottom, this.getWidth() / 2, mPaddingBottom
				+ mLength + 10, this.getWidth() / 2, p);// 绘制基准线
		// Long labelled ticks sit at indices 0, 5 and 10, so the labels read 0, 50 and 100; the
		// rest are short ticks.
		for (int index = 0; index < 11; index++) {
			if (index % 5 == 0) {
				canvas.drawLine(index * space + (this.getPaddingTop() + 30),
						this.getWidth() / 2 - 20, index * space
								+ (this.getPaddingTop() + 30),
						this.getWidth() / 2, p);
				if (index < 10)
					canvas.drawText(new StringBuilder(String.valueOf(index * 10))
							.toString(), this.getPaddingTop() + 20 + index
							* space, this.getWidth() / 2 + 30, p);
				else
					canvas.drawText(new StringBuilder(String.valueOf(index * 10))
							.toString(), this.getPaddingTop() + 20 + index
							* space, this.getWidth() / 2 + 30, p);
			} else
				canvas.drawLine(index * space + (this.getPaddingTop() + 30),
						this.getWidth() / 2 - 10, index * space
								+ (this.getPaddingTop() + 30), this.getWidth()
								/ 2, p);

		}
	}

	public void setProgressLocation(long select_tick) {
		Date select_data = new Date(select_tick);
		int time = select_data.getHours();
		int minute = select_data.getMinutes();
		int second = select_data.getSeconds();
		// For example, 08:00:15 gives progress 28815.
		long Progress = time * 60 * 60 + minute * 60 + second;
		this.setProgress((int) Progress);
		select_data.setHours(0);
		select_data.setMinutes(0);
		select_data.setSeconds(0);
		select_time = select_data.getTime() / (1000 * 60);
	}

	/**
	 * 更新VerticalSeekBar滑动监听器
	 * 
	 * @param l
	 */
	public void setOnVerticalSeekBarChangeListener(
			OnVerticalSeekBarChangeListener l) {
		mOnVerticalSeekBarChangeListener = l;
	}

	@Override
	public void onStartTrackingTouch() {
		super.onStartTrackingTouch();
		// The base handling runs first, then the listener is told.
		if (mOnVerticalSeekBarChangeListener != null) {
			mOnVerticalSeekBarChangeListener.onStartTrackingTouch();
		}
	}

	@Override
	public void onStopTrackingTouch() {
		super.onStopTrackingTouch();
		if (mOnVerticalSeekBarChangeListener != null) {
			mOnVerticalSeekBarChangeListener.onStopTrackingTouch();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// On finger lift the listener gets onStopTrackingTouch before the base class handles the
		// event, and the event is still passed on to it.
		case MotionEvent.ACTION_UP:
			if (mOnVerticalSeekBarChangeListener != null) {
				mOnVerticalSeekBarChangeListener.onStopTrackingTouch();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

}
