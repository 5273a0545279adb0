/*
 * Removes chosen members from a group: the intent supplies groupId and groupName,
 * RemoveGroupMemberManager loads the group's members, and confirm deletes the membership rows of
 * each checked one.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.RemoveGroupMemberAdapter;
import com.cn21.android.cloudaddressbook.business.RemoveGroupMemberManager;
import com.cn21.android.cloudaddressbook.model.RemoveGroupMemberBean;

import java.util.List;

/**
 * 删除群组成员：确定后把勾选的成员移出群组，联系人本身保留
 */
public class RemoveGroupMemberActivity extends Activity implements View.OnClickListener {
	private String groupId;
	private List<RemoveGroupMemberBean> members;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_edit);
		groupId = getIntent().getStringExtra("groupId");
		((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("groupName"));
		members = RemoveGroupMemberManager.getGroupContacts(this, groupId);
		RemoveGroupMemberAdapter adapter = new RemoveGroupMemberAdapter(this);
		adapter.setData(members);
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_confirm) {
			for (RemoveGroupMemberBean bean : members) {
				if (bean.isChecked()) {
					// The selection matches on mimetype, group row id and contact id, so the
					// membership rows of every raw contact in that contact are removed from this
					// group only, and all other data rows stay.
					getContentResolver().delete(Data.CONTENT_URI,
							Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=? AND "
									+ Data.CONTACT_ID + "=?",
							new String[] { GroupMembership.CONTENT_ITEM_TYPE, groupId,
									bean.getPersonId() });
				}
			}
			setResult(RESULT_OK);
		}
		// Back and confirm both end here; only confirm reports RESULT_OK, otherwise the default
		// RESULT_CANCELED stands.
		finish();
	}
}
