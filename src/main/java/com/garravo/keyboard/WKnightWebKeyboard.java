package com.garravo.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.garravo.shield.util.WebViewFunc;

import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Connects a web view page to the keyboard activity: parses keyboard URL calls,
 * starts the keyboard and sends the entered text back through JavaScript callbacks.
 */
public class WKnightWebKeyboard {

    /** Log tag. */
    private static String logTag = "WKnightKeyboardFunc";

    /** Call the keyboard command. */
    public static final String CMD_URLCall = "wkKeyboard";

    /** Request code used to start the keyboard activity. */
    public static final int CallActivityCode = 9502;

    /** Set encrypted. */
    private boolean passwordMode = false;

    /** Keyboard type value passed to the keyboard activity. */
    private int keyboardType = 0;

    /** Keyboard interface activity. */
    Activity activity = null;

    /** Web view interface. */
    WebView webView = null;

    /** Callback id sent back to the page. */
    private String callbackId = "";

    /** Scroll offset. */
    int scrollOffset = 0;

    /** Monitor keyboard output message in the main thread. */
    final Handler mainHandler = new Handler();

    /** Listen to the key press information, splicing text and send text to the webview. */
    KeyInputHandler keyHandler = null;

    /** Set the keyboard created listeners. */
    WKnightKeyboardActivity.OnCreateKeyboardFinishListener finishListener = null;

    /** Pixel y position of the calling input inside the web content. */
    int inputYPx = 0;

    /** Whether the first key event after the keyboard starts is still to be dropped. */
    private boolean dropNextInput = true;

    /** Hint shown on the keyboard. */
    private String hint = "";

    /** Input boxes specified length. */
    private int maxLength = 0;

    /** Input boxes included on a text. */
    private String oldText = "";

    /** The contents are changed. */
    private String isChanged = "NO";

    /** Input boxes entered the contents of text. */
    private String inputText = "";

    /** Client number. */
    private String clientNo = "";

    /** Web view interface height. */
    int webViewHeight = 0;

