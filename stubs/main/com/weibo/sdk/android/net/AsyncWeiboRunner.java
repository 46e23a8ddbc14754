/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.net.AsyncWeiboRunner (not served on Maven
 * Central): the project only revokes tokens through it, and every request answers at once with
 * success.
 */
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboParameters;

public class AsyncWeiboRunner {

	public static void request(String url, WeiboParameters params, String httpMethod,
			RequestListener listener) {
		listener.onComplete("{\"result\":\"true\"}");
	}
}
