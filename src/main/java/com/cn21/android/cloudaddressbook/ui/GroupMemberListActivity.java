/*
 * Shows the contacts of one group in a list with a letter sidebar, plus a drop-down menu for
 * acting on the group. onCreate reads the group id, name and count from the intent and builds the
 * list. It then starts LoadDataFromDBTask, which shows managed progress dialog 100, loads the
 * members in the background and refills the single list the adapter holds before passing the index
 * keys to IndexView. Menu actions either open the add or remove screens with request code 10,
 * whose return reloads the list, or rename or delete the group row through the ContentResolver and
 * broadcast "refresh_group_list", or gather one number per member for Tools.sendMsg. A
 * "cancel100Dialog" flag in the "CLOUD_CONTACT" preferences is set true when a task starts and
 * false when the user cancels the progress dialog, and it decides whether a finishing task
 * dismisses dialog 100.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.ContactsAdapter;
import com.cn21.android.cloudaddressbook.business.GroupManager;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组成员列表
 */
public class GroupMemberListActivity extends Activity implements View.OnClickListener {

	/**
	 * The same instance is handed to the adapter in initList, so reloads clear and refill it
	 * rather than assign a new list, or the adapter would keep showing the old one.
	 */
	private List<ContactBean> mListItems = new ArrayList<ContactBean>();

	private ListView mList;
	private ContactsAdapter mAdapter;
	private LoadDataFromDBTask mLoadDataFromDBTask;
	private ProgressDialog dialog;
	private PopupWindow mPopWin;
	private ImageView mBtnMenu;
	private IndexView mLetterView;

