/*
 * Plain holder for one phone-book group: a name, the index string, groupNum kept as text and an
 * optional Bitmap; there is no logic and values are returned as set.
 */
package com.cn21.android.cloudaddressbook.model;

import android.graphics.Bitmap;

/**
 * 手机通讯录群组，index 为群组id
 */
public class GroupBean {
	private String name;
	private String index;
	private String groupNum;
	private Bitmap face;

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

	public String getGroupNum() {
		return groupNum;
	}

	public void setGroupNum(String groupNum) {
		this.groupNum = groupNum;
	}

	public Bitmap getFace() {
		return face;
	}

	public void setFace(Bitmap face) {
		this.face = face;
	}
}
