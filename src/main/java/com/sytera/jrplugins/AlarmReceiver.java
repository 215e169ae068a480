/*
 * Handles an alarm broadcast by posting a status-bar notification whose text is the intent's
 * "name" extra. The icon and sound are looked up by resource name in the app's own package, and
 * tapping the notification relaunches the app's launcher activity.
 */
package com.sytera.jrplugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification(context,intent);
    }

    private void showNotification(Context context,Intent intent){
        final String appPackageName = context.getPackageName();

        Bundle extras = intent.getExtras();

        // Every scheduling method in AndroidPlugins puts this extra; pushNotificationsClear builds
        // its intent without it, but that intent is only used for cancelling.
        String name = extras.getString("name");

        System.out.println("ready to post notification");

        Resources res = context.getResources();
        int icon_id = res.getIdentifier("icon", "drawable", appPackageName);
        int sound_id = res.getIdentifier("notif", "raw", appPackageName);

        long mil = System.currentTimeMillis();
        NotificationManager notificationMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = new Notification(icon_id, name, mil);
        noti.sound = Uri.parse("android.resource://" + appPackageName + "/" + sound_id);

        String appName = context.getString(context.getApplicationInfo().labelRes);

        PackageManager manager = context.getPackageManager();
        Intent launchIntent = manager.getLaunchIntentForPackage(appPackageName);

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity forward instead of
        // stacking a new copy; request code 0 with FLAG_CANCEL_CURRENT means each notification
        // replaces the previous PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        noti.setLatestEventInfo(context, appName, name, pendingIntent);

        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        // Fixed id 0: a new alarm's notification replaces one still showing instead of adding a
        // second.
        notificationMan.notify(0,noti);
    }
}
