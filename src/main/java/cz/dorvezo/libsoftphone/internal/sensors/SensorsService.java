package cz.dorvezo.libsoftphone.internal.sensors;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Tells which sensors the device has (the in-call features need the proximity sensor and the
 * accelerometer).
 */
public interface SensorsService extends SDKServices.Service {
    /** @param sensorType a {@code Sensor.TYPE_*} value */
    boolean hasSensor(int sensorType);
}
