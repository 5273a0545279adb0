/*
 * Reads typed values from a JSONObject and falls back to the caller's default when a value is
 * absent or unreadable.
 */
package com.cn21.android.cloudaddressbook.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	/*----------------------------------------------读取云端JSON数据的某一项的值，取不到时返回默认值---------------------------------------------------*/
	public static String getValue(JSONObject o, String property,String defValue){
		String result = defValue;
		try{
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// returns defValue without attempting a read.
			if(!o.isNull(property))
				result =o.getString(property);
		}catch(JSONException exception){ /* do nothing */ }
		return result;
	}
	public static int getValue(JSONObject o, String property,int defValue){
		int result=defValue;
		try{
			if(!o.isNull(property))
				result=o.getInt(property);
		}catch(JSONException exception){ /* do nothing */ }
		return result;
	}
	public static long getValue(JSONObject o, String property,long defValue){
		long result=defValue;
		try{
			if(!o.isNull(property))
				result=o.getLong(property);
		}catch(JSONException exception){ /* do nothing */ }
		return result;
	}
	public static float getValue(JSONObject o, String property,float defValue){
		float result=defValue;
		try{
			if(!o.isNull(property))
				result=(float)o.getDouble(property);
		}catch(JSONException exception){ /* do nothing */ }
		return result;
	}
	public static boolean getValue(JSONObject o, String property,boolean defValue){
		boolean result=defValue;
		try{
			if(!o.isNull(property))
				result=o.getBoolean(property);
		}catch(JSONException exception){ /* do nothing */ }
		return result;
	}
}
