package com.cn21.android.cloudaddressbook;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.cn21.android.cloudaddressbook.ui.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the app, its settings and running its background tasks in line. */
public final class TestSupport {

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("CLOUD_CONTACT", 0);
	}

	/** AsyncTasks run their background part at once; their results follow on idle(). */
	public static void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** A registered user, as RegisterActivity stores one; MainActivity reads guest on start. */
	public static void login(String number, String sid) {
		prefs().edit().putString("MOBILE_NUM", number).putString("sid", sid)
				.putString("MOBILE_IMSI", "").putInt("guest", 1).commit();
		MainActivity.guest = 1;
		MainActivity.mobileNum = number;
	}

	public static void asGuest() {
		prefs().edit().putString("MOBILE_NUM", "").putInt("guest", 0).commit();
		MainActivity.guest = 0;
		MainActivity.mobileNum = "";
	}

	private static long insert(Uri uri, ContentValues values) {
		return ContentUris.parseId(app().getContentResolver().insert(uri, values));
	}

	private static void addData(long contact, String mimetype, String key, Object value,
			Integer type) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, contact);
		values.put(Data.MIMETYPE, mimetype);
		values.put(key, String.valueOf(value));
		if (type != null) {
			values.put(Phone.TYPE, type);
		}
		insert(Data.CONTENT_URI, values);
	}

	/** A phone contact with a name and mobile numbers; returns its id. */
	public static long addContact(String name, String... mobiles) {
		long id = insert(RawContacts.CONTENT_URI, new ContentValues());
		addData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, null);
		for (String mobile : mobiles) {
			addPhone(id, Phone.TYPE_MOBILE, mobile);
		}
		return id;
	}

	public static void addPhone(long contact, int type, String number) {
		addData(contact, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, type);
	}

	public static void addEmail(long contact, String email) {
		addData(contact, Email.CONTENT_ITEM_TYPE, Email.DATA, email, Email.TYPE_WORK);
	}

	public static long addGroup(String title, long... members) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		long group = insert(Groups.CONTENT_URI, values);
		for (long member : members) {
			addData(member, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID, group, null);
		}
		return group;
	}

	public static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the AlertDialog shown last. */
	public static void pressAlertButton(int which) {
		latestAlert().getButton(which).performClick();
		idle();
	}

	/** Presses a button of the CustomDialog shown last. */
	public static void pressDialogButton(int buttonId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(buttonId).performClick();
		idle();
	}

	/** A view of the popup menu shown last. */
	public static View popupItem(int id) {
		return org.robolectric.Shadows.shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** A user's tap on row position of a list, as the list hands it to its listener. */
	public static void tapRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}
}
