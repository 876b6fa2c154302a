// Stand-in for React Native's ShakeDetector: listens to the accelerometer and reports a shake when a few strong
// accelerations come within a short window.
package com.facebook.react.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayDeque;

public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake();
    }

    /** An acceleration counts as strong above twice gravity. */
    private static final float STRONG_ACCELERATION = 2 * SensorManager.GRAVITY_EARTH;
    private static final int STRONG_ACCELERATIONS_PER_SHAKE = 3;
    private static final long WINDOW_NS = 1000000000L;

    private final ShakeListener mShakeListener;
    private final ArrayDeque<Long> mStrongTimes = new ArrayDeque<>();
    private SensorManager mSensorManager;

    public ShakeDetector(ShakeListener listener) {
        mShakeListener = listener;
    }

    public void start(SensorManager manager) {
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager = manager;
            manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        mStrongTimes.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (Math.sqrt(x * x + y * y + z * z) < STRONG_ACCELERATION) {
            return;
        }
        while (!mStrongTimes.isEmpty() && event.timestamp - mStrongTimes.peekFirst() > WINDOW_NS) {
            mStrongTimes.pollFirst();
        }
        mStrongTimes.addLast(event.timestamp);
        if (mStrongTimes.size() >= STRONG_ACCELERATIONS_PER_SHAKE) {
            mStrongTimes.clear();
            mShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
