/*
 * Checks a remote service for a newer version of the app and, at a suitable hour, posts a
 * notification that starts AppUpgradeService with the download URL and MD5. Each start command
 * runs a background query keyed by the "username" extra, and parseXML stores the returned enable
 * flag, server and IP in the application's memory cache. If the cached flag is "1",
 * upgradeRunnable is posted to the handler. It downloads an update XML from the cached IP plus a
 * release or dev path and passes the root element to doUpdateXMLParsing. That method caches the
 * version, URL and MD5, may notify, and reposts upgradeRunnable two hours later, so checks repeat
 * until onDestroy removes it.
 */
package tv.altetra.abviewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.altetra.rinch.R;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.Log;

/**
 * 升级服务
 */

public class SoftWareUpgradeService extends Service {
	private static final Log LOG = Log.getLog();

	/**
	 * Set in onCreate. Its memory cache is the shared store that both the query thread and the
	 * upgrade thread read and write.
	 */
	private MainApplication mApp;

	/**
	 * Memory-cache keys under which doUpdateXMLParsing stores the latest version, download URL and
	 * MD5, so other code can read the last check result.
	 */
	public static final String LAST_SWVERSION = "LAST_SWVERSION";
	public static final String LATEST_VERSIONDOWNLOAD = "LATEST_VERSIONDOWNLOAD";
	public static final String LATEST_VERSIONMD5 = "LATEST_VERSIONMD5";

	private static final String UPGRADE_URL_RELEASE = CustomizationVersion.getVersionUpdateReleaseURL();
	private static final String UPGRADE_URL_DEV = CustomizationVersion.getVersionUpdateDevURL();

	/**
	 * Keys filled by parseXML from the "enable", "server" and "ip" tags. The enable value decides
	 * whether the periodic check starts.
	 */
	private static final String TAG_UPGRADE = "UPGRADE_ENABLED";
	private static final String TAG_UPGRADE_SERVER = "UPGRADE_SERVER";
	private static final String TAG_UPGRADE_IP = "UPGRADE_IP";
	/**
	 * Stream the current update XML is parsed from. It is replaced on each check and closed in the
	 * worker's finally block.
	 */
	private InputStream inxml = null;

	private int count = 0;

