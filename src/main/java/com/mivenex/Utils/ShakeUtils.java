package com.mivenex.Utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Tells its listener when the phone is shaken harder than the sensitivity (m/s² beyond gravity). */
public class ShakeUtils implements SensorEventListener {
    public interface Listener {
        void hearShake();
    }

    private final Listener _listener;
    private SensorManager _sensors;
    private float _sensitivity = 13;

    public ShakeUtils(Listener listener) {
        _listener = listener;
    }

    public void setSensitivity(float sensitivity) {
        _sensitivity = sensitivity;
    }

    /** False when the phone has no accelerometer. */
    public boolean start(SensorManager sensors) {
        if (sensors == null)
            return false;
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc == null)
            return false;
        _sensors = sensors;
        return sensors.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (_sensors != null) {
            _sensors.unregisterListener(this);
            _sensors = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (force > _sensitivity)
            _listener.hearShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
