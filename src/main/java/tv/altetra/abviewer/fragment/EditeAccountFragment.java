/*
 * Edits one stored camera account: it shows the account id, room name, small and big icons, and a
 * password row when the cached login status is "error". The small icon comes from four bundled
 * drawables. The big icon comes from twelve bundled drawables or from a camera photo that is
 * passed to a crop activity and returned as a bitmap. Icon choices only change the in-memory
 * account and the field bitmap, and saveEdits writes everything to the database on back and on
 * stop. Deleting ends the camera's XMPP session if it is logged in, drops its cache entry and
 * moves the selection to a neighbouring account. One popupWindow field is shared by every popup,
 * and isDel stops saving once the account is deleted.
 */
package tv.altetra.abviewer.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.teleal.cling.model.meta.Device;

import tv.altetra.abviewer.NativeAgent;
import tv.altetra.abviewer.bean.Account;
import tv.altetra.abviewer.bean.UserCache;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.rinch.R;
import tv.altetra.upnp.UPnPService;
import tv.altetra.utils.Log;
import tv.altetra.utils.Util;
import tv.altetra.xmpp.JID;

/**
 * Relies on dBtool, mApp, accountsList and getCache from ManagerBaseFragment. The account field
 * must be set before onCreateView, either by the one-argument constructor or by restoring from
 * saved state in onCreate.
 */
public class EditeAccountFragment extends ManagerBaseFragment {
	private static final Log LOG = Log.getLog();
	private TextView edit_account_name_text_value, nickname_text_value;
	private EditText pwd_text_value;
	private Button pwd_show, delete_device;
	private TextView pwd_forgot;
	private RelativeLayout small_icon_Layout, big_icon_Layout;
	private RelativeLayout pwd, share_device;
	private View view_3;
	private ImageView small_icon_img;
	private PopupWindow popupWindow;
	private RadioButton small_img1, small_img2, small_img3, small_img4;
	private RadioButton big_img1, big_img2, big_img3, big_img4, big_img5,
			big_img6, big_img7, big_img8, big_img9, big_img10, big_img11,
			big_img12;
	/**
	 * The index into this array is the value stored by setSmallIcons_Position, so 0 is
	 * childroom_icon and 3 is bedroom_icon; the popup's selection marker depends on this order.
	 */
	private int[] smallicons = new int[] { R.drawable.childroom_icon,
			R.drawable.room_icon, R.drawable.bookroom_icon,
			R.drawable.bedroom_icon };
	/**
	 * big_img1 to big_img12 map to indices 0 to 11 here, split three per radio group across the
	 * four big-image listeners.
	 */
	private int[] bigicons = new int[] { R.drawable.manager_change1,
			R.drawable.manager_change2, R.drawable.manager_change3,
			R.drawable.manager_change4, R.drawable.manager_change5,
			R.drawable.manager_change6, R.drawable.manager_change7,
			R.drawable.manager_change8, R.drawable.manager_change9,
			R.drawable.manager_change10, R.drawable.manager_change11,
			R.drawable.manager_change12 };
	private ImageView big_icon_image;
	private RelativeLayout mShareICam;
	private View customView;
	/**
	 * Holds the result of deleteCamera; saveEdits writes only while it is 0, and onStop resets it
	 * to 0 after saving.
	 */
	private int isDel = 0;
	/**
	 * True means the next tap on pwd_show reveals the password; each tap flips it.
	 */
	private boolean isChecked = true;
	private Account account;
	/**
	 * The account id, copied from account in onCreateView and used as the key for the memory map,
	 * the forgot-password page and deletion.
	 */
	private String camJid = "";
	private Button mShareLive, mShareToMeida;
	private FragmentManager ftm;
	private AlertDialog dialog;
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Set only by the camera handler when storage is mounted; onActivityResult crops this file and
	 * then deletes it.
	 */
	private File tempFile;
	/**
	 * The two request codes let onActivityResult tell the camera result from the crop result.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 2015;
	private static final int PHOTO_REQUEST_CUT = 2016;
	/**
	 * The cropped photo, kept until saveEdits converts it into the account's big icon or onDestroy
	 * recycles it.
	 */
	private Bitmap bitmap;

