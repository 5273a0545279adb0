/*
 * Adds chosen phone contacts to a group: the starting intent supplies groupId, groupName and
 * str_id, the current members' ids, which go to the adapter alongside the contacts loaded by
 * AddGroupMemberManager. On confirm, each checked contact not already a member gets one
 * group-membership data row.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.GroupMemberAdapter;
import com.cn21.android.cloudaddressbook.business.AddGroupMemberManager;
import com.cn21.android.cloudaddressbook.model.AddGroupMemberBean;

import java.util.Arrays;
import java.util.List;

/**
 * 添加群组成员：列出有电话号码的手机联系人，已是成员的勾选并锁定，确定后把新勾选的加入群组
 */
public class AddGroupMemberActivity extends Activity implements View.OnClickListener {
	private String groupId;
	private List<String> existIds;
	private List<AddGroupMemberBean> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_edit);
		groupId = getIntent().getStringExtra("groupId");
		((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("groupName"));
		// str_id lists the current members' ids, each followed by a comma.
		String[] ids = getIntent().getStringExtra("str_id").split(",");
		// split drops trailing empty strings, so 12,15, yields two ids; existIds wraps that array
		// as a fixed-size list for the contains check in onClick.
		existIds = Arrays.asList(ids);
		contacts = AddGroupMemberManager.getPhoneContacts(this);
		GroupMemberAdapter adapter = new GroupMemberAdapter(this, ids);
		adapter.setData(contacts, ids);
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {
			for (AddGroupMemberBean bean : contacts) {
				// Contacts already in the group are skipped so confirming does not insert a second
				// membership row for them.
				if (bean.isChecked() && !existIds.contains(bean.getPersonId())) {
					addToGroup(bean.getPersonId());
				}
			}
			setResult(RESULT_OK);
		}
		// Back and confirm both finish; only confirm sets RESULT_OK, so back leaves the default
		// RESULT_CANCELED.
		finish();
	}

	/** A membership row belongs to the contact's raw contact. */
	private void addToGroup(String contactId) {
		// Membership rows hang off a raw contact, not the aggregate contact id, so the raw id is
		// looked up first; only the first raw contact found gets the row, and none found means
		// nothing is inserted.
		Cursor raw = getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
				new String[] { contactId }, null);
		if (raw.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put(GroupMembership.RAW_CONTACT_ID, raw.getLong(0));
			values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			values.put(GroupMembership.GROUP_ROW_ID, groupId);
			getContentResolver().insert(Data.CONTENT_URI, values);
		}
		raw.close();
	}
}
