/*
 * Shows a full-screen splash, starts loading contacts to local storage and the timed notification
 * service, then decides after two seconds where to go. With no saved actionVersion, or one that
 * differs from the installed version name, it opens NewFeatureActivity. With a matching version it
 * opens RegisterActivity when no phone number is stored or the stored IMSI differs from the
 * current one, and MainActivity otherwise. Each branch finishes the splash, so Back does not
 * return to it.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.LoadToLocalManager;
import com.cn21.android.cloudaddressbook.business.VersionMananger;
import com.cn21.android.cloudaddressbook.service.TimingNotificationService;
import com.mobclick.android.MobclickAgent;

/**
 * 开屏页面
 * 
 */
public class SplashActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 出异常 上传 */
		MobclickAgent.onError(this);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, or Android throws an exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// 加载联系人到本地
		new LoadToLocalManager(SplashActivity.this).load();
		// 开启定时轮询的通知
		Intent timingService = new Intent(this, TimingNotificationService.class);
		startService(timingService);

		// The Handler is created on the main thread, so run executes there after 2000
		// milliseconds.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Back during the splash closes the app; nothing opens after it.
				if (isFinishing()) {
					return;
				}
				SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
				String actionVersion = settings.getString("actionVersion", "");
				//首次进入加载新版本功能介绍界面
				if (actionVersion.length() <= 0) {
					// No saved version means a first launch, so the feature intro is shown.
					Intent i = new Intent();
					i.putExtra("actionActivity", "Splash");
					i.setClass(SplashActivity.this, NewFeatureActivity.class);
					startActivity(i);
					finish();
				} else {
					// 版本号相同
					if (actionVersion.equals(VersionMananger.getVersionName(SplashActivity.this))) {
						// 读取手机号码与IMSI，IMSI用以校验SIM卡是否被替换
						String MOBILE_NUM = settings.getString("MOBILE_NUM",null);
						// A missing IMSI reads as "", the same value used below when the device
						// returns none.
						String storedImsi = settings.getString("MOBILE_IMSI", "");
						if (MOBILE_NUM == null || MOBILE_NUM.equals("")) {
							startActivity(new Intent(SplashActivity.this,RegisterActivity.class));
							finish();
						} else {
							TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
							String imsi = mTelephonyMgr.getSubscriberId();
							
							// getSubscriberId can return null, for example with no SIM; making it
							// "" lets equals compare, so a stored "" and no SIM lead to
							// MainActivity.
							if (imsi == null) {
								imsi = "";
							}
							if (storedImsi.equals(imsi)) {
								startActivity(new Intent(SplashActivity.this,MainActivity.class));
								finish();
							} else {
								startActivity(new Intent(SplashActivity.this,RegisterActivity.class));
								finish();
							}
						}
					} else {
						// A saved version that differs from the installed one shows the feature
						// intro again.
						Intent i = new Intent();
						i.putExtra("actionActivity", "Splash");
						i.setClass(SplashActivity.this, NewFeatureActivity.class);
						startActivity(i);
						finish();
					}
				}
			
			}

		}, 2000);
	}
}
