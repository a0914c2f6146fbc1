package com.beldavex.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a notification button's work on to BeldavexIntentService. A job service can't be started
 * through PendingIntent.getService on Android 8 and later, so the buttons send a broadcast here.
 */
public class BeldavexIntentReceiver extends BroadcastReceiver {

    /** In place of PendingIntent.getService for an intent aimed at BeldavexIntentService. */
    public static PendingIntent getService(Context context, int requestCode, Intent serviceIntent, int flags) {
        Intent intent = new Intent(context, BeldavexIntentReceiver.class).putExtras(serviceIntent);
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BeldavexIntentService.enqueue(context, new Intent(context, BeldavexIntentService.class).putExtras(intent));
    }
}
