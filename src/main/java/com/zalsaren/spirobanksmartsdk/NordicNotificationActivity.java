package com.zalsaren.spirobanksmartsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the DFU notification. It rebuilds the app's back stack when needed and then always
 * closes itself.
 */
public class NordicNotificationActivity extends Activity {

    private Class userActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this is the task root, the app has no task. Two copies of the user activity are
        // started, the second carrying the notification extras. userActivity is set by
        // startNordicUpdate; after a process restart it is unknown, and nothing is started.
        if (isTaskRoot() && NordicDeviceManager.getInstance().userActivity != null) {
            final Intent parentIntent = new Intent(this, NordicDeviceManager.getInstance().userActivity);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Intent startAppIntent = new Intent(this, NordicDeviceManager.getInstance().userActivity);
            if (getIntent() != null && getIntent().getExtras() != null) {
                startAppIntent.putExtras(getIntent().getExtras());
            }
            startActivities(new Intent[]{parentIntent, startAppIntent});
        }
        finish();
    }

    public void setUserActivity(Class userActivity) {
        this.userActivity = userActivity;
    }
}
