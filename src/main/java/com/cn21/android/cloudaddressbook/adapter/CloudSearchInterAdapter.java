/*
 * Lists search hits grouped by file. Each row shows a "file name(count)" label taken from
 * beansByFile, the contact name, at most two phone numbers and a download icon. Tapping the icon
 * asks for confirmation, then runs DownLoadContactsTask for that row's file id. The task fetches
 * the contacts and the file record in the background, stores them through the DAOs, and ends with
 * a refresh broadcast plus a success dialog, or a toast. setData regroups the hits; the
 * constructor does not.
 */
package com.cn21.android.cloudaddressbook.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.SeachManager;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.SeachInterBean;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudSearchInterAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this initial list with the one passed in.
	 */
	private List<SeachInterBean> beanList = new ArrayList<SeachInterBean>(100);
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * File name to the hits for that file, in list order; rebuilt from beanList by groupByFile and
	 * read by getView for the header counts.
	 */
	private HashMap<String, List<SeachInterBean>> beansByFile = new HashMap<String, List<SeachInterBean>>();
	/**
	 * Held on the adapter rather than the task, so a later download replaces the reference and
	 * onPostExecute dismisses whichever dialog was stored last.
	 */
	private ProgressDialog digDownload;

	/**
	 * groupByFile is not called here, so beansByFile stays empty and field headers are not filled until
	 * setData runs.
	 */
	public CloudSearchInterAdapter(Context context, List<SeachInterBean> beanList) {
		this.context = context;
		this.beanList = beanList;
		layoutInflater = LayoutInflater.from(context);

	}

	public void setData(List<SeachInterBean> beanList) {
		this.beanList = beanList;
		groupByFile();

	}

	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clears the map, then appends each hit to its file's list in order. Example: file names A, B,
	 * A give A holding hits 0 and 2 and B holding hit 1. The put in the existing branch stores the
	 * same list object again.
	 */
	public void groupByFile() {
		beansByFile.clear();
		for (int i = 0; i < beanList.size(); i++) {
			if (beansByFile.containsKey(beanList.get(i).getFileName())) {
				// 存在
				List<SeachInterBean> fileBeans = beansByFile.get(beanList.get(i)
						.getFileName());
				fileBeans.add(beanList.get(i));
				beansByFile.put(beanList.get(i).getFileName(), fileBeans);

			} else {
				// 不存在
				List<SeachInterBean> fileBeans = new ArrayList<SeachInterBean>(
						100);
				fileBeans.add(beanList.get(i));
				beansByFile.put(beanList.get(i).getFileName(), fileBeans);

			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.seach_inter_listview,
					null);
			holder = new ViewHolder();
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.seach_inter_people);
			holder.field = (TextView) convertView
					.findViewById(R.id.seach_field_name);
			holder.down = (ImageView) convertView
					.findViewById(R.id.seach_inter_down);
			holder.name = (TextView) convertView
					.findViewById(R.id.seach_people_name);
			holder.phone1 = (TextView) convertView
					.findViewById(R.id.seach_people_phone1);
			holder.phone2 = (TextView) convertView
					.findViewById(R.id.seach_people_phone2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Scans every group for the one whose key equals this row's file name and labels the row
		// with that group's size, e.g. three hits in file A give "A(3)".
		Iterator<Map.Entry<String, List<SeachInterBean>>> entries = beansByFile
				.entrySet().iterator();
		while (true) {
			if (!entries.hasNext())
				break;
			
			final Map.Entry<String, List<SeachInterBean>> entry = entries
					.next();
			Object key = entry.getKey();
			if (beanList.get(position).getFileName().equals(key)) {
				int i = beansByFile.get(key).size();
				holder.field.setText(beanList.get(position).getFileName() + "("
						+ i + ")");

			}
		}
		
		holder.name.setText(beanList.get(position).getName());
		String mobiles = beanList.get(position).getMobile();
		// Numbers are comma-separated, and only the first two are shown. With a single number,
		// phone1 gets the whole string and phone2 is cleared.
		String[] phoneNums = mobiles.split(",");
		if (phoneNums.length > 1) {
			holder.phone1.setText(phoneNums[0]);
			holder.phone2.setText(phoneNums[1]);
		}else {
			holder.phone1.setText(mobiles);
			holder.phone2.setText("");
		}
		// A final copy of the holder, so the anonymous listener can capture it and compare the
		// clicked view with this row's icon.
		final ViewHolder rowHolder = holder;
		
		  // A new listener is built on every bind, capturing this call's position, so a recycled
		  // icon always acts for the row it currently shows.
		  View.OnClickListener listener = new View.OnClickListener() {
	  
	  @Override public void onClick(View v) {
			if (v == rowHolder.down) {
				AlertDialog.Builder diaDownContFileTip = new AlertDialog.Builder(
						context);
				diaDownContFileTip.setTitle(context
						.getText(R.string.dialog_title));
				diaDownContFileTip.setMessage(context
						.getText(R.string.cloud_select));
				diaDownContFileTip.setPositiveButton(
						context.getText(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The file id is read from beanList when the user confirms, at the
								// position captured during binding.
								new DownLoadContactsTask(beanList.get(position)
										.getFileId()).execute();
							}
						});
				diaDownContFileTip.setNegativeButton(
						context.getText(R.string.dialog_no), null);
				diaDownContFileTip.create();
				diaDownContFileTip.show();

				
			}

		}
		};
		
		holder.down.setOnClickListener(listener);
		return convertView;
	}

	public class ViewHolder {
		private ImageView down;
		private TextView field;
		private TextView name;
		private TextView phone1;
		private TextView phone2;
		private LinearLayout layout;
	}

	/**
	 * 下载联系人Task
	 * 
	 */
	class DownLoadContactsTask extends
			AsyncTask<Void, Void, List<CloudContactorBean>> {
		private List<CloudContactorBean> tempList;
		private String fileId = "";
		private boolean isNetWorkConnected = false;
		private CloudContactFileBean tempBean;

		/**
		 * The network check is done once, at construction; both onPreExecute and doInBackground
		 * rely on that value rather than checking again.
		 */
		public DownLoadContactsTask(String fileId) {
			this.fileId = fileId;
			isNetWorkConnected = HttpUtil.isNetWorkConnected(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isNetWorkConnected) {
				// Indeterminate and cancelable; shown only when the network was up, so
				// onPostExecute checks for null before dismissing.
				digDownload = ProgressDialog.show(context, "", context
						.getText(R.string.cloud_downing)
						+ "", true, true);
			}
		}

		@Override
		protected List<CloudContactorBean> doInBackground(Void... params) {
			if (isNetWorkConnected) {
				// Both fetches run on the background thread; tempList stays null when offline, or
				// when getCloudContactList returns null.
				tempList = ContactManager.getCloudContactList(context, fileId);

				tempBean = SeachManager.fetchCloudContactFile(
						context, fileId);
				
				// Only a non-null contact list leads to any database writes. The file record is
				// always added, but contacts are inserted only when none are stored yet for this
				// fileId, so a second download of the same file adds no contact rows.
				if (tempList != null) {
					new CloudContactFileDao(context).addOneToDB(tempBean, "-1");

					// 下载成功，插入数据库
					// 插入云端通讯录联系人数据库
					List<CloudContactorBean> list = new CloudContactDao(context)
							.getCloudContactList(fileId);

					if (list.size() == 0) {
						new CloudContactDao(context).addToDB(tempList, fileId);

					}
				}
			}
			// The result passed to onPostExecute is the same list kept in tempList, and may be
			// null.
			return tempList;
		}

		@Override
		protected void onPostExecute(List<CloudContactorBean> result) {
			super.onPostExecute(result);
			int count = 0;
			if (tempList != null) {
				count = tempList.size();
				// 不要删除
			}
			// Dismissing only a dialog that is still showing avoids acting on one the user already
			// cancelled.
			if (digDownload != null && digDownload.isShowing()) {
				digDownload.dismiss();
			}
			// The refresh broadcast and the success dialog are sent only when the network was up at
			// construction and the contact list came back.
			if (isNetWorkConnected && tempList != null) {
				Intent intent = new Intent();
				intent.putExtra("contacts", "contacts");
				intent.setAction("refeshLocalContact");
				context.sendBroadcast(intent);
				CustomDialog.Builder builder = new CustomDialog.Builder(context);
				builder.setTitle("" + context.getText(R.string.dialog_title))
						.setMessage("" + context.getText(R.string.cloud_down_yes))
						.setNegativeButton(
								"" + context.getText(R.string.dialog_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
				builder.create().show();
			} else {
				// The no_inter toast is shown both when there was no network and when the download
				// returned no list.
				Toast.makeText(context,
						context.getText(R.string.no_inter),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

}
