/*
 * Shows a QR code built from the signed-in account's name and password, and lets the user fetch a
 * second QR image from a relay server and open it in a preview. When the page is created,
 * onCreateView runs init, which scrambles the credentials with encode and string2ASCII and draws
 * the result with createQRImage. Clicking the share button first looks for a JPEG already saved
 * under external storage. If there is none, it calls startToFetchCookie (only when no cookie is
 * stored), then fetchQR, then fetchImage, which saves the image and opens the preview. The field
 * camJid, set in init, names the saved file and is the jid that every request sends.
 */
package tv.altetra.abviewer.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.streaming.RelayCookie;
import tv.altetra.rinch.R;
import tv.altetra.utils.CustomizationVersion;
import tv.altetra.utils.Log;

/**
 * Expects user to be set before onCreateView, either by the one-argument constructor or by the
 * restore in onCreate.
 */
public class DimensionalFragment extends ManagerBaseFragment {

    private View view;
    private ImageView dimensional_imageview;
    private Button mShareToWebchat;
    /**
     * Used both as the size passed to the QR encoder and as the pixel-array and bitmap dimensions,
     * so the encoder output and the bitmap always match.
     */
    private int QR_WIDTH = 200;
    private int QR_HEIGHT = 200;
    private Account user;
    /**
     * Static, so every instance uses the same XOR key in string2ASCII.
     */
    private static int key = 53;

    private static final Log LOG = Log.getLog();
    /**
     * Assigned in init from the account name. The click handler and the asynchronous callbacks
     * read it later to build the storage path and the request bodies.
     */
    private String camJid;

    public DimensionalFragment() {
    }

