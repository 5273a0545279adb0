/*
 * Shows the shared cloud contact files in a paged list and lets the user search them, open one, or
 * download its contacts. LoadCloudContactsTask fetches the file list from the network and merges
 * it into the local file table. dynamicLoadCloudNewContactsFromDBTask then reads pages of
 * downloaded-type entries from that table into the static shareCloudList that backs the adapter. A
 * search swaps the adapter onto mySearchList, and searchTemp decides which of the two lists a row
 * position indexes. The tasks and dialogs coordinate through boolean and string flags in the
 * "CLOUD_CONTACT" preferences, so a flag written in one place changes what a later callback
 * dismisses or starts.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.CloudContactsAdapter;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the refresh image and as the item click listener for the list.
 */
public class CloudActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = CloudActivity.class.getSimpleName();
	private static final int DIA_DOWNLOAD_CONTA = 1;
	private static final int DIA_REFRESH_CONTA = 2;
	private static final int DIA_DOWN_CONTA_TIP = 3;
	private static final int DIA_ONLINE_CHECK_LOADING_DATA = 4;
	private ImageView refreshContac;
	/**
	 * Set to the adapter count plus one on every scroll-state change, so it counts the footer row
	 * as well. The loaded-page handler also reads it to restore the scroll position.
	 */
	private static int itemsLoadIndex_Cloud;
	/**
	 * Updated in onScroll as first visible index plus visible count, which is one past the last
	 * visible row.
	 */
	private static int visibleLastIndex_Cloud = 0;
	/**
	 * Backing list for the normal, non-search view. It is static, so its contents outlive this
	 * activity instance until refreshList or the broadcast receiver clears it.
	 */
	private static List<CloudContactFileBean> shareCloudList = new ArrayList<CloudContactFileBean>();
	
	/**
	 * Replaced, not refilled, by searchContact. While searchTemp is non-empty, row positions from
	 * clicks index into this list.
	 */
	private static List<CloudContactFileBean> mySearchList = new ArrayList<CloudContactFileBean>();
	
	/**
	 * A non-empty value puts both click paths into search mode.
	 */
	private static String searchTemp = "";
	/**
	 * Set true when a search reaches the network; it is not cleared anywhere in this class.
	 */
	public static boolean cloudSearchContact = false;
	private ListView mListView;
	private CloudContactsAdapter mAdapter;
	private ProgressDialog digDownload;
	private ProgressDialog digRefresh;
	private ProgressDialog digLoadData;

	
	private Button cancelButton;
	private Button searchButton;
	private EditText search;
	
	private ImageView empty;
	
	/**
	 * Last page number handed to the DB paging task, whose constructor assigns it. It is 0 after a
	 * refresh. The scroll listener offers more rows only while this is 0 or below the computed
	 * page.
	 */
	private int count_Cloud = 0;
	private LinearLayout vMore;
	private LinearLayout footer;

	/**
	 * Page that a footer click loads. showFooter sets it, and refreshList puts it back to 0.
	 */
	private int sharePage = 2;

	/**
	 * While true, an empty DB page makes the paging task fall back to a network reload. The first
	 * scroll that reaches the end of the list sets it to false.
	 */
	private boolean isLoadCloud = true;
	
	private CloudContactFileBean currentBean;
	private AlertDialog.Builder diaDownContFileTip;
	/**
	 * True only when the download task showed its progress dialog. On success it makes the task
	 * drop the file from shareCloudList and broadcast a local-contacts refresh.
	 */
	private boolean isSendBroadcast = false;
	DownLoadContactsTask mDownLoadContactsTask = null;
	
	private static boolean isScroll = true;//控制搜索之后上拉刷新问题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_cloud);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("refreshListView");

		// A "refreshListView" broadcast clears the list and reloads it from the network; see the
		// receiver at the end of this class.
		registerReceiver(new MyCloudContactNewBroadcastReciver(), intentFilter);
		
		empty = (ImageView) findViewById(R.id.empty);
		mListView = (ListView) findViewById(R.id.cloud_list_new);
		mAdapter = new CloudContactsAdapter(this, shareCloudList, new CloudContactsAdapter.OnClickCallback() {
			@Override
			public void onLookClik(int pos) {
				
			}

			@Override
			public void onDownloadClik(int pos) {
				// The position indexes mySearchList while a query is set and shareCloudList
				// otherwise. isHasDownload is taken only from a search result, so for the normal
				// list it stays false and the detail screen branch runs.
				CloudContactFileBean fileBean = new CloudContactFileBean();
				boolean isHasDownload = false;
				if(searchTemp.length()>0) {
					fileBean = mySearchList.get(pos);
					isHasDownload = fileBean.isHasDownloaded();
				} else {
					fileBean = shareCloudList.get(pos); 
				}
				
				if(HttpUtil.isNetWorkConnected(CloudActivity.this)) {
					if(isHasDownload) {
						Intent intent = new Intent(CloudActivity.this, CloudContactsListActivity.class);
						intent.putExtra("fileId", fileBean.getFileId());
						intent.putExtra("fileName", fileBean.getName());
						intent.putExtra("ownerMobile", fileBean.getOwnerMobile());
						CloudActivity.this.startActivity(intent);
					} else {
						List<CloudContactFileBean> contactDetailList = ContactManager.getCloudContactFileDetail(CloudActivity.this, fileBean.getFileId());
						// A null or empty result is skipped. The first entry of the list is the one
						// shown.
						if(contactDetailList!=null && contactDetailList.size()>0) {
							CloudContactFileBean contactDetail = contactDetailList.get(0);
							Intent intent = new Intent(CloudActivity.this, CloudContactNewDetailActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("cards", contactDetail.getCards()); 
							bundle.putString("desc", contactDetail.getDesc());
							bundle.putString("fileId", contactDetail.getFileId()); 
							bundle.putString("modeify_time", contactDetail.getLastModifyTime());
							bundle.putString("name",contactDetail.getName()); 
							bundle.putString("owner", contactDetail.getOwner());
							bundle.putString("ownerMobile", contactDetail.getOwnerMobile()); 
							bundle.putString("property", contactDetail.getProperty());
							bundle.putString("shareType", contactDetail.getShareType()); 
							bundle.putString("down_count",contactDetail.getDownloadNum()); 
							bundle.putString("file_size",contactDetail.getFileSize()); 
							bundle.putString("create_time",contactDetail.getCreateTime());
							bundle.putString("share_count",contactDetail.getShareCount()); 
							intent.putExtras(bundle);
							CloudActivity.this.startActivity(intent);
						}
					}
				} else {
					Toast.makeText(CloudActivity.this, getText(R.string.no_inter), Toast.LENGTH_SHORT).show();
				}
			}
		},true);
		
		// Inflated without a parent and kept hidden until the list needs it. onItemClick compares
		// the clicked view's tag with "footer" to tell a footer click from a file row.
		vMore = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cloud_listview_bottom, null);
		vMore.setVisibility(View.GONE);

		footer = (LinearLayout) vMore.findViewById(R.id.cloud_more);
		footer.setTag("footer");
		mListView.addFooterView(vMore);
		mListView.setAdapter(mAdapter);
		
		footer.setVisibility(View.VISIBLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Worked example: with 20 adapter rows, itemsLoadIndex_Cloud is 21. When the
				// footer row is the last visible one, visibleLastIndex_Cloud is also 21, and on
				// idle page = 21/10 + 1 = 3. If count_Cloud is 0, 1 or 2, the footer appears with
				// sharePage 3.
				itemsLoadIndex_Cloud = mAdapter.getCount() + 1;
				if(itemsLoadIndex_Cloud!=0) {
					if (visibleLastIndex_Cloud == itemsLoadIndex_Cloud && scrollState == SCROLL_STATE_IDLE) {
						int page = (itemsLoadIndex_Cloud / 10) + 1;
						if (count_Cloud == 0 || count_Cloud < page) {
							// isScroll is false while search results are shown, so scrolling them
							// does not offer another page of the shared list.
							if(isScroll) {
								isLoadCloud = false;
								CloudActivity.this.showFooter(page);
							}
						}
					}
				}
				
				// The footer is hidden whenever the scroll state changes while offline, even if it
				// was just shown above.
				boolean isNetWorkConnected = HttpUtil.isNetWorkConnected(CloudActivity.this);
				if (!isNetWorkConnected) {
					footer.setVisibility(View.GONE);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				visibleLastIndex_Cloud = firstVisibleItem + visibleItemCount;
			}
		});
		search = (EditText) findViewById(R.id.edt_search_cloud_new);
		searchButton = (Button) findViewById(R.id.cloud_search_button);
		cancelButton = (Button) findViewById(R.id.cloud_cancel_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty query runs the search and hides the footer. An empty one puts the
				// adapter back on the shared list with titles and re-enables paging.
				searchTemp = search.getText().toString();
				if (searchTemp.length() > 0) {
					CloudActivity.this.searchContact();
					mAdapter.setisShowTitle(false);
					mAdapter.setSeach(true);
					footer.setVisibility(View.GONE);
					// When the search found nothing, the search button is swapped for the cancel
					// button so the user can clear the query.
					if(mySearchList.size() <= 0) {
						searchButton.setVisibility(View.GONE);
						cancelButton.setVisibility(View.VISIBLE);
					}
				} else {
					isScroll = true;
					mAdapter.setData(shareCloudList);
					mAdapter.setisShowTitle(true);
					mAdapter.setSeach(false);
					mAdapter.notifyDataSetChanged();
				}
				CloudActivity.this.isShowEmpty();
			}
		});
		
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing the text below also fires afterTextChanged with an empty string, which
				// restores the adapter mode and button visibility. The shared list is re-bound
				// here only when online.
				boolean isNetWorkConnected = HttpUtil.isNetWorkConnected(CloudActivity.this);
				if (isNetWorkConnected) {
					mAdapter.setData(shareCloudList);
					mAdapter.notifyDataSetChanged();
					if(shareCloudList.size()>0) {
						empty.setVisibility(View.GONE);
					}
				}
				search.setText("");
				cancelButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
			}
		});
		search.setOnClickListener(this);
		search.addTextChangedListener(textWatcher);
		
		refreshContac = (ImageView) findViewById(R.id.igw_refresh_contact_new);
		refreshContac.setOnClickListener(this);
		
		new LoadCloudContactsTask().execute();
		// When MainActivity.guest is 0, the stored "MOBILE_NUM" and "passwd" preference values are
		// blanked.
		if(MainActivity.guest == 0) {
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			e.putString("MOBILE_NUM", "");
			e.putString("passwd", "");
			e.commit();
		}
		refreshList();
	}

	/**
	 * Records the page so that a later footer click in onItemClick loads that page.
	 */
	private void showFooter(int num) {
		footer.setVisibility(View.VISIBLE);
		sharePage = num;
	}


	private void resetFooter() {
		footer.setVisibility(View.GONE);
	}
	
	/**
	 * Relies on hasRecord returning one flag per file id, in the same order as fileIds.
	 */
	protected void hasDownLoad(List<CloudContactFileBean> beanList) {
		// Collects the file ids in list order and gets one flag per id. Each flag is then written
		// back to the bean at the same index. An empty list gives an empty array and changes
		// nothing.
		String fileIds[] = new String[beanList.size()];
		int i = 0;
		for(CloudContactFileBean bean:beanList) {
			fileIds[i] = bean.getFileId();
			i++;
		}
		CloudContactDao mContactDao = new CloudContactDao(CloudActivity.this);
		boolean flag[] = mContactDao.hasRecord(fileIds);
		
		i = 0;
		for(CloudContactFileBean bean:beanList) {
			bean.setHasDownloaded(flag[i]);
			i++;
			
		}
	}
	
	private void searchContact() {
		// Clearing first means that when offline the adapter is given an empty list, because the
		// network branch is skipped.
		mySearchList.clear();
		boolean isNetWorkConnected = HttpUtil.isNetWorkConnected(this);
		if(isNetWorkConnected) {
			CloudActivity.cloudSearchContact = true;
			mySearchList = ContactManager.getAllCloudContactFileList(CloudActivity.this,searchTemp);
			if(mySearchList!=null&&mySearchList.size()>0) {
				isScroll = false;
				// Files owned by MainActivity.mobileNum are dropped when guest is 0. If that would
				// leave nothing, the unfiltered results stay. For example, three results all owned
				// by that number are all kept.
				if(MainActivity.guest == 0 && !MainActivity.mobileNum.equals("")) {
					List<CloudContactFileBean> guestBean = new ArrayList<CloudContactFileBean>();
					for(CloudContactFileBean bean:mySearchList) {
						if(!MainActivity.mobileNum.equals(bean.getOwnerMobile()))
							guestBean.add(bean);
					}
					if(guestBean.size()>0)
					mySearchList = guestBean;
				}
				// Download flags are set only on the list the adapter will show, after any
				// filtering.
				hasDownLoad(mySearchList);
			}else {
				Toast.makeText(CloudActivity.this, getText(R.string.cloud_no_find), Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(CloudActivity.this, getText(R.string.no_inter), Toast.LENGTH_SHORT).show();
		}
		mAdapter.setData(mySearchList);
		mAdapter.notifyDataSetChanged();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only an empty query acts here, restoring the shared list and paging. A non-empty
			// query waits for the search button.
			searchTemp = s.toString();
			if (searchTemp.length() <= 0) {
				isScroll = true;
				searchButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				mAdapter.setData(shareCloudList);
				mAdapter.setisShowTitle(true);
				mAdapter.setSeach(false);
				mAdapter.notifyDataSetChanged();
			}
			CloudActivity.this.isShowEmpty();
		}

	};

	/**
	 * Resets the list, page and count, then starts a network load only when "cloudExecute" is
	 * true. LoadCloudContactsTask holds that flag false while an online load runs, so this never
	 * starts a second concurrent load.
	 */
	public void refreshList() {
		boolean isNetWorkConnected = HttpUtil.isNetWorkConnected(CloudActivity.this);
		if (isNetWorkConnected) {
			// Setting the text to null fires the text watcher, which also returns the adapter to
			// the shared list.
			search.setText(null);
			shareCloudList.clear();
			sharePage = 0;
			count_Cloud = 0;
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			boolean cloudExecute = settings.getBoolean("cloudExecute", true);
			if(cloudExecute) {
				SharedPreferences.Editor e = settings.edit();
				// Ensures the load's onPostExecute dismisses the refresh dialog.
				e.putBoolean("cancelRefreshDialog", true);
				e.commit();
				new LoadCloudContactsTask().execute();
			}
		} else {
			footer.setVisibility(View.GONE);//如果没有打开网络，就去除底部界面
			empty.setVisibility(View.VISIBLE);
			Toast.makeText(this, getText(R.string.no_inter), Toast.LENGTH_SHORT).show();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.igw_refresh_contact_new:
			refreshList();// 重置界面状态
			break;
		default:
			break;
		}
	}

	/**
	 * Files whose contacts are already stored locally open straight away. Otherwise a loading
	 * dialog is shown and the contacts are downloaded first. The "doNotShowDownloadDialog" value
	 * written here makes that download skip its own progress dialog and open the list when it
	 * finishes.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i("view.getTag()",""+view.getTag());
		if (parent.getId() == R.id.cloud_list_new) {
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("cancelRefreshDialog", true);// 页面点击之后取消刷新，以及底部动态加载下一页
			e.putBoolean("doNotShowDownloadDialog", false);//不显示是否加到本地通讯录
			e.putBoolean("isCloudOnlineView", true);
			e.commit();
			List<CloudContactorBean> beanList = new ArrayList<CloudContactorBean>();
			if(searchTemp.length()>0) {
				// Exceptions in the search branch, including a position past the end of
				// mySearchList, are swallowed, so the click does nothing.
				try{
					currentBean = mySearchList.get(position);
					if(currentBean!=null) {
						CloudContactDao mContactDao = new CloudContactDao(CloudActivity.this);
						beanList = mContactDao.getCloudContactList(currentBean.getFileId());
						if(beanList.size()==0) {
							CloudActivity.this.showDialog(DIA_ONLINE_CHECK_LOADING_DATA);
							startDownloadTask();
						}else {
							showOnlineList();
						}
					}
				}catch (Exception ex) {

				}
			} else {
				if (view.getTag().equals("footer")) {//点击底部刷新按钮
					SharedPreferences settings1 = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
					SharedPreferences.Editor e1 = settings1.edit();
					// A one-shot false flag that tells the paging task to keep the current scroll
					// position instead of jumping to the top.
					e1.putBoolean("isShowSelectionTo0", false);
					e1.commit();
					new dynamicLoadCloudNewContactsFromDBTask(sharePage).execute();
				} else {//点击分享文件夹名称
					currentBean = shareCloudList.get(position);
					if(currentBean!=null) {
						CloudContactDao mContactDao = new CloudContactDao(CloudActivity.this);
						beanList = mContactDao.getCloudContactList(currentBean.getFileId());
						Log.d(TAG, "beanList.size()="+beanList.size()+",currentBean.getFileId()="+currentBean.getFileId());
						if(beanList.size()==0) {
							if (digLoadData != null && digLoadData.isShowing()) {
								digLoadData.dismiss();
							}
							CloudActivity.this.showDialog(DIA_ONLINE_CHECK_LOADING_DATA);
							startDownloadTask();
						} else {
							showOnlineList();
						}
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		
		switch (id) {
		case DIA_DOWNLOAD_CONTA:
			digDownload = new ProgressDialog(CloudActivity.this);
			digDownload.setMessage(getText(R.string.cloud_downing));
			digDownload.setCancelable(true);
			digDownload.show();
			// Set true only when the dialog is first created; after that, the download task's
			// onPostExecute sets it back to true.
			e.putBoolean("cancelDownloadDialog", true);
			e.commit();
			
			// 监听Dialog取消事件
			digDownload.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(CloudActivity.this.getApplicationContext(), R.string.dialog_download_backstage, Toast.LENGTH_SHORT).show();
					SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("cancelDownloadDialog", false);
					e.commit();
				}
			});
			
			return digDownload;
		case DIA_REFRESH_CONTA:
			digRefresh = new ProgressDialog(CloudActivity.this);
			digRefresh.setMessage(getText(R.string.cloud_ref));
			digRefresh.setCancelable(true);
			digRefresh.show();
			Log.d(TAG,"DIA_REFRESH_CONTA cloud_ref");
			e.putBoolean("cancelRefreshDialog", true);
			e.commit();
			
			// 监听Dialog取消事件
			digRefresh.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("cancelRefreshDialog", false);
					e.commit();
				}
			});
			
			return digRefresh;
		case DIA_DOWN_CONTA_TIP:
			diaDownContFileTip = new AlertDialog.Builder(CloudActivity.this);
			diaDownContFileTip.setTitle(getText(R.string.dialog_title));
			diaDownContFileTip.setMessage(getText(R.string.cloud_select));
			diaDownContFileTip.setPositiveButton(getText(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The "yes" choice downloads currentBean, so currentBean must be set before
					// this dialog is shown.
					currentBean.setDownFlag(1);
					mDownLoadContactsTask = new DownLoadContactsTask(currentBean);
					mDownLoadContactsTask.execute();
				}
			});
			diaDownContFileTip.setNegativeButton(getText(R.string.dialog_no), null);
			diaDownContFileTip.create();
			return diaDownContFileTip.show();
		case DIA_ONLINE_CHECK_LOADING_DATA:
			digLoadData = new ProgressDialog(CloudActivity.this);
			digLoadData.setMessage(getText(R.string.cloud_ref));
			digLoadData.setCancelable(true);
			Log.d(TAG,"DIA_ONLINE_CHECK_LOADING_DATA cloud_ref");
			// 监听Dialog取消事件
			digLoadData.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("cancelRefreshDialog", false);
					e.commit();
				}
			});
			digLoadData.show();
			return digLoadData;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Needs currentBean to be set; both callers in onItemClick assign it first.
	 */
	public void startDownloadTask() {
		Log.d(TAG, "启动下载任务");
		currentBean.setDownFlag(1);
		mDownLoadContactsTask = new DownLoadContactsTask(currentBean);
		mDownLoadContactsTask.execute();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Only the most recent download task is cancelled; load and paging tasks keep running.
		super.onDestroy();
		if(mDownLoadContactsTask!=null) {
			mDownLoadContactsTask.cancel(true);
		}
	}

	/**
	 * 网络请求最新的云端列表
	 */
	class LoadCloudContactsTask extends AsyncTask<Void, Void, List<CloudContactFileBean>> {
		/**
		 * Network state is read once, when the task is constructed, and not checked again in later
		 * steps.
		 */
		private boolean isNetWorkConnected = HttpUtil.isNetWorkConnected(CloudActivity.this);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isNetWorkConnected) {
				showDialog(DIA_REFRESH_CONTA);
				footer.setVisibility(View.GONE);
			}
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			if(isNetWorkConnected) {
				// Acts as a lock that refreshList checks before starting another load.
				// onPostExecute releases it on both paths.
				e.putBoolean("cloudExecute", false);//先不让其他地方刷新
			}else {
				e.putBoolean("cloudExecute", true);
			}
			e.commit();
		}

		private List<CloudContactFileBean> tempList;

		@Override
		protected List<CloudContactFileBean> doInBackground(Void... params) {
			if(isNetWorkConnected) {
				tempList = ContactManager.getCloudContactFileList(CloudActivity.this);
				if(tempList!=null) {
					// 对网络获取的云端联系人信息清空，重新加载当前新的列表
					CloudContactFileDao fileDao = new CloudContactFileDao(CloudActivity.this);
					// Existing entries of every kind are passed along with the new list so that
					// addToDB can merge them.
					List<CloudContactFileBean> allCloudList = fileDao.getInitDownCloudContactList("all", 2);
					fileDao.addToDB(tempList, allCloudList);
				} 
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<CloudContactFileBean> result) {
			super.onPostExecute(result);
			CloudContactFileDao fileDao = new CloudContactFileDao(CloudActivity.this);
			// The first DB page of downloaded-type files is read even when offline, but it is used
			// only on the online path.
			List<CloudContactFileBean> downTempList = fileDao.getInitDownCloudContactList("isDown", 1);
			if(isNetWorkConnected) {
				// Page 1 is loaded into the list only when the network returned files and the DB
				// page has entries. Otherwise the user gets a toast and the list stays as it was.
				if(tempList!=null&&tempList.size()>0) {
					if(downTempList!=null && downTempList.size()>0) {
						new dynamicLoadCloudNewContactsFromDBTask(1).execute();
					}else {
						Toast.makeText(CloudActivity.this, getText(R.string.cloud_down), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(CloudActivity.this, getText(R.string.cloud_no), Toast.LENGTH_SHORT).show();
				}
				
				SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
				boolean cancelRefreshDialog = settings.getBoolean("cancelRefreshDialog", true);
				// False only if the user cancelled the refresh dialog. The dialog is dismissed,
				// and the flag rearmed, only when it is still up.
				if(cancelRefreshDialog) {
					CloudActivity.this.dismissDialog(DIA_REFRESH_CONTA);
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("cancelRefreshDialog", true);// 页面点击之后取消刷新，以及底部动态加载下一页
					e.commit();
				}
			} else {
				Toast.makeText(CloudActivity.this, getText(R.string.no_inter), Toast.LENGTH_SHORT).show();
			}
			mAdapter.notifyDataSetChanged();
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("cloudExecute", true);
			e.commit();
		}
	}
	
	/**
	 * The adapter count here excludes the footer row, so the empty image appears whenever no file
	 * rows are bound.
	 */
	public void isShowEmpty() {
		if(mAdapter.getCount()==0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}
	
	/**
	 * Opens the contact list for currentBean and passes "isDownload" as "1".
	 */
	public void showOnlineList() {
		
		Intent intent = new Intent(this, CloudContactsListActivity.class);
		intent.putExtra("fileId", currentBean.getFileId());
		intent.putExtra("fileName", currentBean.getName());
		intent.putExtra("ownerMobile", currentBean.getOwnerMobile());
		intent.putExtra("isDownload", "1");
		startActivity(intent);
	}
	
	/**
	 * 后台任务获取云联系人列表
	 */
	public class DownLoadContactsTask extends AsyncTask<Void, Void, List<CloudContactorBean>> {
		/**
		 * Set to false when all three download slots are busy; nothing in this class reads it.
		 */
		private boolean full = true;
		private List<CloudContactorBean> tempList;
		private CloudContactFileBean bean;
		private boolean isNetWorkConnected;
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		
		public DownLoadContactsTask(CloudContactFileBean bean) {
			this.bean = bean;
			isNetWorkConnected = HttpUtil.isNetWorkConnected(CloudActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With "doNotShowDownloadDialog" false, as written by onItemClick, no progress dialog
			// is shown. "cancelDownloadDialog" is then set false so onPostExecute skips dismissing
			// it. The dialog-tip path leaves the flag at its default, so the progress dialog is
			// shown.
			if(isNetWorkConnected) {
				boolean doNotShowDownloadDialog = settings.getBoolean("doNotShowDownloadDialog", true);
				if(doNotShowDownloadDialog) {
					isSendBroadcast = true;
					CloudActivity.this.showDialog(DIA_DOWNLOAD_CONTA);
				} else {
					isSendBroadcast = false;
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("cancelDownloadDialog", false);
					e.putBoolean("doNotShowDownloadDialog", false);
					e.commit();
				}
			}
			Log.d(TAG, "准备下载");
		}

		@Override
		protected List<CloudContactorBean> doInBackground(Void... params) {
			Log.d(TAG, "下载中");
			// Three preference slots track downloads: "-1" empty, "1" finished, anything else the
			// file id of a download in progress. The first free slot takes this file. With all
			// three busy, full is set false and the download still goes ahead. The toast is shown
			// on the UI thread, since this runs on a worker thread.
			String download_one = settings.getString("download_one", "-1");
			String download_two = settings.getString("download_two", "-1");
			String download_three = settings.getString("download_three", "-1");
			
			SharedPreferences.Editor e = settings.edit();
			if("-1".equals(download_one) || "1".equals(download_one)) {
				e.putString("download_one", bean.getFileId());
			}else if("-1".equals(download_two) || "1".equals(download_two)) {
				e.putString("download_two", bean.getFileId());
			}else if("-1".equals(download_three) || "1".equals(download_three)) {
				e.putString("download_three", bean.getFileId());
			}else {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(CloudActivity.this, "请稍后...", Toast.LENGTH_SHORT).show();
					}
				});
				full = false;
			}
			e.commit();
			
			if(isNetWorkConnected) {
				Log.d(TAG, "down start："+System.currentTimeMillis());
				CloudContactFileDao fileDao = new CloudContactFileDao(CloudActivity.this);
				// The file record is stored before the contacts are fetched.
				fileDao.addOneToDB(bean, "-1");
				tempList = ContactManager.getCloudContactList(CloudActivity.this, bean.getFileId());
				Log.d(TAG, "down end："+System.currentTimeMillis());
				if (tempList != null) {
					Log.d(TAG, "insert start："+System.currentTimeMillis());
					
					CloudContactDao mContactDao = new CloudContactDao(CloudActivity.this);
					// Contacts are inserted only when none are stored yet for this task's file, so a
					// repeated download adds no second copy.
					List<CloudContactorBean> beanList = mContactDao.getCloudContactList(bean.getFileId());
					if(beanList.size()==0) {
						new CloudContactDao(CloudActivity.this).addToDB(tempList, bean.getFileId());
					}
				Log.d(TAG, "insert end："+System.currentTimeMillis());
				} 
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<CloudContactorBean> result) {
			if (tempList != null && tempList.size() > 0) {
					bean.setHasDownloaded(true);
					
					// Frees the slot that holds this file id by setting it to "1". For example,
					// slots ("42", "-1", "-1") for file 42 become ("1", "-1", "-1"). A failed or
					// empty download leaves its slot holding the id.
					String download_one_f = settings.getString("download_one", "-1");
					String download_two_f = settings.getString("download_two", "-1");
					String download_three_f = settings.getString("download_three", "-1");
					
					SharedPreferences.Editor e = settings.edit();
					if(bean.getFileId().equals(download_one_f)) {
						e.putString("download_one", "1");
					} else if(bean.getFileId().equals(download_two_f)) {
						e.putString("download_two", "1");
					} else if(bean.getFileId().equals(download_three_f)) {
						e.putString("download_three", "1");
					}
					e.commit();
			}
			
			boolean cancelDownloadDialog = settings.getBoolean("cancelDownloadDialog", true);
			if(cancelDownloadDialog) {
				CloudActivity.this.dismissDialog(DIA_DOWNLOAD_CONTA);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("cancelDownloadDialog", true);
				e.commit();
			}
			
			// Dismisses the loading dialog shown by onItemClick unless the user cancelled it.
			boolean cancelRefreshDialog = settings.getBoolean("cancelRefreshDialog", true);
			if(cancelRefreshDialog) {
				CloudActivity.this.dismissDialog(DIA_ONLINE_CHECK_LOADING_DATA);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("cancelRefreshDialog", true);// 页面点击之后取消刷新，以及底部动态加载下一页
				e.commit();
			}
			
			// A download whose contact list did not come back is told like a missing network.
			if(isNetWorkConnected && tempList != null) {
				isShowEmpty();
				if(isSendBroadcast) {
					// Removal uses the bean's equals, and this bean object is the one taken from
					// shareCloudList on the row-click path.
					shareCloudList.remove(bean);
					mAdapter.notifyDataSetChanged();
					Intent intent = new Intent();// 刷新手机通讯录
					intent.putExtra("contacts", "contacts");
					intent.setAction("refeshLocalContact");
					CloudActivity.this.sendBroadcast(intent);
				}
				
				Log.d(TAG, "count_Cloud:"+count_Cloud);
				// Reloads the last requested page from the DB, whose constructor also sets
				// count_Cloud again.
				new dynamicLoadCloudNewContactsFromDBTask(count_Cloud).execute();
				boolean doNotShowDownloadDialog = settings.getBoolean("doNotShowDownloadDialog", true);
				// When the progress dialog was shown, a completion notice is displayed. Otherwise
				// the flag is reset to false and the contact list opens straight away.
				if(doNotShowDownloadDialog) { 
					 CustomDialog.Builder builder = new CustomDialog.Builder(CloudActivity.this);
					          builder.setTitle(getText(R.string.dialog_title)+"").setMessage(getText(R.string.cloud_down_yes) + "")
					               .setNegativeButton(getText(R.string.dialog_yes) + "", new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) {
					                         dialog.dismiss();
					                    }
					               });
					          builder.create().show();
				} else {
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("doNotShowDownloadDialog", false);
					e.commit();
					CloudActivity.this.showOnlineList();
				}
			} else {
				Toast.makeText(CloudActivity.this, getText(R.string.no_inter), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 决定列表加载数目及加载的起始位置
	 * 
	 */
	class dynamicLoadCloudNewContactsFromDBTask extends AsyncTask<Void, Void, List<CloudContactFileBean>> {

		private List<CloudContactFileBean> tempList;
		/**
		 * Always overwritten by the constructor.
		 */
		private int initPage = 1;

		/**
		 * Runs on the calling thread, so count_Cloud changes as soon as the task is created,
		 * before any query runs.
		 */
		public dynamicLoadCloudNewContactsFromDBTask(int page) {
			this.initPage = page;
			count_Cloud = page;
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<CloudContactFileBean> doInBackground(Void... params) {
			if(isCancelled()) {
				return null;
			}else {
				CloudContactFileDao cloudContact = new CloudContactFileDao(CloudActivity.this);
				// Reads page initPage of downloaded-type entries, with the page size set by the
				// DAO.
				tempList = cloudContact.getInitDownCloudContactList("isDown", initPage);
				Log.d(TAG, "dynamicLoadCloudNewContactsFromDBTask tempList.size()="+tempList.size());
			}
			return tempList;
		}

		@Override
		protected void onPostExecute(List<CloudContactFileBean> result) {
			super.onPostExecute(result);
			// Rows are appended only when their file id is not already in shareCloudList. For
			// example, a page with A and B where A is present adds only B. The check is a nested
			// scan, so it costs page size times list size.
			if (result != null && result.size() != 0) {
				if(tempList!=null&&tempList.size()>0) {
					for (CloudContactFileBean bean : tempList) {
						boolean addFlag = true;
						for (CloudContactFileBean contactBean : shareCloudList) {
							if (bean.getFileId().equals(contactBean.getFileId())) {
								addFlag = false;
							}
						}
						if (addFlag) {
							shareCloudList.add(bean);
						}
					}
				}
				mAdapter.syncData();
				mAdapter.notifyDataSetChanged();
				CloudActivity.this.isShowEmpty();
				// This keeps the list near the row the user scrolled to. It takes effect only when
				// the selection flag below is false; otherwise setSelection(0) overrides it.
				if (itemsLoadIndex_Cloud > 10) {
					mListView.setSelection(itemsLoadIndex_Cloud - 1);
				}
			} else {
				// An empty page goes back to the network only while no scroll has reached the end
				// of the list.
				if (isLoadCloud) {
					new LoadCloudContactsTask().execute();
				}
			}
			
			footer.setVisibility(View.GONE);

			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			boolean cancelRefreshDialog = settings.getBoolean("cancelRefreshDialog", true);
			if(cancelRefreshDialog) {
				CloudActivity.this.dismissDialog(DIA_REFRESH_CONTA);
				SharedPreferences.Editor e = settings.edit();
				e.putBoolean("cancelRefreshDialog", true);// 页面点击之后取消刷新，以及底部动态加载下一页
				e.commit();
			}
			
			// The default true returns the list to the top. A footer click sets it false for a
			// single load, and it is turned back to true here.
			boolean isShowSelectionTo0 = settings.getBoolean("isShowSelectionTo0", true);
			if(isShowSelectionTo0) {
				mListView.setSelection(0);
			} else {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isShowSelectionTo0", true);
				editor.commit();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if(isCancelled()) {
				
			}
		}

	}

	/**
	 * Unlike refreshList, this clears the list and starts a network load without checking
	 * "cloudExecute" or the network. It also leaves sharePage unchanged.
	 */
	class MyCloudContactNewBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refreshListView")) {
				search.setText(null);
				shareCloudList.clear();

				count_Cloud = 0;
				new LoadCloudContactsTask().execute();
			}
		}
	}
}
