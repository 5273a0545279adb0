/*
 * Holds one online search hit as five strings: the card's id, name and mobile, plus the fileId and
 * fileName of the book holding it. It has no logic and no ordering; values are returned exactly as
 * set.
 */
package com.cn21.android.cloudaddressbook.model;

/**
 * 在线搜索到的一张名片，fileId/fileName 为所在的云通讯录文件
 */
public class SeachInterBean {
	private String id;
	private String name;
	private String mobile;
	private String fileId;
	private String fileName;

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

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
