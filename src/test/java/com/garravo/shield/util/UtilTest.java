/*
 * Tests the shield's static helpers one at a time under Robolectric. They cover URL parameter
 * parsing and the check for the wknightLS host and its command, and clearing WebView cookies. They
 * also cover reflection by class and member name on the local Target class, resource lookup by
 * name, copying a payload from assets with a content check, and the native library call. The tests
 * share no state apart from Target's static label and the application's files and cookies.
 */
package com.garravo.shield.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import com.garravo.security.R;

import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebViewFunc, RefInvoke, ShieldUtil and JniUtil. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void urlParametersAndTheServiceCommand() {
        // hint=a=b splits only at the first '=', empty= yields "", and bare has no '=' so it is
        // dropped.
        String url = "http://wknightLS/pay/wkKeyboard?id=1&hint=a=b&empty=&bare";
        Hashtable<String, String> parameters = WebViewFunc.GetUrlParms(url);
        assertEquals("a=b", parameters.get("hint"));
        assertEquals("", parameters.get("empty"));
        assertFalse(parameters.containsKey("bare"));
        assertEquals("1", WebViewFunc.GetUrlParmValue(url, "id"));
        assertEquals("http://wknightLS/pay/wkKeyboard", WebViewFunc.GetUrlNoParms(url));
        // With no query at all the result is empty, not the URL itself.
        assertEquals("", WebViewFunc.GetUrlNoParms("http://a/b"));
        assertEquals("http://a/b?x=1", WebViewFunc.GetUrlDeleteKey("http://a/b?x=1&y=2", "y"));
        // Deleting a key that is absent leaves the URL unchanged.
        assertEquals("http://a/b?x=1", WebViewFunc.GetUrlDeleteKey("http://a/b?x=1", "z"));

        // The host check ignores case.
        assertTrue(WebViewFunc.iswknightLSFunc("HTTP://WKNIGHTLS/x"));
        // The command is the last path segment after the host. It is the page name for a page URL
        // and null for any other host.
        assertEquals("wkKeyboard", WebViewFunc.GetwknightLSKeyCMD(url));
        assertEquals("shot.html", WebViewFunc.GetwknightLSKeyCMD("http://wknightLS/shot.html"));
        assertNull(WebViewFunc.GetwknightLSKeyCMD("http://other/wkKeyboard"));
    }

    @Test
    public void clearWebViewRemovesCookies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cookie is set directly on the shared manager, so ClearWebView must clear it there.
        CookieManager.getInstance().setCookie("http://bank.example", "session=1");
        WebViewFunc.ClearWebView(activity);
        assertNull(CookieManager.getInstance().getCookie("http://bank.example"));
    }

    public static class Target {
        /**
         * The field is private, so RefInvoke must get past access checks to read and write it.
         */
        private static String label = "start";
        private int count = 1;

        public static int twice(int value) {
            return value * 2;
        }

        public String greet(String name) {
            return "hi " + name + count;
        }
    }

    @Test
    public void refInvokeReachesMethodsAndFieldsByName() {
        String name = Target.class.getName();
        Target target = new Target();
        assertEquals(8, RefInvoke.invokeStaticMethod(name, "twice", new Class[] {int.class}, new Object[] {4}));
        // Sets a private instance field; greet then shows the new count, giving "hi ann5".
        RefInvoke.setFieldOjbect(name, "count", target, 5);
        assertEquals(5, RefInvoke.getFieldOjbect(name, target, "count"));
        assertEquals("hi ann5", RefInvoke.invokeMethod(name, "greet", target, new Class[] {String.class}, new Object[] {"ann"}));
        RefInvoke.setStaticOjbect(name, "label", "set");
        assertEquals("set", RefInvoke.getStaticFieldOjbect(name, "label"));
        // A missing method yields null rather than an exception.
        assertNull(RefInvoke.invokeStaticMethod(name, "missing", new Class[0], new Object[0]));
    }

    @Test
    public void resourceIdsAndPayloadCopiedFromAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.layout.dialog_wk_authenticate_fpt, ShieldUtil.getResourseIdByName(context, "layout", "dialog_wk_authenticate_fpt"));
        // An unknown name gives 0, which is what getIdentifier returns when nothing matches.
        assertEquals(0, ShieldUtil.getResourseIdByName(context, "layout", "missing"));

        String path = context.getFilesDir() + "/payload/payload.dex";
        // Before the copy the file is absent, so the check fails.
        assertFalse(ShieldUtil.checkPayloadDexFile(context, "payload.dex", path));
        ShieldUtil.copyFromAssetsToPayload(context, "payload.dex", path);
        assertTrue(ShieldUtil.checkPayloadDexFile(context, "payload.dex", path));

        FileOutputStream out = new FileOutputStream(path);
        // Overwriting the file with other content makes the check fail, which shows it compares
        // content and not mere existence.
        out.write("a different payload of more than 32 bytes".getBytes("UTF-8"));
        out.close();
        assertFalse(ShieldUtil.checkPayloadDexFile(context, "payload.dex", path));
    }

    @Test
    public void nativeLibraryTakesThePackageName() {
        // Loads libWKnightShield from jni.libpath; a missing library or symbol throws.
        JniUtil.setPackageName(RuntimeEnvironment.getApplication().getPackageName());
    }
}
