/*
 * When the daily alarm fires, this receiver speaks today's message and then arms the next day's
 * alarm.
 */
package org.bravotia.contexttones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DayReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        ToneEngine.speakToday(context, true);
        Scheduler.scheduleNext(context);
    }
}
