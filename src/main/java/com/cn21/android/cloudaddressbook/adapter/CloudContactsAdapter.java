/*
 * Binds a list of cloud contact file beans to rows that show the file name, the owner's mobile, a
 * share-state text, a card count and a two-line details link. When isShowTitle is set, a header
 * appears on the first row of each run of equal flag values. Its text depends on whether the row
 * belongs to the phone number saved in preferences, on the share type, on the flag and on
 * CloudContactFileDao.titleStatus. Clicks on the details link go through one shared listener to
 * the OnClickCallback with the row position. syncData fills counts with the length of each flag
 * run; the constructor calls it, but setData and setisShowTitle do not.
 */
package com.cn21.android.cloudaddressbook.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 云通讯录列表适配器
 * 
 * 
 */
public class CloudContactsAdapter extends BaseAdapter {
	private static final String TAG = CloudContactsAdapter.class.getSimpleName();
	public boolean isShowTitle = false;
	public boolean isSearch = false;
	private List<CloudContactFileBean> contactList;
	private LayoutInflater layoutInflater;
	private Context context;
	private OnClickCallback callback;
	/**
	 * Read once in the constructor from the "CLOUD_CONTACT" preferences, with "0" when
	 * "MOBILE_NUM" is absent; compared with each bean's owner mobile to choose the header text.
	 */
	private String phoneId = "";
	/**
	 * One entry per run of consecutive equal flags, in list order; filled only by syncData while
	 * isShowTitle is true, so it stays null if titles were off.
	 */
	public int[] counts;

	public CloudContactsAdapter(Context context, List<CloudContactFileBean> contactList,
			OnClickCallback callback, boolean isShowTitle) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		this.contactList = contactList;
		this.callback = callback;
		this.isShowTitle = isShowTitle;
		phoneId = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE)
				.getString("MOBILE_NUM", "0");

		syncData();

	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.contacts_cloud_item, null);

			holder = new ViewHolder();

			holder.txtPhone = (TextView) convertView.findViewById(R.id.txt_cloud_contact_phone);
			holder.txtName = (TextView) convertView.findViewById(R.id.txt_cloud_contact_filename);

			holder.txtCount = (TextView) convertView.findViewById(R.id.txt_contact_count);

			holder.txtState = (TextView) convertView.findViewById(R.id.txt_cloud_contact_state);

			holder.txtDetails = (TextView) convertView.findViewById(R.id.cloud_contancts_details);

			holder.txtDetails.setOnClickListener(onDetailsClick);

			holder.mainLL = (LinearLayout) convertView.findViewById(R.id.cloud_more);
			holder.titleBg = (TextView) convertView.findViewById(R.id.my_title_bg);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CloudContactFileBean bean = contactList.get(position);
		holder.txtName.setText(bean.getName());
		holder.txtPhone.setText(bean.getOwnerMobile());
		holder.txtState.setText(Tools.getState(bean.getShareType(), context));
		holder.txtCount.setText(String.format(
				context.getResources().getString(R.string.test_xliff),
				bean.getCards()));

		// The row position is re-tagged on every bind because views are recycled; the shared
		// onDetailsClick listener reads it back to know which row was clicked.
		holder.txtDetails.setTag(position);
		holder.txtDetails.setText(Html.fromHtml(context.getResources().getString(
				R.string.cloud_view_details_1)
				+ "<br/>"
				+ context.getResources().getString(R.string.cloud_view_details_2)));
		// A row heads a section when its flag differs from the previous row's; row 0 compares
		// against "", so it gets a header unless its own flag is "".
		if (isShowTitle) {
			try {
				String previousFlag = "";
				if ((position - 1) >= 0) {
					previousFlag = contactList.get(position - 1).getFlag();
				}
				String currentFlag = bean.getFlag();
				if (!currentFlag.equals(previousFlag)) {
					// 显示标题
					holder.titleBg.setVisibility(View.VISIBLE);
				} else {
					holder.titleBg.setVisibility(View.GONE);
				}
				// Rows owned by this phone, or with share type "2" or "5", are split by flag;
				// every other row is labelled "我的云通讯录".
				if (phoneId.equals(bean.getOwnerMobile()) || "2".equals(bean.getShareType()) || "5".equals(bean.getShareType())) {
					// Flag "1" rows get the "我的云通讯录" header unless CloudContactFileDao.titleStatus
					// is set, in which case the header is hidden even on the first row of the run.
					if (bean.getFlag().equals("1")) {
						// 本地
						if (!CloudContactFileDao.titleStatus) {
							// 添加标题
							holder.titleBg.setText("我的云通讯录");
						}
						else {
							holder.titleBg.setVisibility(View.GONE);
						}
					} else {
						// 云端
						holder.titleBg.setText("云端共享通讯录");
					}

				} else {
					// 云端
					holder.titleBg.setText("我的云通讯录");
				}
			} catch (Exception e) {
			}

		} else {

			holder.titleBg.setVisibility(View.GONE);

		}
		return convertView;
	}

	private View.OnClickListener onDetailsClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag is the Integer position written in getView, so this cast relies on that bind
			// having run for this view.
			int pos = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.cloud_contancts_details:

				callback.onDownloadClik(pos);

				break;

			default:
				break;
			}

		}
	};

	public interface OnClickCallback {

		public void onDownloadClik(int positon);

		public void onLookClik(int position);
	}

	public final class ViewHolder {
		public TextView txtPhone;
		public TextView txtName;
		public TextView txtCount;
		public TextView txtState;
		public TextView txtDetails;
		public LinearLayout mainLL;
		public TextView titleBg;
	}

	/**
	 * 设置数据
	 * 
	 * @param list
	 */
	public void setData(List<CloudContactFileBean> list) {
		// Only swaps the list; call syncData afterwards if counts must match the new data.
		contactList = list;
	}

	public void setisShowTitle(boolean b) {
		isShowTitle = b;
	}

	public void setSeach(boolean isSearch) {
		this.isSearch = isSearch;
	}

	/**
	 * Walks the list comparing each flag with the next one, closing a run when they differ. The
	 * last row is compared with " ", so its run closes unless its flag is " ". Example: flags
	 * "1","1","2" give count 1 then 2 at i=1 (run closed), then 1 at i=2, so counts is {2, 1}.
	 */
	public void syncData() {

		try {
			if (isShowTitle) {
				int count = 0;
				List<Integer> countsList = new ArrayList<Integer>();
				for (int i = 0; i < contactList.size(); i++) {
					String nextFlag = " ";
					if ((i + 1) < contactList.size()) {
						nextFlag = contactList.get(i + 1).getFlag();
					}
					String currentFlag = contactList.get(i).getFlag();

					if (currentFlag.equals(nextFlag)) {
						// 相等
						count++;
					} else {
						// 不相等
						count++;
						countsList.add(count);
						count = 0;
					}
				}
				// Copies the boxed run lengths into the public primitive array that callers read.
				counts = new int[countsList.size()];
				for (int i = 0; i < countsList.size(); i++) {
					counts[i] = countsList.get(i);
				}
			}
		} catch (Exception e) {

		}

	}

}