    /**
     * The no-argument constructor leaves user null, so that path depends on onCreate restoring the
     * account from saved state.
     */
    public DimensionalFragment(Account user) {
        this.user = user;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page that the system re-creates gets back the account it was given.
        if (savedInstanceState != null) {
            user = dBtool.getAccountInfoByAccount(savedInstanceState.getString("account"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the account name is saved. onCreate uses it to look the full account up again
        // through dBtool, and here user must be non-null.
        outState.putString("account", user.getM_Account());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dimensional_fragment, null);
        setActionTitle(getResources().getString(R.string.dimensional_title));
        // Must run after view is assigned, because init finds its widgets inside it.
        init();
        return view;
    }

    private void init() {
        dimensional_imageview = (ImageView) view
                .findViewById(R.id.dimensional_imageview);
        mShareToWebchat = (Button) view.findViewById(R.id.account_share_webchat);

        String account = user.getM_Account();
        this.camJid = account;
        String pwd = user.getM_Password();

        // For an account "a" with password "b", the payload is "abs[2.0]:a-b" before it is
        // encoded.
        String abs = "abs[2.0]:" + account + "-" + pwd;
        String account_pwd = encode(abs);
        // create a bitmap

        Bitmap bitmap = createQRImage(account_pwd);

        // createQRImage returns null when the encoded text is null or empty, or when encoding
        // fails; the image view is then left without a background.
        if (bitmap != null) {
            dimensional_imageview.setBackgroundDrawable(new BitmapDrawable(
                    bitmap));
        }

        // Only hides the button. The click listener below is attached whatever the version.
        if (CustomizationVersion.getVersion() != 0) {
            mShareToWebchat.setVisibility(View.GONE);
        }

        mShareToWebchat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sdcard = Environment.getExternalStorageDirectory().getPath();
                String altetraFolder = sdcard + "/altetra/qr/" + camJid;
                File imageFile = new File(altetraFolder + "/" + camJid + ".jpg");
                // A saved image is reused, so no network request is made once a file exists for
                // this jid.
                if (imageFile.exists()) {
                    MainActivity ma = (MainActivity)DimensionalFragment.this.getActivity();

                    ma.startPhotoPreviewFragment(imageFile.getPath(), "qrcode",
                            getResources().getString(R.string.qr_binding));
                    return;
                } else {
                    // With no stored cookie, startToFetchCookie authenticates first and then calls
                    // fetchQR itself once it has saved the cookie.
                    String cookie = RelayCookie.load(getActivity(), camJid);
                    if (cookie == null) {
                        startToFetchCookie();
                    } else {
                        fetchQR(cookie);
                    }
                }
            }
        });
    }

    private String encode(String abs) {
        // getBytes uses the platform default charset.
        byte[] bytes = abs.getBytes();
        // Base64.DEFAULT inserts line breaks and ends with a newline, so those newline characters
        // are scrambled along with the Base64 text.
        String bstr = Base64.encodeToString(bytes, Base64.DEFAULT);
        return string2ASCII(bstr);
    }

    public static int char2ASCII(char c) {
        return c;

    }

    public static String string2ASCII(String s) {
        // A null or empty input gives null rather than an empty string, which makes createQRImage
        // return null.
        if (s == null || "".equals(s)) {
            return null;
        }

        char[] chars = s.toCharArray();
        int[] asciiArray = new int[chars.length];
        int[] sorting = new int[chars.length];
        int[] accountPwdKey = new int[chars.length];

        String result = "";
        String accountPwdKeyStr = "";
        String accountPwdKeyChar = "";

        for (int i = 0; i < chars.length; i++) {
            asciiArray[i] = char2ASCII(chars[i]);
            // reverse the bit order of the low byte, then XOR it with the key
            sorting[i] = ((asciiArray[i] & 1) << 7)
                    + ((asciiArray[i] & 2) << 5)
                    + ((asciiArray[i] & 4) << 3) + ((asciiArray[i] & 8) << 1)
                    + ((asciiArray[i] & 16) >> 1)
                    + ((asciiArray[i] & 32) >> 3) + ((asciiArray[i] & 64) >> 5)
                    + ((asciiArray[i] & 128) >> 7);
            // Worked example with key 53: 'Q' is 81 (01010001), its reversed low byte is 10001010
            // (138), and 138 XOR 53 is 10111111 (191). Bits above the low byte are dropped by the
            // masks, so every output value lies in 0..255.
            accountPwdKey[i] = sorting[i] ^ key;
            accountPwdKeyStr = "" + accountPwdKey[i];
            // Turns the int into one char by going through its decimal text and back through
            // asciiToString.
            accountPwdKeyChar = asciiToString(accountPwdKeyStr);

            // Both branches append the same character; the first character simply starts the
            // result.
            if (i == 0) {
                result = accountPwdKeyChar;
            } else {
                result = result + accountPwdKeyChar;

            }
        }
        return result;

    }

    /**
     * Expects a decimal integer string and casts it to a char. A non-numeric value throws
     * NumberFormatException, but string2ASCII only ever passes decimal text.
     */
    public static String asciiToString(String value) {
        StringBuffer sbu = new StringBuffer();
        char a = 0;
        a = (char) Integer.parseInt(value);
        sbu.append(a);
        return sbu.toString();
    }

    private Bitmap createQRImage(String url) {
        try {
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }

            Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
            // With this hint, characters above 127, such as the 128..255 output of string2ASCII,
            // are written into the QR code in UTF-8.
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new  QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hst);

            // Row-major layout: the module at (x, y) is stored at index y * QR_WIDTH + x, black
            // when set and white otherwise.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // A stride of QR_WIDTH matches the row-major layout of pixels.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Only reached after a WriterException has been caught.
        return null;
    }

    private void startToFetchCookie() {
        String cookieUrl = "https://relay.example:3399/auth";
        StringEntity entity = null;
        // The password comes from the in-memory cache entry for camJid, not from user, so that
        // entry must exist before this runs.
        UserCache mCache = mApp.getMemoryMap()
                .get(camJid);
        try {
            JSONObject obj = new JSONObject();
            obj.put("jid", camJid);
            obj.put("passwd", mCache.getPassword());

            entity = new StringEntity(obj.toString());

        } catch (final UnsupportedEncodingException e) {
            LOG.e("doDownloadCookie UnsupportedEncodingException");
        } catch (final JSONException e) {
            LOG.e("doDownloadCookie JSONException");
        }

        // The two arguments are the HTTP and HTTPS ports used by the client.
        AsyncHttpClient authClient = new AsyncHttpClient(80, 443);
        authClient.addHeader("Content-Type", "application/json");
        authClient.addHeader("Accept", "application/json");

        authClient.post(null, cookieUrl, entity, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] response) {
                        String authReqResponse = new String(response);
                        LOG.w("onSuccess. response: " + authReqResponse);

                        try {
                            JSONObject obj = new JSONObject(authReqResponse);

                            // The server must answer with a "return" field equal to "succeed". A
                            // missing field throws JSONException, which is caught below and logged
                            // with the raw body.
                            String status = obj.getString("return");

                            if (status.equals("succeed")) {
                                LOG.v("Succeed to get the auth cookie");

                                // The cookie is saved from the response headers and read back
                                // through RelayCookie, so fetchQR receives it in the same form as
                                // on the cached path in onClick.
                                RelayCookie
                                        .save(getActivity(), camJid, headers);

                                String cookie = RelayCookie.load(getActivity(),
                                        camJid);
                                LOG.v("onSuccess. cookie loaded");

                                fetchQR(cookie);

                            } else {
                                LOG.e("Failed to get the auth cookie for "
                                        + mApp.getJid());
                            }

                        } catch (final JSONException e) {
                            LOG.e("Failed to get the cookie json data. response: "
                                    + authReqResponse);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] errorResponse, Throwable error) {
                        // Without a response body, such as on a connection failure, nothing is
                        // logged.
                        if (errorResponse != null) {
                            String authReqResponse = new String(errorResponse);
                            LOG.e("onFailure(). Failed to get the cookie. response: "
                                    + authReqResponse);
                        }
                    }
                });

    }

    private void fetchQR(String cookie) {
        // Sends the jid, the cached password, and the jid again as the nick, using the cookie from
        // startToFetchCookie or from RelayCookie.
        String qrUri = "http://relay.example/wx/getIDQR";

        StringEntity entity = null;
        UserCache mCache = mApp.getMemoryMap()
                .get(camJid);
        try {
            JSONObject obj = new JSONObject();
            obj.put("jid", camJid);
            obj.put("passwd", mCache.getPassword());
            obj.put("nick", camJid);

            entity = new StringEntity(obj.toString());

        } catch (final UnsupportedEncodingException e) {
            LOG.e("Failed to get QR code UnsupportedEncodingException");
        } catch (final JSONException e) {
            LOG.e("Failed to get QR code JSONException");
        }
        AsyncHttpClient QRLoaderClient = new AsyncHttpClient(80, 443);

        QRLoaderClient.addHeader("Content-Type", "application/json");
        QRLoaderClient.addHeader("Accept", "application/json");
        QRLoaderClient.addHeader("Cookie", cookie);

        QRLoaderClient.post(null, qrUri, entity,
                "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] response) {
                        String QRReqResponse = new String(response);
                        LOG.w("onSuccess. response: " + QRReqResponse);
                        try {
                            JSONObject obj = new JSONObject(QRReqResponse);
                            String status = obj.getString("return");
                            if (status.equals("succeed")) {
                                // On success, the body must hold result.ticket; a missing key
                                // falls into the JSONException handler.
                                JSONObject resultObj = obj.getJSONObject("result");
                                String urlResult = resultObj.getString("ticket");
                                Toast.makeText(getActivity(), "urlResult:" + urlResult,
                                        Toast.LENGTH_LONG).show();
                                // The ticket is appended as a query value to a fixed image
                                // address, and fetchImage downloads that image.
                                String url = "https://mp.weixin.qq.com/cgi-bin/showqrcode?ticket=" + urlResult;
                                LOG.e("url:" + url);
                                fetchImage(url);

                            } else {
                                LOG.e("Failed to get QR code for "
                                        + camJid);

                            }
                        } catch (final JSONException e) {
                            LOG.e("Failed to get QR code. response: " + QRReqResponse);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] errorResponse, Throwable error) {

                        if (errorResponse != null) {
                            String authReqResponse = new String(errorResponse);
                            LOG.e("onFailure(). Failed to get the cookie. response: "
                                    + authReqResponse);
                        }
                    }
                });

    }

    private void fetchImage(String url) {
        // Uses a client with default settings and a plain GET, with no cookie or JSON headers.
        AsyncHttpClient imageLoaderClient = new AsyncHttpClient();

        imageLoaderClient.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Bitmap bmp = null;
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // case stops before anything is written.
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp == null) {
                    LOG.e("Failed to decode QR Image");
                    return;
                }

                String sdcard = Environment.getExternalStorageDirectory().getPath();
                String altetraFolder = sdcard + "/altetra/qr/" + camJid;
                File appFolder = new File(altetraFolder);
                // mkdirs also creates the missing parent folders under external storage.
                if (!appFolder.exists()) {
                    appFolder.mkdirs();
                }

                File imageFile = new File(altetraFolder + "/" + camJid + ".jpg");

                // Any earlier file for this jid is removed so that the new image replaces it.
                if (imageFile.exists()) {
                    imageFile.delete();
                }

                try {
                    imageFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(imageFile);
                    // The file name ends in .jpg, which is the path the click handler checks
                    // before going to the network, so later clicks reuse this file.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                    // The preview opens only after compress has written the file, and it uses the
                    // same call as the cached path in onClick.
                    MainActivity ma = (MainActivity)DimensionalFragment.this.getActivity();

                    ma.startPhotoPreviewFragment(imageFile.getPath(), "qrcode",
                            getResources().getString(R.string.qr_binding));

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in finally whether or not writing succeeded.
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    byte[] errorResponse, Throwable error) {
                // As in the other handlers, a failure without a body is not logged.
                if (errorResponse != null) {
                    String authReqResponse = new String(errorResponse);
                    LOG.e("onFailure(). Failed to load QR Image response: "
                            + authReqResponse);
                }
            }
        });

    }

}
