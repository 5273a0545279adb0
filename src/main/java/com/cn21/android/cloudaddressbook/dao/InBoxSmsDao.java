/*
 * Reads the newest unread inbox SMS. When it is the registration message from one of the two
 * sender numbers, the code pulls out the verification code, keeps it in a static field and in
 * preferences under "xiaoyanma", and broadcasts "UpdataEditTxt" so a listener can pick it up.
 */
package com.cn21.android.cloudaddressbook.dao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class InBoxSmsDao {
    public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    // 短信索引字段
    private static final String SMS_ID = "_id";

    // 短信地址字段
    private static final String SMS_ADDRESS = "address";

    // 短信正文字段
    private static final String SMS_BODY = "body";

    // 短信是否读取
    private static final String SMS_READ = "read";

    // 短信日期字段
    private static final String SMS_DATE = "date";

    private Context mCtx;

    private static final String TAG = InBoxSmsDao.class.getSimpleName();
    // 发送校验码短信的号码
    public static final String PHONE_NUMBER = "10657555760310";
    public static final String PHONE_NUMBER_m1 = "106590200105510";
    /**
     * Static, so it holds the last code extracted by any instance.
     */
    public static String verificationCode = "";

    public InBoxSmsDao(Context context) {
        mCtx = context;
    }

    public void blockSms() {
        String[] projection = new String[]{SMS_ID, SMS_ADDRESS, SMS_BODY};
        String selection = SMS_READ + "=?";
        String[] selectionArgs = new String[]{"0"};
        String sortOrder = SMS_DATE + " desc";
        Log.d(TAG, "startReadData");
        // Unread messages, newest first; column 1 is the address and column 2 the body, matching
        // the projection order.
        Cursor c = mCtx.getContentResolver().query( //
                SMS_INBOX_URI, projection, //
                selection, selectionArgs, sortOrder);
        try {
            // Only the first row is checked, so older unread messages are ignored.
            if (null != c && c.moveToNext()) {
                blockSms(c.getString(1), c.getString(2));
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        Log.d(TAG, "endReadData");

    }

    private void blockSms(String phone, String body) {
        if ((PHONE_NUMBER.equals(phone)||PHONE_NUMBER_m1.equals(phone)) && body.contains("感谢您注册云通讯录")
                && body.contains("校验码")) {
            String ident = "校验码是";
            // The code is the text between the first "校验码是" and the character before the first
            // "请"; e.g. "校验码是1234，请" gives "1234".
            verificationCode = body.substring(body.indexOf(ident) + ident.length(),
                    body.indexOf("请") - 1);
            SharedPreferences line_prefs = mCtx
                    .getSharedPreferences("CLOUD_CONTACT",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor xyEditor = line_prefs.edit();
            xyEditor.putString("xiaoyanma", verificationCode);
            xyEditor.commit();
            mCtx.sendBroadcast(new Intent("UpdataEditTxt"));
        }
    }
}