    /**
     * Registers the keyboard listeners and starts the keyboard activity.
     */
    Handler messageHandler = new Handler() {
        // Runs on the looper of the thread that built this object, after the 400 ms delay in
        // HandleUrlCall. The finish listener and the edit handler are registered before the
        // activity starts, so both are in place when the keyboard comes up.
        public final void handleMessage(Message message) {

            // Resize and scroll the web view once the keyboard has been created
            finishListener = new WKnightKeyboardActivity.OnCreateKeyboardFinishListener() {
                public final void onCreateKeyboardFinish(int keyboardHeightPx) {

                    webViewHeight = webView.getHeight();
                    // The web view shrinks by the keyboard height, e.g. 1600 - 600 = 1000 px.
                    int webviewHeightPx = webViewHeight - keyboardHeightPx;

                    // Set the height of the keyboard so that the webview does not appear when covered with keyboard
                    LinearLayout.LayoutParams param
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, webviewHeightPx);
                    webView.setLayoutParams(param);

                    // This is how far the keyboard overlaps the input: the keyboard height minus
                    // the space left under the input. Example: view height 1600, keyboard 600,
                    // input at 1300 with scrollY 200. The input sits 1100 px down, leaving 500 px,
                    // so the offset is 100.
                    scrollOffset = keyboardHeightPx - (
                        webViewHeight - (inputYPx - webView.getScrollY())
                    );
                    // Zero or less means the input stays visible, so there is no scroll.
                    if (scrollOffset > 0) {
                        // scrollTo takes an absolute position, so the current scroll is added: 100
                        // + 200 = 300.
                        scrollOffset = scrollOffset + webView.getScrollY();
                        // Posted rather than called directly, so the scroll runs after this
                        // callback has returned.
                        mainHandler.post(scrollRunnable);
                    }

                    // Load the key
                    ResourceUtils.loadPublicKey(activity.getApplicationContext());
                }
            };
            // This is a static registration. A later call replaces it, and case 2 of
            // KeyInputHandler clears it.
            WKnightKeyboardActivity.setOnCreateKeyboardFinishListener(finishListener);

            // Receive keystrokes and keyboard close events from the keyboard activity.
            keyHandler = new KeyInputHandler();
            WKnightKeyboardActivity.setEditHandler(keyHandler);
            // Reads hint, keyboardType, maxLength and oldText, so those fields must be set before
            // this message is sent.
            callKeyBoardActivity();

            super.handleMessage(message);
        }
    };

    /** For matching the keyboard out of the continuous event of interception. */
    public static long lastClickTime = 0;

    /**
     * Scroll to the specified height of the web view interface.
     */
    Runnable scrollRunnable = new Runnable() {
        public final void run() {
            webView.scrollTo(0, scrollOffset);
        };
    };

    /**
     * Constructor - The set of components the main interface of the class.
     * @param activity Main interface activity.
     */
    public WKnightWebKeyboard(Activity activity) {
    	// The Handler fields use the no-argument constructor, which binds them to the constructing
    	// thread's looper. Build this object on the UI thread; Handler() throws on a thread
    	// without a looper.
    	this.activity = activity;
    }

    /**
     * Start keyboard.
     */
    public void callKeyBoardActivity() {
        Intent intent = new Intent();

        intent.putExtra("IsPassword", false);
        intent.putExtra("Hint", hint);
        intent.putExtra("KeyboardType", keyboardType);
        intent.putExtra("Length", maxLength);
        intent.putExtra("OldText", oldText);
        intent.putExtra("UseHandler", true);

        intent.setClass(activity, WKnightKeyboardActivity.class);
        // The caller's onActivityResult receives the result under CallActivityCode.
        activity.startActivityForResult(intent, CallActivityCode);
    }

    /**
     * Parse URL, call keyboard processing.
     * @param webView web view interface.
     * @param url url.
     * @return if the query URL keyboard, return true, otherwise return false.
     */
    public boolean HandleUrlCall(WebView webView, String url) {
        
        // A null URL is left to the web view.
        if (null == url) return false;

        // Check the incoming URL is a service URL
        if (!WebViewFunc.iswknightLSFunc(url)) return false;

        // Stored before the service name is checked, so any service URL replaces the web view that
        // callbacks go to.
        this.webView = webView;

        String service = WebViewFunc.GetwknightLSKeyCMD(url);

        // Check the request for the keyboard service
        if (!service.equalsIgnoreCase(CMD_URLCall)) return false;
        
        // Intercept the continuous action, 1000 milliseconds to match the keyboard action
        long curClickTime = System.currentTimeMillis();
        // Calls within 0 to 1000 ms of the previous one are swallowed. lastClickTime is static, so
        // all instances share the window. It is updated even for swallowed calls, so a steady
        // burst keeps being dropped. A negative gap is not filtered.
        boolean filterAction = ((curClickTime - lastClickTime) <= 1000) && (curClickTime - lastClickTime) >= 0;
        lastClickTime = curClickTime;
        if (filterAction) {
            // Returning true still tells the web view the URL was handled.
            return true;
        }

        // Drop the first key event after the keyboard starts
        dropNextInput = true;

        // Parse the incoming parameters
        Hashtable<String, String> parameters = WebViewFunc.GetUrlParms(url);

        // Id
        callbackId = parameters.get("id");
        
        // Encryption
        String encrypt = parameters.get("password");
        passwordMode = encrypt != null && encrypt.equalsIgnoreCase("true");

        // A new field starts unchanged
        isChanged = "NO";

        // Keyboard type
        String keyboard = parameters.get("keyboard");
        // 键盘弹出坐标y没转换前
        String pointy = parameters.get("pointy");
        // webview滚动条的scrollTop
        String scrollTop = parameters.get("scrollTop");
        // 计算出的键盘顶边距离手机屏幕顶边的y像素
        int keyPointy = Integer.parseInt(pointy);
        // pointy and scrollTop are required. parseInt throws NumberFormatException on a missing or
        // non-numeric value, and it leaves this method uncaught.
        int webScrollTop = Integer.parseInt(scrollTop);
        float webScale = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        float inputY =  keyPointy + webScrollTop;
        // Converts CSS pixels to device pixels, rounded. Example: pointy 300, scrollTop 100 and
        // density 2.0 give 400 * 2 + 0.5 = 800.
        inputYPx = (int)(inputY * webScale + 0.5f);
        clientNo = parameters.get("clientno");

        // A missing or unknown keyboard value ends in a fail callback with state code 99. The
        // keyboard is not started and the URL still counts as handled.
        if (keyboard != null && "number".equalsIgnoreCase(keyboard)) {
            // Digital keyboard
            keyboardType = WKnightKeyboardActivity.KeyBoardType.NUMBER_ONLY_KEYBOARD_TYPE.getValue();
        }else if (keyboard != null && "number_dot".equalsIgnoreCase(keyboard)) {
            // With the point of digital keypad
            keyboardType = WKnightKeyboardActivity.KeyBoardType.NUMBER_WITH_DOT_KEYBOARD_TYPE.getValue();
        } else if (keyboard != null && "number_x".equalsIgnoreCase(keyboard)) {
            // Included X digital keyboard
            keyboardType = WKnightKeyboardActivity.KeyBoardType.NUMBER_WITH_X_KEYBOARD_TYPE.getValue();
        } else if (keyboard != null && "number_change".equalsIgnoreCase(keyboard)) {
            // Include switch keys to the number keyboard
            keyboardType = WKnightKeyboardActivity.KeyBoardType.NUMBER_WITH_CHANGE_KEYBOARD_TYPE.getValue();
        } else if (keyboard != null && "normal".equalsIgnoreCase(keyboard)) {
            // Full keyboard
            keyboardType = WKnightKeyboardActivity.KeyBoardType.NORMAL_KEYBOARD_TYPE.getValue();
        } else {
            // Unable to recognize the keyboard type
            String data = "<data>"
                          + "<stateCode>" + "99" + "</stateCode>"
                          + "<description>" + "不支持的键盘类型。("
                                            + keyboard + ")" + "</description>"
                          + "</data>";
            // A missing id reaches the page as the text null.
            sendCallback(false, callbackId, data);
            return true;
        }
         
        // Hint
        String hint = parameters.get("hint");
        if (TextUtils.isEmpty(hint)) {
            hint = "";
        } else {
            // The one-argument decode uses the platform default charset and turns '+' into a
            // space.
            hint = URLDecoder.decode(hint);
        }

        // Maximum number of input text boxes
        int length;
        String lengthString = parameters.get("length");
        try {
            // A missing or non-numeric length becomes 0.
            length = Integer.parseInt(lengthString);
        } catch (Exception e) {
            length = 0;
        }

        // Input boxes text already contain the text
        String oldText = parameters.get("text");
        // Unlike hint, the text value is used without URL decoding.
        if (TextUtils.isEmpty(oldText)) {
            oldText = "";
        }
        
        // Set the properties
        this.hint = hint;
        // Set before the delayed message, so callKeyBoardActivity sees the values of this call.
        this.maxLength = length;
        this.oldText = oldText;
        this.inputText = oldText;

        /*
         * Call keyboard
         * 线程的启动和View的显示并不是严格的时间次序，因此线段启动时有可能view还未创建完毕，导致线程执行无法影响此view
         * 因此，加一个简单的计算器，线程启动先休息 400毫秒 再去影响View
         */
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Waits on a worker thread so that messageHandler runs only after the view has
                    // had time to be created. If interrupted, no message is sent and the keyboard
                    // does not open.
                    Thread.sleep(400);
                    messageHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return true;
    }

    /**
     * Direct return value to send web view interface.
     * @param success success or faild.
     * @param id Callback id.
     * @param param Return parameters, failed gives the failure reason.
     */
    private void sendCallback(boolean success, String id, String param) {
          // The id and payload go into single-quoted JavaScript string arguments after escaping.
          // Without a stored web view nothing is sent, and any exception is only logged.
          String jsResult = "";
          try {
              if(success) {
                  jsResult = "javascript:WKnightLS.wkKeyboard.successCallback('"
                		     + escapeJs(id) + "','" + escapeJs(param) + "')";
                  Log.v(logTag, "JsResult" + jsResult);
                  if (null != webView)
                     webView.loadUrl(jsResult);
              }
              else
              {
                  jsResult = "javascript:WKnightLS.wkKeyboard.failCallback('"
                		     + escapeJs(id) + "','" + escapeJs(param) + "')";
                  if (null != webView)
                     webView.loadUrl(jsResult);
              }
          }
          catch(Exception e) {
              Log.v(logTag, "sendResult Exception:" + e.getMessage());
          }
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string.
     * @param value value to escape.
     * @return escaped value, or null for null.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled. Example: it's becomes it\'s. U+2028 and U+2029 end a line in older
        // JavaScript engines, so they are escaped too.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Handle keyboard input letters inside the main thread loop.
     *
     */
    final class KeyInputHandler extends Handler {
        public KeyInputHandler() {
            super();
        }
        
        public KeyInputHandler(Looper looper) {
            super(looper);
        }

        /**
         * what 0 appends one key code, 1 replaces the whole text, and 2 means the keyboard closed.
         */
        public final void handleMessage(Message message) {
            switch (message.what) {
                // Single input letters or numbers press the action of the
                case 0: {
                    // Get the keys code.
                    Bundle bundle = message.getData();
                    int keyCode = bundle.getInt("KeyCode");

                    // After the initial start of the keyboard, directly release the keys captured.
                    if (dropNextInput) {
                        // Drops only the first key event after each HandleUrlCall, which sets the
                        // flag again.
                        dropNextInput = false;
                        return;
                    }

                    // The contents have been alter.
                    isChanged = "YES";

                    // Handle the letter and splicing into text.
                    String code = Character.toString((char)keyCode);
                    // The key code is narrowed to one UTF-16 char, so codes above 0xFFFF lose
                    // their high bits.
                    inputText += code;

                    // Use the public key for data encryption
                    String inputData = "";

                    // In password mode only the encrypted text is sent, and a non-empty clientNo
                    // selects the salted call. The length field still counts the plain text. If
                    // encryption returns null or empty, an empty payload is still sent.
                    if (passwordMode) {
	                    String binaryData = "";
	                    if (!"".equals(clientNo) && null != clientNo) {
	                        binaryData = RsaKeys.encryptWithSalt(inputText, clientNo);
	                    } else {
	                        binaryData = RsaKeys.encryptPayload(inputText);
	                    }
	                    
	                    if (binaryData != null && !"".equals(binaryData)) {
		                    inputData = "<text>" + binaryData + "</text>" 
		                              + "<isFinished>" + "NO" + "</isFinished>"
		                              + "<length>" + Integer.toString(inputText.length()) + "</length>" 
	                                  + "<isChanged>" + isChanged + "</isChanged>";
	                    }
                    }
                    else
                    {
                        if (inputText != null && !"".equals(inputText)) {
                            inputData = "<text>" + TextUtils.htmlEncode(inputText) + "</text>"
                                + "<isFinished>" + "NO" + "</isFinished>"
                                + "<length>" + Integer.toString(inputText.length()) + "</length>"
                                + "<isChanged>" + isChanged + "</isChanged>";
                        }
                    }

                    // Send data to the webView interface.
                    sendCallback(true, callbackId, inputData);

                    break;
                }

                // String in the input situation.
                case 1: {
                    // Get text.
                    Bundle bundle = message.getData();
                    String keyString = bundle.getString("KeyString");

                    // After the initial start of the keyboard, directly release the characters string captured.
                    if (dropNextInput) {
                        dropNextInput = false;
                        return;
                    }

                    // The contents have been alter.
                    isChanged = "YES";

                    // Replace the text with the received string.
                    inputText = keyString;

                    // Use the public key for data encryption.
                    String inputData = "";
                    if (passwordMode) {
                        String binaryData = "";
                        if (!"".equals(clientNo) && null != clientNo) {
                            binaryData = RsaKeys.encryptWithSalt(inputText, clientNo);
                        } else {
                            binaryData = RsaKeys.encryptPayload(inputText);
                        }
                        
                        if (binaryData != null && !"".equals(binaryData)) {
	                        inputData = "<text>" + binaryData + "</text>" 
	                                  + "<isFinished>" + "NO" + "</isFinished>"
	                                  + "<length>" + Integer.toString(inputText.length()) + "</length>" 
	                                  + "<isChanged>" + isChanged + "</isChanged>";
                        }
                    }
                    else
                    {
                        if (inputText != null && !"".equals(inputText)) {
                            inputData = "<text>" + TextUtils.htmlEncode(inputText) + "</text>" 
                                + "<isFinished>" + "NO" + "</isFinished>"
                                + "<length>" + Integer.toString(inputText.length()) + "</length>" 
                                + "<isChanged>" + isChanged + "</isChanged>";
                        }
                    }

                    // Send data to the webView interface.
                    sendCallback(true, callbackId, inputData);

                    break;
                }
                
                // Release the keyboard.
                case 2: {                    
                	
                	// Make the web view interface on full release.
                    LinearLayout.LayoutParams param
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                    // Gives the web view its full height back, undoing the shrink from
                    // onCreateKeyboardFinish.
                    webView.setLayoutParams(param);
                	
                    // Send data to the webView interface.
                    String inputData = "";

                    // If no change, return to the original string(one space).
                    if ("NO".equals(isChanged)) {
                        // Unchanged input is reported as a single space with isFinished YES, while
                        // length still counts inputText.
                        String oldTextData = " ";
                        if (oldTextData != null && !"".equals(oldTextData)) {
                            inputData = "<text>" + oldTextData + "</text>" 
                                      + "<isFinished>" + "YES" + "</isFinished>"
                                      + "<length>" + Integer.toString(inputText.length()) + "</length>" 
                                      + "<isChanged>" + isChanged + "</isChanged>";
                        }
                    } else {
                        // Use the public key for data encryption
                        if (passwordMode) {
                            String binaryData = "";
                            if (!"".equals(clientNo) && null != clientNo) {
	                            binaryData = RsaKeys.encryptWithSalt(inputText, clientNo);
	                        } else {
	                        	binaryData = RsaKeys.encryptPayload(inputText);
	                        }

                            if (binaryData != null && !"".equals(binaryData)) {
                                inputData = "<text>" + binaryData + "</text>" 
        	                              + "<isFinished>" + "YES" + "</isFinished>"
        	                              + "<length>" + Integer.toString(inputText.length()) + "</length>"
        	                              + "<isChanged>" + isChanged + "</isChanged>";
                            }
                        } else {
                            if (inputText != null && !"".equals(inputText)) {
	                            inputData = "<text>" + TextUtils.htmlEncode(inputText) + "</text>" 
	                                      + "<isFinished>" + "YES" + "</isFinished>"
	                                      + "<length>" + Integer.toString(inputText.length()) + "</length>" 
	                                      + "<isChanged>" + isChanged + "</isChanged>";
                            }
                        }
                    }
                    sendCallback(true, callbackId, inputData);
                    
                    // Cleared so the static registrations no longer point at this session's
                    // listener and handler.
                    finishListener = null;
                    WKnightKeyboardActivity.setOnCreateKeyboardFinishListener(finishListener);
                    WKnightKeyboardActivity.setEditHandler(null);

                    // Replay the touch that closed the keyboard on the activity.
                    Bundle bundle = message.getData();
                    float rawX = bundle.getFloat("rawX");
                    float rawY = bundle.getFloat("rawY");
                    // The raw y gets the status bar height added before the replay.
                    float rawY1 = rawY
                                  + WKnightKeyboardActivity.getStatusBarHeight();
                    // The touch that closed the keyboard is re-sent to the activity as DOWN then
                    // UP at the same point, so it also reaches the view under it.
                    MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                        SystemClock.uptimeMillis(),
                                                        MotionEvent.ACTION_DOWN, rawX, rawY1, 0);
                    activity.dispatchTouchEvent(me);
                    me = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(),
                                            MotionEvent.ACTION_UP, rawX, rawY1, 0);
                    activity.dispatchTouchEvent(me);

                    Log.v(logTag, "msg_destroy");

                    break;
                }
            }
        }
    }
}
