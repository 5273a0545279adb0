/*
 * Backs up the device's contacts to a remote service over HTTP and restores them into the Android
 * contacts provider. It also converts contacts and groups to and from JSON and deletes or inserts
 * contacts, groups and group memberships. For backup, contanctsInfo builds one bean per contact,
 * allContanctsString flattens the beans to "KEY:value," records ended by ";", and
 * sendBackUpContancts posts them inside an XML request and reads back a result code. For restore,
 * sendRecoverContancts returns the response stream, getRecoverContanctsResult extracts the vcards
 * text, and recoverContanctsToLocal splits it and inserts each record through addContanctsToLocal.
 * Long loops poll LocalBackUpActivity's static backFlag and recoverFlag so the screen can stop
 * them between contacts.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.util.Xml;

import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;
import com.cn21.android.cloudaddressbook.ui.LocalBackUpActivity;
import com.cn21.android.cloudaddressbook.utils.Contants;
import com.cn21.android.cloudaddressbook.utils.JSONHelper;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LocalBackUpManager {
	private static final String TAG = LocalBackUpManager.class.getSimpleName();
	public String contactsIdStr;
	
	/**
	 * Supplies both the content resolver for every provider query, insert and delete, and the
	 * "CLOUD_CONTACT" preferences that hold the sid sent with each request.
	 */
	private Context context;
	/**
	 * Outcome of the last send or recover call: -2 while unset, 0 when there was nothing to send
	 * or restore, 1 when the server answered "0", and -1 for any other answer or an exception.
	 * Each send method resets it to -2 before doing anything.
	 */
	private int backUpRecoverStatus=-2;
	
	public LocalBackUpManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Walks every aggregated contact and builds its bean through
	 * ContactManager.getPhoneContactCloudBean, so the list holds one bean per contact, in cursor
	 * order. It returns null when backFlag is cleared and an empty list when there are no
	 * contacts, so callers can tell a cancelled run from an empty address book.
	 */
	public List<CloudContactorBean> contanctsInfo(){
		List<CloudContactorBean> beanList = new ArrayList<CloudContactorBean>();
		Cursor cur = context.getContentResolver().query(Contacts.CONTENT_URI,null, null,null,null);
		if (cur.moveToFirst()) {
			do {	
				// Checked before each contact, so a cancel takes effect between contacts, and the
				// cursor is closed before the early null return.
				if (!LocalBackUpActivity.backFlag) {
					cur.close();
					return null;
				}
				Long contactid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
				 
				CloudContactorBean beanDetail = ContactManager.getPhoneContactCloudBean(context, contactid);
				beanList.add(beanDetail);
				
			} while (cur.moveToNext());

		} 
		if (cur != null) {
			cur.close();
		}
		return beanList;
	}
	
	/**
	 * A blank payload sets status 0 without any network call; json itself must be non-null. The
	 * payload is embedded unescaped inside the vcards element, and count carries the caller's
	 * localSize. pages and page are fixed at 1, so the whole backup goes in one request.
	 */
	public int sendBackUpContancts(String json, int localSize) {
		backUpRecoverStatus = -2;
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		if("".equals(json) || "".equals(json.trim())) {
			backUpRecoverStatus = 0;
		}else {
			String type = "S45";
			String requetValue = "<?xml version='1.0' encoding='UTF-8'?>" +
					"<request>" +
					" <type>" + type + "</type>" +
					"<param><ccode>" + Contants.CCODE + "</ccode>" +
					"<sid>"+settings.getString("sid", "10013")+"</sid> " +
					"<pages>1</pages><page>1</page>" +
					"<count>"+ localSize +"</count>" +
					"</param><vcards>" + json+ "</vcards></request>";
			Log.d(TAG, json);
			HttpResponse httpResponse = Tools.AndroidHttpPost(type, requetValue);
			try {
				InputStream io = httpResponse.getEntity().getContent();
				String backUpResult = getBackUpResult(io);
				// Only a result text of exactly "0" counts as success. Any other text, including
				// the "" that getBackUpResult returns when no result element exists, gives -1.
				if ("0".equals(backUpResult)) {
					backUpRecoverStatus = 1;
				} else {
					backUpRecoverStatus = -1;
                }
			} catch (Exception e) {
				e.printStackTrace();
				// A null response or entity lands here as well, because the NullPointerException
				// is caught as an Exception.
				backUpRecoverStatus = -1;
			}
		}
		return backUpRecoverStatus;
	}
	
	/**
	 * Same request as the string overload, but the payload comes from allContanctsString. Every
	 * bean produces at least its field labels, so status 0 occurs only for an empty list.
	 */
	public int sendBackUpContancts(List<CloudContactorBean> beanList, int localSize) {
		backUpRecoverStatus = -2;
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String allContanctsStr = allContanctsString(beanList);
		if("".equals(allContanctsStr) || "".equals(allContanctsStr.trim())) {
			backUpRecoverStatus = 0;
		}else {
            String type = "S45";
			String requetValue ="<?xml version='1.0' encoding='UTF-8'?>" +
					"<request>" +
					" <type>" + type + "</type>" +
					"<param><ccode>" + Contants.CCODE + "</ccode>" +
					"<sid>"+settings.getString("sid", "10013")+"</sid> " +
					"<pages>1</pages><page>1</page>" +
					"<count>"+ localSize +"</count>" +
					"</param><vcards>" + allContanctsStr+ "</vcards></request>";
			
			HttpResponse httpResponse = Tools.AndroidHttpPost(type, requetValue);
			try {
				InputStream io = httpResponse.getEntity().getContent();
				String backUpResult = getBackUpResult(io);
				if ("0".equals(backUpResult)) {
					backUpRecoverStatus = 1;
				} else {
					backUpRecoverStatus = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				backUpRecoverStatus = -1;
			}
		}
		return backUpRecoverStatus;
	}
	
	/**
	 * Each bean becomes one record of nine labelled fields in fixed order, ended by ";". A bean
	 * named "Ann" with mobile "123" and nothing else yields
	 * "ID:,NAME:Ann,MOBILE:123,HOMETEL:,OFFICECALL:,COMPANY:,ADDRESS:,NOTES:,EMAIL:;". Values are
	 * not escaped, so a value holding ',', ':' or ';' will not split back into the same fields in
	 * recoverContanctsToLocal.
	 */
	public String allContanctsString(List<CloudContactorBean> beanList) {
		StringBuffer sb = new StringBuffer(); 
		CloudContactorBean bean;
		for (Iterator iterator = beanList.iterator(); iterator.hasNext();) {
			bean = (CloudContactorBean) iterator.next();
			sb.append("ID:").append(blankToEmpty(bean.getId())).append(",");	
			sb.append("NAME:").append(blankToEmpty(bean.getName())).append(",");
			sb.append("MOBILE:").append(blankToEmpty(bean.getMobile())).append(",");
			sb.append("HOMETEL:").append(blankToEmpty(bean.getHomeTel())).append(",");
			sb.append("OFFICECALL:").append(blankToEmpty(bean.getOffice_call())).append(",");
			sb.append("COMPANY:").append(blankToEmpty(bean.getCompany())).append(",");
			sb.append("ADDRESS:").append(blankToEmpty(bean.getAddress())).append(",");
			sb.append("NOTES:").append(blankToEmpty(bean.getNotes())).append(",");
			sb.append("EMAIL:").append(blankToEmpty(bean.getEmail())).append("");
			sb.append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Maps null, "", the literal text "null" and whitespace-only input to "". Anything else is
	 * returned untrimmed, so " a " stays " a ".
	 */
	public String blankToEmpty(String input) {
		if(input == null || input.length() == 0 || "".equals(input) || "null".equals(input)) {
			input = "";
		}else {
			if("".equals(input.trim())) {
				input = "";
			}
		}
		return input;
	}
	
	/**
	 * Pulls events until it finds the first element named "result", ignoring case, and returns its
	 * text. It returns "" if there is none. nextText requires a text-only element, and the stream
	 * is closed on both normal returns.
	 */
	public static String getBackUpResult(InputStream io) throws Exception {
		String result = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(io,"UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		int eventCode = parser.getEventType(); 
		while (eventCode != XmlPullParser.END_DOCUMENT) {
		switch (eventCode) {
		case XmlPullParser.START_DOCUMENT:
			break;
		case XmlPullParser.START_TAG:
			if(parser.getName().equalsIgnoreCase("result")) {
				result = parser.nextText();
				io.close();
				return result;
			}
			break;

		default:
			break;
		}
		eventCode = parser.next();
		}
		io.close();
		return result;
	}
	
	/**
	 * Reads the whole document and joins the texts of result, count and modify_time in the order
	 * they appear. For example, <result>0</result><count>12</count><modify_time>t</modify_time>
	 * gives "0,12,t". A result element after the others overwrites what was gathered, and a
	 * missing result leaves a leading comma.
	 */
	public static String getQueryBackUpResult(InputStream io) throws Exception {
		String result = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(io,"UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		int eventCode = parser.getEventType(); 
		while (eventCode != XmlPullParser.END_DOCUMENT) {
			switch (eventCode) {
			case XmlPullParser.START_TAG:
				if(parser.getName().equalsIgnoreCase("result")) {
				    result = parser.nextText();
				}else if(parser.getName().equalsIgnoreCase("count")) {
				    result =  result + "," + parser.nextText();
				}else if(parser.getName().equalsIgnoreCase("modify_time")) {
				    result =  result + "," +parser.nextText();
				}
				break;

			default:
				break;
			}
			eventCode = parser.next();
		}
		io.close();
		return result;
	}
	
	/**
	 * Posts the restore request and hands back the raw entity stream, or null if the call or
	 * entity access threw. The caller owns the stream; getRecoverContanctsResult closes it once
	 * parsing ends.
	 */
	public InputStream sendRecoverContancts() {
		InputStream io=null;
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String type = "S47";
		String requetValue = "<?xml version='1.0' encoding='UTF-8'?>" +
				"<request>" +
				" <type>" +type+ "</type>" +
				"<param>" +
				"<ccode>" +Contants.CCODE+ "</ccode>" +
				"<sid>" +settings.getString("sid", "10013")+ "</sid> " +
				"</param></request>";
		
		HttpResponse httpResponse = Tools.AndroidHttpPost(type, requetValue);
		try {
			io = httpResponse.getEntity().getContent();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return io;
	}
	
	/**
	 * Returns true when the work finished or there was nothing to do, and false only on cancel.
	 * Records are split on ";", fields on ",", and key and value on ":". Because String.split
	 * drops trailing empty strings, "A;B;" yields two records, while an empty record between ";;"
	 * still inserts an empty raw contact.
	 */
	public boolean recoverContanctsToLocal(String vcards) throws Exception{
		if("".equals(vcards) || "".equals(vcards.trim())) {
		    backUpRecoverStatus = 0;
		}else {
			String[] contanctsStrs = vcards.split(";");
			for (int i = 0; i < contanctsStrs.length; i++) {
				
				// Cancelling restores recoverFlag to true before returning so the next run is not
				// stopped at once. Contacts inserted before the cancel remain.
				if (!LocalBackUpActivity.recoverFlag) {
					LocalBackUpActivity.recoverFlag = true;
					return false;
				}
				
				CloudContactorBean bean = new CloudContactorBean();
				String[] cloumsStrs = contanctsStrs[i].split(",");
				// Nothing in this method sets IdExist, so every field is read and every record
				// reaches addContanctsToLocal, including records carrying only an ID.
				boolean IdExist  = false; 
				String[] beanStr = null;
				for (int j = 0; j < cloumsStrs.length; j++) {
					beanStr = cloumsStrs[j].split(":");
					// A field such as "HOMETEL:" splits to one element and is skipped, leaving
					// that bean property unset. For "ADDRESS:a:b" only "a" is kept.
					if (beanStr.length > 1) {
					    if ("ID".equals(beanStr[0])) {
					    	bean.setId(beanStr[1]);
						}else if (!IdExist) {
							if ("MOBILE".equals(beanStr[0])) {
								bean.setMobile(beanStr[1]);
							}else if ("HOMETEL".equals(beanStr[0])) {
						    	bean.setHomeTel(beanStr[1]);
							}else if ("MOBILE2".equals(beanStr[0])) {
								// MOBILE2 and INDEX are accepted here although allContanctsString
								// never writes them. Only setters that addContanctsToLocal later
								// reads reach the provider.
								bean.setMobile2(beanStr[1]);
							}else if ("NAME".equals(beanStr[0])) {
								bean.setName(beanStr[1]);
							}else if ("INDEX".equals(beanStr[0])) {
								bean.setIndex(beanStr[1]);
							}else if ("EMAIL".equals(beanStr[0])) {
								bean.setEmail(beanStr[1]);
							}else if ("OFFICECALL".equals(beanStr[0])) {
								bean.setOffice_call(beanStr[1]);
							}else if ("COMPANY".equals(beanStr[0])) {
								bean.setCompany(beanStr[1]);
							}else if ("ADDRESS".equals(beanStr[0])) {
								bean.setAddress(beanStr[1]);
							}else if ("NOTES".equals(beanStr[0])) {
								bean.setNotes(beanStr[1]);
							}
						}
			}
				}
				if (!IdExist) {
					addContanctsToLocal(bean);
				}
			}
		}
		return true;
	}
	

	/**
	 * Picks the first non-blank of mobile, home phone and office phone, then queries the phone
	 * filter for it. When all three are blank the filter path ends in "/". Matching rows are only
	 * logged column by column, and the method returns false whatever the query finds.
	 */
	public boolean localExists(CloudContactorBean bean) {
		String phone="";
		if (!ifEmpty(bean.getMobile())) {
			phone = bean.getMobile();
		}else if (!ifEmpty(bean.getHomeTel())) {
			phone = bean.getHomeTel();
		}else if (!ifEmpty(bean.getOffice_call())) {
			phone = bean.getOffice_call();
		}
		Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phone);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        while(cursor.moveToNext()){         
            for (int i = 0; i < cursor.getColumnCount(); i++) {
            	Log.d(TAG, "**** "+i+" : "+cursor.getString(i));
            }
        }
        if(cursor != null){        
        	cursor.close();       
        }
        return false;
	}
	
	/**
	 * Creates an empty raw contact first, so that every following Data row can reference its id.
	 * It then adds one Data row per non-blank field, reusing one ContentValues that is cleared
	 * each time so keys from the previous row do not carry over. The inserts are separate calls,
	 * so an exception midway leaves a partly filled raw contact. The raw contact id returned is
	 * what addContactsToGroup expects.
	 */
	public long addContanctsToLocal(CloudContactorBean bean) throws Exception{
		ContentValues values = new ContentValues();
        // No account type or name is supplied, so the raw contact is created with empty
        // ContentValues.
        Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        long rawContactsId = ContentUris.parseId(rawContactUri);
        
        if (!ifEmpty(bean.getName())) {//"vnd.android.cursor.item/name"
        	values.clear();
        	values.put(Data.RAW_CONTACT_ID, rawContactsId);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.DISPLAY_NAME, bean.getName());
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        if (!ifEmpty(bean.getMobile())) {
        	values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactsId);
            values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, bean.getMobile());
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		    context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        if (!ifEmpty(bean.getEmail())) {
        	values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactsId);
            values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(Email.DATA, bean.getEmail());
            values.put(Email.TYPE, Email.TYPE_WORK);
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        if (!ifEmpty(bean.getHomeTel())) {
        	values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactsId);
            values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, bean.getHomeTel());
            // The string values "1" and "3" are the provider's Phone.TYPE_HOME and Phone.TYPE_WORK
            // codes, so home and office numbers get those labels.
            values.put(Phone.TYPE, "1");
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        if (!ifEmpty(bean.getOffice_call())) {
        	values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactsId);
            values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, bean.getOffice_call());
            values.put(Phone.TYPE, "3");
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        if (!ifEmpty(bean.getCompany())) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID , rawContactsId);
            values.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);//"vnd.android.cursor.item/organization"
            values.put(Organization.COMPANY, bean.getCompany()) ;//"data1  公司
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        if (!ifEmpty(bean.getAddress())) {
        	values.clear();
            values.put(Data.RAW_CONTACT_ID , rawContactsId);
            values.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);//"vnd.android.cursor.item/postal-address_v2"
            values.put(StructuredPostal.FORMATTED_ADDRESS, bean.getAddress()) ;
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
        
        if (!ifEmpty(bean.getNotes())) {
        	values.clear();
            values.put(Data.RAW_CONTACT_ID , rawContactsId);
            values.put(Note.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Note.NOTE, bean.getNotes()) ;
            context.getContentResolver().insert(Data.CONTENT_URI, values);
		}
		return rawContactsId;
	}
	
	/**
	 * True for null, empty or whitespace-only input. Unlike blankToEmpty, the literal "null" counts as
	 * a value here.
	 */
	private boolean ifEmpty(String input) {
		if (input == null || input.length() == 0 || "".equals(input) || "".equals(input.trim()) ) {
			return true;
		}
		return false;
		}
	
	/**
	 * Returns the text of the first vcards element, ignoring case, or "" when none exists.
	 * recoverContanctsToLocal treats "" as nothing to restore.
	 */
	public String getRecoverContanctsResult(InputStream io) throws Exception {
		String vcards = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(io,"UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		int eventCode = parser.getEventType(); 
		while (eventCode != XmlPullParser.END_DOCUMENT) {
		switch (eventCode) {
		case XmlPullParser.START_TAG:
			if(parser.getName().equalsIgnoreCase("vcards")) {
				vcards = parser.nextText();
				io.close();
				return vcards;
			}
			break;

		default:
			break;
		}
		eventCode = parser.next();
		}
		io.close();
		return vcards;
	}
	
	/**
	 * Returns the server's result text as is. That is "" when the response has no result element
	 * and "-1" when the request or parsing threw.
	 */
	public String clearBackUpData() {
		String result = "-1";
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String type = "S48";
		String requetValue = "<?xml version='1.0' encoding='UTF-8'?>" +
				"<request>" +
				" <type>" +type+ "</type>" +
				"<param>" +
				"<ccode>" +Contants.CCODE+ "</ccode>" +
				"<sid>" +settings.getString("sid", "10013")+ "</sid> " +
				"</param></request>";
		
		HttpResponse httpResponse = Tools.AndroidHttpPost(type, requetValue);
		try {
			InputStream io = httpResponse.getEntity().getContent();
			result = getBackUpResult(io);
		} catch (Exception e) {
			e.printStackTrace();
			result = "-1";
		}
		return result;
	}
	
	/**
	 * Returns the comma-joined "result,count,modify_time" text from getQueryBackUpResult, or "" if
	 * the request or parsing failed.
	 */
	public String queryCloudContanctsCount() {
		String result = "";
		SharedPreferences settings = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
		String type = "S46";
		String requetValue = "<?xml version='1.0' encoding='UTF-8'?>" +
				"<request>" +
				" <type>" +type+ "</type>" +
				"<param>" +
				"<ccode>" +Contants.CCODE+ "</ccode>" +
				"<sid>" +settings.getString("sid", "10013")+ "</sid> " +
				"</param></request>";
		
		HttpResponse httpResponse = Tools.AndroidHttpPost(type, requetValue);
		
		try {
			InputStream io = httpResponse.getEntity().getContent();
			result = getQueryBackUpResult(io);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 清空本地联系人
	 */
	public boolean delContact()
	{
		//获取所有的联系人
		Cursor contactsCur = context.getContentResolver().query(Contacts.CONTENT_URI,null,null,null,null);
		// Deletes by aggregated contact id, so every raw contact merged into a contact goes with
		// it. Unlike recoverContanctsToLocal, a cancel here leaves recoverFlag false.
		while(contactsCur.moveToNext())
	    {
			
			if (!LocalBackUpActivity.recoverFlag) {
				return false;
			}
			String contactId = contactsCur.getString(contactsCur.getColumnIndex(BaseColumns._ID));
			//删除该联系人在raw_contact表中的记录
			String where 		    = RawContacts.CONTACT_ID + " =?";
			String[] whereparams    = new String[]{contactId};
			context.getContentResolver().delete(RawContacts.CONTENT_URI, where, whereparams);
	    }
		if(contactsCur != null)
			contactsCur.close();
		return true;
	}
	
	public void delLocalContacts(String contactId) {
		//删除该联系人在raw_contact表中的记录（调用者传入的是联系人id）
		String where 		    = RawContacts.CONTACT_ID+" =?";
		String[] whereparams    = new String[]{contactId};
		context.getContentResolver().delete(RawContacts.CONTENT_URI, where, whereparams);
	}

	/**
	 * Reads all groups through GroupManager and feeds them to convertJsonGroup, whose JSON is
	 * written to the debug log.
	 */
	public void queryGroupInfo() {
		List<GroupBean> groupBeans = GroupManager.getGroups(context);
		convertJsonGroup(groupBeans);
	}
	
	/**
	 * Produces {"group_list":[...],"group_id_list":[...]}, with one id object per group keyed by
	 * its Index. A group with Index "5" holding contacts 3 and 7 yields {"5":"3,7"}. The outer
	 * text is appended only after the loop, so a JSONException returns "".
	 */
	public String convertJsonGroup(List<GroupBean> groupBeans) {
		StringBuffer json = new StringBuffer();
		try {
			JSONArray jsonArray=new JSONArray();
			JSONArray idJsonArray = new JSONArray();
			JSONObject object=null;
			JSONObject idJson=null;
			StringBuffer idStr=null;
			List<ContactBean> contactBeans = null;
			for (GroupBean groupBean : groupBeans) {
				object = new JSONObject();
				object.put("name", groupBean.getName());
				object.put("groupNum", groupBean.getGroupNum());
				object.put("Index", groupBean.getIndex());
				jsonArray.put(object);
				idJson = new JSONObject();
				idStr =new StringBuffer();
				contactBeans = GroupManager.getGroupContacts(context, groupBean.getIndex());
				for (ContactBean contactBean : contactBeans) {
					idStr.append(contactBean.getId()).append(",");
				}
				if (idStr.length() > 0) {
					idStr.deleteCharAt(idStr.length() - 1);
				}
				idJson.put(groupBean.getIndex(), idStr.toString());
				idJsonArray.put(idJson);
			}
			json.append("{");
			json.append("\"group_list\":");
			json.append(jsonArray.toString());
			json.append(",");
			json.append("\"group_id_list\":");
			json.append(idJsonArray.toString());
			json.append("}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, json.toString());
		return json.toString();
	}
	
	
	/**
	 * Builds one JSON object per bean. Home phone comes from getHome_call, not getHomeTel as in
	 * allContanctsString. JSONObject.put with a null value removes the key, so null fields are
	 * absent. A JSONException returns the objects built so far.
	 */
	public JSONArray convertJsonContacts(List<CloudContactorBean> beanList) {
		JSONArray jsonArray=new JSONArray();
		try {
			for (CloudContactorBean bean : beanList) {
				JSONObject object = new JSONObject();
				
				object.put("Id", bean.getId());
				object.put("name", bean.getName());
				object.put("mobile", bean.getMobile());
				object.put("office_call", bean.getOffice_call());
				object.put("home_call", bean.getHome_call());
				object.put("company", bean.getCompany());
				object.put("address", bean.getAddress());
				object.put("notes", bean.getNotes());
				object.put("email", bean.getEmail());
				jsonArray.put(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * Holds the same objects as the group_list part of convertJsonGroup; the keys name, groupNum
	 * and Index are those parseJson reads back.
	 */
	public JSONArray convertJsonGroups(List<GroupBean> groupBeans) {
		JSONArray jsonArray=new JSONArray();
		try {
			for (GroupBean groupBean : groupBeans) {
				JSONObject object = new JSONObject();
				object.put("name", groupBean.getName());
				object.put("groupNum", groupBean.getGroupNum());
				object.put("Index", groupBean.getIndex());
				jsonArray.put(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * Same id objects as convertJsonGroup's group_id_list, except that the trailing comma is
	 * dropped only when the text is longer than one character. A single contact with an empty id
	 * therefore stays ",", whereas convertJsonGroup would give "".
	 */
	public JSONArray convertJsonGroupsID(List<GroupBean> groupBeans) {
		JSONArray jsonArray=new JSONArray();
		try {
			for (GroupBean groupBean : groupBeans) {
				StringBuffer idStr =new StringBuffer();
				JSONObject idJson = new JSONObject();
				List<ContactBean> contactBeans = GroupManager.getGroupContacts(context, groupBean.getIndex());
				for (ContactBean contactBean : contactBeans) {
					idStr.append(contactBean.getId()).append(",");
				}
				if (idStr.length()>1) {
					idStr.deleteCharAt(idStr.length() - 1);
				}
				idJson.put(groupBean.getIndex(), idStr.toString());
				Log.d(TAG, groupBean.getIndex()+","+idStr.toString());
				jsonArray.put(idJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * Joins the three arrays under contact_list, group_list and group_id_list, the keys that
	 * parseJson requires.
	 */
	public String convertJsonBackUp(JSONArray contactsJsonArray,JSONArray groupsJsonArray,JSONArray groupIdJsonArray) {
		StringBuffer json = new StringBuffer();
		json.append("{");
		json.append("\"contact_list\":");
		json.append(contactsJsonArray.toString());
		json.append(",");
		json.append("\"group_list\":");
		json.append(groupsJsonArray.toString());
		json.append(",");
		json.append("\"group_id_list\":");
		json.append(groupIdJsonArray.toString());
		json.append("}");
		Log.d(TAG, "联系人："+contactsJsonArray.toString());
		Log.d(TAG, "群组："+groupsJsonArray.toString());
		Log.d(TAG, "群组中联系人："+groupIdJsonArray.toString());
		return json.toString();
	}
	
	/**
	 * Reverses convertJsonBackUp into a map with contact_list_map, group_list_map and
	 * group_id_list_map. An empty contact or group array leaves its list null. A missing key
	 * throws a JSONException that is caught, leaving only the entries put before it.
	 */
	public HashMap parseJson(JSONObject jsonObject) {
		HashMap map = new HashMap();
		JSONArray contactArray;
		JSONArray groupArray;
		JSONArray groupIdArray;
		try {
			contactArray = jsonObject.getJSONArray("contact_list");
			groupArray = jsonObject.getJSONArray("group_list");
			groupIdArray = jsonObject.getJSONArray("group_id_list");
			
			List<CloudContactorBean> contactorBeans = null;
			JSONObject object;
			if (contactArray.length() > 0) {
				contactorBeans = new ArrayList<CloudContactorBean>();
				for (int index = 0; index < contactArray.length(); index++) {
					object = (JSONObject) contactArray.opt(index);
					CloudContactorBean bean = new CloudContactorBean();
					bean.setId(JSONHelper.getValue(object, "Id", ""));
					bean.setName(JSONHelper.getValue(object, "name", ""));
					bean.setMobile(JSONHelper.getValue(object, "mobile", ""));
					bean.setOffice_call(JSONHelper.getValue(object, "office_call", ""));
					bean.setHome_call(JSONHelper.getValue(object, "home_call", ""));
					bean.setCompany(JSONHelper.getValue(object, "company", ""));
					bean.setAddress(JSONHelper.getValue(object, "address", ""));
					bean.setNotes(JSONHelper.getValue(object, "notes", ""));
					bean.setEmail(JSONHelper.getValue(object, "email", ""));
					contactorBeans.add(bean);
				}
			}
			map.put("contact_list_map", contactorBeans);
			
			List<GroupBean> groupBeans = null;
			if (groupArray.length() > 0) {
				groupBeans = new ArrayList<GroupBean>();
				for (int index = 0; index < groupArray.length(); index++) {
					object = (JSONObject) groupArray.opt(index);
					GroupBean bean = new GroupBean();
					bean.setName(JSONHelper.getValue(object, "name", ""));
					bean.setGroupNum(JSONHelper.getValue(object, "groupNum", ""));
					bean.setIndex(JSONHelper.getValue(object, "Index", ""));
					groupBeans.add(bean);
				}
			}
			map.put("group_list_map", groupBeans);
			HashMap mapGroupId = new HashMap();
			String ids;
			Log.d(TAG, "云端取到的群组联系人json:" + groupIdArray.toString());
			// For each id object, groups are scanned in order and the first whose Index key maps
			// to a non-empty value is stored. [{"5":"3,7"}] with a group of Index "5" gives
			// {"5":"3,7"}. These ids are the backed-up contact ids, not new local raw contact ids.
			if (groupIdArray.length() > 0) {
				for (int index = 0; index < groupIdArray.length(); index++) {
					object = (JSONObject) groupIdArray.opt(index);
					for (GroupBean group : groupBeans) {
						ids = JSONHelper.getValue(object, group.getIndex(), "");
						if (!ids.equals("")) {
							Log.d(TAG, "group > " + group.getIndex()+":"+ids);
							mapGroupId.put(group.getIndex(), ids);
							break;
						}
					}
				}
			}
			map.put("group_id_list_map", mapGroupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return map;
	}
	
	public void deleteGroup() {
		//删除Groups中数据
		ContentResolver cr = context.getContentResolver();
		Cursor groupCr = cr.query(Groups.CONTENT_URI, null, null, null, null);
		if (groupCr != null) {
			while (groupCr.moveToNext()) {
				long groupId = groupCr.getLong(groupCr.getColumnIndex(BaseColumns._ID));
				// Passing CALLER_IS_SYNCADAPTER=true makes the provider remove the group rows
				// outright instead of only flagging them deleted.
				cr.delete(Uri.parse(Groups.CONTENT_URI + "?" + ContactsContract.CALLER_IS_SYNCADAPTER + "=true"), BaseColumns._ID+"=" + groupId, null);
			}
		}
		if(groupCr != null)
			groupCr.close();
	}
	
	/**
	 * Inserts a group holding only a title and returns its row id, which is the groupId that
	 * addContactsToGroup takes. Repeating a name creates another group.
	 */
	public long addGroupToLocal(GroupBean bean) {
		ContentValues values = new ContentValues();
        values.put(Groups.TITLE, bean.getName());
        Uri rawGroupUri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
        return ContentUris.parseId(rawGroupUri);
	}
	
	/**
	 * Links a raw contact to a group by inserting one GroupMembership Data row, where groupId is
	 * the Groups row id returned by addGroupToLocal.
	 */
	public void addContactsToGroup(long groupId,long rawContactId) {
		ContentValues values = new ContentValues();
		Log.e("groupId", groupId+"");
		Log.e("constandid", rawContactId+"");
       
        // rawContactId goes into RAW_CONTACT_ID, so it must be a raw contact id such as the one
        // returned by addContanctsToLocal.
        values.put(GroupMembership.RAW_CONTACT_ID, rawContactId);  
        values.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);  
        values.put(GroupMembership.GROUP_ROW_ID, groupId);  
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

}
