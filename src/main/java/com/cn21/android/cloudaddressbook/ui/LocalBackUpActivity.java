/*
 * Backs up the phone's contacts and groups to a cloud service, restores them from it, or clears
 * the cloud copy. Each job runs in its own AsyncTask, started from a confirmation dialog. Each
 * task reports steps through publishProgress, and sendHandler forwards each step to UIHander on
 * the main thread as message 1 (backup), 2 (restore) or 3 (clear). The handler turns the step into
 * a percentage against the current phase's total and fires the success actions when the last step
 * arrives. Phase flags and totals are plain fields written by the worker threads and read by the
 * handler, while the static backFlag and recoverFlag carry a Cancel press into the worker loops.
 * The local and cloud counts are reloaded by InitViewTextTask: on create, after a backup or clear,
 * and on each "refreshTextLocalContanctsCount" broadcast.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.LocalBackUpManager;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 本地联系人备份Activity
 *
 */
public class LocalBackUpActivity extends Activity implements View.OnClickListener {
	private static final String TAG = LocalBackUpActivity.class.getSimpleName();
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds one confirmation dialog per id, and the
	 * Activity keeps that dialog and shows the same one on later calls with the id.
	 */
	private static final int DIG_MORE_CLEAR_CLOUD_BACKUP = 1;//备份恢复弹出框
	private static final int DIG_MORE_CONTANCTS_BACKUP = 2; 
	private static final int DIG_MORE_CONTANCTS_RECOVER = 3;
	
	/**
	 * Static so the worker threads see the change at once. A Cancel button sets backFlag or
	 * recoverFlag to false; the matching loop notices between items, sets it back to true and
	 * returns -3 or -4, so the next run starts uncancelled.
	 */
	public static boolean backFlag = true; 
	public static boolean recoverFlag = true; 
	public static boolean clearFlag = true; 

	private ImageView menu;
	/**
	 * Drop-down menu under the menu icon; onCreate hides every entry of the shared menu layout
	 * except clearing the cloud backup.
	 */
	private PopupWindow pWindow;
	private View  contentView; 
	private TextView localContanctsCount; 
	
	//备份相关属性
	private BackUpContanctsTask backupTask;  
	private ProgressBar backupProgressBar;
	/**
	 * Denominator for restore progress. Each restore phase sets it to its own total: local
	 * contacts to delete, contacts to add, groups to add, then group memberships.
	 */
	private int recoverContanctCount = 0; 
	/**
	 * Denominator for backup progress: the Contacts row count, then the Groups row count, then 100
	 * in the upload phase, where the published values are already percentages.
	 */
	private int backupContanctCount = 0; 
	private TextView backupPrepareText,backupPercentText,cloudContanctsCount;
	/**
	 * Performs the JSON conversion, network calls and contacts-provider writes for all three
	 * tasks.
	 */
	private LocalBackUpManager backUpManager; 
	private View backUpView;	//显示进度条的View
	/**
	 * Set by the restore worker as the add-contacts phase begins. UIHander clears it after
	 * switching the label and revealing the counters, so that switch happens only once.
	 */
	private boolean recoverContanctFlag = false; 
	private boolean recoverGroupFlag = false; 
	private boolean recoverGroupContanctFlag = false; 
	/**
	 * Turned on only after the local contacts are deleted, so UIHander's completion check ignores
	 * messages from the deletion phase.
	 */
	private boolean recoverTag = false; 
	/**
	 * Created while the activity is constructed, on the main thread, so handleMessage runs there
	 * and may update views.
	 */
	private Handler handler = new UIHander(); 
	private TextView contanctsLastUpdTime;
	
	private boolean backupTitle1 = true; 
	private boolean backupTitle2 = false;
	private boolean backupTitle3 = false; 
	
	
	private boolean recoverTitle1 = true; 
	private boolean recoverTitle2 = false;
	private boolean recoverTitle3 = false; 
	
	
	private boolean clearTitle1 = true; 
	private boolean clearTitle2 = false;
	private boolean clearTitle3 = false; 
	
	private String backupString1 = ""; 
	private String backupString2 = ""; 
	private String backupString3 = "";
	
	private String recoverString1 = ""; 
	private String recoverString2 = ""; 
	private String recoverString3 = "";
	
