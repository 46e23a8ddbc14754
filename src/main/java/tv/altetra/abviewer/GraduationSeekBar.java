/*
 * Draws a 24-hour time scale over a horizontal SeekBar and overlays red segments for recorded
 * periods. setProgressLocation turns a timestamp into seconds since local midnight for the
 * progress. It also stores that midnight, in minutes since the epoch, in select_time. onDraw
 * places each record's starttime, in minutes, against that midnight, converts it to seconds and
 * scales it by getMax. The segments line up with the hour ticks only when the max is 86400.
 */
package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Date;
import java.util.List;

public class GraduationSeekBar extends SeekBar {
	/**
	 * Local midnight of the selected day in minutes since the epoch; it stays 0 until
	 * setProgressLocation runs, so earlier draws measure records from the epoch.
	 */
	private long select_time;
	private List<RecordInfo> recordinfo;

	public GraduationSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GraduationSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraduationSeekBar(Context context) {
		super(context);
	}

	public void setisHaveMotion(List<RecordInfo> recordinfo) {
		this.recordinfo = recordinfo;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int mPaddingLeft = getPaddingLeft();
		int mPaddingRight = getPaddingRight();
		/* 计算获取有效长度 */
		int width = getWidth();
		// Usable track length between the paddings; ticks and record segments are both scaled to
		// it.
		int mLength = width - mPaddingLeft - mPaddingRight;
		/* 绘制刻度线，每3格为长，其余为短 */
		float space = mLength / 24f;

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(3);// 设置线宽
		Typeface font = Typeface.create("宋体", Typeface.BOLD);
		p.setTextSize(18);
		canvas.drawLine(mPaddingLeft, this.getHeight() / 2 - 1, mPaddingLeft
				+ mLength, this.getHeight() / 2 - 1, p);// 绘制基准线
		// 25 ticks mark hours 0 through 24, so the last one sits at the right end of the track.
		for (int index = 0; index < 25; index++) {
			// Every third hour gets a long tick and a label. For example, with mLength 960, space
			// is 40 and hour 12 sits at paddingLeft + 480.
			if (index % 3 == 0) {
				canvas.drawLine(this.getPaddingLeft() + index * space,
						this.getHeight() / 2 - 20, index * space
								+ this.getPaddingLeft(), this.getHeight() / 2, p);

				// One-digit labels shift 6 px left and two-digit labels 10 px, to roughly centre
				// the text on its tick.
				if (index < 10)
					canvas.drawText(new StringBuilder(String.valueOf(index))
							.toString(), this.getPaddingLeft() + index * space
							- 6, this.getHeight() / 2 + 20, p);
				else
					canvas.drawText(new StringBuilder(String.valueOf(index))
							.toString(), this.getPaddingLeft() + index * space
							- 10, this.getHeight() / 2 + 20, p);
			} else
				canvas.drawLine(this.getPaddingLeft() + index * space,
						this.getHeight() / 2 - 10, index * space
								+ this.getPaddingLeft(), this.getHeight() / 2, p);

		}
		if (null != recordinfo) {
			p.setColor(Color.RED);
			for (RecordInfo record : recordinfo) {
				long temp = record.starttime - select_time;
				// temp is minutes after the selected midnight; a record starting at or before
				// midnight, or 1440 minutes (a full day) or more later, is skipped.
				if (temp <= 0 || temp >= 1440)
					continue;
				// Minutes become seconds and are then scaled to pixels by max. For example, with
				// max 86400 and mLength 960, a start 360 minutes in gives 21600 s, then 240 px,
				// which is the hour-6 tick.
				float y_pos = temp * 60;
				float keep = record.keep * 60;
				y_pos = y_pos * mLength / this.getMax() + mPaddingLeft;
				keep = keep * mLength / this.getMax();
				// A minimum width of 2 px keeps very short recordings visible.
				if (keep < 2)
					keep = 2;
				canvas.drawLine(y_pos, this.getHeight() / 2 - 1, y_pos + keep,
						this.getHeight() / 2 - 1, p);// 绘制录像段
			}
		}
	}

	public void setProgressLocation(long select_tick) {
		Date select_data = new Date(select_tick);
		int time = select_data.getHours();
		int minute = select_data.getMinutes();
		int second = select_data.getSeconds();
		// Progress is seconds since local midnight in the default time zone; 13:05:30 gives 47130.
		long Progress = time * 60 * 60 + minute * 60 + second;
		this.setProgress((int) Progress);
		select_data.setHours(0);
		select_data.setMinutes(0);
		select_data.setSeconds(0);
		// Hours, minutes and seconds are cleared, and the integer division by 60000 drops the
		// leftover milliseconds.
		select_time = select_data.getTime() / (1000 * 60);
	}
}
