/*
 * Holds a device's identifiers (deviceId, serialNumber, imei, mac) and keeps them as JSON in two
 * stores: the "MacInfo" preferences entry and a "/mac"+channel file under the cache path.
 * getInstance hands out one static copy, loading it through getCache and, when that gives nothing
 * with a MAC, building fresh info with DeviceInfo.buildMacInfo and saving it to both stores.
 * getCache picks the best source and rewrites any store whose copy differs, and equals over all
 * four fields decides what "differs" means.
 */
package com.tordevio.core.entity;

import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.FileUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;

public class MacInfo {
    /**
     * Filled lazily by getInstance, and reloaded whenever it is null or its mac is empty.
     */
    private static MacInfo instance = null;
    public String deviceId;
    public String serialNumber;
    public String imei;
    public String mac;

    public MacInfo(String deviceId, String serialNumber, String imei, String mac) {
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.imei = imei;
        this.mac = mac;
    }

    public static void saveToCache(MacInfo macInfo) {
        String jsonObjectString = JsonUtils.toJson(macInfo);
        PrefsUtils.putValue(FobApp.getAppContext(), "MacInfo", jsonObjectString);
        String cachePath = FileUtils.getCachePath(FobApp.appContext);
        // The file name includes FobApp.channel, so each channel keeps its own file; getCache and
        // getCachedMac build the same path.
        String fileName = "/mac" + FobApp.channel;
        FileUtils.writeToFile(jsonObjectString, cachePath + fileName,false);
    }

    public static MacInfo getCache() {
        LogUtils.d("MacInfo","getCache.....");
        String cachePath = FileUtils.getCachePath(FobApp.appContext);
        String fileName = "/mac" + FobApp.channel;
        String fileContent = FileUtils.readFile(cachePath + fileName);
        String mmkvContent = (String) PrefsUtils.getValue(FobApp.getAppContext(), "MacInfo", "");
        // Reads the separate "mac" preferences key and builds info from it, unlike mmkvContent,
        // which is the whole JSON object.
        MacInfo mmkvObject = loadFromPrefs();
        MacInfo fileCache = null;
        MacInfo mmkvCache = null;

        // A parse failure only leaves that source null, so the next source in line is tried.
        try {
            mmkvCache = JsonUtils.fromJsonString(mmkvContent, MacInfo.class);
        } catch (Exception ignored) {
        };
        try {
            fileCache = JsonUtils.fromJsonString(fileContent, MacInfo.class);
        } catch (Exception ignored){
        };
        MacInfo cache = null;

        // Sources are tried in this order: the "mac" key, then the preferences JSON, then the
        // file. For example, if "mac" is empty and the preferences JSON fails to parse but the
        // file parses, the file copy is used.
        if (mmkvObject == null) {
            if (mmkvCache != null) {
                cache = mmkvCache;
            } else if (fileCache != null){
                cache = fileCache;
            }
        } else {
            cache = mmkvObject;
        }
        // A result that is null or has no MAC is returned without writing anything back, so
        // getInstance goes on to build fresh info.
        if (cache == null || TextUtils.isEmpty(cache.mac)) return cache;

        // Keep the file and prefs copies in sync with the resolved info
        boolean rebuild = false;
        String content = JsonUtils.toJson(cache);
        // rebuild turns true only when a copy existed and differed. A missing file (fileCache
        // null) is still written, but it leaves rebuild false.
        if(!cache.equals(fileCache)) {
            rebuild = fileCache != null;
            FileUtils.writeToFile(content, cachePath + fileName, false);
        }
        if(!cache.equals(mmkvCache)) {
            rebuild = rebuild || mmkvCache != null;
            PrefsUtils.putValue(FobApp.getAppContext(), "MacInfo", content);
        }

        MacInfo macInfo = DeviceInfo.buildMacInfo(FobApp.channel);
        if (rebuild || !cache.equals(macInfo)) {
            content = JsonUtils.toJson(macInfo);
        }

        return cache;
    }

    /**
     * Reads only the file copy and returns the literal text "null" when parsing fails or yields
     * nothing.
     */
    public static String getCachedMac() {
        String cachePath = FileUtils.getCachePath(FobApp.appContext);
        String fileName = "/mac" + FobApp.channel;
        String fileContent = FileUtils.readFile(cachePath + fileName);
        MacInfo macInfo = null;
        try {
            macInfo = JsonUtils.fromJsonString(fileContent, MacInfo.class);

        } catch (Exception e) {
        }
        return macInfo == null ? "null" : macInfo.mac;
    }

    /**
     * Same as getCachedMac, but reads the preferences JSON instead of the file.
     */
    public static String getStoredMac() {
        String fileContent = (String) PrefsUtils.getValue(FobApp.getAppContext(), "MacInfo", "");
        MacInfo macInfo = null;
        try {
            macInfo = JsonUtils.fromJsonString(fileContent, MacInfo.class);
        } catch (Exception e) {
        }
        return macInfo == null ? "null" : macInfo.mac;
    }

    /**
     * An empty "mac" value and any exception from building both give null, which lets getCache
     * fall through to the JSON copies.
     */
    public static MacInfo loadFromPrefs() {
        String macStr = (String) PrefsUtils.getValue(FobApp.getAppContext(),"mac", "");
        try {
            MacInfo macInfo = null;
            if (!TextUtils.isEmpty(macStr)) {
                macInfo = DeviceInfo.buildMacInfo(FobApp.channel, macStr);
            }
            return macInfo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The inner check handles getCache returning info with an empty mac. Saving the freshly built
     * info means the next getCache finds it in both stores.
     */
    public static MacInfo getInstance() {
        if (instance == null || TextUtils.isEmpty(instance.mac)) {
            instance = getCache();

            if (instance == null || TextUtils.isEmpty(instance.mac)) {
                instance = DeviceInfo.buildMacInfo(FobApp.channel);
                saveToCache(instance);
            }
        }
        return instance;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MacInfo)) return false;

        MacInfo macInfo = (MacInfo) o;

        // Each field is compared null-safely, so two null values count as equal.
        if (deviceId != null ? !deviceId.equals(macInfo.deviceId) : macInfo.deviceId != null) return false;
        if (serialNumber != null ? !serialNumber.equals(macInfo.serialNumber) : macInfo.serialNumber != null)
            return false;
        if (imei != null ? !imei.equals(macInfo.imei) : macInfo.imei != null) return false;
        return mac != null ? mac.equals(macInfo.mac) : macInfo.mac == null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects always hash alike.
        int result = deviceId != null ? deviceId.hashCode() : 0;
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        result = 31 * result + (imei != null ? imei.hashCode() : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        return result;
    }

    public static class MacInfoException extends Throwable {
        public MacInfoException(String message) {
            super(message);
        }
    }
}
