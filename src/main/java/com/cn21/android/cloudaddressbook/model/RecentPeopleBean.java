/*
 * Holds one recent-contact record: ids, name, phone number, an int count and a time string. The
 * count is a primitive int, so an unset bean reads 0 rather than null; time is kept as text and
 * never parsed here.
 */
package com.cn21.android.cloudaddressbook.model;

/**
 * 最近联系人，number 为拨打次数
 */
public class RecentPeopleBean {
	private String id;
	private String fileId;
	private String name;
	private String phoneNumber;
	private int number;
	private String time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
