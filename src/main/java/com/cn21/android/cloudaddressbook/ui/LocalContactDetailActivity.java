/*
 * Shows one phone contact, looked up by the long "contactID" extra, and offers call, SMS, email
 * and edit actions. onCreate loads the bean through ContactManager, fills the text views and
 * photo, and builds phoneNums from the contact's non-blank numbers. call() and sendMsg() both use
 * that array: they act directly on a single number or open a shared chooser dialog, and the opt
 * field tells the chooser which action to run. Each call is written to the recent-people store
 * before dialing. When the editor opened under REQCODE returns RESULT_OK, the contact is loaded
 * again.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.dao.RecentPeopleDao;
import com.cn21.android.cloudaddressbook.model.LocalContactorBean;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

public class LocalContactDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Id of the managed chooser dialog. It is passed to showDialog, matched in onCreateDialog and
	 * removed after each pick.
	 */
	private final static int DIA_CHOCIE_NUM = 1;
	/**
	 * Request code sent to the contact editor. onActivityResult reloads only for this code
	 * together with RESULT_OK.
	 */
	private static final int REQCODE = 10;

	private AlertDialog.Builder chocieNumDialog; //选择打电话的号码的dialog

	private TextView name;
	private TextView mobileNum;
	private TextView mobileNum2;
	private TextView homeNum;
	private TextView email;
	
	private ImageView igwphoto;
	private ImageView igwBack;
	private ImageView igwCall;
	private ImageView igwMsg;
	private ImageView igwEmail;
	
	/**
	 * Read from the "contactID" extra. It is used for both loads and to open the editor.
	 */
	private Long contactId;
	/**
	 * Null when no contact was found for the id. In that case the views keep their layout defaults
	 * and phoneNums stays null.
	 */
	private LocalContactorBean bean;
	
	/**
	 * Set to "call" by call() and to "send" by sendMsg() just before the chooser is shown. The
	 * chooser's click handler reads it to pick doCall or doSendMsg.
	 */
	private String opt;
	/**
	 * Holds the non-blank numbers in the order mobile, mobile2, home. For example, a contact with
	 * a mobile and a home number but a blank second mobile gives two entries with the mobile
	 * first, so the chooser opens.
	 */
	private CharSequence[] phoneNums;
	/**
	 * Popup built around menuView at a fixed 100 by 100 size. showMenu toggles it and showEdit
	 * closes it.
	 */
	private PopupWindow pWindow;
	private TextView igwDoEdit;
	private View menuView;
	
	public RecentPeopleDao recentDB;
	public RecentPeopleBean recentBean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.local_contactor_detail);

		
		igwphoto = (ImageView) findViewById(R.id.list_item_img_view);
		
		
		igwBack = (ImageView) findViewById(R.id.iv_back);
		igwBack.setOnClickListener(this);
		
		findViewById(R.id.btn_modify).setOnClickListener(this);
		
		igwCall = (ImageView) findViewById(R.id.igw_call);
		igwCall.setOnClickListener(this);
		igwMsg = (ImageView) findViewById(R.id.igw_send_msg);
		igwMsg.setOnClickListener(this);
		igwEmail = (ImageView) findViewById(R.id.igw_send_email);
		igwEmail.setOnClickListener(this);
		
		name = (TextView) findViewById(R.id.txt_contact_name);
		mobileNum = (TextView) findViewById(R.id.txt_contact_mobile_num);
		mobileNum2 = (TextView) findViewById(R.id.txt_contact_mobile_num2);
		homeNum = (TextView) findViewById(R.id.txt_contact_home_num);
		email = (TextView) findViewById(R.id.txt_contact_email);
		
		menuView = View.inflate(this, R.layout.edit_popupwindow, null);
		
		igwDoEdit = (TextView) menuView.findViewById(R.id.card_edit);
		igwDoEdit.setOnClickListener(this);
        
        pWindow = new PopupWindow(menuView , 100 , 100);  
		
		
		contactId = this.getIntent().getExtras().getLong("contactID");
		
		bean = ContactManager.getPhoneContactId(this, contactId);
		if(bean != null){
			
			name.setText(bean.getName());
			mobileNum.setText(bean.getMobile());
			mobileNum2.setText(bean.getMobile2());
			homeNum.setText(bean.getHomeTel());
			email.setText(bean.getEmail());
			if (bean.getFace() != null) {
				igwphoto.setImageBitmap(bean.getFace());
			} else {
				igwphoto.setImageResource(R.drawable.no_pic);
			}
			ArrayList<String> numbers = new ArrayList<String>();
			// A number made only of whitespace is skipped, but a kept number is stored untrimmed.
			if(bean.getMobile() != null && bean.getMobile().trim().length() > 0){
				numbers.add(bean.getMobile());
			}
			if(bean.getMobile2() != null && bean.getMobile2().trim().length() > 0){
				numbers.add(bean.getMobile2());
			}
			if(bean.getHomeTel() != null && bean.getHomeTel().trim().length() > 0){
				numbers.add(bean.getHomeTel());
			}
			// Copied into a CharSequence array because setSingleChoiceItems takes that type.
			phoneNums = new CharSequence[numbers.size()];
			for(int i = 0; i< numbers.size(); i++){
				phoneNums[i] = numbers.get(i);
			}
		}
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
			
		case R.id.btn_modify:
			showEdit();
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * Opens the editor for this contact with REQCODE so the result comes back to onActivityResult,
	 * then closes the popup if it is showing.
	 */
	private void showEdit(){
		ContactManager.editContactor(this, String.valueOf(contactId), REQCODE);
		if (pWindow.isShowing()) {
			pWindow.dismiss();
		}
	}
	/**
	 * Closes the popup if it is open. Otherwise it drops the popup below v, shifted right by v's
	 * width.
	 */
	private void showMenu(View v){
		if (pWindow.isShowing()) {
			pWindow.dismiss();
		} else {
			pWindow.showAsDropDown(v, v.getWidth(), 0);
		}
	}
	/**
	 * With no numbers it shows a toast, with exactly one it dials at once, and with two or more it
	 * opens the chooser, which dials the picked number.
	 */
	private void call(){
		opt = "call";
		if(phoneNums != null && phoneNums.length >0 ){
			if(phoneNums.length > 1){
				 showDialog(DIA_CHOCIE_NUM);
			}else{
				doCall(phoneNums[0].toString());
			}
		}else{
			Toast.makeText(this, "电话号码不存在！", Toast.LENGTH_SHORT).show();
		}
	}
	

	
	 /**
	  * Relies on bean being non-null, because its id and name are copied into the recent-people
	  * row. Time.month is zero-based, hence the +1. No field is zero-padded, so month index 2 with
	  * minute 5 is written as "3" and "5".
	  */
	 public void addrecentPeople(String num){
		recentBean = new RecentPeopleBean();
		recentBean.setId(bean.getId());
		recentBean.setName(bean.getName());
		recentBean.setPhoneNumber(num);
		recentBean.setNumber(1);
		Time t=new Time();
		t.setToNow();
		recentBean.setTime(t.year+"-"+(t.month+1)+"-"+t.monthDay+" "+t.hour+":"+t.minute);

		recentDB =new RecentPeopleDao(this);
		
		recentDB.addToDB(recentBean);
		
	}
	/**
	 * The recent-people row is written before the dialer is started.
	 */
	private void doCall(String num){
		addrecentPeople(num);
		Tools.callThePhone(this, num);
	}
	private void doSendMsg(String num){
		Tools.sendMsg(this, num);
	}
	
	/**
	 * Works like call() but sets opt to "send" and adds no recent-people row.
	 */
	private void sendMsg(){
		opt = "send";
		if(phoneNums != null && phoneNums.length >0 ){
			if(phoneNums.length > 1){
				 showDialog(DIA_CHOCIE_NUM);
			}else{
				doSendMsg(phoneNums[0].toString());
			}
		}else{
			Toast.makeText(this,getText(R.string.number_no), Toast.LENGTH_SHORT).show();
		}
	}
	private void sendEmail(){		
		// Only a null address shows the toast. An empty address is still passed to
		// Tools.sendEmail.
		if (bean != null && bean.getEmail()!= null) {
			Tools.sendEmail(this, bean.getEmail()) ;
		} else {
			Toast.makeText(this, getText(R.string.emial_no), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (REQCODE == requestCode && resultCode == Activity.RESULT_OK) {
			
			// The text fields and the numbers offered to call and message are refreshed after a
			// successful edit. The photo keeps the value loaded in onCreate.
			bean = ContactManager.getPhoneContactId(this, contactId);
			if(bean != null){
				
				name.setText(bean.getName());
				mobileNum.setText(bean.getMobile());
				mobileNum2.setText(bean.getMobile2());
				homeNum.setText(bean.getHomeTel());
				email.setText(bean.getEmail());
				ArrayList<String> numbers = new ArrayList<String>();
				// Uses the same order and blank check as onCreate, so the chooser lists the
				// numbers in the same order.
				for (String num : new String[] { bean.getMobile(), bean.getMobile2(), bean.getHomeTel() }) {
					if (num != null && num.trim().length() > 0) {
						numbers.add(num);
					}
				}
				phoneNums = numbers.toArray(new CharSequence[numbers.size()]);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIA_CHOCIE_NUM:
			// The dialog is shown here and the shown instance is returned. The first number starts
			// out checked.
			chocieNumDialog = new AlertDialog.Builder(this);
			chocieNumDialog.setIcon(R.drawable.icon);
			chocieNumDialog.setTitle(getText(R.string.select_number));
			chocieNumDialog.setSingleChoiceItems(phoneNums, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (opt.equalsIgnoreCase("call")) {
						
						dismissDialog(DIA_CHOCIE_NUM);
						doCall(phoneNums[which].toString());
						
					} else {
						dismissDialog(DIA_CHOCIE_NUM);
						doSendMsg(phoneNums[which].toString());
					}
					// Removing the managed dialog makes the next showDialog call onCreateDialog
					// again, so the chooser is rebuilt from the current phoneNums.
					removeDialog(DIA_CHOCIE_NUM);
				}
			});
			chocieNumDialog.create();
			return chocieNumDialog.show();
		default:
			return super.onCreateDialog(id);
		}

	}
	
	/**
	 * Reports the resume to MobclickAgent analytics, paired with the onPause report below.
	 */
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
