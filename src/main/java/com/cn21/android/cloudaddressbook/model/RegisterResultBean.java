/*
 * Holds the four strings of a registration reply, type, result, sid and ccode, with no checks;
 * what result means is left to the caller.
 */
package com.cn21.android.cloudaddressbook.model;

/**
 * 注册结果
 */
public class RegisterResultBean {
	private String type;
	private String result;
	private String sid;
	private String ccode;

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

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getCcode() {
		return ccode;
	}

	public void setCcode(String ccode) {
		this.ccode = ccode;
	}
}
