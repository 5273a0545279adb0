/*
 * Builds and sends the user's business card to the server. setCardDate loads every field from the
 * "CLOUD_CONTACT" preferences and blanks each optional field whose matching flag is false. upload
 * then turns the photo into Base64 and writes an S32 XML request with the text fields escaped. It
 * posts the request through Tools.AndroidHttpPost and returns the text of the first result
 * element, read by getupload. It returns null when no response arrives or when reading the reply
 * fails.
 */
package com.cn21.android.cloudaddressbook.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Xml;

import com.cn21.android.cloudaddressbook.utils.Contants;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;

/**
 * 上传名片管理类,上传名片方法
 *
 */
public class CardShareManager {
	/**
	 * Holds one card's fields. setCardDate must run before upload, because getPhotoBase64 calls
	 * length() on path.
	 */
	private String path;//名片照片路径
	private String sid;//编号
	private String name;//联系人名字
	private String sign;//别称
	private String mobile1;//移动电话
	private String mobile2;//手机电话
	private String mobile3;//其他电话
	private String mailbox;//邮箱
	private String company;//公司名称
	private String post;//职务
	private String department;//部门
	private String address;//地址
	private String office_call;//公司电话
	private String fax;//传真
	private String im1;//QQ号码
	private String im2;//MSN号码
	private String weibo1;//微博
	private String weibo2;//微博
	private String weibo3;//微博
	/**
	 * The only public field. setCardDate does not load it, so it keeps whatever value was assigned
	 * to it before upload.
	 */
	public String detail;//个人简介
	private String note;//备注
	/**
	 * Not read from preferences; upload fills it from path each time it runs.
	 */
	private String logo;//名片照片(Base64)
	/**
	 * Each flag gates one field in setCardDate. sinaWeiboAdd, QQWeiboAdd and souhuWeiboAdd gate
	 * weibo1 to weibo3. QQAdd and mSNAdd gate im1 and im2. phone1Add and phone2Add gate mobile2
	 * and mobile3. officePhoneAdd gates office_call, otherPhoneAdd gates fax and otherOfficeAdd
	 * gates company. departmentSaveAdd, addressSaveAdd and notesSaveAdd gate department, address
	 * and note.
	 */
	private boolean sinaWeiboAdd;//新浪微博
	private boolean QQWeiboAdd;//腾讯微博
	private boolean souhuWeiboAdd;//搜狐微博
	private boolean QQAdd;//QQ账号
	private boolean mSNAdd;//MSN账号
	private boolean phone1Add;//手机号码
	private boolean phone2Add;//手机号码
	private boolean officePhoneAdd;//公司电话
	private boolean otherPhoneAdd;//其他电话
	private boolean otherOfficeAdd;//公司名称
	private boolean emialAdd;//邮箱
	private boolean homePhoneAdd;//家庭电话
	private boolean departmentSaveAdd;//公司部门
	private boolean addressSaveAdd;//公司地址
	private boolean notesSaveAdd;//备注

