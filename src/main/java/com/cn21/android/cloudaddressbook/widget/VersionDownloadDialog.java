/*
 * Builds a dialog without the system title bar from the version_download_dialog layout, with a
 * title and one negative button. create() sets only the title text and leaves the layout's other
 * views as inflated. It hands the button to CustomDialog.Builder.setButton, so a null button text
 * hides it.
 */
package com.cn21.android.cloudaddressbook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;

/**
 * 新版本下载进度对话框，视图中的 message 和 progress 由 VersionChecker 更新。
 */
public class VersionDownloadDialog extends Dialog {

	public VersionDownloadDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String negativeButtonText;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public VersionDownloadDialog create() {
			VersionDownloadDialog dialog = new VersionDownloadDialog(context);
			// Has to precede setContentView, as Android rejects window features after content is
			// set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(
					R.layout.version_download_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// Without a setNegativeButton call the text is null and the layout's button is hidden.
			CustomDialog.Builder.setButton((Button) layout.findViewById(R.id.negativeButton), dialog,
					negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
