/*
 * Lists contacts that can be added to a group, each with a checkbox, a face or the no_pic
 * placeholder, and a first-letter header. Contacts whose personId is in the given id array are
 * forced checked and disabled. Checkbox clicks are written back into the bean, so the selection
 * lives in the data list rather than in the views. setData replaces the list and the ids together.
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
import com.cn21.android.cloudaddressbook.model.AddGroupMemberBean;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
	private List<AddGroupMemberBean> contactList = new ArrayList<AddGroupMemberBean>();
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * Person ids already in the group; may be null, which skips the membership check.
	 */
	private String[] exist_id;

	public GroupMemberAdapter(Context context, String[] existed_id) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		this.exist_id = existed_id;
	}

	public void setData(List<AddGroupMemberBean> list, String[] existed_id) {
		contactList = list;
		this.exist_id = existed_id;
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

		// A fresh row is inflated on every call, with no recycling, so each bind starts from a
		// new, enabled checkbox.
		convertView = layoutInflater.inflate(R.layout.addgroupmember_item, null);
		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.add_member);
		ViewHolder holder = new ViewHolder();
		holder.txtCat = (TextView) convertView.findViewById(R.id.text_first_char_hint);
		holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
		holder.txtPhoneNum = (TextView) convertView.findViewById(R.id.txt_phone_num);
		holder.igwFace = (ImageView) convertView.findViewById(R.id.list_item_img_view);

		convertView.setTag(holder);

		holder.txtName.setText(contactList.get(position).getName());

		holder.txtPhoneNum.setText(contactList.get(position).getPhoneNum());

		if (contactList.get(position).getFace() != null) {
			holder.igwFace.setImageBitmap(contactList.get(position).getFace());
		} else {

			holder.igwFace.setImageResource(R.drawable.no_pic);
		}
		
		// Row 0 is compared with a space, so it shows a header unless its index starts with a
		// space.
		char previousChar = ' ';
		if ((position - 1) >= 0) {
			previousChar = contactList.get(position - 1).getIndex().charAt(0);
		}
		// getIndex must be non-empty, because charAt(0) is read for every row.
		char currentChar = contactList.get(position).getIndex().charAt(0);
		if(exist_id != null){
			for(int i = 0; i < exist_id.length; i++){
				// A match permanently sets the bean's checked flag, and the disabled checkbox
				// stops the user from clearing it.
				if(exist_id[i].equals(contactList.get(position).getPersonId())){
					 contactList.get(position).setChecked(true);
					 cb.setChecked(contactList.get(position).isChecked());
					 cb.setEnabled(false);
				}
			}
		}
		cb.setChecked(contactList.get(position).isChecked());
		// Copies the checkbox state into the bean at the captured position, so the selection
		// survives the row being rebuilt.
		cb.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				contactList.get(position).setChecked(cb.isChecked());
			}
		});
		// Headers mark where the first index letter changes, e.g. indexes "A", "A", "B" show "A"
		// on row 0, nothing on row 1, and "B" on row 2.
		if (currentChar != previousChar) {
			// 显示标题
			holder.txtCat.setVisibility(View.VISIBLE);
			holder.txtCat.setText(currentChar + "");

		} else {
			holder.txtCat.setVisibility(View.GONE);
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView txtName;
		public TextView txtPhoneNum;
		public TextView txtCat;
		public ImageView igwFace;
		public CheckBox cb;
	}
}
