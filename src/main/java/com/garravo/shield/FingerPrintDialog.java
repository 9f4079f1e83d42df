/*
 * Shows the outcome of a fingerprint authentication as text in a dialog-style activity. onCreate
 * inflates a layout found by name at runtime, binds the result text and cancel button, and then
 * registers a receiver for broadcasts carrying the action string. Each broadcast's "type" extra
 * picks a message. For error and help types, a "code" extra is looked up in handleErrorCode or
 * handleHelpCode. The receiver lives from onCreate to onDestroy. The cancel button ends the
 * activity with AuthenticateCancelCode as its result.
 */
package com.garravo.shield;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garravo.shield.util.ShieldUtil;

public class FingerPrintDialog extends Activity {
	// Activity Request Code
	public static int ActivityRequestCode = 9500;
	/**
	 * Result code set when the user taps cancel; a caller that started this activity for a result
	 * receives it as resultCode.
	 */
	public static int AuthenticateCancelCode = 111;

	/**
	 * Senders must use exactly this action string, or the receiver registered in onCreate never
	 * sees their broadcasts.
	 */
	public static final String action = "WKnight.uicallback.action";

	private TextView mResultInfo;
	private Button cancel;

	/**
	 * Type 0 shows success and 1 shows failure. Type 2 carries an error code and 3 carries a help
	 * code. Any other type changes nothing, and a broadcast with no "type" extra counts as 1.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			int type = intent.getIntExtra("type", 1);
			switch (type) {
				case 0:
					setInfo("验证成功");
					break;
				case 1:
					setInfo("验证失败");
					break;
				// Reaching this case means a "type" extra was present, so getExtras() is not null
				// here.
				case 2: {
					// A missing code shows the cancel text.
					final int errorCode = intent.getExtras().getInt("code", FingerprintManager.FINGERPRINT_ERROR_CANCELED);
					handleErrorCode(errorCode);
					break;
				}
				case 3: {
					// A missing code shows the FINGERPRINT_ACQUIRED_GOOD message.
					final int helpCode = intent.getExtras().getInt("code", FingerprintManager.FINGERPRINT_ACQUIRED_GOOD);
					handleHelpCode(helpCode);
					break;
				}
			}
		}
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when no layout of that name exists in the app's package, so the
        // host app must ship these exact resource names.
        setContentView(ShieldUtil.getResourseIdByName(getApplicationContext(), "layout", "dialog_wk_authenticate_fpt"));
		initView();
		final IntentFilter filter = new IntentFilter(action);
		// Registered after initView so mResultInfo is already bound when the first message
		// arrives.
		registerReceiver(broadcastReceiver, filter);


    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver outlives the activity.
		unregisterReceiver(broadcastReceiver);
	}

    private void initView(){
		mResultInfo = findViewById(ShieldUtil.getResourseIdByName(getApplicationContext(), "id", "dialog_wk_authenticate_fpt_result"));
		cancel = findViewById(ShieldUtil.getResourseIdByName(getApplicationContext(), "id", "dialog_wk_authenticate_fpt_cancel"));
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// No data Intent is returned; the caller only gets the result code.
				setResult(AuthenticateCancelCode, null);
				finish();
			}} );
    }
    /**
     * Any acquisition code not listed here leaves the current message unchanged.
     */
    private void handleHelpCode(int helpCode) {
		switch (helpCode) {
			case FingerprintManager.FINGERPRINT_ACQUIRED_GOOD:
				setInfo("请重放手指");
				break;
			case FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL:
				setInfo("指纹获取不全，请对准指纹传感器");
				break;
			case FingerprintManager.FINGERPRINT_ACQUIRED_INSUFFICIENT:
				setInfo("请将手指贴紧传感器");
				break;
			case FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY:
				setInfo("指纹不干净或者受到损坏，请清洁手指或换手指");
				break;
			case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_SLOW:
				setInfo("请在传感器开始验证之前放置手指");
				break;
			case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST:
				setInfo("请等传感器验证完成再移开手指");
				break;
			default:
				break;
		}
	}

	/**
	 * Any error code not listed leaves the current message unchanged.
	 */
	private void handleErrorCode(int errCode) {

		switch (errCode) {
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				setInfo("指纹验证取消");
				break;
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
				setInfo("指纹传感器暂时不可用");
				break;
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
				setInfo("尝试次数太多，请稍后尝试");
				break;
			case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
				setInfo("空间不足");
				break;
			case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
				setInfo("指纹验证超时");
				break;
			case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
				setInfo("指纹图像不可读,请清楚传感器灰尘");
				break;
			default:
				break;
		}
    }
    private void  setInfo(String info){
		// findViewById returns null if the id lookup by name failed, so messages are then dropped
		// instead of throwing.
		if(mResultInfo != null){
			mResultInfo.setText(info);
		}
	}
}
