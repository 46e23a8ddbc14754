/*
 * Shows one bitmap in a matrix-driven ImageView. All scaling and panning go into a supplementary
 * matrix, which is concatenated onto a base matrix and pushed to the view after each change.
 * Setting a bitmap fits it to the stored screen size. zoomTo rescales around a point and then
 * re-centres, while the duration variants repeat those steps on the view's Handler until the time
 * runs out. The back key first shrinks a magnified image to the minimum scale, and only passes the
 * press on when the image is already there.
 */
package tv.altetra.abviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import tv.altetra.abviewer.fragment.WulianAlarmFragment;

public class TouchView extends ImageView {
	
	private final float MAX_ZOOM = 3.0f;
	/**
	 * Lower scale bound; layoutToCenter overwrites it with the fit-to-screen scale, so zoomTo and
	 * the back key cannot shrink the image below that fit.
	 */
	private float MIN_ZOOM = (float)1;
	/**
	 * Offset the running postTranslateDur animation has already applied, so each frame posts only
	 * the difference from the previous one.
	 */
	private float tag;
	/**
	 * Scratch buffer reused by getValue for Matrix.getValues.
	 */
	private final float mMatrixValues[] = new float[9];

	// Result of combining mBaseMatrix and mSuppMatrix
	private final Matrix mDisplayMatrix = new Matrix();
	// Base transformation applied before the user's changes
	private final Matrix mBaseMatrix = new Matrix();

	// This is the supplementary transformation which reflects what
	// the user has done in terms of zooming.
	private final Matrix mSuppMatrix = new Matrix();
	
	private final Handler mHandler = new Handler();
	
	private Bitmap mBitmap=null;//当前的显示的图
	private int screenH,screenW;
	/**
	 * Scale picked by the last layoutToCenter, capped at MAX_ZOOM.
	 */
	private float scaleRate;
	private int imageHeight,imageWidth;
	
    
	public TouchView(Context context) {
		super(context);
		tag = 0f;
		setScaleType();
	}
	
