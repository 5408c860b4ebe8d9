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
        // goAsync keeps the broadcast, and so the process, alive until the speech ends.
        ToneEngine.speakToday(context, true, goAsync()::finish);
        Scheduler.scheduleNext(context);
    }
}
