/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXVideoObject (not served on Maven
 * Central): a shared video link.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
	public String videoUrl;
	public String videoLowBandUrl;
}
