/*
 * Builds a dialog without the system title bar from the custom_dialog layout, with a title, a
 * message and up to two buttons. Builder collects texts and listeners through chained setters that
 * each return the builder. create() inflates the layout, fills the title and message views, wires
 * both buttons through setButton and sets the layout as the content. setButton is static with
 * package access, so VersionDownloadDialog reuses it for its own button.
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
 * 自定义提示对话框：标题、内容和最多两个按钮。未设置的按钮不显示。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Each create() call makes a new dialog from the values set so far, so one builder can produce
	 * several dialogs.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Resolves the string resource id through the builder's context, so an unknown id fails
		 * here rather than in create().
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(positiveButtonText), listener);
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// Has to come before setContentView below, since Android refuses window features once
			// content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			// A button whose text was never set passes null here and is hidden, so a dialog built
			// with only a title and message shows no buttons.
			setButton((Button) layout.findViewById(R.id.positiveButton), dialog,
					positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton((Button) layout.findViewById(R.id.negativeButton), dialog,
					negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/** Shows the button with its text and listener, or hides it when it has no text. */
		static void setButton(Button button, final Dialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null hides the button; an empty string still shows it, with no text.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog passed on is the one create() built. The click itself does not
					// dismiss the dialog; only the listener's own code can.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
