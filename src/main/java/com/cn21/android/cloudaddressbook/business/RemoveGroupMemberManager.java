/*
 * Builds the member list of one group in the Android contacts provider, plus a check for an exact
 * group title. getGroupContacts maps the group id to contact ids through group-membership data
 * rows and keeps only contacts that have a name and a phone number. It fills one
 * RemoveGroupMemberBean per contact with id, name, pinyin index, mobile number and optional photo.
 * It then sorts the list and moves entries with a '#' index to the end. Both methods are static
 * and keep no state.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cn21.android.cloudaddressbook.model.RemoveGroupMemberBean;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoveGroupMemberManager {
	
	/** 
	 * 获取群组内有电话号码的成员
	 */
	public static List<RemoveGroupMemberBean> getGroupContacts(Context context,String groupId){
		// Completed per contact below, e.g. contact 42 gives "AND (_id = '42' ))", closing both
		// open parentheses.
		String contactSelection="((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '') AND (_id";
		ContentResolver cr=context.getContentResolver();
		List<RemoveGroupMemberBean> memberList=new ArrayList<RemoveGroupMemberBean>(20);
		
	    String membershipSelection = ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"' AND "+ContactsContract.CommonDataKinds.GroupMembership.DATA1+" = ?";
	    Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
	    		new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
	    		membershipSelection, new String[]{String.valueOf(groupId)}, null);
	    
	    while(c.moveToNext()){
	    	RemoveGroupMemberBean member = new RemoveGroupMemberBean();
			Cursor cur=cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					contactSelection+" = '"+c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID))+"' ))", null,"display_name COLLATE LOCALIZED ASC");
			
			Long contactId=0l;
			Long photoId=0l;
			if(cur!=null){
				while(cur.moveToNext()){
					try{
						Cursor phonecur=null;
						// Only a mobile-type number is looked up and only its first row is used; a
						// contact whose numbers are all of other types is still listed, with no
						// phone number set.
						contactId=cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
						//手机
						phonecur=cr.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID+"="+contactId+" AND "+Phone.TYPE+"="+Phone.TYPE_MOBILE, null, null);
						if(phonecur.moveToNext()==true){
							String mobile=phonecur.getString(phonecur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							member.setPhoneNum(mobile);
							phonecur.close();
							// Set to null after closing, so the check below does not close the
							// same cursor again when a mobile row was found.
							phonecur=null;
						}
						if(phonecur!=null)phonecur.close();
						photoId=cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
						String name= cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));//姓名		
						long id=cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
						member.setPersonId(String.valueOf(id));//ID
						member.setName(name);//姓名
						member.setIndex(Tools.converterToPinYin(name));//索引
						Bitmap contactPhoto = null;
						//照片	
						if(photoId > 0) {
						    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactId);
						    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
						    contactPhoto = BitmapFactory.decodeStream(input);
						    if (input != null) input.close();
						}
						member.setFace(contactPhoto);		
						memberList.add(member);
					}catch (Exception e) {
						// An exception leaves only this contact out of the list.
						e.printStackTrace();
					}  
				}
				cur.close();
			}
		}
	    c.close();
		//重新排序，索引为'#'的排到最后
		Collections.sort(memberList);
		// Moves the leading run of '#' indexes to the end in sorted order, e.g. [#x, a, b] becomes
		// [a, b, #x].
		List<RemoveGroupMemberBean> tmList=new ArrayList<RemoveGroupMemberBean>(20);
		int size=memberList.size();
		for(int i=0;i<size;i++){
			if(memberList.get(0).getIndex().charAt(0)=='#'){	
				tmList.add(memberList.remove(0));
			}else break;
		}
		memberList.addAll(tmList);
		return memberList; 
	}
	
	/**
	 * 查询该群组名是否存在
	 */
	public static boolean isExistGroup(Context context,String group_name){
		ContentResolver cr=context.getContentResolver();
		// Exact, case-sensitive title scan over all groups; a null cursor returns false.
		Cursor cur=cr.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
		if(cur!=null){
			while(cur.moveToNext()){
				if(cur.getString(cur.getColumnIndex(ContactsContract.Groups.TITLE)).equals(group_name)){
					cur.close();
					return true;
				}
			}
			cur.close();
			return false;
		}
		if(cur!=null)cur.close();
		return false;
	}
	
	
	
}
