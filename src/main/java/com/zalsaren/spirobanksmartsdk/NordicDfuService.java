/*
 * Runs firmware updates through the Nordic DFU library's base service; the only behaviour added
 * here is the activity class the notification targets.
 */
package com.zalsaren.spirobanksmartsdk;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service, started by NordicDeviceManager. Its notification opens
 * NordicNotificationActivity.
 */
public class NordicDfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NordicNotificationActivity.class;
    }
}
