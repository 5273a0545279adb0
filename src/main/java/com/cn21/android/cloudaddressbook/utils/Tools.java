/*
 * Static helpers with no state of their own: posting request XML to the server, turning names into
 * pinyin sort indexes, mapping share-type codes to labels, checking network and number format, and
 * starting call, SMS and email intents.
 */
package com.cn21.android.cloudaddressbook.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cn21.android.cloudaddressbook.R;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class Tools {
	private static final String TAG = Tools.class.getSimpleName();
	/**
	 * 20 000 ms, used for both the connect and the socket-read timeouts.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/** 延迟关闭窗口的时间 */
	private static final long CLOSE_WINDOW_DELAY = 500;

	/**
	 * 把请求XML以POST方式发送到服务器，type 为请求类型（如 S30），放在地址的 type 参数中。
	 * 服务器无法连接时返回 null。
	 */
	public static HttpResponse AndroidHttpPost(String type, String xml) {
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
			HttpPost post = new HttpPost(Contants.SERVER_URL + "?type=" + type);
			StringEntity entity = new StringEntity(xml, "UTF-8");
			entity.setContentType("text/xml; charset=UTF-8");
			post.setEntity(entity);
			// The response entity is left unread for the caller; any failure, a timeout included,
			// is logged and turned into null.
			return client.execute(post);
		} catch (Exception e) {
			Log.e(TAG, "AndroidHttpPost " + type + " " + e);
			return null;
		}
	}

	/**
	 * 姓名转为大写拼音作为索引，如 "张三" 为 "ZHANGSAN"。姓名不以字母或汉字开头时前面加 '#'，
	 * 使其排在字母之前，由调用者移到列表末尾。
	 */
	public static String converterToPinYin(String name) {
		if (name == null) {
			name = "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyin = null;
			try {
				// A character with several readings takes the first; letters, digits and anything
				// without a reading, or hit by a format error, are appended upper-cased, so abc
				// becomes ABC.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0) {
				sb.append(pinyin[0]);
			} else {
				sb.append(Character.toUpperCase(c));
			}
		}
		String index = sb.toString();
		// Example: 3号 gives 3HAO, which starts below 'A', so the index becomes #3HAO; an empty or
		// null name gives #.
		if (index.length() == 0 || index.charAt(0) < 'A' || index.charAt(0) > 'Z') {
			index = "#" + index;
		}
		return index;
	}

	/**
	 * 共享类型的显示文字
	 */
	public static String getState(String shareType, Context context) {
		if ("1".equals(shareType)) {
			return context.getString(R.string.share_type_private);
		} else if ("2".equals(shareType) || "5".equals(shareType)) {
			return context.getString(R.string.share_type_public);
		}
		// Any other code, null included, falls through to the shared label.
		return context.getString(R.string.share_type_shared);
	}

	public static boolean isNetworkAvailable(Context context) {
		return HttpUtil.isNetWorkConnected(context);
	}

	/**
	 * 是否为大陆手机号码
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		// Needs exactly 11 digits after trimming, a 1 followed by 3 to 9; 12345678901 fails on its
		// second digit, and dashes or a +86 prefix fail too.
		return phoneNumber != null && phoneNumber.trim().matches("1[3-9]\\d{9}");
	}

	public static void callThePhone(Context context, String num) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission; NEW_TASK lets these
		// intents start from a non-activity context.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void sendMsg(Context context, String num) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void sendEmail(Context context, String email) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Called first in a background request: the progress window that the request's end closes
	 * then stays up at least CLOSE_WINDOW_DELAY ms.
	 */
	public static void delayCloseWindow(boolean delay) {
		if (delay) {
			try {
				Thread.sleep(CLOSE_WINDOW_DELAY);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller's thread can still see it; the wait
				// then ends early.
				Thread.currentThread().interrupt();
			}
		}
	}
}
