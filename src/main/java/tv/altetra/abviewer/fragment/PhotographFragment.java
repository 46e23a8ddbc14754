/*
 * Shows one image file, named by the "path", "title" and "action" arguments, and offers buttons to
 * apply an effect, save back over the file, share, set as wallpaper or delete. The decoded bitmap
 * mDecodedImage is the state they all share. Effects run on a mutable copy inside
 * AsyncImageProcessTask, whose result replaces the displayed bitmap and recycles the old one; save
 * and wallpaper use whatever bitmap is current. onBack first closes the share popup if it is
 * showing, otherwise recycles the bitmap and pops the back stack. The "qrcode" action hides the
 * option buttons and puts the passed title in the action bar.
 */
package tv.altetra.abviewer.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.smedio.imageprocess.ImageProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.sharesdk.AShareBaseInfo;
import tv.altetra.abviewer.sharesdk.IShareAPI;
import tv.altetra.abviewer.sharesdk.ShareFactory;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.custom.RotateBitmap;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

public class PhotographFragment extends AlteTraFragment implements View.OnClickListener {

    private static final Log LOG = Log.getLog();

    /**
     * Effect codes handed to AsyncImageProcessTask.doInBackground, which chooses the processing by
     * switching on them, so each value must stay distinct.
     */
    public static final int EFFECT_ORG = 0;

    public static final int EFFECT_CROP = 1;

    public static final int EFFECT_BLACK_WHITE = 2;

    public static final int EFFECT_OIL_PAINT = 3;

    public static final int EFFECT_LOMO = 4;

    public static final int EFFECT_POLAROID = 5;

    public static final int EFFECT_BRIGHTNESS = 6;

    public static final int EFFECT_SKETCH = 7;

    public static final int EFFECT_ART = 8;

    public static final int EFFECT_AMELIORATE = 9;

    public static final int EFFECT_DIM = 10;

    public static final int EFFECT_OLDIMAGE = 11;

    public static final int EFFECT_ROTAT = 12;

    private ImageView mImage;

    /**
     * mFirst opens the effect list; mSecond to mFifth are bound in onCreateView to the save,
     * share, set-wallpaper and delete buttons.
     */
    private ImageButton mFirst;

    private ImageButton mSecond;

    private ImageButton mThird;

    private ImageButton mFourth;

    private ImageButton mFifth;

    /**
     * Share menu, created anew on each share click; onBack checks it so a back press closes the
     * menu before leaving the fragment.
     */
    private PopupWindow popupWindow;

    /**
     * Source file: save overwrites it, delete removes it, and share passes this path rather than
     * the edited bitmap.
     */
    private String mImagePath;
    
    private String mTitle;

    private String mAction;

    protected MainApplication mApp;

    /**
     * Bitmap currently shown. The fragment owns it and recycles it when an effect result replaces
     * it or when leaving through onBack. It is null if decoding failed.
     */
    private Bitmap mDecodedImage;

    private View mOptionLayout;

