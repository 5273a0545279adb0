/*
 * Feeds ContactBean rows to a list view, binding each row's name, mobile number and photo, and
 * showing a one-letter header above a row whose index starts with a different character than the
 * row before it. Because the header test looks only at the previous row, each letter appears once
 * only if the list is sorted by index, as ContactBean.compareTo orders it. setData swaps the whole
 * list, and getView reads it by position on every bind.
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
import com.cn21.android.cloudaddressbook.model.ContactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表适配器，按索引首字母显示分组标题
 */
public class ContactsAdapter extends BaseAdapter {
	/**
	 * Starts empty so getCount returns 0 before setData is called.
	 */
	private List<ContactBean> data = new ArrayList<ContactBean>();
	private LayoutInflater layoutInflater;

	public ContactsAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * The list is kept by reference; callers compare getData() with their own lists.
	 */
	public void setData(List<ContactBean> data) {
		this.data = data;
	}

	public List<ContactBean> getData() {
		return data;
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
		// Rows are inflated once and their child views cached in a ViewHolder tag; a recycled row
		// keeps whatever the previous row set, which is why the photo and the header are set on
		// both branches below.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.contacts_item, null);
			holder = new ViewHolder();
			holder.txtCat = (TextView) convertView.findViewById(R.id.text_first_char_hint);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
			holder.txtPhoneNum = (TextView) convertView.findViewById(R.id.txt_phone_num);
			holder.igwFace = (ImageView) convertView.findViewById(R.id.list_item_img_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactBean bean = data.get(position);
		holder.txtName.setText(bean.getName());
		holder.txtPhoneNum.setText(bean.getMobile());
		if (bean.getFace() != null) {
			holder.igwFace.setImageBitmap(bean.getFace());
		} else {
			holder.igwFace.setImageResource(R.drawable.no_pic);
		}
		// A header shows where the first index character changes; row 0 compares with ' '.
		char previousChar = position > 0 ? data.get(position - 1).getIndex().charAt(0) : ' ';
		char currentChar = bean.getIndex().charAt(0);
		// Example: indexes LI, LIU, WANG give a header L at row 0, none at row 1 and W at row 2.
		if (currentChar != previousChar) {
			holder.txtCat.setVisibility(View.VISIBLE);
			holder.txtCat.setText(String.valueOf(currentChar));
		} else {
			holder.txtCat.setVisibility(View.GONE);
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView txtCat;
		public TextView txtName;
		public TextView txtPhoneNum;
		public ImageView igwFace;
	}
}
