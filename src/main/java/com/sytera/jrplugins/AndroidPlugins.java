/*
 * Static entry points for a host activity: switching on immersive full-screen mode, reading the
 * app's version code, and scheduling or cancelling notification alarms. Every scheduling method
 * wraps an intent for AlarmReceiver, carrying the notification text as the "name" extra, in a
 * broadcast PendingIntent whose request code is the caller's alarmID, and hands it to AlarmManager
 * as an RTC_WAKEUP alarm. Because the request code identifies the PendingIntent, reusing an
 * alarmID replaces the earlier alarm, and pushNotificationsClear with that ID cancels it.
 */
package com.sytera.jrplugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class AndroidPlugins {

	/**
	 * Shared across calls and created once, bound to the activity passed on the first
	 * KitKat-or-later call.
	 */
	static ImmersiveController immersive;
    public static void enableImmersion(Activity currentActivity){
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(immersive == null){
				// The constructor only stores the activity, so this first call does not hide the
				// bars; later calls do, through hideSystemUI.
				immersive =  new ImmersiveController(currentActivity);
				Log.v("JR PLUGINS", "Immersive Controller Created");
			}
			else{
				 Log.v("JR PLUGINS", "Immersive Controller Already Exist");
				 immersive.hideSystemUI();
			}
			
		}
    	else{
    		Log.v("JR PLUGINS", "SDK version to low");
    	}
    }
    
    public static int getBundleVersion(Activity currentActivity){
    	// Returned unchanged if the package lookup fails.
    	int bundleVersion = 1;
    	try {
			bundleVersion = currentActivity.getApplicationContext().getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionCode;
			
			 Log.v("JR PLUGINS", "get bundle version success: " + bundleVersion);
		} catch (PackageManager.NameNotFoundException e) {
			 Log.v("JR PLUGINS", "get bundle version failed");
		}
    	return bundleVersion;
    }

    public static void pushNotificationsClear(int alarmID,Activity currentActivity){
    
        System.out.println("notification cancel");
        AlarmManager alarmMgr = (AlarmManager) currentActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(currentActivity, AlarmReceiver.class);
        // Extras are not part of PendingIntent matching, so this intent without "name" still
        // matches the one scheduled with the same alarmID and receiver, which is what lets cancel
        // find it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(currentActivity, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            alarmMgr.cancel(alarmIntent);
        }
        catch (Exception e) {

        }
    }

    public static void repeatMonthlyNotification(String name, int alarmID, int minute, int hour, int day, Activity currentActivity){
    	Calendar calendar = Calendar.getInstance();            
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);    
        calendar.set(Calendar.DATE, day);
        
        // The month length comes from the calendar after its date is set, and the long literals
        // keep the product from overflowing int: 31 days gives 31*24*60*60*1000 = 2,678,400,000
        // ms, above int's maximum of 2,147,483,647. The interval is fixed at registration, so each
        // repeat comes exactly that many days after the last, whatever the length of later months.
        long interval = (calendar.getActualMaximum( Calendar.DAY_OF_MONTH)) * 24l * 60l * 60l * 1000l;
        
        Log.v("JR PLUGINS", "register monthly: " + day + "/" +  hour + ": " + minute + " interval " + calendar.getActualMaximum( Calendar.DAY_OF_MONTH) + " days");
        
        // Seconds and milliseconds keep the current time's values. As in the weekly variant, a
        // trigger time already past moves one interval on, to the same date next month.
        long triggerTime = calendar.getTimeInMillis();
        if (System.currentTimeMillis() > triggerTime) triggerTime += interval;
        
        Intent intent = new Intent(currentActivity, AlarmReceiver.class);
        intent.putExtra("name", name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent);
     
    }
    
    public static void repeatWeeklyNotification(String name, int alarmID, int minute, int hour, int day, Activity currentActivity){
   
        Calendar calendar = Calendar.getInstance();            
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);    
        // day follows Calendar's DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday, and
        // moves the date within the current week, so the result may lie in the past.
        calendar.set(Calendar.DAY_OF_WEEK, day);   
        
        Log.v("JR PLUGINS", "register weekly: " +  hour + ": " + minute);
        
        // 7*24*60*60*1000 = 604,800,000 ms, which still fits in int before being widened to long.
        long interval = 7 * 24 * 60 * 60 * 1000;
        long triggerTime = calendar.getTimeInMillis();
        if (System.currentTimeMillis() > triggerTime) triggerTime += interval; // push a past trigger time one week into the future
        
        Intent intent = new Intent(currentActivity, AlarmReceiver.class);
        intent.putExtra("name", name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent);
      
    }
    
    public static void repeatNotification(String name, int alarmID,String startTime,String interTime, Activity currentActivity){
        System.out.println("notification start (repeat) " + name +" "+ startTime);

        // startTime and interTime are decimal second counts; a non-numeric string makes parseLong
        // throw NumberFormatException. For example "60" and "3600" fire first one minute from now,
        // then every 3,600,000 ms.
        long firstSeconds = Long.parseLong(startTime) ;

        long repeatSeconds = Long.parseLong(interTime) ;

        Intent intent = new Intent(currentActivity, AlarmReceiver.class);
        intent.putExtra("name", name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstSeconds*1000, 1000*repeatSeconds, pendingIntent);
    }


    public static void pushNotificationsStart(String name, int alarmID,String startTime, Activity currentActivity){
        System.out.println("notification start " + name +" "+ startTime);

        long firstSeconds = Long.parseLong(startTime) ;

        Intent intent = new Intent(currentActivity, AlarmReceiver.class);
        intent.putExtra("name", name);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, alarmID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
        // One-shot alarm: fires once at now plus startTime seconds, with no repeat.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstSeconds*1000, pendingIntent);
    }
}
