/*
 * Downloads the APK named in the start intent on a worker thread, shows its progress and outcome
 * in one notification, and hands the file to the package installer. The download listener drives
 * the progress bar, and the final text replaces it under the same notification ID. When an MD5 is
 * given, the file is checked before the install. Every start ends by stopping only its own start
 * ID.
 */
package tv.altetra.abviewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * Downloads the new APK named by the extra "downloadUrl" (the upgrade notification of
 * SoftWareUpgradeService, or FirmwareUpgradeFragment) into SystemUtility.SD_SAVE_PATH, showing
 * the progress in notification 78, then starts the package installer on it if it matches the
 * update XML's MD5 (the extra "apkMd5").
 */
public class AppUpgradeService extends Service {
	private static final Log LOG = Log.getLog();

	/** SystemUtility.deleteABViewFile cancels this notification on exit. */
	private static final int mDownloadNotificationID = 78;

	/**
	 * Set in onCreate before any start command runs, then used from both the main thread and the
	 * download thread.
	 */
	private NotificationManager mNotifManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service works only through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String downloadUrl = intent.getStringExtra("downloadUrl");
		final String apkMd5 = intent.getStringExtra("apkMd5");
		LOG.v("Download new version from " + downloadUrl);
		// Posts the 0% notification at once, before the worker thread has opened any connection.
		showProgress(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(SystemUtility.SD_SAVE_PATH);
				dir.mkdirs();
				// Keeps only the text after the last slash, e.g. "a/b/app.apk" gives "app.apk";
				// with no slash, lastIndexOf is -1 and the whole URL becomes the name.
				final File apk = new File(dir, downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
				try {
					DownloadUtils.download(downloadUrl, apk, false, new DownloadUtils.DownloadListener() {
						@Override
						public void downloading(int progress) {
							showProgress(progress);
						}

						@Override
						public void downloaded() {
							// Shows the "downloaded" text before the MD5 check; if the check then
							// fails, the failure text replaces it under the same ID.
							showResult(R.string.app_upgrade_downloaded);
						}
					});
					// A missing or empty MD5 skips the check. The comparison ignores case because
					// Guava's HashCode.toString gives lowercase hex.
					if (apkMd5 != null && !apkMd5.isEmpty()
							&& !apkMd5.equalsIgnoreCase(Files.asByteSource(apk).hash(Hashing.md5()).toString())) {
						// Thrown so that the catch block below reports the failure and install is
						// never reached.
						throw new IOException("MD5 does not match the update XML");
					}
					install(apk);
				} catch (Exception e) {
					LOG.e("Download new version failed: " + e.getMessage());
					showResult(R.string.app_upgrade_download_fail);
				}
				// Runs after both success and failure. stopSelf(startId) stops the service only if
				// no later start has arrived, so an overlapping download keeps it alive.
				stopSelf(startId);
			}
		}).start();
		// If the process dies mid-download, the download is not restarted.
		return Service.START_NOT_STICKY;
	}

	private void showProgress(int progress) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_upgrade_notification);
		views.setTextViewText(R.id.app_upgrade_progresstext, getString(R.string.app_upgrade_downloading, progress));
		// The bar's maximum is 100, so progress is read as a percentage. The same value fills the
		// formatted text.
		views.setProgressBar(R.id.app_upgrade_progressbar, 100, progress, false);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setTicker(getString(R.string.app_upgrade_notificationtitle));
		builder.setContent(views);
		// Ongoing, so the user cannot swipe it away while the download runs.
		builder.setOngoing(true);
		mNotifManager.notify(mDownloadNotificationID, builder.build());
	}

	private void showResult(int textId) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_upgrade_notification);
		views.setTextViewText(R.id.app_upgrade_progresstext, getString(textId));
		// The result view keeps only the text line and hides the whole progress block.
		views.setViewVisibility(R.id.app_upgrade_progressblock, View.GONE);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContent(views);
		builder.setAutoCancel(true);
		mNotifManager.notify(mDownloadNotificationID, builder.build());
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because the activity is started from a Service context, which has no task of its
		// own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
