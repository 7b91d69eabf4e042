package com.evrino.hugo.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects a shake of the phone from the accelerometer: when the acceleration changes fast enough
 * between two readings, the listener's onShake runs. start() registers with the SensorManager and
 * stop() unregisters, so the owner calls them as it shows and hides.
 */
public class ShakeListener implements SensorEventListener {

    /** Speed of change, in (m/s^2) per 10 s, from which a movement counts as a shake. */
    private static final int SPEED_THRESHOLD = 3000;
    /** Readings closer together than this (ms) are skipped. */
    private static final int UPDATE_INTERVAL_TIME = 70;
    /** After a shake, readings are ignored this long (ms), so one shake (and the vibration it
     *  may start) reports once. */
    private static final int QUIET_TIME = 1500;

    private Context mContext;
    private SensorManager sensorManager;
    private Sensor sensor;
    private OnShakeListener onShakeListener;

    private float lastX, lastY, lastZ;
    private long lastUpdateTime;
    private long lastShakeTime;
    private boolean hasLast;

    public ShakeListener(Context context) {
        mContext = context;
    }

    public void start() {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            hasLast = false;
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = event.timestamp / 1000000L;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!hasLast) {
            hasLast = true;
            lastUpdateTime = now;
            lastX = x;
            lastY = y;
            lastZ = z;
            return;
        }
        long interval = now - lastUpdateTime;
        if (interval < UPDATE_INTERVAL_TIME) {
            return;
        }
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastUpdateTime = now;
        lastX = x;
        lastY = y;
        lastZ = z;

        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / interval * 10000;
        if (speed >= SPEED_THRESHOLD && (lastShakeTime == 0 || now - lastShakeTime >= QUIET_TIME)) {
            lastShakeTime = now;
            if (onShakeListener != null) {
                onShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
