/*
 * A background service that checks the user's cloud file count every 30 minutes and posts a
 * notification when the count has grown. Starting the service posts LoadInfoThread on the handler
 * with that delay. Each run starts a GetCloudCountTask unless one is still running and then posts
 * itself again, so checks repeat until onDestroy removes the pending post. The task counts files
 * off the main thread, saves the count in preferences and sends message 1 to the handler, which
 * shows the notification.
 */
package com.cn21.android.cloudaddressbook.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.ui.MainActivity;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;

import java.util.List;

public class TimingNotificationService extends Service {
    private static final String TAG = TimingNotificationService.class.getSimpleName();
    /**
     * 30 minutes: 30 * 60 * 1000 = 1,800,000 ms, within int range before widening to long.
     */
    private static final long DELAY_MILLSECOND = 30 * 60 * 1000;
    public static final int NOTIFICATION_ID = 101;

    private GetCloudCountTask mGetCloudCountTask;
    private LoadInfoThread loadInfoThread;

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "TimingNotificationService onCreate...");
        loadInfoThread = new LoadInfoThread();

    }

    @Override
    public void onDestroy() {
        // Removes every pending post of this runnable, which ends the repeating chain.
        handler.removeCallbacks(loadInfoThread);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default implementation calls onStart, where the scheduling happens.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start posts one more delayed run, so repeated starts add further chains of checks.
        handler.postDelayed(loadInfoThread, DELAY_MILLSECOND);
        super.onStart(intent, startId);
    }

    private class LoadInfoThread implements Runnable {

        @Override
        public void run() {
            // Runs on the handler's looper thread. A new task is created each time because an
            // AsyncTask can execute only once.
            synchronized (TimingNotificationService.this) {
                Log.d(TAG, "TimingNotificationService LoadInfoThread run...");
                if (mGetCloudCountTask != null
                        && mGetCloudCountTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // The next check is still scheduled below.
                } else {
                    mGetCloudCountTask = new GetCloudCountTask();
                    mGetCloudCountTask.execute();
                }
            }
            handler.postDelayed(loadInfoThread, DELAY_MILLSECOND);
        }

    }

    class GetCloudCountTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... arg0) {
            Log.d(TAG,
                    "TimingNotificationService LoadInfoThread GetCloudCountTask start...");
            
            List<CloudContactFileBean> fileBeanList;
            int cloudCountPreference;//本地记录的云端文件数量
            int cloudCountCloud = 0;

            if (HttpUtil.isNetWorkConnected(TimingNotificationService.this)) {
                SharedPreferences settings = getSharedPreferences(
                        "CLOUD_CONTACT", Context.MODE_PRIVATE);

                String phoneId = settings.getString("MOBILE_NUM", "0");
                // An empty number, or "0" (the default when none is stored), means nobody is
                // logged in, and nothing is checked.
                if (!"".equals(phoneId) && !"0".equals(phoneId)) {
                	//获取云端文件列表
                    fileBeanList = ContactManager
                            .getCloudContactFileList(TimingNotificationService.this);
                    if (fileBeanList == null) {
                        // 服务器无法连接，等下一次检查
                        return null;
                    }
                    // Default -1 means there is no earlier count, so the first successful check
                    // notifies even when the new count is 0.
                    cloudCountPreference = settings.getInt("cloudCount", -1);
                    //统计自己的文件及共享类型不为2、5的他人文件
					for (CloudContactFileBean bean : fileBeanList) {
						// Own files always count; other users' files count unless their share type
						// is "2" or "5". E.g. own, other with type 2, other with type 1 gives 2.
						if (phoneId.equals(bean.getOwnerMobile())) {
							cloudCountCloud++;
						}
						if (!phoneId.equals(bean.getOwnerMobile())
								&& !"2".equals(bean.getShareType())
								&& !"5".equals(bean.getShareType())) {
							cloudCountCloud++;
						}
					}
                    
                    // Saved before comparing, so the next check compares against this count. A
                    // drop is stored silently, and a later rise notifies again.
                    SharedPreferences.Editor e = settings.edit();
                    e.putInt("cloudCount", cloudCountCloud);
                    e.commit();

                    if (cloudCountPreference < cloudCountCloud) {
                        Log.d(TAG,
                                "TimingNotificationService LoadInfoThread GetCloudCountTask 本地 < 云端  推送消息..."
                                        + cloudCountPreference + ","
                                        + cloudCountCloud);
                        // The count is sent to the handler so the notification is built on the
                        // handler's thread, not in doInBackground's worker thread.
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = cloudCountCloud;
                        msg.sendToTarget();
                    } else {
                        Log.d(TAG,
                                "TimingNotificationService LoadInfoThread GetCloudCountTask 本地 >= 云端  无需推送消息..."
                                        + cloudCountPreference + ","
                                        + cloudCountCloud);
                    }

                } else {
                    Log.d(TAG,
                            "TimingNotificationService LoadInfoThread GetCloudCountTask 没有登陆...");
                }
            } else {
                Log.d(TAG,
                        "TimingNotificationService LoadInfoThread GetCloudCountTask 网络异常...");
            }
            return null;
        }
    }

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int msgCount = (Integer) msg.obj;
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    Intent it = new Intent(TimingNotificationService.this,
                            MainActivity.class);
                    it.putExtra("changeTab", "cloud");// 打开后切换到云端页
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            TimingNotificationService.this, 0, it, 0);
                    Notification notif = new Notification(R.drawable.icon, "您有新的云端共享的内容",
                            System.currentTimeMillis());
                    notif.setLatestEventInfo(TimingNotificationService.this,
                            "系统提示", "您有新的云端共享的内容", contentIntent);
                    // Fixed ID 101, so a newer notification replaces an earlier one that is still
                    // shown.
                    nm.notify(NOTIFICATION_ID, notif);
                    break;

            }
        }

    };
}
