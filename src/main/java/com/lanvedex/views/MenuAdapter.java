/*
 * Builds small icon-and-label menus. Each static factory fills three parallel arrays (view ids,
 * labels, icon resources) and passes them to the constructor. getView inflates or reuses a
 * menu_body row and stamps that position's id, label and icon onto it. Because each row's own id
 * is set to itemIds[position], a click handler can tell the items apart by the clicked view's id.
 */
package com.lanvedex.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lanvedex.framework.R;

/**
 * Adapter cho client menu
 */
public class MenuAdapter extends BaseAdapter {

	/**
	 * Activity whose layout inflater builds the rows in getView.
	 */
	Activity activity;
	/**
	 * itemIds, labels and iconIds are parallel: index i of each describes item i. getCount uses
	 * itemIds.length, so the other two arrays must be at least as long or getView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	int[] itemIds;
	String[] labels;
	int[] iconIds;

	public static MenuAdapter createDefaultMenu(Activity activity) {

		// Two items: index 0 adds a symbol and index 1 runs the alert scan.
		int[] itemIds = new int[] { R.id.id_add_symbol, R.id.id_refresh };
		String[] labels = new String[] { "Thêm mã", "Quét cảnh báo" };
		int[] iconIds = new int[] { R.mipmap.add_share,
				R.mipmap.refresh };

		return new MenuAdapter(activity, itemIds, labels, iconIds);
	}
	
	public static MenuAdapter createAddSymbolMenu(Activity activity) {

		int[] itemIds = new int[] { R.id.id_add_symbol };
		String[] labels = new String[] { "Thêm mã" };
		int[] iconIds = new int[] { R.mipmap.add_share };

		return new MenuAdapter(activity, itemIds, labels, iconIds);
	}

	public static MenuAdapter createGroupMenu(Activity activity) {
		// Three group actions: create, edit and remove a filter.
		int[] itemIds = new int[] { R.id.id_add_group, R.id.id_edit_group,
				R.id.id_remove_group };
		String[] labels = new String[] { "Tạo bộ lọc", "Sửa bộ lọc",
				"Xoá bộ lọc" };
		int[] iconIds = new int[] { R.mipmap.add_group, R.mipmap.edit,
				R.mipmap.delete_group };
		return new MenuAdapter(activity, itemIds, labels, iconIds);
	}

	public static MenuAdapter createSingleItemMenu(Activity activity) {
		int[] itemIds = new int[] { R.id.id_add_symbol };
		String[] labels = new String[] { "Thêm mã" };
		int[] iconIds = new int[] { R.mipmap.add_share };
		return new MenuAdapter(activity, itemIds, labels, iconIds);
	}

	public static MenuAdapter createGroupAndSymbolMenu(Activity activity) {
		int[] itemIds = new int[] { R.id.id_add_symbol, R.id.id_add_group,
				R.id.id_remove_group };
		String[] labels = new String[] { "Thêm mã", "Thêm nhóm", "Xoá nhóm" };
		int[] iconIds = new int[] { R.mipmap.add_share,
				R.mipmap.add_group, R.mipmap.delete_group };
		return new MenuAdapter(activity, itemIds, labels, iconIds);
	}

	/**
	 * Caches a row's two child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
	}

	public MenuAdapter(Activity activity, int[] itemIds, String[] labels,
			int[] iconIds) {
		super();
		this.activity = activity;
		this.itemIds = itemIds;
		this.labels = labels;
		this.iconIds = iconIds;
	}

	@Override
	public int getCount() {
		return itemIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id; the menu id lives on the row view itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Only a fresh row is inflated and given a holder. A recycled convertView already carries
		// its holder as the tag set by an earlier call.
		if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(
					R.layout.menu_body, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.text_view);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.image_view);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The id is overwritten every time, since a recycled row may still carry the id of the
		// item it showed before.
		convertView.setId(itemIds[position]);
		viewHolder.label.setText(labels[position]);
		viewHolder.icon.setImageResource(iconIds[position]);
		return convertView;
	}

}
