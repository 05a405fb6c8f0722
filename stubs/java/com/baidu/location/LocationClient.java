/*
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). No registry serves
 * that SDK and its native libraries are Android builds that can't load on this JVM. This device
 * stand-in answers from Android's own LocationManager: the last known GPS fix (when the option allows
 * GPS), else the last known network fix, else a location whose type tells that there is none. With an
 * address asked for, Android's Geocoder gives it. The answer reaches the registered listeners on the
 * main thread, while the client is started.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    /** One answer is on its way; further asks before it arrives are served by it. */
    private boolean pending;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** Starts the client, which then gives a first answer. */
    public synchronized void start() {
        started = true;
        post();
    }

    /** Stops the client; an answer still on its way is dropped. */
    public synchronized void stop() {
        started = false;
    }

    /** Asks for an answer; does nothing unless the client is started. */
    public synchronized void requestLocation() {
        if (started) {
            post();
        }
    }

    private void post() {
        if (!pending) {
            pending = true;
            handler.post(this::deliver);
        }
    }

    private void deliver() {
        LocationClientOption current;
        synchronized (this) {
            pending = false;
            if (!started) {
                return;
            }
            current = option;
        }
        BDLocation location = locate(current);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation locate(LocationClientOption current) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int type = BDLocation.TypeGpsLocation;
        Location fix = current.openGps ? lastKnown(manager, LocationManager.GPS_PROVIDER) : null;
        if (fix == null) {
            type = BDLocation.TypeNetWorkLocation;
            fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        }
        if (fix == null) {
            return new BDLocation(BDLocation.TypeNone, 0.0, 0.0, null);
        }
        String address = current.needAddress ? address(fix) : null;
        return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), address);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        if (manager == null) {
            return null;
        }
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String address(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found == null || found.isEmpty() || found.get(0).getMaxAddressLineIndex() < 0) {
                return null;
            }
            return found.get(0).getAddressLine(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
