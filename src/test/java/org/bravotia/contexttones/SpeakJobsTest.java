package org.bravotia.contexttones;

import static android.Manifest.permission.READ_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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
    String weekday = "It is " + new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date()) + ".";

    @Before public void setUp() { Phone.calendar(); }

    @Test public void speakTodayNowSaysTheWeekdayAndUpToThreeOfTodaysEvents() throws Exception {
        shadowOf(app).grantPermissions(READ_CALENDAR);
        Phone.event("Late call", Phone.today(21, 0), false);
        Phone.event("Alex visit", Phone.today(19, 0), false);
        Phone.event(null, Phone.today(8, 0), false);
        Phone.event("  ", Phone.today(8, 30), false);
        Phone.event(" Dentist ", Phone.today(9, 5), false);
        Phone.event("Holiday", Phone.today(0, 0), true);
        Activity a = Phone.open();
        Phone.tap(a, "Speak today now");
        ShadowTextToSpeech engine = shadowOf(Phone.engineReports(TextToSpeech.SUCCESS));
        assertEquals(weekday + " Holiday. Dentist at 9:05 AM. Alex visit at 7:00 PM.", engine.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
    }

    @Test public void theDailyAlarmSpeaksTodayAndArmsTheNext() throws Exception {
        Scheduler.scheduleNext(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(weekday, shadowOf(Phone.engineReports(TextToSpeech.SUCCESS)).getLastSpokenText());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void theSentenceIsTheWeekdayAloneWithoutEventsOfTodayOrAccess() {
        shadowOf(app).grantPermissions(READ_CALENDAR);
        Calendar yesterday = Phone.today(0, 0), tomorrow = Phone.today(0, 0);
        yesterday.add(Calendar.DATE, -1);
        tomorrow.add(Calendar.DATE, 1);
        Phone.event("Yesterday", yesterday, true);
        Phone.event("Tomorrow", tomorrow, true);
        assertEquals(weekday, ToneEngine.message(app));
        shadowOf(app).denyPermissions(READ_CALENDAR);
        Phone.event("Dentist", Phone.today(9, 0), false);
        assertEquals(weekday, ToneEngine.message(app));
    }

    @Test public void nothingIsSpokenOnEngineFailureAndANewSpeakShutsDownTheOld() {
        ToneEngine.speakToday(app, false);
        TextToSpeech first = Phone.engineReports(TextToSpeech.ERROR);
        assertNull(shadowOf(first).getLastSpokenText());
        ToneEngine.speakToday(app, false);
        assertTrue(shadowOf(first).isShutdown());
    }
}
