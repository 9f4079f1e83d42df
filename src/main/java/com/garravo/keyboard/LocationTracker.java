/*
 * Finds a device location and keeps the best fix seen so far in lastLocation. findLocation picks
 * GPS if it is enabled and otherwise the network provider. It reads that provider's last known fix
 * and uses isBetterLocation to decide whether the fix replaces lastLocation. It then registers
 * this object for updates every 2000 ms or 1 m. The first callback to onLocationChanged
 * unregisters it again, so each findLocation call starts one short update request.
 */
package com.garravo.keyboard;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * 定位跟踪类。<br>
 * 
 */
final class LocationTracker implements LocationListener {

    /** Android上下文context */
    private Context context;
    /** 上次定位到的地理信息 */
    private Location lastLocation;

    /**
     * 构造方法，获得Activity的上下文context。<br>
     * 
     * @param context
     *            Activity的上下文context。
     */
    LocationTracker(Context context) {
        this.context = context;
    }
    
    /**
     * 查找位置信息。<br>
     * 
     * @return 地理信息。
     */
    final Location findLocation() {

        Location currentBestLocation = null;
        
        // 获得位置管理器并获得所有可用的位置提供者
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // With true, the list holds only providers that are currently enabled.
        List<String> providers = locationManager.getProviders(true);

        long minTime = 2000;
        float minDistance = 1;

        // 选定位置提供者
        String providerName = null;
        // GPS wins whenever both providers are enabled. The network provider is used only as the
        // fallback.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            providerName = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            providerName = LocationManager.NETWORK_PROVIDER;
        } else {
            // No updates are requested in this case, and the caller gets null.
            return null;
        }

        // 获取上次已知位置
        Location location = locationManager.getLastKnownLocation(providerName);
        // If the provider has no last known fix, currentBestLocation stays null and the method
        // returns null, even when lastLocation holds an earlier fix.
        if (null != location) {
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                currentBestLocation = lastLocation;
            } else {
                currentBestLocation = lastLocation;
            }
        }
        
        // 注册监听
        locationManager.requestLocationUpdates(providerName, minTime, minDistance, this);

        // The result is lastLocation, which may be older than the fix just read.
        return currentBestLocation;
    }

    /**
     * 判定location是否相比currentBestLocation更好。<br>
     * 
     * @param location
     *            新的地理信息。
     * @param currentBestLocation  
     *            地理信息临时对象。
     * @return true表示优于当前定位数据，false表示暂时没有。
     */
	protected final boolean isBetterLocation(Location location, Location currentBestLocation) {
        // The first fix ever seen is always accepted.
        if (currentBestLocation == null) {
            return true;
        }

        // Time gaps beyond two minutes decide the result outright. For example, with timeDelta =
        // 150000 ms (more than 120000), the new fix wins whatever its accuracy.
        long TWO_MINUTES = 1000 * 60 * 2;
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // 如果新时间间隔大于2分钟，需要使用新的位置数据
        if (isSignificantlyNewer) {
            return true;
        // 如果旧于2分钟，则不使用新的位置数据
        } else if (isSignificantlyOlder) {
            return false;
        }

        // 检查定位的精确度
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // 检查新定位是否来自同个provider
        boolean isFromSameProvider = null == location.getProvider() ? null == currentBestLocation.getProvider() : location.getProvider().equals(currentBestLocation.getProvider());

        // 决定使用什么样的位置数据
        if (isMoreAccurate) {
            // The checks run in order. For example, take a fix 60 s newer that is 150 m less
            // accurate from the same provider: it fails the first two checks and passes the third.
            // At 250 m less accurate it returns false.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Updates are not stored, so lastLocation changes only inside findLocation. The first update
     * ends the request that findLocation made.
     */
    @Override
    public final void onLocationChanged(Location location) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // DO NOTHING.
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // DO NOTHING.
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // DO NOTHING.
    }
}