	/**
	 * Leaves account null; it is filled only when onCreate receives a saved state.
	 */
	public EditeAccountFragment() {
	}

	public EditeAccountFragment(Account account) {
		super();
		this.account = account;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.v("EditeAccountFragment onCreate");
		super.onCreate(savedInstanceState);
		// A page that the system re-creates gets back the account it was given.
		if (savedInstanceState != null) {
			// Only the account id is saved, so the account is reloaded from the database, which
			// already holds any edits that onStop saved.
			account = dBtool.getAccountInfoByAccount(savedInstanceState.getString("account"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("account", account.getM_Account());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.v("EditeAccountFragment onCreateView");
		// Must run before initView, which uses camJid for the cache lookup, the id label and
		// deletion.
		camJid = this.account.getM_Account();
		customView = inflater.inflate(R.layout.edite_account, null);
		setActionTitle(getResources().getString(R.string.edite_title));
		initView();
		return customView;
	}

	private void initView() {
		ftm = getFragmentManager();
		// A null entry, as for an account that is not in the memory map, keeps the password row
		// hidden.
		UserCache uCache = mApp.getMemoryMap().get(camJid);
		edit_account_name_text_value = (TextView) customView
				.findViewById(R.id.edit_account_name_text_value);
		edit_account_name_text_value.setText(camJid);
		nickname_text_value = (TextView) customView
				.findViewById(R.id.nickname_text_value);
		nickname_text_value.setText(account.getRoomName());
		pwd_text_value = (EditText) customView
				.findViewById(R.id.pwd_text_value);

		pwd_show = (Button) customView.findViewById(R.id.pwd_show);
		pwd_forgot = (TextView) customView.findViewById(R.id.pwd_forgot);
		share_device = (RelativeLayout) customView
				.findViewById(R.id.share_device);
		share_device.setOnClickListener(shareDevice_click);
		small_icon_img = (ImageView) customView
				.findViewById(R.id.small_icon_img);
		// Icons are stored in the account as byte arrays and turned back into drawables for
		// display.
		small_icon_img.setBackgroundDrawable(Util.byte2Drawable(
				account.getSmall_Icon(), getResources()));

		small_icon_Layout = (RelativeLayout) customView
				.findViewById(R.id.small_icon_Layout);
		small_icon_Layout.setOnClickListener(small_icon_image_click);
		big_icon_image = (ImageView) customView
				.findViewById(R.id.big_icon_image);
		big_icon_image.setBackgroundDrawable(Util.byte2Drawable(
				account.getBig_Icon(), getResources()));
		big_icon_Layout = (RelativeLayout) customView
				.findViewById(R.id.big_icon_Layout);
		big_icon_Layout.setOnClickListener(big_icon_image_click);
		delete_device = (Button) customView.findViewById(R.id.delete_device);
		mShareICam = (RelativeLayout) customView
				.findViewById(R.id.share_Layout);
		mShareToMeida = (Button) customView
				.findViewById(R.id.account_share_media);
		mShareLive = (Button) customView.findViewById(R.id.account_share_live);
		mShareToMeida.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		mShareLive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// Opens DimensionalFragment for this account in place of this page, on the back stack so
		// that back returns here.
		mShareICam.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction tt = ftm.beginTransaction();
				DimensionalFragment fragment = (DimensionalFragment) ftm
						.findFragmentByTag("DimensionalFragmentTag");
				DimensionalFragment editeAccount = new DimensionalFragment(
						account);
				tt.addToBackStack(null);
				tt.replace(R.id.contermap, editeAccount,
						"DimensionalFragmentTag").commit();
			}
		});

		delete_device.setOnClickListener(delete_button_click);
		// 判断是否登陆成功;
		if (uCache != null && uCache.getLogin_statu() != null
				&& uCache.getLogin_statu().equals("error")) {
			// A visibility of 0 is View.VISIBLE; the row is hidden unless the last login failed.
			view_3 = customView.findViewById(R.id.view_3);
			pwd = (RelativeLayout) customView.findViewById(R.id.pwd);
			view_3.setVisibility(0);
			pwd.setVisibility(0);
			// Prefilled with the stored password, so saving without typing writes the same value
			// back.
			pwd_text_value.setText(account.getM_Password());
		}

		pwd_show.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing the input type between visible and masked password variations redraws
				// the same text shown or hidden.
				if (isChecked) {
					pwd_text_value
							.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					pwd_text_value.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				isChecked = !isChecked;
			}
		});
		pwd_forgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction tt = ftm.beginTransaction();
				// Reuses a forgot-password page already registered under this tag; otherwise it
				// builds one for this camera id.
				ForgotPassWordFragment forgotPassWord = (ForgotPassWordFragment) ftm
						.findFragmentByTag("ForgotPassWordFragmentTag");
				if (forgotPassWord == null)
					forgotPassWord = new ForgotPassWordFragment(camJid);
				tt.addToBackStack(null);
				tt.replace(R.id.contermap, forgotPassWord,
						"ForgotPassWordFragmentTag").commit();
			}
		});

	}

	/**
	 * Deletion goes through a confirmation dialog, not straight to the database.
	 */
	OnClickListener delete_button_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showDelDialog();
		}
	};

	/* ==========small icon popuwindow=============== */
	OnClickListener small_icon_image_click = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// The popup is the same size as the page and centred on it, so it covers the page
			// until a choice closes it.
			ViewGroup mView = (ViewGroup) LayoutInflater.from(getActivity())
					.inflate(R.layout.editeaccount_change_small_img, null, true);
			popupWindow = new PopupWindow(mView, customView.getWidth(),
					customView.getHeight(), true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);

			small_img1 = (RadioButton) mView.findViewById(R.id.small_img1);
			small_img2 = (RadioButton) mView.findViewById(R.id.small_img2);
			small_img3 = (RadioButton) mView.findViewById(R.id.small_img3);
			small_img4 = (RadioButton) mView.findViewById(R.id.small_img4);
			RadioGroup edite_smallimage_popuwindow = (RadioGroup) mView
					.findViewById(R.id.editaccount_smallimg);
			edite_smallimage_popuwindow
					.setOnCheckedChangeListener(mCheckChangelisten);
			Resources res = getActivity().getResources();
			Drawable smallRight = res
					.getDrawable(R.drawable.edit_small_img_selected);
			// Adds the selected marker on the right of the button matching the stored position; a
			// position outside 0 to 3 marks none.
			if (account.getSmallIcons_Position() == 0) {
				Drawable smallLeft = res.getDrawable(smallicons[0]);
				small_img1.setCompoundDrawablesWithIntrinsicBounds(smallLeft,
						null, smallRight, null);
			} else if (account.getSmallIcons_Position() == 1) {
				Drawable smallLeft = res.getDrawable(smallicons[1]);
				small_img2.setCompoundDrawablesWithIntrinsicBounds(smallLeft,
						null, smallRight, null);
			} else if (account.getSmallIcons_Position() == 2) {
				Drawable smallLeft = res.getDrawable(smallicons[2]);
				small_img3.setCompoundDrawablesWithIntrinsicBounds(smallLeft,
						null, smallRight, null);
			} else if (account.getSmallIcons_Position() == 3) {
				Drawable smallLeft = res.getDrawable(smallicons[3]);
				small_img4.setCompoundDrawablesWithIntrinsicBounds(smallLeft,
						null, smallRight, null);
			}
		}
	};
	/**
	 * Handles a pick in the small-icon popup: it closes the popup, then maps the checked button to
	 * its smallicons index. For example, small_img3 gives index 2, so bookroom_icon is shown, its
	 * bytes are stored and the position becomes 2. The database is written later by saveEdits.
	 */
	OnCheckedChangeListener mCheckChangelisten = new OnCheckedChangeListener() {
		private Bitmap bp;

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Clearing the shared field stops onStop or another handler from dismissing a popup
			// that is already closed.
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			if (checkedId == small_img1.getId()) {
				small_icon_img.setBackgroundResource(smallicons[0]);
				bp = BitmapFactory.decodeResource(getResources(),
						smallicons[0]);
				account.setSmall_Icon(Util.bitmap2Byte(bp));
				account.setSmallIcons_Position(0);
				bp.recycle();
			} else if (checkedId == small_img2.getId()) {
				small_icon_img.setBackgroundResource(smallicons[1]);
				bp = BitmapFactory.decodeResource(getResources(),
						smallicons[1]);
				account.setSmall_Icon(Util.bitmap2Byte(bp));
				account.setSmallIcons_Position(1);
				bp.recycle();
			} else if (checkedId == small_img3.getId()) {
				small_icon_img.setBackgroundResource(smallicons[2]);
				bp = BitmapFactory.decodeResource(getResources(), smallicons[2]);
				account.setSmall_Icon(Util.bitmap2Byte(bp));
				account.setSmallIcons_Position(2);
				bp.recycle();
			} else if (checkedId == small_img4.getId()) {
				small_icon_img.setBackgroundResource(smallicons[3]);
				bp = BitmapFactory.decodeResource(getResources(), smallicons[3]);
				account.setSmall_Icon(Util.bitmap2Byte(bp));
				account.setSmallIcons_Position(3);
				bp.recycle();
			}

		}
	};

	/* ==========big icon image=============== */
	OnClickListener big_icon_image_click = new OnClickListener() {

		// Shows the big-icon source chooser with three choices (camera, built-in pictures, live),
		// and a tap on its background closes it.
		@Override
		public void onClick(View v) {
			ViewGroup mView = (ViewGroup) LayoutInflater.from(getActivity())
					.inflate(R.layout.editeaccount_change_bigimage, null, true);
			popupWindow = new PopupWindow(mView, customView.getWidth(),
					customView.getHeight(), true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);
			RelativeLayout edite_bigimage_popuwindow = (RelativeLayout) mView
					.findViewById(R.id.edite_bigimage_popuwindow);
			edite_bigimage_popuwindow
					.setOnClickListener(edite_bigimage_popuwindow_click);
			RelativeLayout take_photo_nickname = (RelativeLayout) mView
					.findViewById(R.id.take_photo_nickname);
			take_photo_nickname.setOnClickListener(take_photo_nickname_click);
			RelativeLayout photo_from_phone = (RelativeLayout) mView
					.findViewById(R.id.photo_from_phone);
			photo_from_phone.setOnClickListener(photo_from_phone_click);
			RelativeLayout photo_from_live = (RelativeLayout) mView
					.findViewById(R.id.photo_from_live);
			photo_from_live.setOnClickListener(photo_from_live_click);
		}
	};
	OnClickListener edite_bigimage_popuwindow_click = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}

	};
	/**
	 * Closes the chooser and starts the camera; whether or not the camera can start, it records
	 * source value 2 on the account.
	 */
	OnClickListener take_photo_nickname_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				// With storage mounted, the camera writes the full image to temp_photo.jpg in the
				// external storage root, the file the crop step later reads.
				if (hasSdcard()) {
					tempFile = new File(Environment.getExternalStorageDirectory(),
							PHOTO_FILE_NAME);
					Uri uri = Uri.fromFile(tempFile);
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				}

				// The result comes back to onActivityResult under PHOTO_REQUEST_CAMERA, which
				// starts the crop.
				startActivityForResult(getImageByCamera, PHOTO_REQUEST_CAMERA);
			} else {
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.edite_take_sd_pic_toast),
						Toast.LENGTH_LONG).show();
			}
			account.setBigIcon_fromLive(2);
		}
	};
	/**
	 * Replaces the source chooser with a grid of twelve built-in pictures and records source value
	 * 3.
	 */
	OnClickListener photo_from_phone_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			ViewGroup mView = (ViewGroup) LayoutInflater.from(getActivity())
					.inflate(R.layout.edite_change_pic, null, true);
			popupWindow = new PopupWindow(mView, customView.getWidth(),
					customView.getHeight(), true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
			popupWindow.setOutsideTouchable(false);
			popupWindow.setFocusable(true);
			big_img1 = (RadioButton) mView.findViewById(R.id.big_img1);
			big_img2 = (RadioButton) mView.findViewById(R.id.big_img2);
			big_img3 = (RadioButton) mView.findViewById(R.id.big_img3);
			big_img4 = (RadioButton) mView.findViewById(R.id.big_img4);
			big_img5 = (RadioButton) mView.findViewById(R.id.big_img5);
			big_img6 = (RadioButton) mView.findViewById(R.id.big_img6);
			big_img7 = (RadioButton) mView.findViewById(R.id.big_img7);
			big_img8 = (RadioButton) mView.findViewById(R.id.big_img8);
			big_img9 = (RadioButton) mView.findViewById(R.id.big_img9);
			big_img10 = (RadioButton) mView.findViewById(R.id.big_img10);
			big_img11 = (RadioButton) mView.findViewById(R.id.big_img11);
			big_img12 = (RadioButton) mView.findViewById(R.id.big_img12);
			// Each of the four radio groups holds three buttons and has its own listener covering
			// three consecutive bigicons indices.
			RadioGroup edite_bigimage_popuwindow1 = (RadioGroup) mView
					.findViewById(R.id.editaccount_bigimg1);
			edite_bigimage_popuwindow1
					.setOnCheckedChangeListener(mbigCheckChangelisten1);
			RadioGroup edite_bigimage_popuwindow2 = (RadioGroup) mView
					.findViewById(R.id.editaccount_bigimg2);
			edite_bigimage_popuwindow2
					.setOnCheckedChangeListener(mbigCheckChangelisten2);
			RadioGroup edite_bigimage_popuwindow3 = (RadioGroup) mView
					.findViewById(R.id.editaccount_bigimg3);
			edite_bigimage_popuwindow3
					.setOnCheckedChangeListener(mbigCheckChangelisten3);
			RadioGroup edite_bigimage_popuwindow4 = (RadioGroup) mView
					.findViewById(R.id.editaccount_bigimg4);
			edite_bigimage_popuwindow4
					.setOnCheckedChangeListener(mbigCheckChangelisten4);
			account.setBigIcon_fromLive(3);
		}
	};
	/**
	 * Only records source value 1 and closes the chooser; the displayed icon is not changed here.
	 */
	OnClickListener photo_from_live_click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			account.setBigIcon_fromLive(1);
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	};

	/**
	 * Covers big_img1 to big_img3, which map to bigicons 0 to 2. For example, big_img2 shows
	 * manager_change2 and stores its bytes as the big icon. The database is written later by
	 * saveEdits.
	 */
	OnCheckedChangeListener mbigCheckChangelisten1 = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			Bitmap bp;
			if (checkedId == big_img1.getId()) {
				big_icon_image.setBackgroundResource(bigicons[0]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[0]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img2.getId()) {
				big_icon_image.setBackgroundResource(bigicons[1]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[1]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img3.getId()) {
				big_icon_image.setBackgroundResource(bigicons[2]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[2]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			}
		}
	};
	/**
	 * Covers big_img4 to big_img6, which map to bigicons 3 to 5, in the same way as the first
	 * group.
	 */
	OnCheckedChangeListener mbigCheckChangelisten2 = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			Bitmap bp;
			if (checkedId == big_img4.getId()) {
				big_icon_image.setBackgroundResource(bigicons[3]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[3]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img5.getId()) {
				big_icon_image.setBackgroundResource(bigicons[4]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[4]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img6.getId()) {
				big_icon_image.setBackgroundResource(bigicons[5]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[5]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			}
		}
	};
	/**
	 * Covers big_img7 to big_img9, which map to bigicons 6 to 8.
	 */
	OnCheckedChangeListener mbigCheckChangelisten3 = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			Bitmap bp;
			if (checkedId == big_img7.getId()) {
				big_icon_image.setBackgroundResource(bigicons[6]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[6]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img8.getId()) {
				big_icon_image.setBackgroundResource(bigicons[7]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[7]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img9.getId()) {
				big_icon_image.setBackgroundResource(bigicons[8]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[8]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;

			}
		}
	};
	/**
	 * Covers big_img10 to big_img12, which map to bigicons 9 to 11.
	 */
	OnCheckedChangeListener mbigCheckChangelisten4 = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			Bitmap bp;
			if (checkedId == big_img10.getId()) {
				big_icon_image.setBackgroundResource(bigicons[9]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[9]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img11.getId()) {
				big_icon_image.setBackgroundResource(bigicons[10]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[10]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			} else if (checkedId == big_img12.getId()) {
				big_icon_image.setBackgroundResource(bigicons[11]);
				bp = BitmapFactory.decodeResource(getResources(), bigicons[11]);
				account.setBig_Icon(Util.bitmap2Byte(bp));
				bp.recycle();
				return;
			}
		}
	};
	/**
	 * Opens the same share page as the share layout, for this account.
	 */
	OnClickListener shareDevice_click = new OnClickListener() {

		@Override
		public void onClick(View v) {

			FragmentTransaction tt = ftm.beginTransaction();
			DimensionalFragment fragment = (DimensionalFragment) ftm
					.findFragmentByTag("DimensionalFragmentTag");

			DimensionalFragment editeAccount = new DimensionalFragment(account);
			tt.addToBackStack(null);
			tt.replace(R.id.contermap, editeAccount, "DimensionalFragmentTag")
					.commit();
		}
	};

	/**
	 * Runs a two-step flow chosen by request code: the camera result starts the crop of tempFile,
	 * and the crop result becomes the big icon. resultCode is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOG.v("resultCode=" + resultCode);
		if (requestCode == PHOTO_REQUEST_CAMERA) {
			if (hasSdcard()) {
				// Depends on tempFile having been set when the camera was launched.
				crop(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.edite_take_album_fail_toast),
						Toast.LENGTH_LONG).show();
			}

		} else if (requestCode == PHOTO_REQUEST_CUT) {
			// The old photo is recycled only when a new one arrives, so a crop that returns
			// nothing keeps the previous photo.
			if (bitmap != null && data != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (data != null) {
				// The crop returns its bitmap in the "data" extra because crop asked for
				// return-data.
				bitmap = (Bitmap) data.getParcelableExtra("data");
				big_icon_image.setBackgroundDrawable(new BitmapDrawable(
						getResources(), bitmap));
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.edite_take_album_fail_toast),
						Toast.LENGTH_LONG).show();
			}
			// The temporary photo is deleted after every crop result, whether the crop succeeded
			// or not.
			try {
				tempFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	/**
	 * Closes the dialog and any popup, then saves; after a delete, isDel skips this save once and
	 * is then reset to 0.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		saveEdits();
		isDel = 0;
	}

	@Override
	public boolean onBack() {
		// The list page resumes before this page stops, so the edits are saved first.
		saveEdits();
		return super.onBack();
	}

	/**
	 * Writes the in-memory edits unless the account was deleted; onBack and onStop can both call
	 * it.
	 */
	private void saveEdits() {
		if (isDel == 0) {
			if (bitmap != null) {
				// bitmap2Byte recycles the bitmap it is given, so a copy is passed while the view
				// keeps drawing the original.
				account.setBig_Icon(Util.bitmap2Byte(bitmap.copy(
						Bitmap.Config.ARGB_8888, false)));
				// Clearing the field means a second call does not convert the same photo again.
				bitmap = null;
			}
			String tempstr = nickname_text_value.getText().toString();
			String pwd = pwd_text_value.getText().toString();
			// An empty password field leaves the stored password unchanged; an empty room name is
			// likewise skipped.
			if (pwd != null && !"".equals(pwd) && !pwd.isEmpty())
				account.setM_Password(pwd);
			if (!"".equals(tempstr)) {
				account.setRoomName(tempstr);
			}
			// Persists the whole account, including the icon bytes and positions set by the popup
			// listeners.
			dBtool.insertOrUpdate(account);
		}
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Recycles a cropped photo that was never handed to saveEdits.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap=null;
		}
	}

	/**
	 * Looks up the media-store DATA column for the uri and returns its value from the first row;
	 * the query must return a cursor with at least one row.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri,
				projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED.
	 */
	private boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks a crop activity for a 1:1 selection scaled to 360 by 300 JPEG, returned inline; the
	 * result arrives under PHOTO_REQUEST_CUT.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 360);
		intent.putExtra("outputY", 300);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	private void showDelDialog() {
		// The dialog is shown first and its window content replaced afterwards, since an
		// AlertDialog installs its own content when it is shown.
		dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.custom_dialog);
		Button cancelBtn = (Button) window
				.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);
		TextView remind_text = (TextView) window.findViewById(R.id.remind_text);
		remind_text.setText(R.string.edite_prompt_msg);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters here: isDel is set before popBackStack so the stop that follows
				// skips saving the deleted account, and the cache entry is read before it is
				// removed.
				dialog.cancel();
				// A non-zero result blocks saveEdits; a result of 0 leaves saving enabled.
				isDel = dBtool.deleteCamera(camJid);
				UserCache deletedCache = mApp.getMemoryMap().get(camJid);
				if (deletedCache != null
						&& "login".equals(deletedCache.getLogin_statu())) {
					// The session is ended only when the cached status is exactly "login".
					NativeAgent.getInstance().NativeEndXmpp(
							deletedCache.toFullJID());
				}
				LOG.v("isDel=" + isDel);
				mApp.getMemoryMap().remove(camJid);
				activeAccount(account);
				ftm.popBackStack();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

	}

	/**
	 * After delete an active account manager,Will be Active other account
	 */
	private void activeAccount(Account oldAccount) {
		// Reassigns the selection only when the deleted account was the selected one.
		if (oldAccount != null && oldAccount.getIs_Selected() == 1) {
			Account newAccount = getActiveAccount();
			if (newAccount != null) {
				// update the new account as a active account
				newAccount.setIs_Selected(1);
				dBtool.insertOrUpdate(newAccount);
				updateActiveAccoutCache(newAccount);
				dBtool.insertOrUpdate(newAccount);
				AlteTraManager.getSensorManager(getActivity()).clear();
			}
		}
	}

	/**
	 * Returns the neighbour of the selected entry in accountsList: the previous one, or the next
	 * one if the selected entry is first. With [A, B, C] and B selected it returns A; with A
	 * selected it returns B. It returns null for an empty list, a one-entry list or no selected
	 * entry. If several entries are selected, the last match wins.
	 */
	private Account getActiveAccount() {
		if (accountsList == null || accountsList.size() == 0)
			return null;
		Account account = null;
		for (int i = 0; i < accountsList.size(); i++) {
			Account a = accountsList.get(i);
			if (a.getIs_Selected() == 1) {
				if (i > 0)
					account = accountsList.get(i - 1);
				else if (i == 0 && accountsList.size() > 1)
					account = accountsList.get(i + 1);
			}
		}
		return account;
	}

	/**
	 * Makes the given account the current one in app state and preferences. A pin code of "1"
	 * turns camera sharing on. A cache entry supplies the server and the JIDs. UPnP is marked
	 * available only when a cached IP is non-empty, UPnP is enabled, the account is selected and a
	 * UPnP device is known for it.
	 */
	private void updateActiveAccoutCache(Account user) {
		if (user == null)
			return;
		UserCache uCache = mApp.getMemoryMap().get(user.getM_Account());
		if (user.getPinCode() != null && user.getPinCode().equals("1")) {
			mApp.setShareCam(true);
		} else {
			mApp.setShareCam(false);
		}
		if (uCache != null) {
			getCache().setLastUserName(user.getM_Account());
			getCache().setLastPassword(user.getM_Password());
			mApp.setServer(uCache.getmServer());
			getCache().setServerName(uCache.getmServer());
			mApp.setAccount(user);
			if (uCache.toFullJID() != null) {
				mApp.setJid(new JID(uCache.toFullJID()));
			}
			if (uCache.toFullJID() != null || uCache.getmDomain() != null) {
				// The camera JID is built from the account id, the cached domain and the resource
				// "useragent".
				mApp.setCamJid(new JID(user.getM_Account(), uCache.getmDomain(),
						"useragent"));
			}
		}
		getCache().setUsername(user.getM_Account());
		getCache().setRoomname(user.getRoomName());
		getCache().setPassword(user.getM_Password());
		Device device = UPnPService.deviceMap.get(user.getM_Account());
		String camera_ip = mApp.getMemoryCache().get(
				user.getM_Account() + "upnpIp");
		// The memory cache must hold a non-null IP string under the account id plus "upnpIp",
		// because isEmpty is called on it directly.
		if (!camera_ip.isEmpty() && getCache().isUPnPEnabled()
				&& user.getIs_Selected() == 1 && device != null) {
			mApp.setUPnPAvailable(true);
		} else {
			mApp.setUPnPAvailable(false);
		}
	}
}
