/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.net.RequestListener (not served on Maven
 * Central): the answer to an API request.
 */
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

public interface RequestListener {

	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
