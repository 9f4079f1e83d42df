/*
 * Robolectric tests that drive the keyboard the way a user would. setUp places an EditText in the
 * lower part of a host screen. The helpers start the keyboard screen from the Intent that a touch
 * on the field produced, and press dispatches a down and an up at a key's position on screen, so
 * the whole touch path runs. Results are checked on the field, on the edit handler's messages, and
 * by decrypting getEnctyptText output with a private key read from test resources. idle runs
 * queued main-thread work after each step, so handler messages and layout listeners take effect
 * before the assertions.
 */
package com.garravo.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravo.security.R;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The keyboard on an EditText and the keyboard screen itself. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private Activity host;
    private LinearLayout root;
    private EditText field;
    /**
     * Copies of every touch the host's root view receives, used to check which closing touches are
     * replayed on the host.
     */
    private final List<MotionEvent> hostTouches = new ArrayList<MotionEvent>();

    /** An app that configures its fields as plain text (is_password false). */
    public static class PlainFieldActivity extends Activity {
        /**
         * Created once from the real resources, with getBoolean overridden.
         */
        private Resources plain;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            if (plain == null) {
                plain = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Reports false only for R.bool.is_password, so fields are set up as plain
                        // text; every other boolean keeps its real value.
                        return id != R.bool.is_password && super.getBoolean(id);
                    }
                };
            }
            return plain;
        }
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        View spacer = new View(host);
        // Puts the field in the lower half of the screen.
        root.addView(spacer, new LinearLayout.LayoutParams(100, host.getWindowManager().getDefaultDisplay().getHeight() * 2 / 3));
        field = new EditText(host);
        field.setHint("PIN");
        // A 600 by 100 px field. touchField touches it at y 10, and the clear icon sits at its
        // right end.
        root.addView(field, new LinearLayout.LayoutParams(600, 100));
        // Consumes every touch, so replayed touches are recorded even where no child view takes
        // them.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hostTouches.add(MotionEvent.obtain(event));
                return true;
            }
        });
        host.setContentView(root);
        // Lets layout run, so view positions and sizes exist before any test touches them.
        idle();
    }

    static void idle() {
        // Robolectric's paused main looper runs posted work only when idled. Handler messages,
        // scrolling and layout listeners all need this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the keyboard screen that the caller asked for, as the system would. */
    static WKnightKeyboardActivity openKeyboard(Intent intent) {
        assertNotNull("keyboard screen not started", intent);
        // setup runs create, start, resume and visible, so onCreate and then the global layout
        // listener run.
        ActivityController<WKnightKeyboardActivity> controller = Robolectric.buildActivity(WKnightKeyboardActivity.class, intent);
        WKnightKeyboardActivity keyboard = controller.setup().get();
        idle();
        return keyboard;
    }

    static Keyboard.Key findKey(WKnightKeyboardActivity keyboard, int code) {
        KeyboardView view = (KeyboardView) keyboard.findViewById(R.id.wkkb_keyboard_view);
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // For character keys the code is the character, so findKey(keyboard, '7') finds the 7
            // key. Returns null when the layout has no such key.
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    /** Touches a key of the keyboard screen where it stands on the screen, down then up. */
    static void press(WKnightKeyboardActivity keyboard, int code) {
        KeyboardView view = (KeyboardView) keyboard.findViewById(R.id.wkkb_keyboard_view);
        Keyboard.Key key = findKey(keyboard, code);
        if (key == null) {
            fail("no key " + code);
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Adds the view's screen position, the key's centre and the view's padding, the reverse of
        // what the activity's findKey subtracts.
        float x = at[0] + key.x + key.width / 2f + view.getPaddingLeft();
        float y = at[1] + key.y + key.height / 2f + view.getPaddingTop();
        // Dispatching at the decor view sends the touch through the whole screen, reaching the
        // KeyboardView's touch listener and, for misses, the activity's onTouchEvent.
        View screen = keyboard.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make one tap and give the sensor record two events.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void type(WKnightKeyboardActivity keyboard, String text) {
        for (char c : text.toCharArray()) {
            // Each char is its own key code. Example: "47" presses the 4 key, then the 7 key.
            press(keyboard, c);
        }
    }

    /** A touch above the keyboard panel. */
    static void touchOutside(WKnightKeyboardActivity keyboard, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // A point above the keyboard panel hits no view, so the activity's onTouchEvent closes the
        // screen.
        keyboard.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rawX, rawY, 0));
        idle();
    }

    /** Decrypts with the private key of the shipped public key (test data). */
    static String decrypt(String cipherText) throws Exception {
        InputStream in = KeyboardTest.class.getResourceAsStream("/wkkb_private_key.b64");
        // "\\A" as the delimiter makes the first token the whole stream.
        String encoded = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT))));
        // Undoes the outer layers of RsaKeys.encryptWithSalt, Base64 and then RSA. The result is
        // still Base64 of the text, plus any salt.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    static String plain(String base64) {
        // Undoes the inner Base64. Example: applied to an unsalted result, it gives back the typed
        // digits.
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    private void touchField(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Tests use a down to open the keyboard, and an up at the clear icon's x to clear the
        // field.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    private WKnightKeyboardActivity openFromField() {
        touchField(MotionEvent.ACTION_DOWN, 10);
        // Robolectric records started activities instead of running them; openKeyboard then starts
        // the recorded one.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return openKeyboard(intent);
    }

    @Test
    public void touchOpensKeyboardWithFieldSettingsScrollsAndRestores() {
        // Constructing it is enough to hook up the field; the object itself is not kept.
        new WKnightKeyboard(field);
        touchField(MotionEvent.ACTION_DOWN, 10);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WKnightKeyboardActivity.class.getName(), intent.getComponent().getClassName());
        // These defaults come from the library's resources: password mode, shuffled keys, a length
        // of 16 and the number-only type.
        assertTrue(intent.getBooleanExtra("IsPassword", false));
        assertTrue(intent.getBooleanExtra("IsRandom", false));
        assertEquals(16, intent.getIntExtra("Length", 0));
        assertEquals(0, intent.getIntExtra("KeyboardType", -1));
        assertEquals("PIN", intent.getCharSequenceExtra("Hint").toString());
        int scrolled = root.getScrollY();
        assertTrue("field in the lower half scrolls up", scrolled > 0);

        WKnightKeyboardActivity keyboard = openKeyboard(intent);
        type(keyboard, "47");
        // Password mode shows one placeholder per typed digit.
        assertEquals("**", field.getText().toString());

        // The point 5, 5 is above the panel, so the screen closes and the host scrolls back to 0.
        touchOutside(keyboard, 5, 5);
        assertTrue(keyboard.isFinishing());
        assertEquals(0, root.getScrollY());
        // Closed: a new touch opens it again.
        touchField(MotionEvent.ACTION_DOWN, 10);
        assertNotNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void plainFieldShowsTheTypedText() {
        // PlainFieldActivity makes is_password read false, so the Intent asks for a plain
        // keyboard.
        Activity app = Robolectric.buildActivity(PlainFieldActivity.class).setup().get();
        EditText name = new EditText(app);
        app.setContentView(name);
        idle();
        new WKnightKeyboard(name);
        long now = SystemClock.uptimeMillis();
        name.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("IsPassword", true));
        type(openKeyboard(intent), "47");
        // The layout holds the text as drawn, after any password transformation, so this checks
        // that the digits are visible.
        assertEquals("47", name.getLayout().getText().toString());
    }

    @Test
    public void clearIconEmptiesFieldAndBuffer() throws Exception {
        WKnightKeyboard wk = new WKnightKeyboard(field);
        WKnightKeyboardActivity keyboard = openFromField();
        type(keyboard, "59");
        // Done closes the screen; the encrypted text must hold both digits at that point.
        press(keyboard, Keyboard.KEYCODE_DONE);
        // decrypt and plain together undo RSA and both Base64 layers. Example: typed 59 comes back
        // as "59".
        assertEquals("59", plain(decrypt(wk.getEnctyptText())));
        // Index 2 of getCompoundDrawables is the drawable on the right.
        assertNotNull("the default clear icon shows", field.getCompoundDrawables()[2]);

        // The icon's centre is the field width, minus the right padding, minus half the icon's
        // width.
        float iconX = field.getWidth() - field.getPaddingRight() - field.getCompoundDrawables()[2].getIntrinsicWidth() / 2f;
        // Only an up event is sent at the icon, and it clears the field.
        touchField(MotionEvent.ACTION_UP, iconX);
        assertEquals("", field.getText().toString());
        // The buffer is emptied as well, so the encrypted text decodes to an empty string.
        assertEquals("", plain(decrypt(wk.getEnctyptText())));

        // The reopened keyboard starts empty too.
        keyboard = openKeyboard(shadowOf(host).getNextStartedActivity());
        type(keyboard, "3");
        assertEquals("*", field.getText().toString());
        assertEquals("3", plain(decrypt(wk.getEnctyptText())));
    }

    @Test
    public void passwordLivesEncryptedAndDeleteRemovesLastCharacter() throws Exception {
        WKnightKeyboard wk = new WKnightKeyboard(field);
        WKnightKeyboardActivity keyboard = openFromField();
        type(keyboard, "123");
        // Delete after 123 removes the last character from both the field and the buffer.
        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("**", field.getText().toString());

        assertEquals("12", plain(decrypt(wk.getEnctyptText())));
        // With a salt, the decrypted payload is Base64 of the text, then the | separator, then the
        // salt unchanged; the salt itself is not Base64-encoded.
        String salted = decrypt(wk.getEnctyptText("client-7"));
        assertEquals("MTI=|client-7", salted);
    }

    @Test
    public void sensorPayloadHasBatteryLocationAndKeyTouches() throws Exception {
        BatteryManager battery = (BatteryManager) host.getSystemService(Context.BATTERY_SERVICE);
        // Capacity 81 is expected in the payload as the string "81".
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 81);
        // For a location, the permission must be granted, the GPS provider enabled and a last
        // known location set.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        WKnightKeyboard wk = new WKnightKeyboard(field);
        // A single key press produces a down and an up, and recordTouch records both.
        type(openFromField(), "8");

        JSONObject sensor = new JSONObject(wk.getSensor());
        assertEquals("81", sensor.getJSONObject("battery").getString("capacity"));
        assertEquals(31.2, sensor.getJSONObject("location").getDouble("latitude"), 1e-9);
        // Two events from that single press.
        assertEquals(2, sensor.getJSONArray("touches").length());
        JSONObject down = sensor.getJSONArray("touches").getJSONObject(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getInt("type"));
        // The time is formatted text rather than milliseconds, so it contains a colon.
        assertTrue(down.getString("time").contains(":"));

        // The fix that the request brings ends it.
        shadowOf(locations).simulateLocation(fix);
        idle();
        // An empty listener list means the update request was removed once the location arrived.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** A touch on the field with a touch activity: the keyboard opens through WKnightService. */
    private WKnightKeyboardActivity openThroughService() {
        touchField(MotionEvent.ACTION_DOWN, 10);
        // With a touch activity set, the field starts WKnightService instead of the screen, so no
        // activity is pending yet.
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        Intent service = shadowOf(host).getNextStartedService();
        assertEquals(WKnightService.class.getName(), service.getComponent().getClassName());
        // startCommand makes the service start the keyboard screen, which openKeyboard then picks
        // up.
        Robolectric.buildService(WKnightService.class, service).create().startCommand(0, 1);
        return openKeyboard(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void touchActivityRouteGoesThroughServiceAndReplaysClosingTouch() {
        WKnightKeyboard wk = new WKnightKeyboard(field);
        wk.setRecvTouchEventActivity(host);
        WKnightKeyboardActivity keyboard = openThroughService();
        // Drops the touch that opened the keyboard, so only replayed touches are counted.
        hostTouches.clear();
        // Below the host's action bar, above the keyboard panel.
        touchOutside(keyboard, 30, 120);
        // The closing down is replayed on the host at the same raw point and followed by an up,
        // making a complete tap.
        assertEquals(2, hostTouches.size());
        assertEquals(MotionEvent.ACTION_DOWN, hostTouches.get(0).getAction());
        assertEquals(30f, hostTouches.get(0).getRawX(), 0.01f);
        assertEquals(120f, hostTouches.get(0).getRawY(), 0.01f);
        assertEquals(MotionEvent.ACTION_UP, hostTouches.get(1).getAction());
    }

    @Test
    public void backClosesAndDoneKeyLeavesTheAppBeneathUntouched() {
        final List<View> clicked = new ArrayList<View>();
        // A large button under the field; any tap replayed onto it would show up in clicked.
        Button beneath = new Button(host);
        beneath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.add(v);
            }
        });
        root.addView(beneath, new LinearLayout.LayoutParams(600, 600));
        idle();
        WKnightKeyboard wk = new WKnightKeyboard(field);
        wk.setRecvTouchEventActivity(host);

        WKnightKeyboardActivity keyboard = openThroughService();
        type(keyboard, "8");
        // Back down then up reaches onBackPressed.
        keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(keyboard.isFinishing());
        // Closing with Back also undoes the host's scroll.
        assertEquals(0, root.getScrollY());

        keyboard = openThroughService();
        assertTrue("scrolled up again", root.getScrollY() > 0);
        type(keyboard, "3");
        press(keyboard, Keyboard.KEYCODE_DONE);
        assertTrue(keyboard.isFinishing());
        assertEquals(0, root.getScrollY());
        // Back and done close with -1, -1, so nothing is replayed and the button receives no
        // click.
        assertEquals(0, clicked.size());
    }

    /**
     * Extras for opening the screen directly without a field: shuffled keys, the hint Amount, and
     * UseHandler so messages go to editHandler.
     */
    private static Intent screen(int type, int length) {
        Intent intent = new Intent();
        intent.putExtra("IsRandom", true);
        intent.putExtra("Hint", "Amount");
        intent.putExtra("KeyboardType", type);
        intent.putExtra("Length", length);
        intent.putExtra("UseHandler", true);
        return intent;
    }

    /**
     * Fails unless each digit 0 to 9 has exactly one key and that key is labelled with the same
     * digit, so shuffling must move labels together with codes.
     */
    private static void assertEachDigitOnce(String layout, List<Keyboard.Key> keys) {
        for (char digit = '0'; digit <= '9'; digit++) {
            int count = 0;
            for (Keyboard.Key key : keys) {
                if (key.codes[0] == digit) {
                    count++;
                    assertEquals(String.valueOf(digit), key.label.toString());
                }
            }
            assertEquals(layout + " digit " + digit, 1, count);
        }
    }

    @Test
    public void everyLayoutHoldsEachDigitOnceWhenShuffled() {
        // Indexed by ordinal: for each layout in enum order, a key that only that layout has.
        int[] extraKeys = {Keyboard.KEYCODE_DONE, '.', 'X', Keyboard.KEYCODE_MODE_CHANGE, 'q'};
        for (WKnightKeyboardActivity.KeyBoardType type : WKnightKeyboardActivity.KeyBoardType.values()) {
            // A Length of 0 means no limit.
            WKnightKeyboardActivity keyboard = openKeyboard(screen(type.getValue(), 0));
            KeyboardView view = (KeyboardView) keyboard.findViewById(R.id.wkkb_keyboard_view);
            assertEachDigitOnce(type.toString(), view.getKeyboard().getKeys());
            assertNotNull(type.toString(), findKey(keyboard, extraKeys[type.ordinal()]));
            assertEquals("Amount", ((TextView) keyboard.findViewById(R.id.wkkb_hint)).getText().toString());
        }

        // A layout with a key before the digits.
        Keyboard keyboard = new Keyboard(host, R.xml.wkkb_number);
        List<Keyboard.Key> keys = keyboard.getKeys();
        // Moves the last key to the front, so the shuffler has to handle a non-digit key before
        // the digits.
        keys.add(0, keys.remove(keys.size() - 1));
        NumberKeyShuffler.shuffleNumberKeys(keyboard);
        assertEachDigitOnce("done key first", keys);
    }

    @Test
    public void screenKeepsLengthShiftsLettersAndChangesBack() {
        final StringBuilder received = new StringBuilder();
        // Keeps only the latest message 1 text. Each message carries the whole text, so the last
        // one received is the current content.
        WKnightKeyboardActivity.setEditHandler(new android.os.Handler() {
            @Override
            public void handleMessage(android.os.Message message) {
                if (message.what == 1) {
                    received.setLength(0);
                    received.append(message.getData().getString("KeyString"));
                }
            }
        });
        WKnightKeyboardActivity keyboard = openKeyboard(screen(
                WKnightKeyboardActivity.KeyBoardType.NUMBER_WITH_CHANGE_KEYBOARD_TYPE.getValue(), 3));
        type(keyboard, "12");
        press(keyboard, Keyboard.KEYCODE_MODE_CHANGE);
        // Shift stays on, so a is typed as A. b is refused because "12A" already reaches the limit
        // of 3.
        press(keyboard, Keyboard.KEYCODE_SHIFT);
        type(keyboard, "ab");
        assertEquals("12A", received.toString());

        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("12", received.toString());
        // Back on the number side, the change key is present and the letter q is not.
        press(keyboard, Keyboard.KEYCODE_MODE_CHANGE);
        assertNotNull(findKey(keyboard, Keyboard.KEYCODE_MODE_CHANGE));
        assertEquals(null, findKey(keyboard, 'q'));
        press(keyboard, Keyboard.KEYCODE_DONE);
        // The done key closes the screen just as it does when opened from a field.
        assertTrue(keyboard.isFinishing());
    }
}
