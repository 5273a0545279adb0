/*
 * Shows the details of one cloud address book file from the starting intent's extras, one labelled
 * line per value, with Tools.getState turning the shareType code into text. The back button only
 * finishes.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.utils.Tools;

/**
 * 云通讯录详情，数据由调用者放在 extras 中
 */
public class CloudContactNewDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_file_detail);
		// The extras keys must match the caller's exactly, including create_time, modeify_time,
		// file_size, down_count and share_count; a missing key reads as null and shows empty.
		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.txt_title)).setText(extras.getString("name"));
		show(R.id.txt_owner, R.string.file_detail_owner, extras.getString("owner"));
		show(R.id.txt_owner_mobile, R.string.file_detail_owner_mobile, extras.getString("ownerMobile"));
		show(R.id.txt_cards, R.string.file_detail_cards, extras.getString("cards"));
		show(R.id.txt_share_type, R.string.file_detail_share_type,
				Tools.getState(extras.getString("shareType"), this));
		show(R.id.txt_property, R.string.file_detail_property, extras.getString("property"));
		show(R.id.txt_create_time, R.string.file_detail_create_time, extras.getString("create_time"));
		show(R.id.txt_modify_time, R.string.file_detail_modify_time, extras.getString("modeify_time"));
		show(R.id.txt_file_size, R.string.file_detail_file_size, extras.getString("file_size"));
		show(R.id.txt_down_count, R.string.file_detail_down_count, extras.getString("down_count"));
		show(R.id.txt_share_count, R.string.file_detail_share_count, extras.getString("share_count"));
		show(R.id.txt_desc, R.string.file_detail_desc, extras.getString("desc"));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each label resource is a format string; a null value is passed as an empty string so the
	 * line shows the label alone rather than the word null.
	 */
	private void show(int viewId, int formatId, String value) {
		((TextView) findViewById(viewId)).setText(getString(formatId, value == null ? "" : value));
	}
}
