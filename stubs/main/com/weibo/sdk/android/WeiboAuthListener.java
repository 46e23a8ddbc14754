/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboAuthListener (not served on Maven
 * Central): the sign-in result.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
