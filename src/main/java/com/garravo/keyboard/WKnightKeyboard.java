/*
 * Replaces the system soft keyboard for one EditText with a separate keyboard activity. The
 * constructor reads maximum length, keyboard type, password and random flags from integer and bool
 * resources. It then suppresses the system input method and attaches a clear icon plus focus and
 * touch listeners. Focus or touch opens WKnightKeyboardActivity, handing it keyboardHandler and
 * the helpers through static setters. That activity sends messages back: 0 inserts one character,
 * 1 replaces the whole text, 2 closes, replays a touch and undoes the layout scroll. When a touch
 * activity is set, opening goes through WKnightService, which reflectively calls
 * showWKnightKeyboardWindow2 on this instance.
 */
package com.garravo.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garravo.shield.util.ShieldUtil;

import java.lang.reflect.Method;

import org.json.JSONException;

public class WKnightKeyboard {
	private Activity activity;
	private EditText editText;
	/**
	 * Message code on which EditMsgHandler opens the keyboard.
	 */
	public static final int Msg_CallInput = 0x159;
	public boolean isnum = false;// 数字键盘标志
	public boolean isupper = false;// 大写锁定标志
	/**
	 * Set by showKeyboardActivity and cleared by message 2 or by focus loss; it stops a second
	 * launch while the keyboard is already up.
	 */
	private boolean isWindowShowing = false; // 键盘窗口显示标志
	private int inputType = 0;
	private int maxLength = 0;
	private boolean isPassword = false;
	private boolean isRandom = false;

	private WKnightKeyBoardHandler keyboardHandler = null;
	/**
	 * Created only for password fields and handed to the keyboard activity; getPasswordText reads
	 * its decrypted text back.
	 */
	private EncryptedBuffer passwordHelper = null;
	/**
	 * Handed to the keyboard activity; getSensor returns the payload it builds.
	 */
	private PayloadBuilder sensorHelper = null;
	private Drawable clearIcon = null;
	/**
	 * Set when an ACTION_UP lands on the clear icon; the next message 0 or 1 then clears the field
	 * instead of applying its key.
	 */
	private boolean clearPending = false;

	/**
	 * When non-null, opening goes through WKnightService, and message 2 replays a touch into this
	 * activity.
	 */
	private Activity touchActivity = null;
	/**
	 * No setter in this class assigns it; it is the second argument to encryptWithSalt in the
	 * no-argument getEnctyptText.
	 */
	private String defaultText = "";

	/**
	 * 窗口半屏高度
	 */
	private int halfScreenHeight;
	/**
	 * Its first child is scrolled up when the keyboard opens and scrolled back on message 2.
	 */
	private ViewGroup contentView;

