/*
 * Holds one card from a cloud address book: fileId ties it to its book file, while the other
 * fields keep the person's name, index, three mobile numbers, office, home and other phones, two
 * mailboxes plus an email, two IM and three weibo entries, company, post, department, address,
 * notes and a photo. There is no logic here; every field is stored and returned exactly as set.
 */
package com.cn21.android.cloudaddressbook.model;

import android.graphics.Bitmap;

public class CloudContactorBean {
	/**
	 * The card's own id, distinct from fileId, which names the file the card belongs to.
	 */
	private String id;
	private String fileId;
	private String name;
	/**
	 * Unlike ContactBean, this class has no compareTo, so sorting cards by index needs an explicit
	 * comparator.
	 */
	private String index;
	private String mobile;
	/**
	 * mobile2 and mobile3 have no rule tying them to mobile; any of the three may be null on its
	 * own.
	 */
	private String mobile2;
	private String mobile3;
	private String office_call;
	private String home_call;
	private String other_call;
	private String mailbox1;
	private String mailbox2;
	private String email;
	private String im1;
	private String im2;
	private String weibo1;
	private String weibo2;
	private String weibo3;
	private String company;
	private String post;
	private String department;
	private String address;
	private String notes;
	/**
	 * Held as a decoded Bitmap, so every card with a photo keeps its image in memory for as long
	 * as the bean is referenced.
	 */
	private Bitmap face;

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

	public String getMobile2() {
		return mobile2;
	}

	public void setMobile2(String mobile2) {
		this.mobile2 = mobile2;
	}

	public String getMobile3() {
		return mobile3;
	}

	public void setMobile3(String mobile3) {
		this.mobile3 = mobile3;
	}

	public String getOffice_call() {
		return office_call;
	}

	public void setOffice_call(String office_call) {
		this.office_call = office_call;
	}

	public String getHome_call() {
		return home_call;
	}

	public void setHome_call(String home_call) {
		this.home_call = home_call;
	}

	/**
	 * Second accessor pair for the same home_call field: getHomeTel/setHomeTel and
	 * getHome_call/setHome_call read and write one value, so a write through either is seen by
	 * both.
	 */
	public String getHomeTel() {
		return home_call;
	}

	public void setHomeTel(String homeTel) {
		this.home_call = homeTel;
	}

	public String getOther_call() {
		return other_call;
	}

	public void setOther_call(String other_call) {
		this.other_call = other_call;
	}

	public String getMailbox1() {
		return mailbox1;
	}

	public void setMailbox1(String mailbox1) {
		this.mailbox1 = mailbox1;
	}

	public String getMailbox2() {
		return mailbox2;
	}

	public void setMailbox2(String mailbox2) {
		this.mailbox2 = mailbox2;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIm1() {
		return im1;
	}

	public void setIm1(String im1) {
		this.im1 = im1;
	}

	public String getIm2() {
		return im2;
	}

	public void setIm2(String im2) {
		this.im2 = im2;
	}

	public String getWeibo1() {
		return weibo1;
	}

	public void setWeibo1(String weibo1) {
		this.weibo1 = weibo1;
	}

	public String getWeibo2() {
		return weibo2;
	}

	public void setWeibo2(String weibo2) {
		this.weibo2 = weibo2;
	}

	public String getWeibo3() {
		return weibo3;
	}

	public void setWeibo3(String weibo3) {
		this.weibo3 = weibo3;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}
}
