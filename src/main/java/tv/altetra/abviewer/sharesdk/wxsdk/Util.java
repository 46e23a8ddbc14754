package tv.altetra.abviewer.sharesdk.wxsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.altetra.utils.Log;

/**
 * Bitmap and file helpers for building WeChat share messages.
 */
public class Util {
	private static final Log LOG = Log.getLog();

	/**
	 * The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling comes only after compress, which still reads the pixels. The returned
			// bytes do not depend on the bitmap.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * len bytes of the file from offset, or everything from offset to the end when len is -1;
	 * null when the file cannot be read.
	 */
	public static byte[] readFromFile(String fileName, int offset, int len) {
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(fileName, "r");
			if (len == -1) {
				// With len -1 the read runs to the end of the file. For example, a 1000-byte file
				// from offset 200 gives 800 bytes.
				len = (int) (in.length() - offset);
			}
			byte[] data = new byte[len];
			in.seek(offset);
			// A file that ends before len bytes makes readFully throw EOFException, so a short
			// read returns null rather than a partly filled array.
			in.readFully(data);
			return data;
		} catch (IOException e) {
			LOG.e("readFromFile " + fileName + " failed: " + e.getMessage());
			return null;
		} finally {
			// The file is closed on both the success and the failure path. A failing close is only
			// printed and does not change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The image file scaled to fit inside width x height with its aspect ratio kept; with crop it
	 * is scaled to cover width x height and the centre is cut out, so the result is exactly that
	 * size. null when the file cannot be decoded.
	 */
	public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Decode at the largest power-of-two reduction that still leaves at least the size
		// needed, so a large photo is never decoded in full.
		double ratioX = (double) options.outWidth / width;
		double ratioY = (double) options.outHeight / height;
		// For example, fitting a 1600x1200 photo into 100x100 gives ratios 16 and 12. Crop uses
		// the smaller ratio and gets inSampleSize 8, decoding about 200x150, which still covers
		// 100x100. Fit uses the larger ratio and gets 16, decoding about 100x75, which fits
		// inside.
		double ratio = crop ? Math.min(ratioX, ratioY) : Math.max(ratioX, ratioY);
		options.inSampleSize = 1;
		while (options.inSampleSize * 2 <= ratio) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null) {
			LOG.e("extractThumbNail: can not decode " + path);
			return null;
		}

		double scaleX = (double) width / bm.getWidth();
		double scaleY = (double) height / bm.getHeight();
		// Continuing the crop case: 200x150 is scaled by max(0.5, 0.667), giving 133x100. The
		// centre cut then starts 16 px from the left.
		double scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		int newWidth = Math.max(1, (int) Math.round(bm.getWidth() * scale));
		int newHeight = Math.max(1, (int) Math.round(bm.getHeight() * scale));
		if (crop) {
			// Rounding can leave a side one pixel short of the target. The rectangle cut out below
			// must lie inside the scaled bitmap.
			newWidth = Math.max(width, newWidth);
			newHeight = Math.max(height, newHeight);
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		// createScaledBitmap can return the same bitmap when the size is unchanged, and recycling
		// it then would destroy the result.
		if (scaled != bm) {
			bm.recycle();
		}
		if (!crop) {
			return scaled;
		}
		Bitmap cropped = Bitmap.createBitmap(scaled, (newWidth - width) / 2, (newHeight - height) / 2, width, height);
		if (cropped != scaled) {
			scaled.recycle();
		}
		return cropped;
	}
}
