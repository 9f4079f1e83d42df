/*
 * Couples fingerprint checks with signing by keys kept in the platform keystore. The constructor
 * probes the key algorithm, the derived signature algorithm and the keystore up front, so an
 * unusable setup fails with a named Exception before any prompt is shown. authenticate passes each
 * FingerprintManager callback to the listener, and stopAuthenticate cancels the running request.
 * register, transSign and revoke sign text with the key under a label and return JSON with
 * resultCode 0 and the Base64 signature; any key or signature failure is thrown as
 * SignatureException. No crypto object goes to authenticate, so signing depends only on the keys'
 * time-limited validity after a user authentication.
 */
package com.garravo.authenticate.kernel;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.garravo.Interface.IAuthenticator_WKnight;
import com.garravo.Interface.OnAuthenticateListener;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fingerprint authentication through FingerprintManager, and signing with a key pair kept under
 * the user's label in the platform keystore (AndroidKeyStore). The key may be used only for a
 * short time after the user authenticated.
 */
class FingerprintAuthenticator implements IAuthenticator_WKnight {
	/**
	 * The same provider name is used for KeyPairGenerator and KeyStore, so keys made in register
	 * are the ones that getPrivateKey and revoke find.
	 */
	private static final String KEYSTORE = "AndroidKeyStore";
	/**
	 * The signed text is turned into bytes with this charset; the verifier must encode the text
	 * the same way or the signature will not match.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	// Seconds for which a key may sign after a fingerprint authentication
	private static final int AUTHENTICATION_VALIDITY = 30;

	/**
	 * Stays null below API 23. isValid must report VALID before authenticate is called, because
	 * authenticate uses the field directly.
	 */
	private FingerprintManager fingerprintManager = null;
	/**
	 * Replaced on each authenticate, so stopAuthenticate cancels only the most recent request.
	 */
	private CancellationSignal cancellationSignal = null;
	/**
	 * Must be set before authenticate, because every callback calls it without a null check.
	 */
	private OnAuthenticateListener listener = null;
	/**
	 * Loaded once in the constructor, then read by getPrivateKey and deleted from by revoke.
	 */
	private KeyStore keyStore;
	private String keyAlgorithm;
	/**
	 * Derived from keyAlgorithm in the constructor and used by sign for every signature.
	 */
	private String signAlgorithm;

	/**
	 * The probes run in this order: key algorithm, signature algorithm, then keystore. The first
	 * one that fails decides the exception message.
	 */
	FingerprintAuthenticator(Activity activity, String method) throws Exception {
		// FingerprintManager exists only from API 23 (M); below that the field stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager = (FingerprintManager) activity.getSystemService(Activity.FINGERPRINT_SERVICE);
		}
		keyAlgorithm = method;
		try {
			// This only checks that the keystore can generate keys for the algorithm. The
			// generator is discarded, and register makes a new one.
			KeyPairGenerator.getInstance(keyAlgorithm, KEYSTORE);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("no_key_algorithm");
		} catch (NoSuchProviderException e) {
			throw new Exception("KeyStoreException");
		}
		// EC maps to ECDSA, the JCA name for EC signatures; any other method is appended
		// unchanged. Example: method "ec" matches EC ignoring case and gives SHA256withECDSA,
		// while "RSA" gives SHA256withRSA.
		signAlgorithm = "SHA256with" + (KeyProperties.KEY_ALGORITHM_EC.equalsIgnoreCase(method) ? "ECDSA" : method);
		try {
			// This only checks that the name resolves; sign creates its own Signature on every
			// call.
			Signature.getInstance(signAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("no_sign_algorithm");
		}
		try {
			keyStore = KeyStore.getInstance(KEYSTORE);
			// AndroidKeyStore is loaded with a null parameter. Until load is called,
			// containsAlias, getKey and deleteEntry throw KeyStoreException.
			keyStore.load(null);
		} catch (CertificateException e) {
			throw new Exception("CertificateException");
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException e) {
			throw new Exception("KeyStoreException");
		}
	}

