/*
 * Registers a user by phone number in two server round trips: first it requests an SMS
 * verification code, then it submits the number together with that code. Each round trip runs as
 * an AsyncTask, and each task reports its outcome as a numbered message to a single Handler, which
 * updates the UI on the main thread. A code request also starts a one-second countdown thread that
 * relabels the request button through the same handler until the static time counter goes
 * negative. The countdown ends early when a broadcast fills in the code or a check fails, because
 * both set time to -1. A successful code response starts an SMS content observer; a successful
 * registration stores session values in the CLOUD_CONTACT preferences and opens MainActivity, and
 * the guest button does the same with a different guest flag.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.model.RegisterResultBean;
import com.cn21.android.cloudaddressbook.model.ReturnVerificationCodeResultBean;
import com.cn21.android.cloudaddressbook.service.SmsObserver;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.cn21.android.cloudaddressbook.utils.XmlPaserTool;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class RegisterActivity extends Activity {
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private EditText telNumEt;
	private EditText checkNumEt;
	private TextView getCheckNumTv;
	private TextView registerTv;
	private TextView guestTv;
	private TextView agreementContext;
	private ImageView vFalse;
	private ImageView vTrue;
	/**
	 * Starts as an empty bean so it is never null before the first request; the code-request task
	 * replaces it with the parsed reply, or with null when no response comes back.
	 */
	private ReturnVerificationCodeResultBean returnVerificationCodeResultBean = new ReturnVerificationCodeResultBean();
	/**
	 * Holds the last registration reply; it becomes null when the post returns no response, and
	 * case 2 of the handler treats null as a failure.
	 */
	private RegisterResultBean registerResultBean = new RegisterResultBean();
	private MyRegisterBroadcastReciver myRegister = new MyRegisterBroadcastReciver();
	public ProgressDialog mProgressDialog;
	/**
	 * Static, so its value is shared by every instance and survives recreation of the activity; it
	 * starts true and is flipped only by the two agreement images set up in initView.
	 */
	public static boolean agreementChecked = true;
	/**
	 * Seconds left on the code-request countdown, shared between ThreadButton (which decrements
	 * it) and the handler. Any negative value ends the countdown loop and restores the button.
	 */
	public static int time = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除全屏
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The no-title feature must be requested before setContentView, or the framework rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		// The views must be looked up before the listener setup methods below, because those
		// methods dereference the fields.
		initView();
		getCheckNumTvOnClick();
		registerTvOnClick();
		guestTvOnClick();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("UpdataEditTxt");
		// Paired with unregisterReceiver in onDestroy; while registered, an UpdataEditTxt
		// broadcast fills the code field.
		registerReceiver(myRegister, intentFilter);
		getCheckaGreementContextClick();

	}



	private void guestTvOnClick() {
		guestTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//先设置guest！！！
                SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Guest value 0 marks the user as a guest; a successful registration in handler
                // case 2 writes 1 to the same key.
                editor.putInt("guest", 0);
                editor.commit();
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                finish();
			}
		});
	}

	private void registerTvOnClick() {
		registerTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!agreementChecked) {
					Toast.makeText(RegisterActivity.this,
							getString(R.string.rsgister_xieyi_read), 300)
							.show();
				} else {
					// The button stays disabled until the handler re-enables it in case 2, 3, 4, 5
					// or 6, so only one registration runs at a time.
					registerTv.setEnabled(false);
					new RegisterTask().execute();
				}
			}
		});
	}

	/**
	 * 获得验证码按钮事件
	 */
	private void getCheckNumTvOnClick() {
		getCheckNumTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is re-enabled either when the countdown reaches a negative time (case
				// 7) or when a check fails (cases 3 to 6).
				getCheckNumTv.setEnabled(false);
				// Starting at 60, ThreadButton ticks 59 down to 0 and then one more tick to -1,
				// which restores the button, so the wait lasts about 61 seconds.
				time = 60;
				new ThreadButton().start();
				new getVerificationCodeTask().execute();
			}
		});

	}

	private void getCheckaGreementContextClick() {
		agreementContext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = getString(R.string.rsgister_xieyi_text);

				AlertDialog.Builder alert = new AlertDialog.Builder(
						RegisterActivity.this);
				alert.setTitle(getString(R.string.rsgister_xieyi));
				alert.setCancelable(true);
				alert.setIcon(R.drawable.icon);
				alert.setMessage(content);
				alert.setPositiveButton(
						getString(R.string.rsgister_xieyi_close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alert.show();
			}
		});
	}

	/**
	 * 
	 * 验证手机号码
	 * 
	 */
	private boolean checkMoblieNum() {
		boolean result = false;
		// The three checks run in order, and only the first one that fails shows its toast. The
		// length check counts the trimmed text, so " 13800000000 " passes it, while the final
		// validity check receives the untrimmed text.
		if (telNumEt.getText().toString().trim().equals("")) {
			Toast.makeText(this, getString(R.string.rsgister_number_null), Toast.LENGTH_SHORT)
					.show();
		} else if (telNumEt.getText().toString().trim().length() != 11) {
			Toast.makeText(this, getString(R.string.rsgister_number_long), Toast.LENGTH_SHORT)
					.show();
		} else if (!Tools.isPhoneNumberValid(telNumEt.getText().toString())) {
			Toast.makeText(this, getString(R.string.rsgister_error_number), Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	private void initView() {
		// The two images act as one checkbox: each click hides the image that was clicked, shows
		// the other, and sets agreementChecked to match.
		vFalse = (ImageView) findViewById(R.id.agreement_false);
		vTrue = (ImageView) findViewById(R.id.agreement_right);
		vFalse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vFalse.setVisibility(View.GONE);
				vTrue.setVisibility(View.VISIBLE);
				agreementChecked = true;

			}
		});
		vTrue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vFalse.setVisibility(View.VISIBLE);
				vTrue.setVisibility(View.GONE);
				agreementChecked = false;

			}
		});
		telNumEt = (EditText) findViewById(R.id.telNumEt);
		checkNumEt = (EditText) findViewById(R.id.checkNumEt);
		getCheckNumTv = (TextView) findViewById(R.id.getCheckNumTv);
		registerTv = (TextView) findViewById(R.id.registerTv);
		guestTv = (TextView) findViewById(R.id.guestTv);
		agreementContext = (TextView) findViewById(R.id.agreement_context);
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




	/**
	 * 当activity被系统销毁时，注销广播
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SMS observer exists only once a code request has succeeded, so the null check covers
		// activities that never got that far.
		unregisterReceiver(myRegister);
		if (sms != null) {
			getContentResolver().unregisterContentObserver(sms);
		}
	}

	/**
	 * 更新checknumberEditText的内容
	 * 
	 */
	private class MyRegisterBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Copies the code stored under the xiaoyanma preference key into the code field.
			// Setting time to -1 makes the countdown thread stop after its next tick and restore
			// the request button.
			if (intent.getAction().equals("UpdataEditTxt")) {
				SharedPreferences updataBrodcastPreferences = getSharedPreferences(
						"CLOUD_CONTACT", MODE_PRIVATE);
				String checkNumber = updataBrodcastPreferences.getString(
						"xiaoyanma", "");
				checkNumEt.setText(checkNumber);
				time = -1;

			}

		}

	}

	/**
	 * 获得校验码的AsyncTask
	 * 
	 */
	class getVerificationCodeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Calling cancel here prevents both doInBackground and onPostExecute from running. The
			// message that was sent instead re-enables the buttons and, through time = -1, ends
			// the countdown that the click started.
			if (!Tools.isNetworkAvailable(RegisterActivity.this)) {
				Message message = new Message();
				message.what = 3;
				mHandler.sendMessage(message);
				cancel(true);
			} else if (!checkMoblieNum()) {
				Message message = new Message();
				message.what = 4;
				mHandler.sendMessage(message);
				cancel(true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Tools.delayCloseWindow(true);
			try {
				StringBuilder xmlParam = new StringBuilder();
				xmlParam.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
						.append("<request><type>S20</type>").append("<param>")
						.append("<pid>")
						.append(telNumEt.getText().toString()).append("</pid>")
						.append("</param></request>");
				// The reply body is parsed by XmlPaserTool into the result bean. A null response
				// leaves the bean null, which handler case 1 reports with the "request again"
				// text.
				HttpResponse response = Tools.AndroidHttpPost("S20",
						xmlParam.toString());
				if (response != null) {
					if (response.getEntity() != null) {
						String result = EntityUtils.toString(response
								.getEntity());
						returnVerificationCodeResultBean = XmlPaserTool
								.getCheckNum(new ByteArrayInputStream(result
										.getBytes()), RegisterActivity.this);

					}
				} else {
					returnVerificationCodeResultBean = null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Any failure posts message 6, but the task is not cancelled, so onPostExecute
				// still posts message 1 afterwards, and case 1 then reads whatever bean the field
				// last held.
				Message message = new Message();
				message.what = 6;
				mHandler.sendMessage(message);

			} catch (IOException e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = 6;
				mHandler.sendMessage(message);

			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = 6;
				mHandler.sendMessage(message);

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Message message = new Message();
			// Sent on every completed run, whether or not a reply was parsed, so case 1 is the
			// single place where the result code is interpreted.
			message.what = 1;
			mHandler.sendMessage(message);

		}
	}

	class RegisterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Tools.isNetworkAvailable(RegisterActivity.this)) {
				Message message = new Message();
				message.what = 3;
				mHandler.sendMessage(message);
				cancel(true);
			} else if (!checkMoblieNum()) {
				Message message = new Message();
				message.what = 4;
				mHandler.sendMessage(message);
				cancel(true);
			} else if (checkNumEt.getText().toString().trim().equals("")) {
				Message message = new Message();
				message.what = 5;
				mHandler.sendMessage(message);
				cancel(true);
			} else {
				// The dialog is shown only when all checks pass. Its final argument makes it
				// cancelable, and handler case 2 dismisses it on every path.
				mProgressDialog = ProgressDialog.show(RegisterActivity.this,
						"", "正在登录中", true, true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Tools.delayCloseWindow(true);
			try {
				StringBuilder xmlParam = new StringBuilder();
				xmlParam.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
						.append("<request><type>S20</type>")
						.append("<param>").append("<pid>")
						.append(telNumEt.getText().toString()).append("</pid>")
						.append("<smscode>")
						// 转义用户输入，避免破坏XML结构
						.append(TextUtils.htmlEncode(checkNumEt.getText().toString().trim()))
						.append("</smscode>").append("</param></request>");
				// Unlike the code request, this call posts to "S21", and its reply is parsed as a
				// registration result.
				HttpResponse response = Tools.AndroidHttpPost("S21",
						xmlParam.toString());
				if (response != null) {
					if (response.getEntity() != null) {
						String result = EntityUtils.toString(response
								.getEntity());
						registerResultBean = XmlPaserTool.getRegisterResult(
								new ByteArrayInputStream(result.getBytes()),
								RegisterActivity.this);
						Log.i("Register", registerResultBean.getType() + ","
								+ registerResultBean.getResult());
					}
				} else {
					registerResultBean = null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Message message = new Message();
				// As in the code task, an exception posts 6 and onPostExecute still posts 2. Case
				// 2 then re-enables the button again and decides success from the bean the field
				// still holds.
				message.what = 6;
				mHandler.sendMessage(message);

			} catch (IOException e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = 6;
				mHandler.sendMessage(message);

			} catch (Exception e) {
				e.printStackTrace();
				Message message = new Message();
				message.what = 6;
				mHandler.sendMessage(message);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Message message = new Message();
			message.what = 2;
			mHandler.sendMessage(message);

		}

	}

	

	/**
	 * Created on the main thread by the field initializer, so handleMessage runs there even when a
	 * message is sent from ThreadButton or from a background method. The codes are: 1 code reply,
	 * 2 registration reply, 3 no network, 4 bad number, 5 empty code, 6 request failure, 7
	 * countdown tick.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				if (returnVerificationCodeResultBean != null) {
					// Result codes 0 to 3 each select their own toast, and any other value shows
					// nothing. Only result 0 starts observing incoming SMS.
					if (returnVerificationCodeResultBean.getResult().equals(
							"0")) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.rsgister_yes),
								Toast.LENGTH_SHORT).show();
						new ObserveSmsTask().execute();
					} else if (returnVerificationCodeResultBean.getResult()
							.equals("1")) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.rsgister_sms_no),
								Toast.LENGTH_SHORT).show();
					} else if (returnVerificationCodeResultBean.getResult()
							.equals("2")) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.rsgister_again),
								Toast.LENGTH_SHORT).show();
					} else if (returnVerificationCodeResultBean.getResult()
							.equals("3")) {
						Toast.makeText(RegisterActivity.this,
								getString(R.string.rsgister_sms_again),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(RegisterActivity.this,
							getString(R.string.rsgister_sms_again),
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 2:
				registerTv.setEnabled(true);
				if (registerResultBean != null) {
					// On result 0, the sid and ccode from the reply are saved together with the
					// trimmed number and the subscriber IMSI; the IMSI is stored as an empty
					// string when the telephony service returns null.
					if (registerResultBean.getResult().equals("0")) {

						TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String IMSI = mTelephonyMgr.getSubscriberId();
						SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("sid", registerResultBean.getSid());
						editor.putString("ccode", registerResultBean.getCcode());
						editor.putString("MOBILE_NUM", telNumEt.getText()
								.toString().trim());
						if (IMSI == null) {
							editor.putString("MOBILE_IMSI", "");
						} else {
							editor.putString("MOBILE_IMSI", IMSI);
						}

						editor.putInt("guest", 1);
						editor.commit();
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(RegisterActivity.this,
								getString(R.string.rsgister_end),
								Toast.LENGTH_SHORT).show();

						startActivity(new Intent(RegisterActivity.this, MainActivity.class));
						finish();
					} else {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(RegisterActivity.this,
								getString(R.string.rsgister_number_error),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(RegisterActivity.this,
							getString(R.string.rsgister_error),
							Toast.LENGTH_SHORT).show();
				}

				break;
			case 3: {
				// Also stops a countdown already in progress, since the same message is sent by
				// the registration task's checks.
				time = -1;
				registerTv.setEnabled(true);
				getCheckNumTv.setEnabled(true);
				Toast.makeText(RegisterActivity.this,
						getString(R.string.no_inter), Toast.LENGTH_SHORT)
						.show();

			}
				break;
			case 4: {
				time = -1;
				registerTv.setEnabled(true);
				getCheckNumTv.setEnabled(true);
				break;
			}
			case 5: {
				registerTv.setEnabled(true);
				getCheckNumTv.setEnabled(true);
				Toast.makeText(RegisterActivity.this,
						getString(R.string.rsgister_check_null),
						Toast.LENGTH_SHORT).show();
				break;
			}
			case 6:
				registerTv.setEnabled(true);
				getCheckNumTv.setEnabled(true);
				Toast.makeText(RegisterActivity.this,
						getString(R.string.rsgister_shibai), Toast.LENGTH_SHORT)
						.show();
				break;
			case 7:
				// The thread decrements time before sending, so a tick that arrives with time
				// already negative is the final one and restores the original label; every other
				// tick shows the remaining seconds in parentheses.
				if (time < 0) {
					getCheckNumTv.setText(getString(R.string.rsgister_check));
					getCheckNumTv.setEnabled(true);

				} else {
					getCheckNumTv.setText(getString(R.string.rsgister_waiting)
							+ "(" + time + ")");
				}

				break;
			}

		}
	};

	public class ThreadButton extends Thread {
		@Override
		public void run() {
			super.run();
			// The loop condition is checked after the decrement and the message, so the thread
			// always sends at least one tick, and the tick that drives time below zero is its
			// last.
			do {
				try {
					Thread.sleep(1000);
					Message msg = new Message();
					time--;// 秒数自减
					msg.what = 7;
					mHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (time >= 0);
		}
	}
	
	private SmsObserver sms;

	/**
	 * Registers an observer on the SMS content provider that reports back through mHandler. It
	 * replaces the one a previous code request registered, and onDestroy removes it.
	 */
	private class ObserveSmsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!isCancelled()){
				if (sms != null) {
					getContentResolver().unregisterContentObserver(sms);
				}
				sms = new SmsObserver(RegisterActivity.this, mHandler);
				getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, sms);
			}
			return null;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key by returning true, so the activity closes only through the confirm
		// button; the other button just closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_title))
					.setMessage(getString(R.string.cloud_out))
					.setPositiveButton(getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									RegisterActivity.this.finish();
								}
							});
			builder.setNegativeButton(getString(R.string.dialog_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
