/*
 * Stand-in for the phone, the app's host (mvn -q test -Dtest=Phone): it opens the app on the events
 * of stubs/calendar.txt and prints what the app shows and speaks.
 */
package org.bravotia.contexttones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test public void run() throws Exception {
        calendar();
        for (String line : Files.readAllLines(Paths.get("stubs/calendar.txt"))) {
            String[] when = line.split(" ", 2);
            if (when[0].equals("all-day")) { event(when[1], today(0, 0), true); continue; }
            String[] hm = when[0].split(":");
            event(when[1], today(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])), false);
        }
        Activity app = open();
        allow(app);
        for (TextView t : texts(app.getWindow().getDecorView(), new ArrayList<>())) System.out.println(t.getText());
        tap(app, "Speak today now");
        System.out.println("Speaks: " + shadowOf(engineReports(TextToSpeech.SUCCESS)).getLastSpokenText());
    }

    static void calendar() { Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY); }

    /** Today at the given local time. */
    static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, minute); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Adds a one-hour instance, or an all-day one kept from UTC midnight as the calendar keeps it. */
    static void event(String title, Calendar begin, boolean allDay) {
        long at = begin.getTimeInMillis() + (allDay ? begin.get(Calendar.ZONE_OFFSET) + begin.get(Calendar.DST_OFFSET) : 0);
        ContentValues v = new ContentValues();
        v.put(Instances.TITLE, title); v.put(Instances.BEGIN, at);
        v.put(Instances.END, at + (allDay ? 24 : 1) * DateUtils.HOUR_IN_MILLIS); v.put(Instances.ALL_DAY, allDay ? 1 : 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Instances.CONTENT_URI, v);
    }

    /** Starts the activity that the launcher intent names, as a tap on the app's icon does. */
    static Activity open() throws ClassNotFoundException {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /** Answers the last permission request by allowing all that it asked. */
    static void allow(Activity a) {
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    static List<TextView> texts(View v, List<TextView> found) {
        if (v instanceof TextView) found.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    static void tap(Activity a, String words) {
        for (TextView t : texts(a.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().contains(words)) { t.performClick(); return; }
        throw new AssertionError("no \"" + words + "\" on the screen");
    }

    /** The speech engine is the host's: it reports its start to the newest engine's listener. */
    static TextToSpeech engineReports(int status) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        return engine;
    }
}
