/*
 * Shows the help title and text through TextPageActivity's fixed layout.
 */
package com.cn21.android.cloudaddressbook.ui;

import com.cn21.android.cloudaddressbook.R;

/**
 * 帮助
 */
public class HelpActivity extends TextPageActivity {

	public HelpActivity() {
		super(R.string.help_title, R.string.help_text);
	}
}
