package com.cn21.android.cloudaddressbook.model;

import android.graphics.Bitmap;

/**
 * 删除群组成员列表中的一个成员
 */
public class RemoveGroupMemberBean implements Comparable<RemoveGroupMemberBean> {
	private String personId;
	private String name;
	private String phoneNum;
	private String index;
	private Bitmap face;
	private boolean checked;

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Orders by the pinyin index, so entries whose index starts with '#' come first and
	 * the callers move them to the end.
	 */
	public int compareTo(RemoveGroupMemberBean another) {
		return getIndex().compareTo(another.getIndex());
	}
}
