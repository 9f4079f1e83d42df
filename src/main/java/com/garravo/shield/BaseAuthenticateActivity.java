/*
 * Runs a fingerprint signing flow inside an Activity. onCreate reads the request fields from the
 * "transBundle" extra, loads an authenticator factory class from a dex file in app-private
 * storage, gets an authenticator for the requested method and checks whether the device can
 * authenticate. startAuthenticate then opens FingerPrintDialog and starts the sensor. The
 * authenticator answers through the listener callbacks: on success it runs register, transSign or
 * revoke according to action. Every outcome leaves either a JSON string or "error" in result,
 * which subclasses read with getResult.
 */
package com.garravo.shield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garravo.Interface.IAuthenticator_WKnight;
import com.garravo.Interface.OnAuthenticateListener;
import com.garravo.shield.util.JniUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply initView and the four device-state hooks. The success and fail callbacks are
 * final, so storing the result and closing the dialog always happen.
 */
public abstract class BaseAuthenticateActivity extends Activity implements
		OnAuthenticateListener {

	/**
	 * Request fields are copied from the launching Intent in onCreate and passed unchanged to the
	 * authenticator's register, transSign or revoke.
	 */
	protected String userId;
	protected String dataToSign;
	protected String tranToken;
	protected String authMethod;
	protected String action;
	protected String prc_code;

	/**
	 * Caches the loaded factory class, shared by every instance of this class. Once it is set,
	 * later onCreate calls skip dex loading and only call getInstance again.
	 */
	public static Class libProviderClazz = null;

	/**
	 * Set only when the factory's getInstance returns. It stays null after a load or reflection
	 * failure, so startAuthenticate and the other calls must not run until it is set.
	 */
	protected IAuthenticator_WKnight authenticator = null;



	
	/**
	 * Runs before the intent is read, so views built here cannot depend on userId or the other
	 * request fields yet.
	 */
	protected abstract void initView();


	/**
	 * Holds the JSON from makeErrorCodeJson, whatever the authenticator's register, transSign or
	 * revoke returned, or the literal "error" for an unknown action.
	 */
	protected String result;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		Intent intent = getIntent();
		// The "transBundle" extra must be present. The key "prcCode" fills prc_code and "tranSn"
		// fills tranToken; a missing key leaves its field null.
		Bundle transBundle = intent.getBundleExtra("transBundle");
		userId = transBundle.getString("userId");
		prc_code = transBundle.getString("prcCode");
		dataToSign = transBundle.getString("dataToSign");
		tranToken = transBundle.getString("tranSn");
		authMethod = transBundle.getString("method");
		action = transBundle.getString("action");

		// Load the authenticator factory from the private dex file
		if (libProviderClazz == null) {
			File optimizedDir = this.getDir("wknight_odex", Context.MODE_PRIVATE);
			File dexDir = this.getDir("wknight_dex", Context.MODE_PRIVATE);
			String dexDirPath = dexDir
					.getAbsolutePath();
			String optimizedDirPath = optimizedDir.getAbsolutePath();


			File dexFile = new File(
					dexDirPath + "/finger.dex");
			File optimizedDexFile = new File(
					optimizedDirPath + "/finger.dex");
			JniUtil.setPackageName(getPackageName());

			DexClassLoader classLoader = null;
			try {
				// Empty files are created when the dex is absent. loadClass still needs a real dex
				// holding the factory class in order to succeed.
				if (!dexFile.exists()) {
					dexFile.createNewFile();
					optimizedDexFile.createNewFile();
				}

				// The app's own class loader is the parent, so IAuthenticator_WKnight and
				// OnAuthenticateListener resolve to the same classes on both sides and the cast
				// after getInstance holds.
				classLoader = new DexClassLoader(
						dexFile.getAbsolutePath(),
						optimizedDirPath, null, this.getClassLoader());
				libProviderClazz = classLoader
						.loadClass("com.garravo.authenticate.kernel.AuthenticatorFactory");

			} catch (ClassNotFoundException e) {
				// Returning leaves authenticator null. The dialog's only button then finishes the
				// activity.
				showDialog("ClassNotFoundException", e.getMessage());
				return;
			} catch (IOException e) {
				showDialog("IOException", e.getMessage());
				return;
			}
		}
		try {
			// getInstance is static (it is invoked with a null receiver) and takes this activity
			// and the method string from the bundle.
			Method getInstance = libProviderClazz.getMethod("getInstance",
					Activity.class, String.class);
			authenticator =  (IAuthenticator_WKnight)getInstance
					.invoke(null, this, authMethod);
			
			authenticator.setOnAuthenticateListener(this);
		} catch (NoSuchMethodException e) {
			showDialog("NoSuchMethodException", e.getMessage());
		} catch (IllegalAccessException e) {
			showDialog("IllegalAccessException", e.getMessage());
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside getInstance arrive wrapped. The cause's message picks an
			// error code in handleWkException.
			handleWkException(e.getCause());
		}

		// Validity is checked only when an authenticator exists. Any state other than valid
		// finishes the activity, after the matching hook has run and result holds its error JSON.
		if (authenticator != null)
			if (checkDeviceIsValid() != IAuthenticator_WKnight.FINGERPRINT_AUTHENTICATE_VALID) {
				finish();
			}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling FingerPrintDialog stops the sensor. Other result codes are ignored here
		// because success and failure arrive through the listener.
		if (requestCode == FingerPrintDialog.ActivityRequestCode) {
			if (resultCode == FingerPrintDialog.AuthenticateCancelCode) {
				authenticator.stopAuthenticate();
			}
		}
	}

	/**
	 * Valid calls onFingerPrintValid directly. The three failure states go through handlers that
	 * first store an error JSON. An unlisted code calls no hook and is returned unchanged.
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
	 * The dialog is launched before the sensor starts. The success and fail callbacks close it
	 * with finishActivity using the same request code.
	 */
	public void startAuthenticate() {
		Intent intent = new Intent(this, FingerPrintDialog.class);
		this.startActivityForResult(intent,
				FingerPrintDialog.ActivityRequestCode);
		authenticator.authenticate();
	}

	public void stopAuthenticate() {
		authenticator.stopAuthenticate();
	}

	/**
	 * Maps the message of the exception from getInstance to an error code. For example,
	 * "KeyStoreException" stores code "7" and shows a dialog that finishes the activity.
	 * String.valueOf turns a null message into "null", which reaches the default branch instead of
	 * throwing.
	 */
	private void handleWkException(Throwable e) {
		String excepType = String.valueOf(e.getMessage());
		switch (excepType) {

		case "no_key_algorithm":
			this.result = makeErrorCodeJson("5", "not support algorithm");
			showDialog("发生错误", e.getMessage());
			return;
		case "no_sign_algorithm":
			this.result = makeErrorCodeJson("6", "no support sign algorithm");
			showDialog("发生错误", e.getMessage());
			return;
		case "KeyStoreException":
			this.result = makeErrorCodeJson("7", "keystore build fail");
			showDialog("发生错误", e.getMessage());
			return;
		case "CertificateException":
			this.result = makeErrorCodeJson("8", "problem with certification");
			showDialog("发生错误", e.getMessage());
			return;
		case "InvalidKeyException":
			this.result = makeErrorCodeJson("9", "no available public key");
			showDialog("发生错误", e.getMessage());
			return;
		case "low_sdk_version":
			handleLowSdkVersion();
			return;
		case "device_not_valid":
			this.result = makeErrorCodeJson("11", "device id not valid");
			showDialog("发生错误", e.getMessage());
			return;
		case "Fingerprint_no_device":
			handleFingerPrintNoDevice();
			return;
		case "finger_print_no_enrolled":
			handleFingerPrintNoEnrolled();
			return;
		default:
			break;
		}
	}

	protected String getResult() {
		return this.result;
	}

	/**
	 * The dialog cannot be cancelled, so the user must press its single button, which finishes the
	 * activity.
	 */
	private void showDialog(String title, String message) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(title);

		dialog.setMessage(message);

		dialog.setCancelable(false);

		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				finish();

			}

		});

		dialog.create().show();

	}

	/**
	 * Closes the fingerprint dialog before the overridable onAuthenticateSucceed runs the signing
	 * call.
	 */
	@Override
	public final void onAuthenticateSuccess() {
		this.finishActivity(FingerPrintDialog.ActivityRequestCode);
		onAuthenticateSucceed();
	}

	/**
	 * action must be non-null, because a string switch on null throws. A SignatureException or
	 * JSONException from the authenticator becomes code "10".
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
	}

	/**
	 * For example, ("4","authenticate fail") yields {"resultCode":"4","description":"authenticate
	 * fail"}. The hand-built string is used only if JSONObject.put throws.
	 */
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
	 * Closes the dialog and stops the sensor before the subclass hook records code "4".
	 */
	@Override
	public final void onAuthenticateFail() {
		this.finishActivity(FingerPrintDialog.ActivityRequestCode);
		authenticator.stopAuthenticate();
		onAuthenticateFailed();
	}

	protected void onAuthenticateFailed() {
		this.result = makeErrorCodeJson("4", "authenticate fail");
	}

	/**
	 * Error and help codes are not stored in result. They are broadcast with action
	 * "WKnight.uicallback.action", with type 2 for errors and 3 for help.
	 */
	@Override
	public void onAuthenticateError(int errCode) {
		Intent intent = new Intent("WKnight.uicallback.action");
		intent.putExtra("type", 2);
		intent.putExtra("code", errCode);
		sendBroadcast(intent);
	}

	@Override
	public void onAuthenticateHelp(int helpCode) {
		Intent intent = new Intent("WKnight.uicallback.action");
		intent.putExtra("type", 3);
		intent.putExtra("code", helpCode);
		sendBroadcast(intent);
	}

	/**
	 * Runs without fingerprint matching and returns the authenticator's output directly. On a
	 * signing or JSON failure it stores and returns the code "10" JSON. transSign and revoke below
	 * follow the same pattern.
	 */
	public String register() {
		try {
			return authenticator.register(userId, dataToSign, tranToken,
					prc_code);
		} catch (SignatureException e) {
			result = makeErrorCodeJson("10", "sign fail");
		} catch (JSONException e) {
			result = makeErrorCodeJson("10", "sign fail");
		}
		return result;
	}

	public String transSign() {
		try {
			return authenticator.transSign(userId, dataToSign, tranToken,
					prc_code);
		} catch (SignatureException e) {
			result = makeErrorCodeJson("10", "sign fail");
		} catch (JSONException e) {
			result = makeErrorCodeJson("10", "sign fail");
		}
		return result;
	}

	public String revoke() {
		try {
			return authenticator.revoke(userId, dataToSign, tranToken,
					prc_code);
		} catch (SignatureException e) {
			result = makeErrorCodeJson("10", "sign fail");
		} catch (JSONException e) {
			result = makeErrorCodeJson("10", "sign fail");
		}
		return result;
	}

	/**
	 * Each handler stores its error JSON (1 no hardware, 2 nothing enrolled, 3 low SDK) before
	 * calling the subclass hook, so the hook can already read it through getResult.
	 */
	private void handleFingerPrintNoDevice() {
		this.result = makeErrorCodeJson("1", "no hardware valid");
		onFingerPrintNoDevice();
	}

	private void handleFingerPrintNoEnrolled() {
		this.result = makeErrorCodeJson("2", "no enrolled fingerprint");
		onFingerPrintNoEnrolled();
	}

	private void handleLowSdkVersion() {
		this.result = makeErrorCodeJson("3", "low sdk version");
		onLowSdkVersion();
	}

}
