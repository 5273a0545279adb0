/*
 * Shows one cloud address-book card on a detail screen and lets the user call, text or email it,
 * open a weibo entry, or copy it into the device contacts. onCreate loads the card, from
 * SeachManager.fetchCard when the "inter" extra is "1" and from ContactManager's local store
 * otherwise. init then fills the text views, hides blank rows and sections through isShowControl,
 * and builds the phoneNums and emails arrays. The call, message and email buttons read those
 * arrays: with one entry they act at once, and with several they open a managed single-choice
 * dialog, where the shared opt field tells the number dialog whether to call or text. Calls are
 * logged through RecentPeopleDao before dialing, and the insert button writes the displayed text
 * to the contacts provider in one batch.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.SeachManager;
import com.cn21.android.cloudaddressbook.dao.RecentPeopleDao;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

/**
 * Registers itself as the click listener for the four buttons, the insert label and the three
 * weibo rows, and onClick tells them apart by view id.
 */
public class CloudContactDetailActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Dialog ids for showDialog, onCreateDialog, dismissDialog and removeDialog; they must stay
	 * distinct, and any other id falls through to the superclass in onCreateDialog.
	 */
	private static final int DIA_CHOCIE_NUM = 1;
	private static final int DIA_CHOCIE_EMAIL = 2;
	private ImageView igwBack;
	private ImageView igwCall;
	private ImageView igwMsg;
	private ImageView igwEmail;
	private TextView insertLoaclContact;

	private TextView name;
	private TextView mobileNum;
	private TextView companyName;
	private TextView email;
	private TextView post;
	private TextView mobile1;
	private TextView mobile2;
	private TextView offiCall;
	private TextView homeCall;
	private TextView otherCall;
	private TextView im1;
	private TextView im2;
	private TextView email2;
	private TextView companyName2;
	private TextView address;
	private TextView notes;
	private TextView department;
	private TextView weibo1;
	private TextView weibo2;
	private TextView weibo3;

	/**
	 * Card loaded in onCreate; it stays null when the lookup finds nothing, in which case init
	 * never runs and the views keep their layout defaults.
	 */
	private CloudContactorBean bean;
	/**
	 * Non-blank mailbox values in the order mailbox1, mailbox2; null until init runs, which
	 * sendEmail treats like an empty list.
	 */
	private CharSequence[] emails; // 邮箱
	/**
	 * Non-blank numbers gathered by init in a fixed order; the number dialog preselects index 0,
	 * and a null array makes call and sendMsg show the no-number toast.
	 */
	private CharSequence[] phoneNums;// 号码

	private ImageView titleImage;
	private LinearLayout detailLine;
	private TextView detailText;
	private LinearLayout phoneLine;
	private TextView phoneText;
	private LinearLayout communionLine;
	private TextView communion;
	private LinearLayout weiboLine;
	private TextView weibo;
	/**
	 * Value of the "contactID" extra; used for the card lookup and stored as the file id of each
	 * recent-people row.
	 */
	String contactId;

	// 显示为空控制
	private TextView mobile1Title;
	private TextView mobile2Title;
	private TextView offiCallTitle;
	private TextView homeCallTitle;
	private TextView otherCallTitle;
	private TextView im1Title;
	private TextView im2Title;
	private TextView email2Title;
	private TextView companyName2Title;
	private TextView addressTitle;
	private TextView notesTitle;
	private TextView departmentTitle;

	private TextView weibo1Title;
	private TextView weibo2Title;
	private TextView weibo3Title;
	/**
	 * Both are recreated on every addrecentPeople call, so neither keeps state between calls.
	 */
	private RecentPeopleDao recentDB;
	private RecentPeopleBean recentBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_contactor_detail);

		igwBack = (ImageView) findViewById(R.id.iv_back);
		igwBack.setOnClickListener(this);
		igwCall = (ImageView) findViewById(R.id.igw_call);
		igwCall.setOnClickListener(this);
		igwMsg = (ImageView) findViewById(R.id.igw_send_msg);
		igwMsg.setOnClickListener(this);
		igwEmail = (ImageView) findViewById(R.id.igw_send_email);
		igwEmail.setOnClickListener(this);
		insertLoaclContact = (TextView) findViewById(R.id.insert_local_contact);
		insertLoaclContact.setOnClickListener(this);

		Intent intent = getIntent();
		// getExtras() must be non-null here, so the activity has to be started with an extras
		// bundle.
		contactId = intent.getExtras().getString("contactID");

		// The "inter" extra must be present, because equals is called on the returned string; "1"
		// selects the SeachManager lookup, any other value the local lookup.
		if (intent.getExtras().getString("inter")
				.equals("1")) {
			// fileId is read only on this path and is passed to fetchCard together with the
			// contact id.
			String contactFileId = intent.getExtras().getString("fileId");
			bean = SeachManager.fetchCard(CloudContactDetailActivity.this,
					contactId, contactFileId);
		} else {
			bean = ContactManager.getCloudContactorBeanFromDB(
					CloudContactDetailActivity.this, contactId);
		}
		// With no card, the click handlers for the buttons still work: call, sendMsg and sendEmail
		// find null arrays and show their toasts.
		if (bean != null) {
			init();
		}
	}

	/**
	 * Texts must be set before isShowControl runs, since that method decides visibility purely
	 * from each TextView's current text, and the title views it hides are looked up just before
	 * the call.
	 */
	private void init() {
		phoneText = (TextView) findViewById(R.id.phone_text);
		phoneLine = (LinearLayout) findViewById(R.id.phone_line);
		communion = (TextView) findViewById(R.id.communion);
		communionLine = (LinearLayout) findViewById(R.id.communion_line);
		weibo = (TextView) findViewById(R.id.weibo);
		weiboLine = (LinearLayout) findViewById(R.id.weibo_line);
		detailText = (TextView) findViewById(R.id.detail_text);
		detailLine = (LinearLayout) findViewById(R.id.detail_line);

		// 联系人姓名
		name = (TextView) findViewById(R.id.txt_contact_name);
		name.setText(bean.getName());

		// 手机号码
		mobileNum = (TextView) findViewById(R.id.txt_contact_mobile_num);
		mobileNum.setText(bean.getMobile());

		// 公司名称
		companyName = (TextView) findViewById(R.id.txt_company_name);
		companyName.setText(bean.getCompany());

		// 电子邮箱
		email = (TextView) findViewById(R.id.txt_contact_email);
		email.setText(bean.getMailbox1());

		// 职位
		post = (TextView) findViewById(R.id.txt_post);
		post.setText(bean.getPost());

		// 手机号码1
		mobile1 = (TextView) findViewById(R.id.txt_mobile1);
		mobile1.setText(bean.getMobile2());

		// 手机号码2
		mobile2 = (TextView) findViewById(R.id.txt_mobile2);
		mobile2.setText(bean.getMobile3());

		// 公司电话
		offiCall = (TextView) findViewById(R.id.txt_company_call);
		offiCall.setText(bean.getOffice_call());

		// 家庭电话
		homeCall = (TextView) findViewById(R.id.txt_home_call);
		homeCall.setText(bean.getHome_call());

		// 其他电话
		otherCall = (TextView) findViewById(R.id.txt_other_call);
		otherCall.setText(bean.getOther_call());

		// im1
		im1 = (TextView) findViewById(R.id.txt_im1);
		im1.setText(bean.getIm1());

		// im2
		im2 = (TextView) findViewById(R.id.txt_im2);
		im2.setText(bean.getIm2());

		// 邮箱2
		email2 = (TextView) findViewById(R.id.txt_email2);
		email2.setText(bean.getMailbox2());

		// 微博1
		weibo1 = (TextView) findViewById(R.id.txt_weibo1);
		weibo1.setText(bean.getWeibo1());

		// 微博2
		weibo2 = (TextView) findViewById(R.id.txt_weibo2);
		weibo2.setText(bean.getWeibo2());

		// 微博3
		weibo3 = (TextView) findViewById(R.id.txt_weibo3);
		weibo3.setText(bean.getWeibo3());
		// 设置 微博点击，进入 微博界面
		weibo1.setOnClickListener(this);
		weibo2.setOnClickListener(this);
		weibo3.setOnClickListener(this);

		// 公司名称2
		companyName2 = (TextView) findViewById(R.id.txt_company_name2);
		// Shows the same company value as the header row; insertContact reads this view, not the
		// header, for the organization row.
		companyName2.setText(bean.getCompany());

		// 地址
		address = (TextView) findViewById(R.id.txt_address);
		address.setText(bean.getAddress());

		// 备注
		notes = (TextView) findViewById(R.id.txt_notes);
		notes.setText(bean.getNotes());

		// 部门
		department = (TextView) findViewById(R.id.txt_department);
		department.setText(bean.getDepartment());
		titleImage = (ImageView) findViewById(R.id.title_image);

		mobile1Title = ((TextView) findViewById(R.id.txt_mobile1_title));
		mobile2Title = ((TextView) findViewById(R.id.txt_mobile2_title));
		offiCallTitle = ((TextView) findViewById(R.id.txt_company_call_title));
		homeCallTitle = ((TextView) findViewById(R.id.txt_home_call_title));
		otherCallTitle = ((TextView) findViewById(R.id.txt_other_call_title));
		im1Title = ((TextView) findViewById(R.id.txt_im1_title));
		im2Title = ((TextView) findViewById(R.id.txt_im2_title));
		email2Title = ((TextView) findViewById(R.id.txt_email2_title));

		weibo1Title = ((TextView) findViewById(R.id.txt_weibo1_title));
		weibo2Title = ((TextView) findViewById(R.id.txt_weibo2_title));
		weibo3Title = ((TextView) findViewById(R.id.txt_weibo3_title));
		companyName2Title = ((TextView) findViewById(R.id.txt_company_name2_title));
		addressTitle = ((TextView) findViewById(R.id.txt_address_title));
		notesTitle = ((TextView) findViewById(R.id.txt_notes_title));
		departmentTitle = ((TextView) findViewById(R.id.txt_department_title));

		// Runs only after every value view and title view above has been assigned, otherwise its
		// getText calls would hit null fields.
		isShowControl();

		// 电话list
		ArrayList<String> temp = new ArrayList<String>();

		// Numbers are added in the order mobile, mobile2, mobile3, homeTel, office_call,
		// other_call; blank or whitespace-only values are skipped, but kept values are added
		// untrimmed. For example, a card with only mobile and office_call set gives an array of
		// length 2, so call opens the choice dialog.
		if (bean.getMobile() != null && bean.getMobile().trim().length() > 0) {
			temp.add(bean.getMobile());
		}

		if (bean.getMobile2() != null && bean.getMobile2().trim().length() > 0) {
			temp.add(bean.getMobile2());
		}

		if (bean.getMobile3() != null && bean.getMobile3().trim().length() > 0) {
			temp.add(bean.getMobile3());
		}

		// The list reads getHomeTel, while the home row on screen shows getHome_call.
		if (bean.getHomeTel() != null && bean.getHomeTel().trim().length() > 0) {
			temp.add(bean.getHomeTel());
		}

		if (bean.getOffice_call() != null
				&& bean.getOffice_call().trim().length() > 0) {
			temp.add(bean.getOffice_call());
		}

		if (bean.getOther_call() != null
				&& bean.getOther_call().trim().length() > 0) {
			temp.add(bean.getOther_call());
		}
		// Copied into a CharSequence array because setSingleChoiceItems in onCreateDialog takes
		// one.
		phoneNums = new CharSequence[temp.size()];
		for (int i = 0; i < temp.size(); i++) {
			phoneNums[i] = temp.get(i);
		}
		// emails
		temp.clear();
		if (bean.getMailbox1() != null && bean.getMailbox1().trim().length() > 0) {
			temp.add(bean.getMailbox1());
		}
		if (bean.getMailbox2() != null && bean.getMailbox2().trim().length() > 0) {
			temp.add(bean.getMailbox2());
		}

		emails = new CharSequence[temp.size()];
		for (int i = 0; i < temp.size(); i++) {
			emails[i] = temp.get(i);
		}
	}

	/**
	 * Opens the field text as a URI with ACTION_VIEW, unchanged. Text that no installed app can
	 * handle, such as a plain handle, opens nothing.
	 */
	public void WeiBo(String uri) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(uri);
		intent.setData(content_url);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides each blank value row together with its title using GONE, so the row takes no space; a
	 * section header and its divider line are hidden only when every row of that section is blank,
	 * and titleImage only when all fifteen rows in the four sections are blank.
	 */
	private void isShowControl() {
		if (mobile1.getText() == null
				|| mobile1.getText().toString().trim().equals("")) {
			mobile1.setVisibility(View.GONE);
			mobile1Title.setVisibility(View.GONE);
		}

		if (mobile2.getText() == null
				|| mobile2.getText().toString().trim().equals("")) {
			mobile2.setVisibility(View.GONE);
			mobile2Title.setVisibility(View.GONE);
		}

		if (offiCall.getText() == null
				|| offiCall.getText().toString().trim().equals("")) {
			offiCall.setVisibility(View.GONE);
			offiCallTitle.setVisibility(View.GONE);
		}

		if (homeCall.getText() == null
				|| homeCall.getText().toString().trim().equals("")) {
			homeCall.setVisibility(View.GONE);
			homeCallTitle.setVisibility(View.GONE);
		}

		if (otherCall.getText() == null
				|| otherCall.getText().toString().trim().equals("")) {
			otherCall.setVisibility(View.GONE);
			otherCallTitle.setVisibility(View.GONE);
		}

		// The phone section covers the five secondary number rows; the primary mobile shown in the
		// header is not part of this check.
		if ((mobile1.getText() == null || mobile1.getText().toString().trim()
				.equals(""))
				&& (mobile2.getText() == null || mobile2.getText().toString()
						.trim().equals(""))
				&& (offiCall.getText() == null || offiCall.getText().toString()
						.trim().equals(""))
				&& (homeCall.getText() == null || homeCall.getText().toString()
						.trim().equals(""))
				&& (otherCall.getText() == null || otherCall.getText()
						.toString().trim().equals(""))) {
			phoneText.setVisibility(View.GONE);
			phoneLine.setVisibility(View.GONE);
		}

		if (im1.getText() == null
				|| im1.getText().toString().trim().equals("")) {
			im1.setVisibility(View.GONE);
			im1Title.setVisibility(View.GONE);
		}

		if (im2.getText() == null
				|| im2.getText().toString().trim().equals("")) {
			im2.setVisibility(View.GONE);
			im2Title.setVisibility(View.GONE);
		}

		if (email2.getText() == null
				|| email2.getText().toString().trim().equals("")) {
			email2.setVisibility(View.GONE);
			email2Title.setVisibility(View.GONE);
		}

		// The communication section groups im1, im2 and the second mailbox; the first mailbox is
		// shown in the header and does not count here.
		if ((im1.getText() == null || im1.getText().toString().trim()
				.equals(""))
				&& (im2.getText() == null || im2.getText().toString().trim()
						.equals("")) && (email2.getText() == null || email2
				.getText().toString().trim().equals(""))) {
			communion.setVisibility(View.GONE);
			communionLine.setVisibility(View.GONE);
		}

		// 微博
		if (weibo1.getText() == null
				|| weibo1.getText().toString().trim().equals("")) {
			weibo1.setVisibility(View.GONE);
			weibo1Title.setVisibility(View.GONE);
		}

		if (weibo2.getText() == null
				|| weibo2.getText().toString().trim().equals("")) {
			weibo2.setVisibility(View.GONE);
			weibo2Title.setVisibility(View.GONE);
		}

		if (weibo3.getText() == null
				|| weibo3.getText().toString().trim().equals("")) {
			weibo3.setVisibility(View.GONE);
			weibo3Title.setVisibility(View.GONE);
		}

		if ((weibo1.getText() == null || weibo1.getText().toString().trim()
				.equals(""))
				&& (weibo2.getText() == null || weibo2.getText().toString()
						.trim().equals(""))
				&& (weibo3.getText() == null || weibo3.getText().toString()
						.trim().equals(""))) {
			weibo.setVisibility(View.GONE);
			weiboLine.setVisibility(View.GONE);
		}

		// 详细信息
		if (companyName2.getText() == null
				|| companyName2.getText().toString().trim().equals("")) {
			companyName2.setVisibility(View.GONE);
			companyName2Title.setVisibility(View.GONE);
		}

		if (address.getText() == null
				|| address.getText().toString().trim().equals("")) {
			address.setVisibility(View.GONE);
			addressTitle.setVisibility(View.GONE);
		}

		if (notes.getText() == null
				|| notes.getText().toString().trim().equals("")) {
			notes.setVisibility(View.GONE);
			notesTitle.setVisibility(View.GONE);
		}

		if (department.getText() == null
				|| department.getText().toString().trim().equals("")) {
			department.setVisibility(View.GONE);
			departmentTitle.setVisibility(View.GONE);
		}

		// The detail section covers company, address, notes and department, in the order their
		// rows were checked above.
		if ((companyName2.getText() == null || companyName2.getText()
				.toString().trim().equals(""))
				&& (address.getText() == null || address.getText().toString()
						.trim().equals(""))
				&& (notes.getText() == null || notes.getText().toString()
						.trim().equals(""))
				&& (department.getText() == null || department.getText()
						.toString().trim().equals(""))) {
			detailText.setVisibility(View.GONE);
			detailLine.setVisibility(View.GONE);
		}

		// Repeats the four section conditions joined by AND, so the title image stays visible as
		// long as any one of the fifteen rows has text.
		if ((companyName2.getText() == null || companyName2.getText()
				.toString().trim().equals(""))
				&& (address.getText() == null || address.getText().toString()
						.trim().equals(""))
				&& (notes.getText() == null || notes.getText().toString()
						.trim().equals(""))
				&& (department.getText() == null || department.getText()
						.toString().trim().equals(""))

				// 微博
				&& (weibo1.getText() == null || weibo1.getText().toString()
						.trim().equals(""))
				&& (weibo2.getText() == null || weibo2.getText().toString()
						.trim().equals(""))
				&& (weibo3.getText() == null || weibo3.getText().toString()
						.trim().equals(""))

				// 沟通方式
				&& (im1.getText() == null || im1.getText().toString().trim()
						.equals(""))
				&& (im2.getText() == null || im2.getText().toString().trim()
						.equals(""))
				&& (email2.getText() == null || email2.getText().toString()
						.trim().equals(""))

				// 电话号码
				&& (mobile1.getText() == null || mobile1.getText().toString()
						.trim().equals(""))
				&& (mobile2.getText() == null || mobile2.getText().toString()
						.trim().equals(""))
				&& (offiCall.getText() == null || offiCall.getText().toString()
						.trim().equals(""))
				&& (homeCall.getText() == null || homeCall.getText().toString()
						.trim().equals(""))
				&& (otherCall.getText() == null || otherCall.getText()
						.toString().trim().equals(""))) {
			titleImage.setVisibility(View.GONE);
		}
	}

	// 把联系人信息加入数据库
	public void addrecentPeople(String num) {
		recentBean = new RecentPeopleBean();
		recentBean.setFileId(contactId);
		recentBean.setId(bean.getId());
		recentBean.setName(bean.getName());
		recentBean.setPhoneNumber(num);
		recentBean.setNumber(1);

		// Time.month is zero-based, hence the +1; fields are joined without padding, so month
		// field 2 prints as 3 and minute 7 prints as 7, not 07.
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		String timer = t.year + "-" + (t.month + 1) + "-" + t.monthDay + " "
				+ t.hour + ":" + t.minute;
		recentBean.setTime(timer);

		// A new DAO is created for each logged call and kept in the field afterward.
		recentDB = new RecentPeopleDao(CloudContactDetailActivity.this);
		recentDB.addToDB(recentBean);
	}

	/**
	 * Builders for the two choice dialogs, replaced each time onCreateDialog builds that dialog.
	 */
	private AlertDialog.Builder chocieNumDialog;
	private AlertDialog.Builder chocieEmailDialog;
	/**
	 * Set to "call" by call() and "send" by sendMsg() just before showDialog, and read when a
	 * number is picked; the email path never reads it.
	 */
	private String opt;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIA_CHOCIE_NUM:
			chocieNumDialog = new AlertDialog.Builder(this);
			chocieNumDialog.setIcon(R.drawable.icon);
			chocieNumDialog.setTitle(getText(R.string.select_number));
			chocieNumDialog.setSingleChoiceItems(phoneNums, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// opt holds the action of the button that opened the dialog; which is
							// the picked row, so which 1 uses phoneNums[1].
							if (opt.equalsIgnoreCase("call")) {
								dismissDialog(DIA_CHOCIE_NUM);
								doCall(phoneNums[which].toString());
							} else {
								dismissDialog(DIA_CHOCIE_NUM);
								doSendMsg(phoneNums[which].toString());
							}

							// Dropping the cached dialog makes the next showDialog(DIA_CHOCIE_NUM)
							// rebuild it from the current phoneNums.
							removeDialog(DIA_CHOCIE_NUM);
						}

					});
			chocieNumDialog.create();
			dialog = chocieNumDialog.show();
			break;

		case DIA_CHOCIE_EMAIL:
			chocieEmailDialog = new AlertDialog.Builder(this);
			chocieEmailDialog.setTitle(getText(R.string.select_emial));
			chocieEmailDialog.setIcon(R.drawable.icon);
			chocieEmailDialog.setSingleChoiceItems(emails, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The email dialog is only dismissed, not removed, so later showDialog
							// calls reuse the cached dialog and its original list.
							doSendEmail(emails[which].toString());
							dismissDialog(DIA_CHOCIE_EMAIL);
						}

					});
			chocieEmailDialog.create();
			dialog = chocieEmailDialog.show();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.igw_send_msg:
			sendMsg();
			break;
		case R.id.igw_send_email:
			sendEmail();
			break;
		case R.id.igw_call:
			call();
			break;
		case R.id.insert_local_contact:
			// Adding to the device contacts needs a confirmation in a CustomDialog first; the No
			// button only closes it.
			CustomDialog.Builder addFileDialog = new CustomDialog.Builder(this);
			addFileDialog
					.setTitle(getText(R.string.dialog_title) + "")
					.setMessage(getText(R.string.add_file) + "")
					.setPositiveButton(getText(R.string.dialog_yes) + "",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The confirm dialog is dismissed first, so the toast shows
									// over the detail screen. A card that was not found cannot be
									// added.
									if (bean != null && insertContact()) {
										Toast.makeText(
												CloudContactDetailActivity.this,
												getText(R.string.add_file_yes),
												Toast.LENGTH_SHORT).show();

										// 本地联系人数量加1
										Intent i = new Intent();
										// Other components that register for this action string
										// are told that a local contact was added.
										i.setAction("refeshContactBendi");
										sendBroadcast(i);

										// Also records the addition as a persistent flag in the
										// private "CLOUD_CONTACT" preferences; commit writes it
										// synchronously before the handler returns.
										SharedPreferences settings = CloudContactDetailActivity.this
												.getSharedPreferences(
														"CLOUD_CONTACT",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor e = settings
												.edit();
										e.putBoolean("localCountAdd", true);
										e.commit();

									} else {
										Toast.makeText(
												CloudContactDetailActivity.this,
												getText(R.string.add_file_no),
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(getText(R.string.dialog_no) + "",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			addFileDialog.create().show();

			break;
		case R.id.txt_weibo1:
			WeiBo(weibo1.getText().toString());
			break;
		case R.id.txt_weibo2:
			WeiBo(weibo2.getText().toString());
			break;
		case R.id.txt_weibo3:
			WeiBo(weibo3.getText().toString());
			break;
		}
	}

	/**
	 * Builds a single batch of nine insert operations: one raw contact with null account type and
	 * name, then name, mobile, home phone, office phone, email, company, address and note rows.
	 * Values are read from the displayed TextViews, so init must have filled them. Returns true
	 * unless applyBatch throws one of the two caught exceptions.
	 */
	public boolean insertContact() {
		boolean succeed = true;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Captured while the list is still empty, so it is 0, the index the raw-contact insert
		// takes next; each data row uses it as a back reference and receives the new raw contact
		// id when the batch is applied.
		int rawContactInsertIndex = ops.size();

		// 姓名
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(
						ContactsContract.RawContacts.ACCOUNT_TYPE,
						null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
						null).build());

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						name.getText()).build());
		
		// 手机号码
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						mobileNum.getText())
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, getText(R.string.phone_number))
				.build());

		// 家庭电话
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						homeCall.getText())
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
						getText(R.string.home_number)).build());

		// 公司电话
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						offiCall.getText())
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
						getText(R.string.office_number)).build());

		// 邮箱
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.DATA,
						email.getText())
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_WORK)
				.build());

		// 公司
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
						companyName2.getText())
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.TYPE_WORK).build());

		// 地址
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
						address.getText())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
				.build());

		// 备注
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, notes.getText())
				.build());

		// Both checked exceptions are logged and reported as false; the caller then shows the
		// failure toast.
		try {
			getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
			succeed = false;

		} catch (OperationApplicationException e) {
			e.printStackTrace();
			succeed = false;

		}
		return succeed;
	}

	/**
	 * Zero numbers show a toast, one number is dialed at once, and two or more open the choice
	 * dialog, with opt set first so the dialog calls rather than texts.
	 */
	private void call() {
		opt = "call";
		if (phoneNums != null && phoneNums.length > 0) {
			if (phoneNums.length > 1) {
				showDialog(DIA_CHOCIE_NUM);
			} else {
				doCall(phoneNums[0].toString());
			}
		} else {
			Toast.makeText(CloudContactDetailActivity.this,
					getText(R.string.number_no), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The call is logged before the dialer is started.
	 */
	private void doCall(String num) {
		addrecentPeople(num);
		Tools.callThePhone(CloudContactDetailActivity.this, num);
	}

	private void doSendEmail(String email) {
		Tools.sendEmail(CloudContactDetailActivity.this, email);
	}

	private void doSendMsg(String num) {
		Tools.sendMsg(CloudContactDetailActivity.this, num);
	}

	/**
	 * Same branching as call(), with the email list: one mailbox opens the email action directly,
	 * several open the email dialog.
	 */
	private void sendEmail() {
		if (emails != null && emails.length > 0) {
			if (emails.length > 1) {
				showDialog(DIA_CHOCIE_EMAIL);
			} else {
				doSendEmail(emails[0].toString());
			}

		} else {
			Toast.makeText(CloudContactDetailActivity.this,
					getText(R.string.emial_no), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirrors call() with opt set to "send", so a pick in the shared number dialog sends a message
	 * instead of dialing.
	 */
	private void sendMsg() {
		opt = "send";
		if (phoneNums != null && phoneNums.length > 0) {
			if (phoneNums.length > 1) {
				showDialog(DIA_CHOCIE_NUM);
			} else {
				doSendMsg(phoneNums[0].toString());
			}
		} else {
			Toast.makeText(CloudContactDetailActivity.this,
					getText(R.string.number_no), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
