/*
 * Talks to the cloud address-book service by posting XML requests built from the client code and a
 * session id read from the CLOUD_CONTACT preferences. Each public fetch method sends its request
 * through Tools.AndroidHttpPost and passes the response stream to a matching pull-parser method.
 * S34 search yields a list of match records, S41 yields one card and S38 yields one file's
 * details. The parsers match tag names case-insensitively and fill beans as tags appear, so they
 * need the container tag to open before its children. Network and parse failures are printed and
 * fall back to a default result instead of propagating.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Xml;

import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.SeachInterBean;
import com.cn21.android.cloudaddressbook.ui.MainActivity;
import com.cn21.android.cloudaddressbook.utils.Contants;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

/**
 * 根据关键字搜索云端名片
 */
public class SeachManager {

	/**
	 * Sends an S34 search for the keyword and returns the parsed matches. It returns an empty list
	 * when there is no reply, when the status is not 200, when there is no entity, or when parsing
	 * throws.
	 */
	public static List<SeachInterBean> searchCards(Context mContext , String keyword) {
		
		// Capacity 100 is only a sizing hint; this empty list is what callers get unless parsing
		// completes.
		List<SeachInterBean> list = new ArrayList<SeachInterBean>(100);
	
		SharedPreferences sp = mContext.getSharedPreferences(
				"CLOUD_CONTACT", Context.MODE_PRIVATE);
		// Without a stored sid the fixed default is sent.
		String sessionKey = sp.getString("sid", "10013");
		// When MainActivity.guest is 0 the stored sid is replaced by a fixed value, so this search
		// carries no stored session.
		if(MainActivity.guest==0){//游客
			sessionKey="00000";
		}
		// 关键字需转义后再拼入XML请求
		String escapedKeyword = keyword == null ? null : TextUtils.htmlEncode(keyword);
		// A null keyword is concatenated as the text "null" inside keyword_name.
		HttpResponse httppresponse = Tools.AndroidHttpPost(
				"S34", "<?xml version='1.0' encoding='UTF-8'?><request> <type>S34</type><param><ccode>"
						+ Contants.CCODE + "</ccode><sid>" + sessionKey + "</sid><keyword_name>"+escapedKeyword+"</keyword_name></param></request>");
		if (httppresponse != null && httppresponse.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = httppresponse.getEntity();
			if (entity != null) {
				try {
					InputStream inStream = httppresponse.getEntity().getContent();
					// The list is assigned only after the whole stream parses, so an exception
					// mid-parse leaves the empty list rather than a partial one.
					list = getCloudContactorBeanList(inStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	/**
	 * Pull-parses S34 matches: each file start tag begins a new SeachInterBean, its child tags
	 * fill fields, and the matching file end tag adds the bean to the result. Unlisted tags are
	 * ignored, and a repeated child tag inside one file overwrites the earlier value. For example,
	 * a reply with two file elements gives a two-item list in document order. The input stream is
	 * closed once END_DOCUMENT is reached.
	 */
	public static List<SeachInterBean> getCloudContactorBeanList(InputStream inputStream)
			throws Exception {
		BufferedReader in = null;
		List<SeachInterBean> cardlist = new ArrayList<SeachInterBean>(100);
		SeachInterBean  contactor= null;
		in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		// 获取pull解析器
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in);
		// 得到当前事件
		int eventType = parser.getEventType();
		// 循环读取每一个子元素，直到解析完毕
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// 解析到了<file>元素
				if (parser.getName().equalsIgnoreCase("file")) {
					contactor = new SeachInterBean();
				} else if (parser.getName().equalsIgnoreCase("match_name")) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the next() at the bottom of the loop moves past it.
					contactor.setName(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("match_number")) {
					// The number is stored untrimmed, unlike the other fields.
					contactor.setMobile(parser.nextText());
				}else if (parser.getName().equalsIgnoreCase("name")) {
					contactor.setFileName(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("card_id")){
					// card_id fills the bean's id, whereas a plain id tag fills its file id, and
					// name fills the file name rather than the matched name.
					contactor.setId((parser.nextText().trim()));
				}else if(parser.getName().equalsIgnoreCase("id")){
					contactor.setFileId((parser.nextText().trim()));
				}
				break;
			case XmlPullParser.END_TAG:
				// Only the closing file tag commits a record; end tags of child elements fall
				// through.
				if (parser.getName().equalsIgnoreCase("file")) {
					cardlist.add(contactor);
					// Cleared so the next file starts from a fresh bean.
					contactor = null;
				}
				break;
			}
			eventType = parser.next();
		}
		inputStream.close();

		return cardlist;
	}
	
	/**
	 * Fetches one card by card id and file id with S41, using the stored sid without the guest
	 * override that searchCards applies. Returns the new empty bean when there is no reply or the
	 * read or parse throws, and null when the reply parses but holds no card element.
	 */
	public static CloudContactorBean fetchCard(Context mContext,String id ,String fid) {
		
		CloudContactorBean bean = new CloudContactorBean();
		SharedPreferences sp = mContext.getSharedPreferences(
				"CLOUD_CONTACT", Context.MODE_PRIVATE);
		String sessionKey = sp.getString("sid", "10013");
		HttpResponse httppresponse = Tools.AndroidHttpPost(
				"S41", "<?xml version='1.0' encoding='UTF-8'?><request> <type>S41</type><param><ccode>"
						+ Contants.CCODE + "</ccode><sid>" + sessionKey + "</sid><card_id>"+id+"</card_id><file_id>"+fid+"</file_id></param></request>");
		if (httppresponse == null) {
			return bean;
		}
		try {
			InputStream inStream = httppresponse.getEntity().getContent();
			try {
				bean = getCloudContactorBean(inStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;
	}
	/**
	 * Builds a CloudContactorBean from a card element. Each card start tag replaces the current
	 * bean and there is no end-tag handling, so with several cards only the last is returned and
	 * with none the result is null. mobile1 fills the main mobile field while mobile2 and mobile3
	 * have their own setters; a repeated tag overwrites the earlier value.
	 */
	public static CloudContactorBean getCloudContactorBean(InputStream inputStream)
			throws Exception {
		BufferedReader in = null;
		CloudContactorBean contactor= null;
		in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		// 获取pull解析器
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in);
		// 得到当前事件
		int eventType = parser.getEventType();
		// 循环读取每一个子元素，直到解析完毕
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// 解析到了<card>元素
				if (parser.getName().equalsIgnoreCase("card")) {
					contactor = new CloudContactorBean();
				} else if (parser.getName().equalsIgnoreCase("id")) {
					contactor.setId(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("name")) {
					contactor.setName(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("mobile1")) {
					contactor.setMobile(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("mobile2")){
					contactor.setMobile2(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("mobile3")){
					contactor.setMobile3(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("office_call")) {
					contactor.setOffice_call(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("home_call")) {
					contactor.setHome_call(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("other_call")){
					contactor.setOther_call(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("mailbox1")){
					contactor.setMailbox1(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("mailbox2")){
					contactor.setMailbox2(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("im1")) {
					contactor.setIm1(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("im2")) {
					contactor.setIm2(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("weibo1")){
					contactor.setWeibo1(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("weibo2")){
					contactor.setWeibo2(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("weibo3")){
					contactor.setWeibo3(parser.nextText().trim());
				}else if (parser.getName().equalsIgnoreCase("company")) {
					contactor.setCompany(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("post")) {
					contactor.setPost(parser.nextText().trim());
				} else if(parser.getName().equalsIgnoreCase("department")){
					contactor.setDepartment(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("address")){
					contactor.setAddress(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("notes")){
					contactor.setNotes(parser.nextText().trim());
				} 
				break;
			}
			eventType = parser.next();
		}
		inputStream.close();

		return contactor;
	}
	
	/**
	 * Fetches a file's details by file id with S38. It uses the same fallbacks as fetchCard: the
	 * empty bean if the call throws, null if no file element is found.
	 */
	public static CloudContactFileBean fetchCloudContactFile(Context mContext,  String id) {
		CloudContactFileBean bean = new CloudContactFileBean();
		SharedPreferences sp = mContext.getSharedPreferences(
				"CLOUD_CONTACT", Context.MODE_PRIVATE);
		String sessionKey = sp.getString("sid", "10013");
		HttpResponse httppresponse = Tools.AndroidHttpPost(
				"S38", "<?xml version='1.0' encoding='UTF-8'?><request> <type>"
						+ "S38"
						+ "</type><param><ccode>" + Contants.CCODE
						+ "</ccode><sid>"
						+ sessionKey
						+ "</sid><file_id>"
						+id+"</file_id></param></request>");
		if (httppresponse == null) {
			return bean;
		}
		try {
			InputStream inStream = httppresponse.getEntity().getContent();
			try {
				bean = getCloudContactFileBean(inStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * Same scheme as getCloudContactorBean but keyed on the file element: each file start tag
	 * replaces the current bean, so with several files the last one is returned. Values such as
	 * cards and modify_time are kept as trimmed text, and modify_time goes to the last-modify-time
	 * field.
	 */
	public static CloudContactFileBean getCloudContactFileBean(InputStream inputStream)
			throws Exception {
		BufferedReader in = null;
		CloudContactFileBean contactor= null;
		in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		// 获取pull解析器
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in);
		// 得到当前事件
		int eventType = parser.getEventType();
		// 循环读取每一个子元素，直到解析完毕
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// 解析到了<file>元素
				if (parser.getName().equalsIgnoreCase("file")) {
					contactor = new CloudContactFileBean();
				} else if (parser.getName().equalsIgnoreCase("id")) {
					contactor.setFileId(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("name")) {
					contactor.setName(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("owner")) {
					contactor.setOwner(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("owner_mobile")){
					contactor.setOwnerMobile(parser.nextText().trim());
				}else if (parser.getName().equalsIgnoreCase("cards")) {
					contactor.setCards(parser.nextText().trim());
				} else if (parser.getName().equalsIgnoreCase("property")) {
					contactor.setProperty(parser.nextText().trim());
				} else if(parser.getName().equalsIgnoreCase("modify_time")){
					contactor.setLastModifyTime(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("desc")){
					contactor.setDesc(parser.nextText().trim());
				}else if(parser.getName().equalsIgnoreCase("share_type")){
					contactor.setShareType(parser.nextText().trim());
				}
				break;
			}
			eventType = parser.next();
		}
		inputStream.close();

		return contactor;
	}
}
