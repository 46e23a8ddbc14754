/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.Weibo (not served on Maven Central): the app's
 * Weibo entry point that SsoHandler signs in with.
 */
package com.weibo.sdk.android;

public class Weibo {
	private static final Weibo INSTANCE = new Weibo();

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return INSTANCE;
	}
}
