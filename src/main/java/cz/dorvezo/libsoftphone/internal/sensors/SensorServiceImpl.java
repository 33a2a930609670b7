/*
 * Looks up the sensor manager once when the service is created and answers hasSensor by asking it
 * for the default sensor of a type, logging at creation whether proximity and accelerometer exist.
 */
package cz.dorvezo.libsoftphone.internal.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

public class SensorServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements SensorsService {
    private static final Log LOG = new Log(SensorServiceImpl.class);

    /**
     * Null if the lookup gave nothing or before onServiceCreated; hasSensor then returns false.
     */
    private SensorManager mSensorManager;

    @Override
    public void onServiceCreated() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        LOG.info("Proximity sensor: %b, accelerometer: %b",
                hasSensor(Sensor.TYPE_PROXIMITY), hasSensor(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    public boolean hasSensor(int sensorType) {
        return mSensorManager != null && mSensorManager.getDefaultSensor(sensorType) != null;
    }
}
