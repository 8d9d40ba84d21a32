/*
 * Sends SDK log messages to android.util.Log under the tags Parser, Device and DeviceManager at
 * debug, warning or error level. Nothing is logged until isLogEnabled is set to true. After that,
 * each tag's constant flag, all true here, must also be set.
 */
package com.zalsaren.spirobanksmartsdk;

import android.util.Log;

class Logger {
    /**
     * Off by default, so every log call returns early until this is set to true.
     */
    static boolean isLogEnabled = false;
    //logs enable flags
    private static final boolean PARSER = true;
    private static final boolean DEVICE = true;
    private static final boolean DEVICE_MANAGER = true;

    static void logParser(String log) {
        debugLog("Parser", log, PARSER);
    }

    static void logParserError(String log) {
        errorLog("Parser", log, PARSER);
    }

    static void logDevice(String log) {
        debugLog("Device", log, DEVICE);
    }

    static void logDeviceError(String log) {
        errorLog("Device", log, DEVICE);
    }

    static void logDeviceManager(String log) {
        debugLog("DeviceManager", log, DEVICE_MANAGER);
    }

    static void logDeviceManagerWarning(String log) {
        warningLog("DeviceManager", log, DEVICE_MANAGER);
    }

    static void logDeviceManagerError(String log) {
        errorLog("DeviceManager", log, DEVICE_MANAGER);
    }

    /**
     * The three helpers share one order: the global switch first, then the per-tag flag.
     */
    private static void debugLog(String category, String log, boolean flagToCheck) {
        if(!isLogEnabled){
            return;
        }
        if (flagToCheck) {
            Log.d(category, log);
        }
    }

    private static void warningLog(String category, String log, boolean flagToCheck) {
        if(!isLogEnabled){
            return;
        }
        if (flagToCheck) {
            Log.w(category, log);
        }
    }

    private static void errorLog(String category, String log, boolean flagToCheck) {
        if(!isLogEnabled){
            return;
        }
        if (flagToCheck) {
            Log.e(category, log);
        }
    }
}
