/*
 * Extends the Android Gallery with zooming for the TouchView inside the selected item. A touch
 * listener tracks pinch distance to scale the image. On release, it slides an image taller than
 * WulianAlarmFragment.screenHeight so that no gap shows at the top or bottom. A gesture detector
 * adds double-tap zoom. Flings move one item at a time by simulating D-pad key presses.
 */
package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import tv.altetra.abviewer.fragment.WulianAlarmFragment;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class PicGallery extends Gallery {
	private static final String TAG = "PicGallery";
	private static final Log LOG = Log.getLog();

	private GestureDetector gestureScanner;
	/**
	 * Last TouchView found by a touch, intercept or double tap; shared by the touch listener and
	 * the double-tap handler.
	 */
	private TouchView imageView;

	public PicGallery(Context context) {
		super(context);
	}

	public PicGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor installs the double-tap detector and the pinch listener; the other
		// two keep plain Gallery behaviour.
		gestureScanner = new GestureDetector(new MySimpleGesture());
		this.setOnTouchListener(new OnTouchListener() {
			// The finger distance at the start of a pinch (0 until the first two-finger move) and
			// the image scale captured at ACTION_DOWN.
			float baseValue;
			float originalScale;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// With an empty adapter there is no selected view, so the event is left to the Gallery.
				View selected = PicGallery.this.getSelectedView();
				if (selected == null) {
					return false;
				}
				View view = selected.findViewById(
						R.id.imageview_gallary_item);
				if (view instanceof TouchView) {
					imageView = (TouchView) view;

					gestureScanner.onTouchEvent(event);

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						baseValue = 0;
						originalScale = imageView.getScale();
						break;
					case MotionEvent.ACTION_MOVE:

						// pinch zoom: scale relative to the first finger distance
						if (event.getPointerCount() == 2) {
							float x = event.getX(0) - event.getX(1);
							float y = event.getY(0) - event.getY(1);
							float value = (float) java.lang.Math.sqrt(x * x + y
									* y);

							LOG.v("value:" + value);
							if (baseValue == 0) {
								baseValue = value;
							} else {
								// Example: fingers start 200 px apart and move to 300 px, giving a
								// scale of 1.5, so an image at 2.0 on touch-down zooms to 3.0.
								// Since x + getX(1) equals getX(0), the zoom pivots on the first
								// pointer.
								float scale = value / baseValue;
								imageView
										.zoomTo(originalScale * scale,
												x + event.getX(1), y
														+ event.getY(1));
							}
						}

						break;

					case MotionEvent.ACTION_UP:
						imageView = (TouchView) view;
						float width = imageView.getScale()
								* imageView.getImageWidth();
						float height = imageView.getScale()
								* imageView.getImageHeight();
						// snap a tall image back so it covers the screen vertically
						if ((int) height > WulianAlarmFragment.screenHeight) {
							float[] values = new float[9];

							Matrix mat = imageView.getImageMatrix();
							mat.getValues(values);
							float top = values[Matrix.MTRANS_Y];
							float bottom = top + height;
							// A gap above the image (top > 0) is closed by moving it up by top
							// over 200 ms, and a gap above the screen bottom by moving it down by
							// the shortfall. Example: screen 1000, height 1200, top -300 gives
							// bottom 900, so the image moves down 100.
							if (top > 0
									&& height >= WulianAlarmFragment.screenHeight) {
								imageView.postTranslateDur(-top, 200);
							}
							Log.i("manga", "bottom:" + bottom);
							if (bottom < WulianAlarmFragment.screenHeight
									&& height >= WulianAlarmFragment.screenHeight) {
								imageView
										.postTranslateDur(
												WulianAlarmFragment.screenHeight
														- bottom, 200);
							}
						}

						break;

					}
				}
				// Returning false lets the Gallery still handle every event, so scrolling and
				// flinging keep working alongside zoom.
				return false;

			}
		});
	}

	/**
	 * True when the finger moved right, which reveals the item to the left.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		// Holds the selected view when that view is itself a TouchView, otherwise null.
		imageView = getTouchView();

		return super.onInterceptTouchEvent(evt);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		// Moves exactly one item per fling by emulating a D-pad press instead of the Gallery's
		// momentum scroll.
		onKeyDown(keyCode, null);
		return true;
	}

	private TouchView getTouchView() {
		getFirstVisiblePosition();
		if (getSelectedView() instanceof TouchView) {
			return (TouchView) getSelectedView();
		}
		return null;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View view = PicGallery.this.getSelectedView().findViewById(
					R.id.imageview_gallary_item);
			if (view instanceof TouchView) {
				imageView = (TouchView) view;
				try {
					// Above the base rate, a double tap returns to it; otherwise the scale grows
					// by 0.5, capped at the maximum. Example: at rate 1.0 the image zooms to 1.5,
					// and the next double tap returns it to 1.0.
					if (imageView.getScale() > imageView.getScaleRate()) {
						imageView.zoomTo(imageView.getScaleRate(),
								e.getRawX(), e.getRawY(), 200f);
					} else {
						float scale = imageView.getScale();
						scale += 0.5;
						if (scale >= imageView.getMaxScale()) {
							scale = imageView.getMaxScale();
						}
						imageView.zoomTo(scale, e.getRawX(), e.getRawY(), 200f);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return true;
		}
	}
}
