/*
 * Contract for an authenticator that can be started and stopped, reports its outcome to one
 * listener set through setOnAuthenticateListener, and offers three operations that take the same
 * four strings and return a string. Each of the three may throw SignatureException or
 * JSONException. isValid reports whether the device qualifies, as one of the four codes below.
 */
package com.garravo.Interface;

import java.security.SignatureException;

import org.json.JSONException;

public interface IAuthenticator_WKnight {

	//指纹初始化接口
	void authenticate();
	
	void stopAuthenticate();

	void setOnAuthenticateListener(OnAuthenticateListener authenticateListener);
	
	//指纹注册接口
	String register(String keyLabel,String transText,String tranSn,String prcCode) throws SignatureException, JSONException;
	
	//指纹验证接口
	String transSign(String keyLabel,String transText,String tranSn,String prcCode) throws SignatureException, JSONException;
	
	//指纹注销接口
	String revoke(String keyLabel,String transText,String tranSn,String prcCode) throws SignatureException, JSONException;

	//通过函数返回值识别对应的错误
	//0 设备符合要求
	//1 设备没有指纹模块
	//2 该设备没有录入指纹信息
	//3 该系统的版本太低，不支持使用指纹功能
	int FINGERPRINT_AUTHENTICATE_VALID = 0;
	int FINGERPRINT_AUTHENTICATE_NO_DEVICE = 1;
	int FINGERPRINT_AUTHENTICATE_NO_ENROLLED = 2;
	int FINGERPRINT_AUTHENTICATE_LOW_SKD_VERSION = 3;

	int isValid();
}
