package com.garravo.shield.util;

public class JniUtil {
	static {
		// Runs once at class init. If jni.libpath is set, it must name the directory holding
		// libWKnightShield.so.
		String strPath = System.getProperty("jni.libpath");
		if (strPath == null) {
			// Regular app run environment
			System.loadLibrary("WKnightShield");
		} else {
			// Load from the directory given by jni.libpath
			strPath = strPath + "/libWKnightShield.so";
			System.load(strPath);
		}
	}

	public static native void setPackageName(String packageName);
}
