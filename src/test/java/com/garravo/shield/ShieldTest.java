/*
 * Tests the fingerprint shield under Robolectric, with the platform keystore installed and a
 * shadow fingerprint manager that reports hardware and one enrolled print. FingerActivity and
 * FingerWorker are minimal subclasses that only record or ignore the availability callbacks. Tests
 * start them with a transaction bundle or a URL, call startAuthenticate, then tell the shadow to
 * succeed or fail and read the JSON result, whose resultCode gives the outcome. startAuthenticate
 * must have opened FingerPrintDialog before the shadow is driven. A cancelled dialog must leave no
 * authentication pending.
 */
package com.garravo.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import com.garravo.security.R;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The fingerprint shield from an activity, from a web page and its dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShieldTest {
    /**
     * Shadow of the application's FingerprintManager; tests set hardware, enrolment and
     * authentication outcomes through it.
     */
    private ShadowFingerprintManager fingerprint;

    /** An app's fingerprint activity. */
    public static class FingerActivity extends BaseAuthenticateActivity {
        /**
         * Records, in order, which availability callbacks ran during setup, so tests can assert
         * that exactly one did.
         */
        final List<String> checks = new ArrayList<String>();

        /**
         * Empty because the tests need no views of their own.
         */
        @Override
        protected void initView() {
        }

        @Override
        protected void onFingerPrintValid() {
            checks.add("valid");
        }

        @Override
        protected void onFingerPrintNoDevice() {
            checks.add("noDevice");
        }

        @Override
        protected void onFingerPrintNoEnrolled() {
            checks.add("noEnrolled");
        }

        @Override
        protected void onLowSdkVersion() {
            checks.add("lowSdk");
        }
    }

    /** An app's web worker. */
    public static class FingerWorker extends BaseAuthenticateWebWorker {
        public FingerWorker(Activity activity) {
            super(activity);
        }

        /**
         * The handlers are empty; this worker is checked only through the page callbacks it loads
         * into the WebView.
         */
        @Override
        protected void onFingerPrintValid() {
        }

        @Override
        protected void onFingerPrintNoDevice() {
        }

        @Override
        protected void onFingerPrintNoEnrolled() {
        }

        @Override
        protected void onLowSdkVersion() {
        }
    }

    @Before
    public void setUp() {
        // The platform keystore, as a device has it.
        AndroidKeyStoreProvider.install();
        // The shadow wraps the application's own manager, so outcomes set on it reach code that
        // asks the application for this service.
        FingerprintManager manager = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        fingerprint = Shadow.extract(manager);
        // Hardware is present and one print is enrolled, so activities reach onFingerPrintValid
        // unless a test changes this.
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
    }

    private static FingerActivity start(String action, String method, String userId) {
        // The activity reads its transaction from the transBundle extra. method names the key
        // algorithm, and action chooses register, verify or revoke.
        Bundle trans = new Bundle();
        trans.putString("userId", userId);
        trans.putString("prcCode", "P01");
        // The same text that verifies() checks signatures against.
        trans.putString("dataToSign", "pay 100 to 6222");
        trans.putString("tranSn", "T0001");
        trans.putString("method", method);
        trans.putString("action", action);
        Intent intent = new Intent().putExtra("transBundle", trans);
        // setup runs create, start and resume, so the availability checks have run by the time
        // this returns.
        return Robolectric.buildActivity(FingerActivity.class, intent).setup().get();
    }

    private String authenticate(FingerActivity activity) {
        activity.startAuthenticate();
        // startAuthenticate must open FingerPrintDialog for a result; the assertion fails on any
        // other launch.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FingerPrintDialog.class.getName(), dialog.getComponent().getClassName());
        // The result is read right after success is signalled, so it must already be set when
        // authenticationSucceeds returns.
        fingerprint.authenticationSucceeds();
        return activity.getResult();
    }

    private static String code(String json) throws Exception {
        return new JSONObject(json).getString("resultCode");
    }

    private static boolean verifies(PublicKey key, String algorithm, String signature) throws Exception {
        // Checks the returned signature against the public key over the bytes of dataToSign from
        // start. A wrong key or wrong data makes verify return false.
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update("pay 100 to 6222".getBytes("UTF-8"));
        // Signatures arrive as Base64 text; the DEFAULT flag also accepts line breaks.
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    @Test
    public void registerVerifyAndRevokeSignWithTheUsersKey() throws Exception {
        FingerActivity register = start("register", "EC", "alice");
        assertEquals(Arrays.asList("valid"), register.checks);
        JSONObject registered = new JSONObject(authenticate(register));
        assertEquals("0", registered.getString("resultCode"));
        // publicKey is a Base64 X.509 SubjectPublicKeyInfo. It is rebuilt here so later signatures
        // can be checked against it.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(registered.getString("publicKey"), Base64.DEFAULT)));
        assertTrue(verifies(key, "SHA256withECDSA", registered.getString("signature")));

        // Verifying as the same user must sign with the key made at registration, so the same
        // public key accepts the new signature.
        JSONObject verified = new JSONObject(authenticate(start("verify", "EC", "alice")));
        assertEquals("0", verified.getString("resultCode"));
        assertTrue(verifies(key, "SHA256withECDSA", verified.getString("signature")));

        FingerActivity revoke = start("revoke", "EC", "alice");
        // Revoking needs a successful authentication and then reports 0.
        assertEquals("0", code(authenticate(revoke)));
        // The key is gone: signing again is code 10.
        assertEquals("10", code(revoke.transSign()));
    }

    @Test
    public void failedCancelledAndUnavailableAuthentication() throws Exception {
        FingerActivity failed = start("verify", "EC", "bob");
        failed.startAuthenticate();
        // A failed match gives resultCode 4.
        fingerprint.authenticationFails();
        assertEquals("4", code(failed.getResult()));

        FingerActivity cancelled = start("verify", "EC", "bob");
        cancelled.startAuthenticate();
        ShadowActivity.IntentForResult dialogIntent = shadowOf(cancelled).getNextStartedActivityForResult();
        // The dialog is built from the exact intent the activity launched, so it gets the same
        // extras as a real start.
        FingerPrintDialog dialog = Robolectric.buildActivity(FingerPrintDialog.class, dialogIntent.intent).setup().get();
        dialog.findViewById(R.id.dialog_wk_authenticate_fpt_cancel).performClick();
        assertEquals(FingerPrintDialog.AuthenticateCancelCode, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
        // Once the cancel code comes back, no authentication may be pending. The shadow throws
        // IllegalStateException when told to succeed with none pending, and the try expects
        // exactly that.
        shadowOf(cancelled).receiveResult(dialogIntent.intent, FingerPrintDialog.AuthenticateCancelCode, null);
        try {
            fingerprint.authenticationSucceeds();
            fail("the authentication was not stopped");
        } catch (IllegalStateException expected) {
        }

        // The unknown method NOPE gives resultCode 5 and shows an alert dialog.
        FingerActivity unknown = start("register", "NOPE", "bob");
        assertEquals("5", code(unknown.getResult()));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no enrolled print, the activity gets only onFingerPrintNoEnrolled, reports code 2
        // and finishes on its own.
        fingerprint.setHasEnrolledFingerprints(false);
        FingerActivity bare = start("register", "EC", "bob");
        assertEquals(Arrays.asList("noEnrolled"), bare.checks);
        assertEquals("2", code(bare.getResult()));
        assertTrue(bare.isFinishing());
    }

    @Test
    public void aFactoryThatCannotBeLoadedShowsADialog() throws Exception {
        // A file stands where the private dex folder goes, so the dex file cannot be made.
        File dexFolder = RuntimeEnvironment.getApplication().getDir("wknight_dex", 0);
        assertTrue(dexFolder.delete() && dexFolder.createNewFile());
        // Clearing the cached class makes this start load the factory again instead of reusing one
        // from an earlier test.
        BaseAuthenticateActivity.libProviderClazz = null;
        start("verify", "EC", "dave");
        // The alert's title is the simple name of the exception that was raised.
        assertEquals("IOException", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The worker keeps its own cache, which is cleared too. Its load then fails, and
        // handleUrlCall leaves the URL unhandled by returning false.
        BaseAuthenticateWebWorker.libProviderClazz = null;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(new FingerWorker(host).handleUrlCall(new WebView(host), "http://wknightLS/fptAuthenticate?action=verify", "EC"));
    }

    private static String unescape(String js) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < js.length(); i++) {
            if (js.startsWith("\\u", i)) {
                plain.append((char) Integer.parseInt(js.substring(i + 2, i + 6), 16));
                // Adding 5, plus the loop's own increment, skips all six characters of the escape.
                i += 5;
            } else {
                plain.append(js.charAt(i));
            }
        }
        return plain.toString();
    }

    @Test
    public void webPageGetsTheResultThroughItsCallbacks() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(host);
        FingerWorker worker = new FingerWorker(host);
        // The page's parameters are URL-encoded in the query; each call appends its own action.
        String url = "http://wknightLS/fptAuthenticate?userId=carol&prcCode=P01&dataToSign=pay%20100&tranSn=T9&action=";
        // The key algorithm is passed as a separate argument, RSA here, not read from the URL.
        assertTrue(worker.handleUrlCall(webView, url + "register", "RSA"));
        worker.startAuthenticate();
        fingerprint.authenticationSucceeds();
        String call = unescape(shadowOf(webView).getLastLoadedUrl());
        String success = "javascript:WKnightService.fptAuthenticate.successCallback('register','";
        assertTrue(call, call.startsWith(success));
        // Strips the callback prefix and the trailing "')" to leave only the JSON argument.
        JSONObject result = new JSONObject(call.substring(success.length(), call.length() - 2));
        assertEquals("0", result.getString("resultCode"));
        assertNotNull(result.getString("publicKey"));

        assertTrue(worker.handleUrlCall(webView, url + "verify", "RSA"));
        worker.startAuthenticate();
        fingerprint.authenticationFails();
        call = unescape(shadowOf(webView).getLastLoadedUrl());
        assertTrue(call, call.startsWith("javascript:WKnightService.fptAuthenticate.failCallback('verify','{\"resultCode\":\"4\""));
    }

    private static void broadcast(Activity from, Integer type, int code) {
        // Builds the broadcast the dialog listens for. A missing type extra is a separate case
        // from any type value.
        Intent intent = new Intent(FingerPrintDialog.action).putExtra("code", code);
        if (type != null) {
            intent.putExtra("type", type);
        }
        from.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogShowsTheTextOfEachBroadcast() {
        FingerPrintDialog dialog = Robolectric.buildActivity(FingerPrintDialog.class).setup().get();
        TextView info = (TextView) dialog.findViewById(R.id.dialog_wk_authenticate_fpt_result);
        // Type 2 carries a FingerprintManager error code and type 3 an acquisition code; each code
        // maps to its own text.
        broadcast(dialog, 2, FingerprintManager.FINGERPRINT_ERROR_LOCKOUT);
        assertEquals("尝试次数太多，请稍后尝试", info.getText().toString());
        broadcast(dialog, 3, FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL);
        assertEquals("指纹获取不全，请对准指纹传感器", info.getText().toString());
        // Type 0 gives the success text, and no type at all gives the failure text.
        broadcast(dialog, 0, 0);
        assertEquals("验证成功", info.getText().toString());
        broadcast(dialog, null, 0);
        assertEquals("验证失败", info.getText().toString());
        // Code 999 matches no known code, so the previous text stays.
        broadcast(dialog, 2, 999);
        assertEquals("unknown codes keep the text", "验证失败", info.getText().toString());
    }
}
