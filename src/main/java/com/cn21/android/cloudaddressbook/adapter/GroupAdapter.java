/*
 * Shows each GroupBean from the ArrayAdapter's list as a row with the group name and a
 * member-count line. The line is built as member1 + ":" + count + member2, and row views are
 * recycled through a ViewHolder.
 */
package com.cn21.android.cloudaddressbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.model.GroupBean;

import java.util.List;

/**
 * 组适配类
 * 
 * 
 */
public class GroupAdapter extends ArrayAdapter<GroupBean> {
	/**
	 * Static, so it can be passed to the superclass constructor and reused for inflation in
	 * getView.
	 */
	private static int mLayout = R.layout.group_item;
	private LayoutInflater layoutInflater;
	private Context context;

	public GroupAdapter(Context context, List<GroupBean> data) {
		super(context, mLayout, data);
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(mLayout, null);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_group_name);
			holder.txtGroupNum = (TextView) convertView.findViewById(R.id.txt_group_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupBean bean = getItem(position);
		// A null item leaves the row with whatever text it had from its previous bind.
		if (bean != null) {
			holder.txtName.setText(bean.getName());
			holder.txtGroupNum.setText(context.getString(R.string.member1) + ":"
					+ bean.getGroupNum() + context.getString(R.string.member2));
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView txtName;
		public TextView txtGroupNum;
	}

}
