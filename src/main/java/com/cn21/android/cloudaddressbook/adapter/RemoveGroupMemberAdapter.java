/*
 * Lists RemoveGroupMemberBean entries as rows with a check box, name, phone number, face image and
 * a letter header. The header appears only when the first character of a bean's getIndex differs
 * from the previous bean's. Check box clicks write the new state back into the bean list given to
 * setData. Every bean must have a non-empty index, because charAt(0) is read for each row and the
 * row before it.
 */
package com.cn21.android.cloudaddressbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.model.RemoveGroupMemberBean;

import java.util.ArrayList;
import java.util.List;

public class RemoveGroupMemberAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<RemoveGroupMemberBean> contactList = new ArrayList<RemoveGroupMemberBean>();// 信息集合
	private LayoutInflater layoutInflater;

	public RemoveGroupMemberAdapter(Context context) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * 设置显示数据
	 * @param contactList
	 */
	public void setData(List<RemoveGroupMemberBean> contactList) {
		// The list is kept by reference, so the checked flags set by row clicks change the
		// caller's own beans.
		this.contactList = contactList;
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view = layoutInflater.inflate(R.layout.addgroupmember_item,
				null);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.add_member);
		ViewHolder holder = new ViewHolder();
		holder.txtCat = (TextView) view
				.findViewById(R.id.text_first_char_hint);
		holder.txtName = (TextView) view.findViewById(R.id.txt_name);
		holder.txtPhoneNum = (TextView) view.findViewById(R.id.txt_phone_num);
		holder.igwFace = (ImageView) view.findViewById(R.id.list_item_img_view);
		view.setTag(holder);
		char previousChar;
		holder.txtName.setText(contactList.get(position).getName());
		holder.txtPhoneNum.setText(contactList.get(position).getPhoneNum());
		holder.igwFace.setImageBitmap(contactList.get(position).getFace());
		// Row 0 compares against a space, so it always shows a header unless its index starts with
		// a space. With indexes "A1", "A2", "B1", headers show at rows 0 and 2 only.
		if (position - 1 >= 0) {
			previousChar = contactList.get(position - 1).getIndex().charAt(0);
		} else {
			previousChar = ' ';
		}
		char currentChar = contactList.get(position).getIndex().charAt(0);
		// The box is restored from the bean on every bind. The listener below saves each click
		// into the bean, so a row's state survives being rebuilt.
		cb.setChecked(contactList.get(position).isChecked());
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is final and captured per row, so each listener updates only its own
				// bean.
				contactList.get(position).setChecked(cb.isChecked());
			}
		});
		if (currentChar != previousChar) {
			holder.txtCat.setVisibility(view.VISIBLE);
			holder.txtCat.setText(String.valueOf(currentChar));
		} else {
			holder.txtCat.setVisibility(view.GONE);
		}
		// A bean with no bitmap gets the no_pic placeholder instead of an empty image.
		if (contactList.get(position).getFace() != null) {
			holder.igwFace.setImageBitmap(contactList.get(position).getFace());
		} else {
			holder.igwFace.setImageResource(R.drawable.no_pic);
		}
		return view;
	}

	/**
	 * Holds the views found in getView and is stored as the row's tag.
	 */
	public final class ViewHolder {
		public TextView txtCat;
		public TextView txtName;
		public TextView txtPhoneNum;
		public ImageView igwFace;
		public CheckBox cb;
	}
}
