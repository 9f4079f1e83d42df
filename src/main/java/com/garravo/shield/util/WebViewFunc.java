package com.garravo.shield.util;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Hashtable;
import java.util.Map;

public class WebViewFunc {
	private static String TAG = "WebViewFunc";
	private final String m_strSpecURLPrefix = "http://wknightandroid/";

	private final String m_strTPLoginPrefix = "tplogin";
	private final String m_strPrefix2Replace = "http";

	/**
	 * 清理WebView的Cookie
	 */
	public static void ClearWebView(Activity activity) {
		try {
			/****************删除所有Cookie*******************/
			CookieSyncManager.createInstance(activity.getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
		}
	}

	/**
	 * 获取 url 参数集合
	 */
	public static Hashtable<String, String> GetUrlParms(String strUrl) {
		Hashtable<String, String> hsts = new Hashtable<String, String>();
		if (strUrl != null) {
			strUrl = strUrl.trim();
			// 如果头地址,需要先去掉
			int iIndex = strUrl.indexOf("?");
			if (iIndex > 0) {
				strUrl = strUrl.substring(iIndex + 1);
			}
			// 如果以?开头
			if (strUrl.startsWith("?")) {
				strUrl = strUrl.substring(1);
			}
			// 如果以&开头
			if (strUrl.startsWith("&")) {
				strUrl = strUrl.substring(1);
			}
			String[] params = strUrl.split("&");
			for (int i = 0; i < params.length; i++) {
				params[i] = params[i].trim();
				iIndex = params[i].indexOf("=");
				// Pairs with no "=" or an empty key, like "=v", are skipped. A later duplicate key
				// overwrites an earlier one. "k=" maps k to "".
				if (iIndex > 0) {
					String strKey = params[i].substring(0, iIndex);
					String strValue = "";
					if (iIndex <= (params[i].length() - 1)) {
						strValue = params[i].substring(iIndex + 1);
					}
					hsts.put(strKey, strValue);
				}
			}
		}
		return hsts;
	}

	/**
	 * 获取 url 的某一参数
	 */
	public static String GetUrlParmValue(String strUrl, String strParmsName) {
		Hashtable<String, String> hsts = GetUrlParms(strUrl);
		// A null URL gives an empty table, so this method returns null for it.
		if (hsts == null)
			return null;
		return hsts.get(strParmsName);
	}

	public static String GetUrlNoParms(String strUrl) {
		if (strUrl == null)
			return null;
		String strOnURL = "";
		int iIndex = strUrl.indexOf("?");
		// With no "?", or a "?" at index 0, the result is "" and not the URL: "p?x=1" gives "p",
		// but "p" gives "".
		if (iIndex > 0) {
			strOnURL = strUrl.substring(0, iIndex);
		}
		return strOnURL;
	}

	public static String GetUrlDeleteKey(String strUrl, String strKey) {
		String strReturn = "";
		if (strUrl == null)
			return null;
		Hashtable<String, String> hstsParms = GetUrlParms(strUrl);
		String strStart = hstsParms.get(strKey);
		if (strStart == null) {
			// If the key is absent, the URL comes back unchanged.
			return strUrl;
		}
		hstsParms.remove(strKey);
		strReturn = GetUrlNoParms(strUrl);
		StringBuffer sbReturn = new StringBuffer(strReturn);
		boolean b1st = true;
		// Hashtable order is unspecified, so the remaining pairs may be reordered. For example,
		// deleting a from "p?a=1&b=2" gives "p?b=2"; deleting the only key gives "p".
		for(Map.Entry<String, String> e : hstsParms.entrySet()){
			String strOnKey = e.getKey();
			String strOnValue = e.getValue();
			if(b1st){
				sbReturn.append("?" + strOnKey + "=" + strOnValue);
				b1st = false;
			}else{
				sbReturn.append("&" + strOnKey + "=" + strOnValue);
			}
		}
		strReturn = sbReturn.toString();
		return strReturn;

	}

	private static final String m_strwknightFuncPrefix = "http://wknightLS/";
	public static String GetwknightLSKeyCMD(String strURL){
		if(strURL == null) return null;
		if(!iswknightLSFunc(strURL)) return null;
		// http://wknightLS/rdreportscreenshotFunc.html
		String strReturn = strURL.substring(m_strwknightFuncPrefix.length());
		// 去掉?之后的参数
		int iIndex1 = strReturn.indexOf("?");
		if(iIndex1 > 0){
			strReturn = strReturn.substring(0, iIndex1);
		}else{
			iIndex1 = strReturn.length();
		}
		// 取最后一个/之后的部分
		int iIndex2 = strReturn.lastIndexOf("/");
		if(iIndex1 > 0){
			if(iIndex2 > iIndex1){
				// 可能以/结束
			}else{
				strReturn = strReturn.substring(iIndex2 + 1, iIndex1);
			}
		}
		return strReturn;
	}
	public static boolean iswknightLSFunc(String strURL){
		String strOnURLLower = strURL.toLowerCase();
		// Matching at index 0 of the lowercased URL makes this a case-insensitive startsWith. A
		// null URL throws NullPointerException, which is why GetwknightLSKeyCMD checks for null
		// first.
		if(strOnURLLower.indexOf(m_strwknightFuncPrefix.toLowerCase()) == 0) return true;
		return false;
	}

}
