/*
 * Turns device shakes into a React Native event: a ShakeDetector is built for the given
 * ReactContext, and each shake is sent through EventDispatcher as the shake event with empty data.
 * setReactContext must be called first, since the start and stop methods use the detector it
 * creates. Detection then follows the host lifecycle, started on resume and stopped on pause and
 * destroy, and mShakeDetectStarted keeps start and stop from acting twice in a row.
 */
package com.meituan.retailb.android.manager;

import android.content.Context;
import android.hardware.SensorManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.ShakeDetector;
import com.meituan.retailb.android.util.Constants;

public class DevSupport {
    /**
     * True between a start and its matching stop; onShakeDetected uses it to drop shakes while
     * stopped.
     */
    private boolean mShakeDetectStarted = false;
    private ShakeDetector mShakeDetector;
    private SensorManager mSensorManager;

    public static DevSupport getInstance() {
        return InstanceHolder.INS;
    }

    public void setReactContext(ReactContext reactContext) {
        initShakeDetector(reactContext);
    }

    /**
     * Each call stops the detector it replaces, builds a new one and adds another lifecycle
     * listener. The sensor manager comes from the application context.
     */
    private void initShakeDetector(final ReactContext reactContext) {
        // Stopping before the detector field is replaced keeps the old detector from staying
        // registered; on the first call the flag is false, so the still-null detector is not
        // touched.
        stopShakeDetect();
        mSensorManager =
                (SensorManager)
                        reactContext.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        // Instantiate shake detector
        mShakeDetector = new ShakeDetector(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                onShakeDetected();
            }
        });

        // Start shake detect
        startShakeDetect();

        reactContext.addLifecycleEventListener(
                new LifecycleEventListener() {
                    @Override
                    public void onHostResume() {
                        startShakeDetect();
                    }

                    @Override
                    public void onHostPause() {
                        stopShakeDetect();
                    }

                    @Override
                    public void onHostDestroy() {
                        stopShakeDetect();
                    }
                });
    }

    private void startShakeDetect() {
        if (!mShakeDetectStarted) {
            mShakeDetector.start(mSensorManager);
            mShakeDetectStarted = true;
        }
    }

    private void stopShakeDetect() {
        if (mShakeDetectStarted) {
            mShakeDetector.stop();
            mShakeDetectStarted = false;
        }
    }

    private void onShakeDetected() {
        if (!mShakeDetectStarted) {
            return;
        }

        EventDispatcher.getInstance().sendRnEvent(Constants.RN_SHAKE_EVENT, "");
    }

    private static final class InstanceHolder {
        public static DevSupport INS = new DevSupport();
    }
}
