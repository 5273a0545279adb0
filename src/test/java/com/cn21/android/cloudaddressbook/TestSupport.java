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
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.cn21.android.cloudaddressbook.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.AddressBookServer;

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

	/** A photo row whose picture is gone: the contact has a photo id but no picture. */
	public static void addEmptyPhoto(long contact) {
		addData(contact, Photo.CONTENT_ITEM_TYPE, Data.DATA1, "", null);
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

	/**
	 * Starts the server stand-in on a data file holding these files, two registered users
	 * (13800138000 with sid s1, 13900139000 with sid s2) and the newest version (1 unless given).
	 */
	public static AddressBookServer startServer(String... files) {
		return startServer(1, files);
	}

	public static AddressBookServer startServer(int newestVersion, String... files) {
		StringBuilder data = new StringBuilder("<response><version>" + newestVersion + "</version>"
				+ "<download>http://pim.addressbook.example:9610/download/update.apk</download>"
				+ "<user><mobile>13800138000</mobile><sid>s1</sid></user>"
				+ "<user><mobile>13900139000</mobile><sid>s2</sid></user>");
		for (String file : files) {
			data.append(file);
		}
		try {
			File dataFile = File.createTempFile("server", ".xml");
			dataFile.deleteOnExit();
			Files.write(dataFile.toPath(), data.append("</response>").toString()
					.getBytes(StandardCharsets.UTF_8));
			return AddressBookServer.start(dataFile);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A cloud file of the server's data: cards are given as "id,name,mobile1". */
	public static String cloudFile(String id, String name, String ownerMobile, String shareType,
			String sharedWith, String... cards) {
		StringBuilder file = new StringBuilder("<file><id>" + id + "</id><name>" + name
				+ "</name><owner>owner" + id + "</owner><owner_mobile>" + ownerMobile
				+ "</owner_mobile><property>1</property><share_type>" + shareType
				+ "</share_type><desc>desc" + id + "</desc><create_time>2012-05-01 10:00:00"
				+ "</create_time><modify_time>2012-06-0" + id.charAt(id.length() - 1)
				+ " 09:30:00</modify_time><file_size>1KB</file_size><down_count>3</down_count>");
		if (sharedWith != null) {
			file.append("<share_num>").append(sharedWith).append("</share_num>");
		}
		for (String card : cards) {
			String[] f = card.split(",");
			file.append("<card><id>").append(f[0]).append("</id><name>").append(f[1])
					.append("</name><mobile1>").append(f[2]).append("</mobile1></card>");
		}
		return file.append("</file>").toString();
	}

	/** Idles the main looper until the condition holds, for work on real threads. */
	public static void idleUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
