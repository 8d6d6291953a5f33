package com.melnovio.common;

import android.os.Build;

/**
 * The device's names for reports: the model people know it by and the device's code name.
 */
public class DeviceNameProvider {
    private static final DeviceNameProvider instance = new DeviceNameProvider();

    public static DeviceNameProvider getInstance() {
        return instance;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }
}