	private String clearString1 = ""; 
	private String clearString2 = ""; 
	private String clearString3 = "";
	
	
	/**
	 * Set when the worker reaches its end. The Cancel button reads it to choose between a success
	 * toast and a cancel toast, then resets it to false.
	 */
	private boolean backupFinishFlag = false;
	private boolean recoverFinishFlag = false;
	private boolean clearFinishFlag = false;
	private AlertDialog.Builder diaLocalBackUp;
	private AlertDialog backupProgressDialog,recoverProgressDialog,clearProgressDialog;
	private RecoverContanctsTask recoverTask;
	private ProgressBar recoverProgressBar,clearProgressBar;
	private TextView recoverPrepareText,recoverPercentText,recoverCurrentText,recoverCountText,recoverLineText;
	private ClearBackUpDataTask clearTask;
	private TextView clearPercentText;
	//是否恢复完，只表示整个进度条
	private boolean recoverCloudContactsFlag = false; 
	/**
	 * Reset at the start of each backup that has contacts. Once true, every backup message handled
	 * shows success, refreshes the counts and closes the dialog.
	 */
	private boolean backupContactsFinishFlag = false; 
	//标示当前备份联系人阶段
	private boolean backupContactsFlag = false; 
	//标示当前备份组件阶段
	private boolean backupGroupFlag = false; 
	//标示当前发送备份数据到云端阶段
	private boolean backupSendToCloudFlag = false; 
	/**
	 * Builds the screen and the popup menu, and registers the count receiver. It then starts
	 * loading the counts and builds the progress dialogs before anything can start a task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_backup);
		backUpManager = new LocalBackUpManager(this);
		//返回
		findViewById(R.id.more_iv_back).setOnClickListener(this);
		menu = (ImageView) findViewById(R.id.more_down_contacts_menu);
		menu.setOnClickListener(this);
		
		// The menu reuses a shared layout; its click listener only closes the popup when the
		// background is tapped.
		contentView = View.inflate(this, R.layout.cloud_contactor_menu, null);
		// The 100x100 size is replaced by setWindowLayoutMode, which makes the popup full width
		// and as tall as its content.
		pWindow = new PopupWindow(contentView,100,100);
		pWindow.setWindowLayoutMode(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		contentView.setOnClickListener(pWindowClick);
		TextView importContacts = (TextView) contentView
				.findViewById(R.id.import_contacts);
		importContacts.setVisibility(View.GONE);
		ImageView i1 = (ImageView) contentView.findViewById(R.id.i1_new);
		i1.setVisibility(View.GONE);
		TextView sendMessage = (TextView) contentView
				.findViewById(R.id.send_message);
		sendMessage.setVisibility(View.GONE);
		ImageView i2 = (ImageView) contentView.findViewById(R.id.i2_new);
		i2.setVisibility(View.GONE);
		TextView detail = (TextView) contentView.findViewById(R.id.detail);
		detail.setVisibility(View.GONE);
		ImageView i3 = (ImageView) contentView.findViewById(R.id.i3_new);
		i3.setVisibility(View.GONE);
		TextView sharedContacts = (TextView) contentView.findViewById(R.id.shared_contacts);
		sharedContacts.setVisibility(View.GONE);
		TextView clearCloudBackUp = (TextView) contentView.findViewById(R.id.clear_cloud_backup);
		clearCloudBackUp.setVisibility(View.VISIBLE);
		clearCloudBackUp.setOnClickListener(this);//清空云端备份
		//备份恢复按钮
		findViewById(R.id.more_contancts_btn_backup).setOnClickListener(this);
		findViewById(R.id.more_contancts_btn_recover).setOnClickListener(this);
		localContanctsCount = (TextView)findViewById(R.id.more_contancts_local_count); 
		cloudContanctsCount = (TextView)findViewById(R.id.more_contancts_cloud_count); 
		
		contanctsLastUpdTime = (TextView)findViewById(R.id.more_contacts_last_upd_time);
	
		// Registered here and unregistered in onDestroy. This activity also sends this action
		// itself, so its own restore and cancel paths refresh the counts through the receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refreshTextLocalContanctsCount");
		registerReceiver(mReciver, intentFilter);
		
		// The counts load off the UI thread while resourcesString builds the three progress
		// dialogs. Tasks start only from dialogs shown after this, so the progress dialogs exist
		// before any task runs.
		new InitViewTextTask().execute();
		resourcesString(); 
		showMessageNewVersionBackUpDialog();
	}
	/**
	 * Builds the backup, restore and clear progress dialogs, each on its own inflated copy of the
	 * same layout so their bars and texts stay separate. Each dialog is not cancelable, so its
	 * Cancel button is the only way a user can close it during a run. That button sets the static
	 * flag, cancels the task, toasts and resets the per-run state.
	 */
	private void resourcesString(){
		backUpView = LayoutInflater.from(this).inflate(
				R.layout.more_backup_progress_dialog, null);
		
		
		backupProgressDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(
						R.string.more_backup_progress_dialog_title) + "  ")
						
