/*
 * Stand-in for the Weibo SDK's com.weibo.sdk.android.Oauth2AccessToken (not served on Maven
 * Central): a token with its absolute expiry time in milliseconds.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/**
	 * expiresIn is in seconds from now, as the sign-in answer gives it.
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
