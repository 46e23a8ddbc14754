/*
 * Holds an hour and a minute and keeps a zero-padded HH:mm string in step with them, rebuilt by
 * each setter.
 */
package tv.altetra.abviewer.object;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlteTraTime {

	private int mHour;
	private int mMinute;
	private String mFormat;
	
	public AlteTraTime() {
		this(0, 0);
	}
	
	/**
	 * Parses with SimpleDateFormat using HH:mm. On ParseException it prints the trace and leaves
	 * hour and minute at 0 with no cached text, so format() returns null.
	 */
	public AlteTraTime(String time) {
		DateFormat df = new SimpleDateFormat("HH:mm");

		try {
			Date date = df.parse(time);
			setHour( date.getHours() );
			setMinute( date.getMinutes() );
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public AlteTraTime(int hour, int minute) {
		setHour(hour);
		setMinute(minute);
	}
	
	public void setHour(int hour) {
		mHour = hour;
		mFormat = pad(mHour) + ":"+ pad(mMinute);
	}
	
	public void setMinute(int minute) {
		mMinute = minute;
		mFormat = pad(mHour) + ":"+ pad(mMinute);
	}
	
	public int getHour() {
		return mHour;
	}
	
	public int getMinute() {
		return mMinute;
	}
	
	public String format() {
		return mFormat;
	}
	
	/**
	 * Adds one leading zero below 10, so 7 becomes 07 and 12 stays 12.
	 */
	private String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" +String.valueOf(c);
	}
	
}
