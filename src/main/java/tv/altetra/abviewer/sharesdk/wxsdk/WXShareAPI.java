/*
 * Implements the share interface on the WeChat SDK. Each share method wraps the AShareBaseInfo
 * payload in the matching WeChat media object, puts that in a WXMediaMessage with a title,
 * description and optional thumbnail, and sends it as a SendMessageToWX request. The constructor
 * creates the API handle once and registers the app id, so every later send reuses that handle.
 * The timeline scene is chosen only when the action flag equals FLAG_SHARETO_TIMELINE; any other
 * value, including the default 0, sends to a chat session.
 */
package tv.altetra.abviewer.sharesdk.wxsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URL;

import tv.altetra.abviewer.sharesdk.AShareBaseInfo;
import tv.altetra.abviewer.sharesdk.IShareAPI;

public class WXShareAPI implements IShareAPI {
	/**
	 * The same id is registered by AppRegister when it receives a broadcast.
	 */
	public static final String APPID_WXAPI = "WX_APP_ID";
	public static final int FLAG_SHARETO_FRIEND = 0;
	public static final int FLAG_SHARETO_TIMELINE = 1;
	/**
	 * Edge length in pixels of the square thumbnails built in shareImage and shareAppdata.
	 */
	private static final int THUMB_SIZE = 150;

	private IWXAPI mWXapi;
	
	public WXShareAPI(Context ctx) {
		mWXapi = WXAPIFactory.createWXAPI(ctx, APPID_WXAPI, false);
		registerApp();
	}

	private void registerApp() {
		/**
		 * 将该app注册到微信
		 */
		mWXapi.registerApp(APPID_WXAPI);
	}
	
	@Override
	public void shareText(Context ctx, AShareBaseInfo info) {
		WXTextObject textObj = new WXTextObject();
		// The info description becomes the sent text, while the message description comes from the
		// payload object, which must be a String or null or the cast throws ClassCastException.
		textObj.text = info.getDescription();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = info.getTitle();
		msg.description = (String)info.getShareObject();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = info.getActionFlag() == FLAG_SHARETO_TIMELINE ? 
				 SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXapi.sendReq(req);
	}
	
	@Override
	public void shareImage(Context ctx, AShareBaseInfo info) {
		WXImageObject imgObj = null;
		Bitmap bmp = null;

		// The payload may be a Bitmap, a local file path String or a URL; any other type leaves
		// bmp null, and the method returns without sending.
		if (info.getShareObject() instanceof Bitmap) {
			Bitmap b = (Bitmap)info.getShareObject();
			imgObj = new WXImageObject(b);
			bmp = b;
		} else if (info.getShareObject() instanceof String) {
			String localPath = (String)info.getShareObject();
			imgObj = new WXImageObject();
			imgObj.setImagePath(localPath);
			// Here the image object points at the file path, and the file is decoded only to make
			// the thumbnail; a file that fails to decode leaves bmp null and stops the share.
			bmp = BitmapFactory.decodeFile(localPath);
		} else if (info.getShareObject() instanceof URL) {
			URL url = (URL)info.getShareObject();
			try {
				// Downloads and decodes on the calling thread; an IOException is printed and the
				// share is dropped.
				bmp = BitmapFactory.decodeStream(url.openStream());
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			imgObj = new WXImageObject(bmp);
		}

		if (bmp == null) {
			return;
		}

		//先做一次缩略处理.
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// Scales to 150x150 whatever the aspect ratio, so a 300x150 bitmap is squeezed to half its
		// width.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		// For a Bitmap payload this recycles the caller's own bitmap, so the caller must not use
		// it after the call.
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = info.getActionFlag() == FLAG_SHARETO_TIMELINE ? 
					 SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXapi.sendReq(req);
	}

	@Override
	public void shareVideo(Context ctx, AShareBaseInfo info) {
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = (String)info.getShareObject();

		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = info.getTitle();
		msg.description = info.getDescription();
		// A thumbnail is attached only for a positive resource id; 0, the field's default, means
		// no thumbnail.
		if (info.getThumRes() > 0) {
			Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), info.getThumRes());
			msg.thumbData = Util.bmpToByteArray(thumb, true);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		req.scene = info.getActionFlag() == FLAG_SHARETO_TIMELINE ? 
				 SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXapi.sendReq(req);
	}
	

	public void shareLowBandVideo(Context ctx, AShareBaseInfo info) {
		WXVideoObject video = new WXVideoObject();
		// Only the low-band URL is set, and unlike shareVideo no thumbnail is attached.
		video.videoLowBandUrl = (String)info.getShareObject();

		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = info.getTitle();
		msg.description = info.getDescription();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		req.scene = info.getActionFlag() == FLAG_SHARETO_TIMELINE ? 
				 SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXapi.sendReq(req);
	}
	
	public void shareWebpage(Context ctx, AShareBaseInfo info) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = (String)info.getShareObject();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = info.getTitle();
		msg.description = info.getDescription();

		// Unlike shareVideo, there is no check on the resource id here, so the thumbnail resource
		// is decoded every time.
		Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), info.getThumRes());
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = info.getActionFlag() == FLAG_SHARETO_TIMELINE ? 
				 SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXapi.sendReq(req);
	}
	

	public void shareAppdata(Context ctx, AShareBaseInfo info) {
		WXAppExtendObject appdata = new WXAppExtendObject();
		// The payload is a local file path; the same file supplies both the file data and a
		// THUMB_SIZE thumbnail.
		String path = (String)info.getShareObject();
		appdata.fileData = Util.readFromFile(path, 0, -1);
		appdata.extInfo = "App Info fram iMoreCam";
		WXMediaMessage msg = new WXMediaMessage();
		msg.setThumbImage(Util.extractThumbNail(path, THUMB_SIZE, THUMB_SIZE, true));
		msg.title = info.getTitle();
		msg.description = info.getDescription();
		
		msg.mediaObject = appdata;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("appdata");
		req.message = msg;
		req.scene = info.getActionFlag() == FLAG_SHARETO_TIMELINE ? 
				SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXapi.sendReq(req);
	}
	
	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, so "img" at 1000 ms gives
		// "img1000"; a null type gives only the timestamp. Two sends of the same type within one
		// millisecond get equal transaction strings.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
