/*
 * Tracks whether the device lies screen-down using accelerometer readings, and drives a proximity
 * wake lock during calls; native code calls the @JNI methods and receives orientation changes
 * through onDisplayOrientationChanged. After registerAccelerometerSensor, onSensorChanged
 * classifies each reading into mDisplayOrientation. A change after the first reading queues
 * mDisplayOrientationMessage on AndroidUtil.handler, which reports the orientation current at run
 * time after a 200 ms delay. The sensor manager, sensors, wake lock and its release method are
 * resolved once in the static initializer and shared by all instances; the registration and lock
 * flags are per instance.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Utility class for registering and unregistering sensors.
 */
public final class CallSensorsListener implements SensorEventListener {
    private static final Log LOG = new Log(CallSensorsListener.class);


    /**
     * Delay before a change of display orientation is reported.
     */
    public static final int DISPLAY_ORIENTATION_UPDATE_DELAY_MILLIS = 200;
    /**
     * Both values are in m/s² and are compared with the raw axes in onSensorChanged. x and y must
     * stay under FLAT in magnitude and z must fall below minus FULL, so gravity lies almost
     * entirely along the negative z axis.
     */
    public static final float ACCELEROMETER_FLAT = 1.5f;
    public static final float ACCELEROMETER_FULL = 9.2f;
    public static final float PROXIMITY_THRESHOLD_RATIO = 0.5f;

    /**
     * None means no reading has been classified since the last register or unregister call. It
     * suppresses the report for the first reading and makes the delayed runnable skip its report.
     */
    enum DisplayOrientation {
        None,
        Down,
        Other;

        boolean isDown() {
            return this == Down;
        }
    }

    private boolean isAccelerometerSensorRegistered;
    private DisplayOrientation mDisplayOrientation = DisplayOrientation.None;
    /**
     * Set while mDisplayOrientationMessage is queued, so at most one delayed report is
     * outstanding.
     */
    private boolean isDisplayOrientationMessagePending;
    private boolean isProximityLockEnabled = false;


    private Runnable mDisplayOrientationMessage =
            () -> {
                // Cleared before reporting so that a change seen after this point can queue a new
                // report. The report carries the orientation at run time, so several flips within
                // the delay collapse into one call with the latest state, and nothing is sent if
                // the sensor was unregistered in the meantime.
                isDisplayOrientationMessagePending = false;
                if (isAccelerometerSensorRegistered && mDisplayOrientation != DisplayOrientation.None) {
                    onDisplayOrientationChanged(mDisplayOrientation.isDown());
                }
            };

    @JNI
    private CallSensorsListener() {
    }

