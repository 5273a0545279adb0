/*
 * Small helpers for string defaults, emptiness checks, currency formatting, taking a file name
 * from a URL, and showing a long toast.
 */
package com.cn21.android.cloudaddressbook.utils;

import android.content.Context;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class StringUtil {
	
	public static boolean isEmpty(String srcStr) {
		// Via nvl, null, whitespace-only text and the word "null" in any letter case all become
		// "", so each counts as empty; for example "  NULL " returns true.
		return nvl(srcStr,"").trim().length() == 0|| nvl(srcStr,"").equals("null");
	}
	
	public static String nvl(Object scr, String alt) {
		if (scr != null) {
			// A non-null object is converted with toString and then gets the same blank and "null"
			// checks as the String overload.
			return nvl(scr.toString(), alt);
		} else {
			return alt;
		}
	}
	
	public static String nvl(String srcStr, String objStr) {
		// The original string is returned untrimmed; trimming is only used for the test, so " a "
		// comes back as " a ".
		if (srcStr == null || srcStr.trim().length() == 0 || "null".equalsIgnoreCase(srcStr.trim())) {
			return objStr;
		} else {
			return srcStr;
		}
	}
	
	public static boolean isNull(Collection col) {
		return col == null || col.isEmpty();
	}
	
	public static String formatCurrency(double d) {
		// The pattern forces at least one integer digit and exactly two decimals with grouping, so
		// 1234567.5 becomes 1,234,567.50 and 0.5 becomes 0.50.
		DecimalFormat df = new DecimalFormat("###,##0.00");
		return df.format(d);
	}
	
	public static String getFileName(String downloadUrl) {
		String fileName = "";
		if (downloadUrl == null || "".equals(downloadUrl)) {
			return fileName; 
		}
		// lastIndexOf gives -1 when there is no slash, so the +1 yields 0 and the whole string is
		// returned; "a/b/c.vcf" gives "c.vcf".
		fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);  
		if (fileName == null || "".equals(fileName.trim())) {
			// URL 以 '/' 结尾时用当前时间生成临时文件名
			SimpleDateFormat simple = new SimpleDateFormat("yyyyMMddHHmmss");  
			Date date = new Date(); 
			fileName = simple.format(date).toString() + ".tmp";
		}
		return fileName;	
	}
	
	public static void toastPrint(final Context context, final String printValue){
		Toast.makeText(context, printValue,Toast.LENGTH_LONG).show();
	}
}
