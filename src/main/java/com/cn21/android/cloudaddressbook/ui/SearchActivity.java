/*
 * Runs a contact search screen. Before any search it lists recent people from RecentPeopleDao. The
 * local search button stores the typed text in searchKey and starts SearchTask, which turns phone
 * contacts and, for non-guest users, cloud contacts from the local database into SearchBean rows.
 * After that the online button starts SearchInter, which sends the same key to
 * SeachManager.searchCards and shows the card hits in a second list. Emptying the text box, or
 * placing a call from the recent list, calls editTextDataChange to bring back the recent-people
 * view.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.CloudSearchAdapter;
import com.cn21.android.cloudaddressbook.adapter.CloudSearchInterAdapter;
import com.cn21.android.cloudaddressbook.adapter.SearchRecentAdapter;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.SeachManager;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.dao.RecentPeopleDao;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.LocalContactorBean;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;
import com.cn21.android.cloudaddressbook.model.SeachInterBean;
import com.cn21.android.cloudaddressbook.model.SearchBean;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener {

	private TextView searching;
	private CloudSearchAdapter adapter;
	private CloudSearchInterAdapter interAdapter;
	private EditText ed;
	private ListView listview;
	private ListView interListview;
	private Context context;
	private ProgressDialog mProgressDialog;

	/**
	 * Static, so these values outlive one activity instance and are shared by every instance;
	 * searchKey is set only by the local search button and read by both background tasks.
	 */
	private static String searchKey;
	private static List<LocalContactorBean> phoneHits;
	private static List<CloudContactorBean> cloudHits;

	/**
	 * Rows are read by list position in onItemClick, so this list must stay in the same order as
	 * the rows the adapter shows.
	 */
	private List<SearchBean> searchBeanList = new ArrayList<SearchBean>();
	private List<SeachInterBean> searchInterBeanList = new ArrayList<SeachInterBean>();
	private List<RecentPeopleBean> recentBeanList = new ArrayList<RecentPeopleBean>();

	private TextView btnSearchLocal;
	private TextView btnSearchOnline;
	private TextView interText;
	private int guest;// 是否真实用户

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_search);
		context = this;
		MobclickAgent.onResume(context);
		initData();
		// These views are looked up in initData, so initData has to run before this line or the
		// fields are still null.
		recentBeanTitle.setVisibility(View.VISIBLE);
		if (recentBeanList.size() <= 0) {
			recentBeanNo.setVisibility(View.VISIBLE);
		}

	}

	private TextView recentBeanTitle;
	private LinearLayout recentBeanNo;
	private ListView recentListView;
	private SearchRecentAdapter recentAdapter;

	// 初始化UI组件
	public void initData() {
		// 搜索云通讯录
		interText = (TextView) findViewById(R.id.inter_seach_text);// 云通讯录搜索状况提示
		// The adapter starts out with the same list object as the field; SearchInter later
		// replaces the field and hands the new list over through setData.
		interAdapter = new CloudSearchInterAdapter(this, searchInterBeanList);
		interListview = (ListView) findViewById(R.id.search_inter_listview);// 云通讯录搜索结果集
		interListview.setAdapter(interAdapter);
		interListview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						// Indexes the field's current list, which SearchInter keeps in step with
						// the adapter; the "inter" extra is "1" here, while result rows in
						// onItemClick send "0".
						SeachInterBean sb = searchInterBeanList.get(position);
						if (null != sb) {
							Intent intentSearch = new Intent(context,
									CloudContactDetailActivity.class);
							intentSearch.putExtra("contactID", sb.getId());
							intentSearch.putExtra("fileId", sb.getFileId());
							intentSearch.putExtra("inter", "1");
							context.startActivity(intentSearch);
						}
					}
				});
		// 最近通话
		recentBeanTitle = (TextView) findViewById(R.id.recent_people_title);
		recentBeanNo = (LinearLayout) findViewById(R.id.recent_people_no_data);
		recentListView = (ListView) findViewById(R.id.recent_people_listview);
		RecentPeopleDao recentDB = new RecentPeopleDao(this);
		// The recent list is read once here and read again in editTextDataChange after each reset.
		recentBeanList = recentDB.getRecentPeopleBeanList();
		recentAdapter = new SearchRecentAdapter(this, recentBeanList);
		recentListView.setAdapter(recentAdapter);
		recentListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						callAgain(recentBeanList.get(position));
					}

				});

		// 搜索
		searching = (TextView) findViewById(R.id.search_searching);// 本地通讯录搜索中
		adapter = new CloudSearchAdapter(this);
		listview = (ListView) findViewById(R.id.search_listview);// 本地通讯录搜索结果集
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		ed = (EditText) findViewById(R.id.search_edit);// 输入查询
		ed.addTextChangedListener(this.textWatcher);
		// 搜索—本地通讯录
		btnSearchLocal = (TextView) findViewById(R.id.search_button);// 本地通讯录「开始搜索」按钮
		btnSearchLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(ed.getWindowToken(), 0);
				searchKey = ed.getText().toString();
				if (searchKey.length() > 0) {
					// Stays disabled until SearchTask.onPostExecute enables it again, so only one
					// local search runs at a time; earlier cloud results and the recent-people
					// views are hidden first.
					btnSearchLocal.setEnabled(false);
					listview.setVisibility(View.VISIBLE);
					searchInterBeanList.clear();
					interAdapter.notifyDataSetChanged();
					recentListView.setVisibility(View.GONE);
					recentBeanNo.setVisibility(View.GONE);
					recentBeanTitle.setVisibility(View.GONE);
					interText.setVisibility(View.GONE);
					interListview.setVisibility(View.GONE);
					new SearchTask().execute();
				} else {
					adapter.notifyDataSetChanged();
					Toast.makeText(SearchActivity.this,
							getText(R.string.eidt_search), Toast.LENGTH_LONG)
							.show();
				}
			}

		});
		// 搜索—云通信录
		btnSearchOnline = (TextView) findViewById(R.id.search_inter);
		btnSearchOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 网络状况是否可用
				if (Tools.isNetworkAvailable(SearchActivity.this)) {
					// Uses the key saved by the last local search, not the current text in the
					// box; with an empty key nothing starts.
					if (searchKey.length() > 0) {
						new SearchInter().execute();
					}
				} else {
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(
							context);
					customBuilder
							.setTitle(getString(R.string.dialog_title))
							.setMessage(getString(R.string.seach_no_inter))
							.setPositiveButton(
									getString(R.string.dialog_no),
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setNegativeButton(
									getString(R.string.set_inter),
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Opens the system wireless settings with request code
											// 0 so the user can turn on a network and then press
											// the button again.
											startActivityForResult(
													new Intent(
															android.provider.Settings.ACTION_WIRELESS_SETTINGS),
													0);
										}
									});
					customBuilder.create().show();
				}
				
			}

		});
		// 访客
		SharedPreferences prefs = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		guest = prefs.getInt("guest", 1);
	}

	/**
	 * Cloud card search: onPreExecute and onPostExecute run on the UI thread, and doInBackground
	 * runs on a worker thread between them.
	 */
	class SearchInter extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			listview.setVisibility(View.GONE);
			interListview.setVisibility(View.VISIBLE);
			// The last argument makes the dialog cancelable, so the user can close it while the
			// search keeps running.
			mProgressDialog = ProgressDialog.show(SearchActivity.this, "",
					getString(R.string.seaching_inter), true, true);
			// The shown list is cleared here, on the UI thread, before the search runs.
			searchInterBeanList.clear();
			interAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Replaces the field with the list returned for the shared key; the adapter only sees
			// it after setData in onPostExecute.
			searchInterBeanList = SeachManager.searchCards(SearchActivity.this,
					searchKey);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (searchInterBeanList != null) {
				interAdapter.setData(searchInterBeanList);
				interAdapter.notifyDataSetChanged();
				// Picks the hint by size: 0 gives the no-result text, 1 to 99 fills in the key and
				// the count (42 hits gives the key and 42), and 100 or more fills in the key only.
				if (searchInterBeanList.size() == 0) {
					interText.setText(getText(R.string.no_seach_inter));
				} else if (searchInterBeanList.size() > 0
						&& searchInterBeanList.size() < 100) {
					String hint = String.format(context.getResources()
							.getString(R.string.test_searching), searchKey,
							searchInterBeanList.size());
					interText.setText(hint);
				} else {
					String hint = String.format(context.getResources()
							.getString(R.string.test_searchingBig), searchKey);
					interText.setText(hint);
				}
				interText.setVisibility(View.VISIBLE);
				// The online button is hidden once card results are shown; SearchTask shows it
				// again after the next local search.
				btnSearchOnline.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Local search: shows the searching label, builds rows off the UI thread and then hands them
	 * to the adapter.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			searching.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			boolean ISNULL = true;
			phoneHits = ContactManager.getPhoneContacts(SearchActivity.this,
					searchKey);
			// 是否为访客
			if (MainActivity.guest != 0) {
				cloudHits = new CloudContactDao(SearchActivity.this).getAllCloudContactList(searchKey);
			}

			// Builds the rows once phoneHits is non-null, and the loop ends after that single
			// pass.
			while (ISNULL) {
				// 等待本地联系人查询结果
				if (phoneHits != null) {
					// Local entries are added before cloud ones. searchContact records their
					// count, so the first dataCount entries are always local. A new list is
					// filled, so the one the adapter shows is not changed off the UI thread.
					searchBeanList = new ArrayList<SearchBean>();
					searchContact();
					searchCloudContact();
					ISNULL = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			searching.setVisibility(View.GONE);
			btnSearchLocal.setEnabled(true);
			// The new list replaces the adapter's data only here, on the UI thread.
			adapter.setData(searchBeanList);
			adapter.notifyDataSetChanged();
			if (searchBeanList.size() == 0) {
				Toast.makeText(context, getText(R.string.eidt_search_no),
						Toast.LENGTH_LONG).show();
			}
			// The online search button becomes visible after each local search, even one with no
			// results.
			btnSearchOnline.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Asks whether to call a recent contact again; on yes it stamps the contact with the current
	 * time, saves it, dials the number and resets the screen.
	 */
	private void callAgain(final RecentPeopleBean bean) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
		customBuilder
				.setTitle(getString(R.string.dialog_title))
				.setMessage(getString(R.string.seach_call))
				.setPositiveButton(
						getString(R.string.dialog_yes),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								RecentPeopleDao recentDB = new RecentPeopleDao(
										SearchActivity.this);
								Time t = new Time();
								t.setToNow(); // 取得系统时间。
								// Time.month 从0开始
								String time = (t.month + 1)
										+ "" + getText(R.string.month)
										+ t.monthDay + ""
										+ getText(R.string.day)
										+ t.hour
										+ ""
										+ getText(R.string.hours)
										+ t.minute
										+ ""
										+ getText(R.string.minute);
								// Fields are joined without padding: month 2, day 5, 14:07 gives
								// "3", month label, "5", day label, "14", hours label, "7", minute
								// label.
								bean.setTime(time);
								recentDB.addToDB(bean);
								Tools.callThePhone(SearchActivity.this, bean.getPhoneNumber());
								// Reloads the recent list so the entry just saved appears with its
								// new time.
								editTextDataChange();
							}
						})
				.setNegativeButton(getString(R.string.dialog_no),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		customBuilder.create().show();
	}

	/**
	 * Turns each phone hit into a row labelled with the local title and counts them.
	 */
	private void searchContact() {
		int i = 0;
		// 通信录联系人不为空，则进行匹配
		if (phoneHits != null) {
			for (ContactBean myPhoneContact : phoneHits) {
				SearchBean sb = new SearchBean();
				sb.setFace(myPhoneContact.getFace());
				sb.setId(myPhoneContact.getId());
				sb.setName(myPhoneContact.getName());
				sb.setMobile(myPhoneContact.getMobile());
				sb.setFilename(getString(R.string.localtitle));
				sb.setFace(myPhoneContact.getFace());
				// BenJi is "0" for phone rows and "1" for cloud rows.
				sb.setBenJi("0");
				i++;
				searchBeanList.add(sb);
			}
		}
		// Called even when there are no hits, so the count always belongs to the current search.
		adapter.setDataCount(i);
	}

	/**
	 * Each cloud row gets the name of its group, looked up by file id with a new
	 * CloudContactFileDao for each row.
	 */
	private void searchCloudContact() {
		if (cloudHits != null) {
			for (CloudContactorBean myCloudContact : cloudHits) {
				SearchBean sb = new SearchBean();
				sb.setName(myCloudContact.getName());
				sb.setMobile(myCloudContact.getMobile());
				sb.setId(myCloudContact.getId());
				sb.setFileId(myCloudContact.getFileId());
				sb.setBenJi("1");
				// 从通讯录得到联系人分组名
				CloudContactFileDao cloudFileDB = new CloudContactFileDao(this);
				sb.setFilename(cloudFileDB.getCloudContactListName(myCloudContact.getFileId()));
				searchBeanList.add(sb);
			}
		}
	}

	/**
	 * Only an empty box triggers a reset; typing itself starts no search.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			if (ed.getText().toString().length() <= 0) {
				editTextDataChange();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Puts the screen back into its recent-people state: it clears both result lists, reloads
	 * recent people and hides the result lists and the online button.
	 */
	public void editTextDataChange() {
		// Clears the list the adapter holds, since the adapter was given this same list by
		// setData.
		searchBeanList.clear();
		adapter.setData(searchBeanList);
		adapter.notifyDataSetChanged();
		recentBeanList.clear();
		recentBeanList = new RecentPeopleDao(this).getRecentPeopleBeanList();
		recentAdapter.setData(recentBeanList);
		recentAdapter.notifyDataSetChanged();
		recentListView.setVisibility(View.VISIBLE);
		recentBeanNo.setVisibility(View.GONE);
		recentBeanTitle.setVisibility(View.VISIBLE);
		listview.setVisibility(View.GONE);
		btnSearchOnline.setVisibility(View.GONE);
		// 搜索结果
		interListview.setVisibility(View.GONE);
		interText.setVisibility(View.GONE);
		searchInterBeanList.clear();
		interAdapter.notifyDataSetChanged();
		// The empty-state layout is hidden above and shown again only when no recent people exist.
		if (recentBeanList.size() <= 0) {
			recentBeanNo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rows without a file id open the local detail screen; searchContact sets no file id, while
	 * searchCloudContact sets one for every cloud row.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Intent intentSearch = new Intent(this, CloudContactDetailActivity.class);
		Intent intentcontact = new Intent(this, LocalContactDetailActivity.class);
		// 本地联系人
		if (searchBeanList.get(position).getFileId() == null) {
			String temp = searchBeanList.get(position).getId();
			if (temp.length() > 0) {
				// The id must be a decimal number, or Long.parseLong throws NumberFormatException;
				// an empty id opens nothing.
				intentcontact.putExtra("contactID", Long.parseLong(temp));
				startActivity(intentcontact);
			}
		} else {
			intentSearch.putExtra("contactID", searchBeanList.get(position).getId());
			intentSearch.putExtra("inter", "0");
			startActivity(intentSearch);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics session covers the time this screen is in
		// front.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
