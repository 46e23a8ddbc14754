/*
 * Shows the custom scene work modes as swipeable pages with a matching row of radio-button tabs,
 * and lets the user add, delete, rename and save modes and edit their time ranges. initData
 * rebuilds the pages, tab labels and customModes from the scene manager's work-mode category, and
 * appends one trailing empty page that offers only the add button. The pager and the tab group
 * keep each other in step through setListener, and both update isCurrentIndex and currentMode,
 * which the save, rename and delete handlers act on. Each change is applied to the local category
 * and then sent through sendSenceEditAction, which shows a progress dialog until a
 * ViewSceneTimeEvent dismisses it and runs initData again. showWheelFourDialog edits one time
 * range on 12-hour wheels and writes it back as 24-hour times, and checkTime blocks a save when
 * the mode's four ranges overlap.
 */
package tv.altetra.abviewer.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar.LayoutParams;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tv.altetra.abviewer.BcpMessage;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraDuration;
import tv.altetra.abviewer.object.AlteTraSenceWorkMode;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeCategory;
import tv.altetra.abviewer.object.AlteTraSenceWorkModeItem;
import tv.altetra.abviewer.object.AlteTraTime;
import tv.altetra.abviewer.wheel.widget.StrericWheelAdapter;
import tv.altetra.abviewer.wheel.widget.WheelView;
import tv.altetra.custom.ContentPageAdapter;
import tv.altetra.custom.OnAlteTraClickListener;
import tv.altetra.custom.AlteTraSenceListAdapterEx;
import tv.altetra.custom.AlteTraViewPagerScroller;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.custom.SyncHorizontalScrollView;
import tv.altetra.event.ViewSceneTimeEvent;
import tv.altetra.rinch.R;
import tv.altetra.utils.Log;

/**
 * Also passed as the click listener to every AlteTraSenceListAdapterEx it creates.
 */
