/*
 * Reads five battery properties from the system BatteryManager and returns them as a JSON object
 * whose values are decimal strings. The constructor fetches the manager only on API 21 (Lollipop)
 * or later and leaves it null otherwise. getBatteryInfo then returns null in two cases: when there
 * is no manager, or when building the JSON fails.
 */
package com.garravo.keyboard;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备电池信息接口的对象实现。<br>
 * 
 */
final class BatteryInfo {

    /** Android电池管理器BatteryManager */
    private BatteryManager batteryManager = null;

    /**
     * 构造方法，初始化BatteryManager。<br>
     * 
     * @param context
     *            Activity的上下文context。
     */
    BatteryInfo(Context context) {
        // BatteryManager.getLongProperty and these property constants exist only from Lollipop on,
        // so older devices keep a null manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        } else {
            batteryManager = null;
        }
    }

    /**
     * 获得设备电池信息。<br>
     * 
     * @return 设备电池信息。
     */
    final JSONObject getBatteryInfo() {
        if (null == batteryManager) {
            // Callers must handle null. It means no data is available on this device.
            return null;
        }

        JSONObject result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = new JSONObject();
            // Each long value is stored as a string, so a reading of 1200 becomes "1200" in the
            // JSON and not the number 1200.
            String chargeCounter = String.valueOf(batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
            String currentNow = String.valueOf(batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
            String currentAverage = String.valueOf(batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
            String capacity = String.valueOf(batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            String energyCounter = String.valueOf(batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER));

            try {
                result.put("charge_counter", chargeCounter);
                result.put("current_now", currentNow);
                result.put("current_average", currentAverage);
                result.put("capacity", capacity);
                result.put("energy_counter", energyCounter);
            } catch (JSONException ex) {
                // If any put fails, the result is null rather than a partly filled object.
                result = null;
            }
        }
        return result;
    }
}
