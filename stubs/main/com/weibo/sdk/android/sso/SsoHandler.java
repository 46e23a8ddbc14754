/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.sso.SsoHandler (not served on Maven Central):
 * sign-in that always succeeds at once. Each sign-in makes a new uid and token from a counter (no
 * real key); the answer has no userName, so callers look the name up with UsersAPI.show.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	/** Token lifetime given out, in seconds (one day). */
	private static final String EXPIRES_IN = "86400";

	private static int signIns;

	/**
	 * Ignores both arguments; the Weibo SDK signs in through the activity.
	 */
	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		int n;
		synchronized (SsoHandler.class) {
			n = ++signIns;
		}
		Bundle values = new Bundle();
		values.putString("access_token", "token" + n);
		values.putString("expires_in", EXPIRES_IN);
		values.putString("uid", String.valueOf(1000000000L + n));
		listener.onComplete(values);
	}

	/**
	 * Nothing comes back through the activity result: authorize has already answered.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
