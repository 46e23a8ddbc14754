/*
 * Shows a contact screen with two images. Tapping the first sends an ACTION_VIEW intent with a
 * fixed web address, and tapping the second inflates a layout into a PopupWindow centered over the
 * screen. initView must run after setContentView and before the listeners are attached, because
 * they use the fields it fills.
 */
package tv.altetra.abviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import tv.altetra.rinch.R;

public class ContactMeActivity extends Activity {

	private ImageView contact_image1;
	private ImageView contact_image2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_me);
		initView();

		contact_image1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");    
                Uri content_url = Uri.parse("http://weibo.com/u/1234567890");
                intent.setData(content_url);  
                // Throws ActivityNotFoundException if no installed app can handle the VIEW intent.
                startActivity(intent);
			}
		});
		
		contact_image2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup mView = (ViewGroup) ((LayoutInflater) ContactMeActivity.this
						.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.contact_me_weixin_erweima, null, true);
				// The last constructor argument makes the popup focusable, so it receives key
				// events such as Back.
				PopupWindow popupWindow = new PopupWindow(mView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						true);
				// A background drawable lets the popup close when touched outside or when Back is
				// pressed.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
				popupWindow.showAtLocation(contact_image2, Gravity.CENTER, 0, 0);
				popupWindow.setOutsideTouchable(true);
			}
		});
	}

	/**
	 * 初始化views
	 */
	private void initView() {
		// Both lookups need R.layout.contact_me set first; a missing id leaves the field null and
		// the listener setup in onCreate fails.
		contact_image1 = (ImageView) findViewById(R.id.contact_image1);
		contact_image2 = (ImageView) findViewById(R.id.contact_image2);
	}
}