	/**
	 * Member count as a string; SendMessageTask may overwrite it from GroupManager.getGroups, and
	 * the value "0" picks the no-member message there.
	 */
	private String mGroupId;
	private String mGroupName;
	private String mGroupNum;
	private TextView mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_list);
		// These extras come from the caller. mGroupId must parse as a long for rename.
		mGroupId = getIntent().getStringExtra("group_id");
		mGroupName = getIntent().getStringExtra("group_name");
		mGroupNum = getIntent().getStringExtra("group_num");
		findViewById(R.id.btn_back).setOnClickListener(this);
		mBtnMenu = (ImageView) findViewById(R.id.btn_menu);
		mBtnMenu.setOnClickListener(this);

		mTitle = (TextView) findViewById(R.id.txt_title);
		mTitle.setSelected(true);
		mTitle.setText(mGroupName);
		mLetterView = (IndexView) findViewById(R.id.letters_index);
		initList();
		execLoadDataTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the add and the remove screens use request code 10, and any result code, including
		// a cancel, triggers a reload.
		if (requestCode == 10) {
			execLoadDataTask();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open menu and consumes the key, so the activity only finishes
			// on a second press.
			if (mPopWin != null && mPopWin.isShowing()) {
				mPopWin.dismiss();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Managed dialog: this runs only on the first showDialog(100). Later calls reuse the same
	 * ProgressDialog, so the tasks set the flag again each time they show it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Dialog dialog1 = null;
		switch (id) {
		case 100:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.cloud_ref));
			dialog.setCancelable(true);
			dialog.show();
			editor.putBoolean("cancel100Dialog", true);
			editor.commit();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// False here tells the task that finishes later to skip dismissDialog(100),
					// because the user has already closed it.
					editor.putBoolean("cancel100Dialog", false);
					editor.commit();
				}
			});
			dialog1 = dialog;
			break;
		default:
			dialog1 = super.onCreateDialog(id);
		}
		return dialog1;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_menu) {
			// Clearing the reference after dismissing means the next press builds a fresh popup
			// through showPopWin.
			if (mPopWin != null && mPopWin.isShowing()) {
				mPopWin.dismiss();
				mPopWin = null;
			} else {
				showPopWin();
			}
		} else if (v.getId() == R.id.send_sms) {
			hidePopWin();
			new SendMessageTask().execute();
		} else if (v.getId() == R.id.add_member) {
			hidePopWin();
			Intent intent = new Intent(this, AddGroupMemberActivity.class);
			intent.putExtra("groupId", mGroupId);
			intent.putExtra("groupName", mGroupName);
			// Joins member ids with a trailing comma, e.g. ids 5 and 9 give "5,9,", and an empty
			// group gives "".
			String id = "";
			for (int i = 0; i < mListItems.size(); i++) {
				id += mListItems.get(i).getId() + ",";
			}
			intent.putExtra("str_id", id);
			startActivityForResult(intent, 10);
		} else if (v.getId() == R.id.del_member) {
			hidePopWin();
			Intent intent = new Intent(this, RemoveGroupMemberActivity.class);
			intent.putExtra("groupId", mGroupId);
			intent.putExtra("groupName", mGroupName);
			startActivityForResult(intent, 10);
		} else if (v.getId() == R.id.modify_group) {
			hidePopWin();
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = factory.inflate(R.layout.alertdialog_edittext, null);
			final EditText nameEditText = (EditText) dialogView.findViewById(R.id.group_name);
			nameEditText.setText(mGroupName);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getText(R.string.edit_group_name));
			alert.setView(dialogView);
			alert.setIcon(R.drawable.icon);
			alert.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					String name = nameEditText.getText().toString();

					// Only the length is checked, so a name of spaces is accepted and saved.
					if (name.length() == 0) {
						Toast.makeText(GroupMemberListActivity.this, getString(R.string.group_name_empty), Toast.LENGTH_LONG).show();
					} else {
						mGroupName = name;
						// The row id is appended to the Groups URI, so the update touches only
						// this group, and the title and broadcast then refresh views that show the
						// name.
						Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, Long.parseLong(mGroupId));
						ContentValues uv = new ContentValues();
						uv.put(ContactsContract.Groups.TITLE, mGroupName);
						getContentResolver().update(uri, uv, null, null);

						mTitle.setText(mGroupName);
						sendBroadcast(new Intent("refresh_group_list"));
					}
				}
			});

			alert.setNegativeButton(getText(R.string.dialog_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
			alert.show();

		} else if (v.getId() == R.id.del_group) {
			hidePopWin();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.delete) + "!");
			alert.setCancelable(true);
			alert.setIcon(R.drawable.icon);
			alert.setMessage(getText(R.string.delete_group));
			alert.setPositiveButton(getText(R.string.dialog_yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The caller_is_syncadapter=true parameter makes the provider remove the group
					// row outright rather than only mark it deleted, matching on _ID with mGroupId
					// as the argument.
					getContentResolver().delete(Uri.parse(ContactsContract.Groups.CONTENT_URI + "?caller_is_syncadapter=true"),
							ContactsContract.Groups._ID + "=?", new String[] { mGroupId });
					finish();
					sendBroadcast(new Intent("refresh_group_list"));
				}
			});
			alert.setNegativeButton(getText(R.string.dialog_no), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alert.show();
		}
	}

	private void showPopWin() {
		View contentView = View.inflate(this, R.layout.group_menu, null);
		// The 100 by 100 size is replaced by wrap-content on the next line, so the popup fits the
		// inflated menu.
		mPopWin = new PopupWindow(contentView, 100, 100);
		mPopWin.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopWin.showAsDropDown(mBtnMenu, 0, 0);
		// Every menu entry routes back to onClick, which dispatches on the view id.
		contentView.findViewById(R.id.send_sms).setOnClickListener(this);
		contentView.findViewById(R.id.add_member).setOnClickListener(this);
		contentView.findViewById(R.id.del_member).setOnClickListener(this);
		contentView.findViewById(R.id.modify_group).setOnClickListener(this);
		contentView.findViewById(R.id.del_group).setOnClickListener(this);
	}

	/**
	 * Unlike the toggle in onClick, the reference is kept, so a later menu press sees it is not
	 * showing and builds a new one.
	 */
	private void hidePopWin() {
		if (mPopWin != null && mPopWin.isShowing()) {
			mPopWin.dismiss();
		}
	}

	private void initList() {
		mList = (ListView) findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				hidePopWin();
				Object o = adapter.getItemAtPosition(position);
				if (o != null) {
					ContactBean contact = (ContactBean) o;
					Intent intent = new Intent(GroupMemberListActivity.this, LocalContactDetailActivity.class);
					// The contact id string is parsed to a long because the detail screen reads
					// "contactID" as a number.
					intent.putExtra("contactID", Long.parseLong(contact.getId()));
					startActivity(intent);
				}
			}
		});

		// A fresh list is created before setData so the adapter and mListItems share one instance
		// from here on.
		mListItems = new ArrayList<ContactBean>();
		mAdapter = new ContactsAdapter(this);
		mAdapter.setData(mListItems);
		mList.setAdapter(mAdapter);
	}

	private void execLoadDataTask() {
		// At most one load runs at a time, and a request that arrives while one is running is
		// dropped, not queued.
		if (mLoadDataFromDBTask == null || mLoadDataFromDBTask.getStatus() != AsyncTask.Status.RUNNING) {
			mLoadDataFromDBTask = new LoadDataFromDBTask();
			mLoadDataFromDBTask.execute();
		}
	}

	private class LoadDataFromDBTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the background thread and read only in onPostExecute on the UI thread.
		 */
		private List<ContactBean> list;

		/**
		 * The constructor runs on the UI thread, so the dialog appears before the work starts, and
		 * resetting the flag to true stops an earlier cancel from blocking this dismiss.
		 */
		public LoadDataFromDBTask() {
			getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE).edit().putBoolean("cancel100Dialog", true).commit();
			showDialog(100);
		}

		@Override
		protected Void doInBackground(Void... params) {
			list = GroupManager.getGroupContacts(GroupMemberListActivity.this, mGroupId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mListItems.clear();
			mListItems.addAll(list);
			mAdapter.notifyDataSetChanged();
			List<String> indexList = new ArrayList<String>();
			for (ContactBean bean : mListItems) {
				indexList.add(bean.getIndex());
			}
			// The sidebar is linked only when there are members, so after an empty first load it
			// has no list and no touch listener.
			if (mListItems.size() > 0) {
				mLetterView.initData(mList, indexList);
			}

			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			// A missing key counts as true, so the dialog is dismissed by default.
			boolean cancel100Dialog = settings.getBoolean("cancel100Dialog", true);
			if (cancel100Dialog) {
				// The showing check guards the dismiss, because dialog 100 may already be gone.
				if (dialog != null && dialog.isShowing()) {
					dismissDialog(100);
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("cancel100Dialog", true);
				editor.commit();
			}
		}
	}

	private class SendMessageTask extends AsyncTask<Object, String, String> {
		/**
		 * Collects the chosen number of each member, each followed by a separator.
		 */
		private String sendUri = "";

		public SendMessageTask() {
			getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE).edit().putBoolean("cancel100Dialog", true).commit();
			showDialog(100);
		}

		protected String doInBackground(Object... params) {
			// The group whose getIndex equals mGroupId supplies the count, and if several match,
			// the last one wins.
			for (GroupBean group : GroupManager.getGroups(GroupMemberListActivity.this)) {
				if (group.getIndex().equals(mGroupId)) {
					mGroupNum = group.getGroupNum();
				}
			}
			List<ContactBean> list = GroupManager.getGroupContacts(GroupMemberListActivity.this, mGroupId);
			Log.d("SendMessageTask", "list.size()=" + list.size());
			for (ContactBean contact : list) {
				Log.d("SendMessageTask", "ContactBean.getMobile()=" + contact.getMobile());
				// Each contact gives its mobile, else its home number, else its office number, and
				// contacts with none are skipped. The separator is a comma when Build.MODEL
				// contains "GT-" or "sch-" and a semicolon otherwise, so two mobiles a and b give
				// "a,b," or "a;b;".
				if (contact.getMobile() != null && !contact.getMobile().equals("")) {
					if (Build.MODEL.contains("GT-") || Build.MODEL.contains("sch-")) {
						sendUri = sendUri + contact.getMobile() + ",";
					} else {
						sendUri = sendUri + contact.getMobile() + ";";
					}
				} else if (contact.getHomeTel() != null && !contact.getHomeTel().equals("")) {
					if (Build.MODEL.contains("GT-") || Build.MODEL.contains("sch-")) {
						sendUri = sendUri + contact.getHomeTel() + ",";
					} else {
						sendUri = sendUri + contact.getHomeTel() + ";";
					}
				} else if (contact.getOfficeCall() != null && !contact.getOfficeCall().equals("")) {
					if (Build.MODEL.contains("GT-") || Build.MODEL.contains("sch-")) {
						sendUri = sendUri + contact.getOfficeCall() + ",";
					} else {
						sendUri = sendUri + contact.getOfficeCall() + ";";
					}
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// With no numbers collected, a count of "0" shows the no-member message and any other
			// count shows the no-number message.
			if (sendUri != null && !sendUri.equals("")) {
				Tools.sendMsg(GroupMemberListActivity.this, sendUri);
			} else if (mGroupNum.equals("0")) {
				Toast.makeText(GroupMemberListActivity.this, getText(R.string.add_group_no_member), Toast.LENGTH_LONG).show();
			} else if (sendUri == null || sendUri.equals("")) {
				Toast.makeText(GroupMemberListActivity.this, getText(R.string.add_group_no_number), Toast.LENGTH_LONG).show();
			}
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			boolean cancel100Dialog = settings.getBoolean("cancel100Dialog", true);
			if (cancel100Dialog) {
				// Unlike the load task, this path dismisses without first checking that the dialog
				// is showing.
				dismissDialog(100);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("cancel100Dialog", true);
				editor.commit();
			}
		}
	}

}
