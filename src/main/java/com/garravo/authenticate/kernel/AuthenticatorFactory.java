/*
 * Returns the authenticator for a key algorithm by building a FingerprintAuthenticator. When the
 * algorithm, its signature or the keystore is unavailable, the constructor throws an Exception
 * whose message names the failure.
 */
package com.garravo.authenticate.kernel;

import android.app.Activity;

import com.garravo.Interface.IAuthenticator_WKnight;

/**
 * Loaded by name by BaseAuthenticateActivity and BaseAuthenticateWebWorker. A failure is an
 * exception whose message is one of the names that their handleWkException knows.
 */
public class AuthenticatorFactory {

	/**
	 * @param method the key algorithm, such as EC or RSA
	 */
	public static IAuthenticator_WKnight getInstance(Activity activity, String method) throws Exception {
		return new FingerprintAuthenticator(activity, method);
	}
}
