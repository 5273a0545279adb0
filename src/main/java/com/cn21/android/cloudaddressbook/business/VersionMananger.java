/*
 * Asks the update service (S12) for update information about the installed build and reads the
 * app's own version code and name from PackageManager. getUpdata sends the version code with the
 * stored session id, then getUri pulls the download address, or failing that the update text, from
 * the XML reply. Failures are printed and yield defaults rather than exceptions.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import com.cn21.android.cloudaddressbook.utils.Contants;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

public class VersionMananger {
	private static final String TAG = VersionMananger.class.getSimpleName();

	/**
	 * 获取更新信息
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getUpdata(Context mContext) {
		// Stays empty when the post or read throws, including a null response, whose getEntity
		// call then throws inside the try.
		String updateInfo = "";

		SharedPreferences sp = mContext.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);

		String sessionKey = sp.getString("sid", "10013");

		// 0 when the package lookup fails, and that value is still sent.
		int versoin = getVersion(mContext);

		// 日志中不输出sid
		Log.d(TAG, "<?xml version='1.0' encoding='UTF-8'?><request> <type>" + "S12"
				+ "</type><param><ccode>" + Contants.CCODE + "</ccode><sid>" + "***" + "</sid><version>" + versoin
				+ "</version><product>" + "2" + "</product></param></request>");
		HttpResponse httppresponse = Tools.AndroidHttpPost("S12",
				"<?xml version='1.0' encoding='UTF-8'?><request> <type>" + "S12"
						+ "</type><param><ccode>" + Contants.CCODE + "</ccode><sid>" + sessionKey + "</sid><version>"
						+ versoin + "</version><product>" + "2" + "</product></param></request>");

		try {
			InputStream inStream = httppresponse.getEntity().getContent();
			try {
				// getUri returns null when neither tag appears, so callers can receive null as
				// well as an empty string.
				updateInfo = getUri(inStream);
			} catch (Exception e) {
				e.printStackTrace();
				inStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return updateInfo;
	}

	/**
	 * A download tag returns its text at once and closes the stream, while update text is kept
	 * only if no download follows, the last one winning. Example: update x then download y returns
	 * y; only update x returns x; neither gives null.
	 */
	public static String getUri(InputStream inputStream) throws Exception {
		BufferedReader in = null;
		String Update = null;
		in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		// 获取pull解析器
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in);
		// 得到当前事件
		int eventType = parser.getEventType();
		// 循环读取每一个子元素，直到解析完毕
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("update")) {
					Update = parser.nextText();
				} else if (parser.getName().equalsIgnoreCase("download")) {
					// 读到下载地址后立即返回
					Update = parser.nextText();
					inputStream.close();
					return Update;

				}
				break;
			}
			eventType = parser.next();
		}
		inputStream.close();

		return Update;
	}

	/**
	 * 
	 * 得到版本号
	 * 
	 */
	public static int getVersion(Context mContext) {
		int versoin = 0;
		// 获取内部版本号
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(mContext.getPackageName(), 0);

			// This integer is what S12 sends as the version.
			versoin = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versoin;

	}

	/**
	 * 得到版本标识
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getVersionName(Context mContext) {
		// Returned unchanged when the package lookup fails.
		String versoin = "";
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			versoin = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versoin;
	}

}
