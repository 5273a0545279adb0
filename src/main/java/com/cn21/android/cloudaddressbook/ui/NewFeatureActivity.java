/*
 * Shows a full-screen, four-page image tour that the user moves through by swiping horizontally.
 * Each image reports touches to onTouch, which compares the down and up X positions and keeps the
 * page counter num in step with the ViewFlipper. Swiping past the last page, or pressing Back,
 * acts according to the actionActivity intent extra. With "Splash", leaving the tour chooses
 * MainActivity or RegisterActivity from the stored phone number and IMSI. With "More", the screen
 * just finishes.
 */
package com.cn21.android.cloudaddressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.widget.CustomDialog;

public class NewFeatureActivity extends Activity  implements View.OnTouchListener{
	
	/**
	 * downX and upX are fields because ACTION_DOWN and ACTION_UP arrive in separate onTouch calls.
	 */
	private float downX;
	private float upX;
	/**
	 * This is the 1-based number of the page shown, kept between 1 and 4. It changes only together
	 * with showNext/showPrevious, so the flipper never wraps around either end.
	 */
	private int num = 1;
	
	private ViewFlipper viewFlipper;
	/**
	 * Set in onCreate from the intent extra. The code compares it against "Splash" and "More".
	 */
	private static String actionActivity;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {   
	    super.onCreate(savedInstanceState); 
	    // Android requires window features to be requested before setContentView is called.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.new_feature);  
	    
	    viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
	    viewFlipper.setLongClickable(true);   
	    
	    // Four images are added in order, each with this activity as its touch listener, so
	    // whichever page is visible detects swipes. Their count must match the limit of 4 used for
	    // num in onTouch.
	    ImageView iv1 = new ImageView(this);
	    iv1.setBackgroundResource(R.drawable.new1);
	    iv1.setOnTouchListener(this);
	    viewFlipper.addView(iv1);
	    
	    ImageView iv2 = new ImageView(this);
	    iv2.setBackgroundResource(R.drawable.new2);  
	    iv2.setOnTouchListener(this);
	    viewFlipper.addView(iv2);   
	    
	    ImageView iv3 = new ImageView(this);
	    iv3.setBackgroundResource(R.drawable.new3);  
	    iv3.setOnTouchListener(this);
	    viewFlipper.addView(iv3);
	    
	    ImageView iv4 = new ImageView(this);
	    iv4.setBackgroundResource(R.drawable.new4);  
	    iv4.setOnTouchListener(this);
	    viewFlipper.addView(iv4);	 
	  
	    actionActivity = getIntent().getStringExtra("actionActivity");
	}  
	
	@Override  
	public boolean onTouch(View v, MotionEvent event) { 
	    int key = event.getAction();  
	    if(MotionEvent.ACTION_DOWN == key) 
	    {   
	       Log.i("asd", "ada");
	       downX = event.getX();   
	    }  
	    if(MotionEvent.ACTION_UP == key){  
	        upX = event.getX(); 
	        // dis is positive when the finger moved left. For example, down at 300 and up at 200
	        // gives 100, which is over 50, so the next page shows. Down at 200 and up at 300 gives
	        // -100, so the previous page shows. A 30-pixel move does nothing.
	        float dis = downX - upX;
	        Log.i("num", dis + "num" + num);
	        if (dis > 50){ 
	        	
	        	if (num < 4){
	        		num++;    
	            	viewFlipper.showNext(); 
	        	}
	        	else
	        	{
	        		// On page 4, a further left swipe leaves the tour instead of advancing.
	        		SharedPreferences settings = getSharedPreferences("CLOUD_CONTACT", Activity.MODE_PRIVATE);  
	        		if (actionActivity.equals("Splash"))
	        		{
	        			String MOBILE_NUM = settings.getString("MOBILE_NUM", null);
						String MYIMSI = settings.getString("MOBILE_IMSI", "") ;
	            		
		            	// If no phone number is stored, the user must register.
		            	if ( MOBILE_NUM == null || MOBILE_NUM.equals("")){   
		            		startActivity(new Intent(NewFeatureActivity.this, RegisterActivity.class));  
			            	finish();	            
		            	}
		            	else{ 
		            		TelephonyManager mTelephonyMgr   = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		            		String IMSI = mTelephonyMgr.getSubscriberId();	//IMSI
		            		// getSubscriberId may return null, for example with no SIM, so it is
		            		// replaced by "" before the comparison. A matching IMSI opens
		            		// MainActivity; any other value sends the user to registration.
		            		if (IMSI == null) IMSI ="";
		            		if (MYIMSI.equals(IMSI))
		            		{
		            			startActivity(new Intent(NewFeatureActivity.this, MainActivity.class));  
			            		finish();	            
		            		}	            						            	
		            		else
		            		{
		            			startActivity(new Intent(NewFeatureActivity.this, RegisterActivity.class));  
			            		finish();	            
		            		}
		            										            		
		            	}
	        			
	        		}
	        		else if(actionActivity.equals("More")){
	        			finish();
	        		}
	           
	        	}
	        }  
	        else if (dis < -50){ 
	        	if (num > 1){
	        		num--;
	        		viewFlipper.showPrevious();
	        	}
	        }  
	    }  
	    // Always returns true to consume the touch, so the later ACTION_UP is still delivered to
	    // this listener after ACTION_DOWN.
	    return true;  
	}  
	
	/**
	 * 功能：判断手机是否是放回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  //back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the "Splash" path, Back steps to the previous page. On page 1 it asks for
			// confirmation before finishing.
			if (actionActivity.equals("Splash"))
			{
				if(num > 1){  //back
					num --;
					viewFlipper.showPrevious();	
				}			
				else if (num == 1)
				{
				
					CustomDialog.Builder builder = new CustomDialog.Builder(this);
						builder.setTitle (getString(R.string.dialog_title)) 
							.setMessage (getString(R.string.cloud_out)) 
							.setPositiveButton(getString(R.string.dialog_yes),
								new DialogInterface.OnClickListener() 
								{					
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();		
									}
								}) 	
							.setNegativeButton(getString(R.string.dialog_no),
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) {					
										dialog.dismiss();
									}
								}); 
						
						CustomDialog dialog = builder.create();
		
					dialog.show(); 	
				}
				// Returning true consumes Back, so the default handling does not also finish the
				// activity.
				return true;
			}
			else if(actionActivity.equals("More"))
			{
				finish();
				return true;
			}
			else
			{
				// For any other actionActivity value, Back falls through to the default Activity
				// handling.
				return super.onKeyDown(keyCode, event);  
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event); 
		}
	}
}
