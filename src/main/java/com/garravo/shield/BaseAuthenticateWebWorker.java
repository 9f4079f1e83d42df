/*
 * Runs the same fingerprint signing flow as the Activity base class, but for a WebView page.
 * handleUrlCall parses the request fields from a URL query, loads the factory class from the
 * private dex file, gets an authenticator and reports whether the device can authenticate. The
 * host then calls startAuthenticate, and the listener callbacks run register, transSign or revoke.
 * Outcomes go back to the page by loading a javascript: URL that calls successCallback or
 * failCallback. Dialogs here never close the host activity, and the cached factory class is a
 * separate static from the Activity version.
 */
package com.garravo.shield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.garravo.Interface.IAuthenticator_WKnight;
import com.garravo.Interface.OnAuthenticateListener;
import com.garravo.shield.util.JniUtil;
import com.garravo.shield.util.WebViewFunc;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SignatureException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain object bound to a host Activity. The host supplies the private directories, the parent
 * class loader, dialogs, broadcasts and startActivityForResult.
 */
public abstract class BaseAuthenticateWebWorker implements OnAuthenticateListener {
	private Activity mActivity;
	public static Class libProviderClazz = null;
	
	/**
	 * Taken from the latest handleUrlCall. sendResult drops results while it is null.
	 */
	private WebView mWebView;

	protected String userId;
	protected String dataToSign;
	protected String tranToken;
	protected String authMethod;
	protected String action;
	protected String prc_code;
	/**
	 * Holds an error JSON, the authenticator's output, or "error" for an unknown action. It is
	 * also the second argument passed to the page callback.
	 */
	protected String result;

	protected IAuthenticator_WKnight authenticator = null;

	public BaseAuthenticateWebWorker(Activity activity) {

		this.mActivity = activity;
	}

	/**
	 * Returns true only when an authenticator exists and isValid reports valid. It returns false
	 * after a load failure, a reflection failure or any other device state. method is passed to
	 * getInstance as the authentication method instead of being read from the URL.
	 */
	@SuppressWarnings("unchecked")
	public boolean handleUrlCall(WebView webview, String url, String method) {

		this.mWebView = webview;

		// The key "prcCode" fills prc_code and "tranSn" fills tranToken. Parameters missing from
		// the URL leave their fields null.
		Hashtable<String, String> parameters = WebViewFunc.GetUrlParms(url);

		userId = parameters.get("userId");
		prc_code = parameters.get("prcCode");
		dataToSign = parameters.get("dataToSign");
		tranToken = parameters.get("tranSn");
		action = parameters.get("action");
		authMethod = method;

		// Load the authenticator factory from the private dex file
		if (libProviderClazz == null) {
			File optimizedDir = mActivity.getDir("wknight_odex", Context.MODE_PRIVATE);
			File dexDir = mActivity.getDir("wknight_dex", Context.MODE_PRIVATE);
			String dexDirPath = dexDir
					.getAbsolutePath();
			String optimizedDirPath = optimizedDir.getAbsolutePath();


			File dexFile = new File(
					dexDirPath + "/finger.dex");
			File optimizedDexFile = new File(
					optimizedDirPath + "/finger.dex");

			JniUtil.setPackageName(mActivity.getPackageName());

			DexClassLoader classLoader = null;
			try {
				if (!dexFile.exists()) {
					dexFile.createNewFile();
					optimizedDexFile.createNewFile();
				}

				// The host's class loader is the parent, so the shared interface types match and
				// the cast after getInstance holds.
				classLoader = new DexClassLoader(
						dexFile.getAbsolutePath(),
						optimizedDirPath, null, mActivity.getClassLoader());
				libProviderClazz = classLoader
						.loadClass("com.garravo.authenticate.kernel.AuthenticatorFactory");
			} catch (ClassNotFoundException e) {
				showDialog("ClassNotFoundException", e.getMessage());
				return false;
			} catch (IOException e) {
				showDialog("IOException", e.getMessage());
				return false;
			}
		}

		try {
			Method getInstance = libProviderClazz.getMethod("getInstance",
					Activity.class, String.class);
			authenticator = (IAuthenticator_WKnight) getInstance.invoke(null, mActivity,
					authMethod);
			authenticator.setOnAuthenticateListener(this);
		} catch (NoSuchMethodException e) {
			showDialog("NoSuchMethodException", e.getMessage());
		} catch (IllegalAccessException e) {
			showDialog("IllegalAccessException", e.getMessage());
		} catch (InvocationTargetException e) {
			// The cause's message selects an error code. Only the three device-state codes also
			// notify the page.
			handleWkException(e.getCause());
		}

		if (authenticator == null || checkDeviceIsValid() != IAuthenticator_WKnight.FINGERPRINT_AUTHENTICATE_VALID)
			return false;
		else
			return true;

	}


