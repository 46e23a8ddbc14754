/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXAppExtendObject (not served on Maven
 * Central): shared app data (file bytes plus extra info).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public byte[] fileData;
	public String extInfo;
}
