/*
 * One contact row shared by the phone book and cloud card lists: ContactsAdapter reads its name,
 * mobile, face and index, and compareTo lets a list be sorted by index before the adapter draws
 * its letter headers. LocalContactorBean extends it.
 */
package com.cn21.android.cloudaddressbook.model;

import android.graphics.Bitmap;

/**
 * 一个联系人：手机通讯录或云端名片列表中的一行
 */
public class ContactBean implements Comparable<ContactBean> {
	private String id;
	private String name;
	private String index;
	private String mobile;
	private String homeTel;
	private String officeCall;
	private Bitmap face;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getHomeTel() {
		return homeTel;
	}

	public void setHomeTel(String homeTel) {
		this.homeTel = homeTel;
	}

	public String getOfficeCall() {
		return officeCall;
	}

	public void setOfficeCall(String officeCall) {
		this.officeCall = officeCall;
	}

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}

	/**
	 * Orders by the pinyin index, so entries whose index starts with '#' come first and
	 * the callers move them to the end.
	 */
	public int compareTo(ContactBean another) {
		// Example: ZHANGSAN against LISI compares 'Z' with 'L' and returns a positive value, so
		// LISI sorts first; both indexes must be non-null.
		return getIndex().compareTo(another.getIndex());
	}
}