	@Override
	public int isValid() {
		// The checks run in order: platform version, hardware, then enrolled fingerprints. The
		// first one that fails decides the code returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return FINGERPRINT_AUTHENTICATE_LOW_SKD_VERSION;
		}
		if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
			return FINGERPRINT_AUTHENTICATE_NO_DEVICE;
		}
		if (!fingerprintManager.hasEnrolledFingerprints()) {
			return FINGERPRINT_AUTHENTICATE_NO_ENROLLED;
		}
		return FINGERPRINT_AUTHENTICATE_VALID;
	}

	@Override
	public void setOnAuthenticateListener(OnAuthenticateListener authenticateListener) {
		listener = authenticateListener;
	}

	@Override
	public void authenticate() {
		// A cancelled signal cannot be reused, so every request gets a new one.
		cancellationSignal = new CancellationSignal();
		// No CryptoObject is passed and the flags are 0. A success therefore only reports that a
		// fingerprint matched; it does not unlock any key directly.
		fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				listener.onAuthenticateSuccess();
			}

			@Override
			public void onAuthenticationFailed() {
				// A fingerprint that did not match; the request keeps running.
				// onAuthenticationError, in contrast, ends it.
				listener.onAuthenticateFail();
			}

			@Override
			public void onAuthenticationError(int errMsgId, CharSequence errString) {
				listener.onAuthenticateError(errMsgId);
			}

			@Override
			public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
				listener.onAuthenticateHelp(helpMsgId);
			}
		}, null);
	}

	@Override
	public void stopAuthenticate() {
		// This skips the cancel when authenticate never ran or the signal is already cancelled.
		if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
			cancellationSignal.cancel();
		}
	}

	/**
	 * Makes a key pair under keyLabel and signs transText with it.
	 */
	@Override
	public String register(String keyLabel, String transText, String tranSn, String prcCode)
			throws SignatureException, JSONException {
		KeyPair keyPair;
		try {
			// The key can only sign, only with SHA-256, and only within AUTHENTICATION_VALIDITY
			// seconds after the user authenticated. keyLabel is the keystore alias.
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyLabel, KeyProperties.PURPOSE_SIGN)
					.setDigests(KeyProperties.DIGEST_SHA256)
					.setUserAuthenticationRequired(true)
					.setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_VALIDITY);
			// RSA signing keys need their padding declared when generated, and PKCS#1 matches
			// SHA256withRSA. EC keys take no padding.
			if (KeyProperties.KEY_ALGORITHM_RSA.equalsIgnoreCase(keyAlgorithm)) {
				builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
			}
			KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlgorithm, KEYSTORE);
			generator.initialize(builder.build());
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// Every generation failure, including a spec the keystore rejects, reaches the caller
			// as SignatureException.
			throw new SignatureException(e);
		}
		JSONObject json = new JSONObject();
		// resultCode is always "0" here, because failures are thrown rather than returned as
		// codes.
		json.put("resultCode", "0");
		// getEncoded returns the X.509 SubjectPublicKeyInfo bytes. NO_WRAP keeps the Base64 on one
		// line inside the JSON string.
		json.put("publicKey", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
		// This signs right after generation, so it succeeds only if a user authentication happened
		// within the last AUTHENTICATION_VALIDITY seconds; otherwise the keystore refuses the key
		// and sign throws SignatureException.
		json.put("signature", sign(keyPair.getPrivate(), transText));
		return json.toString();
	}

	/**
	 * Signs transText with the key under keyLabel.
	 */
	@Override
	public String transSign(String keyLabel, String transText, String tranSn, String prcCode)
			throws SignatureException, JSONException {
		JSONObject json = new JSONObject();
		json.put("resultCode", "0");
		// Throws SignatureException when no key exists under keyLabel. Otherwise the JSON has the
		// same shape as from register, without publicKey.
		json.put("signature", sign(getPrivateKey(keyLabel), transText));
		return json.toString();
	}

	/**
	 * Signs transText with the key under keyLabel, then deletes the key.
	 */
	@Override
	public String revoke(String keyLabel, String transText, String tranSn, String prcCode)
			throws SignatureException, JSONException {
		// The signature comes first, so a failed signature leaves the key in place; the entry is
		// deleted only after signing succeeded.
		String result = transSign(keyLabel, transText, tranSn, prcCode);
		try {
			keyStore.deleteEntry(keyLabel);
		} catch (KeyStoreException e) {
			throw new SignatureException(e);
		}
		return result;
	}

	/**
	 * containsAlias is checked first, so an unknown label gives a SignatureException naming it
	 * instead of passing a null key to initSign.
	 */
	private PrivateKey getPrivateKey(String keyLabel) throws SignatureException {
		try {
			if (!keyStore.containsAlias(keyLabel)) {
				throw new SignatureException("no key under " + keyLabel);
			}
			// Keys in AndroidKeyStore have no password, so null is passed.
			return (PrivateKey) keyStore.getKey(keyLabel, null);
		} catch (GeneralSecurityException e) {
			throw new SignatureException(e);
		}
	}

	/**
	 * Signs the UTF-8 bytes of text with signAlgorithm and returns the signature as one-line
	 * Base64. A new Signature per call keeps calls independent of each other.
	 */
	private String sign(PrivateKey key, String text) throws SignatureException {
		try {
			Signature signature = Signature.getInstance(signAlgorithm);
			signature.initSign(key);
			signature.update(text.getBytes(UTF8));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new SignatureException(e);
		}
	}
}
