package com.veldavan.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BootReceiver - Receiver that is triggered when the device boot completes.
 * Currently it does nothing.
 */
public class MABootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Empty by design: receiving the boot broadcast triggers no work here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