	/**
	 * The resource reads sit outside the try, so a missing resource, or a view whose context chain
	 * has no Activity, throws out of the constructor. Failures inside the try are only printed,
	 * which leaves the fields after the failing step null.
	 */
	public WKnightKeyboard(EditText editText) {
		this.editText = editText;
		this.activity = getActivityFromView(editText);
		maxLength = this.activity.getResources().getInteger(ShieldUtil.getResourseIdByName(activity, "integer", "max_len"));
		inputType = this.activity.getResources()
				.getInteger(ShieldUtil.getResourseIdByName(activity, "integer", "keyboard_type"));
		isPassword = this.activity.getResources().getBoolean(ShieldUtil.getResourseIdByName(activity, "bool", "is_password"));
		isRandom = this.activity.getResources().getBoolean(ShieldUtil.getResourseIdByName(activity, "bool", "is_random"));
		try {
			keyboardHandler = new WKnightKeyBoardHandler();
			@SuppressWarnings("unused")
			EditMsgHandler editHandler = new EditMsgHandler();

			// 隐藏系统键盘
			disableSystemKeyboard();

			// 密码不显示
			if (isPassword)
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

			/*********************** 计算窗口半屏高度 ***************************/
			contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
			// Half the display height is both the threshold and the assumed keyboard height in
			// moveHeight.
			halfScreenHeight = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 2;
			/*********************** 绑定清除效果 ***************************/
			// 获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
			clearIcon = editText.getCompoundDrawables()[2];
			if (clearIcon == null) {
				clearIcon = editText.getResources().getDrawable(ShieldUtil.getResourseIdByName(activity, "drawable", "wkkb_emotionstore_progresscancelbtn"));
			}
			// setCompoundDrawables draws a drawable at its current bounds, so the bounds must be
			// set to the intrinsic size first or the icon has no size.
			clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
			Drawable[] drawables = editText.getCompoundDrawables();
			// Only the right drawable is replaced; the left, top and bottom drawables are kept.
			editText.setCompoundDrawables(drawables[0], drawables[1], clearIcon, drawables[3]);
			editText.setOnFocusChangeListener(new WKnightFocusChangeListener());
			editText.setOnTouchListener(new WKnightOnTouchListener());
			/*********************** 绑定清除效果 ***************************/
			if (isPassword) {
				passwordHelper = new EncryptedBuffer(maxLength, "");
			}
			sensorHelper = new PayloadBuilder(activity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 描述：禁用系统输入法
	 */
	private void disableSystemKeyboard() {
		if (null == editText) {
			return;
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {// 2.3及以下
			editText.setInputType(InputType.TYPE_NULL);
		} else {
			try {
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			} catch (Exception e) {
			}

			try {
				Class<EditText> cls = EditText.class;
				Method setSoftInputShownOnFocus;
				setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
				setSoftInputShownOnFocus.setAccessible(true);
				setSoftInputShownOnFocus.invoke(editText, false);
			} catch (Exception e) {
			}

			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus;
				setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(editText, false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 根据view获取当前activity类
	 */
	public Activity getActivityFromView(View view) {
		// Unwraps ContextWrapper layers through getBaseContext until an Activity is found. It
		// returns null as soon as a context is neither an Activity nor a wrapper.
		for (Context context = view.getContext();; context = ((ContextWrapper) context).getBaseContext()) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			if (!(context instanceof ContextWrapper)) {
				return null;
			}
		}
	}

	/**
	 * Resets the password buffer together with the visible text so the two stay in step.
	 */
	public void clearInput() {
		// 清除内容
		editText.setText("");
		if (isPassword && passwordHelper != null)
			passwordHelper.reset();
	}

	public String getEnctyptText() {
		// The first argument comes from the password buffer and is empty for non-password fields.
		return RsaKeys.encryptWithSalt(getPasswordText(), defaultText);
	}

	public String getEnctyptText(String realText) {
		return RsaKeys.encryptWithSalt(getPasswordText(), realText);
	}

	/**
	 * Returns null when building the payload throws JSONException; only that exception is caught.
	 */
	public String getSensor() {
		try {
			return sensorHelper.buildPayload();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private String getPasswordText() {
		if (isPassword && passwordHelper != null) {
			return passwordHelper.getDecryptedText();
		}

		return "";
	}

	/**
	 * With a touch activity, this instance is registered and alreadyRegister is cleared so the
	 * service picks getKeyboard. The session key names the method the service invokes
	 * reflectively, so renaming showWKnightKeyboardWindow2 breaks this path.
	 */
	public void showWKnightKeyboardWindow() {
		try {
			if (touchActivity != null) {
				KeyboardRegistry.alreadyRegister = false;
				KeyboardRegistry.setKeyboard(this);
				KeyboardRegistry.setSessionKey("showWKnightKeyboardWindow2");

				Intent i = new Intent(touchActivity, WKnightService.class);
				touchActivity.startService(i);

				return;
			}

			showKeyboardActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must stay a public no-argument method, because WKnightService finds it with getMethod by
	 * name.
	 */
	public void showWKnightKeyboardWindow2() {
		showKeyboardActivity();
	}

	private void showKeyboardActivity() {
		// The flag is set before the launch, so touch and focus events arriving meanwhile do not
		// start a second keyboard activity.
		if (isWindowShowing) {
			return;
		}

		isWindowShowing = true;
		try {
			editText.setCursorVisible(true);
			editText.setFocusable(true);
			editText.requestFocus();
			// 延迟跳转
			Thread.sleep(100);
			WKnightKeyboardActivity.setEditHandler(keyboardHandler);
			if (isPassword) {
				WKnightKeyboardActivity.setPasswordHelper(passwordHelper);
			}
			WKnightKeyboardActivity.setSensorHelper(sensorHelper);
			// The Intent carries only plain values; the handler and helper objects were handed
			// over by the static setters above.
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("IsPassword", isPassword);
			intent.putExtra("IsRandom", isRandom);
			intent.putExtra("Hint", editText.getHint());
			intent.putExtra("KeyboardType", inputType);
			intent.putExtra("Length", maxLength);
			intent.putExtra("OldText", editText.getText().toString());
			intent.putExtra("UseHandler", true);
			intent.setClass(activity, WKnightKeyboardActivity.class);
			activity.startActivityForResult(intent, WKnightKeyboardActivity.ActivityRequestCode);

			// 以下为滚动布局
			int moveHeight = 0;
			int offset = moveHeight(editText, contentView);
			if (offset > 0) {
				moveHeight = offset;
				contentView.getChildAt(0).scrollBy(0, moveHeight);
			}
			int id = ShieldUtil.getResourseIdByName(activity, "id", "keyboard_view_move_height");
			// The scroll amount is stored on the EditText under a resource id so message 2 can
			// undo exactly that much; 0 is stored when nothing moved.
			editText.setTag(id, moveHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 计算键盘弹出时布局需要移动的高度
	 * 
	 * @param editText
	 *            输入框
	 * @param parentView
	 *            最外层的父类layout或scroolview
	 */
	private int moveHeight(View editText, ViewGroup parentView) {
		// 获取当前的可见显示区域
		Rect rect = new Rect();
		parentView.getWindowVisibleDisplayFrame(rect);
		// 获取输入框当前布局的绝对位置
		int[] location = new int[2];
		editText.getLocationOnScreen(location);
		int y = location[1];
		// 输入框位于半屏以下时，Y加上半屏高度后超出可见区域底部的部分即为需要移动的高度
		int realYAdd = y + halfScreenHeight;
		if (y - halfScreenHeight >= 0) {
			int realMove = realYAdd - rect.bottom;
			if (realMove > 0)
				return realMove;
		}
		// 不需要移动
		return 0;
	}

	public void setRecvTouchEventActivity(Activity touchActivity) {
		this.touchActivity = touchActivity;
	}

	/**
	 * The no-argument constructor binds to the constructing thread's Looper. Only Msg_CallInput
	 * triggers an action.
	 */
	class EditMsgHandler extends Handler {
		public EditMsgHandler() {
		}

		/**
		 * Use the provided {@link Looper} instead of the default one.
		 * 
		 * @param looper
		 *            The looper, must not be null.
		 */
		public EditMsgHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message message) {
			switch (message.what) {
			case Msg_CallInput:
				showWKnightKeyboardWindow();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Receives the keyboard activity's messages on the Looper of the thread that built this
	 * WKnightKeyboard.
	 */
	class WKnightKeyBoardHandler extends Handler {
		public WKnightKeyBoardHandler() {
		}

		/**
		 * Use the provided {@link Looper} instead of the default one.
		 * 
		 * @param looper
		 *            The looper, must not be null.
		 */
		public WKnightKeyBoardHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message message) {
			switch (message.what) {
			// 插入单个字符
			case 0:
				if (editText != null) {
					editText.requestFocus();
					if (!clearPending) {// 非清除内容
						Bundle bundle = message.getData();
						// KeyCode is cast to a char, so 65 inserts "A" at the selection start.
						int i = bundle.getInt("KeyCode");

						editText.getText().insert(editText.getSelectionStart(), Character.toString((char) i));
					} else {// 清除内容
						// While a clear is pending, the key is dropped: the keyboard activity's
						// value and the field are both emptied, and the flag is reset.
						WKnightKeyboardActivity.getInstance().clearValue();
						editText.setText("");
						clearPending = false;
					}
				}
				break;
			case 1:
				if (editText != null) {
					editText.requestFocus();
					if (!clearPending) {// 非清除内容
						Bundle bundle = message.getData();
						String str = bundle.getString("KeyString");
						// Replaces the whole text, then moves the cursor to the end.
						editText.setText(str);
						CharSequence text = editText.getText();
						if (text instanceof Spannable) {
							Spannable spannable = (Spannable) text;
							Selection.setSelection(spannable, text.length());
						}
					} else {// 清除内容
						WKnightKeyboardActivity.getInstance().clearValue();
						editText.setText("");
						clearPending = false;
					}

				}
				break;
			case 2: {
				// Clearing the flag first lets the next focus or touch open the keyboard again.
				isWindowShowing = false;
				if (touchActivity != null) {
					Bundle bundle = message.getData();
					float rawX = bundle.getFloat("rawX");
					float rawY = bundle.getFloat("rawY");
					// A synthetic down and up pair at the reported raw coordinates, with meta
					// state 0, is dispatched into touchActivity.
					MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
							rawX, rawY, 0);
					touchActivity.dispatchTouchEvent(down);
					MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rawX,
							rawY, 0);
					touchActivity.dispatchTouchEvent(up);
				}

				// 恢复布局
				int id = ShieldUtil.getResourseIdByName(activity, "id", "keyboard_view_move_height");
				int scrollMoveHeight = 0;
				Object object = editText.getTag(id);
				if (object != null) {
					scrollMoveHeight = (Integer) object;
				}
				if (scrollMoveHeight > 0) {
					contentView.getChildAt(0).scrollBy(0, -1 * scrollMoveHeight);
					// Resetting the tag to 0 keeps a second close message from scrolling back
					// twice.
					editText.setTag(id, 0);
				}
				break;
			}
			}
		}
	}

	/**
	 * EditText焦点变化监听
	 */
	private class WKnightFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// 此处为得到焦点时的处理内容
				try {
					InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					IBinder token = editText.getWindowToken();
					if (token != null)
						imm.hideSoftInputFromWindow(token, 0);
				} catch (Exception e) {
					// 隐藏系统键盘，也不需要处理任何异常
				}

				editText.setSelection(editText.length());
				CharSequence text = editText.getText();
				if (text instanceof Spannable) {
					Spannable spannable = (Spannable) text;
					Selection.setSelection(spannable, text.length());

				}
				if (!isWindowShowing) {
					showWKnightKeyboardWindow();
				}
			} else {
				// 此处为失去焦点时的处理内容
				isWindowShowing = false;
			}
		}
	}

	/**
	 * 可清除内容EditText实现
	 */
	private class WKnightOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (editText.getCompoundDrawables()[2] != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					// The hit strip is the icon's width left of the right padding. Example: width
					// 600, padding 20 and icon 48 give 532 < x < 580. Each ACTION_UP recomputes
					// the flag, so a tap elsewhere cancels a pending clear.
					clearPending = event.getX() > editText.getWidth() - editText.getPaddingRight() - clearIcon.getIntrinsicWidth()
							&& event.getX() < editText.getWidth() - editText.getPaddingRight();

					if (clearPending) {
						clearInput();
					}
				}
			}

			editText.setSelection(editText.length());
			CharSequence text = editText.getText();
			if (text instanceof Spannable) {
				Spannable spannable = (Spannable) text;
				Selection.setSelection(spannable, text.length());
			}
			if (!isWindowShowing) {
				showWKnightKeyboardWindow();
			}
			return false;
		}
	}
}