	public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tag = 0f;
        setScaleType();
    }
    
    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tag = 0f;
        setScaleType();
    }
    private void setScaleType(){
    	// ImageView applies setImageMatrix only in MATRIX mode, so every constructor sets this.
    	setScaleType(ScaleType.MATRIX);
    }
    
    public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		mBitmap = bitmap;
		imageHeight = bitmap.getHeight();
		imageWidth = bitmap.getWidth();
		// The screen size comes from static fields of WulianAlarmFragment, so they must hold real
		// values before a bitmap is set, or the fit below divides a zero size.
		screenH = WulianAlarmFragment.screenHeight;
		screenW = WulianAlarmFragment.screenWidth;
		layoutToCenter();
	}
	   
   public void layoutToCenter(){
	   float scaleWidth = (float)screenW/imageWidth;        
       float scaleHeight = (float)screenH/imageHeight;
       // The smaller ratio fits the whole image, e.g. screen 1080x1920 and image 640x480 give
       // 1.6875 and 4.0, so 1.6875 is used.
       scaleRate = Math.min(scaleWidth,scaleHeight);
       // This is assigned before clamping, so a fit scale above 3 leaves MIN_ZOOM greater than
       // MAX_ZOOM; onKeyUp takes the smaller of the two for that reason.
       MIN_ZOOM = scaleRate;
       if (scaleRate > MAX_ZOOM) {
    	   scaleRate = MAX_ZOOM;
       } else if (scaleRate < MIN_ZOOM) {
    	   scaleRate = MIN_ZOOM;
       }
	   // After the reset getScale returns 1, so deltaScale equals scaleRate.
	   mSuppMatrix.reset();
	   float old_scale = getScale();
	   float deltaScale = scaleRate/old_scale;
       mSuppMatrix.postScale(deltaScale, deltaScale);
       // Centers vertically with 200 px taken from the free space, e.g. (1920 - 1.6875*480 -
       // 200)/2 = 455 px down. Calling this again starts over from a fresh matrix.
       mSuppMatrix.postTranslate(0, (screenH-scaleRate*imageHeight-200)/2);
       setImageMatrix(getImageViewMatrix());
   }
   
   public float getScaleRate(){
	   return scaleRate;
   }
   
	public float getMaxScale() {
		return MAX_ZOOM;
	}
	
	public float getScale(){
		// Only the X scale of the supplementary matrix is read; scaling here is always uniform,
		// and the base matrix is never changed in this class.
		return getValue(mSuppMatrix);
	}
	
	private float getValue(Matrix matrix) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }
	
	/**
	 * Moves dy pixels vertically over d milliseconds at a linear rate, e.g. dy=300 and d=150 give
	 * 2 px/ms, so a frame at 60 ms posts 120 minus the offset already applied.
	 */
	public void postTranslateDur( final float dy, float d ) {
        tag = 0f;
        final float incrementPerMs = dy / d;
        final float durationMs = d;
		final long startTime = System.currentTimeMillis();
        mHandler.post( new Runnable(){
			@Override
            public void run() {
                long now = System.currentTimeMillis();
                // Clamping to the duration makes the last frame land exactly on dy and ends the
                // reposting.
                float currentMs = Math.min(durationMs, now - startTime);              
                postTranslate( 0, (incrementPerMs * currentMs) - tag);
                tag = ( incrementPerMs * currentMs);
               
                if ( currentMs < durationMs ) {
                    mHandler.post( this );
                }
            }
        });
    }
	
	public void postTranslate(float deltaX, float deltaY){
	  mSuppMatrix.postTranslate(deltaX, deltaY);
      setImageMatrix(getImageViewMatrix());
	}

	private Matrix getImageViewMatrix() {	                        
        // The same matrix instance is rebuilt and returned on every call, so a caller's reference
        // changes with the next call.
        mDisplayMatrix.set( mBaseMatrix );
        mDisplayMatrix.postConcat( mSuppMatrix );
        return mDisplayMatrix;
    }
	
	/**
	 * Takes an absolute scale, clamps it, and turns it into a ratio against the current one, e.g.
	 * current 2 and target 3 post 1.5 about the given pivot, then re-centres.
	 */
	public void zoomTo( float scale, float centerX, float centerY ) {
        if ( scale > MAX_ZOOM ) {
            scale = MAX_ZOOM;
        } else if ( scale < MIN_ZOOM) {
        	scale = MIN_ZOOM;
        }
        
        float old_scale = getScale();
        float deltaScale = scale/old_scale;
        
        mSuppMatrix.postScale( deltaScale, deltaScale, centerX, centerY );
        center();
        
    }
	
	protected void zoomTo( final float scale, final float centerX, final float centerY, final float durationMs ) {
        // Linear path from the scale at call time, e.g. 1 to 3 over 200 ms is 0.01 per ms, so the
        // frame at 100 ms asks for 2. Each frame goes through the immediate zoomTo, so clamping
        // and centring apply every time.
        final float incrementPerMs = (scale - getScale()) / durationMs;
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();
        
        mHandler.post( new Runnable() {
        
                public void run() {
                    long now = System.currentTimeMillis();
                    float currentMs = Math.min( durationMs, now - startTime );
                    float target = oldScale + ( incrementPerMs * currentMs );
                    zoomTo( target, centerX, centerY );
                    
                    if ( currentMs < durationMs ) {
                        mHandler.post( this );
                    }
                }
            } );
    }
	
	/**
	 * Maps the bitmap bounds into view coordinates. On each axis an image smaller than the view is
	 * centred, and a larger one has its nearest edge pulled in to close any gap. For example, a
	 * height of 800 in a 1000 view with top 50 moves down by 50. Any exception, such as no bitmap
	 * yet, is printed and ignored.
	 */
	private void center(){
		try {
			RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			getImageViewMatrix().mapRect(rect);
			float deltaX = 0, deltaY = 0;
			float height = rect.height();
	        float width = rect.width();
	        final int viewHeight = getHeight();
	        final int viewWidth = getWidth();
	        if (height < viewHeight) {
	            deltaY = (viewHeight - height) / 2 - rect.top;
	        } else if (rect.top > 0) {
	        	deltaY = -rect.top;
	        } else if (rect.bottom < viewHeight) {
	            deltaY = getHeight() - rect.bottom;
	        }
	
	        final int viewWidth1 = viewWidth;
	        if (width < viewWidth1) {
	            deltaX = (viewWidth1 - width) / 2 - rect.left;
	        } else if (rect.left > 0) {
	        	deltaX = -rect.left;
	        } else if (rect.right < viewWidth1) {
	        	deltaX = viewWidth1 - rect.right;
	        }
	        postTranslate( deltaX, deltaY);
			setImageMatrix(getImageViewMatrix());
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * The first back press is tracked and consumed, so onKeyUp decides what it does; repeats go to
	 * the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean result=true;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if ( event.getRepeatCount() == 0 ) {
                    event.startTracking();
                } else {
                    result = super.onKeyDown( keyCode, event );
                }
                break;
            }
            default: {
                result = super.onKeyDown( keyCode, event );
                break;
            }
        }
        
        return result;
    }
	@Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        
        boolean result = true;
        
        switch ( keyCode ) {
            case KeyEvent.KEYCODE_BACK: {
                // Only a tracked, uncancelled release counts as a back press here.
                if ( event.isTracking() && !event.isCanceled() ) {
                    // A zoomed image is reset to its smallest allowed scale first, and only a second
                    // back press goes to the default handling.
                    float minScale = Math.min( MIN_ZOOM, MAX_ZOOM );
                    if ( getScale() > minScale ) {
                        zoomTo( minScale, getWidth()/2.0f, getHeight()/2.0f );
                    } else {
                        result = super.onKeyUp( keyCode, event );
                    }
                } else {
                    result = super.onKeyUp( keyCode, event );
                }
                
                break;
            }
            
            default: {
                result = super.onKeyUp( keyCode, event );
                break;
            }
        }

        return result;
    }

}