    /**
     * Shown by AsyncImageProcessTask from onPreExecute until onPostExecute dismisses it.
     */
    private ProgressDialog mImageEditPrograssBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave all three fields null, which then takes the onBack path below.
        Bundle data = getArguments();
        if (data != null) {
            mImagePath = data.getString("path");
            mTitle = data.getString("title");
            mAction = data.getString("action");
        }
        // Without a path there is nothing to show, so the fragment pops itself; onCreate still
        // runs on to set mApp.
        if (mImagePath == null) {
            onBack();
        }
        // initActionbar needs mApp for the room-name title, so it must be set before onCreateView.
        if (mApp == null) {
            mApp = (MainApplication) getActivity().getApplication();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation; it relies on mAction, mTitle and mApp from onCreate.
        initActionbar();
        View v = inflater.inflate(R.layout.photograph_layout, null);
        mImage = (ImageView) v.findViewById(R.id.photo);
        // Decoded at full size on the UI thread; a failed decode yields null, which leaves the
        // ImageView empty.
        mDecodedImage = decodeImage(mImagePath);
        mImage.setImageBitmap(mDecodedImage);
        mOptionLayout = v.findViewById(R.id.photo_option_layout);
        mFirst = (ImageButton) v.findViewById(R.id.photo_first);
        mSecond = (ImageButton) v.findViewById(R.id.photo_save);
        mThird = (ImageButton) v.findViewById(R.id.photo_share);
        mFourth = (ImageButton) v.findViewById(R.id.photo_send);
        mFifth = (ImageButton) v.findViewById(R.id.photo_delete);
        mFirst.setOnClickListener(this);
        mSecond.setOnClickListener(this);
        mThird.setOnClickListener(this);
        mFourth.setOnClickListener(this);
        mFifth.setOnClickListener(this);
        // INVISIBLE keeps the buttons' layout space but hides them, so the qrcode view offers no
        // editing.
        if (mAction != null && mAction.equals("qrcode")) {
            mOptionLayout.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    /**
     * Replaces the activity's action bar with a custom title view and hides its tab view and both
     * side icons. The title is the passed title only for the qrcode action with a non-null title;
     * otherwise it is the room name from the application cache.
     */
    protected View initActionbar() {
        View aview = getActivity().getLayoutInflater().inflate(R.layout.action_bar_title, null);
        AlteTraWulianTabView mActionView = (AlteTraWulianTabView) aview.findViewById(R.id.wulianActionView);
        mActionView.setVisibility(View.GONE);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView action_title = (TextView) aview.findViewById(R.id.action_title);
        if (mAction != null && mAction.equals("qrcode") && mTitle != null) {
            action_title.setText(mTitle);
        } else {
            action_title.setText(mApp.getCache().getRoomname());
        }

        ImageView actionLeft = (ImageView) aview.findViewById(R.id.actionBar_left);
        ImageView actionRight = (ImageView) aview.findViewById(R.id.actionBar_right);
        actionLeft.setVisibility(View.GONE);
        actionRight.setVisibility(View.GONE);

        getActivity().getActionBar().setCustomView(aview, lp);
        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, which
        // overrides the two calls above; the next line sets custom display again.
        getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        return aview;
    }

    /**
     * One back press either closes an open share popup or leaves the fragment, never both. Returns
     * true in both cases.
     */
    @Override
    public boolean onBack() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // Guarding on isRecycled avoids recycling twice, and nulling the field stops
            // onPostExecute and the buttons from reusing a recycled bitmap.
            if (mDecodedImage != null && !mDecodedImage.isRecycled()) {
                mDecodedImage.recycle();
            }
            mDecodedImage = null;

            getFragmentManager().popBackStack();
        }
        return true;
    }

    /**
     * BitmapFactory returns null for an unreadable or undecodable path; no sampling is applied, so
     * a large photo is held at full resolution.
     */
    private Bitmap decodeImage(String path) {
        return BitmapFactory.decodeFile(path);
    };

