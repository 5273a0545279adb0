/*
 * Hosts the app's four tabs, search, contacts, cloud and more, each backed by its own activity,
 * and opens on contacts. On start it writes the version name and reset flags into the
 * "CLOUD_CONTACT" preferences. It also reads the guest status and mobile number into public static
 * fields. Every tab change broadcasts "closeWindow", plus "closeCloudWindow" when contacts is
 * chosen. A "changeTabToCloud" broadcast or a "changeTab" extra of "cloud" switches to the cloud
 * tab, the back key asks before finishing, and each resume clears the timing notification.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.VersionMananger;
import com.cn21.android.cloudaddressbook.service.TimingNotificationService;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;

public class MainActivity extends TabActivity {
	private final static String TAG = MainActivity.class.getSimpleName();
	private LayoutInflater mInflater;
	private TabHost mTabHost;
	private TabHost.TabSpec mTabSpec;
	
	
	/**
	 * Read from the "guest" preference on each onCreate. It is 1 when nothing is stored.
	 */
	public static int guest ;
	/**
	 * Read from "MOBILE_NUM". It is the empty string when nothing is stored.
	 */
	public static String mobileNum;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		String version = VersionMananger.getVersionName(this);
		
		//初始数据
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		// The current version name is stored under "actionVersion" on every launch.
		e.putString("actionVersion", version);
		//本地联系人、本地分组的加载标识
		e.putBoolean("loadLocalContacts", true);
		// These flags are reset and committed on each onCreate, before buildTabs creates any tab
		// activity.
		e.putBoolean("loadLocalGroup", true);
		e.putBoolean("versionCheckerDialog", false);
		e.commit();

		//获取游客标识与手机号
		guest = settings.getInt("guest", 1);
		mobileNum = settings.getString("MOBILE_NUM", "");
		Log.i(TAG, "guest="+guest + " ," + "mobileNum=" + mobileNum);

		// / Get the tabHost
		mInflater = LayoutInflater.from(this);
		mTabHost = getTabHost();

		// Tabs must be added before the listener is set and before any setCurrentTab call, because
		// tab indexes follow the order of addTab. Since the listener is attached afterwards, the
		// initial switch to contacts sends no broadcast.
		buildTabs();
		//切换时发送closeWindow广播
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Intent intent = new Intent();
				intent.setAction("closeWindow");
				sendBroadcast(intent);
				
				//如果点击“联系人”页面，同时发送closeCloudWindow广播
				if(tabId.equals("contacts")){
					Intent intentCloud = new Intent();
					intentCloud.setAction("closeCloudWindow");
					sendBroadcast(intentCloud);
				}
			}

		});
		
		//检测网络是否可用，不可用时提示
		checkNetwork();

		//BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("changeTabToCloud");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as this
		// activity.
		registerReceiver(mReciver, intentFilter);
		
		String cloud = getIntent().getStringExtra("changeTab");
		if(cloud != null && "cloud".equals(cloud)){
			// Index 2 is the "cloud" tab, the third one added in buildTabs.
			mTabHost.setCurrentTab(2);
		}
		
	}
	
	private BroadcastReceiver mReciver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			if(intent.getAction().equals("changeTabToCloud"))
			{
				mTabHost.setCurrentTab(2);
			}
			
		}
		
	};

	/**
	 * Inflates tab_item without a parent and sets only its icon. No text label is set on the tab.
	 */
	private View createTabView(int drawable) {
		View view = mInflater.inflate(R.layout.tab_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(drawable);
		return view;
	}

	private void buildTabs() {

		// / TabSpec used to create a new tab.
		// / By using TabSpec only we can able to setContent to the tab.
		// / By using TabSpec setIndicator() we can set name to tab.

		Intent intentSearch = new Intent();
		intentSearch.setClass(this, SearchActivity.class);
		mTabSpec = mTabHost.newTabSpec("search");
		mTabSpec.setIndicator(createTabView(R.drawable.tab_search));
		mTabSpec.setContent(intentSearch);

		mTabHost.addTab(mTabSpec);

		Intent intentLocal = new Intent();
		intentLocal.setClass(this, LocalActivity.class);
		mTabSpec = mTabHost.newTabSpec("contacts");
		mTabSpec.setIndicator(createTabView(R.drawable.tab_local));
		mTabSpec.setContent(intentLocal);
		// Adding the second tab to the Tab Host
		mTabHost.addTab(mTabSpec);

		Intent intentCloud = new Intent();
		intentCloud.setClass(this, CloudActivity.class);

		mTabSpec = mTabHost.newTabSpec("cloud");
		mTabSpec.setIndicator(createTabView(R.drawable.tab_cloud));
		mTabSpec.setContent(intentCloud);
		mTabHost.addTab(mTabSpec);

		Intent intentMore = new Intent();
		intentMore.setClass(this, MoreActivity.class);
		mTabSpec = mTabHost.newTabSpec("more");
		mTabSpec.setIndicator(createTabView(R.drawable.tab_more));
		mTabSpec.setContent(intentMore);
		mTabHost.addTab(mTabSpec);
		
		// Index 1 is the "contacts" tab, which is shown at start.
		mTabHost.setCurrentTab(1);
	}

	public void checkNetwork() {
		// Only a toast is shown when the network is unavailable. Startup carries on.
		if (!Tools.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.no_inter, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only the first ACTION_DOWN of the back key, with a repeat count of 0, opens the confirm
	 * dialog. Returning true consumes that event so the default back handling does not run. Every
	 * other event goes to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_title))
			.setMessage(getString(R.string.cloud_out))
			.setPositiveButton(getString(R.string.dialog_yes), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The activity finishes only when the user answers yes.
					finish();
				}
			}).setNegativeButton(getString(R.string.dialog_no), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();

			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReciver);
	};

	protected void onResume() {
		super.onResume();
		//取消通知栏中的通知
		NotificationManager manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under TimingNotificationService.NOTIFICATION_ID each time
		// this screen comes to the front.
		manager.cancel(TimingNotificationService.NOTIFICATION_ID);
	}
	
}
