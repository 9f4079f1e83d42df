/*
 * Callbacks through which an authenticator reports success, failure, and errors or help by message
 * id.
 */
package com.garravo.Interface;

public interface OnAuthenticateListener {
	void onAuthenticateSuccess();

	void onAuthenticateFail();

	void onAuthenticateError(int errMsgId);

	void onAuthenticateHelp(int helpMsgId);
}
