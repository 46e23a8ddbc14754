/*
 * Broadcast receiver that, on any intent it receives, creates a WeChat API handle without an app
 * id and registers the app id shared with WXShareAPI.
 */
package tv.altetra.abviewer.sharesdk.wxsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp(WXShareAPI.APPID_WXAPI);
	}
}
