/*
 * Shows search hits with a name, a face bitmap or the no_pic placeholder, and a file name, under
 * section headers. A header is shown on row 0 and wherever getBeanJi changes from the previous
 * row. For rows whose beanJi is "0" its text is formatted with num, and for the others with the
 * list size minus num. The data and num are set separately through setData and setDataCount.
 */
package com.cn21.android.cloudaddressbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.model.SearchBean;

import java.util.ArrayList;
import java.util.List;

public class CloudSearchAdapter extends BaseAdapter {
	private List<SearchBean> data = new ArrayList<SearchBean>();

	private LayoutInflater layoutInflater;

	private Context context;
	/**
	 * Count passed in through setDataCount; used as the "0" section's number, and subtracted from
	 * the list size for the other section.
	 */
	private int num;

	public CloudSearchAdapter(Context context) {
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setData(List<SearchBean> data) {
		this.data = data;

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 设置数据量
	 * 
	 * @param n
	 */
	public void setDataCount(int n) {
		num = n;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.search_listview, null);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.search_people_name);
			holder.txtCloud = (TextView) convertView.findViewById(R.id.search_people_bendi);
			holder.igwFace = (ImageView) convertView.findViewById(R.id.search_people_photo);
			holder.phoneTitle = (TextView) convertView.findViewById(R.id.text_first_char_hint);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 对控件赋值
		holder.txtName.setText(data.get(position).getName());
		if (data.get(position).getFace() != null) {
			holder.igwFace.setImageBitmap(data.get(position).getFace());
		} else {
			holder.igwFace.setImageResource(R.drawable.no_pic);
		}
		holder.txtCloud.setText(data.get(position).getFilename());
		// A row heads a section when its beanJi differs from the row above; the first row always
		// does.
		if (position > 0) {
			if (data.get(position - 1).getBeanJi().equals(data.get(position).getBeanJi())) {
				holder.phoneTitle.setVisibility(View.GONE);
			} else {
				holder.phoneTitle.setVisibility(View.VISIBLE);
			}
		} else if (position == 0) {
			holder.phoneTitle.setVisibility(View.VISIBLE);
		}
		if (data.get(position).getBeanJi().equals("0")) {
			holder.phoneTitle.setText(String.format(
					context.getResources().getString(R.string.test_xlibenji), num));
		} else {
			// The other section's count is derived, e.g. 10 rows with num 3 give 7.
			holder.phoneTitle.setText(String.format(
					context.getResources().getString(R.string.test_xlixiazai), (data.size()-num)));
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView txtName;
		public TextView txtCloud;
		public ImageView igwFace;
		public TextView phoneTitle;
	}
}
