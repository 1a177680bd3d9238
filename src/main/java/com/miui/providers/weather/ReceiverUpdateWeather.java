/*
 * Keeps a repeating alarm that rebroadcasts to this receiver, and passes each wake-up on to the
 * weather app's update service. A "startService" action arms the alarm only when the network is up
 * and the alarm is not already marked started. A connectivity change disarms it on loss; otherwise
 * it rearms it and requests an update. Any other broadcast, including the alarm itself, only
 * requests an update.
 */
package com.miui.providers.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;

public class ReceiverUpdateWeather extends BroadcastReceiver {

    private Context mContext = null;
    /**
     * Static so the start check in onReceive sees the value left by an earlier broadcast;
     * startUpdate sets it and stopUpdate clears it.
     */
    public static boolean sIsStarted = false;

    public void startUpdate() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // This intent has no action, so when the alarm fires onReceive takes its final branch and
        // requests an update.
        Intent updateIntent = new Intent(mContext, ReceiverUpdateWeather.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, updateIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // First fires 15 minutes from now, then every 15 minutes. ELAPSED_REALTIME does not wake
        // the device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        sIsStarted = true;
    }

    public void stopUpdate() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Same component and request code as in startUpdate, so the PendingIntent matches that
        // alarm and cancel removes it.
        Intent updateIntent = new Intent(mContext, ReceiverUpdateWeather.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, updateIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        sIsStarted = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be set before startUpdate, stopUpdate or startUpdateService, which all read
        // mContext.
        mContext = context;
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)
                && action.equals("startService")
                && !sIsStarted && isNetworkConnected(context)) {
            startUpdate();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // A missing extra defaults to false and is read as still connected.
            boolean isNetworkDisconnected = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (isNetworkDisconnected) {
                stopUpdate();
            } else {
                startUpdate();
                startUpdateService(63);
            }
        } else {
            startUpdateService(63);
        }
        System.exit(0);
    }

    private void startUpdateService(int cmdType) {
        Intent it = new Intent();
        it.putExtra("service_cmd", cmdType);
        // An explicit component in another package, so the command goes straight to that service.
        it.setClassName("com.miui.weather2",
                "com.miui.weather2.service.UpdateService");
        mContext.startService(it);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        // Null when no network is active.
        return networkinfo != null && networkinfo.isConnected();
    }
}
