/*
 * A list adapter for drawer rows backed by a list of NavigationItem objects. It reports each
 * item's own id as the row id and reuses recycled row views through a ViewHolder stored in the
 * view tag, filling in the icon and title for each row.
 */
package com.beldavex.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<NavigationItem> items;
	
	public NavigationDrawerAdapter(Context context, ArrayList<NavigationItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The drawer click handler reads this value as the item's routing id.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// cache UI elements
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.navigation_drawer_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.icon.setImageResource(items.get(position).getIcon());
		holder.title.setText(items.get(position).getTitle());
		return convertView;
	}
	
	static class ViewHolder {

		ImageView icon;
		TextView title;

		public ViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.icon);
			title = (TextView) v.findViewById(R.id.title);
		}
	}
}
