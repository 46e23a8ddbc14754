/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.WeiboParameters (not served on Maven Central):
 * the parameters of an API request.
 */
package com.weibo.sdk.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	public final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}
}
