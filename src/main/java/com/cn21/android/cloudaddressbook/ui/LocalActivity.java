/*
 * Shows a local screen with two tabs. The contact tab lists downloaded cloud contact files under a
 * header row for the phone's own address book, and the group tab lists the phone's contact groups.
 * AsyncTasks read the data on a background thread and then, in onPostExecute, replace or extend
 * the lists the adapters hold; for each kind of task only one runs at a time. Reload flags,
 * progress-dialog flags and reminder settings pass through the "CLOUD_CONTACT" shared preferences,
 * and broadcasts registered in onCreate start reloads. Managed dialogs go by number: 100 and 300
 * are progress spinners, and 200 asks for a new group name.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.GroupAdapter;
import com.cn21.android.cloudaddressbook.adapter.LocalContactAdapter;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.GroupManager;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.cn21.android.cloudaddressbook.widget.VersionChecker;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LocalActivity extends Activity implements View.OnClickListener{
	private static final String TAG = LocalActivity.class.getSimpleName();
	// 联系人列表
	private ListView mContactList;
	// 联系人数据适配器
	private LocalContactAdapter mContactAdapter;
	// 联系人列表数据
	private List<CloudContactFileBean> mContactListItems;
	// 联系人tab按钮
	private ImageView mTabContact;
	// 群组tab按钮
	private ImageView mTabGroup;
	// 群组列表
	private ListView mGroupList;
	// 群组数据适配器
	private GroupAdapter mGroupAdapter;
	// 群组列表数据
	private List<GroupBean> mGroupListItems;
	// 群组添加按钮
	private ImageView mBtnGroupAdd;
	// 联系人刷新Task
	private InitTask mInitTask;
	// 列表
	private LoadCloudContactsFromDBTask mLoadCloudContactsFromDBTask;
	// 表头
	private View mHeaderView;
	// 最后可见多少条
	private int visibleLastIndex = 0;
	// 已加载条数
	private int itemsLoadIndex;
	// 当前页面
	private int mCurrentPageNo = 0;
	// 下拉刷新进度条
	private ProgressDialog mProgressDialog;
	// 下拉刷新进度条
	private ProgressDialog mProgressDialogOne;
	// 没有记录显示
	private ImageView mEmptyView;
	
	/**
	 * Read from the MOBILE_NUM preference in showMessage, defaulting to "0"; it is also saved as
	 * the number for which the cloud reminder was switched off.
	 */
	private String phoneId; 

	/**
	 * Filled in by showMessage and placed into the reminder dialog's text.
	 */
	private int cloudCount = 0;

	private LoadGroupsFromDBTask mLoadGroupsFromDBTask;

	private LinearLayout localContactLocal;

	/**
	 * Header text showing how many phone contacts InitTask counted.
	 */
	private TextView introduction;

	private TextView title;

	private ImageView image;

	/**
	 * Header hint, shown or hidden by the tab switches, isShowEmpty and InitTask's result.
	 */
	private TextView hint;

	private TextView localIntroduction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_contact);
		
		mTabContact =  (ImageView) findViewById(R.id.tab_contact);
		mTabContact.setOnClickListener(this);
		mTabGroup = (ImageView) findViewById(R.id.tab_group);
		mTabGroup.setOnClickListener(this);
		mBtnGroupAdd = (ImageView) findViewById(R.id.btn_groupadd);
		mBtnGroupAdd.setOnClickListener(this);
		
		mEmptyView = (ImageView) findViewById(R.id.empty); 
		
		// initLocal must run before initContacts, because initContacts adds the header view that
		// initLocal inflates.
		initLocal();
		initContacts();
		initGroups();
		// Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
		// life of the activity.
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("closeWindow");
		intentFilter.addAction("refeshLocalContact");
		intentFilter.addAction("refresh_group_list");
		intentFilter.addAction("execInitTask");
		registerReceiver(mReciver, intentFilter);
		new InitShowMessageTask().execute();
		// With the execInitTask preference false, no load starts here, and spinner 300 stays up
		// until an InitTask finishes. Such a task can come from the execInitTask broadcast or a
		// tap on the contact tab.
		boolean execInitTask = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE).getBoolean("execInitTask", false);
		if(execInitTask){
			execInitTask();
		}else{
			showDialog(300);
		}
		// Runs on the UI thread before the version check, so leftover download records are removed
		// each time the screen is created.
		initDownloadShared();
		new VersionChecker(this).check();
	}
	
	private void showIfContact() {
		hint.setVisibility(View.VISIBLE);
	}
	
	private void hideIfGroup() {
		hint.setVisibility(View.GONE);
	}

	/**
	 * Runs on InitShowMessageTask's background thread and returns a code. It gives -1 when
	 * MainActivity.guest is 0, -2 with no network, and 3 when the counted files differ from the
	 * stored count. It gives 1 when reminders are on and 2 when they were off for a different
	 * number and are now turned back on. Otherwise it gives 0. The editor is committed in finally,
	 * so writes are kept on early returns and on caught exceptions.
	 */
	private int showMessage(){
		int res=0;
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		try {
			if(MainActivity.guest != 0){
				boolean isNetWorkConnected = HttpUtil.isNetWorkConnected(this);
				if(isNetWorkConnected){
					List<CloudContactFileBean> fileBeanList = ContactManager.getCloudContactFileList(this);
					phoneId =settings.getString("MOBILE_NUM", "0");
					int cloudCountPreference = settings.getInt("cloudCount", -1);
					// With no stored value, reminders count as switched on.
					boolean messageNoLongerRemind = settings.getBoolean("messageNoLongerRemind", true);//默认为可提醒
					// A file counts when the current number owns it, or when another number owns
					// it and its share type is neither "2" nor "5". For example, one own file, one
					// other file with type "1" and one with type "2" give a count of 2.
					for (CloudContactFileBean cloudContactFileBean : fileBeanList) {
						if(phoneId.equals(cloudContactFileBean.getOwnerMobile())){
							cloudCount++;
						}
						
						if(!phoneId.equals(cloudContactFileBean.getOwnerMobile()) && 
								!"2".equals(cloudContactFileBean.getShareType()) 
								&& !"5".equals(cloudContactFileBean.getShareType())){
							cloudCount++;
						}
					}
					// For example, a stored 4 and a counted 5 save 5 and return 3 before any
					// reminder check. On first use the stored value is -1, so any nonzero count
					// lands here.
					if(cloudCountPreference != cloudCount && cloudCount != 0){
						
						e.putInt("cloudCount", cloudCount);
						return 3;
					} 
					
					
					if(cloudCount != 0){
						if(messageNoLongerRemind){
							res=1;
						}else{
							// Reminders stay off only for the number that switched them off, so a
							// different number gets them back and the result 2.
							String messageNoLongerRemindMoblie = settings.getString("messageNoLongerRemindMoblie", "");
							if(messageNoLongerRemindMoblie.equals(phoneId)){
								return 0;
							}else{
								e.putBoolean("messageNoLongerRemind", true);
								e.putString("messageNoLongerRemindMoblie", phoneId);
								res=2;
							}
						}
					}
				}else{
					
					res=-2;
				}
			}else{
				// With guest at 0, reminders are switched back on and tied to no number.
				e.putBoolean("messageNoLongerRemind", true);
				e.putString("messageNoLongerRemindMoblie", "");

				res=-1;
			}
		} catch (Exception e2) {
		} finally{
			e.commit();
		}
		return res;
	}
	
	/**
	 * Switches reminders on before showing, so only the second button keeps them off. The first
	 * button broadcasts changeTabToCloud with changeTab=cloud. The second stores false with
	 * phoneId, which makes showMessage return 0 later for the same number.
	 */
	private void showMessageDialog(){
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		e.putBoolean("messageNoLongerRemind", true);
		e.commit();
		 CustomDialog.Builder builder = new CustomDialog.Builder(this);
         builder.setTitle(""+getText(R.string.dialog_title)).setMessage(""+getText(R.string.local_show_message_dialog_message_1)+cloudCount+getText(R.string.local_show_message_dialog_message_2)).setNegativeButton(""+getText(R.string.local_show_message_look_up), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("changeTab", "cloud");
				intent.setAction("changeTabToCloud");
				sendBroadcast(intent);
				
			}
		}).setPositiveButton(""+getText(R.string.local_show_message_no_longer_remind),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("messageNoLongerRemind", false);
				e.putString("messageNoLongerRemindMoblie", phoneId);
				e.commit();
			}
		});
		                
    builder.create().show();
	}

	/**
	 * Clears three download slots kept in preferences. Whichever branch runs, all three slots end
	 * as "-1".
	 */
	private void initDownloadShared() {
		Log.d(TAG,"void initDownloadShared");
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		String download_one =settings.getString("download_one", "-1");
		String download_two = settings.getString("download_two", "-1");
		String download_three =settings.getString("download_three", "-1");
		
		Log.d(TAG,"download_one="+download_one+" download_two="+download_two+" download_three="+download_three);
		
		SharedPreferences.Editor e = settings.edit();
		if("-1".equals(download_one) && "-1".equals(download_two) && "-1".equals(download_three)){
			e.putString("download_one","-1");
			e.putString("download_two","-1");
			e.putString("download_three","-1");
		}else{
			// A slot holding neither "-1" nor "1" is passed to deleteRecord as a file id. For
			// example, slots "abc", "1" and "-1" delete only the record "abc".
			if(!"-1".equals(download_one) && ! "1".equals(download_one)){
				new CloudContactDao(this).deleteRecord(download_one);
			}
			if(!"-1".equals(download_two) && ! "1".equals(download_two)){
				new CloudContactDao(this).deleteRecord(download_two);
			}
			if(!"-1".equals(download_three) && ! "1".equals(download_three)){
				new CloudContactDao(this).deleteRecord(download_three);
			}
			e.putString("download_one","-1");
			e.putString("download_two","-1");
			e.putString("download_three","-1");
		}
		
		
		e.commit();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(mReciver);
	}
	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		// localCountAdd is set by the receiver. If the contact tab is visible, it reloads through
		// showContacts, which starts InitTask, and the flag is cleared so this happens once per
		// broadcast; while the flag stays set and the group tab is showing, nothing happens yet.
		boolean localCountAdd = settings.getBoolean("localCountAdd", false);
		if(localCountAdd){
			if(mContactList.getVisibility()==View.VISIBLE){
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("loadLocalContacts", true);
				e.putBoolean("localCountAdd", false);
				e.commit();
				showContacts();
				hideGroups();
			}
		}
		// A visible group tab reloads its groups on every resume, whatever the flags say.
		if(mGroupList.getVisibility()==View.VISIBLE){
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("loadLocalGroup", true);
			e.commit();
			showGroups();
			hideContacts();
		}
		MobclickAgent.onResume(this);
	}
	
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Each tab tap reloads that tab's list, because showContacts and showGroups start their tasks.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.tab_contact) {
			showContacts();
			hideGroups();
		}else if(v.getId() == R.id.tab_group) {
			hideContacts();
			showGroups();
		}else if(v.getId() == R.id.btn_groupadd) {
			this.showDialog(200);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) { 
	    // Managed dialogs call this only the first time an id is shown and reuse the dialog
	    // afterwards. So the setup, and the preference writes for 100 and 300, happen once, and
	    // later showDialog calls reopen the same instance.
	    Dialog dialog = null; 
		final SharedPreferences settings = getSharedPreferences(
				"CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
	    switch(id) { 
	        case 100: 
	            this.mProgressDialog = new ProgressDialog(this);
	            dialog = this.mProgressDialog;
	            this.mProgressDialog.setMessage(getString(R.string.cloud_ref));
	            this.mProgressDialog.setCancelable(true);
	            this.mProgressDialog.show();
	            // Set true when the spinner is built and false when the user cancels it. InitTask
	            // and LoadGroupsFromDBTask set it back to true when they finish.
	            e.putBoolean("cancelProgress100Dialog", true);
	    		e.commit();	            
	            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
						SharedPreferences.Editor e = settings.edit();
						e.putBoolean("cancelProgress100Dialog", false);
			    		e.commit();	 
					}
	            });
	            break;
	        case 200:
	        	
	        	// 获取布局文件
	            LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	            // Kept final so the OK listener can read the typed name from this same view.
	            final View view = factory.inflate(R.layout.alertdialog_edittext, null);
	            
	        	dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.new_group)).setIcon(R.drawable.icon).setView(view)
	            .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which) {
	                	EditText nameEditText = (EditText) view.findViewById(R.id.group_name);
	                	String groupName = nameEditText.getText().toString();
            			// An empty name, or one GroupManager already finds, gets a toast.
            			// Otherwise a row is inserted into the contacts provider's groups table
            			// and the group list is reloaded.
            			if(groupName.length() == 0) {
	                		Toast.makeText(LocalActivity.this, getString(R.string.group_name_empty), Toast.LENGTH_LONG).show();
	                	} else if(!GroupManager.isExistGroup(LocalActivity.this, groupName)) {
	                        ContentValues values = new ContentValues();
	                        values.put(ContactsContract.Groups.TITLE, groupName);
	                        getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
	                        execLoadGroupTask();
	                	} else {
	                		Toast.makeText(LocalActivity.this, getString(R.string.group_have), Toast.LENGTH_LONG).show();
	                	}
	                }

	            })
	            .setNegativeButton(getText(R.string.dialog_no), new DialogInterface.OnClickListener() {

	                @Override
					public void onClick(DialogInterface arg0, int arg1) {
	                }

	            })
	            .create(); 
	        	
	        	break;
	        case 300:
	        	//初始化进度条
	        	mProgressDialogOne =  new ProgressDialog(this);
	        	// This is the start-up spinner. InitTask dismisses it, and it checks it before
	        	// opening spinner 100, so the two are not stacked.
	        	dialog=mProgressDialogOne;
	        	mProgressDialogOne.setMessage(getString(R.string.cloud_ref));
	        	mProgressDialogOne.setCancelable(true);
	            mProgressDialogOne.show();
	            e.putBoolean("cancelProgress100DialogOne", true);
	    		e.commit();	            
	            mProgressDialogOne.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						SharedPreferences settings = getSharedPreferences(
								"CLOUD_CONTACT", MODE_PRIVATE);
						SharedPreferences.Editor e = settings.edit();
						e.putBoolean("cancelProgress100DialogOne", false);
			    		e.commit();	 
					}
	            });
	        	break;
	        default: 
	            dialog = super.onCreateDialog(id); 
	            break; 
	       } 
	    return dialog; 
	} 

	/**
	 * 初始化本地电话薄的选择按钮
	 */
	private void initLocal() {
		// Builds the header row for the phone's own address book. Tapping it opens
		// LocalContactsListActivity, and InitTask fills in its title and count.
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.local_contact_item, null);
		
	    image = (ImageView)mHeaderView.findViewById(R.id.icon);
	    image.setImageResource(R.drawable.icon_local);
	    title = (TextView)mHeaderView.findViewById(R.id.title);
	    hint =(TextView)mHeaderView.findViewById(R.id.hint);
	    introduction = (TextView)mHeaderView.findViewById(R.id.introduction);
	    mHeaderView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocalActivity.this, LocalContactsListActivity.class);
				startActivity(intent);	
			}
	    	
	    });
	}
	/**
	 * 初始化联系人列表
	 */
	private void initContacts() {
		mContactList = (ListView) findViewById(R.id.contact_list);
		mContactListItems = new ArrayList<CloudContactFileBean>();
		mContactAdapter = new LocalContactAdapter(this, mContactListItems);
		// The header is added before setAdapter, which ListView requires on older Android
		// versions, and it shifts every item position by one.
		mContactList.addHeaderView(mHeaderView);
		mContactList.setAdapter(mContactAdapter);
		mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// getItemAtPosition allows for the header. A header added without data yields null
				// here, so only file rows open CloudContactsListActivity.
				CloudContactFileBean bean = (CloudContactFileBean) adapterView.getItemAtPosition(position);
				if(bean != null) {
					Intent intent = new Intent(LocalActivity.this, CloudContactsListActivity.class);
					intent.putExtra("fileId", bean.getFileId());
					intent.putExtra("fileName", bean.getName());
					intent.putExtra("ownerMobile",bean.getOwnerMobile());
					intent.putExtra("isDownload", "0");
					startActivity(intent);
				}
			}
		});
		
		mContactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				final CloudContactFileBean bean = (CloudContactFileBean) adapterView.getItemAtPosition(position);
				if(bean != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(LocalActivity.this);
					alert.setTitle(getString(R.string.delete)+"!");
					alert.setCancelable(true);
					alert.setIcon(R.drawable.icon);
					alert.setMessage(getText(R.string.delete_select));
					alert.setPositiveButton(getText(R.string.dialog_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the local record by fileId, then drops the bean from the
							// adapter's list. isShowEmpty shows the empty image when the last file
							// goes.
							new CloudContactDao(LocalActivity.this).deleteRecord(bean.getFileId());
							mContactListItems.remove(bean);
							mContactAdapter.notifyDataSetChanged();
							isShowEmpty();
						}
					});

					alert.setNegativeButton(getText(R.string.dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
				}
				return true;
			}
		});
	 /**
     * 监听ListView滚到最后
     */
        mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {					
			//滑动停止时
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
				//判断当前最后可见条数是否等于表面所有记录数,并且滑动停止时
				itemsLoadIndex = mContactAdapter.getCount();
				// With no items there is no page to continue from.
				if(itemsLoadIndex == 0) {
					return;
				}
				// visibleLastIndex counts the header row too.
				if(visibleLastIndex == itemsLoadIndex + mContactList.getHeaderViewsCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Pages hold 10 items, so the next page is items/10 + 1. Ten items give page 2
					// and 25 give page 3. Fewer than 10 give page 1, which InitTask already
					// loaded, so it returns.
					int page = itemsLoadIndex/10 + 1;
					if (page == 1) {
						return;
					}
					
					
					// mCurrentPageNo is set when a page task is created. For example, 20 items ask
					// for page 3; if that load brings the count only to 25, page is again 3 and
					// nothing is requested until the count reaches 30.
					if(mCurrentPageNo != 0 &&  mCurrentPageNo >= page) {
						return;
					}
					
					execLoadContactTask(page);
				}
			}
			//滑动时
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				//判断当前最后可见条数
				visibleLastIndex = firstVisibleItem+visibleItemCount;
			}
		});	

	}
	
	/**
	 * 初始化群组列表
	 */
	private void initGroups() {
		// Group rows have no header, so list positions match mGroupListItems.
		mGroupList = (ListView) findViewById(R.id.group_list);
		mGroupListItems = new ArrayList<GroupBean>();
		mGroupAdapter = new GroupAdapter(this, mGroupListItems);
		mGroupList.setAdapter(mGroupAdapter);
		mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				GroupBean bean = (GroupBean) adapterView.getItemAtPosition(position);
				if(bean != null) {
					Intent intent = new Intent(LocalActivity.this, GroupMemberListActivity.class);
					// GroupMemberListActivity gets the group's index, name and member count.
					intent.putExtra("group_id", bean.getIndex());
					intent.putExtra("group_name", bean.getName());
					intent.putExtra("group_num", bean.getGroupNum());
					startActivity(intent);
				}
			}
		});
		
		mGroupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				final GroupBean bean = (GroupBean) adapterView.getItemAtPosition(position);
				if(bean != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(LocalActivity.this);
					alert.setTitle(getString(R.string.delete)+"!");
					alert.setCancelable(true);
					alert.setIcon(R.drawable.icon);
					alert.setMessage(getString(R.string.delete_group));
					alert.setPositiveButton(getText(R.string.dialog_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes by the group's _id. The caller_is_syncadapter parameter asks
							// the contacts provider to remove the row instead of only marking it
							// deleted. The bean is then dropped locally without reloading.
							getContentResolver().delete(Uri.parse(ContactsContract.Groups.CONTENT_URI+ "?caller_is_syncadapter=true"), "_id="+bean.getIndex(), null);
							mGroupListItems.remove(bean);
							mGroupAdapter.notifyDataSetChanged();
						}
					});

					alert.setNegativeButton(getText(R.string.dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
				}
				return true;
			}
		});
	}
	
	/**
	 * 显示联系人tab
	 */
	private void showContacts() {
		// Each call starts InitTask, so coming back to this tab refreshes page 1.
		mTabContact.setBackgroundResource(R.drawable.contact_pressed);
		mContactList.setVisibility(View.VISIBLE);	
		showIfContact();
		execInitTask();
	}
	
	/**
	 * 隐藏联系人
	 */
	private void hideContacts() {
		mTabContact.setBackgroundResource(R.drawable.contact_normal);
		mContactList.setVisibility(View.GONE);
	}
	
	/**
	 * 显示群组tab
	 */
	private void showGroups() {
		mTabGroup.setBackgroundResource(R.drawable.group_pressed);
		mBtnGroupAdd.setVisibility(View.VISIBLE);
		mGroupList.setVisibility(View.VISIBLE);
		hideIfGroup();
		// The empty image belongs to the contact tab, so it is hidden here whatever the contact
		// count.
		execLoadGroupTask();
		mEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * 隐藏群组
	 */
	private void hideGroups() {
		mTabGroup.setBackgroundResource(R.drawable.group_normal);
		// INVISIBLE keeps the add button's space in the layout, while the list is removed with
		// GONE.
		mBtnGroupAdd.setVisibility(View.INVISIBLE);
		mGroupList.setVisibility(View.GONE);
	}

	public void isShowEmpty(){
		// getCount covers the adapter's items only, not the header row.
		if(mContactAdapter.getCount() == 0){
			hint.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		}else{
			hint.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}
	
	 /**
	  * Marks each bean from hasRecord, whose result is read by the same index as beanList, so it
	  * must have at least beanList.size() entries.
	  */
	 protected void hasDownLoad(List<CloudContactFileBean> beanList){
		  // Ids are gathered in list order so that flag[i] lines up with bean i, and a single
		  // hasRecord call covers the whole page.
		  String[] fileIds = new String[beanList.size()];
		  int i=0;
		  for (CloudContactFileBean cloudContactFileBean : beanList) {
			  fileIds[i] =  cloudContactFileBean.getFileId();
			  i++;
		  }
		  
		  CloudContactDao cloudDao = new CloudContactDao(this);
		  boolean[] flag = cloudDao.hasRecord(fileIds);
		  i=0;
		  for (CloudContactFileBean cloudFileBean : beanList) {
			  cloudFileBean.setHasDownloaded(flag[i]);
			  i++;
		  }
		}

	
	/**
	 * 执行初始化加载
	 */
	private void execInitTask() {
		// An AsyncTask can execute only once, so a fresh one is made each time. A call made while
		// one is RUNNING is dropped, not queued; the same holds for the two exec methods below.
		if(mInitTask == null || mInitTask.getStatus() != AsyncTask.Status.RUNNING) {
			mInitTask = new InitTask();
			mInitTask.execute();
		}
	}
	
	/**
	 * 执行联系人数据加载
	 * @param pageNo 页码 
	 */
	private void execLoadContactTask(int pageNo) {
		// The task's constructor records pageNo in mCurrentPageNo only when the guard lets a new
		// task through.
		if(mLoadCloudContactsFromDBTask == null || mLoadCloudContactsFromDBTask.getStatus() != AsyncTask.Status.RUNNING) {
			mLoadCloudContactsFromDBTask = new LoadCloudContactsFromDBTask(pageNo);
			mLoadCloudContactsFromDBTask.execute();
		}
	}
	
	/**
	 * 执行群组数据加载
	 */
	private void execLoadGroupTask() {
		if(mLoadGroupsFromDBTask == null || mLoadGroupsFromDBTask.getStatus() != AsyncTask.Status.RUNNING) {
			mLoadGroupsFromDBTask = new LoadGroupsFromDBTask();
			mLoadGroupsFromDBTask.execute();
		}
	}
	
	
	/**
	 * 初始化显示信息	
	 *
	 */
	class InitShowMessageTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... params) {
			// showMessage fetches the cloud file list here, off the UI thread; onPostExecute then
			// acts on its code on the UI thread.
			return showMessage();
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Results 1, 2 and 3 show the dialog; 0 and -1 show nothing.
			if(result> 0){
				showMessageDialog();
			}else if(result == -2){
				// -2 means showMessage found no network connection.
				Toast.makeText(LocalActivity.this, getText(R.string.no_inter), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 初始化下载数据	
	 *
	 */
	private class InitTask extends AsyncTask<Void, Void, Void>{
		/**
		 * size is the phone's contact count, and localDownloadSize is how many files page 1
		 * returned.
		 */
		private int size;
		private int localDownloadSize;
		private List<CloudContactFileBean> list;
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spinner 100 opens only when the start-up spinner 300 is not already showing.
            if(mProgressDialogOne == null || !mProgressDialogOne.isShowing()){
            	showDialog(100);          
            }
    	}

		@Override
		protected Void doInBackground(Void... unused) {
			size = ContactManager.getAllPhoneContacts(LocalActivity.this).size();
			CloudContactFileDao cloudContact = new CloudContactFileDao(LocalActivity.this);
			// Loads page 1 of the local cloud file list; LoadCloudContactsFromDBTask runs the same
			// query for later pages.
			list = cloudContact.getInitDownCloudContactList("isLocal",1);
			if(list!=null&&list.size()>0){
				hasDownLoad(list);
			}
			localDownloadSize = list.size();
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null or empty first page leaves the current list as it is; a non-empty one
			// replaces it. The adapter's list is changed here, on the UI thread.
			if(list!=null&&list.size()>0){
				mContactListItems.clear();
				for (CloudContactFileBean cloudContactFileBean : list) {
					mContactListItems.add(cloudContactFileBean);
				}
			}
			introduction.setText(""+size+LocalActivity.this.getResources().getString(R.string.member2));
			title.setText(LocalActivity.this.getResources().getString(R.string.localtitle));
			mContactAdapter.notifyDataSetChanged();
			isShowEmpty();
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			//如果进度条对话框是显示着的，就关闭掉 
			if(mProgressDialogOne != null && mProgressDialogOne.isShowing()){
				// Closes whichever spinner is up. dismissDialog keeps the managed dialog so the
				// next showDialog can reuse it.
				dismissDialog(300);
			}
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				dismissDialog(100);
			}
			SharedPreferences.Editor e = settings.edit();
			// Puts the cancel flag back and clears loadLocalContacts to mark that the contact
			// reload is done.
			e.putBoolean("cancelProgress100Dialog", true);
			e.commit();	 
			SharedPreferences.Editor e2 = settings.edit();
			e2.putBoolean("loadLocalContacts", false);
			e2.commit();
			// The hint follows page 1's size, not the adapter count that isShowEmpty used just
			// before.
			if(localDownloadSize !=0 ){
				hint.setVisibility(View.VISIBLE);
				}else{
				hint.setVisibility(View.GONE);
				}
		}
		
	}
	
	/**
	 * 下拉加载列表	
	 *
	 */
	private class LoadCloudContactsFromDBTask extends AsyncTask<Void, Void, Void>{
		private int initPage = 1;
		private List<CloudContactFileBean> list;
		public LoadCloudContactsFromDBTask(int page) {
			initPage = page;
			// Set now, before the load finishes, so that the scroll listener will not ask for this
			// page again while it is loading.
			mCurrentPageNo = page;
		}

		@Override
		protected Void doInBackground(Void... params) {
			CloudContactFileDao cloudContact = new CloudContactFileDao(LocalActivity.this);
			list = cloudContact.getInitDownCloudContactList("isLocal",initPage);		
			if(list!=null&&list.size()>0){
				hasDownLoad(list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter's list is changed here, on the UI thread.
			if(list!=null&&list.size()>0){
				// A bean is appended only if no current item has the same fileId, so overlap with
				// InitTask's page 1 or earlier pages adds no duplicates. Each appended bean gets
				// flag "1". The check costs list length times page length.
				for (CloudContactFileBean cloudContactFileBean : list) {
					boolean addFlag = true;
					for (CloudContactFileBean contactBean : mContactListItems) {
						if(cloudContactFileBean.getFileId().equals(contactBean.getFileId())){
							addFlag = false;
						}
					}
					if(addFlag){
						cloudContactFileBean.setFlag("1");
						mContactListItems.add(cloudContactFileBean);
					}
				}
			}
			// itemsLoadIndex still holds the count from before this page, so with more than 10
			// items the list moves back to the end of the earlier rows. For example, 20 gives
			// selection 19.
			if(itemsLoadIndex>10){
				mContactList.setSelection(itemsLoadIndex-1);
			}
			mContactAdapter.notifyDataSetChanged();
			isShowEmpty();
		}
		
	}
	
	/**
	 * Reloads the phone's contact groups. Unlike InitTask, it shows spinner 100 without checking
	 * spinner 300.
	 */
	private class LoadGroupsFromDBTask extends AsyncTask<Void, Void, Void>{
		private List<GroupBean> tempList;
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(100);
    	}
		@Override
		protected Void doInBackground(Void... params) {
			tempList = GroupManager.getGroups(LocalActivity.this);
			// Logs each group's index, name and member count.
			for(GroupBean b : tempList){
				Log.d(TAG,"本地 群组："+b.getIndex()+","+b.getName()+",群组人数："+b.getGroupNum());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Replaces the whole list, so groups added or deleted elsewhere appear on the next
			// reload.
			mGroupListItems.clear();
			mGroupListItems.addAll(tempList);
			mGroupAdapter.notifyDataSetChanged();
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			//如果进度条对话框是显示着的，就关闭掉 
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				dismissDialog(100);
			}
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("cancelProgress100Dialog", true);
			e.commit();	 
			SharedPreferences.Editor e2 = settings.edit();
			// Marks the group reload done; the receiver and onResume set loadLocalGroup to true.
			e2.putBoolean("loadLocalGroup", false);
			e2.commit();
		}
		
	}
	
	/**
	 * Handles the broadcasts registered in onCreate. refeshLocalContact reloads contacts now and
	 * leaves localCountAdd set for the next onResume. refresh_group_list reloads groups now and
	 * sets localCountAdd, so contacts reload when the screen next resumes with the contact tab
	 * visible. execInitTask only starts InitTask.
	 */
	private BroadcastReceiver mReciver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("refeshLocalContact")) {
				SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("localCountAdd", true);
				e.putBoolean("loadLocalContacts", true);
				e.commit();
				execInitTask();
			}else if(action.equals("refresh_group_list")){
				Log.d(TAG, "refresh group list");
				SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("loadLocalGroup", true);
				e.putBoolean("localCountAdd", true);
				e.putBoolean("loadLocalContacts", true);
				e.commit();
				execLoadGroupTask();
			}else if(action.equals("execInitTask")){
				execInitTask();
			}
		}};
}
