/*
 * Shows recent contacts from RecentPeopleBean: the time, a number followed by the R.string.ci
 * text, the name, the phone number and a photo. Rows are reused through convertView, with a Hodler
 * kept in each row's tag so the child views are looked up only once. The photo bytes are fetched
 * through ContactManager.getPhoto and decoded on every bind.
 */
package com.cn21.android.cloudaddressbook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近联系人ListView适配器
 */
public class SearchRecentAdapter extends BaseAdapter {
	private List<RecentPeopleBean> data = new ArrayList<RecentPeopleBean>();
	private LayoutInflater layoutInflater;
	private Context context;
	public SearchRecentAdapter(Context c, List<RecentPeopleBean> data) {
		layoutInflater = LayoutInflater.from(c);
		context = c;
		// The list is held by reference and must not be null, because getCount calls size on it.
		this.data = data;
	}

	public void setData(List<RecentPeopleBean> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the RecentPeopleBean at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Hodler hodler = new Hodler();
		// A new row is inflated only when no recycled view is passed in. A recycled row must carry
		// the Hodler set on it below, or the cast from getTag fails.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.recent_people_listview,
					null);
			hodler.iv = (ImageView) convertView
					.findViewById(R.id.recent_people_photo);
			hodler.name = (TextView) convertView
					.findViewById(R.id.recent_people_name);
			hodler.number = (TextView) convertView
					.findViewById(R.id.recent_number);
			hodler.time = (TextView) convertView
					.findViewById(R.id.recent_people_time);
			hodler.PhoneNumber = (TextView) convertView
					.findViewById(R.id.recent_people_number);
			convertView.setTag(hodler);
		} else {
			hodler = (Hodler) convertView.getTag();
		}
		hodler.time.setText(data.get(position).getTime());
		// The number is shown followed by the R.string.ci text, for example 3 followed by that
		// string.
		hodler.number.setText(data.get(position).getNumber() + context.getString(R.string.ci));
		hodler.name.setText(data.get(position).getName());
		hodler.PhoneNumber.setText(data.get(position).getPhoneNumber());
		// The photo is looked up by contact id on each bind. When it is null, no_pic is set, which
		// also clears the photo a recycled row showed before.
		byte[] photo = ContactManager.getPhoto(data.get(position).getId(), context);
		if (photo != null) {
			Bitmap contactPhoto = BitmapFactory.decodeByteArray(photo, 0,
					photo.length);
			hodler.iv.setImageBitmap(contactPhoto);
		} else {
			hodler.iv
					.setImageResource(R.drawable.no_pic);
		}

		return convertView;
	}

	public class Hodler {
		public TextView name;
		public ImageView iv;
		public TextView number;
		public TextView time;
		public TextView PhoneNumber;
	}

}
