/*
 * Stand-in for the device maker's backup library (com.htc.util.backup), which no registry
 * serves. It hands the library's backup and restore broadcasts to the app's service.
 */
package com.htc.util.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BackupRestoreReceiver extends BroadcastReceiver {

    /** The BackupRestoreService subclass that does the app's part. */
    protected abstract String getServiceClassName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getServiceClassName());
        context.startService(service);
    }
}
