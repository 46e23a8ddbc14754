/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboDialogError (not served on Maven
 * Central): a failed sign-in page.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

	public WeiboDialogError(String message) {
		super(message);
	}
}
