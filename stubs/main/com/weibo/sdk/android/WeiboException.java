/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboException (not served on Maven Central):
 * an error answered by the Weibo API.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
