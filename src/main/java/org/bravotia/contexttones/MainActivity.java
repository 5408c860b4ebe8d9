/*
 * Builds the single screen in code, asks for calendar access (and notification access on API 33+),
 * arms the daily alarm and shows today's date. The buttons either speak today's message through
 * ToneEngine or ask for permissions again. Every permission answer re-arms the alarm through
 * Scheduler, whatever the user chose.
 */
package org.bravotia.contexttones;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity {
    LinearLayout root;
    TextView status;
    /**
     * Pink is the accent for the kicker and status lines; white is the default text colour set by
     * label().
     */
    int pink = Color.rgb(255,107,197), white = Color.WHITE;

    /**
     * buildUi() must run before refresh(), because refresh() writes to the status view that
     * buildUi() creates.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); buildUi(); requestPermissionsIfNeeded(); Scheduler.scheduleNext(this); refresh(); }

    /**
     * Builds one styled text line; size is passed to setTextSize, which reads it in sp.
     */
    TextView label(String s, int size, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(white); t.setTextSize(size); t.setPadding(0,12,0,12); if(bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    Button button(String s) { Button b = new Button(this); b.setText(s); b.setTextSize(17); b.setAllCaps(false); return b; }

    /**
     * Assigns the root and status fields; the rest of the screen is static text with no later
     * updates.
     */
    void buildUi() {
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Color.rgb(17,18,26));
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(34,42,34,42);
        sv.addView(root); setContentView(sv);

        TextView kicker = label("Example Studio × Demo Works", 14, true); kicker.setTextColor(pink); root.addView(kicker);
        root.addView(label("Context Tones", 34, true));
        root.addView(label("Know what day it is without having to remember to check.", 18, false));
        status = label("", 19, true); status.setTextColor(pink); root.addView(status);

        // Passes force=true, so a tap flushes any speech still queued instead of waiting behind
        // it.
        Button speak = button("🔊  Speak today now"); speak.setOnClickListener(v -> ToneEngine.speakToday(this,true,()->{})); root.addView(speak);
        Button cal = button("📅  Connect phone calendars"); cal.setOnClickListener(v -> requestPermissionsIfNeeded()); root.addView(cal);

        root.addView(label("7 DAY PROFILES", 14, true));
        for(String d: new String[]{"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"}) root.addView(label("• " + d + " — automatic spoken day context", 17, false));
        root.addView(label("CALENDAR CONTEXT", 14, true));
        root.addView(label("Events from every calendar synced into Android can be included automatically. Example: “It’s Monday. You have an Alex visit today at 7 PM.”", 16, false));
        root.addView(label("ONE-DAY OVERRIDES", 14, true));
        root.addView(label("Temporary date messages are part of the rule system and expire automatically.", 16, false));
        root.addView(label("v1.0.0 • Free Core", 13, false));
    }

    /**
     * Collects only the permissions still missing and asks for them in one dialog; nothing is
     * shown when all are granted. POST_NOTIFICATIONS is only checked on API 33 and later, where it
     * is a runtime permission.
     */
    void requestPermissionsIfNeeded() {
        ArrayList<String> needed = new ArrayList<>();
        if(checkSelfPermission(Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.READ_CALENDAR);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!needed.isEmpty()) requestPermissions(needed.toArray(new String[0]), 44);
    }
    /**
     * The 1:00 AM text is fixed here and is not read from Scheduler, so both places must change
     * together.
     */
    void refresh(){ status.setText("Today: " + new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(new Date()) + "\nNext automatic day check: 1:00 AM"); }
    /**
     * Re-arming needs no check of the result, because scheduleNext reuses the same PendingIntent
     * and replaces any pending alarm instead of adding another.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){ super.onRequestPermissionsResult(requestCode,permissions,grantResults); Scheduler.scheduleNext(this);} }
