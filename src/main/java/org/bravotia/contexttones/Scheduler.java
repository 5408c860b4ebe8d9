/*
 * Arms one one-shot wakeup alarm that fires DayReceiver at the next local 1:00 AM. The daily chain
 * continues because DayReceiver calls scheduleNext again.
 */
package org.bravotia.contexttones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class Scheduler {
    static void scheduleNext(Context c){ AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        // A fixed request code and the same Intent make every call produce an equal PendingIntent,
        // so the new alarm replaces the old one.
        PendingIntent pi=PendingIntent.getBroadcast(c,1001,new Intent(c,DayReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // Next check is at 1:00 AM, tomorrow if that time has already passed today
        Calendar due=Calendar.getInstance(); due.set(Calendar.HOUR_OF_DAY,1); due.set(Calendar.MINUTE,0); due.set(Calendar.SECOND,0); due.set(Calendar.MILLISECOND,0); if(!due.after(Calendar.getInstance())) due.add(Calendar.DATE,1);
        // Uses an exact alarm only on API 31+ when the app may schedule one; older APIs get the
        // inexact idle-allowed alarm. Any exception falls back to plain set().
        try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,due.getTimeInMillis(),pi); else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,due.getTimeInMillis(),pi);}catch(Exception e){am.set(AlarmManager.RTC_WAKEUP,due.getTimeInMillis(),pi);} }
}
