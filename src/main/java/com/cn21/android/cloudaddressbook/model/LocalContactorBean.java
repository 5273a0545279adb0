/*
 * Adds a second mobile number and an email to ContactBean, keeping its fields and index ordering.
 */
package com.cn21.android.cloudaddressbook.model;

/**
 * 手机通讯录联系人
 */
public class LocalContactorBean extends ContactBean {
	private String mobile2;
	private String email;

	public String getMobile2() {
		return mobile2;
	}

	public void setMobile2(String mobile2) {
		this.mobile2 = mobile2;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