    /**
     * Copies mDecodedImage to a mutable ARGB_8888 bitmap, so in-place effects never alter the
     * displayed bitmap before onPostExecute swaps them.
     */
    private void proccessImage(int flag, Bitmap src) {
        Bitmap tmp = mDecodedImage.copy(Bitmap.Config.ARGB_8888, true);
        AsyncImageProcessTask mAsyncImageProcessTask = new AsyncImageProcessTask();
        // Arguments are positional, bitmap first and effect code second, matching how
        // doInBackground reads args.
        mAsyncImageProcessTask.execute(tmp, flag);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.photo_first) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.photo_title)
                    .setItems(R.array.photo_effect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the position in R.array.photo_effect to an effect code;
                            // position 0 closes the list without processing, and position 3, for
                            // example, runs EFFECT_BLACK_WHITE. A position above 9 leaves flag 0,
                            // which no case in doInBackground matches, so the unchanged copy comes
                            // back.
                            int flag = 0;
                            switch (which) {
                            case 0:
                                return;
                            case 1:
                                flag = EFFECT_BRIGHTNESS;
                                break;
                            case 2:
                                flag = EFFECT_ART;
                                break;

                            case 3:
                                flag = EFFECT_BLACK_WHITE;
                                break;

                            case 4:
                                flag = EFFECT_AMELIORATE;
                                break;

                            case 5:
                                flag = EFFECT_LOMO;
                                break;

                            case 6:
                                flag = EFFECT_OLDIMAGE;
                                break;

                            case 7:
                                flag = EFFECT_DIM;
                                break;

                            case 8:
                                flag = EFFECT_OIL_PAINT;
                                break;

                            case 9:
                                flag = EFFECT_SKETCH;
                                break;
                            }
                            proccessImage(flag, mDecodedImage);
                        }
                    }).create().show();
        } else if (view.getId() == R.id.photo_save) {
            // Rewrites the source file with the current bitmap, including any applied effect, as
            // JPEG at quality 100, whatever its earlier format.
            File orgFile = new File(mImagePath);
            if (orgFile.exists()) {
                orgFile.delete();
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(orgFile);
                mDecodedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // The stream is flushed and closed even when compress fails; FileNotFoundException
                // is only printed and the steps below still run.
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Asks the media scanner to re-index the rewritten file so other apps see the new
            // content.
            Uri contentUri = Uri.fromFile(orgFile);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
            // onBack recycles mDecodedImage, so it must run after compress; the toast then shows
            // the saved path.
            onBack();

            Toast.makeText(getActivity(), mImagePath, Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.photo_share) {
            // Two entries: sharing to a friend uses action flag 0 and sharing to the timeline uses
            // flag 1. Both share the file at mImagePath, so unsaved effects are not included, and
            // each closes the popup afterwards.
            View menuView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.photo_share_menu_layout, null);
            View shareToFriend = menuView.findViewById(R.id.photo_sharetofriend);
            shareToFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    IShareAPI api = ShareFactory.getInstance(getActivity())
                            .getShareSDK(0);
                    AShareBaseInfo shareImage = new AShareBaseInfo("IMoreCam", "");
                    shareImage.setActionFlag(0);
                    shareImage.setShareObject(mImagePath);
                    api.shareImage(getActivity(), shareImage);
                    popupWindow.dismiss();
                }
            });

            View shareToTimeLine = menuView.findViewById(R.id.photo_sharetotimeline);
            shareToTimeLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    IShareAPI api = ShareFactory.getInstance(getActivity())
                            .getShareSDK(0);
                    AShareBaseInfo shareImage = new AShareBaseInfo("IMoreCam", "");
                    shareImage.setActionFlag(1);
                    shareImage.setShareObject(mImagePath);
                    api.shareImage(getActivity(), shareImage);
                    popupWindow.dismiss();
                }
            });
            // Focusable so the popup takes input while it is showing; it is rebuilt on every share
            // click.
            popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
            ColorDrawable cd = new ColorDrawable(0xFF0000FF);
            popupWindow.setBackgroundDrawable(cd);
            popupWindow.update();
            // A negative y offset lifts the popup above the button: with a 100-pixel button its
            // top sits 2*100+300 = 500 pixels above the button's bottom edge.
            popupWindow.showAsDropDown(view, 0, -(view.getHeight() * 2 + 300));
        } else if (view.getId() == R.id.photo_send) {
            // Sets the current bitmap, unsaved effects included, as the system wallpaper; on
            // IOException the success toast is skipped.
            try {
                WallpaperManager wallpaperManager = WallpaperManager
                        .getInstance(getActivity());
                wallpaperManager.setBitmap(mDecodedImage);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Toast.makeText(getActivity(), R.string.photo_setDesktop, Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.photo_delete) {
            // onBack recycles the bitmap and pops the fragment first; the file on disk is removed
            // afterwards.
            onBack();
            File file = new File(mImagePath);
            file.delete();
        }
    }

    /**
     * Runs one effect off the UI thread. onPreExecute shows a non-cancelable spinner,
     * doInBackground transforms the bitmap, and onPostExecute swaps the result in and recycles the
     * old one.
     */
    private class AsyncImageProcessTask extends AsyncTask<Object, Object, Object> {

        protected void onPreExecute() {
            mImageEditPrograssBar = new ProgressDialog(getActivity());
            mImageEditPrograssBar.setMessage("Please wait while loading...");
            mImageEditPrograssBar.setIndeterminate(true);
            mImageEditPrograssBar.setCancelable(false);
            mImageEditPrograssBar.show();
        }
        
        /**
         * Draws a white shadowed background, centres the source scaled down to leave margins, then
         * applies the library polaroid effect. For a 200x200 source the scale is min(160/200,
         * 160/200) = 0.8, so a 160x160 image lands in Rect(20, 20, 180, 180). Recycles src, and
         * returns null on any error.
         */
        private Bitmap effectPolaroid(Bitmap src) {
            try {
                int w = src.getWidth();
                int h = src.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint vPaint = new Paint();
                vPaint.setColor(0xFFFFFFFF); // 白色
                vPaint.setShadowLayer(10, 3, 3, 0xFFA1A1A1);// 阴影
                vPaint.setFlags(Paint.ANTI_ALIAS_FLAG);// 抗锯齿
                canvas.drawRect(0, 0, w, h, vPaint);
                // The shadow is cleared so the image drawn with the same paint gets none.
                vPaint.setShadowLayer(0, 0, 0, 0);

                // 计算缩放比例
                float scale = Math.min((float) (w - 40) / w, (float) (h - 40) / h);
                Matrix m = new Matrix();
                m.setScale(scale, scale);

                Bitmap scaledBitmap = Bitmap.createBitmap(src, 0, 0, w, h, m, true);
                // src here is the copy made in proccessImage, so recycling it leaves the displayed
                // bitmap intact.
                src.recycle();
                // 中心位置图片
                int dx = (w - scaledBitmap.getWidth()) / 2;
                int dy = (h - scaledBitmap.getHeight()) / 2;
                Rect rect = new Rect(dx,dy,w - dx,h - dy);
                canvas.drawBitmap(scaledBitmap, null, rect, vPaint);

                // 释放
                scaledBitmap.recycle();
                ImageProcess.effectPolaroid(bitmap);
                return bitmap;
            } catch (OutOfMemoryError e) {
                LOG.d("OOM");
            } catch (Throwable e) {
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object... args) {
            // args[0] is the mutable copy and args[1] the effect code. In-place effects modify b;
            // the others return a new bitmap that is assigned to b.
            Bitmap b = (Bitmap) args[0];
            int effectID = (Integer) args[1];
            switch (effectID) {
                case EFFECT_BLACK_WHITE:
                    ImageProcess.effectBlackWhite(b);
                    break;
                case EFFECT_OIL_PAINT:
                    ImageProcess.effectOilPaint(b, 4, 40);
                    break;
                case EFFECT_LOMO:
                    ImageProcess.effectLomo(b);
                    break;
                case EFFECT_POLAROID:
                    b = effectPolaroid(b);
                    break;
                case EFFECT_BRIGHTNESS:
                    // A fixed brightness level of 60 is passed to the library.
                    int level = 60;
                    ImageProcess.effectBrightness(b, level);
                    break;
                case EFFECT_SKETCH:
                    ImageProcess.effectSketch(b);
                    break;
                case EFFECT_ART:
                     // Lomo first changes b in place, then the art effect returns a new bitmap,
                     // taking the app name string as input.
                     ImageProcess.effectLomo(b);
                    b = ImageProcess.effectArt(getActivity(), b, getResources().getString(
                            R.string.app_name));
                    break;
                case EFFECT_AMELIORATE:
                    try {
                        // On OutOfMemoryError b keeps the unmodified copy. The toast is shown
                        // on the main thread through onProgressUpdate.
                        b = ImageProcess.sharpenImageAmeliorate(b);
                    } catch (OutOfMemoryError e) {
                        publishProgress(R.string.photo_noMemory);
                    }
                    break;
                case EFFECT_DIM:
                    // As with sharpening, an OutOfMemoryError leaves b as the unmodified copy and
                    // requests a toast through publishProgress.
                    try {
                        b = ImageProcess.blurImageAmeliorate(b);
                    } catch (OutOfMemoryError e) {
                        publishProgress(R.string.photo_noMemory);
                    }
                    break;
                case EFFECT_OLDIMAGE:
                    b = ImageProcess.oldRemeber(b);
                    break;
                case EFFECT_ROTAT:
                    // Rotates by 90 degrees into a new bitmap using RotateBitmap's matrix without
                    // filtering, then recycles the copy.
                    RotateBitmap rotator = new RotateBitmap(b, 90);
                    Bitmap res = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                            rotator.getRotateMatrix(), false);
                    b.recycle();
                    b = res;
                    break;
            }
            return b;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Runs on the main thread; values[0] is the string resource id published from
            // doInBackground.
            Toast.makeText(getActivity(), (Integer) values[0], Toast.LENGTH_SHORT).show();
        }

        protected void onPostExecute(Object result) {
            // Recycles the old bitmap only if it is still live; after onBack it is already null,
            // so nothing is recycled and the result just replaces it.
            mImageEditPrograssBar.dismiss();
            if (mDecodedImage != null && !mDecodedImage.isRecycled()) {
                mDecodedImage.recycle();
            }
            mDecodedImage = (Bitmap) result;
            mImage.setImageBitmap(mDecodedImage);
        }
    }

}
