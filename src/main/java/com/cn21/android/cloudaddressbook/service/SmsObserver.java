/*
 * A content observer that, on each change notification, delegates to InBoxSmsDao.blockSms to look
 * for a verification-code SMS. It does not ask for notifications caused by its own changes.
 */
package com.cn21.android.cloudaddressbook.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.cn21.android.cloudaddressbook.dao.InBoxSmsDao;

public class SmsObserver extends ContentObserver {

    private static final String TAG = SmsObserver.class.getSimpleName();

    private InBoxSmsDao mDao;

    public SmsObserver(Context context, Handler handler) {
        super(handler);
        Log.i(TAG, "serviceStart");
        mDao = new InBoxSmsDao(context);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    /**
     * Called on the given handler's thread when a handler is supplied.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.i(TAG, "databaseChange");
        mDao.blockSms();
    }

}
