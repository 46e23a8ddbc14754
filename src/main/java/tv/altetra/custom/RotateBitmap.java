package tv.altetra.custom;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap together with a rotation in degrees; gives the matrix that turns the bitmap about its
 * centre, for Bitmap.createBitmap(b, 0, 0, w, h, matrix, filter).
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		// Java's % keeps the sign: 450 becomes 90 and -90 stays -90.
		mRotation = rotation % 360;
	}

	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			// Move the centre to the origin, turn, then move it to the centre of the turned size.
			int cx = mBitmap.getWidth() / 2;
			int cy = mBitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(mRotation);
			// For example, 200x100 turned 90 degrees: the centre (100,50) goes to the origin and
			// is then moved to (50,100), so the 100x200 result starts at 0,0.
			matrix.postTranslate(getWidth() / 2, getHeight() / 2);
		}
		return matrix;
	}

	private boolean isOrientationChanged() {
		// An odd number of quarter turns swaps width and height: 90, 270 and -90 do, 180 does not.
		return (mRotation / 90) % 2 != 0;
	}

	private int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	private int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}
}
