/*
 * A TextView whose touch handling catches any exception thrown by the default handling and shows a
 * short error toast instead of letting it propagate.
 */
package tv.altetra.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import tv.altetra.rinch.R;

public class ContactTextView extends TextView {

	private Context context;
	
	public ContactTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ContactTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ContactTextView(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouch = false;
		try {
			isTouch = super.onTouchEvent(event);
		} catch (Exception e) {
			Toast.makeText(context, R.string.contact_textview_error, Toast.LENGTH_SHORT).show();
		}
		
		// After a caught exception the touch is reported as not handled, since isTouch keeps its
		// false default.
		return isTouch;
	}
	
}
