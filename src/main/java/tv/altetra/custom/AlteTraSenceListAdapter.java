/*
 * Shows one row per scene mode with its icon and name, highlighting the row at the stored
 * position, while timer, arrow and enable controls are hidden. A row's name comes from the
 * application's memory cache when a non-empty entry exists, otherwise from the mode. Tapping a
 * row's select icon copies the shown name into the mode and opens the scene detail fragment
 * through MainActivity, so the context must be one.
 */
package tv.altetra.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.altetra.abviewer.MainActivity;
import tv.altetra.abviewer.MainApplication;
import tv.altetra.abviewer.manager.AlteTraManager;
import tv.altetra.abviewer.object.AlteTraSenceMode;
import tv.altetra.rinch.R;

/**
 * 高级配置-一键控制
 */
public class AlteTraSenceListAdapter extends BaseAdapter {

	private ArrayList<AlteTraSenceMode> mList;

	/** Context */
	private Context mCtx;
	private MainApplication mApp;

	/** LayoutInflater */
	private LayoutInflater inflater;
	/**
	 * The row at this position gets the light blue highlight and is the selection that back offers
	 * to apply. Its default of 0 highlights the first row.
	 */
	private int mAdvanceCur_pos;
	

	
	/**
	 * 初始化
	 * */
	public AlteTraSenceListAdapter(MainApplication app, Context ctx, ArrayList<AlteTraSenceMode> list,
			ListView lv, boolean editModel) {
		mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
		mList = list;
		this.mApp = app;
	}

	/** Return selected item Index */
	public int getSelectedIndex() {
		return mAdvanceCur_pos;
	}
	/**
	 * 接收焦点索引
	 * */
	public void setPosition(int mPosition) {
		this.mAdvanceCur_pos = mPosition;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row and ignores convertView, so a highlight or listener from
		// an earlier row never carries over.
		View view = inflater.inflate(R.layout.wulian_sence_mode_listview, null);

		// Only the matching row gets a background; the others keep the layout default.
		if (position == mAdvanceCur_pos) {
			view.setBackgroundColor(mCtx.getResources().getColor(
					R.color.lightblue));
		}
		
		/** Scene icon */
		ImageView mImageView = (ImageView) view.findViewById(R.id.sence_mode_icon);
		mImageView.setImageResource(mList.get(position).getIcon());

		/** Scene name */
		final TextView mTextView = (TextView) view.findViewById(R.id.sence_mode_name);
		// 查询是否在本地保存场景名称,如果有显示本地服务器上的名称
		String sceneName=mApp.getMemoryCache().get("scene_name"+(position+4));
		// The cache key is offset by 4 from the position: row 0 reads "scene_name4" and row 2
		// reads "scene_name6".
		if(sceneName==null||sceneName.equals("")||sceneName.isEmpty()){
			mTextView.setText(mList.get(position).getName());
		}else{
			mTextView.setText(sceneName);
		}
		

		ImageView mImageTimerView = (ImageView) view.findViewById(R.id.sence_mode_time_icon);
		// INVISIBLE keeps the timer and arrow space in the layout, while the checkbox below uses
		// GONE and takes no space.
		mImageTimerView.setVisibility(View.INVISIBLE);
		
		View mTextTimerView = view.findViewById(R.id.sence_mode_time_layout);
		mTextTimerView.setVisibility(View.INVISIBLE);
		
		ImageView rightIcon = (ImageView) view.findViewById(R.id.scene_right);
		rightIcon.setVisibility(View.INVISIBLE);		
		
		CheckBox checkbox  = (CheckBox)view.findViewById(R.id.sence_mode_enable);
		checkbox.setVisibility(View.GONE);

		final ImageView sceneEIcon = (ImageView) view.findViewById(R.id.sence_mode_select);
		sceneEIcon.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				MainActivity ma = (MainActivity) mCtx;
				AlteTraSenceMode mode = mList.get(position);
				
				// Copies the displayed text, which may be the cached name, into the mode so the
				// detail view gets the same name.
				mode.setName(mTextView.getText().toString());
				
				ma.startSenceDetailFragment(AlteTraManager.getSenceManager(mCtx).getSenceModeCategory(), 0, mode);
			}
		});		

		sceneEIcon.setVisibility(View.VISIBLE);
		
		return view;
	}

}
