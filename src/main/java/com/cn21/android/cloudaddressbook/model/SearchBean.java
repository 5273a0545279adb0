/*
 * Holds one local search hit: id, name, mobile, optional photo, the file name and id it came from,
 * and the benJi source flag. There is no logic; values are stored as set.
 */
package com.cn21.android.cloudaddressbook.model;

import android.graphics.Bitmap;

/**
 * 本地搜索结果，benJi 为 "0" 表示手机联系人，"1" 表示已下载的名片
 */
public class SearchBean {
	private String id;
	private String name;
	private String mobile;
	private String filename;
	private String fileId;
	private String benJi;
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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * benJi is read through getBeanJi and written through setBenJi; the two names differ, so a
	 * search for one does not find the other.
	 */
	public String getBeanJi() {
		return benJi;
	}

	public void setBenJi(String benJi) {
		this.benJi = benJi;
	}

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}
}
