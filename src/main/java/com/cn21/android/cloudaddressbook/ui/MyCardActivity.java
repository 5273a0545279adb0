/*
 * Shows and edits the user's own contact card, keeping every value in the CLOUD_CONTACT shared
 * preferences file, which each method reads or writes directly instead of holding a model object.
 * onCreate fills the read-only card and the edit form from preferences, wires fifteen toggle
 * icons, and loads the stored photo. Each toggle icon, once confirmed, flips a per-field boolean
 * flag. The spinner popup opens the edit form, sends the card text by SMS, or starts a background
 * upload through ShareMyCardTask. Leaving the edit form writes the fields back with saveEditData
 * before getTextviewDate reloads them. A new photo comes from the camera or the gallery through
 * onActivityResult, which stores its file path under card_photo.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.CardShareManager;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own OnClickListener for the back button, the spinner icon and the photo in
 * the edit form. Every other view gets an anonymous listener, so onClick only switches on those
 * three ids.
 */
public class MyCardActivity extends Activity implements OnClickListener {
	private final static String TAG = MyCardActivity.class.getSimpleName();
	
	
	/**
	 * The camera is told to write into this fixed folder on external storage. Every capture
	 * therefore lands at the same PHOTO_DIR/PIC_NAME path and replaces the previous one.
	 */
	private final static File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "cloudaddress");
	private final static String PIC_NAME = "myPhoto.jpg";
	/**
	 * This is the id passed to showDialog and matched in onCreateDialog to build the upload
	 * progress dialog.
	 */
	private final static int DIA_SHARE_MYCARD = 1;
	
	/**
	 * popupWindow is null before the first popup and after the spinner toggle or the edit item
	 * clears it. The send and share items only dismiss it, so a non-null value does not mean a
	 * popup is on screen.
	 */
	private PopupWindow popupWindow;
	private TextView save;
	private TextView cardSend;
	private TextView cardShare;
	private ImageView cardSpinner;
	private ImageView cardMyphoto;
	private ImageView cardMyEditphoto;
	/**
	 * layout1 holds the read-only card and layout2 the edit form. The code paths here always show
	 * one and hide the other, and the save button and spinner follow layout2 and layout1
	 * respectively.
	 */
	private LinearLayout layout1;
	private LinearLayout layout2;
	private EditText card_edit_name;
	private EditText card_edit_name2;
	private EditText card_edit_email;
	private EditText card_edit_office_name;
	private EditText card_edit_post;
	private EditText card_edit_mobile1;
	private EditText card_edit_mobile2;
	private EditText card_edit_office_call;
	private EditText card_edit_home_call;
	private EditText card_edit_other_call;
	private EditText card_edit_qq;
	private EditText card_edit_MSN;
	private EditText card_edit_email2;
	private EditText card_edit_weibo;
	private EditText card_edit_weibo2;
	private EditText card_edit_weibo3;
	private EditText card_edit_office_name2;
	private EditText card_edit_department;
	private EditText card_edit_address;
	private EditText card_edit_notes;
	private TextView phoneNumber;
	private TextView editPhoneNumber;
	private ImageView phone1;
	private ImageView phone2;
	private ImageView officePhone;
	private ImageView homePhone;
	private ImageView otherPhone;
	private ImageView QQ;
	private ImageView mSN;
	private ImageView otherEmial;
	private ImageView sinaWeibo;
	private ImageView QQWeibo;
	private ImageView souhuWeibo;
	private ImageView otherOffice;
	private ImageView departmentSave;
	private ImageView addressSave;
	private ImageView notesSave;
	  /**
	   * These five fields describe the toggle icon tapped most recently. A listener fills them
	   * just before calling handAddSaveDown, and the dialog buttons read them only when pressed.
	   */
	  private String editTextString;
	  private String flagKey;
	  private ImageView toggleIcon;
	  private String editTextName;
	  /**
	   * cloudYes holds the flag read from preferences for the current toggle. The positive buttons
	   * invert it and commit the result under flagKey.
	   */
	  private boolean cloudYes;
	/**
	 * These cached flags are filled by getIsAddCloud and drive the icons in setAddCloud and the
	 * row visibility in getTextviewDate. The toggle listeners read preferences directly instead.
	 */
	private boolean sinaWeiboAdd;
	private boolean QQWeiboAdd;
	private boolean souhuWeiboAdd;
	private boolean QQAdd;
	private boolean mSNAdd;
	private boolean otherEmialAdd;
	private boolean phone1Add;
	private boolean phone2Add;
	private boolean officePhoneAdd;
	private boolean homePhoneAdd;
	private boolean otherPhoneAdd;
	private boolean otherOfficeAdd;
	private boolean departmentSaveAdd;
	private boolean addressSaveAdd;
	private boolean notesSaveAdd;
	
	/**
	 * An empty mFileName means no photo has been chosen. getphoto then skips decoding.
	 */
	private String mFileName = "";
	/**
	 * This holds the progress dialog built in onCreateDialog, so onPostExecute can dismiss it
	 * without going through the dialog id.
	 */
	private ProgressDialog digShareMyCard;
	
	/**
	 * Only what values 1 and 2 are handled, and both come from ShareMyCardTask.onPostExecute.
	 */
	private Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			// On success, message 1 is sent at once and message 2 three seconds later, so the
			// card_text2 toast shows before the card_text1 toast.
			if (what == 2) {
				Toast.makeText(MyCardActivity.this, getString(R.string.card_text1), Toast.LENGTH_LONG).show();
			}
			if (what == 1) {
				Toast.makeText(MyCardActivity.this,
						getString(R.string.card_text2), Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * The calls in onCreate run in order because later steps use views and fields bound by earlier
	 * ones.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycard);

		
		// Both number views are filled here from MOBILE_NUM. The edit view keeps that value even
		// when getTextviewDate later refills the form.
		getNumber();
		// This must run before setAddCloud, because it binds the card_edit_* fields that the
		// toggle listeners read when tapped.
		getTextviewDate();
		setAddCloud();

		this.findViewById(R.id.btn_back).setOnClickListener(this);
		save = (TextView) findViewById(R.id.card_save);
		cardSpinner = (ImageView) findViewById(R.id.card_spinner);
		cardSpinner.setOnClickListener(this);

		layout1 = (LinearLayout) findViewById(R.id.card_layout1);
		layout2 = (LinearLayout) findViewById(R.id.card_layout2);

		cardMyphoto = (ImageView) findViewById(R.id.card_myphoto_1);
		cardMyEditphoto = (ImageView) findViewById(R.id.card_myphoto);
		cardMyEditphoto.setOnClickListener(this);

		// getphoto runs after both photo ImageViews are bound, since setphoto draws into both of
		// them.
		getphoto();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// In read-only mode, back closes the screen. In edit mode, the on-screen back button
			// saves the form with no prompt and returns to the card, unlike the hardware back key
			// handled in onKeyDown.
			if (layout1.getVisibility() == View.VISIBLE) {
				finish();
			} else {

				// The photo is reloaded from card_photo so both image views show the stored path,
				// including one picked while editing.
				getphoto();
				// saveEditData must come before getTextviewDate. getTextviewDate overwrites every
				// edit field from preferences, so the reverse order would throw away the typed
				// text.
				saveEditData();
				getTextviewDate();
				save.setVisibility(View.GONE);
				cardSpinner.setVisibility(View.VISIBLE);

				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);

			}
			break;
		case R.id.card_spinner:
			// A second tap on the spinner closes the open popup and clears the reference. Any
			// other tap builds a fresh popup.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			} else {
				showpopupwindow();
			}
			break;
			
		case R.id.card_myphoto:
			// The item order fixes the which values seen by onMenuItemSelect: 0 opens the camera
			// and 1 opens the gallery.
			String[] offerValues = new String[] { getString(R.string.select_farme),
					getString(R.string.select_tuku) };
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
					getString(R.string.select)).setItems(offerValues, onMenuItemSelect)
					.create();
			dialog.show();
			break;
		}

	}

	/**
	 * This loads all fifteen toggle flags from preferences into the cached fields. A key never
	 * written reads as false, so a fresh install shows every field in its not-added state.
	 */
	public void getIsAddCloud() {
		SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);

		sinaWeiboAdd = share.getBoolean("sinaWeiboAdd", false);
		QQWeiboAdd = share.getBoolean("QQWeiboAdd", false);
		souhuWeiboAdd = share.getBoolean("souhuWeiboAdd", false);
		QQAdd = share.getBoolean("QQAdd", false);
		mSNAdd = share.getBoolean("mSNAdd", false);
		otherEmialAdd = share.getBoolean("otherEmialAdd", false);
		phone1Add = share.getBoolean("phone1Add", false);
		phone2Add = share.getBoolean("phone2Add", false);
		officePhoneAdd = share.getBoolean("officePhoneAdd", false);
		homePhoneAdd = share.getBoolean("homePhoneAdd", false);
		otherPhoneAdd = share.getBoolean("otherPhoneAdd", false);
		otherOfficeAdd = share.getBoolean("otherOfficeAdd", false);
		departmentSaveAdd = share.getBoolean("departmentSaveAdd", false);
		addressSaveAdd = share.getBoolean("addressSaveAdd", false);
		notesSaveAdd = share.getBoolean("notesSaveAdd", false);
	}

	/**
	 * This loads the cached flags, binds the fifteen toggle icons, and gives each a listener. It
	 * then sets every icon image from the cached flag.
	 */
	public void setAddCloud() {
		getIsAddCloud();

		sinaWeibo = (ImageView) findViewById(R.id.sina_save);
		QQWeibo = (ImageView) findViewById(R.id.QQ_emial_save);
		souhuWeibo = (ImageView) findViewById(R.id.souhu_save);

		// Each listener reads its flag from preferences, not from the cached field. That way it
		// sees a value committed by an earlier confirmation, even though handAddSaveDown never
		// refreshes the cached fields. The listeners differ only in key, label string, edit field
		// and icon.
		sinaWeibo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				// With key sinaWeiboAdd committed as true, cloudYes is true here, and
				// handAddSaveDown shows the mycard_add_cloud_put prompt.
				cloudYes = share.getBoolean("sinaWeiboAdd", false);
				editTextName = getString(R.string.card1);
				flagKey = "sinaWeiboAdd";
				// The text is captured at tap time. Only its emptiness matters, and only when the
				// flag is off.
				editTextString = card_edit_weibo.getText().toString();
				toggleIcon = sinaWeibo;
				handAddSaveDown();

			}
		});

		QQWeibo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("QQWeiboAdd", false);
				editTextName = getString(R.string.card2);
				flagKey = "QQWeiboAdd";
				editTextString = card_edit_weibo2.getText().toString();
				toggleIcon = QQWeibo;

				handAddSaveDown();

			}
		});

		souhuWeibo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("souhuWeiboAdd", false);
				editTextName = getString(R.string.card3);
				flagKey = "souhuWeiboAdd";
				editTextString = card_edit_weibo3.getText().toString();
				toggleIcon = souhuWeibo;

				handAddSaveDown();

			}
		});

		QQ = (ImageView) findViewById(R.id.QQ_save);
		mSN = (ImageView) findViewById(R.id.card_MSN_save);
		otherEmial = (ImageView) findViewById(R.id.card_email2_save);

		QQ.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("QQAdd", false);
				editTextName = getString(R.string.card4);
				flagKey = "QQAdd";
				editTextString = card_edit_qq.getText().toString();
				toggleIcon = QQ;

				handAddSaveDown();

			}
		});

		mSN.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("mSNAdd", false);
				editTextName = getString(R.string.card5);
				flagKey = "mSNAdd";
				editTextString = card_edit_MSN.getText().toString();
				toggleIcon = mSN;

				handAddSaveDown();

			}
		});

		otherEmial.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("otherEmialAdd", false);
				editTextName = getString(R.string.card7);
				flagKey = "otherEmialAdd";
				editTextString = card_edit_email2.getText().toString();
				toggleIcon = otherEmial;

				handAddSaveDown();

			}
		});

		phone1 = (ImageView) findViewById(R.id.move_phone1_save);
		phone2 = (ImageView) findViewById(R.id.move_phone2_save);
		officePhone = (ImageView) findViewById(R.id.card_office_call_save);
		homePhone = (ImageView) findViewById(R.id.card_home_call_save);
		otherPhone = (ImageView) findViewById(R.id.card_other_call_save);

		phone1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("phone1Add", false);
				editTextName = getString(R.string.card8);
				flagKey = "phone1Add";
				editTextString = card_edit_mobile1.getText().toString();
				toggleIcon = phone1;

				handAddSaveDown();

			}
		});

		phone2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("phone2Add", false);
				editTextName = getString(R.string.card9);
				flagKey = "phone2Add";
				editTextString = card_edit_mobile2.getText().toString();
				toggleIcon = phone2;

				handAddSaveDown();

			}
		});

		officePhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("officePhoneAdd", false);
				editTextName = getString(R.string.card10);
				flagKey = "officePhoneAdd";
				editTextString = card_edit_office_call.getText().toString();
				toggleIcon = officePhone;

				handAddSaveDown();

			}
		});

		homePhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("homePhoneAdd", false);
				editTextName = getString(R.string.card11);
				flagKey = "homePhoneAdd";
				editTextString = card_edit_home_call.getText().toString();
				toggleIcon = homePhone;

				handAddSaveDown();
			}
		});

		otherPhone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("otherPhoneAdd", false);
				editTextName = getString(R.string.card12);
				flagKey = "otherPhoneAdd";
				editTextString = card_edit_other_call.getText().toString();
				toggleIcon = otherPhone;

				handAddSaveDown();
			}
		});

		otherOffice = (ImageView) findViewById(R.id.office_name_save);
		departmentSave = (ImageView) findViewById(R.id.card_department_save);
		addressSave = (ImageView) findViewById(R.id.card_address_save);
		notesSave = (ImageView) findViewById(R.id.card_notes_save);

		otherOffice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("otherOfficeAdd", false);
				editTextName = getString(R.string.card13);
				flagKey = "otherOfficeAdd";
				editTextString = card_edit_office_name2.getText().toString();
				toggleIcon = otherOffice;

				handAddSaveDown();

			}
		});

		departmentSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("departmentSaveAdd", false);
				editTextName = getString(R.string.card14);
				flagKey = "departmentSaveAdd";
				editTextString = card_edit_department.getText().toString();
				toggleIcon = departmentSave;

				handAddSaveDown();

			}
		});

		addressSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("addressSaveAdd", false);
				editTextName = getString(R.string.card15);
				flagKey = "addressSaveAdd";
				editTextString = card_edit_address.getText().toString();
				toggleIcon = addressSave;

				handAddSaveDown();

			}
		});

		notesSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
						Context.MODE_PRIVATE);
				cloudYes = share.getBoolean("notesSaveAdd", false);
				editTextName = getString(R.string.card16);
				flagKey = "notesSaveAdd";
				editTextString = card_edit_notes.getText().toString();
				toggleIcon = notesSave;

				handAddSaveDown();

			}
		});

		// A true flag shows mycard_inter_back and a false one shows mycard_inter_save. The
		// positive buttons in handAddSaveDown use the same mapping when they flip a flag.
		if (sinaWeiboAdd) {
			sinaWeibo.setImageResource(R.drawable.mycard_inter_back);
		} else {
			sinaWeibo.setImageResource(R.drawable.mycard_inter_save);
		}

		if (QQWeiboAdd) {
			QQWeibo.setImageResource(R.drawable.mycard_inter_back);
		} else {
			QQWeibo.setImageResource(R.drawable.mycard_inter_save);
		}

		if (souhuWeiboAdd) {
			souhuWeibo.setImageResource(R.drawable.mycard_inter_back);
		} else {
			souhuWeibo.setImageResource(R.drawable.mycard_inter_save);
		}

		if (QQAdd) {
			QQ.setImageResource(R.drawable.mycard_inter_back);
		} else {
			QQ.setImageResource(R.drawable.mycard_inter_save);
		}

		if (mSNAdd) {
			mSN.setImageResource(R.drawable.mycard_inter_back);
		} else {
			mSN.setImageResource(R.drawable.mycard_inter_save);
		}

		if (otherEmialAdd) {
			otherEmial.setImageResource(R.drawable.mycard_inter_back);
		} else {
			otherEmial.setImageResource(R.drawable.mycard_inter_save);
		}

		if (phone1Add) {
			phone1.setImageResource(R.drawable.mycard_inter_back);
		} else {
			phone1.setImageResource(R.drawable.mycard_inter_save);
		}

		if (phone2Add) {
			phone2.setImageResource(R.drawable.mycard_inter_back);
		} else {
			phone2.setImageResource(R.drawable.mycard_inter_save);
		}

		if (officePhoneAdd) {
			officePhone.setImageResource(R.drawable.mycard_inter_back);
		} else {
			officePhone.setImageResource(R.drawable.mycard_inter_save);
		}

		if (homePhoneAdd) {
			homePhone.setImageResource(R.drawable.mycard_inter_back);
		} else {
			homePhone.setImageResource(R.drawable.mycard_inter_save);
		}

		if (otherPhoneAdd) {
			otherPhone.setImageResource(R.drawable.mycard_inter_back);
		} else {
			otherPhone.setImageResource(R.drawable.mycard_inter_save);
		}

		if (otherOfficeAdd) {
			otherOffice.setImageResource(R.drawable.mycard_inter_back);
		} else {
			otherOffice.setImageResource(R.drawable.mycard_inter_save);
		}

		if (departmentSaveAdd) {
			departmentSave.setImageResource(R.drawable.mycard_inter_back);
		} else {
			departmentSave.setImageResource(R.drawable.mycard_inter_save);
		}

		if (addressSaveAdd) {
			addressSave.setImageResource(R.drawable.mycard_inter_back);
		} else {
			addressSave.setImageResource(R.drawable.mycard_inter_save);
		}

		if (notesSaveAdd) {
			notesSave.setImageResource(R.drawable.mycard_inter_back);
		} else {
			notesSave.setImageResource(R.drawable.mycard_inter_save);
		}

	}

	/**
	 * This asks for confirmation before toggling one field's cloud flag, using the shared fields
	 * set by the tapping listener. There are three prompts. Flag off with empty text gives
	 * mycard_add_cloud_no. Flag off with text gives mycard_add_cloud filled with editTextName.
	 * Flag on gives mycard_add_cloud_put. Only the positive button changes anything: it swaps the
	 * icon, flips cloudYes and commits it under the key in flagKey. The cached boolean fields
	 * and the section rows in the view layout are not touched here. They change only when
	 * getIsAddCloud and getTextviewDate run again.
	 */
	public void handAddSaveDown() {
		// This logs the cached sinaWeiboAdd field whichever toggle was tapped.
		Log.i("sinaWeiboAdd", "" + sinaWeiboAdd);

		if (!cloudYes) {
			// length() is never negative, so this branch means an empty field. Text of only spaces
			// counts as non-empty and gets the named prompt instead.
			if (editTextString.length() <= 0) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						MyCardActivity.this);
				builder.setTitle(getString(R.string.dialog_title))
						.setMessage(getString(R.string.mycard_add_cloud_no))
						.setPositiveButton(getString(R.string.dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
										toggleIcon
												.setImageResource(R.drawable.mycard_inter_back);
										// In this branch cloudYes starts false, so true is
										// committed. A later tap on the same icon then reads true
										// from preferences and reaches the mycard_add_cloud_put
										// branch.
										cloudYes = !cloudYes;
										SharedPreferences share = getSharedPreferences(
												"CLOUD_CONTACT",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = share
												.edit();
										editor.putBoolean(flagKey,
												cloudYes);
										editor.commit();
									}
								})
						.setNegativeButton(getString(R.string.dialog_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								});
				builder.create().show();
			} else {
				// String.format places editTextName, the field's label from the tapping listener,
				// into the mycard_add_cloud resource text.
				String str = String.format(
						getResources().getString(R.string.mycard_add_cloud),
						editTextName);
				CustomDialog.Builder builder = new CustomDialog.Builder(
						MyCardActivity.this);
				builder.setTitle(getString(R.string.dialog_title))
						.setMessage(str)
						.setPositiveButton(getString(R.string.dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
										toggleIcon
												.setImageResource(R.drawable.mycard_inter_back);
										// This matches the empty-text branch. The only difference
										// is the prompt text, so both paths end with the flag true
										// and the icon set to mycard_inter_back.
										cloudYes = !cloudYes;
										SharedPreferences share = getSharedPreferences(
												"CLOUD_CONTACT",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = share
												.edit();
										editor.putBoolean(flagKey,
												cloudYes);
										editor.commit();
									}
								})
						.setNegativeButton(getString(R.string.dialog_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								});
				builder.create().show();
			}
		} else {
			// The flag is already on, so the confirmation text is built from mycard_add_cloud_put
			// with the same label.
			String str = String
					.format(getResources().getString(
							R.string.mycard_add_cloud_put), editTextName);
			CustomDialog.Builder builder = new CustomDialog.Builder(
					MyCardActivity.this);
			builder.setTitle(getString(R.string.dialog_title))
					.setMessage(str)
					.setPositiveButton(getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									toggleIcon
											.setImageResource(R.drawable.mycard_inter_save);
									// cloudYes starts true here, so false is committed and the
									// icon goes back to mycard_inter_save.
									cloudYes = !cloudYes;
									SharedPreferences share = getSharedPreferences(
											"CLOUD_CONTACT",
											Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = share
											.edit();
									editor.putBoolean(flagKey, cloudYes);
									editor.commit();
								}
							})
					.setNegativeButton(getString(R.string.dialog_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});
			builder.create().show();
		}

	}

	/**
	 * This reads the stored photo path and decodes it only when non-empty. With no path, the image
	 * views keep whatever they already show.
	 */
	public void getphoto() {
		SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);

		mFileName = share.getString("card_photo", "");

		if (mFileName.length() > 0) {
			setphoto(mFileName);
		}

	}

	/**
	 * The request code passed to startActivityForResult equals the menu index, and
	 * onActivityResult uses it to tell a camera result from a gallery result.
	 */
	private DialogInterface.OnClickListener onMenuItemSelect = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
			switch (which) {
			case 0:
				// EXTRA_OUTPUT makes the camera write the full image to the fixed file.
				// onActivityResult therefore rebuilds that path instead of reading the returned
				// intent.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera cannot create the directory itself.
				PHOTO_DIR.mkdirs();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						PHOTO_DIR, PIC_NAME)));
				startActivityForResult(intent, 0); // 采用ForResult打开

				break;
			case 1:
				Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
				intent1.setType("image/*");
				startActivityForResult(intent1, 1); // 采用ForResult打开

				break;
			}
		}
	};

	// 重写Activity的onActivityResult方法
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A cancelled pick leaves the preferences and the shown photo unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {

				// Only the gallery path reads the result intent. The camera result is read from
				// the known output file.
				Uri uri = data.getData();

				if (uri != null) {

					Cursor cursor = getContentResolver().query(uri, null, null,
							null, null);

					// The image file path is read from the first row's _data column. With no
					// row, mFileName keeps its earlier value.
					if (cursor != null && cursor.moveToFirst()) {
						mFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					}

					if (cursor != null) {
						cursor.close();
					}
				}

			} else if (requestCode == 0) {

				// The path is rebuilt the same way the camera intent built it, so it names the
				// file the camera just wrote.
				mFileName = PHOTO_DIR + File.separator + PIC_NAME;
			}

			// The path is committed for either request code. A gallery result with no Uri or no
			// cursor row re-saves the previous mFileName.
			SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("card_photo", mFileName);
			editor.commit();

			// The photo is decoded right away, so both image views update without leaving the
			// screen.
			setphoto(mFileName);
		}
	}
	/**
	 * This opens an SMS composer with no recipient and the given text as its body. First it
	 * deletes every span that starts with < and ends with >, so a<br>b becomes ab. A lone < with
	 * no closing > is kept.
	 */
	public void sendmessage(Context context, String text) {
		Uri uri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);

		Pattern p = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);

		sendIntent.putExtra("sms_body", m.replaceAll(""));
		context.startActivity(sendIntent);

	}

	/**
	 * This builds four lines, each a label followed by the stored name, phone number, email and
	 * position, with a final newline. A missing key leaves only the label on its line. The phone
	 * comes from MOBILE_NUM, the same key getNumber shows.
	 */
	public String getPeopleMessage() {
		SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);

		return "姓名："
				+ share.getString("card_name", "")
				+ "\n电话号码："
				+ share.getString("MOBILE_NUM", "")
				+ "\n电子邮箱："
				+ share.getString("card_email", "")
				+ "\n职位："
				+ share.getString("card_post", "")
				+ "\n";
	}

	// 调用popupwindow
	public void showpopupwindow() {
		// A new view and listeners are inflated each time the popup opens. Nothing from an earlier
		// popup is reused.
		View view = getLayoutInflater().inflate(R.layout.mycard_menu, null);
		// The 100 by 100 size is replaced at once by wrap-content layout mode, so the popup takes
		// its size from the inflated menu.
		popupWindow = new PopupWindow(view, 100, 100);
		popupWindow.setWindowLayoutMode(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup hangs directly below the spinner icon with no offset.
		popupWindow.showAsDropDown(cardSpinner, 0, 0);
		TextView editcontext = (TextView) view.findViewById(R.id.card_edit);
		editcontext.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				popupWindow.dismiss();
				popupWindow = null;
				// Choosing edit swaps to the edit form, shows the save button and hides the
				// spinner.
				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				save.setVisibility(View.VISIBLE);
				cardSpinner.setVisibility(View.GONE);

				// setOnClickListener replaces any earlier listener, so opening the edit form
				// several times leaves only one save handler on the button.
				save.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						// The save button runs the same reload, save, refill order as the
						// on-screen back button in edit mode.
						getphoto();
						saveEditData();
						getTextviewDate();
						save.setVisibility(View.GONE);
						cardSpinner.setVisibility(View.VISIBLE);

						layout1.setVisibility(View.VISIBLE);
						layout2.setVisibility(View.GONE);
					}
				});
			}
		});

		cardSend = (TextView) view.findViewById(R.id.card_send);
		cardSend.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {

				// The popup is dismissed but the field is kept. The next spinner tap sees it not
				// showing and builds a new one.
				popupWindow.dismiss();
				sendmessage(MyCardActivity.this, getPeopleMessage());
			}
		});

		cardShare = (TextView) view.findViewById(R.id.card_share);
		cardShare.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				popupWindow.dismiss();

				CustomDialog.Builder builder = new CustomDialog.Builder(
						MyCardActivity.this);
				builder.setTitle(getString(R.string.dialog_title))
						.setMessage(getString(R.string.mycard_send_text))
						.setPositiveButton(getString(R.string.dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// Connectivity is checked on the UI thread before any task
										// starts. Without a network only the no_inter toast
										// appears and nothing is uploaded.
										if (HttpUtil
												.isNetWorkConnected(MyCardActivity.this)) {
											new ShareMyCardTask().execute();
										} else {

											Toast.makeText(
													MyCardActivity.this,
													getString(R.string.no_inter),
													Toast.LENGTH_LONG).show();
										}
										// The confirmation closes whether or not the upload
										// started.
										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.dialog_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								});
				builder.create().show();

			}
		});

	}

	/**
	 * This shows the stored MOBILE_NUM in both the read-only and the edit number views. A missing
	 * key shows empty text in both.
	 */
	public void getNumber() {
		SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);
		// MOBILE_NUM is only displayed here. saveEditData never writes it, so edits cannot change
		// it.
		String NUM = share.getString("MOBILE_NUM", "");

		phoneNumber = (TextView) findViewById(R.id.txt_contact_mobile_num);
		editPhoneNumber = (TextView) findViewById(R.id.my_card_edit_number);
		phoneNumber.setText(NUM);
		editPhoneNumber.setText(NUM);
	}

	/**
	 * This fills the read-only card, the duplicate "_save" text rows, the section headers and
	 * per-field row visibility, and it also binds and fills every card_edit_* field. saveEditData
	 * and the toggle listeners read those fields, so this method must have run at least once
	 * before either is used. Missing keys show as empty text.
	 */
	public void getTextviewDate() {
		SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);
		// These lookups run on every call. The views come from the same layout set in onCreate, so
		// repeated calls find the same views and overwrite their text.
		TextView cardName = (TextView) findViewById(R.id.txt_contact_name);
		TextView cardName2 = (TextView) findViewById(R.id.txt_contact_name2);
		TextView cardEmail = (TextView) findViewById(R.id.txt_contact_email);
		TextView cardOfficeName = (TextView) findViewById(R.id.txt_company_name);
		TextView cardPost = (TextView) findViewById(R.id.txt_post);

		cardName.setText(share.getString("card_name", ""));
		cardName2.setText(share.getString("card_name2", ""));
		cardEmail.setText(share.getString("card_email", ""));
		cardOfficeName.setText(share.getString("card_office_name", ""));
		cardPost.setText(share.getString("card_post", ""));

		TextView cardNumber1 = (TextView) findViewById(R.id.txt_mobile1);
		TextView cardNumber2 = (TextView) findViewById(R.id.txt_mobile2);
		TextView cardOfficeNumber = (TextView) findViewById(R.id.txt_company_call);
		TextView cardHomeNumber = (TextView) findViewById(R.id.txt_home_call);
		TextView cardOtherNumber = (TextView) findViewById(R.id.txt_other_call);

		cardNumber1.setText(share.getString("card_mobile1", ""));
		cardNumber2.setText(share.getString("card_mobile2", ""));
		cardOfficeNumber.setText(share.getString("card_office_call", ""));
		cardHomeNumber.setText(share.getString("card_home_call", ""));
		cardOtherNumber.setText(share.getString("card_other_call", ""));

		TextView cardNumber1Save = (TextView) findViewById(R.id.txt_mobile1_save);
		TextView cardNumber2Save = (TextView) findViewById(R.id.txt_mobile2_save);
		TextView cardOfficeNumberSave = (TextView) findViewById(R.id.txt_company_call_save);
		TextView cardHomeNumberSave = (TextView) findViewById(R.id.txt_home_call_save);
		TextView cardOtherNumberSave = (TextView) findViewById(R.id.txt_other_call_save);

		// The _save rows show the same preference values as the rows just above, so whichever of
		// the two row sets is visible shows the current value.
		cardNumber1Save
				.setText(share.getString("card_mobile1", ""));
		Log.i("txt", "" + share.getString("card_mobile1", ""));
		cardNumber2Save
				.setText(share.getString("card_mobile2", ""));
		cardOfficeNumberSave.setText(share.getString("card_office_call", ""));
		cardHomeNumberSave.setText(share.getString("card_home_call", ""));
		cardOtherNumberSave.setText(share.getString("card_other_call", ""));

		TextView cardQQ = (TextView) findViewById(R.id.txt_im1);
		TextView cardMSN = (TextView) findViewById(R.id.txt_im2);
		TextView cardOtherEmail = (TextView) findViewById(R.id.txt_email2);

		cardQQ.setText(share.getString("card_qq", ""));
		cardMSN.setText(share.getString("card_MSN", ""));
		cardOtherEmail.setText(share.getString("card_email2", ""));

		TextView cardQQSave = (TextView) findViewById(R.id.txt_im1_save);
		TextView cardMSNSave = (TextView) findViewById(R.id.txt_im2_save);
		TextView cardOtherEmailSave = (TextView) findViewById(R.id.txt_email2_save);

		cardQQSave.setText(share.getString("card_qq", ""));
		cardMSNSave.setText(share.getString("card_MSN", ""));
		cardOtherEmailSave
				.setText(share.getString("card_email2", ""));

		TextView cardWeibo1 = (TextView) findViewById(R.id.txt_weibo1);
		TextView cardWeibo2 = (TextView) findViewById(R.id.txt_weibo2);
		TextView cardWeibo3 = (TextView) findViewById(R.id.txt_weibo3);

		cardWeibo1.setText(share.getString("card_weibo", ""));
		cardWeibo2.setText(share.getString("card_weibo2", ""));
		cardWeibo3.setText(share.getString("card_weibo3", ""));

		TextView cardWeibo1Save = (TextView) findViewById(R.id.txt_weibo1_save);
		TextView cardWeibo2Save = (TextView) findViewById(R.id.txt_weibo2_save);
		TextView cardWeibo3Save = (TextView) findViewById(R.id.txt_weibo3_save);

		cardWeibo1Save.setText(share.getString("card_weibo", ""));
		cardWeibo2Save.setText(share.getString("card_weibo2", ""));
		cardWeibo3Save.setText(share.getString("card_weibo3", ""));

		TextView cardOfficeName2 = (TextView) findViewById(R.id.txt_company_name2);
		TextView cardDepartment = (TextView) findViewById(R.id.txt_department);
		TextView cardAddress = (TextView) findViewById(R.id.txt_address);
		TextView cardNotes = (TextView) findViewById(R.id.txt_notes);

		cardOfficeName2.setText(share.getString("card_office_name2", ""));
		cardDepartment.setText(share.getString("card_department", ""));
		cardAddress.setText(share.getString("card_address", ""));
		cardNotes.setText(share.getString("card_notes", ""));

		TextView cardOfficeName2Save = (TextView) findViewById(R.id.txt_company_name2_save);
		TextView cardDepartmentSave = (TextView) findViewById(R.id.txt_department_save);
		TextView cardAddressSave = (TextView) findViewById(R.id.txt_address_save);
		TextView cardNotesSave = (TextView) findViewById(R.id.txt_notes_save);

		cardOfficeName2Save.setText(share.getString("card_office_name2", ""));
		cardDepartmentSave.setText(share.getString("card_department", ""));
		cardAddressSave
				.setText(share.getString("card_address", ""));
		cardNotesSave.setText(share.getString("card_notes", ""));

		// The cached flags are refreshed here, and the visibility rules below use the fresh
		// values. This is how a toggle committed in handAddSaveDown changes the layout on the next
		// save or back.
		getIsAddCloud();
		LinearLayout cloudPhoneText = (LinearLayout) findViewById(R.id.cloud_phone_text);
		LinearLayout cloudCardNumber1 = (LinearLayout) findViewById(R.id.cloud_phone1);
		LinearLayout cloudCardNumber2 = (LinearLayout) findViewById(R.id.cloud_phone2);
		LinearLayout cloudCardOfficeNumber = (LinearLayout) findViewById(R.id.cloud_company_call);
		LinearLayout cloudCardHomeNumber = (LinearLayout) findViewById(R.id.cloud_home_call);
		LinearLayout cloudCardOtherNumber = (LinearLayout) findViewById(R.id.cloud_other_call);

		LinearLayout cloudTalkText = (LinearLayout) findViewById(R.id.cloud_talk_text);
		LinearLayout cloudCardQQ = (LinearLayout) findViewById(R.id.cloud_im1);
		LinearLayout cloudCardMSN = (LinearLayout) findViewById(R.id.cloud_im2_call);
		LinearLayout cloudCardOtherEmail = (LinearLayout) findViewById(R.id.cloud_email2_call);

		LinearLayout cloudWeiboText = (LinearLayout) findViewById(R.id.cloud_weibo_text);
		LinearLayout cloudCardWeibo1 = (LinearLayout) findViewById(R.id.cloud_weibo1_call);
		LinearLayout cloudCardWeibo2 = (LinearLayout) findViewById(R.id.cloud_weibo2_call);
		LinearLayout cloudCardWeibo3 = (LinearLayout) findViewById(R.id.cloud_weibo3_call);

		LinearLayout cloudOfficeText = (LinearLayout) findViewById(R.id.cloud_office_text);
		LinearLayout cloudCardOfficeName2 = (LinearLayout) findViewById(R.id.cloud_company_name2_call);
		LinearLayout cloudDepartment = (LinearLayout) findViewById(R.id.cloud_department_call);
		LinearLayout cloudCardAddress = (LinearLayout) findViewById(R.id.cloud_address_call);
		LinearLayout cloudCardNotes = (LinearLayout) findViewById(R.id.cloud_notes_call);

		LinearLayout backPhoneText = (LinearLayout) findViewById(R.id.back_phone_text);
		LinearLayout backCardNumber1 = (LinearLayout) findViewById(R.id.phone1);
		LinearLayout backCardNumber2 = (LinearLayout) findViewById(R.id.phone2);
		LinearLayout backCardOfficeNumber = (LinearLayout) findViewById(R.id.company_call);
		LinearLayout backCardHomeNumber = (LinearLayout) findViewById(R.id.home_call);
		LinearLayout backCardOtherNumber = (LinearLayout) findViewById(R.id.other_call);

		LinearLayout backTalkText = (LinearLayout) findViewById(R.id.back_talk_text);
		LinearLayout backCardQQ = (LinearLayout) findViewById(R.id.im1);
		LinearLayout backCardMSN = (LinearLayout) findViewById(R.id.im2_call);
		LinearLayout backCardOtherEmail = (LinearLayout) findViewById(R.id.email2_call);

		LinearLayout backWeiboText = (LinearLayout) findViewById(R.id.back_weibo_text);
		LinearLayout backCardWeibo1 = (LinearLayout) findViewById(R.id.weibo1_call);
		LinearLayout backCardWeibo2 = (LinearLayout) findViewById(R.id.weibo2_call);
		LinearLayout backCardWeibo3 = (LinearLayout) findViewById(R.id.weibo3_call);

		LinearLayout backofficeText = (LinearLayout) findViewById(R.id.back_office_text);
		LinearLayout backCardOfficeName2 = (LinearLayout) findViewById(R.id.company_name2_call);
		LinearLayout backDepartment = (LinearLayout) findViewById(R.id.department_call);
		LinearLayout backCardAddress = (LinearLayout) findViewById(R.id.address_call);
		LinearLayout backCardNotes = (LinearLayout) findViewById(R.id.notes_call);

		// Each section header follows a three-way rule. With all three weibo flags true, only the
		// cloud header shows. With all false, only the back header shows. With one or two set, for
		// example sina on and the others off, both headers show, because fields appear under each.
		if (sinaWeiboAdd && QQWeiboAdd && souhuWeiboAdd) {
			backWeiboText.setVisibility(View.GONE);
			cloudWeiboText.setVisibility(View.VISIBLE);
		} else if (!sinaWeiboAdd && !QQWeiboAdd && !souhuWeiboAdd) {
			backWeiboText.setVisibility(View.VISIBLE);
			cloudWeiboText.setVisibility(View.GONE);
		} else {
			backWeiboText.setVisibility(View.VISIBLE);
			cloudWeiboText.setVisibility(View.VISIBLE);
		}

		if (QQAdd && mSNAdd && otherEmialAdd) {
			backTalkText.setVisibility(View.GONE);
			cloudTalkText.setVisibility(View.VISIBLE);
		} else if (!QQAdd && !mSNAdd && !otherEmialAdd) {
			backTalkText.setVisibility(View.VISIBLE);
			cloudTalkText.setVisibility(View.GONE);
		} else {
			backTalkText.setVisibility(View.VISIBLE);
			cloudTalkText.setVisibility(View.VISIBLE);
		}

		// The phone section uses the same rule across five flags, so it hides its back header only
		// when every phone flag is true.
		if (phone1Add && phone2Add && officePhoneAdd && homePhoneAdd
				&& otherPhoneAdd) {
			backPhoneText.setVisibility(View.GONE);
			cloudPhoneText.setVisibility(View.VISIBLE);
		} else if (!phone1Add && !phone2Add && !officePhoneAdd && !homePhoneAdd
				&& !otherPhoneAdd) {
			backPhoneText.setVisibility(View.VISIBLE);
			cloudPhoneText.setVisibility(View.GONE);
		} else {
			backPhoneText.setVisibility(View.VISIBLE);
			cloudPhoneText.setVisibility(View.VISIBLE);
		}

		// The office section groups notes with the second company name, department and address.
		// All four must be set to hide the back header.
		if (notesSaveAdd && otherOfficeAdd && departmentSaveAdd
				&& addressSaveAdd) {
			backofficeText.setVisibility(View.GONE);
			cloudOfficeText.setVisibility(View.VISIBLE);
		} else if (!notesSaveAdd && !otherOfficeAdd && !departmentSaveAdd
				&& !addressSaveAdd) {
			backofficeText.setVisibility(View.VISIBLE);
			cloudOfficeText.setVisibility(View.GONE);
		} else {
			backofficeText.setVisibility(View.VISIBLE);
			cloudOfficeText.setVisibility(View.VISIBLE);
		}

		// Each field row shows in exactly one place: under the cloud section when its flag is
		// true, and under the back section otherwise.
		if (phone1Add) {
			backCardNumber1.setVisibility(View.GONE);
			cloudCardNumber1.setVisibility(View.VISIBLE);

		} else {
			backCardNumber1.setVisibility(View.VISIBLE);
			cloudCardNumber1.setVisibility(View.GONE);
		}

		if (QQWeiboAdd) {
			backCardWeibo2.setVisibility(View.GONE);
			cloudCardWeibo2.setVisibility(View.VISIBLE);

		} else {
			backCardWeibo2.setVisibility(View.VISIBLE);
			cloudCardWeibo2.setVisibility(View.GONE);
		}

		if (sinaWeiboAdd) {
			backCardWeibo1.setVisibility(View.GONE);
			cloudCardWeibo1.setVisibility(View.VISIBLE);

		} else {
			backCardWeibo1.setVisibility(View.VISIBLE);
			cloudCardWeibo1.setVisibility(View.GONE);
		}

		if (souhuWeiboAdd) {
			backCardWeibo3.setVisibility(View.GONE);
			cloudCardWeibo3.setVisibility(View.VISIBLE);

		} else {
			backCardWeibo3.setVisibility(View.VISIBLE);
			cloudCardWeibo3.setVisibility(View.GONE);
		}

		if (QQAdd) {
			backCardQQ.setVisibility(View.GONE);
			cloudCardQQ.setVisibility(View.VISIBLE);

		} else {
			backCardQQ.setVisibility(View.VISIBLE);
			cloudCardQQ.setVisibility(View.GONE);
		}

		if (mSNAdd) {
			backCardMSN.setVisibility(View.GONE);
			cloudCardMSN.setVisibility(View.VISIBLE);

		} else {
			backCardMSN.setVisibility(View.VISIBLE);
			cloudCardMSN.setVisibility(View.GONE);
		}

		if (otherEmialAdd) {
			backCardOtherEmail.setVisibility(View.GONE);
			cloudCardOtherEmail.setVisibility(View.VISIBLE);

		} else {
			backCardOtherEmail.setVisibility(View.VISIBLE);
			cloudCardOtherEmail.setVisibility(View.GONE);
		}

		if (phone2Add) {
			backCardNumber2.setVisibility(View.GONE);
			cloudCardNumber2.setVisibility(View.VISIBLE);

		} else {
			backCardNumber2.setVisibility(View.VISIBLE);
			cloudCardNumber2.setVisibility(View.GONE);
		}

		if (officePhoneAdd) {
			backCardOfficeNumber.setVisibility(View.GONE);
			cloudCardOfficeNumber.setVisibility(View.VISIBLE);

		} else {
			backCardOfficeNumber.setVisibility(View.VISIBLE);
			cloudCardOfficeNumber.setVisibility(View.GONE);
		}

		if (homePhoneAdd) {
			backCardHomeNumber.setVisibility(View.GONE);
			cloudCardHomeNumber.setVisibility(View.VISIBLE);

		} else {
			backCardHomeNumber.setVisibility(View.VISIBLE);
			cloudCardHomeNumber.setVisibility(View.GONE);
		}

		if (otherPhoneAdd) {
			backCardOtherNumber.setVisibility(View.GONE);
			cloudCardOtherNumber.setVisibility(View.VISIBLE);

		} else {
			backCardOtherNumber.setVisibility(View.VISIBLE);
			cloudCardOtherNumber.setVisibility(View.GONE);
		}

		if (otherOfficeAdd) {
			backCardOfficeName2.setVisibility(View.GONE);
			cloudCardOfficeName2.setVisibility(View.VISIBLE);

		} else {
			backCardOfficeName2.setVisibility(View.VISIBLE);
			cloudCardOfficeName2.setVisibility(View.GONE);
		}

		if (departmentSaveAdd) {
			backDepartment.setVisibility(View.GONE);
			cloudDepartment.setVisibility(View.VISIBLE);

		} else {
			backDepartment.setVisibility(View.VISIBLE);
			cloudDepartment.setVisibility(View.GONE);
		}

		if (addressSaveAdd) {
			backCardAddress.setVisibility(View.GONE);
			cloudCardAddress.setVisibility(View.VISIBLE);

		} else {
			backCardAddress.setVisibility(View.VISIBLE);
			cloudCardAddress.setVisibility(View.GONE);
		}

		if (notesSaveAdd) {
			backCardNotes.setVisibility(View.GONE);
			cloudCardNotes.setVisibility(View.VISIBLE);

		} else {
			backCardNotes.setVisibility(View.VISIBLE);
			cloudCardNotes.setVisibility(View.GONE);
		}

		// The edit fields are bound and refilled from preferences on every call. Any unsaved
		// typing in them is replaced.
		card_edit_name = (EditText) findViewById(R.id.card_name);
		card_edit_name2 = (EditText) findViewById(R.id.card_writename);
		card_edit_email = (EditText) findViewById(R.id.card_email);
		card_edit_office_name = (EditText) findViewById(R.id.card_office_name);
		card_edit_post = (EditText) findViewById(R.id.card_post);

		card_edit_name.setText(share.getString("card_name", ""));
		card_edit_name2.setText(share.getString("card_name2", ""));
		card_edit_email.setText(share.getString("card_email", ""));
		card_edit_office_name.setText(share.getString("card_office_name", ""));
		card_edit_post.setText(share.getString("card_post", ""));

		card_edit_mobile1 = (EditText) findViewById(R.id.card_mobile1);
		card_edit_mobile2 = (EditText) findViewById(R.id.card_mobile2);
		card_edit_office_call = (EditText) findViewById(R.id.card_office_call);
		card_edit_home_call = (EditText) findViewById(R.id.card_home_call);
		card_edit_other_call = (EditText) findViewById(R.id.card_other_call);

		card_edit_mobile1.setText(share.getString("card_mobile1", ""));
		card_edit_mobile2.setText(share.getString("card_mobile2", ""));
		card_edit_office_call.setText(share.getString("card_office_call", ""));
		card_edit_home_call
				.setText(share.getString("card_home_call", ""));
		card_edit_other_call.setText(share.getString("card_other_call", ""));

		card_edit_qq = (EditText) findViewById(R.id.card_qq);
		card_edit_MSN = (EditText) findViewById(R.id.card_MSN);
		card_edit_email2 = (EditText) findViewById(R.id.card_email2);

		card_edit_qq.setText(share.getString("card_qq", ""));
		card_edit_MSN.setText(share.getString("card_MSN", ""));
		card_edit_email2
				.setText(share.getString("card_email2", ""));

		card_edit_weibo = (EditText) findViewById(R.id.card_weibo);
		card_edit_weibo2 = (EditText) findViewById(R.id.card_weibo2);
		card_edit_weibo3 = (EditText) findViewById(R.id.card_weibo3);

		card_edit_weibo.setText(share.getString("card_weibo", ""));
		card_edit_weibo2.setText(share.getString("card_weibo2", ""));
		card_edit_weibo3.setText(share.getString("card_weibo3", ""));

		card_edit_office_name2 = (EditText) findViewById(R.id.card_office_name2);
		card_edit_department = (EditText) findViewById(R.id.card_department);
		card_edit_address = (EditText) findViewById(R.id.card_address);
		card_edit_notes = (EditText) findViewById(R.id.card_notes);

		card_edit_office_name2.setText(share.getString("card_office_name2", ""));
		card_edit_department.setText(share.getString("card_department", ""));
		card_edit_address
				.setText(share.getString("card_address", ""));
		card_edit_notes.setText(share.getString("card_notes", ""));

	}

	/**
	 * This writes the twenty card_* text values from the edit fields in one commit. MOBILE_NUM,
	 * the toggle flags and card_photo are left as they are. Empty fields are stored as empty
	 * strings, not removed.
	 */
	public void saveEditData() {
		SharedPreferences share = getSharedPreferences("CLOUD_CONTACT",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();

		editor.putString("card_name", card_edit_name.getText().toString());
		editor.putString("card_name2", card_edit_name2.getText().toString());
		editor.putString("card_email", card_edit_email.getText().toString());
		editor.putString("card_office_name", card_edit_office_name.getText()
				.toString());
		editor.putString("card_post", card_edit_post.getText().toString());

		editor.putString("card_mobile1", card_edit_mobile1.getText()
				.toString());
		editor.putString("card_mobile2", card_edit_mobile2.getText()
				.toString());
		editor.putString("card_office_call", card_edit_office_call.getText()
				.toString());
		editor.putString("card_home_call", card_edit_home_call.getText()
				.toString());
		editor.putString("card_other_call", card_edit_other_call.getText()
				.toString());

		editor.putString("card_qq", card_edit_qq.getText().toString());
		editor.putString("card_MSN", card_edit_MSN.getText().toString());
		editor.putString("card_email2", card_edit_email2.getText().toString());

		// These locals look up the same ids that getTextviewDate binds to the weibo fields, so
		// they read the same EditText views.
		EditText card_edit_weibo = (EditText) findViewById(R.id.card_weibo);
		EditText card_edit_weibo2 = (EditText) findViewById(R.id.card_weibo2);
		EditText card_edit_weibo3 = (EditText) findViewById(R.id.card_weibo3);

		editor.putString("card_weibo", card_edit_weibo.getText().toString());
		editor.putString("card_weibo2", card_edit_weibo2.getText().toString());
		editor.putString("card_weibo3", card_edit_weibo3.getText().toString());

		editor.putString("card_office_name2", card_edit_office_name2.getText()
				.toString());
		editor.putString("card_department", card_edit_department.getText()
				.toString());
		editor.putString("card_address", card_edit_address.getText().toString());
		editor.putString("card_notes", card_edit_notes.getText().toString());

		// commit writes synchronously before returning. The getTextviewDate call that follows in
		// both callers therefore reads the values just saved.
		editor.commit();
	}

	// 显示图标
	public void setphoto(String mImageName) {
		// The decode runs in two passes. The first pass, with inJustDecodeBounds set, only
		// measures the image. The second decodes it scaled down toward a height of about 200
		// pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		float HeightReal = 200;

		BitmapFactory.decodeFile(mImageName, options);
		options.inJustDecodeBounds = false;
		// The sample size is the measured height divided by 200, truncated. A 1000 pixel tall
		// image gives 5, and one 150 pixels tall gives 0, which the next line raises to 1 so it is
		// decoded at full size.
		int sampleSize = (int) (options.outHeight / HeightReal);
		if (sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;

		Bitmap bitmap = BitmapFactory.decodeFile(mImageName, options);

		// The same bitmap goes to the edit-form photo and the card photo, so both always show the
		// same image.
		cardMyEditphoto.setImageBitmap(bitmap);
		cardMyphoto.setImageBitmap(bitmap);
	}

	/**
	 * The hardware back key is handled in three cases. An open popup is dismissed and the key
	 * consumed. The edit form with no popup reference asks whether to save, and the key is
	 * consumed. Any other state passes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A popup reference that is non-null but no longer showing matches neither inner
			// branch. The key then falls through to super.onKeyDown even while the edit form is
			// visible.
			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					return true;
				}
			} else {
				if (layout2.getVisibility() == View.VISIBLE) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							MyCardActivity.this);
					builder.setTitle(getString(R.string.dialog_title))
							.setMessage(getString(R.string.edit_card))
							.setPositiveButton(getString(R.string.dialog_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Yes saves the form and closes the screen. No only
											// closes the prompt and leaves the user in the edit
											// form.
											saveEditData();
											dialog.dismiss();
											finish();

										}
									})
							.setNegativeButton(getString(R.string.dialog_no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											dialog.dismiss();

										}
									});
					builder.create().show();
					return true;

				}
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Activity calls onCreateDialog only the first time an id is shown. Later showDialog calls
	 * reuse the same dialog, and digShareMyCard keeps pointing at it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIA_SHARE_MYCARD:
			digShareMyCard = new ProgressDialog(this);
			digShareMyCard.setMessage(getString(R.string.carding));
			digShareMyCard.show();

			dialog = digShareMyCard;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * 异步上传分享我的名片
	 * 
	 */
	private class ShareMyCardTask extends AsyncTask<Void, Void, String> {

		/**
		 * The progress dialog is shown on the UI thread before the background upload begins.
		 */
		protected void onPreExecute() {
			showDialog(DIA_SHARE_MYCARD);
		}

		/**
		 * This runs on a worker thread and touches no views. It fills a CardShareManager from this
		 * activity and returns whatever string upload produces, which onPostExecute checks against
		 * "0".
		 */
		protected String doInBackground(Void... params) {
			CardShareManager cardshare = new CardShareManager();
			cardshare.setCardDate(MyCardActivity.this);
			return cardshare.upload(MyCardActivity.this);

		}

		/**
		 * onPostExecute runs on the UI thread. The progress dialog is closed first, then the
		 * result picks the toasts.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (digShareMyCard.isShowing()) {
				digShareMyCard.dismiss();
			}

			// Only the exact string "0" takes the first branch. Any other returned text, or none,
			// shows card_no instead.
			if ("0".equals(result)) {
				// The immediate message shows card_text2. The delayed one shows card_text1 three
				// seconds later through toastHandler.
				toastHandler.sendEmptyMessage(1);
				toastHandler.sendEmptyMessageDelayed(2, 3000);

			} else {
				Toast.makeText(MyCardActivity.this, getString(R.string.card_no),
						300).show();
			}
		}

	}
	
    /**
     * Each onResume call to MobclickAgent is paired with an onPause call below, so every visible
     * period of this screen is reported as a start and an end.
     */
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
