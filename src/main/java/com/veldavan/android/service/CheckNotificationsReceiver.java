/*
 * Broadcast receiver that, on each received broadcast, fetches the stored access token through the
 * login activity's static helper and keeps it only in a local variable.
 */
package com.veldavan.android.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldavan.android.ui.MujerAlertaLoginActivity;

public class CheckNotificationsReceiver extends BroadcastReceiver {

    private int notificationIdOne = 111;
    private NotificationManager myNotificationManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        String accessToken = MujerAlertaLoginActivity.getAccessToken(context);
    }

}
