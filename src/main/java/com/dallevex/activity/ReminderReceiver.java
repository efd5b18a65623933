/*
 * Keeps a daily 20:00 notification going. schedule sets a one-shot wake-up alarm for the next
 * 20:00, and onReceive posts the notification and then calls schedule again for the following day.
 */
package com.dallevex.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {
    public static void schedule(Context context) {
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, 20); when.set(Calendar.MINUTE, 0); when.set(Calendar.SECOND, 0);
        // If 20:00 today is now or already past, the alarm moves to tomorrow. For example, a call
        // at 21:15 targets 20:00 the next day.
        if (when.getTimeInMillis() <= System.currentTimeMillis()) when.add(Calendar.DAY_OF_YEAR, 1);
        // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // call, so a new alarm replaces the old one instead of adding a second.
        PendingIntent pending = PendingIntent.getBroadcast(context, 41, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pending);
    }
    @Override public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("daily","Preguntas diarias",NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open=PendingIntent.getActivity(context,1,new Intent(context,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            // The fixed id 41 makes a new reminder replace one that is still shown.
            manager.notify(41,new Notification.Builder(context,"daily").setSmallIcon(R.drawable.ic_vios).setContentTitle("¿Cómo te encuentras hoy?").setContentText("Tus tres preguntas diarias en VIOS.").setContentIntent(open).setAutoCancel(true).build());
            schedule(context);
        }catch(Exception ignored){}
    }
}
