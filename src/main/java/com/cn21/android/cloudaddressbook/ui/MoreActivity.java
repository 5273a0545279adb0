/*
 * Serves as a menu screen that sends each button tap to another screen, the version check, the
 * feedback library, or a sign-out dialog. The static MainActivity.guest value decides, on creation
 * and on each tap, whether the card, backup and logout buttons lead to registration instead of
 * their normal action. A value of 0 is treated as needing login. Sign-out clears the stored
 * credentials in the CLOUD_CONTACT preferences before opening registration. The analytics agent is
 * told when the screen is resumed and paused.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;
import com.cn21.android.cloudaddressbook.widget.VersionChecker;
import com.mobclick.android.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

public class MoreActivity extends Activity implements View.OnClickListener {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);			
		
		// When guest is 0 the logout button is relabelled as a login entry, and its click case
		// below then opens registration instead of the sign-out dialog.
		if (MainActivity.guest == 0)
			((TextView) findViewById(R.id.btn_logout)).setText(R.string.more_login);
		
		findViewById(R.id.btn_mycard).setOnClickListener(this);	
		findViewById(R.id.btn_version).setOnClickListener(this);
		findViewById(R.id.btn_new_function).setOnClickListener(this);	
		findViewById(R.id.btn_feature).setOnClickListener(this);
		findViewById(R.id.btn_backup).setOnClickListener(this);	
		findViewById(R.id.btn_help).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);	
		findViewById(R.id.btn_suggestion).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);		
	}
	
	//umeng
	public void onResume(){
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause, so the agent learns both when this screen
		// becomes visible and when it is hidden.
		MobclickAgent.onResume(this);
	}
	
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onClick(View v) {
		
		switch (v.getId()) 
		{
			case R.id.btn_mycard:
				// The card intent is built first and replaced by RegisterActivity when guest is 0.
				// finish() then drops this screen, so Back does not return here from registration.
				Intent i = new Intent(this, MyCardActivity.class);
				if (MainActivity.guest == 0)
				{
					Toast.makeText(this, R.string.please_login, Toast.LENGTH_LONG).show();
					i = new Intent(this, RegisterActivity.class);
					
		            startActivity(i);
		            finish();
				}
				else
					startActivity(i);
	            break;
			
			case R.id.btn_version:
				// The versionCheckerDialog flag is stored as true before the check runs. commit()
				// writes synchronously, so the value is saved before check() is called.
				SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", Activity.MODE_PRIVATE);
		    	SharedPreferences.Editor e = settings.edit();
				e.putBoolean("versionCheckerDialog", true);
				e.commit();
				new VersionChecker(this).check();
	            break;
			
			case R.id.btn_new_function:
	            startActivity(new Intent(this, NewFunctionActivity.class));	            
	            break;
			
			case R.id.btn_feature:
				Intent tour = new Intent(this, NewFeatureActivity.class);
				// The value "More" makes NewFeatureActivity simply finish after its last page or
				// on Back, instead of taking its splash routing.
				tour.putExtra("actionActivity", "More");
	            startActivity(tour);	            
	            break;
	            
			case R.id.btn_backup:
				if (MainActivity.guest == 0)
				{
					Toast.makeText(this, R.string.please_login, Toast.LENGTH_LONG).show();
		            startActivity(new Intent(this, RegisterActivity.class));
		            finish();
				}
				else
				{
					Intent backup = new Intent(this, LocalBackUpActivity.class);
					backup.putExtra("actionActivity", "More");
	           	 	startActivity(backup);
				}
	            break;
	            
			case R.id.btn_help:
	            startActivity(new Intent(this, HelpActivity.class));	            
	            break;	
	            
			case R.id.btn_about:
	            startActivity(new Intent(this, AboutActivity.class));	            
	            break;
	            
	            
			case R.id.btn_suggestion:
            	// Opens the feedback screen supplied by the Umeng feedback library.
            	UMFeedbackService.openUmengFeedbackSDK(this);
	    		break;	 
	    		
			case R.id.btn_logout:	
				if (MainActivity.guest == 0)
				{
		           	startActivity(new Intent(this, RegisterActivity.class));
		           	finish();
				}
				else
				{
					CustomDialog.Builder builder = new CustomDialog.Builder(this);
					builder.setTitle(getString(R.string.dialog_title))
							.setMessage(getString(R.string.zhu_xiao))
							.setPositiveButton("确定", new DialogInterface.OnClickListener() 
							{					
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();	
									
									// The dialog is dismissed first, then the preference writes
									// and the navigation run on a new thread.
									new Thread(new Runnable() 
					            	{
					            		public void run() 
					            		{
											SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", Activity.MODE_PRIVATE);
							            	SharedPreferences.Editor editor = settings.edit();
							            	// Clearing MOBILE_NUM means NewFeatureActivity's
							            	// "Splash" path later finds an empty number and routes
							            	// to RegisterActivity. guest is stored as 0 and
							            	// messageNewVersionBackUp is reset to -1.
							            	editor.putString("MOBILE_NUM", "");
							            	editor.putString("passwd", "");						            	
							            	editor.putInt("guest", 0);
							            	editor.putInt("messageNewVersionBackUp", -1);
							            	editor.commit();
								            
											startActivity(new Intent(MoreActivity.this, RegisterActivity.class));
											finish();
					            		}
					            	}).start();				            	
									
									
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
				
									dialog.dismiss();
								}
							});
					//先得到构造器
					CustomDialog dialog = builder.create();
					//通过show()方法显示出来
					dialog.show();
				}			
				break;

	    	}
		}
	}
