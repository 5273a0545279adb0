/*
 * App-wide constants: a debug flag, the server base URL, a mutable CCODE, a cloud-file property
 * marker and one shared lock object.
 */
package com.cn21.android.cloudaddressbook.utils;

public class Contants {

	/** 调试日志开关 */
	public final static boolean DEBUG = true;
	/** 服务器地址 */
	public final static String SERVER_URL =  "http://pim.addressbook.example:9610/skserver";
	/** CCode */
	public static String CCODE =  "YOUR_CCODE";
	/** 我的云端文件的 property 值 */
	public static final String MY_CLOUD_FILE_PROPERTY="1";
	public static final Object LOCK_CLOUD = new Object();
}
