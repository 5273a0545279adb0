/*
 * Shows the contacts of one cloud address-book file, loaded from the local database by a
 * background task, with a name filter, a letter index and a popup menu of actions. onCreate reads
 * the file id, name, owner mobile and download flag from the intent extras, starts
 * LoadContactsTask and builds the popup, whose entries all route through onClick. contactList is
 * the shared state: the load task fills it, and the filter, group message and import all read it.
 * The import runs insertContacts off the UI thread; the flag "cancelImportDialog" in the
 * "CLOUD_CONTACT" preferences records whether the user cancelled the progress dialog, so
 * onPostExecute knows whether to dismiss it.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.adapter.ContactsAdapter;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.GroupManager;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击进入的云通讯录列表页面。
 */
public class CloudContactsListActivity extends Activity implements
		OnItemClickListener,View.OnClickListener{

	private static final String TAG = CloudContactsListActivity.class.getSimpleName();
	

	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds the import progress
	 * dialog for it.
	 */
	private static final int IMPORT_CONTACTS_PROGRESS = 1;
	/**
	 * Full list for this file, filled in place by LoadContactsTask; the adapter, the filter, the
	 * group message and the import all use this same instance.
	 */
	private List<ContactBean> contactList = new ArrayList<ContactBean>(20);
	/**
	 * Reused buffer for filter results; it is cleared on every search and the adapter is pointed
	 * at it.
	 */
	private List<ContactBean> searchList = new ArrayList<ContactBean>(20);
	private EditText edtSearch;
	private ListView listView;
	private IndexView letterView;
	private ContactsAdapter adapter;
	/**
	 * All four come from the launching intent; isDownload decides whether the download entry
	 * appears, and ownerMobile is compared with the stored own number to decide whether the share
	 * entry appears.
	 */
	private String fileId,fileName,ownerMobile,isDownload;
	private TextView title;
	/**
	 * progress is the import dialog built in onCreateDialog; mProgressDialog is the loading dialog
	 * of LoadContactsTask.
	 */
	private ProgressDialog progress;
	private ProgressDialog mProgressDialog;
	private ImageView menu;
	private TextView sharedContacts;
	private View contentView;
	/**
	 * Popup menu holding the import, message, detail, share and optional download entries.
	 */
	private PopupWindow pWindow;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_contacts_list);
		// getExtras() must not be null; every key is read as a String and may come back null.
		fileId = getIntent().getExtras().getString("fileId");
		fileName = getIntent().getExtras().getString("fileName");
		ownerMobile = getIntent().getExtras().getString("ownerMobile");
		isDownload = getIntent().getExtras().getString("isDownload");
		letterView = (IndexView) findViewById(R.id.ll_letters);
		title = (TextView) findViewById(R.id.txt_title);
		title.setText(fileName);
		title.setSelected(true);
		ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
		backIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edtSearch = (EditText) findViewById(R.id.edt_search_input);
		edtSearch.addTextChangedListener(textWatcher);
		menu = (ImageView) findViewById(R.id.down_contacts_menu);
		menu.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.cloud_contact_list);
		adapter = new ContactsAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The load task only touches the list, adapter and letterView, which are all set up above,
		// so it may start before the popup is built.
		new LoadContactsTask().execute();
		contentView = View.inflate(this, R.layout.cloud_contactor_menu, null); 
        // The 100 by 100 size is overridden on the next line by full width and content height.
        pWindow = new PopupWindow(contentView,100, 100);
        pWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); 
        // Tapping the popup's background, outside any entry, closes it.
        contentView.setOnClickListener(pWindowClick);
        TextView importContacts = (TextView) contentView.findViewById(R.id.import_contacts);
        importContacts.setOnClickListener(this);
        TextView sendMessage = (TextView) contentView.findViewById(R.id.send_message);
        sendMessage.setOnClickListener(this);
        TextView detail =  (TextView)contentView.findViewById(R.id.detail);
        detail.setOnClickListener(this);
        sharedContacts = (TextView)contentView.findViewById(R.id.shared_contacts);
        sharedContacts.setOnClickListener(this);
        // Any value other than "0", null included, shows the download entry and its marker.
        if(!"0".equals(isDownload)){
        	ImageView i4_new = (ImageView)contentView.findViewById(R.id.i4_new);
        	i4_new.setVisibility(View.VISIBLE);
        	TextView downloadContacts =  (TextView) contentView.findViewById(R.id.download_contacts);
        	downloadContacts.setVisibility(View.VISIBLE);
        	downloadContacts.setOnClickListener(this);
        }
        // Needs sharedContacts, so it must come after that view is looked up.
        showShareContacts();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// A non-empty text filters; clearing the field points the adapter back at the full
			// contactList.
			String temp = s.toString();
			if (temp.length() > 0) {
				searchContact(temp);
			} else {
				adapter.setData(contactList);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Case-sensitive substring match on the name: keyword "Li" keeps "Li Lei" but not "lily". Each
	 * call starts again from the full list, not from the previous result.
	 */
	private void searchContact(String keyword) {
		searchList.clear();
		for (ContactBean bean : contactList) {
			if (bean.getName().contains(keyword)) {
				searchList.add(bean);
			}
		}
		adapter.setData(searchList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen with the contact's id and "inter" set to "0".
		ContactBean bean = (ContactBean) parent.getItemAtPosition(position);
		if (bean != null) {
			Intent intent = new Intent(CloudContactsListActivity.this,
					CloudContactDetailActivity.class);
			intent.putExtra("contactID", bean.getId());
			intent.putExtra("inter", "0");
			startActivity(intent);
		}
	}

	/**
	 * Reads this file's contacts off the UI thread, then fills the list and the letter index on
	 * it.
	 */
	class LoadContactsTask extends AsyncTask<Void, Void, Void> {
		private List<ContactBean> tempList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and cancelable; it is dismissed in onPostExecute if still showing.
			mProgressDialog = ProgressDialog.show(
					CloudContactsListActivity.this, "", ""+getText(R.string.adding),
					true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread; the result waits in tempList until onPostExecute.
			tempList = ContactManager.getCloudContactListFromDB(
					CloudContactsListActivity.this, fileId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Refilled in place so the adapter and every other holder of contactList see the new
			// data.
			contactList.clear();
			contactList.addAll(tempList);
			adapter.setData(contactList);
			adapter.notifyDataSetChanged();
			// One index entry per contact, in list order, so letterView can map a letter to a list
			// position.
			List<String> indexList = new ArrayList<String>();
			for (ContactBean bean : contactList) {
				indexList.add(bean.getIndex());
			}
			letterView.initData(listView, indexList);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each menu action closes the popup after running; the menu icon itself toggles the popup.
		switch (v.getId()) {
		case R.id.import_contacts:
			// Passes contactList itself, not the filtered view, so the whole file is imported
			// whatever the search shows.
			new ImportContacts().execute(contactList);
			closeWindow();
			break;
		case R.id.send_message:
			groupSendMessage();
			closeWindow();
			break;
		case R.id.detail:
			showDetail();
			closeWindow();
			break;
		case R.id.shared_contacts:
			shareContacts();
			closeWindow();
			break;
		case R.id.download_contacts:
			downloadContacts();
			closeWindow();
			break;
		case R.id.down_contacts_menu:
			if (pWindow.isShowing())
                pWindow.dismiss();
            else{
                // Drops the popup below the icon, shifted right by the icon's width.
                pWindow.showAsDropDown(v, v.getWidth(), 0);  
            }  
			break;
		}
	}
	
	private OnClickListener pWindowClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
				if (pWindow.isShowing()) {
					pWindow.dismiss();
				}
			}
		};
		
		
	/**
	 * Joins every non-empty mobile number with a separator and hands the string to Tools.sendMsg.
	 * Models whose name contains "GT-" or "sch-" get ",", others ";"; the trailing separator is
	 * kept, so mobiles A and B give "A;B;".
	 */
	public void groupSendMessage(){
		String sendUri = "";
		for(ContactBean contactBean:contactList){
			if(null==contactBean.getMobile()||contactBean.getMobile().equals("")){
				
			}else{
				String model = android.os.Build.MODEL;//手机型号
				if(model.contains("GT-") || model.contains("sch-")){
					sendUri = sendUri + contactBean.getMobile() + ",";
				}else{
					sendUri = sendUri + contactBean.getMobile() + ";";
				}
			}
		}
		// Nothing was collected: an empty list shows the no-member message, otherwise every
		// contact lacked a mobile and the no-number message shows.
		if(null==sendUri||sendUri.equals("")){
			if(contactList.size() <= 0){
				Toast.makeText(CloudContactsListActivity.this,  getText(R.string.add_group_no_member),
						Toast.LENGTH_SHORT).show();
			}else if(null==sendUri||sendUri.equals("")){
				Toast.makeText(CloudContactsListActivity.this,  getText(R.string.add_group_no_number),
						Toast.LENGTH_SHORT).show();
			}
		}else{
			Tools.sendMsg(CloudContactsListActivity.this,sendUri);
		}
	}
	
	
	/**
	 * Needs a non-empty fileId and a network connection; fetches the file details on the calling
	 * thread and opens the detail screen with the first entry's fields.
	 */
	public void showDetail(){
		if(fileId==null||fileId.equals("")){
			return ;
		}else{
			if(HttpUtil.isNetWorkConnected(CloudContactsListActivity.this)){
				List<CloudContactFileBean> contactDetailList = ContactManager.getCloudContactFileDetail(CloudContactsListActivity.this,fileId);
				if(contactDetailList!=null && contactDetailList.size()!=0){
				CloudContactFileBean contactDetail = contactDetailList.get(0);
				Intent intent = new Intent(CloudContactsListActivity.this, CloudContactNewDetailActivity.class);
				// Each field of the first detail entry is copied as a String under its own key.
				Bundle bundle = new Bundle();
				bundle.putString("cards",contactDetail.getCards());
			    bundle.putString("desc", contactDetail.getDesc());
			    bundle.putString("fileId", contactDetail.getFileId());
			    bundle.putString("modeify_time", contactDetail.getLastModifyTime());
			    bundle.putString("name", contactDetail.getName());
			    bundle.putString("owner", contactDetail.getOwner());
			    bundle.putString("ownerMobile", contactDetail.getOwnerMobile());
			    bundle.putString("property", contactDetail.getProperty());
			    bundle.putString("shareType", contactDetail.getShareType());
			    bundle.putString("down_count", contactDetail.getDownloadNum());
			    bundle.putString("file_size", contactDetail.getFileSize());
			    bundle.putString("create_time", contactDetail.getCreateTime());
			    bundle.putString("share_count", contactDetail.getShareCount());
				intent.putExtras(bundle);
				startActivity(intent);
				}else{
					Toast.makeText(CloudContactsListActivity.this, getText(R.string.show_detail_local_no),
					Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(CloudContactsListActivity.this, getText(R.string.no_inter),
						Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
	/**
	 * The share entry is visible only when MainActivity.guest is non-zero and the stored
	 * MOBILE_NUM, default "0", equals the file's ownerMobile; otherwise it is hidden.
	 */
	public void showShareContacts(){
		SharedPreferences s = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		String phoneId = s.getString("MOBILE_NUM", "0");
		if(MainActivity.guest != 0){
			if(!phoneId.equals(ownerMobile)){
				sharedContacts.setVisibility(View.GONE);
			}else{
				sharedContacts.setVisibility(View.VISIBLE);
			}
		}else{
			sharedContacts.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Imports the list into the device contacts under a group titled with the file name. Returns
	 * "2" without inserting anything when a group of that title already exists, so a second import
	 * of the same file is refused; otherwise "0" once a chunk's addContactsToGroup call fails, else "1".
	 */
	public String insertContacts(List<ContactBean> contactsList) {
		String succeed = "1";
		// The group title is the file name, so the existence check is by title alone.
		String groupName = fileName;
		boolean isGroup = GroupManager.isExistGroup(
				CloudContactsListActivity.this, groupName);
		if (!isGroup) {
			// 组别是否存在，不存在则添加到通讯录的分组中去，然后添加联系人到改分组中
			ContentValues values = new ContentValues();
			values.put(Groups.TITLE, groupName);
			// The new group's id is read back by querying on the same title; if the query finds no
			// row, groupId stays "".
			getContentResolver().insert(Groups.CONTENT_URI, values);
			Cursor cursor = getContentResolver().query(Groups.CONTENT_URI,
					null, Groups.TITLE + "=?", new String[] { groupName }, null);
			String groupId = "";
			if (cursor.moveToFirst()) {
				groupId = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Groups._ID));
			}
			Log.d(TAG, "groupId:" + groupId);
			int size = contactsList.size();
			int bg = 0;
			// Upper bound for one chunk passed to addContactsToGroup.
			int off = 30;// 每次插入30个联系人
			// Example with 65 contacts: num is 2 and remainder 5, giving chunks [0,30), [30,60)
			// and then [60,65). With 60 there are only the two full chunks; 30 or fewer go in one
			// call, and an empty list still makes one call with an empty batch.
			if (size > off) {
				int remainder = size % off;
				List<ContactBean> listBean = new ArrayList<ContactBean>();
				int num = size / off;
				// The chunks are views of the shown list, which stays as it is.
				for (int j = 0; j < num; j++) {
					listBean = contactsList.subList(bg, bg + off);
					succeed = addContactsToGroup(groupId, listBean);
					bg += off;
					// Stops at the first failed chunk; chunks already applied and the new group
					// stay on the device.
					if("0".equals(succeed)){
						break;
					}
				}
				// The partial last chunk is written only when every full chunk succeeded.
				if (remainder > 0 && "1".equals(succeed)) {
					succeed = addContactsToGroup(groupId, contactsList.subList(bg, size));
				}
			} else {
				succeed = addContactsToGroup(groupId, contactsList);
			}
			cursor.close();
		} else {
			return "2";
		}
		return succeed;
	}
	
	
	/**
	 * Builds one batch for the chunk and applies it once; returns "1", or "0" when applyBatch
	 * throws.
	 */
	public String addContactsToGroup(String groupId,List<ContactBean> listBean){
		String succeed = "1";
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Log.d(TAG, "The group imported into the local.");
		for (ContactBean bean : listBean) {
			// Full details are read from the local database per contact; optional rows below are
			// added only for non-empty fields.
			CloudContactorBean beanDetail = ContactManager.getCloudContactorBeanFromDB(CloudContactsListActivity.this, bean.getId());
			// Taken before the raw-contact insert is added, so it is that operation's position and
			// every data row of this contact back-references it. Example: a contact with only name
			// and mobile uses positions 0 to 3 (raw contact, name, phone, group), and the next
			// contact's raw contact is at 4.
			int rawContactInsertIndex = ops.size();
			// A null account type and name make a raw contact not tied to any sync account.
			ops.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());
			// 联系人名字
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(Phone.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, bean.getName()).build());
			Log.d(TAG, "display name:" + bean.getName());
			// 手机
			if (!TextUtils.isEmpty(beanDetail.getMobile())) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Phone.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, beanDetail.getMobile())
						.withValue(Phone.TYPE,
								Phone.TYPE_MOBILE)
						.withValue(Phone.LABEL,getText(R.string.phone_number) ).build());
			}
			// 住宅电话
			if (!TextUtils.isEmpty(beanDetail.getHomeTel())) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Phone.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, beanDetail.getHomeTel())
						.withValue(Phone.TYPE,
								Phone.TYPE_HOME)
						.withValue(Phone.LABEL, getText(R.string.home_number)).build());
			}
			// 公司电话
			if (!TextUtils.isEmpty(beanDetail.getOffice_call())) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Phone.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER,
								beanDetail.getOffice_call())
						.withValue(Phone.TYPE,
								Phone.TYPE_WORK)
								.withValue(Phone.LABEL, getText(R.string.office_number)).build());
			}
			// 公司
			if (!TextUtils.isEmpty(beanDetail.getCompany())) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Phone.MIMETYPE,
								Organization.CONTENT_ITEM_TYPE)
						.withValue(Organization.COMPANY,
								beanDetail.getCompany())
						.withValue(Organization.TYPE,
								ContactsContract.Data.DATA1).build());
			}
			// 地址
			if (!TextUtils.isEmpty(beanDetail.getAddress())) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								Phone.MIMETYPE,
								StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(StructuredPostal.FORMATTED_ADDRESS,
								beanDetail.getAddress())
						.withValue(
								StructuredPostal.TYPE,
								ContactsContract.Data.DATA4).build());
			}
			// 备注
			if (!TextUtils.isEmpty(beanDetail.getNotes())) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(
								Note.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								Note.MIMETYPE,
								Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE,
								beanDetail.getNotes()).build());
			}
			// 关联联系人和群组
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(GroupMembership.RAW_CONTACT_ID,
							rawContactInsertIndex)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							GroupMembership.CONTENT_ITEM_TYPE)
					.withValue(GroupMembership.GROUP_ROW_ID, groupId)
					.build());
		}
		// Any exception from the batch is printed and reported as "0".
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					ops);
		} catch (Exception e) {
			e.printStackTrace();
			succeed = "0";
		}
		return succeed;
	}

	/**
	 * Runs insertContacts in the background and reports its result code when done.
	 */
	class ImportContacts extends
			AsyncTask<List<ContactBean>, Void, Void> {
		/**
		 * Stays "0" unless doInBackground sets it.
		 */
		private String insertSucceed = "0";

		@Override
		protected void onPreExecute() {
			// showDialog calls onCreateDialog for this id only the first time; later calls reuse
			// the dialog built then.
			showDialog(IMPORT_CONTACTS_PROGRESS);
			super.onPreExecute();
		}
		@SuppressWarnings({ "deprecation", "static-access" })
		@Override
		protected Void doInBackground(List<ContactBean>... params) {
			List<ContactBean> contactsList = params[0];
			insertSucceed = insertContacts(contactsList);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
			// false means the user cancelled the progress dialog; then it is not dismissed here
			// and the flag is left as is.
			boolean cancelImportDialog= settings.getBoolean("cancelImportDialog", true);
			if(cancelImportDialog){
				if (progress != null) {
					if (progress.isShowing()) {
						dismissDialog(IMPORT_CONTACTS_PROGRESS);
					}
				}
				SharedPreferences.Editor e =settings.edit();
	     	    e.putBoolean("cancelImportDialog", true);
	     	    e.commit();
			}
			// "1" means imported, so two broadcasts ask other screens to refresh groups and local
			// contacts; "0" means a batch failed; "2" means the group already existed.
			if (insertSucceed.equals("1")) {
				Toast.makeText(CloudContactsListActivity.this,
						getText(R.string.add_group_yes), Toast.LENGTH_LONG).show();
				Log.d(TAG, "发送一个广播通知已下载,导入完成");
				Intent intent = new Intent();
				intent.putExtra("group", "group");
				intent.setAction("refresh_group_list");
				sendBroadcast(intent);
				Intent refreshIntent = new Intent();
				refreshIntent.setAction("refeshContactBendi");
				sendBroadcast(refreshIntent);
			} else if (insertSucceed.equals("0")) {
				Toast.makeText(CloudContactsListActivity.this,
						getText(R.string.add_group_no), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(CloudContactsListActivity.this,
						getText(R.string.add_group_again), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Asks for a phone number (at most 11 characters, phone keyboard) and on confirm shares this
	 * file to it through ContactManager.shareMyContact on the UI thread, then shows the outcome in
	 * customDialog.
	 */
	public void shareContacts() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.alertdialog_edittext, null);
		final EditText phoneEditText = (EditText) dialogView
				.findViewById(R.id.group_name);
		phoneEditText.setHint(getText(R.string.set_phone_number));
		InputFilter[] filters={new InputFilter.LengthFilter(11)};
		phoneEditText.setFilters(filters);
		phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		new AlertDialog.Builder(this).setTitle(getText(R.string.share_one)).setView(dialogView)
				.setPositiveButton(getText(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						String phoneNum =phoneEditText.getText().toString();
						List<String> replies =  ContactManager.
								shareMyContact(CloudContactsListActivity.this,fileId, phoneNum);
						// A first reply element of "0" counts as shared; any other value shows the
						// failure message, and no reply or an empty one shows nothing.
						if(replies != null && replies.size()  >0){
							String reply = replies.get(0);
							if(null != reply && reply.equals("0")){
								customDialog("" + CloudContactsListActivity.this.getText(R.string.share_yes));
							}else{
								customDialog("" + CloudContactsListActivity.this.getText(R.string.share_no));
							}
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0,int arg1) {

					}
				}).setIcon(R.drawable.icon).show();
	}

	/**
	 * Fetches the file's details; with none it shows the no-network message. Otherwise it clears
	 * "isCloudOnlineView", stores the first detail entry locally with "-1", and broadcasts
	 * "refeshLocalContact" so the local list refreshes.
	 */
	public void downloadContacts() {
		if(fileId==null||fileId.equals("")){
			return ;
		}else{
			List<CloudContactFileBean> contactDetailList = ContactManager.getCloudContactFileDetail(CloudContactsListActivity.this,fileId);
			if (contactDetailList == null || contactDetailList.size() == 0) {
				Toast.makeText(CloudContactsListActivity.this, R.string.no_inter, Toast.LENGTH_SHORT).show();
				return;
			}
			CloudContactFileBean bean = contactDetailList.get(0);
		SharedPreferences s = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = s.edit();
		e.putBoolean("isCloudOnlineView", false);
		e.commit();
		CloudContactFileDao fileDao = new CloudContactFileDao(CloudContactsListActivity.this);
		fileDao.addOneToDB(bean, "-1");// 存储到数据库
		Toast.makeText(CloudContactsListActivity.this, R.string.cloud_down_yes, Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		intent.putExtra("contacts", "contacts");
		intent.setAction("refeshLocalContact");
		sendBroadcast(intent);
	}
	}

	/**
	 * Single-button dialog that shows the given message and closes on confirm.
	 */
	public void customDialog(String shareMessage) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(""+ getText(R.string.dialog_title))
				.setMessage(shareMessage)
				.setPositiveButton(""+ getText(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	/**
	 * For the import id it builds and shows the progress dialog itself and sets
	 * "cancelImportDialog" to true. Cancelling only sets the flag to false and shows a toast; the
	 * import task keeps running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		SharedPreferences s = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
		SharedPreferences.Editor e = s.edit();
		switch (id) {
		case IMPORT_CONTACTS_PROGRESS:
			if (this.progress != null) {
				if (this.progress.isShowing()) {
				}
			}
			
			// A fresh dialog replaces any earlier one held in progress.
			this.progress = new ProgressDialog(this);
			this.progress.setMessage("" + getText(R.string.add_grouping));
			this.progress.setCancelable(true);
			this.progress.show();
			e.putBoolean("cancelImportDialog", true);
			e.commit();
			this.progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
						Toast.makeText(getApplicationContext(),
								R.string.dialog_import_cloud_backstage,
								Toast.LENGTH_SHORT).show();
						SharedPreferences s = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
						SharedPreferences.Editor e =s.edit();
			     	    e.putBoolean("cancelImportDialog", false);
			     	    e.commit();
				}
				}
			);
			dialog = this.progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	
	/**
	 * Called after each menu action so the popup never stays open over the next screen.
	 */
	public void closeWindow() {
		if (pWindow.isShowing()) {
			pWindow.dismiss();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Counterpart of letterView.initData in the load task.
		letterView.release();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics session covers only the time
		// the screen is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
