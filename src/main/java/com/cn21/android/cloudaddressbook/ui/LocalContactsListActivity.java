/*
 * Lists the phone's contacts with a search box, an alphabet index bar, and buttons to add a
 * contact or go back. Loading runs in LoadContactsTask away from the UI thread. onPreExecute shows
 * a cancelable progress dialog; onPostExecute refills contactList, hands it to the adapter and
 * IndexView, and dismisses the dialog unless the user cancelled it. The cancel state is kept in
 * the "cancelLocalListRefreshDialog" flag of the "CLOUD_CONTACT" preferences. Each edit of the
 * search text starts a new load, and tapping a row opens LocalContactDetailActivity with that
 * contact's id.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.ContactsAdapter;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.LocalContactorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地联系人
 * 
 */
public class LocalContactsListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	

	/**
	 * Only one load runs at a time, because execTask starts nothing while this task is RUNNING.
	 */
	private LoadContactsTask mLoadContactsTask; //加载联系人列表的task
	//搜索框
	private EditText searchContact;
	
	//列表对象
	private ListView contactLocalList;
	//添加联系按钮
	private ImageView addContact;
	//加载本地联系人时使用的
	private ProgressDialog digRefresh;
	//列表适配器
	private ContactsAdapter adapter;
	//索引字母
	private IndexView letterView;
	
	//本地联系人数据源
	private List<ContactBean> contactList = new ArrayList<ContactBean>(20);
	//搜索时数据源
	private List<ContactBean> searchList = new ArrayList<ContactBean>(20);
	//加载中的dialog标识
	private int LOAD_DIALOG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_contacts_list);
		
		letterView = (IndexView) findViewById(R.id.ll_letters_local);//索引字母
		
		searchContact = (EditText) findViewById(R.id.edt_search_input_local);//搜索框
		searchContact.addTextChangedListener(textWatcher);
		
		addContact = (ImageView)findViewById(R.id.igw_add_contact_local);//添加联系人按钮
		addContact.setOnClickListener(this);
		
		contactLocalList = (ListView)findViewById(R.id.local_list_local);//联系人列表
		adapter = new ContactsAdapter(this);
		contactLocalList.setAdapter(adapter);
		contactLocalList.setOnItemClickListener(this);
		
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		
		// The empty key loads every contact.
		execTask("");
	}

	
	/**
	 * 
	 * @param key 搜索关键字
	 */
	private void execTask(String key) {
		// A call made while a load is running does nothing, so its key is not used.
		if(mLoadContactsTask == null ||  mLoadContactsTask.getStatus() != AsyncTask.Status.RUNNING){
			mLoadContactsTask = new LoadContactsTask(key);
			mLoadContactsTask.execute(new Void[] {});

		}
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running would finish on a closed screen.
		if (mLoadContactsTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the list and
			// dialog updates do not run.
			mLoadContactsTask.cancel(true);
		}
		// Frees IndexView's resources once the screen is gone.
		letterView.release();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch(parent.getId()){
		case R.id.local_list_local://点击进入详情
			Intent intent = new Intent(LocalContactsListActivity.this, LocalContactDetailActivity.class);
			// Compares by identity to find the list the adapter is showing, so that position
			// indexes the same list as the tapped row. The string id is parsed to a long because
			// the detail screen reads it with getLong.
			if(adapter.getData() == contactList){
				intent.putExtra("contactID", Long.parseLong(contactList.get(position).getId()));
			}else{
				intent.putExtra("contactID", Long.parseLong(searchList.get(position).getId()));
			}
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.igw_add_contact_local://添加联系人
			ContactManager.addContactor(this, 200);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 异步搜索本地联系人
	 * 
	 *
	 */
	private class LoadContactsTask extends
			AsyncTask<Void, Void, Void> {
		private List<LocalContactorBean> list;
		/**
		 * An empty key loads all contacts. Any other key gives a filtered query.
		 */
		private String key = "";//搜索关键字

		public LoadContactsTask(String key) {
			this.key = key;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (key.length() > 0) {
				list = ContactManager.getPhoneContacts(LocalContactsListActivity.this, key);
			} else {
				list = ContactManager.getAllPhoneContacts(LocalContactsListActivity.this);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The same list object is refilled rather than replaced, so the
			// adapter's reference and the identity check in onItemClick stay valid.
			contactList.clear();
			contactList.addAll(list);
			
			adapter.setData(contactList);
			adapter.notifyDataSetChanged();
			
			// Gives IndexView one index entry per row, in list order, together with the list view.
			List<String> indexList = new ArrayList<String>();
			for(ContactBean bean: contactList){
				indexList.add(bean.getIndex());
			}
			letterView.initData(contactLocalList, indexList);
			
			// The flag is true whenever the dialog is shown and false once the user cancels it.
			// The dismiss is skipped after a cancel.
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			boolean cancelLocalListRefreshDialog = settings.getBoolean("cancelLocalListRefreshDialog", true);
			
			if (cancelLocalListRefreshDialog) {
				dismissDialog(LOAD_DIALOG);
				SharedPreferences.Editor e = settings.edit();
				// Sets the flag back to true after the dismiss, ready for the next load.
				e.putBoolean("cancelLocalListRefreshDialog", true);
				e.commit();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sets the flag before showDialog so a cancel from an earlier load does not stop this
			// dismiss.
			getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE).edit().putBoolean("cancelLocalListRefreshDialog", true).commit();
			showDialog(LOAD_DIALOG);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id. Later showDialog calls reuse this dialog
		// without coming back here, so onPreExecute sets the flag again each time.
		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		Dialog result;
		if (id == LOAD_DIALOG) {
			digRefresh = new ProgressDialog(this);
			digRefresh.setMessage(getText(R.string.adding));
			digRefresh.setCancelable(true);
			digRefresh.show();
			e.putBoolean("cancelLocalListRefreshDialog", true);
			e.commit();
			// Because setCancelable(true) is set, the back key can cancel the dialog. The load
			// keeps running and still refreshes the list when it ends.
			digRefresh.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
					SharedPreferences.Editor e = settings.edit();
					e.putBoolean("cancelLocalListRefreshDialog", false);
					e.commit();
				}
			});
			
			result = digRefresh;
			
		} else {
			result = super.onCreateDialog(id);

		}
		return result;
	}
	
	//输入关键字变化监听
	private TextWatcher textWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		// Empty text loads every contact again with the empty key. Any other text starts a
		// filtered load.
		public void afterTextChanged(Editable s) {
			execTask(s.toString());
		}
	};
}
