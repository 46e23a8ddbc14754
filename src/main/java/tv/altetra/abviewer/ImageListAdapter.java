/*
 * Feeds an expandable list of alarm image groups. Each group row shows an event type and group
 * name, in red until the group's read flag is "1". Each child row shows an image name and a
 * thumbnail that ImageLoader fetches in the background. grouplist and chlidlist line up by group
 * index, and the group's data is taken from its own inner list.
 */
package tv.altetra.abviewer;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.altetra.rinch.R;

/*图像回放的适配器*/

public class ImageListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Activity context;
	/**
	 * Outer index is the group position; each inner list holds that group's child images.
	 */
	private ArrayList<List<ImagesBean>> chlidlist;
	/**
	 * Each inner list must have at least groupPosition + 1 entries, because group rows read the
	 * entry at index groupPosition.
	 */
	private ArrayList<List<ImagesBean>> grouplist;

	public ImageListAdapter(Activity context,
			ArrayList<List<ImagesBean>> grouplist,
			ArrayList<List<ImagesBean>> chlidlist) {
		this.context = context;
		this.chlidlist = chlidlist;
		this.grouplist = grouplist;
		inflater = LayoutInflater.from(context);
		// Thumbnails are posted from the image views' own Activity context, which the inflater
		// from the Activity provides.
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	public void setData(ArrayList<List<ImagesBean>> grouplistlist,
			ArrayList<List<ImagesBean>> childlistlist) {
		// The lists are only replaced here; notifyDataSetChanged is not called.
		this.chlidlist = childlistlist;
		this.grouplist = grouplistlist;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return chlidlist.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// Ids are plain positions, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// A new row is inflated only when none is recycled; its holder is kept in the tag for
		// reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.imagelist_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.image_imagelist_item);
			viewHolder.imageName = (TextView) convertView
					.findViewById(R.id.textview_imagelist_item_name);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImagesBean imagesBean = chlidlist.get(groupPosition).get(childPosition);
		String imageName = imagesBean.getImageName();
		String imageUrl = imagesBean.getImageUrl();

		viewHolder.imageName.setText(imageName);
		// DisplayImage records this URL against the view, so a recycled row ends up showing only
		// its latest request.
		imageLoader.DisplayImage(viewHolder.imageView, imageName, imageUrl);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		return chlidlist.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		// Group 2 reads grouplist.get(2).get(2): the group bean sits at the group's own index
		// inside its list.
		return grouplist.get(groupPosition).get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return grouplist.size();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.imagelist_groupitem, null);
			viewHolder = new ViewHolder();
			viewHolder.groupTag = (TextView) convertView
					.findViewById(R.id.textview_description);
			viewHolder.sensor = (TextView) convertView
					.findViewById(R.id.textview_sensor);
			viewHolder.alarmEventType = (TextView) convertView
					.findViewById(R.id.textview_alarm_event_type);
			convertView.setTag(viewHolder);
			// The sensor field is hidden once, at inflation, but its colour is still set below.
			viewHolder.sensor.setVisibility(View.GONE);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ImagesBean bean = grouplist.get(groupPosition).get(
				groupPosition);
		String isRead=bean.getRead();
		viewHolder.alarmEventType.setText(bean.getEventType());
		viewHolder.groupTag.setText(bean.getGroupName());
		// Only the string "1" counts as read; null or any other value shows the row in red.
		if (isRead != null && isRead.equals("1")) {
			viewHolder.sensor.setTextColor(Color.BLACK);
			viewHolder.groupTag.setTextColor(Color.BLACK);
			viewHolder.alarmEventType.setTextColor(Color.BLACK);
		} else {
			viewHolder.sensor.setTextColor(Color.RED);
			viewHolder.groupTag.setTextColor(Color.RED);
			viewHolder.alarmEventType.setTextColor(Color.RED);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	/**
	 * Shared by both row types: group rows fill groupTag, sensor and alarmEventType, and child
	 * rows fill imageName and imageView.
	 */
	public class ViewHolder {
		private TextView groupTag;
		private ImageView indictorImage;
		private TextView sensor;
		private TextView alarmEventType;
		private TextView imageName;
		private ImageView imageView;

		public ViewHolder() {
		}
	}
}