	/**
	 * Fixed ID, cancelled before every evaluation, so at most one update prompt is shown at a
	 * time.
	 */
	public static final int mUpdatePromptNoticationID = 98;
	/**
	 * Decided once in onCreate. A card mounted or removed later is not seen until the service is
	 * created again.
	 */
	private boolean sdCardExist;
	private NotificationManager mNotifManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		mApp = (MainApplication) getApplication();
		mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The username is read on the calling thread and captured as final by the worker thread.
		final String userName = intent.getStringExtra("username");
		LOG.v("Check update for " + userName);
		// Network I/O runs on a new thread because onStartCommand runs on the main thread.
		new Thread(new Runnable () {
		@Override
				public void run() {
				// Without a username nothing is queried and the periodic check is not started by
				// this call.
				if (userName != null) {
					final String url = "http://update.vendor.example/query2/update?jid=" + userName;
					AndroidHttpClient client = null;
					try {
						// Both the connect and read timeouts are 5000 ms, so an unresponsive
						// server fails the query after about five seconds per phase.
						client = AndroidHttpClient.newInstance("");
						HttpParams httpParams = client.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
						HttpConnectionParams.setSoTimeout(httpParams, 5000);

						URI website = new URI(url);
						HttpGet request = new HttpGet();
						request.setURI(website);
						HttpResponse response = client.execute(request);

						int statuscode = response.getStatusLine().getStatusCode();
						if (HttpStatus.SC_OK == statuscode) {
							// Lines are joined without separators. For XML this only drops
							// whitespace between tags, which parseXML skips anyway.
							BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							String string;
							StringBuilder builder = new StringBuilder();
							while ((string = bufferedReader.readLine()) != null) {
								builder.append(string);
							}
							parseXML(builder.toString());
						} else {
							LOG.e("upgrade Service Unavailable return code=" + statuscode);
						}
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					} finally {
						if (client != null) {
							client.close();
						}
					}
					// This runs even when the query failed, so a flag cached by an earlier
					// successful query can still start the check.
					if ("1".equals(mApp.getMemoryCache().get(TAG_UPGRADE))) {
								// Removing first keeps a pending two-hour repost from
								// doUpdateXMLParsing from running alongside this immediate run, so
								// only one cycle stays scheduled.
								upgradeHandler.removeCallbacks(upgradeRunnable);
								upgradeHandler.post(upgradeRunnable);
							}
					}
				}
		}).start();
		// If the process is killed, the service is not restarted, and the two-hour cycle stops
		// with it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the repeating cycle. A worker thread that has already started still finishes its
		// check.
		upgradeHandler.removeCallbacks(upgradeRunnable);
		super.onDestroy();
	}

	/**
	 * Created while the service instance is constructed on the main thread, so posted runnables
	 * run on the main looper even when posted from worker threads.
	 */
	Handler upgradeHandler = new Handler();
    /**
     * Runs on the main thread and only starts a worker, so the download never blocks the UI.
     */
    Runnable upgradeRunnable = new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                    @Override
                        public void run() {
                                    // Used only as the connect timeout. No read timeout is set on
                                    // this connection.
                                    int intTimeout = 15000;
                                    HttpURLConnection urlConnection = null;
                                    // Default used when there is no SD card or conf.txt cannot be
                                    // read.
                                    String dl_path = UPGRADE_URL_RELEASE;
                                    LOG.v("Default dl path " + dl_path);

                                    try {
                                        // conf.txt on external storage selects between release and
                                        // dev paths and persists that choice across runs.
                                        if (sdCardExist) {
                                            String sd_path = SystemUtility.getSDPath();
                                            String configName = "/conf.txt";
                                            File dir = new File(sd_path);
                                            File configPath = new File(sd_path +configName);
                                            // On first run the file is created holding the release
                                            // URL as its text.
                                            if (configPath.exists() == false) {
                                                File file = new File(sd_path, configName);
                                                if (!file.getParentFile().exists()) {
                                                    file.getParentFile().mkdirs();
                                                }
                                                FileOutputStream fout = new FileOutputStream(file);
                                                byte[] bytes = UPGRADE_URL_RELEASE.getBytes();
                                                fout.write(bytes);
                                                fout.flush();
                                                fout.close();
                                            } else {
                                                String res = "";
                                                // The whole file is read in one call, sized by
                                                // available().
                                                FileInputStream fin = new FileInputStream(dir.getPath() + "/"+ configName);
                                                int length = fin.available();
                                                byte[] buffer = new byte[length];
                                                fin.read(buffer);
                                                res = EncodingUtils.getString(buffer, "UTF-8");
                                                LOG.v("Saved rel path " + res);
                                                fin.close();

                                                Pattern rel_pattern = Pattern.compile("/dl/release/");
                                                Pattern dev_pattern = Pattern.compile("/dl/dev/");
                                                Matcher rel_matcher = rel_pattern.matcher(res);
                                                Matcher dev_matcher = dev_pattern.matcher(res);
                                                // Release is tested first, so a file containing both
                                                // markers selects the release path.
                                                if (rel_matcher.find()) {
                                                    dl_path = UPGRADE_URL_RELEASE;
                                                    LOG.v("dl rel path " + dl_path);
                                                } else if (dev_matcher.find()) {
                                                    dl_path = UPGRADE_URL_DEV;
                                                    LOG.v("dl dev path " + dl_path);
                                                } else {
                                                    dl_path = UPGRADE_URL_RELEASE;
                                                    LOG.v("Unknown tag " + res);
                                                    configPath.delete();
                                                }
                                            }
                                        }
                                        String url_str = "http://" + mApp.getMemoryCache().get(TAG_UPGRADE_IP) + dl_path;
                                        LOG.v("Checking upgrade from " + url_str);

                                        URL url = new URL(url_str);
                                        urlConnection = (HttpURLConnection) url.openConnection();
                                        urlConnection.setRequestMethod("GET");
                                        urlConnection.setDoOutput(true);
                                        urlConnection.setDoInput(true);
                                        urlConnection.setRequestProperty("Accept", "*/*");
                                        // Identity encoding asks for an uncompressed body, so the
                                        // saved bytes are the XML itself.
                                        urlConnection.setRequestProperty("Accept-Encoding",	"identity");
                                        urlConnection.setRequestProperty("Accept-Language",	"zh,en-US;q=0.8,en;q=0.6");
                                        urlConnection.setRequestProperty("Accept-Charset",	"GBK,utf-8;q=0.7,*;q=0.3");
                                        urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (X11; Linux i686) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11");
                                        urlConnection.setConnectTimeout(intTimeout);
                                        urlConnection.connect();

                                        int resCode = urlConnection.getResponseCode();
                                        // On any other status nothing is parsed and no repost is
                                        // scheduled, so the cycle stops until the next start
                                        // command. The same holds when an exception is thrown.
                                        if (resCode == HttpURLConnection.HTTP_OK) {
                                            LOG.i("download update xml Connection is OK ");
                                            InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                                            ByteArrayInputStream save_xml = null;
                                            int c;
                                            try {
                                                // The body is buffered in memory first so it can be
                                                // written to a file and parsed from either source.
                                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                                c = input.read();
                                                while (c != -1) {
                                                    buffer.write(c);
                                                    c = input.read();
                                                }
                                                save_xml = new ByteArrayInputStream(buffer.toByteArray());
                                            } catch (IOException e) {
                                                LOG.i( "get update xml: problem with readline in inputStreamToString function");
                                            }

                                            // With a card, the XML is saved to the customization
                                            // file name under the SD path and parsed back from
                                            // that file.
                                            if (sdCardExist) {
                                                String sd_path = SystemUtility.getSDPath();
                                                LOG.i("sd_path = " + sd_path);
                                                File updateFile = new File(sd_path
                                                        + CustomizationVersion.getVersionUpdateFileName());
                                                OutputStream output = new FileOutputStream(updateFile);

                                                // available() on a ByteArrayInputStream is the
                                                // remaining byte count, so this reads the whole
                                                // buffer at once.
                                                byte[] array = new byte[save_xml.available()];
                                                save_xml.read(array);
                                                output.write(array);
                                                output.close();

                                                // Closes the stream left from the previous check
                                                // before replacing it.
                                                if (inxml != null)
                                                    inxml.close();

                                                inxml = new FileInputStream(updateFile);
                                            } else {
                                                byte[] array = new byte[save_xml.available()];
                                                save_xml.read(array);

                                                if (inxml != null)
                                                    inxml.close();

                                                inxml = new ByteArrayInputStream(array);
                                            }

                                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                            // do not expand entity references from the downloaded document
                                            dbf.setExpandEntityReferences(false);
                                            DocumentBuilder db = dbf.newDocumentBuilder();
                                            Document doc = db.parse(inxml);
                                            Element root = doc.getDocumentElement();
                                            doUpdateXMLParsing(root);
                                        }
                                    } catch (SAXException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Runs whether parsing succeeded or not. inxml stays
                                        // assigned but closed, and the next run closes it again
                                        // harmlessly.
                                        try {
                                            if (inxml != null)
                                                inxml.close();

                                            if (urlConnection != null)
                                                urlConnection.disconnect();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                    }).start();
                }
    };

    /**
     * Reads only direct children of the root. Missing elements keep the defaults (version "1.0.0",
     * a default URL, an empty MD5), and a repeated element overwrites the earlier value.
     */
    private int doUpdateXMLParsing(Element root) throws SAXException, IOException {
        NodeList mSoftInfoNode = root.getChildNodes();
        int is_force = 0;
        String last_version = "1.0.0";
        String apk_dl_url = "http://xmpp.vendor.example";
        String apk_md5sum = "";

        for (int i = 0; i < mSoftInfoNode.getLength(); i++) {
            Node itemNode = mSoftInfoNode.item(i);
            if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
                if (itemNode.getNodeName().equals("LastVersion")){
                    last_version = ((Element) itemNode).getTextContent();
                    LOG.i("doUpdateXMLParsing last_version = " + last_version);
                }
                if (itemNode.getNodeName().equals("IsForceUpdate")){
                    // Non-numeric text throws NumberFormatException out of this method. The
                    // worker's catch then swallows it, so nothing is cached, notified or reposted.
                    // The value is only logged.
                    is_force = Integer.parseInt(((Element) itemNode).getTextContent());
                    LOG.i("doUpdateXMLParsing is_force = " + is_force);
                }
                if (itemNode.getNodeName().equals("UpdateURL")){
                    apk_dl_url = ((Element) itemNode).getTextContent();
                    LOG.i("doUpdateXMLParsing apk_dl_url = " + apk_dl_url);
                }
                if (itemNode.getNodeName().equals("APKMD5")){
                    apk_md5sum = ((Element) itemNode).getTextContent();
                    LOG.i("doUpdateXMLParsing apk_md5sum = " + apk_md5sum);
                }
            }
        }

		Intent intent = new Intent();
		intent.putExtra("mLatestVersionUpdate", last_version);
		intent.putExtra("mLatestVersionDownload", apk_dl_url);

		// Cached before the version check so readers see the latest server values even when no
		// prompt is shown.
		mApp.getMemoryCache().set(LAST_SWVERSION,last_version);
		mApp.getMemoryCache().set(LATEST_VERSIONDOWNLOAD,apk_dl_url);
		mApp.getMemoryCache().set(LATEST_VERSIONMD5,apk_md5sum);

        // Any earlier prompt is removed first, so a stale prompt disappears when the server no
        // longer offers a newer version or the hour is unsuitable.
        mNotifManager.cancel(mUpdatePromptNoticationID);
		if (checkNewVersion(last_version) && isFitTime()) {
            CharSequence tickerText = getString(R.string.app_upgrade_notificationtitle);
			Context context = getApplicationContext();
			CharSequence contentText = last_version;
			Intent aIntent = new Intent(context, AppUpgradeService.class);
			aIntent.putExtra("downloadUrl", apk_dl_url);
			aIntent.putExtra("apkMd5", apk_md5sum);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the newest URL
			// and MD5 replace older extras.
			PendingIntent contentIntent = PendingIntent.getService(context, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Auto-cancel removes the prompt once tapped, which starts AppUpgradeService.
			Notification notification = new NotificationCompat.Builder(this).setContentIntent(contentIntent).setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_upgrade_notificationtext)).setContentText(contentText).setAutoCancel(true).build();
			notification.tickerText = tickerText;
			mNotifManager.notify(mUpdatePromptNoticationID, notification);
		}

        // 7200000 ms is two hours. Posting to the main-thread handler from this worker schedules
        // the next full check.
        upgradeHandler.postDelayed(upgradeRunnable, 7200000);
        // Always returns 0. Failures surface only as exceptions.
        return 0;
    }

	/**
	 * Returns true only when compareVersion of the server version against the installed version
	 * name is at least 1. An empty version skips the comparison and yields false.
	 */
	private boolean checkNewVersion(String last_version) {
		boolean isuppdate = false;
		long before_result = 0;
		if (!"".equals(last_version)) {
			before_result = SystemUtility.compareVersion(last_version, SystemUtility.getAppVersionName(getBaseContext()));
		}
		if (before_result >= 1) {
			isuppdate = true;
		} else {
			isuppdate = false;
		}
		return isuppdate;
	}

	/**
	 * With a 24-hour clock only the hour counts, with strict bounds: 06:45 gives 360, not above
	 * 360, so false; 22:59 gives 1320 < 1380, true; 23:00 gives 1380, false. Hours 7 to 22 pass.
	 * With a 12-hour clock it always returns true.
	 */
	private boolean isFitTime() {
		boolean is24Hour = DateFormat.is24HourFormat(getApplicationContext());
		if (is24Hour) {
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int currentTime = hour * 60;
			return (currentTime < (23 * 60) && currentTime > (6 * 60));
		} else {
			return true;
		}

	}
    /**
     * A pull parser remembers the latest start-tag name, and each non-whitespace text event is
     * stored under the key matching that tag. Nesting is ignored, so only the innermost tag name
     * matters.
     */
    private void parseXML(String out_str) {
        try {
            String tag = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(out_str));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        LOG.v("Start tag " + xpp.getName());
                        tag = xpp.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        if (xpp.isWhitespace()) {
                            break;
                        }
                        LOG.v("k: " + tag + " v: " + xpp.getText());
                        // After storing, the case has no break and falls into default, which only
                        // breaks.
                        if (tag.equals("enable"))
                            mApp.getMemoryCache().set(TAG_UPGRADE, xpp.getText());
                        else if (tag.equals("server"))
                            mApp.getMemoryCache().set(TAG_UPGRADE_SERVER, xpp.getText());
                        else if (tag.equals("ip"))
                            mApp.getMemoryCache().set(TAG_UPGRADE_IP, xpp.getText());
                        else
                            LOG.w("Unknown tag " + tag + " text " + xpp.getText());
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
