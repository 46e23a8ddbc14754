/*
 * Declares one share operation per kind of content; each takes a Context and an AShareBaseInfo
 * whose payload object the implementation casts to the type that kind needs.
 */
package tv.altetra.abviewer.sharesdk;

import android.content.Context;

public interface IShareAPI {
	public void shareText(Context ctx, AShareBaseInfo info);
	public void shareImage(Context ctx, AShareBaseInfo info);
	public void shareVideo(Context ctx, AShareBaseInfo info);
	public void shareLowBandVideo(Context ctx, AShareBaseInfo info);
	public void shareWebpage(Context ctx, AShareBaseInfo info);
	public void shareAppdata(Context ctx, AShareBaseInfo info);
}
