/*
 * Shows the new-function title and text through TextPageActivity's fixed layout.
 */
package com.cn21.android.cloudaddressbook.ui;

import com.cn21.android.cloudaddressbook.R;

/**
 * 新功能说明
 */
public class NewFunctionActivity extends TextPageActivity {

	public NewFunctionActivity() {
		super(R.string.new_function_title, R.string.new_function_text);
	}
}