public class WulianSenceModeEditFragment extends WulianSenceBaseModeFragment
		implements OnAlteTraClickListener {

	/**
	 * Width in pixels given to each tab, set to a quarter of the screen width in initData.
	 */
	private int indicatorWidth;
	private SyncHorizontalScrollView mHsv;
	private ImageView iv_nav_left;
	private RadioGroup rg_nav_content;
	private ImageView iv_nav_right;
	private RelativeLayout rl_nav;
	private LayoutInflater mInflater;
	private ViewPager mViewPager;

	private View v;
	private ImageView mAdd;
	private ImageView mDelete;
	private ImageView mSave;
	private View mMenuLayout;
	private View mDeleteLayout;
	private View mSaveLayout;
	private View mAddLayout;
	private View mRenameLayout;
	/**
	 * Custom modes in tab order; index i here matches page i and tab i. The trailing add page has
	 * no entry.
	 */
	private ArrayList<AlteTraSenceWorkMode> customModes;
	/**
	 * Overwritten by each createModeview call, so after initData it holds the adapter built for
	 * the last custom mode.
	 */
	private AlteTraSenceListAdapterEx adapter;
	private ProgressDialog mDialog;
	/**
	 * Index of the selected tab and page, kept in step by both listeners in setListener.
	 */
	private int isCurrentIndex;
	/**
	 * Tab labels: one per custom mode, plus one final label for the empty add page, so it always
	 * has one more entry than customModes.
	 */
	private ArrayList<String> mNames = new ArrayList<String>();
	/**
	 * Mode that save and rename act on. It changes only when the selected index is inside
	 * customModes, so on the add page it keeps the previous mode.
	 */
	private AlteTraSenceWorkMode currentMode ;
	private boolean isSaveView = false;

	/**
	 * Left edge of the last checked tab, used as the start point of the next tab animation.
	 */
	private int currentIndicatorLeft = 0;

	/**
	 * Time-wheel dialog from showWheelFourDialog, kept so onPause can cancel it.
	 */
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One progress dialog is reused for every message sent by sendSenceEditAction.
		mDialog = new ProgressDialog(getActivity(), R.style.sensordialog);

	}

	@Override
	protected View initActionbar() {
		View actionView = super.initActionbar();

		// The shared action bar layout hides its tab view and both side buttons here, leaving only
		// the title.
		AlteTraWulianTabView mActionView = (AlteTraWulianTabView) actionView
				.findViewById(R.id.wulianActionView);
		mActionView.setVisibility(View.GONE);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		TextView action_title = (TextView) actionView
				.findViewById(R.id.action_title);
		action_title.setText(getString(R.string.modeedit));
		ImageView actionLeft = (ImageView) actionView
				.findViewById(R.id.actionBar_left);
		ImageView actionRight = (ImageView) actionView
				.findViewById(R.id.actionBar_right);
		actionLeft.setVisibility(View.GONE);
		actionRight.setVisibility(View.GONE);
		getActivity().getActionBar().setCustomView(actionView, lp);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		// setDisplayOptions replaces every display flag with this single value, so it runs after
		// the two setters above and before custom display is enabled.
		getActivity().getActionBar().setDisplayOptions(16);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);

		actionLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBack();

			}
		});
		return actionView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 super.onCreateView(inflater, container, savedInstanceState);
		// The result of super.onCreateView is discarded; this fragment uses its own inflated
		// layout as the root view v.
		v = inflater.inflate(R.layout.wuliansence_modeedit_layout, null);
		mViewPager = (ViewPager) v.findViewById(R.id.scene_modeedit_vp);
		rl_nav = (RelativeLayout) v.findViewById(R.id.rl_nav);
		mHsv = (SyncHorizontalScrollView) v
				.findViewById(R.id.scene_modeedit_scrollview);
		rg_nav_content = (RadioGroup) v.findViewById(R.id.rg_nav_content);
		iv_nav_left = (ImageView) v.findViewById(R.id.iv_nav_left);
		iv_nav_right = (ImageView) v.findViewById(R.id.iv_nav_right);

		mMenuLayout = v.findViewById(R.id.sence_modeedit_menu_layout);
		mAdd = (ImageView) v.findViewById(R.id.scene_modeedit_add);
		mDelete = (ImageView) v.findViewById(R.id.scene_modeedit_delete);
		mSave = (ImageView) v.findViewById(R.id.scene_modeedit_save);
		mDeleteLayout = v.findViewById(R.id.scene_modeedit_delete_layout);
		mSaveLayout = v.findViewById(R.id.scene_modeedit_save_layout);
		mAddLayout = v.findViewById(R.id.scene_modeedit_add_layout);
		mRenameLayout = v.findViewById(R.id.scene_modeedit_rename_layout);

		mSaveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saving goes ahead only when the current mode's four time ranges don't overlap.
				boolean res = checkTime();
				if (!res) {

					Toast toast = Toast.makeText(getActivity(),
							R.string.sence_time_faill, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 500);
					toast.show();
				} else {
					// The save sends the whole currentMode, including any ranges changed through
					// showWheelFourDialog.
					isSaveView = true;
					sendSenceEditAction("set_defence_time_range",
							currentMode);
				}
			}
		});

		mAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				LayoutInflater factory = LayoutInflater.from(getActivity());
				final View textEntryView = factory.inflate(
						R.layout.wulian_sence_edit_add_layout, null);
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.wulian_add)
						.setView(textEntryView)
						.setPositiveButton(
								R.string.changepassword_btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										EditText et = (EditText) textEntryView
												.findViewById(R.id.sence_add_name_edit);
										String name = et
												.getEditableText()
												.toString();
										// An empty name closes the dialog without doing anything.
										if (name == null
												|| name.length() == 0) {
										} else {
											AlteTraSenceWorkModeCategory wCategory = AlteTraManager
													.getSenceManager(
															getActivity())
													.getWorkModeCategory();
											// A name already in use only logs an error, so mode
											// names stay unique within the category.
											AlteTraSenceWorkMode wm = wCategory
													.getSenceMode(name);
											if (wm == null) {
												wCategory
														.createDefaultCustomMode(name);
												// The mode is looked up again by name, so the
												// message carries the object the category created.
												sendSenceEditAction(
														"add_defence_time_mode",
														wCategory.getSenceMode(name));
												initData();
												// Passes childCount - 2, the tab right before the
												// trailing add page, which after the rebuild is the
												// new mode.
												updateBottomView(rg_nav_content
														.getChildCount() - 2);

											} else {
												Log.e("wulian",
														"duplicate sence name!");
											}
										}
									}
								})
						.setNegativeButton(
								R.string.changepassword_btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create().show();
			}
		});
		mDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				String confirm = getActivity().getString(
						R.string.version_upgrade_ok);
				String delet = getActivity().getString(
						R.string.setalertpreference_delete);
				// The title joins the two strings with the checked tab's label, which is the mode
				// name.
				new AlertDialog.Builder(getActivity())
						.setTitle(confirm + delet + selectRadioBtn())
						.setPositiveButton(
								R.string.changepassword_btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										// The mode to delete is found by its tab label, so this
										// relies on unique names.
										String title = selectRadioBtn();
										AlteTraSenceWorkModeCategory wCategory = AlteTraManager
												.getSenceManager(getActivity())
												.getWorkModeCategory();
										AlteTraSenceWorkMode wm = wCategory
												.getSenceMode(title);

										if (wm != null) {
											// The local category is changed first; the message
											// afterwards is built from wm's ID, which the object
											// still holds after removal.
											wCategory.deleteCustomMode(wm);
											isCurrentIndex--;
											initData();
											sendSenceEditAction("del_defence_time_mode",
													wm);
											// childCount - 1 is the add page, so the bottom bar
											// then shows only the add button.
											updateBottomView(rg_nav_content
													.getChildCount() - 1);
										}
									}
								})
						.setNegativeButton(
								R.string.changepassword_btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create().show();
			}
		});

		mRenameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LayoutInflater factory = LayoutInflater.from(getActivity());
				final View textEntryView = factory.inflate(
						R.layout.wulian_sence_edit_add_layout, null);
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.wulian_saveas)
						.setView(textEntryView)
						.setPositiveButton(
								R.string.changepassword_btn_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										EditText et = (EditText) textEntryView
												.findViewById(R.id.sence_add_name_edit);
										String name = et
												.getEditableText()
												.toString();
										if (name == null
												|| name.length() == 0) {
										} else {
											AlteTraSenceWorkMode wm = AlteTraManager
													.getSenceManager(getActivity())
													.getWorkModeCategory()
													.getSenceMode(name);
											// Keeping the current mode's own name is allowed. Only
											// a name held by a different mode is refused.
											if (wm != null && wm != currentMode) {
												Log.e("wulian",
														"duplicate sence name!");
												return;
											}
											isSaveView = true;
											// The name changes locally before the message goes
											// out, and initData picks it up when the reply event
											// arrives.
											currentMode
													.setName(name);
											sendSenceEditAction("set_defence_time_range",
													currentMode);

										}
									}
								})
						.setNegativeButton(
								R.string.changepassword_btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).create().show();
			}
		});

		// The scroller must be replaced before the pager is first laid out by initData.
		initViewPagerDuration(mViewPager);
		initData();

		// setListener runs after initData, so the first tab check made by initData reaches no
		// listener on this first build.
		setListener();
		return v;
	}

	private void sendSenceEditAction(String action, AlteTraSenceWorkMode mode) {
		String msgbody;
		// A delete sends only the mode's ID. Every other action sends the full mode built by
		// BcpMessage for that action name.
		if (action.equals("del_defence_time_mode"))
			msgbody = BcpMessage.buildActionDeleteSenceWorkModeMessage(mode
					.getID());
		else
			msgbody = BcpMessage.buildActionSenceEditMessage(action, mode);
		doSendChat(msgbody, "zwave");

		// The dialog stays up until onEventMainThread or onStop dismisses it.
		mDialog.setIndeterminate(true);
		mDialog.setMessage(getResources().getString(
				R.string.scenesetting_progressdialog));
		mDialog.show();

	}

	/**
	 * Runs when a ViewSceneTimeEvent is delivered: it closes the progress dialog and rebuilds
	 * pages and tabs from the category's current state.
	 */
	public void onEventMainThread(ViewSceneTimeEvent e) {
		if (mDialog != null && mDialog.isShowing()) {

			mDialog.dismiss();
		}
		initData();

	}

	private void initData() {
		ContentPageAdapter mPageAdatper;
		// The existing adapter is reused and emptied, so repeated rebuilds don't create new
		// adapters.
		if(mViewPager.getAdapter()!=null){
			mPageAdatper = (ContentPageAdapter) mViewPager.getAdapter();
		}else{
			mPageAdatper = new ContentPageAdapter();
		}
		mPageAdatper.removeAll();
		mNames.clear();
		int widthPixels = dm.widthPixels;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// For example, a 1080-pixel-wide screen gives 270-pixel tabs, so four tabs fill the
		// visible width.
		indicatorWidth = dm.widthPixels / 4;
		mHsv.setNavigation(rl_nav, iv_nav_left, iv_nav_right, getActivity());
		mInflater = (LayoutInflater) getActivity().getSystemService(
				getActivity().LAYOUT_INFLATER_SERVICE);

		 customModes = AlteTraManager
				.getSenceManager(getActivity()).getWorkModeCategory()
				.getCustomModes();

		for (int i = 0; i < customModes.size(); i++) {
			mNames.add(customModes.get(i).getName());
			mPageAdatper.add(createModeview(customModes.get(i)));
		}
		// The trailing empty page gets the label at index 2 of modeEditList.
		mNames.add(modeEditList[2]);
		mPageAdatper.add(createModeEmptyview());
		mViewPager.setAdapter(mPageAdatper);
		// Each rebuild returns to the first mode, whatever was selected before.
		isCurrentIndex = 0;
		initNavigationHSV(mNames);
		updateBottomView(0);

		 // Needs at least one custom mode; an empty list throws IndexOutOfBoundsException here.
		 currentMode = customModes.get(0);
		mViewPager.setCurrentItem(0);
	}

	/**
	 * 初始化顶部滑动的导航
	 * 
	 * @param mNames
	 */
	private void initNavigationHSV(ArrayList<String> mNames) {
		this.rg_nav_content.removeAllViews();
		for (int i = 0; i < mNames.size(); i++) {
			RadioButton rb = (RadioButton) mInflater.inflate(
					R.layout.nav_radiogroup_item, null);
			// Tab IDs equal their index, so checkedId in the tab listener is also the page index.
			rb.setId(i);
			rb.setText(mNames.get(i));

			rb.setLayoutParams(new ViewGroup.LayoutParams(indicatorWidth,
					ViewGroup.LayoutParams.MATCH_PARENT));
			this.rg_nav_content.addView(rb);
		}
		((RadioButton) rg_nav_content.getChildAt(0)).setChecked(true);
	}

	private void updateBottomView(int position) {
		// Example with four modes (mCount 5): tabs 0 and 1 show only save, tabs 2 and 3 show save,
		// delete and rename, and tab 4, the add page, shows only add.
		int mCount = rg_nav_content.getChildCount();
		mDeleteLayout.setVisibility((position > 1 && position < mCount - 1) ? View.VISIBLE
				: View.GONE);

		mSaveLayout.setVisibility((position < mCount - 1) ? View.VISIBLE
				: View.GONE);
		mRenameLayout.setVisibility((position > 1 && position < mCount - 1) ? View.VISIBLE
				: View.GONE);

		mAddLayout.setVisibility((position == mCount - 1) ? View.VISIBLE
				: View.GONE);

	}

	private View createModeview(AlteTraSenceWorkMode mode) {

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		ListView lv = new ListView(getActivity());

		// Each mode page gets its own list adapter bound to that mode, with this fragment as its
		// click listener.
		adapter = new AlteTraSenceListAdapterEx(getActivity(), this, mode);
		lv.setAdapter(adapter);
		lv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(lv);
		return layout;
	}

	/**
	 * Blank page shown behind the trailing add tab; it has no adapter.
	 */
	private View createModeEmptyview() {

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		ListView lv = new ListView(getActivity());

		lv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(lv);
		return layout;
	}

	/**
	 * 通过反射参数滑动速度
	 * 
	 * @param vp
	 */
	private void initViewPagerDuration(ViewPager vp) {
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");

			mScroller.setAccessible(true);
			AlteTraViewPagerScroller scroller = new AlteTraViewPagerScroller(
					vp.getContext());
			// If the field is missing or can't be set, the exception is ignored and the pager
			// keeps its default scroller.
			mScroller.set(vp, scroller);
		} catch (NoSuchFieldException | IllegalArgumentException
				| IllegalAccessException e) {
		}

	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// 获取RadioGroup中的RadioButton，并将其选中，从而达到自动滑动的目的。
				if (null != rg_nav_content
						&& rg_nav_content.getChildCount() > position) {
					((RadioButton) rg_nav_content.getChildAt(position))
							.performClick();
				}

				// Both this listener and the tab listener set the same index; neither fires again
				// for a selection that didn't change, so they don't loop.
				isCurrentIndex = position;
				// The add page's index equals customModes.size(), so currentMode keeps its
				// previous value there.
				if (isCurrentIndex < customModes.size()) {
					currentMode = customModes.get(isCurrentIndex);
				}
				updateBottomView(position);

			}
		});

		rg_nav_content
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (rg_nav_content.getChildAt(checkedId) != null) {

							TranslateAnimation animation = new TranslateAnimation(
									currentIndicatorLeft,
									((RadioButton) rg_nav_content
											.getChildAt(checkedId)).getLeft(),
									0f, 0f);
							animation.setInterpolator(new LinearInterpolator());

							animation.setDuration(100);
							animation.setFillAfter(true);
							// Moves the pager to the page with the same index as the tab.
							mViewPager.setCurrentItem(checkedId);
							// 滑动头
							currentIndicatorLeft = ((RadioButton) rg_nav_content
									.getChildAt(checkedId)).getLeft();
							// Scrolls so the checked tab lines up with the third tab slot; for
							// example, with 270-pixel tabs, tab 4 (left 1080) minus tab 2 (left
							// 540) gives 540. Tabs 0 and 1 aim to the left of the start. This
							// needs at least three tabs, or getChildAt(2) returns null.
							mHsv.smoothScrollTo(
									(checkedId > 1 ? ((RadioButton) rg_nav_content
											.getChildAt(checkedId)).getLeft()
											: 0)
											- ((RadioButton) rg_nav_content
													.getChildAt(2)).getLeft(),
									0);
							isCurrentIndex = checkedId;
							if (isCurrentIndex < customModes.size()) {
								currentMode = customModes.get(isCurrentIndex);
							}
							System.out.println("ddddddsssisCurrentIndex="
									+ isCurrentIndex);

						}
					}

				});
	}

	private String selectRadioBtn() {
		// Tab IDs are small indices, so the lookup starts from the fragment's root view and
		// returns the first view with that ID.
		RadioButton radioButton = (RadioButton) v.findViewById(rg_nav_content
				.getCheckedRadioButtonId());
		return radioButton.getText().toString();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels an open time-wheel dialog so it doesn't stay over the paused fragment.
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	/**
	 * Edits the time range of mModes[position] in mWorkMode and writes the new times, in 12-hour
	 * text, into the two given TextViews.
	 */
	public void showWheelFourDialog(final TextView timestart,
			final TextView timeend, final int position,
			final ArrayList<AlteTraSenceWorkModeItem> mModes,
			final AlteTraSenceWorkMode mWorkMode) {

		dialog = new AlertDialog.Builder(getActivity()).create();
		// The dialog is shown before setContentView so the custom layout replaces the content the
		// builder set up on show.
		dialog.show();

		dialog.setCanceledOnTouchOutside(false);

		final Window window = dialog.getWindow();
		window.setContentView(R.layout.sence_wheel_time);

		Button cancelBtn = (Button) window
				.findViewById(R.id.custom_dialog_cancel);
		Button okBtn = (Button) window.findViewById(R.id.custom_dialog_ok);

		final WheelView passw_time1 = (WheelView) window
				.findViewById(R.id.passw_time1);
		final WheelView passw_time2 = (WheelView) window
				.findViewById(R.id.passw_time2);

		final WheelView passw_1 = (WheelView) window.findViewById(R.id.passw_1);
		final WheelView passw_2 = (WheelView) window.findViewById(R.id.passw_2);
		final WheelView passw_3 = (WheelView) window.findViewById(R.id.passw_3);
		final WheelView passw_4 = (WheelView) window.findViewById(R.id.passw_4);

		// Minute labels "00" to "59"; index equals minute.
		final String[] Minute = new String[60];
		for (int i = 0; i < 60; i++) {
			String temp;
			if (i < 10)
				temp = "0" + i;
			else
				temp = "" + String.valueOf(i);
			Minute[i] = temp;
		}

		// Hour labels "01" to "12": index i shows i + 1, so "12" sits at index 11.
		final String[] Hour = new String[12];
		for (int i = 0; i < 12; i++) {
			String temp;
			if (i < 9)
				temp = "0" + (i + 1);
			else
				temp = "" + String.valueOf(i + 1);
			Hour[i] = temp;
		}

		final String[] time = new String[] { "AM", "PM" };

		initWheel(passw_time1, time);
		initWheel(passw_time2, time);
		initWheel(passw_1, Hour);
		initWheel(passw_2, Minute);
		initWheel(passw_3, Hour);
		initWheel(passw_4, Minute);

		String startTime = mModes.get(position).getDuration().getStartTime()
				.format();
		String endTime = mModes.get(position).getDuration().getEndTime()
				.format();
		// This maps a stored 24-hour "HH:mm" value onto the wheels. Hours 13 to 23 select PM and
		// index h - 13, so 13 becomes "01" PM. Hour 12 selects PM and hour 0 AM, both with index
		// 11, shown as "12". Hours 1 to 11 select AM and index h - 1.
		if (startTime != null && startTime.contains(":")) {
			String[] a = startTime.split(":");
			// Expects "HH:mm" text; the minute wheel index is the minute value itself.
			int h = Integer.valueOf(a[0]);
			if (h >= 12) {
				passw_time1.setCurrentItem(1);
				if (h == 12)
					h = 11;
				else
					h = h - 13;
			} else {
				passw_time1.setCurrentItem(0);
				h = (h + 11) % 12;
			}
			passw_1.setCurrentItem(h);
			passw_2.setCurrentItem(Integer.valueOf(a[1]));
		}
		if (endTime != null && endTime.contains(":")) {
			String[] b = endTime.split(":");
			int h = Integer.valueOf(b[0]);
			if (h >= 12) {
				passw_time2.setCurrentItem(1);
				if (h == 12)
					h = 11;
				else
					h = h - 13;
			} else {

				passw_time2.setCurrentItem(0);
				h = (h + 11) % 12;
			}
			passw_3.setCurrentItem(h);
			passw_4.setCurrentItem(Integer.valueOf(b[1]));
		}

		okBtn.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// 12 AM is hour 0 and 12 PM hour 12; picking PM adds 12 to the other hours.
				String startTimeHour = getWheelValue(passw_1);
				int mStartTimeHour = Integer.valueOf(startTimeHour);
				String startTime = getWheelValue(passw_time1);
				if (mStartTimeHour == 12)
					mStartTimeHour = 0;
				if (startTime.equals("PM")) {
					mStartTimeHour += 12;
				}

				String startTimeMinute = getWheelValue(passw_2);
				int mStartTimeMinute = Integer.valueOf(startTimeMinute);

				String EndTimeHour = getWheelValue(passw_3);
				int mEndTimeHour = Integer.valueOf(EndTimeHour);
				String endTime = getWheelValue(passw_time2);
				// An end of 12 AM is midnight. It stays 24 during the comparison below, which
				// lets it sort after every start time.
				if (endTime.equals("PM")) {

					if (mEndTimeHour != 12)
						mEndTimeHour += 12;

				} else if (mEndTimeHour == 12) {
					mEndTimeHour = 24;
				}
				String EndTimeMinute = getWheelValue(passw_4);
				int mEndTimeMinute = Integer.valueOf(EndTimeMinute);

				// The start must be strictly before the end. For example, 10:00 PM to 12:00 AM
				// gives 22 against 24 and passes, while equal start and end times are refused.
				if (mStartTimeHour > mEndTimeHour
						|| (mStartTimeHour == mEndTimeHour && mStartTimeMinute >= mEndTimeMinute)) {

					Toast toast = Toast.makeText(getActivity(),
							R.string.scene_notice_message3, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 500);
					toast.show();
					return;
				}

				// After the check, a midnight end is stored as hour 0.
				if (mEndTimeHour == 24)
					mEndTimeHour = 0;

				AlteTraDuration duration = mModes.get(position).getDuration();
				AlteTraTime newstart = new AlteTraTime(mStartTimeHour,
						mStartTimeMinute);
				duration.setStartTime(newstart);
				AlteTraTime newend = new AlteTraTime(mEndTimeHour,
						mEndTimeMinute);
				duration.setEndTime(newend);
				String timeBegin = newstart.format();
				String timeEnd = newend.format();
				timeBegin = m24to12(timeBegin);
				if (timeBegin != null)
					timestart.setText(timeBegin);
				timeEnd = m24to12(timeEnd);
				if (timeEnd != null)
					timeend.setText(timeEnd);
				// The edited item is written back into both the item and its mode; the mode is
				// sent only later, by the save or rename actions.
				mModes.get(position).updateDuration(duration);
				mWorkMode.update(mModes.get(position));
				// Refreshes the adapter held in the adapter field.
				adapter.dataChange();
				dialog.cancel();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * This turns "HH:mm" into 12-hour text with the suffix attached. For example, "15:05" becomes
	 * "03:05PM", "12:30" stays "12:30PM" and "00:30" becomes "12:30AM". Hours 1 to 11 keep the
	 * input text and add "AM".
	 * Unparseable input returns null.
	 */
	private String m24to12(String time) {
		if (time == null)
			return null;
		DateFormat df = new SimpleDateFormat("HH:mm");
		String s = null;
		try {
			Date date = df.parse(time);
			int h = date.getHours();
			int minute = date.getMinutes();
			// Hours 13 to 23 become 1 to 11 PM with padding; for example, 23 becomes "11".
			if (h > 12) {
				s = (pad(h - 12) + ":" + pad(minute) + "PM");

			} else if (h == 12) {
				s = ("12:" + pad(minute) + "PM");
			} else if (h == 0) {
				s = ("12:" + pad(minute) + "AM");
			} else {
				s = (time + "AM");
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return s;
	}

	private String pad(int c) {
		// Pads single digits to two characters, for example 7 becomes "07" and 12 stays "12".
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	private String getWheelValue(WheelView passw) {
		return passw.getCurrentItemValue();
	}

	/**
	 * Each wheel starts at its first item and doesn't wrap around.
	 */
	private void initWheel(WheelView passw, String[] strContents) {
		WheelView wheel = passw;
		wheel.setAdapter(new StrericWheelAdapter(strContents));

		wheel.setCurrentItem(0);
		wheel.setCyclic(false);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	@Override
	public void onStop() {

		super.onStop();
		if (mDialog != null && mDialog.isShowing()) {

			mDialog.dismiss();
		}
		// Clears the save flag set by the save and rename handlers.
		isSaveView=false;

	}

	/**
	 * Returns true when all four time ranges of the current mode are set and
	 * none of them overlaps another.
	 */
	private boolean checkTime() {
		// Needs at least four items in the mode, each with a start and end time formatted as
		// "HH:mm".
		ArrayList<AlteTraSenceWorkModeItem> mModes = currentMode
				.getModesInfo();
		String startTime0 = mModes.get(0).getDuration().getStartTime()
				.format();
		String endTime0 = mModes.get(0).getDuration().getEndTime().format();
		String startTime1 = mModes.get(1).getDuration().getStartTime()
				.format();
		String endTime1 = mModes.get(1).getDuration().getEndTime().format();
		String startTime2 = mModes.get(2).getDuration().getStartTime()
				.format();
		String endTime2 = mModes.get(2).getDuration().getEndTime().format();
		String startTime3 = mModes.get(3).getDuration().getStartTime()
				.format();
		String endTime3 = mModes.get(3).getDuration().getEndTime().format();

		if (startTime0 == null || endTime0 == null || startTime1 == null
				|| endTime1 == null || startTime2 == null || endTime2 == null
				|| startTime3 == null || endTime3 == null)
			return false;
		else {
			// "HH:mm" becomes the number HHmm, for example "09:30" gives 930, so numeric order
			// matches time order.
			String tmpstart0 = startTime0.substring(0, 2)
					+ startTime0.substring(3, 5);
			int mStart0 = Integer.valueOf(tmpstart0);
			String tmpend0 = endTime0.substring(0, 2)
					+ endTime0.substring(3, 5);
			int mEnd0 = Integer.valueOf(tmpend0);
			// An end of "00:00" counts as 2400, the end of the day, so a range ending at midnight
			// sorts after every start.
			if (mEnd0 == 0)
				mEnd0 = 2400;

			String tmpstart1 = startTime1.substring(0, 2)
					+ startTime1.substring(3, 5);
			int mStart1 = Integer.valueOf(tmpstart1);
			String tmpend1 = endTime1.substring(0, 2)
					+ endTime1.substring(3, 5);
			int mEnd1 = Integer.valueOf(tmpend1);
			if (mEnd1 == 0)
				mEnd1 = 2400;

			String tmpstart2 = startTime2.substring(0, 2)
					+ startTime2.substring(3, 5);
			int mStart2 = Integer.valueOf(tmpstart2);
			String tmpend2 = endTime2.substring(0, 2)
					+ endTime2.substring(3, 5);
			int mEnd2 = Integer.valueOf(tmpend2);
			if (mEnd2 == 0)
				mEnd2 = 2400;

			String tmpstart3 = startTime3.substring(0, 2)
					+ startTime3.substring(3, 5);
			int mStart3 = Integer.valueOf(tmpstart3);
			String tmpend3 = endTime3.substring(0, 2)
					+ endTime3.substring(3, 5);
			int mEnd3 = Integer.valueOf(tmpend3);
			if (mEnd3 == 0)
				mEnd3 = 2400;

			// Each pair of ranges is tested both ways for one range's start or end falling inside
			// the other. Ranges that only touch pass: 0800-1200 and 1200-1300 meet none of the
			// conditions, while 0800-1200 and 1100-1300 match because 1100 < 1200 <= 1300.
			if ((mStart1 <= mStart0 && mStart0 < mEnd1)
					|| (mStart1 < mEnd0 && mEnd0 <= mEnd1)
					|| (mStart2 <= mStart0 && mStart0 < mEnd2)
					|| (mStart2 < mEnd0 && mEnd0 <= mEnd2)
					|| (mStart3 <= mStart0 && mStart0 < mEnd3)
					|| (mStart3 < mEnd0 && mEnd0 <= mEnd3)
					|| ((mStart0 <= mStart1 && mStart1 < mEnd0)
					|| (mStart0 < mEnd1 && mEnd1 <= mEnd0)
				|| (mStart2 <= mStart1 && mStart1 < mEnd2)
				|| (mStart2 < mEnd1 && mEnd1 <= mEnd2)
				|| (mStart3 <= mStart1 && mStart1 < mEnd3)
				|| (mStart3 < mEnd1 && mEnd1 <= mEnd3))
				|| ((mStart0 <= mStart2 && mStart2 < mEnd0)
				|| (mStart0 < mEnd2 && mEnd2 <= mEnd0)
				|| (mStart1 <= mStart2 && mStart2 < mEnd1)
				|| (mStart1 < mEnd2 && mEnd2 <= mEnd1)
				|| (mStart3 <= mStart2 && mStart2 < mEnd3)
				|| (mStart3 < mEnd2 && mEnd2 <= mEnd3))
				|| (  (mStart0 <= mStart3 && mStart3 < mEnd0)
				|| (mStart0 < mEnd3 && mEnd3 <= mEnd0)
				|| (mStart1 <= mStart3 && mStart3 < mEnd1)
				|| (mStart1 < mEnd3 && mEnd3 <= mEnd1)
				|| (mStart2 <= mStart3 && mStart3 < mEnd2)
				|| (mStart2 < mEnd3 && mEnd3 <= mEnd2))) {
				return false;
			} else
				return true;
		}

	}

}
