/*
 * Caches one instance of each Android system service or default sensor in static fields, creating
 * it on first request with double-checked locking on the class monitor. Only the context passed on
 * the first call of each getter is used and later calls ignore theirs, so an application context
 * is expected. Both sensor getters reuse the cached SensorManager.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

public class SystemServices {
    private static LocationManager locationManager;

    /**
     * description ：单例 必须调用你的应用自己的applicationContext<br>
     */
    public static LocationManager getLocationManager(Context applicationContext) {
        // The first check skips the lock once the instance is cached. The second check, under the
        // lock, makes two concurrent first callers create only one instance.
        if (locationManager == null) {
            synchronized (SystemServices.class) {
                if (locationManager == null) {
                    locationManager = (LocationManager) applicationContext
                            .getSystemService(Context.LOCATION_SERVICE);
                }
            }
        }
        return locationManager;
    }


    private static Sensor accelerometer;

    /**
     * getDefaultSensor returns null when the device has no accelerometer, so the field stays null
     * and every call repeats the lookup.
     */
    public static Sensor getAccelerometer(Context applicationContext) {
        if (accelerometer == null) {
            synchronized (SystemServices.class) {
                if (accelerometer == null) {
                    // Calling getSensorManager while already holding the class lock works because
                    // Java monitors are reentrant.
                    accelerometer = getSensorManager(applicationContext)
                            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
            }
        }
        return accelerometer;
    }


    private static SensorManager sensorManager;

    /**
     * Shared by the accelerometer and light sensor getters.
     */
    public static SensorManager getSensorManager(Context applicationContext) {
        if (sensorManager == null) {
            synchronized (SystemServices.class) {
                if (sensorManager == null) {
                    sensorManager = (SensorManager) applicationContext
                            .getSystemService(Context.SENSOR_SERVICE);
                }
            }
        }
        return sensorManager;
    }


    private static InputMethodManager inputMethodManager;

    public static InputMethodManager getInputMethodManager(Context applicationContext) {
        if (inputMethodManager == null) {
            synchronized (SystemServices.class) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) applicationContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                }
            }
        }
        return inputMethodManager;
    }

    private static TelephonyManager telephonyManager;

    /**
     * getSystemService may return null when the platform lacks the service, and a null result is
     * not cached, so each call asks again.
     */
    public static TelephonyManager getTelephonyManager(Context applicationContext) {
        if (telephonyManager == null) {
            synchronized (SystemServices.class) {
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                }
            }
        }
        return telephonyManager;
    }

    private static ConnectivityManager connectivityManager;

    public static ConnectivityManager getConnectivityManager (Context applicationContext) {
        if (connectivityManager == null) {
            synchronized (SystemServices.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) applicationContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
            }
        }
        return connectivityManager;
    }

    private static LayoutInflater layoutInflater;

    public static LayoutInflater getLayoutInflater(Context applicationContext) {
        if (layoutInflater == null) {
            synchronized (SystemServices.class) {
                if (layoutInflater == null) {
                    // LayoutInflater.from binds the inflater to this first context, and views
                    // inflated through it later use that context rather than the caller's.
                    layoutInflater = LayoutInflater.from(applicationContext);
                }
            }
        }
        return layoutInflater;
    }

    private static Vibrator vibrator;

    public static Vibrator getVibrator(Context applicationContext) {
        if (vibrator == null) {
            synchronized (SystemServices.class) {
                if (vibrator == null) {
                    vibrator = (Vibrator) applicationContext
                            .getSystemService(Context.VIBRATOR_SERVICE);
                }
            }
        }
        return vibrator;
    }

    private static Sensor lightSensor;

    /**
     * Returns null on devices with no light sensor, and the lookup is retried on each call.
     */
    public static Sensor getLightSensor(Context applicationContext) {
        if (lightSensor == null) {
            synchronized (SystemServices.class) {
                if (lightSensor == null) {
                    lightSensor = getSensorManager(applicationContext)
                            .getDefaultSensor(Sensor.TYPE_LIGHT);
                }
            }
        }
        return lightSensor;
    }

    /**
     * A private constructor, so the class is used only through its static getters.
     */
    private SystemServices() {
    }
}
