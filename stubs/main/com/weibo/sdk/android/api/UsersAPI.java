/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.api.UsersAPI (not served on Maven Central):
 * answers show(uid) at once with a small user made from the uid (no description, no picture URL).
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(long uid, RequestListener listener) {
		listener.onComplete("{\"id\":" + uid + ",\"screen_name\":\"weibo" + uid
				+ "\",\"description\":\"\",\"profile_image_url\":\"\"}");
	}
}
