/*
 * Gathers touch data for a keyboard. A lazily obtained VelocityTracker receives every MotionEvent
 * passed to trackMovement until stopTracking recycles it. recordEvent turns one touch into a JSON
 * object and appends it to events. It also adds a shortened timestamp to a set. clearEvents
 * empties only the event list, so timestamps keep growing across clears. Both getters return the
 * live collections, not copies.
 */
package com.garravo.keyboard;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 触屏事件处理类。<br>
 * 
 */
final class TouchRecorder {
    
    /** VelocityTracker速度追踪 */
    private VelocityTracker velocityTracker;

    /**
     * 产生一个新的或者使用已有的速度追踪VelocityTracker对象来记录触屏事件。<br>
     * 
     * @param motionEvent
     *            触屏事件的封装类。
     * @return 速度追踪VelocityTracker对象。
     */
    final VelocityTracker trackMovement(MotionEvent motionEvent) {

        // A fresh tracker is obtained on first use or after stopTracking, and it is reused until
        // then.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // The returned tracker is shared and owned by this object. Callers must not recycle it or
        // use it after stopTracking.
        velocityTracker.addMovement(motionEvent);

        return velocityTracker;
    }

    /** 触屏事件对象JSONArray */
    private JSONArray events = new JSONArray();
    /** 产生event事件的Set类型时间戳 */
    private Set<String> timestamps = new HashSet<String>();

    /**
     * 记录本次触屏产生的event事件。<br>
     * 
     * @param type
     *            TouchSamples的类型
     * @param x
     *            按键中心横坐标
     * @param y
     *            按键中心纵坐标
     * @param rawX
     *            触点横坐标
     * @param rawY
     *            触点纵坐标
     * @param vx
     *            触点横向速度
     * @param vy
     *            触点纵向速度
     * @param size
     *            手指覆盖面积
     * @param majorAxis
     *            覆盖面积的长轴
     * @param minorAxis
     *            覆盖面积的短轴
     * @param pressure
     *            觸摸壓力強度
     * @param orientation
     *            手指触点方向
     */
    final void recordEvent(int type, float x, float y, float rawX, float rawY,
    		float vx, float vy, float size, float majorAxis, float minorAxis,
    		float pressure, float orientation) {
        
        // Fields are added to a new object, and the object joins events only after every put
        // succeeds.
        JSONObject event = new JSONObject();
        
        try {
            //时间戳
            event.put("time", FormatUtils.formatTimestamp(System.currentTimeMillis()));
            //本次TouchSamples的类型
            event.put("type", type);

            //按键中心点
            JSONArray center = new JSONArray();
            // center and point are two-element arrays in [x, y] order.
            center.put(FormatUtils.formatFloat(x));
            center.put(FormatUtils.formatFloat(y));
            event.put("center", center);

            //触点坐标
            JSONArray point = new JSONArray();
            point.put(FormatUtils.formatFloat(rawX));
            point.put(FormatUtils.formatFloat(rawY));
            // org.json put with a double throws JSONException for NaN or infinite values, so a NaN
            // pressure or orientation drops the whole event.
            event.put("point", point);

            //觸摸壓力強度
            event.put("pressure", pressure);

            //手指覆盖面积
            event.put("size", FormatUtils.formatFloat(size));
            //覆盖面积的长轴
            event.put("major", FormatUtils.formatFloat(majorAxis));
            //覆盖面积的短轴
            event.put("minor", FormatUtils.formatFloat(minorAxis));

            JSONArray velocity = new JSONArray();
            //触点横向速度
            velocity.put(FormatUtils.formatFloat(vx));
            //触点纵向速度
            velocity.put(FormatUtils.formatFloat(vy));
            event.put("velocity", velocity);
            
            //手指触点方向
            event.put("orientation", orientation);
            
            // Appended last, so a failed put leaves events unchanged.
            events.put(event);
            
            // 记录去掉最后一个':'之后部分的时间戳
            String timestamp = FormatUtils.formatTimestamp(System.currentTimeMillis());
            // The current time is read a second time, so this value can differ from the event's
            // "time". It also requires a ':' in the formatted string. Without one, substring(0,
            // -1) throws an exception that the JSONException handler does not catch.
            timestamp = timestamp.substring(0, timestamp.lastIndexOf(':'));
            
            // The set keeps one entry per distinct truncated value, however many events share it.
            timestamps.add(timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得时间戳集合。<br>
     * 
     * @return 时间戳集合。
     */
    final Set<String> getTimestamps() {
        // The live set is returned, so callers see later additions and can modify it.
        return timestamps;
    }

    /**
     * 清空触屏事件对象。<br>
     */
    final void clearEvents() {
        // A new array replaces the old one, so a reference obtained earlier from getEvents keeps
        // the old events.
        events = new JSONArray();
    }

    /**
     * 返回封装好的触屏事件对象。<br>
     * 
     * @return 封装好的触屏事件对象。
     */
    final JSONArray getEvents() {
        return events;
    }

    /**
     * Reset/Recycle速度追踪对象。<br>
     */
    final void stopTracking() {
        // Safe to call repeatedly. Clearing the field lets the next trackMovement obtain a new
        // tracker instead of touching the recycled one.
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