    @JNI
    public void registerAccelerometerSensor() {
        // Reset so the first reading after registration only sets the baseline and triggers no
        // report.
        mDisplayOrientation = DisplayOrientation.None;
        LOG.info("Register Accelerometer");

        // The flag is set only when the framework accepts the listener, so the runnable and
        // postDisplayOrientationChangedMessage do nothing after a failed registration.
        if (sSensorManager.registerListener(this, sAccelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
            isAccelerometerSensorRegistered = true;
        } else {
            LOG.warning("Failed to register for accelerometer");
        }
    }

    @JNI
    public void unregisterAccelerometerSensor() {
        LOG.info("Unregister Accelerometer");

        // Clearing the flag makes any report already queued skip its native call.
        isAccelerometerSensorRegistered = false;
        mDisplayOrientation = DisplayOrientation.None;
        sSensorManager.unregisterListener(this, sAccelerometer);
    }

    @JNI
    public final boolean isAccelerometerSensorRegistered() {
        return isAccelerometerSensorRegistered;
    }

    @JNI
    public final boolean isProximityLockEnabled() {
        return isProximityLockEnabled;
    }

    @JNI
    protected void enableProximityLock() {
        // The per-instance flag and isHeld both guard the acquire, so repeated calls do not take
        // the lock twice; when no proximity lock exists, the call does nothing.
        if (!isProximityLockEnabled && sProximityLock != null && !sProximityLock.isHeld()) {
            LOG.info("Enable proximity lock");

            isProximityLockEnabled = true;
            sProximityLock.acquire();
        }
    }

    @JNI
    protected void disableProximityLock() {
        if (isProximityLockEnabled && sProximityLock != null && sProximityLock.isHeld()) {
            LOG.info("Disable proximity lock");

            isProximityLockEnabled = false;
            if (sProximityRelease != null) {
                try {
                    // The reflective release(int) passes the wait flag, which asks the platform to
                    // keep the screen off until the proximity sensor no longer reads near. If the
                    // invocation throws, a plain release still frees the lock.
                    sProximityRelease.invoke(sProximityLock, sProximityWaitFlag);
                } catch (Throwable e) {
                    LOG.fail("Failed to invoke release method on proximity lock: %s", e);
                    sProximityLock.release();
                }
            } else {
                sProximityLock.release();
            }
        }
    }

    @JNI
    protected boolean isDisplayOrientationDown() {
        return mDisplayOrientation.isDown();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are matched to the accelerometer by comparing Sensor.toString() values; events
        // from any other sensor are ignored.
        String sensorName = event.sensor.toString();

        if (sAccelerometer != null && sensorName.equals(sAccelerometer.toString())) {
            DisplayOrientation display = DisplayOrientation.Other;
            DisplayOrientation displayOld = mDisplayOrientation;

            // Example: values (0.4, -1.1, -9.6) give |x| 0.4 < 1.5, |y| 1.1 < 1.5 and z -9.6 <
            // -9.2, so Down; values (0.4, -1.1, 9.6) give Other.
            if (Math.abs(event.values[0]) < ACCELEROMETER_FLAT && Math.abs(event.values[1]) < ACCELEROMETER_FLAT && event.values[2] < -ACCELEROMETER_FULL) {
                display = DisplayOrientation.Down;
            }

            mDisplayOrientation = display;
            // No report is queued for the first reading (old value None) or when the class stays
            // the same.
            if (displayOld != DisplayOrientation.None && displayOld != display) {
                postDisplayOrientationChangedMessage();
            }
        }
    }

    @JNI
    private native void onDisplayOrientationChanged(boolean isDown);

    private void postDisplayOrientationChangedMessage() {
        if (!isDisplayOrientationMessagePending && isAccelerometerSensorRegistered) {
            isDisplayOrientationMessagePending = true;
            AndroidUtil.handler.postDelayed(mDisplayOrientationMessage, DISPLAY_ORIENTATION_UPDATE_DELAY_MILLIS);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Proximity value, as returned by the sensor.
     */
    enum ProximityValue {
        None,
        Near,
        NotCovered;

        public boolean isNear() {
            return this == Near;
        }

        public boolean isNotCovered() {
            return this == NotCovered;
        }
    }

    /**
     * Shared by all instances; sAccelerometer and sProximity are null when the device lacks that
     * sensor, because getDefaultSensor returns null.
     */
    protected static final SensorManager sSensorManager;
    protected static final Sensor sAccelerometer;
    protected static final Sensor sProximity;
    protected static final PowerManager.WakeLock sProximityLock;

    /**
     * Parametrized release method of the wake lock, found via reflection.
     */
    private static final Method sProximityRelease;
    /**
     * Contains flag which needs to be passed when we're releasing a proximity lock.
     */
    private static final int sProximityWaitFlag;

    static {
        Context context = AndroidUtil.getApplicationContext();
        PowerManager powerService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sAccelerometer = sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sProximity = sSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The constants are looked up via reflection.
        PowerManager.WakeLock wakeLock;
        try {
            // If the field is absent or inaccessible, or creating the lock throws, sProximityLock
            // stays null and both proximity lock methods do nothing.
            Field field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            int proximityWakeLock = field.getInt(null);
            wakeLock = powerService.newWakeLock(proximityWakeLock, "libSoftphone:proximity");
        } catch (Throwable e) {
            LOG.warning("Failed to obtain proximity lock");
            wakeLock = null;
        }
        sProximityLock = wakeLock;

        // Try to find the release method
        Method method = null;
        int flag = 0;
        // The release method is looked up only when a lock exists; if the lookup fails,
        // sProximityRelease stays null and disableProximityLock calls plain release().
        if (sProximityLock != null) {
            try {
                method = PowerManager.WakeLock.class.getDeclaredMethod("release", int.class);

                Field field;

                try {
                    field = PowerManager.class.getDeclaredField("RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY");
                    flag = field.getInt(null);
                } catch (Throwable e1) {
                    // Fall back to the older constant name
                    field = PowerManager.class.getDeclaredField("WAIT_FOR_PROXIMITY_NEGATIVE");
                    flag = field.getInt(null);
                }

                LOG.info("Got parametrized lock release");
            } catch (Throwable e) {
                LOG.info("Parametrized lock release unsupported: %s", e);
            }
        }

        sProximityRelease = method;
        sProximityWaitFlag = flag;
    }

}
