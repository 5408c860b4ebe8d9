/*
 * Robolectric tests of the spoken day summary, run in a GMT+12 default zone with the calendar
 * provider replaced by CalendarStub. Events go in through Phone.event, and speech starts from the
 * button, the daily alarm or ToneEngine.speakToday. Each test has the shadow TextToSpeech engine
 * report success or failure before its last spoken text is read.
 */
package org.bravotia.contexttones;

import static android.Manifest.permission.READ_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver.PendingResult;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeakJobsTest {
    Application app = RuntimeEnvironment.getApplication();
    TimeZone saved = TimeZone.getDefault();
    String weekday;

    // Ahead of UTC, where yesterday's all-day instance runs into today
    @Before public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12"));
        // This expected opening sentence is computed in the shifted zone so that its weekday
        // matches the app's local date.
        weekday = "It is " + new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date()) + ".";
        Phone.calendar();
    }

    @After public void tearDown() { TimeZone.setDefault(saved); }

    @Test public void speakTodayNowSaysTheWeekdayAndUpToThreeOfTodaysEvents() throws Exception {
        shadowOf(app).grantPermissions(READ_CALENDAR);
        Phone.event("Late call", Phone.today(21, 0), false);
        Phone.event("Alex visit", Phone.today(19, 0), false);
        Phone.event(null, Phone.today(8, 0), false);
        Phone.event("  ", Phone.today(8, 30), false);
        Phone.event(" Dentist ", Phone.today(15, 5), false);
        Phone.event("Holiday", Phone.today(0, 0), true);
        Activity a = Phone.open();
        Phone.tap(a, "Speak today now");
        ShadowTextToSpeech engine = shadowOf(Phone.engineReports(TextToSpeech.SUCCESS));
        // Null and blank titles are dropped and padding is trimmed. The all-day event comes first
        // without a time, timed ones follow by start, and only three are kept, so the 9 PM call is
        // left out.
        assertEquals(weekday + " Holiday. Dentist at 3:05 PM. Alex visit at 7:00 PM.", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    }

    @Test public void theDailyAlarmSpeaksTodayAndArmsTheNext() throws Exception {
        Scheduler.scheduleNext(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the alarm's PendingIntent, and idling delivers it; with no events or access, the
        // weekday alone is spoken.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(weekday, shadowOf(Phone.engineReports(TextToSpeech.SUCCESS)).getLastSpokenText());
        assertNotNull(alarms.peekNextScheduledAlarm());
        // DayReceiver is the manifest's first receiver.
        PendingResult call = shadowOf(shadowOf(app).getRegisteredReceivers().get(0).broadcastReceiver).getOriginalPendingResult();
        // The broadcast is still open after speech starts and finishes only when the main looper
        // runs again.
        assertFalse(shadowOf(call).getFuture().isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(call).getFuture().isDone());
    }

    @Test public void theSentenceIsTheWeekdayAloneWithoutEventsOfTodayOrAccess() {
        shadowOf(app).grantPermissions(READ_CALENDAR);
        Calendar yesterday = Phone.today(0, 0), tomorrow = Phone.today(0, 0);
        yesterday.add(Calendar.DATE, -1);
        tomorrow.add(Calendar.DATE, 1);
        // In GMT+12, yesterday's all-day instance ends at today's local noon, so it overlaps
        // today, yet it must not be spoken; tomorrow's starts at its local noon.
        Phone.event("Yesterday", yesterday, true);
        Phone.event("Tomorrow", tomorrow, true);
        assertEquals(weekday, ToneEngine.message(app));
        // Without calendar access, even a timed event today leaves only the weekday.
        shadowOf(app).denyPermissions(READ_CALENDAR);
        Phone.event("Dentist", Phone.today(9, 0), false);
        assertEquals(weekday, ToneEngine.message(app));
    }

    @Test public void aNewSpeakShutsDownTheOldAndEngineFailureSpeaksNothingButEnds() {
        int[] ended = {0};
        ToneEngine.speakToday(app, false, () -> ended[0]++);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ToneEngine.speakToday(app, false, () -> ended[0]++);
        // A second speakToday shuts down the first engine, the second engine's failure speaks
        // nothing, and only one end callback has run.
        assertTrue(shadowOf(first).isShutdown());
        assertNull(shadowOf(Phone.engineReports(TextToSpeech.ERROR)).getLastSpokenText());
        assertEquals(1, ended[0]);
    }
}
