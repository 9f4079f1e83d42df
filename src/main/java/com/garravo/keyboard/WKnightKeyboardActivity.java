/*
 * Runs the keyboard screen that an app opens with Intent extras. onCreate reads the extras, picks
 * and builds the layout, and reports the starting text. onKey then edits value; in password mode
 * each character is written to the encrypted buffer at the same index before a placeholder is
 * shown. Touches on keys are also handed to the sensor helper. The static setters must be called
 * before the screen starts, because onCreate reads passwordHelper; the others are read while the
 * screen runs, and all of them stay set after it finishes.
 */
package com.garravo.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.garravo.shield.util.ShieldUtil;

/**
 * The secure keyboard screen. A KeyboardView at the bottom of a translucent screen; the starting
 * text and the text after each key or delete go to the edit handler as message 1 (KeyString), and
 * closing sends message 2 with the rawX and rawY of the touch outside that closed it, or -1 and -1 (a
 * point on no view) for the done key and Back. The edit handler and the helpers are handed over
 * through the static setters because they cannot travel in the Intent.
 */
public class WKnightKeyboardActivity extends Activity implements KeyboardView.OnKeyboardActionListener {
	// Activity Request Code
	public static int ActivityRequestCode = 9501;

	/**
	 * 密码模式下输入框显示的占位字符
	 */
	private static final char PasswordPlaceholder = '*';

	/**
	 * 键盘类型，值与资源integer keyboard_type一致
	 */
	public enum KeyBoardType {
		/**
		 * The number matches the KeyboardType extra, and the string names the xml layout resource
		 * that ShieldUtil looks up.
		 */
		NUMBER_ONLY_KEYBOARD_TYPE(0, "wkkb_number"),
		NUMBER_WITH_DOT_KEYBOARD_TYPE(1, "wkkb_number_dot"),
		NUMBER_WITH_X_KEYBOARD_TYPE(2, "wkkb_number_x"),
		/**
		 * This is the only number layout with a mode change key; that key switches between it and
		 * NORMAL_KEYBOARD_TYPE.
		 */
		NUMBER_WITH_CHANGE_KEYBOARD_TYPE(3, "wkkb_number_change"),
		NORMAL_KEYBOARD_TYPE(4, "wkkb_qwerty");

		private final int value;
		private final String layout;

		KeyBoardType(int value, String layout) {
			this.value = value;
			this.layout = layout;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Called once the keyboard is laid out, with its height in px.
	 */
	public interface OnCreateKeyboardFinishListener {
		void onCreateKeyboardFinish(int keyboardHeight);
	}

	/**
	 * These are static so a caller can hand objects over before the activity exists. Every
	 * instance shares them.
	 */
	private static Handler editHandler = null;
	private static EncryptedBuffer passwordHelper = null;
	private static PayloadBuilder sensorHelper = null;
	private static OnCreateKeyboardFinishListener finishListener = null;
	/**
	 * Set to the newest screen in onCreate; it is not reset when that screen finishes.
	 */
	private static WKnightKeyboardActivity instance = null;

	private boolean isPassword = false;
	private boolean isRandom = false;
	private boolean useHandler = false;
	private int maxLength = 0;
	// 当前文本；密码模式下为占位字符
	private StringBuilder value = new StringBuilder();

	/**
	 * Measured after layout to report the keyboard's height.
	 */
	private View keyboardPanel;
	private KeyboardView keyboardView;
	/**
	 * The layout currently shown. findKey and the shift check in onKey read it, and setKeyboard
	 * replaces it.
	 */
	private Keyboard keyboard;
	// 可切换键盘当前显示字母键盘
	private boolean showLetters = false;

	public static void setEditHandler(Handler handler) {
		editHandler = handler;
	}

	public static void setPasswordHelper(EncryptedBuffer helper) {
		passwordHelper = helper;
	}

	public static void setSensorHelper(PayloadBuilder helper) {
		sensorHelper = helper;
	}

	public static void setOnCreateKeyboardFinishListener(OnCreateKeyboardFinishListener listener) {
		finishListener = listener;
	}

	public static WKnightKeyboardActivity getInstance() {
		return instance;
	}

	/**
	 * The system status bar height in px from the platform dimen, or 0 when the platform defines
	 * none.
	 */
	public static int getStatusBarHeight() {
		Resources resources = Resources.getSystem();
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(ShieldUtil.getResourseIdByName(this, "layout", "wkkb_keyboard"));

		Intent intent = getIntent();
		// Password mode also needs a buffer. Without passwordHelper, typed characters are shown as
		// typed even when IsPassword is true.
		isPassword = intent.getBooleanExtra("IsPassword", false) && passwordHelper != null;
		isRandom = intent.getBooleanExtra("IsRandom", false);
		useHandler = intent.getBooleanExtra("UseHandler", false);
		// A missing Length extra gives 0.
		maxLength = intent.getIntExtra("Length", 0);
		String oldText = intent.getStringExtra("OldText");
		if (oldText != null) {
			value.append(oldText);
		}

		TextView hintView = findViewById(ShieldUtil.getResourseIdByName(this, "id", "wkkb_hint"));
		hintView.setText(intent.getCharSequenceExtra("Hint"));
		keyboardPanel = findViewById(ShieldUtil.getResourseIdByName(this, "id", "wkkb_keyboard_panel"));
		keyboardView = findViewById(ShieldUtil.getResourseIdByName(this, "id", "wkkb_keyboard_view"));
		// Turns off the key preview popup, so the pressed character is not shown enlarged above
		// the key.
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The key is found before KeyboardView handles the touch, so every event,
				// including move and up, is recorded against the key under the finger at that
				// moment.
				Keyboard.Key key = findKey(event);
				if (sensorHelper != null && key != null) {
					sensorHelper.recordTouch(event, key);
				}
				// The KeyboardView still handles the touch itself.
				return false;
			}
		});

