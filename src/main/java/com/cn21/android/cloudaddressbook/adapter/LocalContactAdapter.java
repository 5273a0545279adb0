/*
 * Binds downloaded cloud address book files to list rows, showing each file's name, its owner when
 * there is one, and its card count followed by a text resource. The list passed to the constructor
 * is kept by reference and read by position on every bind; the Context is kept only to load that
 * resource.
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
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;

import java.util.List;

/**
 * 已下载到本地的云通讯录列表适配器：名称、所有者和名片数
 */
public class LocalContactAdapter extends BaseAdapter {
	private List<CloudContactFileBean> data;
	private LayoutInflater layoutInflater;
	private Context context;

	public LocalContactAdapter(Context context, List<CloudContactFileBean> data) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.local_contact_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.hint = (TextView) convertView.findViewById(R.id.hint);
			holder.introduction = (TextView) convertView.findViewById(R.id.introduction);
			// The icon is the same for every row, so it is set once when the row is inflated
			// rather than on each bind.
			holder.icon.setImageResource(R.drawable.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CloudContactFileBean bean = data.get(position);
		holder.title.setText(bean.getName());
		// The hint line carries the owner here; the built-in books have none.
		String owner = bean.getOwner();
		holder.hint.setText(owner);
		// Visibility is set on every bind, both ways, so a recycled row from a book with an owner
		// does not keep the line shown for a book without one.
		holder.hint.setVisibility(owner == null || owner.length() == 0 ? View.GONE : View.VISIBLE);
		// The count string is concatenated as is, e.g. cards 25 gives 25 followed by the member2
		// text.
		holder.introduction.setText(bean.getCards() + context.getString(R.string.member2));
		return convertView;
	}

	public final class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView hint;
		public TextView introduction;
	}
}
