/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXTextObject (not served on Maven
 * Central): shared text.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