		// An unknown type shows the number keyboard.
		KeyBoardType type = KeyBoardType.NUMBER_ONLY_KEYBOARD_TYPE;
		// Matched against each value in turn. Example: 3 picks NUMBER_WITH_CHANGE_KEYBOARD_TYPE,
		// while 7 matches nothing and keeps the default.
		int typeValue = intent.getIntExtra("KeyboardType", 0);
		for (KeyBoardType each : KeyBoardType.values()) {
			if (each.getValue() == typeValue) {
				type = each;
			}
		}
		// Letters are showing only when the screen opens on the full layout. With the change
		// layout, the first mode change switches to letters.
		showLetters = type == KeyBoardType.NORMAL_KEYBOARD_TYPE;
		setKeyboard(type.layout);

		// Waits for a layout pass with a non-zero height, then removes itself, so the height is
		// reported and the key is loaded only once per screen.
		keyboardPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int height = keyboardPanel.getHeight();
				if (height == 0) {
					return;
				}
				keyboardPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (finishListener != null) {
					finishListener.onCreateKeyboardFinish(height);
				}
				// The public key is reloaded every time a screen is laid out.
				ResourceUtils.loadPublicKey(getApplicationContext());
			}
		});

		// 初始值
		sendString(value.toString());
	}

	/**
	 * Builds a new Keyboard on every switch, so shift starts off again. With isRandom, the number
	 * keys are shuffled again on each switch.
	 */
	private void setKeyboard(String layout) {
		keyboard = new Keyboard(this, ShieldUtil.getResourseIdByName(this, "xml", layout));
		if (isRandom) {
			NumberKeyShuffler.shuffleNumberKeys(keyboard);
		}
		keyboardView.setKeyboard(keyboard);
	}

	/**
	 * Touch coordinates are relative to the KeyboardView; subtracting its padding gives the
	 * keyboard coordinates that Key.isInside expects. Returns the first key containing the point,
	 * or null for a point on a gap.
	 */
	private Keyboard.Key findKey(MotionEvent event) {
		int x = (int) event.getX() - keyboardView.getPaddingLeft();
		int y = (int) event.getY() - keyboardView.getPaddingTop();
		for (Keyboard.Key key : keyboard.getKeys()) {
			if (key.isInside(x, y)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * 清空当前文本及密码缓冲区
	 */
	public void clearValue() {
		// Empties the shown text and, in password mode, the buffer as well, so the two keep the
		// same length.
		value.setLength(0);
		if (isPassword) {
			passwordHelper.reset();
		}
	}

	/**
	 * A touch that no view takes lies outside the keyboard panel, and closes the keyboard.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down event closes the screen. Because close checks isFinishing, further touches
		// while finishing send nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			close(event.getRawX(), event.getRawY());
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish so that Back also sends message 2.
		close(-1, -1);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			// Delete on empty text does nothing and sends no message.
			if (value.length() > 0) {
				if (isPassword) {
					// Called before the character is deleted, with the length that still counts
					// it. Example: with three characters, 3 is passed.
					passwordHelper.removeBlock(value.length());
				}
				value.deleteCharAt(value.length() - 1);
				sendString(value.toString());
			}
			break;
		case Keyboard.KEYCODE_DONE:
			close(-1, -1);
			break;
		case Keyboard.KEYCODE_SHIFT:
			// KeyboardView.setShifted also sets the shift state on the Keyboard it shows, which
			// the default branch reads. Shift stays on until the key is pressed again.
			keyboardView.setShifted(!keyboardView.isShifted());
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			showLetters = !showLetters;
			// The number side is always the change layout, whatever type opened the screen.
			setKeyboard(showLetters ? KeyBoardType.NORMAL_KEYBOARD_TYPE.layout
					: KeyBoardType.NUMBER_WITH_CHANGE_KEYBOARD_TYPE.layout);
			break;
		default:
			// 0: no limit
			if (maxLength > 0 && value.length() >= maxLength) {
				break;
			}
			// For character keys the key code is the character itself.
			char c = (char) primaryCode;
			if (keyboard.isShifted()) {
				c = Character.toUpperCase(c);
			}
			if (isPassword) {
				// The real character lives only in the encrypted buffer.
				passwordHelper.writeBlock(value.length(), String.valueOf(c));
				// The placeholder goes to the same index the block was written to, which keeps
				// text and buffer aligned for delete.
				c = PasswordPlaceholder;
			}
			value.append(c);
			// The whole text, so that a caller that dropped the starting value stays in step.
			sendString(value.toString());
			break;
		}
	}

	private void sendString(String text) {
		Bundle data = new Bundle();
		data.putString("KeyString", text);
		sendMessage(1, data);
	}

	private void close(float rawX, float rawY) {
		// A second close while finishing would send a second message 2, so it returns here.
		if (isFinishing()) {
			return;
		}
		Bundle data = new Bundle();
		data.putFloat("rawX", rawX);
		data.putFloat("rawY", rawY);
		sendMessage(2, data);
		finish();
	}

	private void sendMessage(int what, Bundle data) {
		// Without UseHandler or a handler nothing is reported; the screen still edits and closes.
		if (!useHandler || editHandler == null) {
			return;
		}
		Message message = editHandler.obtainMessage(what);
		message.setData(data);
		editHandler.sendMessage(message);
	}

	/**
	 * The remaining listener callbacks are not used by this screen.
	 */
	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
