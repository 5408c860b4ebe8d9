/*
 * Robolectric tests for the daily 1:00 AM alarm: each opens the app through its launcher intent,
 * grants or answers permissions, sends a boot broadcast or calls Scheduler.scheduleNext, then
 * reads the shadow AlarmManager's next alarm. assertNextOneAm accepts any trigger at local hour 1
 * within the coming day, while the scheduler test shifts the default zone so that the current
 * instant reads as a chosen local time.
 */
package org.bravotia.contexttones;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_CALENDAR;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    static final long MINUTE = 60_000, DAY = 24 * 60 * MINUTE;
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Requires local hour 1 and a trigger strictly after now but at most one DAY ahead, so at 0:30
     * only tonight's 1:00 passes.
     */
    static void assertNextOneAm(long at) {
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(at);
        assertEquals(1, due.get(Calendar.HOUR_OF_DAY));
        long now = System.currentTimeMillis();
        assertTrue(at > now && at <= now + DAY);
    }

    @Test public void openingTheAppShowsTodayAsksAndArmsTheAlarm() throws Exception {
        MainActivity a = (MainActivity) Phone.open();
        assertEquals("Today: " + new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(new Date())
                + "\nNext automatic day check: 1:00 AM", a.status.getText().toString());
        // Opening must request both permissions together, in this order, and leave exactly one
        // wake-up alarm.
        assertArrayEquals(new String[]{READ_CALENDAR, POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertNextOneAm(alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void connectPhoneCalendarsAsksForWhatIsStillMissing() throws Exception {
        Activity a = Phone.open();
        shadowOf(app).grantPermissions(READ_CALENDAR);
        Phone.tap(a, "Connect phone calendars");
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // With calendar access granted, only notifications are still asked for.
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Phone.tap(a, "Connect phone calendars");
        // With both granted, a tap records no new request.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test public void aPermissionAnswerReArmsTheAlarmOnce() throws Exception {
        Activity a = Phone.open();
        // This call removes the alarm armed on opening, so the one counted below comes from the
        // permission answers.
        alarms.getNextScheduledAlarm();
        Phone.allow(a);
        a.onRequestPermissionsResult(44, new String[]{READ_CALENDAR}, new int[]{PERMISSION_DENIED});
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNextOneAm(alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void bootArmsTheAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot broadcast reach its receiver before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNextOneAm(alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void schedulerPicksTodaysOneAmBeforeItAndTomorrowsAfterIt() {
        TimeZone saved = TimeZone.getDefault();
        try {
            for (long localNow : new long[]{30 * MINUTE, 12 * 60 * MINUTE + 30 * MINUTE}) {
                long now = System.currentTimeMillis();
                // This offset makes now read localNow, and the next line folds it into ±12 hours:
                // 20:00 UTC with localNow 0:30 gives +4:30.
                long offset = Math.floorMod(localNow - now, DAY);
                TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "Test"));
                Scheduler.scheduleNext(app);
                // The zone has no daylight time and localNow is whole minutes, so the trigger is
                // exact: 0:30 gives now + 30 min, and 12:30 gives floorMod(60 − 750 min, DAY) = 12
                // h 30 min.
                assertEquals(now + Math.floorMod(60 * MINUTE - localNow, DAY), alarms.peekNextScheduledAlarm().getTriggerAtMs());
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test public void schedulerUsesTheExactAlarmOnlyWhenAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Scheduler.scheduleNext(app);
        // An allowed exact alarm gets an exact window; otherwise it gets a heuristic one that
        // still fires while idle.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Scheduler.scheduleNext(app);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        assertTrue(alarms.peekNextScheduledAlarm().isAllowWhileIdle());
    }
}
