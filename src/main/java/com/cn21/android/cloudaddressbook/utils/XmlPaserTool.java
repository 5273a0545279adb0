/*
 * Turns XML server responses into model beans using the Android pull parser: verification-code and
 * registration results, cloud contact file lists and details, contact cards, and share results.
 * Each method walks events until END_DOCUMENT. It creates a bean on a record's opening tag, fills
 * fields from the text of child tags matched case-insensitively, and in list methods appends the
 * bean at the record's closing tag. The file-list parser also reads MainActivity.guest and
 * CloudActivity.cloudSearchContact to filter by share type, then clears the search flag. The input
 * stream is closed after the parse loop completes.
 */
package com.cn21.android.cloudaddressbook.utils;

import android.content.Context;
import android.util.Xml;

import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.RegisterResultBean;
import com.cn21.android.cloudaddressbook.model.ReturnVerificationCodeResultBean;
import com.cn21.android.cloudaddressbook.ui.CloudActivity;
import com.cn21.android.cloudaddressbook.ui.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XmlPaserTool {
	// 获取验证码发送结果
	public static ReturnVerificationCodeResultBean getCheckNum(InputStream in,
			Context context) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// Stays null until a response element is seen, so a body without a response tag makes the
		// method return null.
		ReturnVerificationCodeResultBean returnVerificationCodeResultBean = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("response")) {
					returnVerificationCodeResultBean = new ReturnVerificationCodeResultBean();
					break;
				}
				// type and result tags are only recorded once a response bean exists; matching
				// tags that come earlier are ignored.
				if (returnVerificationCodeResultBean != null) {
					if (parser.getName().equalsIgnoreCase("type")) {
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the following next() moves past the element.
						returnVerificationCodeResultBean.setType(parser.nextText().trim());
						break;
					}
					if (parser.getName().equalsIgnoreCase("result")) {
						returnVerificationCodeResultBean.setResult(parser.nextText().trim());
						break;
					}
				}
				break;
			}
			// A break inside a matched branch only leaves the switch, so every event still reaches
			// this advance.
			eventType = parser.next();
		}
		in.close();
		return returnVerificationCodeResultBean;
	}

	// 获取注册结果
	public static RegisterResultBean getRegisterResult(InputStream in,
			Context context) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		// Follows the same flow as getCheckNum and returns null if no response element appears.
		RegisterResultBean registerResultBean = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("response")) {
					registerResultBean = new RegisterResultBean();
					break;
				}
				if (registerResultBean != null) {
					if (parser.getName().equalsIgnoreCase("type")) {
						registerResultBean.setType(parser.nextText().trim());
						break;
					}
					if (parser.getName().equalsIgnoreCase("result")) {
						registerResultBean.setResult(parser.nextText().trim());
						break;
					}
					// Besides type and result, registration also captures sid and ccode from the
					// same response element.
					if (parser.getName().equalsIgnoreCase("sid")) {
						registerResultBean.setSid(parser.nextText().trim());
						break;
					}
					if (parser.getName().equalsIgnoreCase("ccode")) {
						registerResultBean.setCcode(parser.nextText().trim());
						break;
					}
				}
				break;
			}
			eventType = parser.next();
		}
		in.close();
		return registerResultBean;
	}

	// 解析云端联系人文件列表，非访客时按共享类型过滤
	public static List<CloudContactFileBean> getCloudContactFile(InputStream in)
			throws Exception {
		final List<CloudContactFileBean> fileList = new ArrayList<CloudContactFileBean>(20);
		// The bytes are decoded as UTF-8 into a reader, so the parser receives characters rather
		// than raw bytes.
		BufferedReader be = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(be);
		int eventType = parser.getEventType();
		// Holds the file record being built and is null between file elements, so field tags are
		// expected only inside a file element.
		CloudContactFileBean cloudContactFile = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("file")) {
					cloudContactFile = new CloudContactFileBean();
					break;
				}
				// Each branch ends the switch, so at most one field is set per start tag, and
				// unknown tags are skipped.
				if (parser.getName().equalsIgnoreCase("id")) {
					cloudContactFile.setFileId(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("name")) {
					cloudContactFile.setName(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("owner")) {
					cloudContactFile.setOwner(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("owner_mobile")) {
					cloudContactFile.setOwnerMobile(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("cards")) {
					cloudContactFile.setCards(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("property")) {
					cloudContactFile.setProperty(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("modify_time")) {
					cloudContactFile.setLastModifyTime(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("desc")) {
					cloudContactFile.setDesc(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("share_type")) {
					cloudContactFile.setShareType(parser.nextText().trim());
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("file")) {
					// For a non-guest (guest == 0), only share type "2" is kept, or "2" and "5"
					// while a cloud search is active; any other guest value keeps every file. For
					// example, files with share types 2, 5 and 3 yield one file normally, two
					// during a search, and three for a guest.
					if (MainActivity.guest == 0) {
						if (CloudActivity.cloudSearchContact) {
							if ("2".equals(cloudContactFile.getShareType())
									|| "5".equals(cloudContactFile
											.getShareType())) {
								fileList.add(cloudContactFile);
							}
						} else {
							if ("2".equals(cloudContactFile.getShareType())) {
								fileList.add(cloudContactFile);
							}
						}
					} else {
						fileList.add(cloudContactFile);
					}
					// Cleared so that the next file element starts a fresh bean.
					cloudContactFile = null;
				}
				break;
			}
			eventType = parser.next();
		}
		// For non-guests the search flag is reset after one parse, so the wider "2"/"5" filter
		// applies to a single file-list response only; a guest leaves the flag unchanged.
		if (MainActivity.guest == 0) {
			if (CloudActivity.cloudSearchContact) {
				CloudActivity.cloudSearchContact = false;
			}
		}
		in.close();
		return fileList;
	}

	// 解析云端联系人文件详细信息
	@SuppressWarnings("null")
	public static List<CloudContactFileBean> getCloudContactFileDetail(
			InputStream in) throws Exception {
		final List<CloudContactFileBean> fileList = new ArrayList<CloudContactFileBean>(20);
		BufferedReader be = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(be);
		int eventType = parser.getEventType();
		// Same precondition as the list parser: field tags must sit inside a file element, because
		// the bean is null outside one.
		CloudContactFileBean cloudContactFile = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("file")) {
					cloudContactFile = new CloudContactFileBean();
					break;
				}
				if (parser.getName().equalsIgnoreCase("id")) {
					cloudContactFile.setFileId(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("name")) {
					cloudContactFile.setName(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("owner")) {
					cloudContactFile.setOwner(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("owner_mobile")) {
					cloudContactFile.setOwnerMobile(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("cards")) {
					cloudContactFile.setCards(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("property")) {
					cloudContactFile.setProperty(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("modify_time")) {
					cloudContactFile.setLastModifyTime(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("desc")) {
					cloudContactFile.setDesc(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("share_type")) {
					cloudContactFile.setShareType(parser.nextText().trim());
					break;
				}
				// Detail responses add create_time, file_size, down_count and share_count on top
				// of the list fields.
				if (parser.getName().equalsIgnoreCase("create_time")) {
					cloudContactFile.setCreateTime(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("file_size")) {
					cloudContactFile.setFileSize(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("down_count")) {
					cloudContactFile.setDonwloadNum(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("share_count")) {
					cloudContactFile.setShareCount(parser.nextText().trim());
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("file")) {
					// Unlike getCloudContactFile, every file is kept here, with no guest or
					// share-type filtering.
					fileList.add(cloudContactFile);
					cloudContactFile = null;
				}
				break;
			}
			eventType = parser.next();
		}
		in.close();
		return fileList;
	}

	// 解析云端联系人列表
	public static List<CloudContactorBean> getCloudContactList(InputStream in)
			throws Exception {
		final List<CloudContactorBean> cardList = new ArrayList<CloudContactorBean>(20);
		BufferedReader be = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(be);
		int eventType = parser.getEventType();
		CloudContactorBean cloudContactor = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// Each card element begins a new contact, and its child tags fill that contact
				// until the matching end tag.
				if (parser.getName().equalsIgnoreCase("card")) {
					cloudContactor = new CloudContactorBean();
					break;
				}
				if (parser.getName().equalsIgnoreCase("id")) {
					cloudContactor.setId((parser.nextText().trim()));
					break;
				}
				if (parser.getName().equalsIgnoreCase("name")) {
					cloudContactor.setName(parser.nextText().trim());
					break;
				}
				// The first mobile tag maps to setMobile, while mobile2 and mobile3 go to their
				// numbered setters.
				if (parser.getName().equalsIgnoreCase("mobile1")) {
					cloudContactor.setMobile(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("mobile2")) {
					cloudContactor.setMobile2(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("mobile3")) {
					cloudContactor.setMobile3(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("office_call")) {
					cloudContactor.setOffice_call(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("home_call")) {
					cloudContactor.setHome_call(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("other_call")) {
					cloudContactor.setOther_call(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("mailbox1")) {
					cloudContactor.setMailbox1(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("mailbox2")) {
					cloudContactor.setMailbox2(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("im1")) {
					cloudContactor.setIm1(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("im2")) {
					cloudContactor.setIm2(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("weibo1")) {
					cloudContactor.setWeibo1(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("weibo2")) {
					cloudContactor.setWeibo2(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("weibo3")) {
					cloudContactor.setWeibo3(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("company")) {
					cloudContactor.setCompany(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("post")) {
					cloudContactor.setPost(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("department")) {
					cloudContactor.setDepartment(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("address")) {
					cloudContactor.setAddress(parser.nextText().trim());
					break;
				}
				if (parser.getName().equalsIgnoreCase("notes")) {
					cloudContactor.setNotes(parser.nextText().trim());
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("card")) {
					// Each finished card is appended in document order, and the bean reference is
					// then cleared.
					cardList.add(cloudContactor);
					cloudContactor = null;
				}
				break;
			}
			eventType = parser.next();
		}
		in.close();
		return cardList;
	}
	
	public static List<String> getShareResult(InputStream in) throws Exception {
		final List<String> resultList = new ArrayList<String>();
		BufferedReader be = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(be);
		int eventType = parser.getEventType();
		String sharResult = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equalsIgnoreCase("param")) {
					// An opening param sets an empty string, so a param without a result child
					// still adds an empty entry.
					sharResult = new String();
					break;
				}
				if (parser.getName().equalsIgnoreCase("result")) {
					// The result text is kept untrimmed, unlike the other parsers, so surrounding
					// whitespace reaches the caller.
					sharResult = parser.nextText();
					break;
				}
				break;
			case XmlPullParser.END_TAG:
				if (parser.getName().equalsIgnoreCase("param")) {
					// One entry is added per param in document order; for example, two params with
					// results A and B yield [A, B], and a result outside any param is never added.
					resultList.add(sharResult);
					sharResult = null;
				}
				break;
			}
			eventType = parser.next();
		}
		in.close();
		return resultList;
	}
}
