/*
 * Shows the about page through TextPageActivity, overriding pageText to fill the about_text format
 * with the version name from VersionMananger.
 */
package com.cn21.android.cloudaddressbook.ui;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.VersionMananger;

/**
 * 关于：显示当前版本
 */
public class AboutActivity extends TextPageActivity {

	public AboutActivity() {
		super(R.string.about_title, R.string.about_text);
	}

	@Override
	protected String pageText() {
		return getString(R.string.about_text, VersionMananger.getVersionName(this));
	}
}
