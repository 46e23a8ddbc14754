/*
 * Static helpers for converting dp to pixels, a bitmap to bytes, bytes to a drawable, and text to
 * a date; none keeps state beyond the shared logger.
 */
package tv.altetra.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	private final static Log LOG = Log.getLog();

	public static int dpToPx(Resources res, int dp) {
		// Multiplies by the display density and truncates toward zero; for example, 16 dp at
		// density 2.0 gives 32 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * Encodes as PNG, which ignores the quality argument, and recycles the bitmap passed in, so
	 * the caller must not draw it afterwards.
	 */
	public static byte[] bitmap2Byte(Bitmap bitmap) {
		long startTime = System.currentTimeMillis();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		bitmap.recycle();
		LOG.v("转换图片===" + (System.currentTimeMillis() - startTime));
		return os.toByteArray();
	}

	public static Drawable byte2Drawable(byte[] b, Resources res) {//byte数组转drawable
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		return Drawable.createFromResourceStream(res, null, bais, "src");
	}

	/**
	 * Unparsable input returns null rather than throwing, because the ParsePosition variant of
	 * parse is used, and any text after the seconds is ignored. A new format per call avoids
	 * sharing a SimpleDateFormat between threads.
	 */
	public static Date stringToDate(String dateString) {
		ParsePosition position = new ParsePosition(0);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateValue = simpleDateFormat.parse(dateString, position);
		return dateValue;
	}

}