	public void setCardDate(Context context) {
		SharedPreferences share = context.getSharedPreferences("CLOUD_CONTACT",Context.MODE_PRIVATE);
		// Missing string keys become "", except card_notes, which defaults to "a". With no saved
		// preferences the note still ends up "", because notesSaveAdd defaults to false and blanks
		// it.
		path = share.getString("card_photo", "");
		sid = share.getString("sid", "");
		name = share.getString("card_name", "").toString();
		sign = share.getString("card_name2", "").toString();
		// mobile1 comes from MOBILE_NUM and, like name, sign, mailbox and post, is never blanked
		// by a flag.
		mobile1 = share.getString("MOBILE_NUM", "").toString();
		mobile2 = share.getString("card_mobile1", "").toString();
		mobile3 = share.getString("card_mobile2", "").toString();
		mailbox = share.getString("card_email", "").toString();
		company = share.getString("card_office_name", "").toString();
		department = share.getString("card_department", "").toString();
		address = share.getString("card_address", "").toString();
		office_call = share.getString("card_office_call", "").toString();
		fax = share.getString("card_other_call", "").toString();
		im1 = share.getString("card_qq", "").toString();
		im2 = share.getString("card_MSN", "").toString();
		weibo1 = share.getString("card_weibo", "").toString();
		weibo2 = share.getString("card_weibo2", "").toString();
		weibo3 = share.getString("card_weibo3", "").toString();
		note = share.getString("card_notes", "a").toString();
		post = share.getString("card_post", "").toString();
		sinaWeiboAdd = share.getBoolean("sinaWeiboAdd", false);
		QQWeiboAdd = share.getBoolean("QQWeiboAdd", false);
		souhuWeiboAdd = share.getBoolean("souhuWeiboAdd", false);
		QQAdd = share.getBoolean("QQAdd", false);
		mSNAdd = share.getBoolean("mSNAdd", false);
		phone1Add = share.getBoolean("phone1Add", false);
		phone2Add = share.getBoolean("phone2Add", false);
		officePhoneAdd = share.getBoolean("officePhoneAdd", false);
		otherPhoneAdd = share.getBoolean("otherPhoneAdd", false);
		otherOfficeAdd = share.getBoolean("otherOfficeAdd", false);
		departmentSaveAdd = share.getBoolean("departmentSaveAdd",
				false);
		addressSaveAdd = share.getBoolean("addressSaveAdd", false);
		notesSaveAdd = share.getBoolean("notesSaveAdd", false);
		// Blanking runs after all values are loaded, so a field whose flag is off is sent as an
		// empty element rather than left out.
		if (!sinaWeiboAdd) {
			weibo1 = "";
		}
		if (!QQWeiboAdd) {
			weibo2 = "";
		}
		if (!souhuWeiboAdd) {
			weibo3 = "";
		}
		if (!QQAdd) {
			im1 = "";
		}
		if (!mSNAdd) {
			im2 = "";
		}
		if (!phone1Add) {
			mobile2 = "";
		}
		if (!phone2Add) {
			mobile3 = "";
		}
		if (!officePhoneAdd) {
			office_call = "";
		}
		if (!otherPhoneAdd) {
			fax = "";
		}
		if (!otherOfficeAdd) {
			company = "";
		}
		if (!departmentSaveAdd) {
			department = "";
		}
		if (!addressSaveAdd) {
			address = "";
		}
		if (!notesSaveAdd) {
			note = "";
		}
	}
	/**
	 * Escapes the five XML special characters. The & must be replaced first, or the & inside the
	 * entities added afterwards would be escaped again: "<" would end up as "&amp;lt;". A null
	 * input is returned as is.
	 */
	private String replace(String s){
		if(s!=null){
			s = s.replace("&", "&amp;")
					.replace(">", "&gt;")
					.replace("<", "&lt;")
					.replace("\"", "&quot;")
					.replace("'", "&apos;");
		}
		return s;
	}
	/**
	 * 
	 * @description 上传名片方法
	 * @param context
	 * @return String
	 */
	public String upload(Context context) {
		String upload = null;
		String type = "S32";
		// The photo is encoded at upload time, so a change to the file after setCardDate is still
		// picked up.
		logo = getPhotoBase64(path);
		StringBuffer sb = new StringBuffer();
		// Text fields pass through replace. ccode, sid and logo are appended as they are; Base64
		// output uses only letters, digits, '+', '/', '=' and line breaks, none of which need XML
		// escaping.
		sb.append("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<request>");
		sb.append("<type>S32</type>");
		sb.append("<param>");
		sb.append("<ccode>").append(Contants.CCODE).append("</ccode>");
		sb.append("<sid>").append(sid).append("</sid>");
		sb.append("<name>").append(replace(name)).append("</name>");
		sb.append("<sign>").append(replace(sign)).append("</sign>");
		sb.append("<mobile1>").append(replace(mobile1)).append("</mobile1>");
		sb.append("<mobile2>").append(replace(mobile2)).append("</mobile2>");
		sb.append("<mobile3>").append(replace(mobile3)).append("</mobile3>");
		sb.append("<mailbox>").append(replace(mailbox)).append("</mailbox>");
		sb.append("<company>").append(replace(company)).append("</company>");
		sb.append("<post>").append(replace(post)).append("</post>");
		sb.append("<department>").append(replace(department)).append("</department>");
		sb.append("<address>").append(replace(address)).append("</address>");
		sb.append("<office_call>").append(replace(office_call)).append("</office_call>");
		sb.append("<fax>").append(replace(fax)).append("</fax>");
		sb.append("<im1>").append(replace(im1)).append("</im1>");
		sb.append("<im2>").append(replace(im2)).append("</im2>");
		sb.append("<weibo1>").append(replace(weibo1)).append("</weibo1>");
		sb.append("<weibo2>").append(replace(weibo2)).append("</weibo2>");
		sb.append("<weibo3>").append(replace(weibo3)).append("</weibo3>");
		sb.append("<detail>").append(replace(detail)).append("</detail>");
		sb.append("<notes>").append(replace(note)).append("</notes>");
		sb.append("<logo>").append(logo).append("</logo>");
		sb.append("</param>");
		sb.append("</request>");
		// "S32" is sent both as the request type argument and inside the XML body.
		HttpResponse httppresponse = Tools.AndroidHttpPost(type,
				sb.toString());
		// No response means the method returns null without reading anything.
		if (httppresponse == null) {
			return upload;
		}
		try {
			InputStream io = httppresponse.getEntity().getContent();
			try {
				// Any parse failure is printed and leaves the result null.
				upload = getupload(io);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return upload;
	}

	/**
	 * XML数据解析
	 * @param io
	 * @return
	 * @throws Exception
	 */
	public static String getupload(InputStream io) throws Exception {
		// Walks the reply with a pull parser and returns the text of the first element named
		// result, in any letter case, closing the stream first. If the document ends with no such
		// element it returns null. nextText throws when that element holds child elements rather
		// than text.
		String upload = null;
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(io, "UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		int type = parser.getEventType();
		for (type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
				.next()) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("result")) {
					upload = parser.nextText();
					io.close();
					return upload;
				}
			}
		}
		io.close();
		return upload;
	}

	/**
	 * 用户如果在本地选择了照片，就将该照片压缩并转换成Base64字符串，用于发送到服务器
	 * 
	 * @param path
	 * @return
	 */
	public String getPhotoBase64(String path) {
		String photoBase64 = "";

		// An empty path, the default from setCardDate, returns "" so the card is sent without a
		// photo.
		if (path.length() > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image size and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inJustDecodeBounds = false;
			// The sample size is the height divided by 200, rounded down. A 1000 px tall photo
			// gives 5, which the decoder lowers to the power of two 4, so about 250 px. A height
			// under 200, or 0 when the size could not be read, gives 0 and is raised to 1.
			int sampleSize = (int) (options.outHeight / (float) 200);
			if (sampleSize <= 0)
				sampleSize = 1;
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			// 照片已删除或无法解码时不带照片上传
			if (bitmap == null) {
				return photoBase64;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Quality 100 keeps the most JPEG detail, at the cost of a larger Base64 string.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			try {
				out.flush();
				out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] photo_Byte = out.toByteArray();
			try {
				new String(photo_Byte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Base64.DEFAULT inserts line breaks into the output, and they are sent inside the
			// logo element as they are.
			photoBase64 = Base64
					.encodeToString(photo_Byte, Base64.DEFAULT);
		}

		return photoBase64;
	}
}
