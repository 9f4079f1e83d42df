/*
 * Builds the risk data that accompanies keyboard input. recordTouch runs for each touch on a key
 * and adds one event to touchRecorder; buildPayload later combines those events with the battery
 * state and the current location into one JSON string. The battery and location helpers are
 * created from the activity passed to the constructor.
 */
package com.garravo.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.location.Location;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备传感信息组装类：电池、位置及键盘上记录的按键触屏事件。<br>
 * 
 */
final class PayloadBuilder {

    /** 电池信息 */
    private BatteryInfo batteryInfo;
    /** 定位跟踪 */
    private LocationTracker locationTracker;
    /** 触屏事件记录 */
    private TouchRecorder touchRecorder = new TouchRecorder();

    /**
     * 构造方法。<br>
     * 
     * @param activity
     *            使用键盘的Activity。
     */
    PayloadBuilder(Activity activity) {
        batteryInfo = new BatteryInfo(activity);
        locationTracker = new LocationTracker(activity);
    }

    /**
     * 记录按键上的一次触屏事件。<br>
     * 
     * @param event
     *            触屏事件，坐标相对于键盘。
     * @param key
     *            被触摸的按键。
     */
    void recordTouch(MotionEvent event, Keyboard.Key key) {
        // The key: its centre. Which key was touched is not kept, so the record does not tell
        // the text.
        TouchMetrics metrics = new TouchMetrics();
        // Example: a key at x 40 with width 80 records x 120, whatever point on the key the finger
        // touched.
        metrics.setX(key.x + key.width / 2f);
        metrics.setY(key.y + key.height / 2f);

        // The touch.
        VelocityTracker tracker = touchRecorder.trackMovement(event);
        // 1000 gives the velocities in pixels per second.
        tracker.computeCurrentVelocity(1000);
        TouchSample sample = new TouchSample();
        sample.setTouchSize(event.getSize());
        sample.setTouchMajor(event.getTouchMajor());
        sample.setTouchMinor(event.getTouchMinor());
        sample.setVelocityX(tracker.getXVelocity());
        sample.setVelocityY(tracker.getYVelocity());
        sample.setPressure(event.getPressure());
        sample.setOrientation(event.getOrientation());

        int type = event.getActionMasked();
        // The raw x and y are the finger's screen coordinates, stored next to the key centre.
        touchRecorder.recordEvent(type, metrics.getX(), metrics.getY(), event.getRawX(), event.getRawY(),
                sample.getVelocityX(), sample.getVelocityY(), sample.getTouchSize(), sample.getTouchMajor(),
                sample.getTouchMinor(), sample.getPressure(), sample.getOrientation());
        // Tracking stops only when the gesture ends with up or cancel, and only after that event
        // has been recorded.
        if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_CANCEL) {
            touchRecorder.stopTracking();
        }
    }

    /**
     * 组装传感信息JSON：battery、location（无定位时为null）、touches。<br>
     * 
     * @return JSON文本。
     * @throws JSONException
     *             组装失败。
     */
    String buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject battery = batteryInfo.getBatteryInfo();
        // A missing battery reading becomes JSON null, so the battery key is always present.
        payload.put("battery", battery == null ? JSONObject.NULL : battery);

        // location is also always present: JSON null when there is no location, otherwise an
        // object with the five fields below.
        Location location = locationTracker.findLocation();
        if (location == null) {
            payload.put("location", JSONObject.NULL);
        } else {
            JSONObject place = new JSONObject();
            place.put("latitude", location.getLatitude());
            place.put("longitude", location.getLongitude());
            place.put("accuracy", location.getAccuracy());
            place.put("provider", location.getProvider());
            // The time is stored as formatted text rather than epoch milliseconds.
            place.put("time", FormatUtils.formatTimestamp(location.getTime()));
            payload.put("location", place);
        }

        // Every recorded touch. Example: one tap on a key gives two entries, a down and then an
        // up.
        payload.put("touches", touchRecorder.getEvents());
        return payload.toString();
    }
}
