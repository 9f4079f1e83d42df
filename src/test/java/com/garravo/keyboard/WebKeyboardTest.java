/*
 * Tests the web-page keyboard end to end under Robolectric. Each test builds a host activity
 * holding a full-size WebView and hands a keyboard URL to HandleUrlCall, as a WebViewClient would.
 * It then waits for the keyboard activity that call launches, presses keys through helpers shared
 * with KeyboardTest, and reads back the javascript: URL the page was last given. setUp must run
 * first because call relies on host, webView and web. lastClickTime is reset before each handover
 * because a second call that follows closely is swallowed.
 */
package com.garravo.keyboard;

import static com.garravo.keyboard.KeyboardTest.decrypt;
import static com.garravo.keyboard.KeyboardTest.idle;
import static com.garravo.keyboard.KeyboardTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravo.security.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The keyboard for a web page. */
@RunWith(RobolectricTestRunner.class)
public class WebKeyboardTest {
    /**
     * Prefix of every success reply. The arguments are the field id and an XML-like body with
     * text, isFinished, length and isChanged.
     */
    private static final String SUCCESS = "javascript:WKnightLS.wkKeyboard.successCallback(";
    private Activity host;
    private WebView webView;
    private WKnightWebKeyboard web;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(host);
        webView = new WebView(host);
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.setContentView(root);
        // Lets the layout pass run, so root has its real height before that height is copied into
        // the WebView.
        idle();
        // Robolectric's WebView drops the frame that the layout gives it; keep it as a device does.
        ReflectionHelpers.setField(webView, "mBottom", root.getHeight());
        web = new WKnightWebKeyboard(host);
        // The field is static and carries over between tests, so it is reset here; otherwise an
        // earlier test's call could swallow this test's first call.
        WKnightWebKeyboard.lastClickTime = 0;
    }

    /** Hands the page's URL over as a WebViewClient does, and opens the keyboard that it starts. */
    private WKnightKeyboardActivity call(String query) throws Exception {
        // Reset again so that several calls in one test, as in
        // secondFieldDoesNotCarryTheFirstFieldsState, are not swallowed as repeats.
        WKnightWebKeyboard.lastClickTime = 0;
        assertTrue(web.HandleUrlCall(webView, "http://wknightLS/wkKeyboard?" + query));
        // The keyboard starts 400 ms later, through a worker thread.
        Intent intent = null;
        // Polls up to 40 times at 50 ms, about 2 s in all, and idles the main looper each time so
        // the posted start can run. If nothing starts, intent stays null and openKeyboard receives
        // null.
        for (int i = 0; i < 40 && intent == null; i++) {
            Thread.sleep(50);
            idle();
            intent = shadowOf(host).getNextStartedActivity();
        }
        return KeyboardTest.openKeyboard(intent);
    }

    private String lastCall() {
        // The shadow records the last loadUrl, so this is the latest reply the keyboard sent to
        // the page.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String text(String call) {
        // Returns what lies between the first <text> and </text>; 6 is the length of "<text>". For
        // "<text>9</text>..." it returns "9".
        return call.substring(call.indexOf("<text>") + 6, call.indexOf("</text>"));
    }

    @Test
    public void pageKeyboardResizesAndSendsEachChangeAndTheClose() throws Exception {
        // Taken before the keyboard opens, so the shrunk height can be compared against it.
        int fullHeight = webView.getHeight();
        // pointy=400 puts the field low enough that the WebView has to scroll. The hint arrives
        // URL-encoded and is shown decoded.
        WKnightKeyboardActivity keyboard = call("id=7&keyboard=number_dot&pointy=400&scrollTop=0&hint=Pay%20now&text=9");
        assertEquals("Pay now", ((TextView) keyboard.findViewById(R.id.wkkb_hint)).getText().toString());
        int shrunk = webView.getLayoutParams().height;
        assertTrue(shrunk > 0 && shrunk < fullHeight);
        assertTrue("the input under the keyboard scrolls into view", webView.getScrollY() > 0);

        press(keyboard, '.');
        // Every keypress sends a reply at once, with isFinished NO. length counts the plain text,
        // which is 2 for "9.".
        assertEquals(SUCCESS + "'7','<text>9.</text><isFinished>NO</isFinished><length>2</length><isChanged>YES</isChanged>')", lastCall());
        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("9", text(lastCall()));
        press(keyboard, Keyboard.KEYCODE_DONE);
        assertEquals(SUCCESS + "'7','<text>9</text><isFinished>YES</isFinished><length>1</length><isChanged>YES</isChanged>')", lastCall());
        // Closing the keyboard gives the WebView back its MATCH_PARENT height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
    }

    @Test
    public void secondFieldDoesNotCarryTheFirstFieldsState() throws Exception {
        // password=true with clientno C9 makes the reply text ciphertext. decrypt shows the typed
        // digits in an encoded form, followed by a bar and the client number.
        WKnightKeyboardActivity keyboard = call("id=1&keyboard=number&password=true&clientno=C9&pointy=0&scrollTop=0");
        KeyboardTest.type(keyboard, "12");
        press(keyboard, Keyboard.KEYCODE_DONE);
        assertTrue(lastCall().contains("<isFinished>YES</isFinished><length>2</length><isChanged>YES</isChanged>"));
        assertEquals("MTI=|C9", decrypt(text(lastCall())));

        // A plain field opened after the password field must reply in plain text, which shows that
        // neither password mode nor the client number lingers.
        keyboard = call("id=2&keyboard=normal&pointy=0&scrollTop=0");
        press(keyboard, 'a');
        press(keyboard, Keyboard.KEYCODE_DONE);
        assertEquals(SUCCESS + "'2','<text>a</text><isFinished>YES</isFinished><length>1</length><isChanged>YES</isChanged>')", lastCall());

        // Unchanged, the field keeps its own text.
        keyboard = call("id=3&keyboard=number&pointy=0&scrollTop=0&text=45");
        press(keyboard, Keyboard.KEYCODE_DONE);
        // Done without edits sends a single space as the text, isChanged NO, and the length of the
        // original "45".
        assertEquals(SUCCESS + "'3','<text> </text><isFinished>YES</isFinished><length>2</length><isChanged>NO</isChanged>')", lastCall());
    }

    @Test
    public void unknownTypeFailsOtherUrlsAreLeftAndRepeatsSwallowed() throws Exception {
        // emoji is not a known type. The call is still consumed (true), but the page gets
        // failCallback with stateCode 99 and no keyboard opens.
        assertTrue(web.HandleUrlCall(webView, "http://wknightLS/wkKeyboard?id=3&keyboard=emoji&pointy=0&scrollTop=0"));
        assertTrue(lastCall().startsWith("javascript:WKnightLS.wkKeyboard.failCallback('3','<data><stateCode>99</stateCode>"));
        // false leaves the URL to the WebView; both the host and the command must match for the
        // call to be taken.
        assertFalse(web.HandleUrlCall(webView, "http://example.com/wkKeyboard?keyboard=number"));
        assertFalse(web.HandleUrlCall(webView, "http://wknightLS/other?keyboard=number"));

        WKnightWebKeyboard.lastClickTime = 0;
        assertTrue(web.HandleUrlCall(webView, "http://wknightLS/wkKeyboard?id=4&keyboard=number&pointy=0&scrollTop=0"));
        assertTrue(web.HandleUrlCall(webView, "http://wknightLS/wkKeyboard?id=5&keyboard=number&pointy=0&scrollTop=0"));
        // Waits longer than the 400 ms start delay, so the one keyboard that was started is
        // already queued.
        Thread.sleep(600);
        idle();
        assertNotNull(shadowOf(host).getNextStartedActivity());
        assertNull("the second call within a second is swallowed", shadowOf(host).getNextStartedActivity());
    }
}
