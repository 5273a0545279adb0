/*
 * Holds the type and result strings of a verification-code reply, with no validation or parsing.
 */
package com.cn21.android.cloudaddressbook.model;

/**
 * 获取验证码结果
 */
public class ReturnVerificationCodeResultBean {
	private String type;
	private String result;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