	/**
	 * The dialog is launched before the sensor starts. The success and fail callbacks close it
	 * through the host using the same request code.
	 */
	public void startAuthenticate() {
		Intent intent = new Intent(mActivity, FingerPrintDialog.class);
		mActivity.startActivityForResult(intent,
				FingerPrintDialog.ActivityRequestCode);
		authenticator.authenticate();
	}


	/**
	 * Valid calls onFingerPrintValid. The failure states store an error JSON and send failCallback
	 * before their hooks. An unlisted code is returned with nothing sent.
	 */
	private int checkDeviceIsValid() {
		int check = authenticator.isValid();
		switch (check) {
		case IAuthenticator_WKnight.FINGERPRINT_AUTHENTICATE_VALID:
			onFingerPrintValid();
			break;
		case IAuthenticator_WKnight.FINGERPRINT_AUTHENTICATE_NO_DEVICE:
			handleFingerPrintNoDevice();
			break;
		case IAuthenticator_WKnight.FINGERPRINT_AUTHENTICATE_NO_ENROLLED:
			handleFingerPrintNoEnrolled();
			break;
		case IAuthenticator_WKnight.FINGERPRINT_AUTHENTICATE_LOW_SKD_VERSION:
			handleLowSdkVersion();
			break;
		}
		return check;
	}

	protected abstract void onFingerPrintValid();

	protected abstract void onFingerPrintNoDevice();

	protected abstract void onFingerPrintNoEnrolled();

	protected abstract void onLowSdkVersion();

	/**
	 * Both values become single-quoted JavaScript string literals passed as (action, result) to
	 * WKnightService.fptAuthenticate. For example, action "verify" passes through unchanged.
	 */
	private void sendResult(boolean isSuccess, String action) {

		if (isSuccess) {

			String url = "javascript:WKnightService.fptAuthenticate.successCallback('"
					+ jsString(action) + "','" + jsString(result) + "')";

			if (mWebView == null)
				return;

			mWebView.loadUrl(url);
		} else {
			String url = "javascript:WKnightService.fptAuthenticate.failCallback('"
					+ jsString(action) + "','" + jsString(result) + "')";
			if (mWebView == null)
				return;

			mWebView.loadUrl(url);
		}
	}


	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Same message-to-code mapping as the Activity version. Codes 5 to 9 and 11 only store result
	 * and show a dialog; they send nothing to the page.
	 */
	private void handleWkException(Throwable e) {
		String excepType = String.valueOf(e.getMessage());
		switch (excepType) {

		case "no_key_algorithm":
			this.result = makeErrorCodeJson("5", "not support algorithm");
			showDialog("发生错误",e.getMessage());
			break;
		case "no_sign_algorithm":
			this.result = makeErrorCodeJson("6", "no support sign algorithm");
			showDialog("发生错误",e.getMessage());
			break;
		case "KeyStoreException":
			this.result = makeErrorCodeJson("7", "keystore build fail");
			showDialog("发生错误",e.getMessage());
			break;
		case "CertificateException":
			this.result = makeErrorCodeJson("8", "problem with certification");
			showDialog("发生错误",e.getMessage());
			break;
		case "InvalidKeyException":
			this.result = makeErrorCodeJson("9", "no available public key");
			showDialog("发生错误",e.getMessage());
			break;
		case "low_sdk_version":
			handleLowSdkVersion();
			break;
		case "device_not_valid":
			this.result = makeErrorCodeJson("11", "device id not valid");
			showDialog("发生错误",e.getMessage());
			break;
		case "Fingerprint_no_device":
			handleFingerPrintNoDevice();
			break;
		case "finger_print_no_enrolled":
			handleFingerPrintNoEnrolled();
			break;
		default:
			break;
		}
	}

