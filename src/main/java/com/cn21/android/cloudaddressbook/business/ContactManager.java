/*
 * Reads contacts from the Android contacts provider into bean objects, and talks to a cloud
 * address-book service over HTTP using small XML requests. Local lookups go through a
 * ContentResolver: one query finds the contact row, further queries fetch numbers, email and
 * address, and getPhoto fetches the photo blob. Each cloud call builds an XML request from the
 * CLOUD_CONTACT shared preferences and Contants.CCODE, posts it with Tools.AndroidHttpPost under a
 * type code, and passes the response stream to an XmlPaserTool parser. The list builders sort
 * their results and then move entries whose index starts with '#' to the end.
 */
package com.cn21.android.cloudaddressbook.business;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;

import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.LocalContactorBean;
import com.cn21.android.cloudaddressbook.utils.Contants;
import com.cn21.android.cloudaddressbook.utils.Tools;
import com.cn21.android.cloudaddressbook.utils.XmlPaserTool;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;

/**
 * Every member except getCurrentTimeForDate is static, so callers use the class without an
 * instance. No state is kept between calls apart from what the content provider, shared
 * preferences and the DAO hold.
 */
public class ContactManager {
	/**
	 * Pattern used by getCurrentTimeForDate: a four-digit year, month and day, then the time in
	 * 24-hour form, giving a 19-character string.
	 */
	private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss"; 
	/**
	 * Builds a LocalContactorBean for one contact id, or returns null when the contacts table has
	 * no row with that id. Numbers are looked up only when has_phone_number is positive, and each
	 * phone type takes just its first row. The work number is stored through setMobile2.
	 */
	public static LocalContactorBean getPhoneContactId(Context context,Long Id) {
        
        /*
         *  获得手机通讯录联系人信息
         */
        ContentResolver resolver = context.getContentResolver();
        
        // The id is concatenated into the selection, so at most one row matches, and the sort
        // order has no effect.
        Cursor phoneCursor = resolver.query(Contacts.CONTENT_URI, null, "_id=" + Id, null,"display_name COLLATE LOCALIZED ASC");
        LocalContactorBean bean = null;

        if (phoneCursor.moveToNext()) {

            bean = new LocalContactorBean();
            Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
            bean.setId(contactid+"");
            int hasPhoneNum = phoneCursor.getInt(phoneCursor.getColumnIndex("has_phone_number"));
            // Contacts without any number skip the three phone queries, which leaves the mobile,
            // home and work fields unset.
            if (hasPhoneNum > 0) {
            // 得到手机号码
            Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.DATA1}, "contact_id = " + contactid + " AND data2="+Phone.TYPE_MOBILE, null, null);
            
            
            // The projection asks only for DATA1, which is the column Phone.DATA names, so the
            // getColumnIndex lookup below finds it. The break keeps only the first mobile row.
            while (cursor.moveToNext()) {
            		Log.i("ContactsTime", "Cursor:"+cursor.getCount());	
            		String number = cursor.getString(cursor.getColumnIndex(Phone.DATA));
	                bean.setMobile(number);
                    break;
            }
            cursor.close();
            // Home and work numbers follow the same pattern, filtering on data2, the phone type
            // column. When one type has several rows, the first one is taken.
            Cursor HomeTel = resolver.query(Phone.CONTENT_URI, null, "contact_id = " + contactid + " AND data2="+Phone.TYPE_HOME, null, null);
            while(HomeTel.moveToNext()){
            	String HomeTelNum = HomeTel.getString(HomeTel.getColumnIndex(Phone.DATA));
                bean.setHomeTel(HomeTelNum);
            	break;
            }
            HomeTel.close();
            
            Cursor OfficeCall = resolver.query(Phone.CONTENT_URI, null, "contact_id = " + contactid + " AND data2="+Phone.TYPE_WORK, null, null);
            
            while(OfficeCall.moveToNext()){
            	
            	String officeCallNum = OfficeCall.getString(OfficeCall.getColumnIndex(Phone.DATA));
            	bean.setMobile2(officeCallNum);
            	break;
            }
            OfficeCall.close();
            }
            String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.DISPLAY_NAME));
            bean.setName(contactName);
            bean.setIndex(Tools.converterToPinYin(contactName));
            
            Long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(Contacts.PHOTO_ID));
            Bitmap contactPhoto = null;
            // A PHOTO_ID of zero or less means there is no photo row, so getPhoto is skipped and
            // the face stays null. A photo that cannot be fetched or decoded also leaves the face
            // null, because decodeByteArray returns null for data it cannot decode.
            if(photoid > 0) {
            		byte[] data = getPhoto(contactid+"",context);
                    contactPhoto = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    bean.setFace(contactPhoto);
            }
            else
            {
                    bean.setFace(contactPhoto);
            }
            
            // Email rows are filtered by the Id argument. It holds the same value as contactid,
            // because the contact row was selected by that id. Only the first email address is
            // kept.
            Cursor email = resolver.query(Email.CONTENT_URI,null,Email.CONTACT_ID + " = " + Id, null, null);
            
            while (email.moveToNext()) { 
            	 // 获取邮箱账户
                    String emailAddress = email.getString(email.getColumnIndex(Email.DATA1));
                    bean.setEmail(emailAddress);
                    break;
            }
            email.close();
        }
        // The outer cursor is closed on both paths, including when no row was found.
        phoneCursor.close();
        return bean;
	}
	
	/**
	 * Does the same lookup as getPhoneContactId but fills a CloudContactorBean. It stores the work
	 * number as office_call and also reads the first structured postal address. Returns null when
	 * the id has no contact row.
	 */
	public static CloudContactorBean getPhoneContactCloudBean(Context context,Long Id) {
       
        /*
         *  获得手机通讯录联系人信息
         */
        ContentResolver resolver = context.getContentResolver();
        
        Cursor phoneCursor = resolver.query(Contacts.CONTENT_URI, null, "_id=" + Id, null,"display_name COLLATE LOCALIZED ASC");
        CloudContactorBean bean = null;

        if (phoneCursor.moveToNext()) {

            bean = new CloudContactorBean();
            Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
            bean.setId(contactid+"");
            int hasPhoneNum = phoneCursor.getInt(phoneCursor.getColumnIndex("has_phone_number"));
            if (hasPhoneNum > 0) {
            // 得到手机号码
            Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.DATA1}, "contact_id = " + contactid + " AND data2="+Phone.TYPE_MOBILE, null, null);
            
            
            while (cursor.moveToNext()) {
            		Log.i("ContactsTime", "Cursor:"+cursor.getCount());	
            		String number = cursor.getString(cursor.getColumnIndex(Phone.DATA));
	                bean.setMobile(number);
	                // After moveToNext the first row sits at position 0, so the loop still stops
	                // on the first mobile number.
	                if(cursor.getPosition()==0)
                    break;
            }
            cursor.close();
            Cursor HomeTel = resolver.query(Phone.CONTENT_URI, null, "contact_id = " + contactid + " AND data2="+Phone.TYPE_HOME, null, null);
            while(HomeTel.moveToNext()){
            	String HomeTelNum = HomeTel.getString(HomeTel.getColumnIndex(Phone.DATA));
                bean.setHomeTel(HomeTelNum);
                break;
            }
            HomeTel.close();
            Cursor OfficeCall = resolver.query(Phone.CONTENT_URI, null, "contact_id = " + contactid + " AND data2="+Phone.TYPE_WORK, null, null);
            while(OfficeCall.moveToNext()){
            	String officeCallNum = OfficeCall.getString(OfficeCall.getColumnIndex(Phone.DATA));
                bean.setOffice_call(officeCallNum);
                break;
            }
            OfficeCall.close();
            }
            String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.DISPLAY_NAME));
            bean.setName(contactName);
            bean.setIndex(Tools.converterToPinYin(contactName));
            
            Long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(Contacts.PHOTO_ID));
            Bitmap contactPhoto = null;
            if(photoid > 0) {
            		byte[] data = getPhoto(contactid+"",context);
                    contactPhoto = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    bean.setFace(contactPhoto);
            }
            else
            {
                    bean.setFace(contactPhoto);
            }
            
            Cursor email = resolver.query(Email.CONTENT_URI,null,Email.CONTACT_ID + " = " + Id, null, null);
            
            while (email.moveToNext()) { 
            	 	// 获取邮箱账户
                    String emailAddress = email.getString(email.getColumnIndex(Email.DATA1));
                    bean.setEmail(emailAddress);
                    break;
            }
            email.close();
            
            // StructuredPostal.DATA is the formatted address column, and only the first address
            // row is used.
            Cursor address = resolver.query(StructuredPostal.CONTENT_URI,null,StructuredPostal.CONTACT_ID + " = " + Id, null, null);
            
            while (address.moveToNext()) { 
            		String postalAddress = address.getString(address.getColumnIndex(StructuredPostal.DATA));
            		bean.setAddress(postalAddress);
            		break;
            }
            address.close();
        }
        phoneCursor.close();
        return bean;
	}
	
	/**
	 * Lists every contact by running one data query per contact id, so the cost grows with the
	 * number of contacts. Each data row is routed by its mimetype: the name row sets the name, and
	 * email and phone rows set email and mobile. A later row of the same kind overwrites an
	 * earlier one. No index or photo is filled in here.
	 */
	public static List<LocalContactorBean> getAllContacts(Context context){
		List<LocalContactorBean> contactList = new ArrayList<LocalContactorBean>();
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);
		while (cursor.moveToNext()) {
			int contactid = cursor.getInt(0);
			StringBuilder sb = new StringBuilder("contactid=");
			sb.append(contactid);
			LocalContactorBean bean = new LocalContactorBean();
			bean.setId(contactid + "");
			
			// The uri variable is reused for each contact's data path. The outer query has already
			// been issued with the base contacts uri, so reusing the variable does not affect it.
			uri = Uri
			.parse("content://com.android.contacts/contacts/" + contactid + "/data");
			Cursor datacursor = resolver.query(uri, null, null, null, null);
			while (datacursor.moveToNext()) {
				String data = datacursor
				.getString(datacursor.getColumnIndex("data1"));
				String type = datacursor
				.getString(datacursor.getColumnIndex("mimetype"));
				if ("vnd.android.cursor.item/name".equals(type)) {
					sb.append(",name=" + data);
					bean.setName(data);
				} else if ("vnd.android.cursor.item/email_v2".equals(type)) {
					sb.append(",email=" + data);
					bean.setEmail(data);
				} else if ("vnd.android.cursor.item/phone_v2".equals(type)) {
					sb.append(",phone=" + data);
					bean.setMobile(data);
				}
		}
			datacursor.close();
			contactList.add(bean);
   }
   cursor.close();
   return contactList;
}

	/**
	 * Loads every contact with only its id, name, pinyin index and photo, without numbers. It then
	 * sorts the list and moves the '#'-indexed group to the end. The timing log lines bracket the
	 * query and the loop.
	 */
	public static List<LocalContactorBean> getAllPhoneContacts(Context context) {
		
		Log.i("ContactsTime", "ContactsTimeStart:"+System.currentTimeMillis());		
		ContentResolver resolver=context.getContentResolver();
		// 本地联系人
		List<LocalContactorBean> contactList= new ArrayList<LocalContactorBean>();
		/*
		 * 手机通讯录联系人信息
		 */
		Cursor phoneCursor = resolver.query(Contacts.CONTENT_URI,null , null, null, null);
		
		Log.i("ContactsTime", "ContactsTimeEnd:"+System.currentTimeMillis());		
		
		Log.i("ContactsTime", "whileStart:"+System.currentTimeMillis());
		// A null cursor yields an empty list, which still passes through the sort and the
		// regrouping.
		if (phoneCursor != null) {
		while (phoneCursor.moveToNext()) {
			LocalContactorBean bean = new LocalContactorBean();
			Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
			bean.setId(contactid+"");
			String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.DISPLAY_NAME));
			bean.setName(contactName);
			bean.setIndex(Tools.converterToPinYin(contactName));
			
            Long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(Contacts.PHOTO_ID));
            Bitmap contactPhoto = null;
            if(photoid > 0) {
                    byte[] data = getPhoto(contactid+"",context);
                    contactPhoto = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    bean.setFace(contactPhoto);
            }
            else
            {
                    bean.setFace(contactPhoto);
            }

			contactList.add(bean);
		}
		phoneCursor.close();
		}
	
		// Sorting uses the bean's own ordering. The loop below relies on the '#' entries sitting
		// at the front of the sorted list.
		Collections.sort(contactList);
		List<LocalContactorBean> tmList=new ArrayList<LocalContactorBean>(20);
		
        int l = contactList.size();


        // 把以'#'开头的联系人移到列表末尾
        for (int i = 0; i < l; i++) {
        	// The loop only ever inspects the head of the list. Each '#' entry found there is
        	// removed from the front and appended to tmList, keeping their order, and the first
        	// entry whose index starts with another character ends the scan. Example: the sorted
        	// list [#a, #b, Li, Wang] becomes [Li, Wang, #a, #b].
        	LocalContactorBean bean = contactList.get(0);
            Log.i("Cloud", "bean.getIndex().length()="+bean.getIndex().length());
            if(bean.getIndex().length()>0) {
            	if(bean.getIndex().charAt(0) != '#')
            		break;
            	tmList.add(contactList.remove(0));
            }
        }
        
		contactList.addAll(tmList);
		return contactList;
	}
	/**
	 * Searches for contacts whose sort key or display name contains the query's characters in
	 * order, then sorts and regroups them like getAllPhoneContacts. Any exception in the query or
	 * the regrouping is caught, and the list as built so far is returned.
	 */
	public static List<LocalContactorBean> getPhoneContacts(Context context,String Query) {
		
		Log.i("ContactsTime", "ContactsTimeStart:"+System.currentTimeMillis());		
		ContentResolver resolver=context.getContentResolver();
		// 本地联系人
		List<LocalContactorBean> contactList= new ArrayList<LocalContactorBean>();
		/*
		 * 手机通讯录联系人信息
		 */
		String pattern = "";
		// The query is upper-cased before the LIKE pattern is built. For a query longer than one
		// character, each character is preceded by '%' and the last one is also followed by '%'.
		// Example: "ab" becomes "%A%B%", which matches any value with an A and a B somewhere after
		// it, while "a" becomes "%A%". SQLite's LIKE ignores ASCII case by default.
		Query=Query.toUpperCase();
		if(Query.length()>1)
		{
			char[] chars=Query.toCharArray();
			Log.i(Query+"", chars.length+"");
			for(int i=0;i<chars.length;i++)
			{
				if(i==(chars.length-1))
					pattern+="%"+chars[i]+"%";
				else
					pattern+="%"+chars[i];
			}
		}
		else
		{
			pattern="%"+Query+"%";
		}
		
		try{
		// The same pattern is bound to both placeholders, so a match on either SORT_KEY_PRIMARY or
		// DISPLAY_NAME includes the contact. Binding keeps the query text out of the SQL string.
		final String sql = "(( " + Contacts.SORT_KEY_PRIMARY
			+ " LIKE ? ) Or (" + Contacts.DISPLAY_NAME + " LIKE ?))";
			Cursor phoneCursor = resolver.query(Contacts.CONTENT_URI,null , sql, new String[]{pattern, pattern},"display_name COLLATE LOCALIZED ASC");
	
			Log.i("ContactsTime", "ContactsTimeEnd:"+System.currentTimeMillis());		
			Log.i("ContactsTime", "whileStart:"+System.currentTimeMillis());
			if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				LocalContactorBean bean = new LocalContactorBean();
				Long contactid = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
				bean.setId(contactid+"");
				// sort_key is read only for the log line below.
				String sortKey = phoneCursor.getString(phoneCursor.getColumnIndex("sort_key"));
				String contactName = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.DISPLAY_NAME));
	
				
				
				Log.i("sort_key", contactName + "2.2系统转拼音的字段"+sortKey);
				bean.setName(contactName);
				bean.setIndex(Tools.converterToPinYin(contactName));
				bean.setIndex(Tools.converterToPinYin(contactName));
				
	            Long photoid = phoneCursor.getLong(phoneCursor.getColumnIndex(Contacts.PHOTO_ID));
	            Bitmap contactPhoto = null;
	            if(photoid > 0) {
	                    byte[] data = getPhoto(contactid+"",context);
	                    contactPhoto = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	                    bean.setFace(contactPhoto);
	            }
	            else
	            {
	                    bean.setFace(contactPhoto);
	            }

	            
				contactList.add(bean);
			}
			
			
			phoneCursor.close();
			Log.i("ContactsTime", "whileEnd"+System.currentTimeMillis());
			}
			
			
				Collections.sort(contactList);
				List<LocalContactorBean> tmList=new ArrayList<LocalContactorBean>(20);
				
		        int l = contactList.size();
		
		
		        // Moves the leading '#'-indexed entries to the end in the same way as
		        // getAllPhoneContacts.
		        for (int i = 0; i < l; i++) {
		        	LocalContactorBean bean = contactList.get(0);
		            
		            if(bean.getIndex().charAt(0)=='#') {
		            	tmList.add(contactList.remove(0));
		            }
		            else
		            	break;
		        }
				contactList.addAll(tmList);
				return contactList;
		}catch(Exception e){ 
			Log.i("搜索本地联系人", "2.2以下系统没有拼音字段");
			return contactList;
		}

	}
	/**
	 * Fetches a contact's photo bytes in two steps. The contact row gives PHOTO_ID, and the Data
	 * row with that _id holds the blob in DATA15. Returns null when the data query finds no row.
	 */
	public static byte[] getPhoto(String people_id,Context context){
      //people_id为联系人_id
     //取得照片对应的photo_id
     String photo_id = null;
     String selection;
     String[] contactProjection = {ContactsContract.Contacts.PHOTO_ID};
     selection = ContactsContract.Contacts._ID + " = " + people_id;

     Cursor contactCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, contactProjection, selection, null, null);
          // The projection holds only PHOTO_ID, so the first column of the first row is all that
          // is needed.
          if(contactCursor.getCount()>0){
             contactCursor.moveToFirst();
             photo_id = contactCursor.getString(0);
             }
     contactCursor.close();

         String[] projection = {Data.DATA15};

         selection = ContactsContract.Data._ID + " = " + photo_id;
     
         Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,projection, selection, null, null);	
         
         cur.moveToFirst();

         byte[] contactIcon = null;
     // A count of zero leaves contactIcon null. Otherwise the cursor is already on the first row
     // after moveToFirst, so getBlob reads that row's photo.
     if(cur.getCount()<0 ||cur.getCount()==0)
         //图片不存在
     {
     }
     else{
     	contactIcon = cur.getBlob(0);
     	
     }
     cur.close();
         
		   if ( contactIcon == null ) {
		    contactIcon = null;
		   }
		   
		     return contactIcon;
	
     }
	/**
	 * Opens the system contact editor for a new contact, and broadcasts the refeshLocalContact
	 * action right after launching it. The broadcast is therefore sent before the editor returns,
	 * not after the contact is saved. The editor's result reaches the activity later under
	 * requestCode.
	 */
	public static void addContactor(Activity activity,int requestCode){
		Intent intent=new Intent();
		intent.setAction("android.intent.action.INSERT");
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
		
		Intent intent2 = new Intent();
		intent2.putExtra("contacts", "contacts");
		intent2.setAction("refeshLocalContact");
		activity.sendBroadcast(intent2);
	}
    /**
     * Opens the contact editor for the contact with this id. The id is appended to the contacts
     * content URI, and the outcome comes back to the activity under requestCode.
     */
    public static void editContactor(Activity activity,String id,int requestCode){
    	Intent intent=new Intent("android.intent.action.EDIT",Uri.parse("content://com.android.contacts/contacts/"+id));
    	activity.startActivityForResult(intent, requestCode);
    }
	/**
	 * Returns the mobile number stored in the CLOUD_CONTACT preferences, or "0" when none has been
	 * saved.
	 */
	public static String getMyMobileNum(Context context){
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		return settings.getString("MOBILE_NUM", "0");
	}
	/**
	 * 
	 * 获取所有云通讯录列表
	 * 
	 */
	public static List<CloudContactFileBean> getCloudContactFileList(Context context){
			// The request carries the stored mobile number as pid and the session id as sid, both
			// read from preferences with fallbacks when they are unset. Preference values are
			// appended as stored; only text supplied by the caller goes through escapeXml in these
			// requests.
			SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
			String requetValue = "";
			String type = "S30";
			requetValue = new StringBuilder().append("<?xml version='1.0' encoding='UTF-8'?>").
			append("<request> <type>").append("S30")
			.append("</type><param> <pid>").append(settings.getString("MOBILE_NUM", "0000"))
			.append("</pid> <ccode>").append(Contants.CCODE).append("</ccode>")
			.append("<sid>").append(settings.getString("sid", "10013"))
			.append("</sid></param></request>").toString();	
			List<CloudContactFileBean> beanList=null;
			// The type code is sent twice: as the first argument to AndroidHttpPost and inside the
			// XML body.
			HttpResponse response=Tools.AndroidHttpPost(type, requetValue);
			// Any exception while reading or parsing the response is logged and swallowed, so a
			// caller gets null on failure and must check for it.
			try {
					InputStream is=response.getEntity().getContent();
					beanList=XmlPaserTool.getCloudContactFile(is);
			} catch (IllegalStateException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			} catch (Exception e) {
					Log.i("ContactManager", e.toString());
					e.printStackTrace();
			}
			return beanList;
	}
	
	/**
	 * 
	 * 按名称搜索云通讯录列表
	 * 
	 */
	public static List<CloudContactFileBean> getAllCloudContactFileList(Context context,String name){
			// beanList starts as an empty list, so on a read or parse failure this method returns
			// an empty list rather than null.
			List<CloudContactFileBean> beanList=new ArrayList<CloudContactFileBean>(100);
			SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
			String requetValue = "";
			String type = "S33";
			// The search keyword is escaped, so characters such as '<' or '&' in a name stay
			// inside keyword_name. This request has no pid element.
			requetValue = new StringBuilder().append("<?xml version='1.0' encoding='UTF-8'?>").
			append("<request> <type>").append("S33")
			.append("</type><param> <ccode>").append(Contants.CCODE)
			.append("</ccode><sid>").append(settings.getString("sid", "10013"))
			.append("</sid><keyword_name>").append(escapeXml(name)).append("</keyword_name>")
			.append("</param></request>").toString();	
            
			Log.i("requetValue",""+requetValue.toString());
			HttpResponse response=Tools.AndroidHttpPost(type, requetValue);
			try {
					InputStream is = response.getEntity().getContent();
					beanList = XmlPaserTool.getCloudContactFile(is);
			} catch (IllegalStateException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			} catch (Exception e) {
					Log.i("ContactManager", e.toString());
					e.printStackTrace();
			}
			return beanList;
	}
	/**
	 *  获取云通讯录详情
	 * @param fileId
	 * @return
	 */
	public static List<CloudContactFileBean> getCloudContactFileDetail(Context context,String fileId){
		// Returns null on failure. On success it returns the file details parsed by
		// getCloudContactFileDetail, as a list.
		List<CloudContactFileBean> beanList=null;
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String requetValue = "";
		String type = "S38";
		// This request carries pid, ccode, file_id and sid, and the file id is escaped.
		requetValue = new StringBuilder().append("<?xml version='1.0' encoding='UTF-8'?>")
	.append("<request> <type>").append("S38")
	.append("</type><param> <pid>").append(settings.getString("MOBILE_NUM", "0"))
	.append("</pid> <ccode>").append(Contants.CCODE)
	.append("</ccode><file_id>").append(escapeXml(fileId))
	.append("</file_id><sid>").append(settings.getString("sid", "0000"))
	.append("</sid></param></request>").toString();	
		
		HttpResponse response=Tools.AndroidHttpPost(type, requetValue);
		try {
				InputStream is=response.getEntity().getContent();
				beanList=XmlPaserTool.getCloudContactFileDetail(is);
		} catch (IllegalStateException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		} catch (Exception e) {
				Log.i("ContactManager", e.toString());
				e.printStackTrace();
		}
		return beanList;
}
	/**
	 * 获取一个云通讯录文件中的联系人列表
	 * @param context
	 * @param fileId
	 * @return
	 */
	public static List<CloudContactorBean> getCloudContactList(Context context,String fileId){
		// Fetches the contacts inside one cloud address-book file, and returns null on failure.
		// Here the generic catch only prints the stack trace and writes no log line.
		List<CloudContactorBean> beanList =null;
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String requetValue = "";
		String type = "S31";
		requetValue = new StringBuilder().append("<?xml version='1.0' encoding='UTF-8'?>").
	    append("<request> <type>").append("S31").append("</type><param>")
	    .append("<ccode>").append(Contants.CCODE).append("</ccode>")
	    .append("<sid>").append(settings.getString("sid", "0")).append("</sid>")
	    .append("<file_id>").append(escapeXml(fileId)).append("</file_id>")
	    .append("</param></request>").toString();			

		
		HttpResponse response=Tools.AndroidHttpPost(type, requetValue);
		
		try {
				InputStream is=response.getEntity().getContent();
				beanList=XmlPaserTool.getCloudContactList(is);
		} catch (IllegalStateException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return beanList;
	}
	/**
	 * 分享我的联系人
	 * @param context
	 * @param fileId
	 * @param shareNum
	 * @return
	 */
	public static List<String> shareMyContact(Context context,String fileId,String shareNum){
		// Shares a cloud file with the number in shareNum. Returns the strings parsed by
		// getShareResult, or null when the call fails.
		List<String> beanList =null;
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String requetValue = "";
		String type = "S35";
		// Both the file id and the share number are escaped before they go into the XML.
		requetValue = new StringBuilder().append("<?xml version='1.0' encoding='UTF-8'?>").
		append("<request> <type>").append("S35").append("</type><param>")
		.append("<ccode>").append(Contants.CCODE).append("</ccode>")
		.append("<sid>").append(settings.getString("sid", "0")).append("</sid>")
		.append("<file_id>").append(escapeXml(fileId)).append("</file_id>")
		.append("<share_num>").append(escapeXml(shareNum)).append("</share_num>")
		.append("</param></request>").toString();
			
		
		HttpResponse response=Tools.AndroidHttpPost(type, requetValue);
		
		try {
				InputStream is=response.getEntity().getContent();
				beanList=XmlPaserTool.getShareResult(is);
		} catch (IllegalStateException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		} catch (Exception e) {
			Log.i("ContactManager", e.toString());
				e.printStackTrace();
		}
		return beanList;
	}
	
	/**
	 * Builds a sorted ContactBean list from the contacts cached in the local database for one
	 * file. It copies id, name and mobile and computes the pinyin index. Entries whose index
	 * starts with '#' are moved to the end, as in the local contact lists.
	 */
	public static List<ContactBean> getCloudContactListFromDB(Context context,String fileId){
		List<ContactBean> beanList=new ArrayList<ContactBean>(20);
		for (CloudContactorBean bean : new CloudContactDao(context).getCloudContactList(fileId)) {
			ContactBean cbean = new ContactBean();
			cbean.setId(bean.getId());
			cbean.setName(bean.getName());
			cbean.setIndex(Tools.converterToPinYin(bean.getName()));
			cbean.setMobile(bean.getMobile());
			beanList.add(cbean);
		}
		Collections.sort(beanList);
		List<ContactBean> tmList=new ArrayList<ContactBean>(20);
		
        int l = beanList.size();


        for (int i = 0; i < l; i++) {
        	ContactBean bean = beanList.get(0);
            if(bean.getIndex().charAt(0)=='#') {
            	tmList.add(beanList.remove(0));
            }
            else
            	break;
        }
		beanList.addAll(tmList);
		return beanList;
	}
	
	/**
	 * Looks up a single cached cloud contact by id through CloudContactDao. What an unknown id
	 * returns depends on the DAO.
	 */
	public static CloudContactorBean getCloudContactorBeanFromDB(Context context,String contactId){
		return new CloudContactDao(context).getCloudContactById(contactId);
	}
	
	/**
	 * Formats the current moment with DATETIME_PATTERN in the Asia/Shanghai zone, whatever the
	 * device's zone is. A fresh SimpleDateFormat is made on each call, because that class keeps
	 * mutable state and must not be shared between threads without locking.
	 */
	public String getCurrentTimeForDate() {
	    SimpleDateFormat sDateFormat = new SimpleDateFormat(DATETIME_PATTERN);
	    sDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
	    return sDateFormat.format(new Date());
	}

	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String value) {
		// Ampersands are replaced first, so the '&' produced by the later replacements is not
		// escaped again; "a<b&c" becomes "a&lt;b&amp;c". Quotes are not replaced, since the values
		// only appear as element text. A null value is returned as null, and StringBuilder.append
		// then writes the text "null" into the request.
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