						.setView(backUpView)
						.setNegativeButton(R.string.dialog_no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Set before cancel(true) so the contact or group loop
										// stops at its next check. After cancel(true), AsyncTask
										// routes the worker's result to onCancelled, so
										// onPostExecute shows no failure toast.
										backFlag = false; 
										if(backupFinishFlag){
											Toast.makeText(LocalBackUpActivity.this,
													R.string.more_backup_success,
													Toast.LENGTH_LONG).show();
											updBackUpText();
										}else{
										Toast.makeText(LocalBackUpActivity.this,
												R.string.more_backup_is_backup_cancel,
												Toast.LENGTH_LONG).show();
										}
										backupTask.cancel(true); 
										backupProgressDialog.dismiss(); 
										backupTask = null; 
										//重置数据
										backupFinishFlag = false; 
										backupTitle1 = true;
										backupTitle2 = false;
										backupTitle3 = false; 
									}
								}).create();
		// With cancelable false, Back and outside taps do not close the dialog, so the flags are
		// always reset through the button.
		backupProgressDialog.setCancelable(false);
		
		recoverView = LayoutInflater.from(this).inflate(
				R.layout.more_backup_progress_dialog, null);
		recoverProgressDialog  = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(
				R.string.more_recover_progress_dialog_title) + "  ")
				
				.setView(recoverView)
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								recoverFlag = false;
								// The restore loops check recoverFlag once per item, so a cancel
								// stops after the current contact or group. Items already deleted
								// or added stay as they are.
								recoverTask.cancel(true); 
								if(recoverProgressDialog!=null&&recoverProgressDialog.isShowing()){
									recoverProgressDialog.dismiss(); 
								}
								recoverTask = null; 
								if(recoverFinishFlag)
									Toast.makeText(LocalBackUpActivity.this,
										R.string.more_recover_success,
										Toast.LENGTH_LONG).show();
								else{
								Toast.makeText(LocalBackUpActivity.this,
										R.string.more_backup_is_recover_cancel,
										Toast.LENGTH_LONG).show();
								}
								//更新数据
								Intent intent = new Intent();
								// Broadcasts even on cancel, because a partly run restore may
								// already have changed local contacts. The second broadcast makes
								// this screen's own receiver reload the counts.
								intent.putExtra("contacts", "contacts");
								intent.setAction("refeshLocalContact");
								sendBroadcast(intent);
								
									Intent intent2 = new Intent();
									intent2.putExtra("count", "count");
									intent2.setAction("refreshTextLocalContanctsCount");
									sendBroadcast(intent2);
								//重置数据
								recoverFinishFlag = false;
								recoverTitle1 = true;
								recoverTitle2 = false;
								recoverTitle3 = false; 
								
							}
						}).create();
		recoverProgressDialog.setCancelable(false);
		
		
		clearView = LayoutInflater.from(this).inflate(
				R.layout.more_backup_progress_dialog, null);
		clearProgressDialog  = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(
				R.string.more_clear_progress_dialog_title) + "  ")
				.setView(clearView)
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The clear worker has no loop, so cancelling mostly closes the
								// dialog. Whether the server was already cleared is taken from
								// clearFinishFlag.
								clearFlag = false; 
								if(clearFinishFlag){
									Toast.makeText(LocalBackUpActivity.this,
											R.string.more_clear_success,
											Toast.LENGTH_LONG).show();
									updBackUpText();
								}else{
								Toast.makeText(LocalBackUpActivity.this,
										R.string.more_backup_is_clear_cancel,
										Toast.LENGTH_LONG).show();
								}
								clearTask.cancel(true); 
								clearProgressDialog.dismiss(); 
								clearTask = null; 
								//重置数据
								clearFinishFlag = false; 
								clearTitle1 = true;
								clearTitle2 = false;
								clearTitle3 = false; 
							}
						}).create();
		clearProgressDialog.setCancelable(false);
		
		backupString1 = getResources().getString(
				R.string.more_backup_progress_dialog_title) + "  ";
		backupString2 = getResources().getString(
				R.string.more_backup_progress_dialog_title2) + " ";
		backupString3 = getResources().getString(
				R.string.more_backup_progress_dialog_title3);
		
		recoverString1 = getResources().getString(
				R.string.more_recover_progress_dialog_title) + "  ";
		recoverString2 = getResources().getString(
				R.string.more_recover_progress_dialog_title2) + " ";
		recoverString3 = getResources().getString(
				R.string.more_recover_progress_dialog_title3);
		
		clearString1 = getResources().getString(
				R.string.more_clear_progress_dialog_title) + "  ";
		clearString2 = getResources().getString(
				R.string.more_clear_progress_dialog_title2) + " ";
		clearString3 = getResources().getString(
				R.string.more_clear_progress_dialog_title3);
	}
	/**
	 * 更新页面文字
	 */
	public void updBackUpText(){
			// The cloud count is fetched off the UI thread, as on opening the screen.
			new InitViewTextTask().execute();
	}
	@Override
	public void onClick(View v) {
		// Menu, back and the three action entries all route here; the backup, restore and clear
		// entries only open a confirmation dialog, and the task starts from its Yes button.
		switch (v.getId()) {
		case R.id.clear_cloud_backup://清空云端备份
			showDialog(DIG_MORE_CLEAR_CLOUD_BACKUP);
			
			break;
		case R.id.more_iv_back:
			if (pWindow != null && pWindow.isShowing()) {
				pWindow.dismiss();
			}
			finish();
			break;
		case R.id.more_down_contacts_menu:
			try{
				// A second tap on the menu icon closes an open popup instead of opening it again.
				if (pWindow != null && pWindow.isShowing()) {
					pWindow.dismiss();
					return;
				}
				// 修改pop位置
				pWindow.showAsDropDown(v, v.getWidth(), 0);
			}catch(Error e){
				
			}
			break;
		case R.id.more_contancts_btn_backup://备份
			showDialog(DIG_MORE_CONTANCTS_BACKUP);
			
			break;
			
		case R.id.more_contancts_btn_recover://恢复
			showDialog(DIG_MORE_CONTANCTS_RECOVER);
			
				break;
		default:
			break;
		}

	}
	/**
	 * 备份恢复 提示
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		// The Activity calls this only the first time each id is shown and reuses the returned
		// dialog afterwards. The Yes listeners read fields when clicked, so reuse picks up current
		// state.
		switch (id) 
		{ 
		case DIG_MORE_CLEAR_CLOUD_BACKUP:
			diaLocalBackUp = new AlertDialog.Builder(this); 
			diaLocalBackUp.setTitle(getText(R.string.dialog_title));
			diaLocalBackUp.setMessage(getText(R.string.more_dig_clear_cloud_backup));
			diaLocalBackUp.setPositiveButton(getText(R.string.dialog_yes), 
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							if (pWindow != null && pWindow.isShowing()) {
								pWindow.dismiss();
							}
							//清空备份
							if (clearTask == null
									|| clearTask.getStatus() != AsyncTask.Status.RUNNING) {
								// A finished AsyncTask cannot run again, so a new one is made.
								// This happens only when no clear task is RUNNING, which keeps a
								// double confirm from starting two.
								clearTask = new ClearBackUpDataTask();
								clearTask.execute();
								
							}
						} 
					}); 
			diaLocalBackUp.setNegativeButton(getText(R.string.dialog_no),null); 
			diaLocalBackUp.create(); 
			// Builder.show() creates the dialog, shows it and returns it for the Activity to
			// manage.
			return diaLocalBackUp.show(); 
		case DIG_MORE_CONTANCTS_BACKUP:
			diaLocalBackUp = new AlertDialog.Builder(this); 
			diaLocalBackUp.setTitle(getText(R.string.dialog_title));
			diaLocalBackUp.setMessage(getText(R.string.more_dig_backup_contancts));
			diaLocalBackUp.setPositiveButton(getText(R.string.dialog_yes), 
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							if (pWindow != null && pWindow.isShowing()) {
								pWindow.dismiss();
							}
							//备份联系人
							if (backupTask == null
									|| backupTask.getStatus() != AsyncTask.Status.RUNNING) {
								backupTask = new BackUpContanctsTask();
								backupTask.execute();
								
							}
						} 
					}); 
			diaLocalBackUp.setNegativeButton(getText(R.string.dialog_no),null); 
			diaLocalBackUp.create(); 
			return diaLocalBackUp.show(); 
		case DIG_MORE_CONTANCTS_RECOVER:
			diaLocalBackUp = new AlertDialog.Builder(this); 
			diaLocalBackUp.setTitle(getText(R.string.dialog_title));
			diaLocalBackUp.setMessage(getText(R.string.more_dig_recover_contancts));
			diaLocalBackUp.setPositiveButton(getText(R.string.dialog_yes), 
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							if (pWindow != null && pWindow.isShowing()) {
								pWindow.dismiss();
							}
							// Writes false before the restore starts; UIHander writes true only
							// when a restore reaches its final step.
							SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
							SharedPreferences.Editor e = settings.edit();
							e.putBoolean("isCancelRecoverDialog", false);
							e.commit();
							
							// Reaches this activity's own receiver, which refreshes the counts
							// before the restore begins.
							Intent intent2 = new Intent();
							intent2.putExtra("count", "count");
							intent2.setAction("refreshTextLocalContanctsCount");
							sendBroadcast(intent2);
							
							//恢复联系人
							if (recoverTask == null
									|| recoverTask.getStatus() != AsyncTask.Status.RUNNING) {
								recoverTask = new RecoverContanctsTask();
								recoverTask.execute();
								
							}
						} 
					}); 
			diaLocalBackUp.setNegativeButton(getText(R.string.dialog_no),null); 
			diaLocalBackUp.create(); 
			return diaLocalBackUp.show(); 
		} 
		return super.onCreateDialog(id); 
	} 
	/**
	 * Tapping anywhere on the popup background closes it.
	 */
	private View.OnClickListener pWindowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (pWindow != null && pWindow.isShowing()) {
				pWindow.dismiss();
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pWindow != null && pWindow.isShowing()) {
			pWindow.dismiss();
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReciver);
	}
	
		/**
		 * Wraps one progress value under key "size" with what set to 1 for backup, 2 for restore
		 * or 3 for clear. handleMessage adds one to the value before using it.
		 */
		private void sendHandler(int what,int size){
			Message msg = new Message(); 
			msg.what =what;
			msg.getData().putInt("size", size);
			handler.sendMessage(msg);
		}
	/**
	 * 备份联系人
	 *
	 */
	class BackUpContanctsTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Read once in onPreExecute; when offline, doInBackground returns -2 at once and
		 * onPostExecute shows the no-network toast.
		 */
		private boolean isNetWorkConnected;
		private List<CloudContactorBean> beanList = null ;
		private List<GroupBean> groupBeans =null ; 
		/**
		 * Phone contact count taken before the run; 0 skips every phase and yields 0, shown as
		 * nothing to back up.
		 */
		private int size = 0;
		/**
		 * Shows the progress dialog only when there are contacts to back up. The empty lists are
		 * made only when online, because doInBackground returns before using them otherwise.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			isNetWorkConnected = HttpUtil.isNetWorkConnected(LocalBackUpActivity.this);
			if(isNetWorkConnected){
				size = ContactManager.getAllPhoneContacts(LocalBackUpActivity.this).size();
				if (size > 0) {
					backupProgressBar = (ProgressBar) backUpView.findViewById(R.id.progressBar);
					backupProgressBar.setProgress(0);//初始状态 
					backupPrepareText = (TextView) backUpView.findViewById(R.id.prepareText);
					backupPrepareText.setVisibility(View.VISIBLE);
					backupPercentText = (TextView) backUpView.findViewById(R.id.percentText);
					
					backupProgressDialog.setTitle(R.string.more_backup_progress_dialog_title_backup_contacts);
					backupProgressDialog.show();
				}
				beanList = new ArrayList<CloudContactorBean>();
				groupBeans = new ArrayList<GroupBean>();
			}
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// Results: 0 means no contacts, -2 offline, -3 cancelled, -5 conversion failed; after
			// the upload it holds whatever sendBackUpContancts returned, where 1 counts as
			// success.
			int res = -2;
			if(!isNetWorkConnected){
				backFlag = true;
				return res; 
			}
			if (size > 0) {
				backupContanctCount = 0;
				backupContactsFinishFlag = false; 
				// Each phase sets one of three flags to pick UIHander's label, publishes 0 to
				// reset the bar, and sets backupContanctCount to its own total.
				ContentResolver resolver = getContentResolver();
				//获取联系人信息
				backupContactsFlag = true; 
				backupGroupFlag = false; 
				backupSendToCloudFlag = false; 
				publishProgress(0);
				Cursor cur = resolver.query(
						ContactsContract.Contacts.CONTENT_URI, null, null,
						null, null); 
			
				// Example: with 200 contacts, publishing 50 arrives as 51 and shows 25%.
				backupContanctCount = cur.getCount();
				int a = 0;
				if (cur.moveToFirst()) {
					do {
						// Checked once per contact, so Cancel stops the run after the current
						// contact and nothing is uploaded.
						if (!backFlag) {
							backFlag = true;
							return -3;
						} 
						// 获取联系人
						Long contactid = cur.getLong(cur
								.getColumnIndex(ContactsContract.Contacts._ID));
						CloudContactorBean beanDetail = ContactManager.getPhoneContactCloudBean(
								LocalBackUpActivity.this, contactid);
						beanList.add(beanDetail);
						publishProgress(++a);
					} while (cur.moveToNext());

				}
				if (cur != null) {
					cur.close();
				}

				//获取组件信息
				backupContactsFlag = false; 
				backupGroupFlag = true; 
				backupSendToCloudFlag = false; 
				publishProgress(0);
				Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, null,
						null, null, null);
				backupContanctCount = cursor.getCount();
				int b = 0;
				if (cursor != null) {
					while (cursor.moveToNext()) {
						if (!backFlag) {
							backFlag = true;
							return -3;
						} 
						GroupBean bean = new GroupBean();
						bean.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
						bean.setIndex(String.valueOf(cursor.getLong(cursor
								.getColumnIndex(ContactsContract.Groups._ID))));
						// Selects Data rows that are group memberships of this group; their count
						// becomes the group's member number.
						String groupSelection = ContactsContract.Data.MIMETYPE + " = ? AND "
								+ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
						String[] groupSelectionArgs = new String[] {
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, bean.getIndex() };
						Cursor groupCursor = resolver.query(
								ContactsContract.Data.CONTENT_URI, null,
								groupSelection, groupSelectionArgs, null);
						bean.setGroupNum("" + groupCursor.getCount());
						if (groupCursor.moveToNext()) {
							Log.e("GroupsID", "" + bean.getIndex());
							Log.e("NAME:", groupCursor.getString(groupCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
						}
						// Groups are backed up without a photo.
						Bitmap contactPhoto = null; // 联系人头像
						bean.setFace(contactPhoto);
						groupBeans.add(bean);
						if (groupCursor != null)
							groupCursor.close();
						publishProgress(++b);
					}
				}
				if (cursor != null)
					cursor.close();

				//发送备份数据到云端
				backupContactsFlag = false; 
				backupGroupFlag = false; 
				backupSendToCloudFlag = true; 
				publishProgress(0);
				// In this phase the values are percentages, so with a total of 100 the bar shows
				// the value plus one, e.g. 30 shows 31% and the final 100 is capped at 100%.
				backupContanctCount = 100;
				
				String json = "" ; 
				try {
					// Fixed progress points bracket the four conversion calls, which report no
					// progress of their own.
					publishProgress(10);
					JSONArray contactsJsonArray =  backUpManager.convertJsonContacts(beanList);
					publishProgress(30);
					JSONArray groupsJsonArray =  backUpManager.convertJsonGroups(groupBeans);
					publishProgress(50);
					JSONArray groupIdJsonArray =  backUpManager.convertJsonGroupsID(groupBeans);
					publishProgress(70);
					json = backUpManager.convertJsonBackUp(contactsJsonArray, groupsJsonArray, groupIdJsonArray);
					publishProgress(90);
					if (!backFlag) {
						backFlag = true;
						return -3;
					} 
				} catch (Exception e) {
					Log.e(TAG, "备份出错"+e);
					e.printStackTrace();
					return -5;
				}
				// The upload runs only if the task was not cancelled during conversion.
				// backupFinishFlag lets the Cancel button report success instead of cancellation.
				// backupContactsFinishFlag makes UIHander report success, so it is set only when
				// the upload succeeded.
				if (backFlag) {
					res = backUpManager.sendBackUpContancts(json, size); 
					backupContactsFinishFlag = res == 1;
					publishProgress(100);
					backupFinishFlag = true ; 
				}
			}else{
				res = 0; 
			}
			// Reset on every path that reaches here, so the next backup starts uncancelled.
			backFlag = true;
			return res;
		}
		/**
		 * Runs only when the task was not cancelled. A result of 1 shows nothing here, because
		 * UIHander already showed success when backupContactsFinishFlag was set.
		 */
		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			if(isNetWorkConnected){
				if(backupProgressDialog!=null&&backupProgressDialog.isShowing()){
					backupProgressDialog.dismiss(); 
				}
				if(res==1){
					
				}else if(res==-1){
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_backup_fail,
							Toast.LENGTH_LONG).show();
				}else if(res==0){
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_backup_null,
							Toast.LENGTH_LONG).show();
				}else if(res==-5){
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_backup_fail,
							Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_backup_fail,
							Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(LocalBackUpActivity.this,
						R.string.no_inter,
						Toast.LENGTH_LONG).show();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sendHandler(1, values[0]);
		}
	}
	
	/**
	 * 清除备份
	 *
	 */
	class ClearBackUpDataTask extends AsyncTask<Void, Integer, String> {
		
		/**
		 * Read once in onPreExecute; offline skips the dialog, and doInBackground returns an empty
		 * string.
		 */
		private boolean isNetWorkConnected;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			isNetWorkConnected = HttpUtil.isNetWorkConnected(LocalBackUpActivity.this);
			if(isNetWorkConnected){
			
				
				clearProgressDialog.setTitle(R.string.more_clear_progress_dialog_title);
				clearProgressDialog.show();
				clearProgressBar = (ProgressBar) clearView.findViewById(R.id.progressBar);
				clearPercentText = (TextView) clearView.findViewById(R.id.percentText);
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			// Returns the server reply: "0" means the backup was cleared, and an empty string
			// means offline.
			String res = "";
			if(!isNetWorkConnected){
				return res; 
			}
			//手动添加进度条
			publishProgress(10);
			
			// Fixed steps move the bar before the single clearBackUpData call, which reports no
			// progress itself.
			publishProgress(30);
			publishProgress(50);
			publishProgress(65);
			
			res = backUpManager.clearBackUpData();
			clearFinishFlag = "0".equals(res); 
			publishProgress(80);
			// The bar is filled, which UIHander reports as success, only when the backup was
			// cleared.
			if (clearFinishFlag) {
				publishProgress(100);
			}
			
			return res;
		}
		/**
		 * Success is toasted by UIHander when the bar fills, so only a failure reply or no network
		 * is toasted here.
		 */
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			if(clearProgressDialog!=null&&clearProgressDialog.isShowing()){
				clearProgressDialog.dismiss(); 
			}
			if(isNetWorkConnected){
				if(!"0".equals(res)){
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_clear_fail,
							Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(LocalBackUpActivity.this,
						R.string.no_inter,
						Toast.LENGTH_LONG).show();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.d(TAG, "ClearBackUpDataTask onProgressUpdate values="+values[0]);
			// Message 3: UIHander sets the clear bar to the value plus one.
			sendHandler(3, values[0]);
		}
	}
	/**
	 * 初始化text
	 *
	 */
	class InitViewTextTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Read in onPreExecute on the main thread; offline skips the cloud query and leaves the
		 * result empty.
		 */
		private boolean isNetWorkConnected;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isNetWorkConnected = HttpUtil.isNetWorkConnected(LocalBackUpActivity.this);
			
		}
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			if(isNetWorkConnected){
				result = backUpManager.queryCloudContanctsCount();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The local count is read on the main thread each time, with or without network.
			int size = ContactManager.getAllPhoneContacts(LocalBackUpActivity.this).size();
			localContanctsCount.setText(""+size);
			//如果有网络更新文字信息
			if (isNetWorkConnected) {
				// "0" means there is no cloud backup. Otherwise the reply is split on commas, with
				// index 1 as the contact count and index 2 as the last update time. A reply that
				// is too short throws, and the catch shows "-". When offline the result stays empty
				// and the views show "-".
				if(!"0".equals(result)){
					try {
						String[] queryStr = result.split(",");
						cloudContanctsCount.setText(queryStr[1]);
						contanctsLastUpdTime.setText(queryStr[2]);
					} catch (Exception e) {
						cloudContanctsCount.setText("-");
						contanctsLastUpdTime.setText("-");
					}
				}else{
						cloudContanctsCount.setText(R.string.more_backup_cloud_none_recover);
						contanctsLastUpdTime.setText(R.string.more_backup_cloud_none_recover);
				}
			}else{
				cloudContanctsCount.setText("-");
				contanctsLastUpdTime.setText("-");
			}
		}
	}
	private View recoverView;
	private View clearView;
	private BroadcastReceiver mReciver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action, including those this activity sends itself, reloads
			// both counts.
			if (intent.getAction().equals("refreshTextLocalContanctsCount")) {
				//刷新联系人数量
				updBackUpText();
			}
		}
	};
	/**
	
	 * 朋友通讯录恢复 删除本地联系人、组 下载联系人,创建组，关联联系人和组
	 * (备份恢复时可采用本方法)
	 * 
	 */
	class RecoverContanctsTask extends AsyncTask<Void, Integer, Integer> {
		private String vcards = "";
		private String result = "";
		private boolean isNetWorkConnected;

		/**
		 * Shows the restore dialog with the preparing label and hidden counters; UIHander reveals
		 * the counters when the add-contacts phase begins.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("BackUpTime", "开始："+System.currentTimeMillis());
			isNetWorkConnected = HttpUtil.isNetWorkConnected(LocalBackUpActivity.this);
			if(isNetWorkConnected){
				// The cloud count is queried in doInBackground, off the UI thread, so the progress
				// dialog always shows and onPostExecute closes it.
				 
				 //恢复联系人进度条
				recoverProgressDialog.setTitle(R.string.more_recover_progress_dialog_title_recover_contacts);
				recoverProgressDialog.show();
				
				recoverProgressBar = (ProgressBar) recoverView.findViewById(R.id.progressBar); 
				recoverProgressBar.setProgress(0);//初始状态
				recoverPrepareText = (TextView) recoverView.findViewById(R.id.prepareText);
				recoverPrepareText.setVisibility(View.VISIBLE);
				recoverPrepareText.setText(getResources()
						.getString(
								R.string.more_recover_progress_dialog_title_prepare));
				
				recoverPercentText = (TextView) recoverView.findViewById(R.id.percentText);
				recoverPercentText.setText("0"+"%");
				recoverCurrentText = (TextView) recoverView.findViewById(R.id.currentText);
				recoverCurrentText.setVisibility(View.INVISIBLE);
				recoverLineText = (TextView) recoverView.findViewById(R.id.lineText);
				recoverLineText.setVisibility(View.INVISIBLE);
				recoverCountText = (TextView) recoverView.findViewById(R.id.countText);
				recoverCountText.setVisibility(View.INVISIBLE);
		}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Results: 1 full restore, -7 ended after contacts (no groups), -8 ended after groups
			// (no memberships), 0 nothing in the cloud, -6 backup without contacts, -10 reply
			// missing a list key, -4 cancelled, -1 exception, -2 offline.
			int res = -2;
			if(isNetWorkConnected){
			 try {
				result = backUpManager.queryCloudContanctsCount();
				Log.d(TAG, "RecoverContanctsTask start...result = "+result);
				// A "0" from queryCloudContanctsCount means there is no cloud backup. Nothing is
				// downloaded and 0 is returned.
				if("0".equals(result)) {
					// Nothing is downloaded or deleted in this case.
					res = 0;  
				}else{
					recoverCloudContactsFlag = false; 
				//查询联系人从服务器端
				InputStream io = backUpManager.sendRecoverContancts();
				vcards =  backUpManager.getRecoverContanctsResult(io);
				
				Log.d(TAG, vcards);
				if("".equals(vcards)||"".equals(vcards.trim())){
					res = 0;  
				}else{
					// Only a reply with all three list keys is parsed; any other reply gives -10,
					// shown as old-format data.
					if(vcards.contains("contact_list")&&vcards.contains("group_list")&&vcards.contains("group_id_list")){
						recoverContanctFlag = false; 
						recoverTag = false; 
						
					JSONObject  jsonObject = new  JSONObject(vcards);
					Log.d(TAG, "vcards to json :"+jsonObject.toString());
						//新格式
					//解析json 获取联系人组件

					Map<String,Object> map = backUpManager.parseJson(jsonObject);
					// parseJson yields contact beans, group beans, and a map from each old group
					// id to a comma-separated list of old contact ids.
					List<CloudContactorBean> contactorBeans = (List<CloudContactorBean>)map.get("contact_list_map");
					List<GroupBean> groupBeans = (List<GroupBean>)map.get("group_list_map");
					HashMap<String, String> mapGroupId = (HashMap<String, String>)map.get("group_id_list_map");
							// Checked before anything is deleted, so a backup without contacts
							// leaves local data untouched.
							if(contactorBeans==null||contactorBeans.size()==0){
								//无联系人数据
								res = -6;
								return res;
							}
							//删除本地联系人 组
							//查询本地所有的联系人，逐个删除
							ContentResolver resolver = getContentResolver();
							// Every local contact is deleted one at a time before anything is
							// added. An exception or cancel later leaves the phone with only what
							// was restored up to that point.
							Cursor contactsCur = resolver.query(
									ContactsContract.Contacts.CONTENT_URI, null, null,
									null, null); 
							
							recoverContanctCount = contactsCur.getCount();
							int p = 0;
							while (contactsCur.moveToNext()) {
								/*
								 * 循环遍历
								 */
								if (!recoverFlag) {
									recoverFlag = true;
									return -4; 
								} 
								String rawId = contactsCur.getString(contactsCur.getColumnIndex("_id"));
								backUpManager.delLocalContacts(rawId);
								
								publishProgress(++p);
							} 
							backUpManager.deleteGroup();
							if (contactsCur != null)
								contactsCur.close();
							// With no groups the contact phase becomes the last: its final step
							// fires success in UIHander, and the method returns -7 after it.
							if(groupBeans==null||groupBeans.size()==0){
								//无组件数据，只显示恢复联系人阶段
								recoverCloudContactsFlag = true; 
							}
							// recoverTag turns on here, and recoverContanctFlag makes UIHander
							// switch to the contacts label on the next message.
							recoverTag = true; 
							recoverContanctFlag = true; 
							recoverGroupContanctFlag = false;
							recoverGroupFlag = false; 
							publishProgress(0);
							
							recoverContanctCount = contactorBeans.size();
							int a = 0;
							/*
							 * 原id 和现id映射map
							 */
							HashMap<String,Long> contactsMap = new HashMap<String,Long>();
							for(CloudContactorBean bean : contactorBeans) {
								if (!recoverFlag) {
									recoverFlag = true;
									return -4; 
								} 
								++a;
								//添加联系人到本地
							 long newId =	backUpManager.addContanctsToLocal(bean);
							 // The new local id is stored under the bean's backup id so the
							 // membership step can translate old ids.
							 contactsMap.put(bean.getId(), newId);
							
							 Log.d(TAG, recoverContanctCount+"恢复联系人:"+bean.getName());
							 
							 publishProgress(a);
							}
							 Log.d(TAG, "恢复联系人完成 ..."+"recoverContanctCount="+recoverContanctCount+",contactsMap.size="+contactsMap.size());
							 
							 //无组件数据时到此结束
							if (recoverCloudContactsFlag) {
								return -7; 
							} 
							//添加新的组件到本地
							if(mapGroupId==null||mapGroupId.size()==0){
								//无组件数据
								recoverCloudContactsFlag = true; 
							}
							// If the membership map was empty, recoverCloudContactsFlag is now
							// true, so the group phase is the last and the method returns -8 after
							// it.
							recoverTag = true; 
							recoverContanctFlag = false; 
							recoverGroupFlag = true; 
							recoverGroupContanctFlag = false;
							
							
							publishProgress(0);
							
							recoverContanctCount = groupBeans.size();
							int b = 0;
							// Maps each backup group index to the local group id just created.
							HashMap<String,Long> groupMap = new HashMap<String,Long>();
							for(GroupBean bean : groupBeans) {
								if (!recoverFlag) {
									recoverFlag = true;
									return -4; 
								} 
								
								++b;
							 long newId =	backUpManager.addGroupToLocal(bean);
							 Log.d(TAG, "恢复群组:"+bean.getName());
							 groupMap.put(bean.getIndex(), newId);
							 
							 publishProgress(b);
							}
							Log.d(TAG, "恢复群组完成 ..."+"recoverContanctCount="+recoverContanctCount+",groupMap.size="+groupMap.size());
							//无组件与联系人关联数据时到此结束
							if (recoverCloudContactsFlag) {
								return -8; 
							} 
							
							
							//关联联系人和组
							recoverCloudContactsFlag = true; 
							recoverTag = true; 
							recoverContanctFlag = false; 
							recoverGroupFlag = false; 
							recoverGroupContanctFlag = true; 
							
							publishProgress(0);
							
							//计数
							recoverContanctCount = mapGroupId.size();
							
							//遍历组件现id,查询本地联系人的id, 如果拼接的字符串不为空，取出key循环查找新id拼接添加到本地联系人
							
							int c = 0;//用于显示等进度条
							Iterator<Map.Entry<String, Long>>iterator = groupMap.entrySet().iterator();
							while (iterator.hasNext()) {
								if (!recoverFlag) {
									recoverFlag = true;
									return -4; 
								} 
								Map.Entry<String, Long> entry = iterator.next();
								String oldGroupId = entry.getKey(); 
								long newGroupId = entry.getValue(); 
								
								String contactIdStr = mapGroupId.get(oldGroupId ); 
								if(contactIdStr!=null&&!"".equals(contactIdStr)){
									//添加联系人
									//获取新的联系人id,封装数组
									Log.d(TAG, "contactIdStr:"+contactIdStr);
									
									// Example: "12,15," splits into 12 and 15, and empty pieces
									// are skipped. Each id goes through contactsMap; an id missing
									// from it makes the unboxing throw, and the catch returns -1.
									String[] contactIds = contactIdStr.split(",");
									for (int i = 0; i < contactIds.length; i++) {
										String contactId = contactIds[i]; 
											if(contactId!=null&&!"".equals(contactId)){
												//获取新id并加入组
												long newContactId = contactsMap.get(contactId); 
												backUpManager.addContactsToGroup(newGroupId, newContactId);
												
											}
									}
								}
								//更新到组
								publishProgress(++c);
								
							}
						
						res = 1; 
					}else{
						res = -10; 
					}
					
				}
				} 
				
			} catch (Exception e) {
				// Any JSON, provider or network exception ends the restore with -1; deletions and
				// additions already done stay in place.
				Log.e(TAG, e.toString());
				res = -1;
				
				e.printStackTrace();
				
			}
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			// Closed here for every result, even if UIHander already closed it on success.
			if(recoverProgressDialog!=null&&recoverProgressDialog.isShowing()){
				recoverProgressDialog.dismiss(); 
			}
			if(isNetWorkConnected){
				// For 1 no toast is shown here. The success toast and refresh broadcasts come from
				// UIHander when the final phase's count is reached.
				// -7 and -8 are restores that ended early because the backup had no groups or no
				// memberships; they succeeded too.
				if(res==1||res==-7||res==-8){
					//恢复成功提示在UIHander中处理
					Log.d("BackUpTime", "结束："+System.currentTimeMillis());
				}else if(res==-1){
					Log.d("BackUpTime", "恢复失败 -1");
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_recover_fail,
							Toast.LENGTH_LONG).show();
				}else if(res==0){
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_recover_null,
							Toast.LENGTH_LONG).show();
				}else if(res==-10){
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_recover_data_old,
							Toast.LENGTH_LONG).show();
				}else{
					Log.d("BackUpTime", "恢复失败 else");
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_recover_fail,
							Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(LocalBackUpActivity.this,
						R.string.no_inter,
						Toast.LENGTH_LONG).show();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Message 2: UIHander uses the value with recoverContanctCount and the phase flags.
			sendHandler(2, values[0]);
		}
	}
	
	/**
	 * Runs on the main thread and turns one progress value into bar, percent and label for the
	 * task named by what. It also performs the success actions, since it sees when the last step
	 * of the last phase arrives.
	 */
	private final class UIHander extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// One is added to the published value. Example: in a phase of 200, publishing 199
        	// gives 200 and shows 100%, while publishing 200 gives 201, which is capped at 100.
        	int   size = msg.getData().getInt("size")+1;
        	switch(msg.what){
        	case 1:
        		//备份输出进度条
				if(backupContactsFlag){
					backupPrepareText.setText(R.string.more_backup_progress_dialog_title_contacts);
				}else if(backupGroupFlag){
					backupPrepareText.setText(R.string.more_backup_progress_dialog_title_group);
				}else if(backupSendToCloudFlag){
					backupPrepareText.setText(R.string.more_backup_progress_dialog_title_group_contacts);
				}
    			Log.d(TAG, "备份:size="+size+", backupContanctCount="+backupContanctCount);
    				// With a total of 0 the float division gives infinity or NaN, so the branch
    				// below shows 0% instead of the computed value.
    				float num1 = (float) size/backupContanctCount;
    				int result1 = (int) (num1 * 100);
    				if(result1 > 100) result1 = 100; 
					if (backupContanctCount != 0){
						backupProgressBar.setProgress(result1);
						backupPercentText.setText(result1 + "%");
					} else {
						backupProgressBar.setProgress(0);
						backupPercentText.setText(0 + "%");
					}
					// The upload publishes 100 right after setting this flag, so success shows as
					// soon as that message is handled.
					if (backupContactsFinishFlag) {
						Toast.makeText(LocalBackUpActivity.this,
								R.string.more_backup_success, Toast.LENGTH_SHORT)
								.show();
						updBackUpText();
						if(backupProgressDialog!=null&&
								backupProgressDialog.isShowing()){
							backupProgressDialog.dismiss();
						}
					}
        		break;
        	case 2:
        		//恢复输出进度条
        		float num2 = (float) size/recoverContanctCount;
        		// Example: 30 of 120 contacts added arrives as 31, giving 25%; the current-count
        		// text shows 31 over 120.
        		int result2 = (int) (num2 * 100);
        		// The label switch happens once per phase: the contacts switch clears its own
        		// flag, and the group and membership labels are set on every message of their
        		// phases.
        		if(recoverContanctFlag){
				  	 Log.d(TAG, "已准备完，显示开始恢复");
					recoverPrepareText.setText(R.string.more_recover_progress_dialog_title_contacts);
					recoverCurrentText.setVisibility(View.VISIBLE);
					recoverLineText.setVisibility(View.VISIBLE);
					recoverCountText.setVisibility(View.VISIBLE);
					recoverContanctFlag = false; 
				 }else if(recoverGroupFlag){
					 recoverPrepareText.setText(R.string.more_recover_progress_dialog_title_group);
				 }else if(recoverGroupContanctFlag){
					 recoverPrepareText.setText(R.string.more_recover_progress_dialog_title_group_contacts);
				 }
        		 if(result2>=100){
        			 result2 = 100; 
        		 }
        		recoverProgressBar.setProgress(result2);
        		recoverPercentText.setText(result2+"%");

        		recoverCurrentText.setText(size+"");
        		recoverCountText.setText(recoverContanctCount+"");
        		
        		// Success needs recoverTag (deletion done), the last phase
        		// (recoverCloudContactsFlag) and size equal to the phase total. Because size is
        		// the value plus one, a total of 5 matches when 4 is published. Both flags are
        		// then cleared so later messages cannot repeat it.
        		if(recoverTag&&size==recoverContanctCount){
        			if(recoverCloudContactsFlag){
        				recoverTag = false; 
        				recoverCloudContactsFlag = false; 
            			//更新数据
            			
            			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
            			// Records that a restore completed; the confirm button wrote false before
            			// it began.
            			SharedPreferences.Editor e = settings.edit();
            			e.putBoolean("isCancelRecoverDialog", true);
            			e.commit();
            			
            			Toast.makeText(LocalBackUpActivity.this,
        						R.string.more_recover_success,
        						Toast.LENGTH_SHORT).show();
        				Intent intent = new Intent();
        				intent.putExtra("contacts", "contacts");
        				intent.setAction("refeshLocalContact");
        				sendBroadcast(intent);
        				
        				Intent intentGroup = new Intent();
        				intentGroup.putExtra("group", "group");
        				intentGroup.setAction("refresh_group_list");
        				sendBroadcast(intentGroup);
        				
        				
        					
        					Intent intent2 = new Intent();
        					intent2.putExtra("count", "count");
        					intent2.setAction("refreshTextLocalContanctsCount");
        					sendBroadcast(intent2);
        					
        					if(recoverProgressDialog!=null&&recoverProgressDialog.isShowing()){
        						recoverProgressDialog.dismiss();
            				}
        			}
        			
        		}
        		
        		
        		break;
        	case 3:
        		// ProgressBar clamps the value to its max. The 100 sent after a successful clear
        		// arrives as 101 and fills a bar whose max is 100 or 101, which triggers the
        		// success toast below.
        		clearProgressBar.setProgress(size);
        		// Percent is taken from the bar itself: 65 published arrives as 66, which shows
        		// 66% on a bar with max 100.
        		float sum = (float) clearProgressBar.getProgress() / clearProgressBar.getMax();
				int result = (int) (sum * 100);
				clearPercentText.setText(result + "%");
				if (clearProgressBar.getProgress() == clearProgressBar.getMax()) {
					Toast.makeText(LocalBackUpActivity.this,
							R.string.more_clear_success, Toast.LENGTH_SHORT)
							.show();
					updBackUpText(); 
				}
        		break;
        	
        	}
        }
    }
	/**
	 * 显示提示升级文案
	 */
	private void showMessageNewVersionBackUpDialog() {
		// Shown on each opening of the screen until the user chooses not to be reminded again.
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		// 为-1时显示，点击不再提醒后改为0
		int messageNewVersionBackUp = settings.getInt("messageNewVersionBackUp", -1);
		if (messageNewVersionBackUp == -1) {
			//显示提示文案
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			// The left button closes the notice and opens the backup confirmation without changing
			// the stored value, so the notice appears again next time.
			builder.setTitle("" + getText(R.string.dialog_title))
					.setMessage("" + getText(R.string.more_recover_progress_dialog_show_message))
					.setNegativeButton("" + getText(R.string.more_recover_progress_dialog_show_message_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									//备份联系人
									showDialog(DIG_MORE_CONTANCTS_BACKUP);
								}
							})
					.setPositiveButton("" + getText(R.string.local_show_message_no_longer_remind),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
									SharedPreferences.Editor e = settings.edit();
									// Any value other than -1 hides the notice from then on.
									e.putInt("messageNewVersionBackUp", 0);
									e.commit();
								}
							});
			builder.create().show();
		}
	}
}
