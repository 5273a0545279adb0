/*
 * Base for the simple text pages: a subclass passes a title and a text resource id to the
 * constructor, and onCreate shows them in the more_text layout with a back button that finishes.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;

/**
 * 更多页中的文字页面：标题、返回按钮和一段说明文字
 */
public abstract class TextPageActivity extends Activity {
	private final int titleId;
	private final int textId;

	/**
	 * Only ids are stored here because resources cannot be read before the activity is attached;
	 * they are resolved in onCreate.
	 */
	protected TextPageActivity(int titleId, int textId) {
		this.titleId = titleId;
		this.textId = textId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_text);
		((TextView) findViewById(R.id.txt_title)).setText(titleId);
		((TextView) findViewById(R.id.txt_content)).setText(pageText());
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** The page's text; a page may fill values into it. */
	protected String pageText() {
		return getString(textId);
	}
}