	/**
	 * The button only dismisses the dialog; the host activity stays open.
	 */
	private void showDialog(String title, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

		dialog.setTitle(title);

		dialog.setMessage(message);

		dialog.setCancelable(false);

		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

			}

		});

		dialog.create().show();

	}

	@Override
	public final void onAuthenticateSuccess() {
		mActivity.finishActivity(FingerPrintDialog.ActivityRequestCode);
		onAuthenticateSucceed();
	}

	/**
	 * action must be non-null for the string switch.
	 */
	protected void onAuthenticateSucceed() {
		switch (action) {
		case "register":
			try {
				result = authenticator.register(userId, dataToSign, tranToken,
						prc_code);
			} catch (SignatureException e) {
				result = makeErrorCodeJson("10", "sign fail");
			} catch (JSONException e) {
				result = makeErrorCodeJson("10", "sign fail");
			}
			break;
		case "verify":
			try {
				result = authenticator.transSign(userId, dataToSign, tranToken,
						prc_code);
			} catch (SignatureException e) {
				result = makeErrorCodeJson("10", "sign fail");
			} catch (JSONException e) {
				result = makeErrorCodeJson("10", "sign fail");
			}
			break;
		case "revoke":
			try {
				result = authenticator.revoke(userId, dataToSign, tranToken,
						prc_code);
			} catch (SignatureException e) {
				result = makeErrorCodeJson("10", "sign fail");
			} catch (JSONException e) {
				result = makeErrorCodeJson("10", "sign fail");
			}
			break;
		default:
			result = "error";
			break;
		}

		// makeErrorCodeJson gives the same string for the same input, so comparing against a
		// freshly built code-10 JSON spots signing failures. "error" and code 10 go to
		// failCallback, and any other returned text goes to successCallback.
		String signFail = makeErrorCodeJson("10", "sign fail");
		sendResult(!"error".equals(result) && !signFail.equals(result), action);
	}

	private String makeErrorCodeJson(String code, String desc) {
		StringBuilder sb;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("resultCode", code);
			jsonObject.put("description", desc);
		} catch (JSONException e) {
			sb = new StringBuilder();
			sb.append("{").append("\"resultCode\":").append("\"").append(code)
					.append("\"").append(",").append("\"description\":")
					.append("\"").append(desc).append("\"").append("}");
			return sb.toString();
		}
		return jsonObject.toString();
	}

	/**
	 * Closes the dialog and stops the sensor before the overridable hook stores code "4" and sends
	 * failCallback.
	 */
	@Override
	public final void onAuthenticateFail() {
		mActivity.finishActivity(FingerPrintDialog.ActivityRequestCode);
		authenticator.stopAuthenticate();
		onAuthenticateFailed();
	}

	protected void onAuthenticateFailed() {
		this.result = makeErrorCodeJson("4", "authenticate fail");
		sendResult(false, action);
	}

	/**
	 * Error and help codes go out only as broadcasts with action "WKnight.uicallback.action", type
	 * 2 or 3. They are not sent to the page.
	 */
	@Override
	public void onAuthenticateError(int errCode) {
		Intent intent = new Intent("WKnight.uicallback.action");
		intent.putExtra("type", 2);
		intent.putExtra("code", errCode);
		mActivity.sendBroadcast(intent);
	}

	@Override
	public void onAuthenticateHelp(int helpCode) {
		Intent intent = new Intent("WKnight.uicallback.action");
		intent.putExtra("type", 3);
		intent.putExtra("code", helpCode);
		mActivity.sendBroadcast(intent);
	}

	/**
	 * Each handler stores its error JSON (1, 2 or 3), sends failCallback to the page, and then
	 * calls the subclass hook.
	 */
	private void handleFingerPrintNoDevice() {
		this.result = makeErrorCodeJson("1", "no hardware valid");
		sendResult(false, action);
		onFingerPrintNoDevice();
	}

	private void handleFingerPrintNoEnrolled() {
		this.result = makeErrorCodeJson("2", "no enrolled fingerprint");
		sendResult(false, action);
		onFingerPrintNoEnrolled();
	}

	private void handleLowSdkVersion() {
		this.result = makeErrorCodeJson("3", "low sdk version");
		sendResult(false, action);
		onLowSdkVersion();
	}

}
