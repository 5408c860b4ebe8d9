/*
 * On any broadcast this receiver gets, it re-arms the daily alarm through Scheduler.
 */
package org.bravotia.contexttones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { Scheduler.scheduleNext(context); }
}
