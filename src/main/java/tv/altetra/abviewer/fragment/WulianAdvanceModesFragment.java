/*
 * Lists the advance scene modes of the scene manager's category and tracks which row is
 * highlighted. A row click and a ViewCurrentSenceEvent both move the highlight, mapping list
 * position p to scene id p + 4, and a click also calls setSceneCurrent. The fragment registers as
 * an advance-mode listener in onCreate and unregisters in onDestroy. On back, when the adapter
 * reports a selection, a dialog asks whether to apply it: confirming activates that mode through
 * the category before the parent's back runs, and cancelling runs only the parent's back.
 */
package tv.altetra.abviewer.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.IPPCamAdvanceModeListener;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.abviewer.object.AlteTraSenceModeCategory;
import tv.altetra.custom.AlteTraSenceListAdapter;
import tv.altetra.custom.AlteTraWulianTabView;
import tv.altetra.event.ViewCurrentSenceEvent;
import tv.altetra.event.ViewSenceListEvent;
import tv.altetra.rinch.R;

public class WulianAdvanceModesFragment extends WulianSenceBaseModeFragment
		implements AdapterView.OnItemClickListener, IPPCamAdvanceModeListener {

	private ListView mModes;

	/**
	 * The list returned by the category's getAdvanceModes, handed to the adapter in onCreateView.
	 */
	private ArrayList<AlteTraSenceMode> mSenceMode;

	private AlteTraSenceListAdapter adapter;

	private String mCategoryByName;

	/**
	 * Taken from the "modeName" argument and shown as the action bar title.
	 */
	private String mName;

	/**
	 * -1 is the initial position before any selection is known: no row is highlighted and back
	 * asks nothing.
	 */
	private int mAdvanceCur_pos=-1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment has to be created with arguments; a null bundle makes data.getString throw
		// a NullPointerException.
		Bundle data=getArguments();
		mName=data.getString("modeName");
		data.getString("categoryName");
		AlteTraSenceModeCategory category = AlteTraManager.getSenceManager(getActivity()).getSenceModeCategory();
		mSenceMode = category.getAdvanceModes();
		// Paired with the removal in onDestroy, so the category holds this listener only while the
		// fragment exists.
		category.addAdvanceSenceModeSelectedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AlteTraManager.getSenceManager(getActivity()).getSenceModeCategory()
				.removeAdvanceSenceModeSelectedListener(this);
	}

	@Override
	protected View initActionbar() {
		// Hides the tab view and both side buttons, shows mName as the title, and makes the custom
		// view the only content of the action bar.
		View actionView = super.initActionbar();
		AlteTraWulianTabView mActionView = (AlteTraWulianTabView) actionView.findViewById(R.id.wulianActionView);
		mActionView.setVisibility(View.GONE);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		final TextView action_title = (TextView) actionView.findViewById(R.id.action_title);
		action_title.setText(mName);
		ImageView actionLeft = (ImageView) actionView.findViewById(R.id.actionBar_left);
		ImageView actionRight = (ImageView) actionView.findViewById(R.id.actionBar_right);
		actionLeft.setVisibility(View.GONE);
		actionRight.setVisibility(View.GONE);
		getActivity().getActionBar().setCustomView(actionView, lp);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		actionLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				WulianAdvanceModesFragment.this.onBack();
			}
		});
		return actionView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.wuliansence_advancemodes_layout,
				null);
		mModes = (ListView) v.findViewById(R.id.advancemode_list);
		adapter = new AlteTraSenceListAdapter(mApp, 
				getActivity(), mSenceMode, mModes,false);
		// Restores the highlight from mAdvanceCur_pos, so a recreated view keeps the selection.
		adapter.setPosition(mAdvanceCur_pos);
		mModes.setAdapter(adapter);
		mModes.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		AlteTraSenceMode item = (AlteTraSenceMode) mModes.getItemAtPosition(position);
		// Example: clicking row 2 highlights row 2 and sets scene 6.
		mAdvanceCur_pos=position;
		adapter.setPosition(mAdvanceCur_pos);
		adapter.notifyDataSetChanged();
		// advance scene ids start after the first four scenes
		setSceneCurrent(position+4);

	}

	@Override
	public boolean onBack() {
		boolean result = false;
		// The selection comes from the adapter's getSelectedIndex, not from mAdvanceCur_pos.
		final AlteTraSenceListAdapter adapter = (AlteTraSenceListAdapter) mModes.getAdapter();
		final int selectedIndex = adapter.getSelectedIndex();
		if (selectedIndex != -1) {
			result = true;
			// Returns true at once while the dialog waits for an answer. Both buttons call
			// super.onBack directly, so this override and its question do not run again.
			new AlertDialog.Builder(getActivity())
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.remind)
					.setMessage(R.string.sence_apply_reminder)
					.setPositiveButton(R.string.alertdialog_positive,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									AlteTraSenceMode applyMode = (AlteTraSenceMode) adapter
											.getItem(selectedIndex);
									AlteTraSenceModeCategory category = AlteTraManager.getSenceManager(getActivity())
											.getSenceModeCategory();
									category.activeAdvanceMode(applyMode);
									WulianAdvanceModesFragment.super.onBack();
								}
							})
					.setNegativeButton(R.string.alertdialog_negative,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									WulianAdvanceModesFragment.super.onBack();
								}
							}).create().show();
		} else {
			// With nothing selected, the parent's back decides the result.
			result = super.onBack();
		}
		return result;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAdvanceSenceModeSelectedListener(AlteTraSenceMode mode) {
		AlteTraSenceListAdapter adapter = (AlteTraSenceListAdapter) mModes.getAdapter();
	}

	public void onEventMainThread(ViewSenceListEvent e) {
		// Redraws the rows when the scene list changes, but only once the adapter exists.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onEventMainThread(ViewCurrentSenceEvent e){
		String id=e.getId();
		// A non-numeric id throws NumberFormatException. Ids 0 to 3 leave the highlight as it is,
		// and id 5 selects row 1.
		int i=Integer.parseInt(id);
		if (i>3) {
			if (adapter != null) {
				mAdvanceCur_pos=i-4;
				adapter.setPosition(mAdvanceCur_pos);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
