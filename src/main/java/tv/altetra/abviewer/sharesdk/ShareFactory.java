/*
 * Lazily builds a single shared registry that maps integer ids to share back-ends, holding only
 * the WeChat one under ID_WXAPI; only the Context passed on the first getInstance call is used.
 */
package tv.altetra.abviewer.sharesdk;

import android.content.Context;
import android.util.SparseArray;

import tv.altetra.abviewer.sharesdk.wxsdk.WXShareAPI;

public class ShareFactory {
	public static final int ID_WXAPI = 0;
	
	private static ShareFactory mInstance;
	private SparseArray<IShareAPI> mTargeSDK;
	
	private ShareFactory(Context ctx) {
		mTargeSDK = new SparseArray<IShareAPI>();
		mTargeSDK.put(ID_WXAPI, new WXShareAPI(ctx));
	}
	
	public static ShareFactory getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new ShareFactory(ctx);
		}
		return mInstance;
	}
	
	public IShareAPI getShareSDK(int id) {
		// An unregistered id returns null.
		return mTargeSDK.get(id, null);
	}
}
