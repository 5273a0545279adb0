/*
 * Loads the phone's contacts into AddGroupMemberBean objects for picking group members. Each bean
 * holds the contact id, first mobile number, display name, pinyin index and photo. The list is
 * then sorted, and the leading beans whose index starts with '#' are moved to the end. getPhoto
 * resolves a contact id to its PHOTO_ID, then reads that Data row's DATA15 blob.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.cn21.android.cloudaddressbook.model.AddGroupMemberBean;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 创建群组联系人管理类
 */
public class AddGroupMemberManager {

	/**
	 * 获取手机联系人
	 * 
	 * @param context
	 * @return List<AddGroupMemberBean>
	 */
	public static List<AddGroupMemberBean> getPhoneContacts(Context context) {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		// Keeps only contacts whose display name is neither null nor empty and which have at least
		// one phone number.
		String selection = "((" + ContactsContract.Contacts.DISPLAY_NAME
				+ " NOTNULL) AND ("
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
		ContentResolver resolver = context.getContentResolver();
		List<AddGroupMemberBean> contactList = new ArrayList<AddGroupMemberBean>(
				20);
		// The provider returns rows in localized name order, but the final order comes from
		// Collections.sort with the bean's natural ordering.
		Cursor phoneCursor = resolver.query(uri, null, selection, null,
				ContactsContract.Contacts.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				// An exception while reading one contact is printed and skips only that contact;
				// the loop goes on to the next row.
				try {
					AddGroupMemberBean bean = new AddGroupMemberBean();
					String phoneNumber = "";
					Long contactid = phoneCursor
							.getLong(phoneCursor
									.getColumnIndex(ContactsContract.Contacts._ID));
					bean.setPersonId(contactid + "");

					// Only TYPE_MOBILE numbers are queried, and only the first one is used. A
					// contact with only home or work numbers keeps no phone number in its bean.
					Cursor c = resolver
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ "="
											+ contactid
											+ " AND "
											+ ContactsContract.CommonDataKinds.Phone.TYPE
											+ "="
											+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
									null, null);
					// After use, c is set to null so the check below does not close it twice. When
					// there is no row, that check closes it instead.
					if (c.moveToNext()) {
						phoneNumber = c
								.getString(c
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						bean.setPhoneNum(phoneNumber);
						c.close();
						c = null;
					}
					if (c != null) {
						c.close();
					}

					String contactName = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					bean.setName(contactName);
					bean.setIndex(Tools.converterToPinYin(contactName));
					Long photoid = phoneCursor
							.getLong(phoneCursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
					Bitmap contactPhoto = null;
					// The photo is loaded only for a positive PHOTO_ID. When the bytes are missing
					// or do not decode, the face is left null.
					if (photoid > 0) {
						byte[] photoBytes = getPhoto(contactid + "", context);
						contactPhoto = photoBytes == null ? null : BitmapFactory.decodeByteArray(photoBytes, 0,
								photoBytes.length);
						bean.setFace(contactPhoto);
					} else {
						bean.setFace(contactPhoto);
					}

					contactList.add(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			phoneCursor.close();
		}
		// 排序
		Collections.sort(contactList);
		List<AddGroupMemberBean> tmList = new ArrayList<AddGroupMemberBean>(
				20);
		int l = contactList.size();
		// Removes beans from the front while their index starts with '#', then appends them. After
		// sorting, "#1", "#2", "A", "B" becomes "A", "B", "#1", "#2". The loop is bounded by the
		// original size, so an empty list, or one made only of '#' entries, never reads an empty
		// list.
		for (int i = 0; i < l; i++) {
			if (contactList.get(0).getIndex().charAt(0) == '#') {
				tmList.add(contactList.remove(0));
			} else {
				break;
			}
		}
		contactList.addAll(tmList);
		return contactList;
	}

	/**
	 * 获取联系人头像
	 * 
	 * @param people_id
	 * @param context
	 * @return
	 */
	public static byte[] getPhoto(String people_id, Context context) {
		// photo_id stays null when no contact matches the id. The second selection then becomes
		// "_id = null", which matches no row in SQL, and the method returns null.
		String photo_id = null;
		String[] contactProjection = new String[] { ContactsContract.Contacts.PHOTO_ID };
		String contactSelection = ContactsContract.Contacts._ID + " = " + people_id;
		Cursor contactCursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, contactProjection, contactSelection,
				null, null);
		int count = contactCursor.getCount();
		if (count > 0) {
			contactCursor.moveToFirst();
			photo_id = contactCursor.getString(0);
		}

		String[] projection = new String[] { ContactsContract.Data.DATA15 };
		String selection = ContactsContract.Data._ID + " = " + photo_id;
		contactCursor.close();
		Cursor cur = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, projection, selection, null,
				null);
		// The result of moveToFirst is not checked; the count test below is what guards getBlob.
		cur.moveToFirst();
		byte[] contactIcon = null;
		count = cur.getCount();
		if (count < 0 || count == 0) {
			contactIcon = null;
		} else {
			// DATA15 holds the photo bytes of a photo data row.
			contactIcon = cur.getBlob(0);
			if (contactIcon == null) {
				contactIcon = null;
			}
		}
		cur.close();
		return contactIcon;
	}

}
