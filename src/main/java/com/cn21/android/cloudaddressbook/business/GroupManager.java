/*
 * Reads groups and their members from the Android contacts provider through a ContentResolver.
 * getGroups turns each group row into a GroupBean holding its title, its row id as a string and a
 * member count taken from group-membership data rows. getGroupContacts resolves a group id to
 * membership rows, then to contacts that have a name and a phone number, and builds ContactBeans
 * with one number, a pinyin index and an optional photo. isExistGroup scans group titles for an
 * exact match. All three methods are static and keep no state between calls.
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
import android.util.Log;

import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 类描述：得到系统通讯录的群组列表
 */
public class GroupManager {
	
	/**
	 * 获取系统通讯录的群组及各群组成员数
	 */
	public static List<GroupBean> getGroups(Context context){
		ContentResolver cr=context.getContentResolver();
		List<GroupBean> groupList=new ArrayList<GroupBean>(20);
		// A null cursor skips the loop, so the method then returns an empty list.
		Cursor cur=cr.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
		GroupBean group=null;
		if(cur != null){
			while(cur.moveToNext()){
				group = new GroupBean();
			    group.setName(cur.getString(cur.getColumnIndex(ContactsContract.Groups.TITLE)));
			    group.setIndex(String.valueOf(cur.getLong(cur.getColumnIndex("_id"))));//长整型转String，用于存进hashmap
			    // Counts members: each Data row of the group-membership MIME type whose data1
			    // equals this group's id is one member, so getCount on the result is the member
			    // number, stored as a string.
			    String where = ContactsContract.Data.MIMETYPE+" = ?" + " AND "+ContactsContract.CommonDataKinds.GroupMembership.DATA1+" = ?";       
			    String[] params=new String[2];
			    params[0]=ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
			    //群组id
			    params[1]=group.getIndex()+"";
			    Cursor contactCur = cr.query(ContactsContract.Data.CONTENT_URI,
					null, where,params,null);
			    group.setGroupNum(contactCur.getCount()+""); 
			    // Only the first member is read, and only to log the group id and that member's
			    // display name; the count is already set above.
			    if(contactCur.moveToNext()){
					Log.e("GroupsID", group.getIndex()+"");
					Log.e("NAME:", contactCur.getString(contactCur.getColumnIndex("display_name")));
				}
			    group.setFace(null);
			    groupList.add(group);
			    contactCur.close();
			}
			cur.close();
		}
		return groupList;	
	}
	
	/** 
	 * 获取群组内有电话号码的联系人
	 */
	public static List<ContactBean> getGroupContacts(Context context,String groupId){
		// The selection is left open after "(_id" and completed per contact below, e.g. for
		// contact id 42 it ends "AND (_id = '42' ))", which also closes the outer parenthesis.
		String contactSelection="((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '') AND (_id";
		ContentResolver cr=context.getContentResolver();
		List<ContactBean> contactList=new ArrayList<ContactBean>(20);
		
	    String membershipSelection = ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"' AND "+ContactsContract.CommonDataKinds.GroupMembership.DATA1+" = ?";
	    // The first query yields the contact id of every membership row for groupId; each id is
	    // then looked up on its own in the Contacts table, where the filter drops contacts with no
	    // name or no phone number.
	    Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,//联系人URI
	    		new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
	    		membershipSelection, new String[]{String.valueOf(groupId)}, null);
	    
	    while(c.moveToNext()){
			// One bean per membership row, filled by the inner loop; if the filter returns no
			// contact row, the bean is never added.
			ContactBean contacts=new ContactBean();
			Cursor cur=cr.query(ContactsContract.Contacts.CONTENT_URI, null,
					contactSelection+" = '"+c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID))+"' ))", null,"display_name COLLATE LOCALIZED ASC");
			
			Long contactId=0l;
			Long photoId=0l;
			if(cur!=null){
				while(cur.moveToNext()){
					try{
						Cursor phonecur=null;
						// Only one number is kept: mobile is tried first, home only if no mobile
						// row exists, and work only if neither exists; each query reads just its
						// first row. A contact whose numbers are all of other types is still
						// added, with no number set.
						contactId=cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
						//手机
						phonecur=cr.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID+"="+contactId+" AND "+Phone.TYPE+"="+Phone.TYPE_MOBILE, null, null);
						if(phonecur.moveToNext()==true){
							String mobile=phonecur.getString(phonecur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							contacts.setMobile(mobile);
							phonecur.close();
						}else{
							if(phonecur!=null) phonecur.close();					
							//住宅
							phonecur=cr.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID+"="+contactId+" AND "+Phone.TYPE+"="+Phone.TYPE_HOME, null, null);
							if(phonecur.moveToNext()==true){
								String   homeCall=phonecur.getString(phonecur.getColumnIndex(CommonDataKinds.Phone.NUMBER));	
								contacts.setHomeTel(homeCall);
								phonecur.close();
							}else{
								if(phonecur!=null) phonecur.close();
								//公司
								phonecur=cr.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID+"="+contactId+" AND "+Phone.TYPE+"="+Phone.TYPE_WORK, null, null);
								if(phonecur.moveToNext()==true){
									String officeCall=phonecur.getString(phonecur.getColumnIndex(CommonDataKinds.Phone.NUMBER));					
									contacts.setOfficeCall(officeCall);
									phonecur.close();
								}else{
									if(phonecur!=null) phonecur.close();
								}
							}
						}
								
						photoId=cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
						String name= cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));//姓名		
						long id=cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
						contacts.setId(String.valueOf(id));//ID
						contacts.setName(name);//姓名
						contacts.setIndex(Tools.converterToPinYin(name));//索引
						Bitmap contactPhoto = null;
						//照片	
						if(photoId > 0) {
						    // The photo is decoded only when PHOTO_ID is positive; otherwise the
						    // face stays null.
						    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactId);
						    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
						    contactPhoto = BitmapFactory.decodeStream(input);
						    if (input != null) input.close();
						}
						contacts.setFace(contactPhoto);		
						contactList.add(contacts);
					}catch (Exception e) {
						// A failure for this contact is printed and the contact is left out; the
						// remaining rows are still processed.
						e.printStackTrace();
					}  
				}
				cur.close();
			}
		}
	    c.close();
		//重新排序，索引为'#'的排到最后
		Collections.sort(contactList);
		// Collections.sort uses ContactBean's own ordering. The loop then moves only the leading
		// run of entries whose index starts with '#' to the end, keeping their sorted order, e.g.
		// [#a, #b, c, d] becomes [c, d, #a, #b]; this relies on that ordering placing such entries
		// first.
		List<ContactBean> tmList=new ArrayList<ContactBean>(20);
		int size=contactList.size();
		for(int i=0;i<size;i++){
			if(contactList.get(0).getIndex().charAt(0)=='#'){	
				tmList.add(contactList.remove(0));
			}else break;
		}
		contactList.addAll(tmList);
		Log.e("GroupError", "query contact information, size="+contactList.size());
		return contactList; 
	}
	
	/**
	 * 查询该群组名是否存在
	 */
	public static boolean isExistGroup(Context context,String group_name){
		ContentResolver cr=context.getContentResolver();
		// Reads every group row and compares titles with String.equals, so the match is exact and
		// case-sensitive; the cursor is closed before either return, and a null cursor gives
		// false.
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
