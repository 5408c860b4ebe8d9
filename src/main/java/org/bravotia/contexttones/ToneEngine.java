/*
 * Builds a sentence with the weekday and up to three titled events from today's calendar
 * instances, then speaks it with a new TextToSpeech engine. speakToday() calls message() first, so
 * the text is fixed before the engine starts.
 */
package org.bravotia.contexttones;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ToneEngine {
    /**
     * Shared across calls; each speakToday() shuts down the previous engine before making a new
     * one.
     */
    static TextToSpeech tts;
    static String message(Context c){
        Calendar now=Calendar.getInstance(); String day=new SimpleDateFormat("EEEE",Locale.getDefault()).format(now.getTime());
        // Without READ_CALENDAR the result is only the weekday sentence, such as "It is Monday."
        StringBuilder s=new StringBuilder("It is "+day+"."); if(c.checkSelfPermission(Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED) return s.toString();
        // The query window runs from today's midnight to the next midnight.
        Calendar st=(Calendar)now.clone(); st.set(Calendar.HOUR_OF_DAY,0);st.set(Calendar.MINUTE,0);st.set(Calendar.SECOND,0);st.set(Calendar.MILLISECOND,0); Calendar en=(Calendar)st.clone(); en.add(Calendar.DATE,1);
        // All-day instances are kept from UTC midnight; only those holding today's UTC midnight count.
        long utcToday=st.getTimeInMillis()+st.get(Calendar.ZONE_OFFSET)+st.get(Calendar.DST_OFFSET);
        // Up to three titled events of today, with their start time unless all-day
        Cursor cr=null; try{ Uri.Builder b=CalendarContract.Instances.CONTENT_URI.buildUpon(); ContentUris.appendId(b,st.getTimeInMillis()); ContentUris.appendId(b,en.getTimeInMillis());
        // Sorting by BEGIN keeps the three earliest instances; indexes 0–3 below follow this
        // projection order.
        cr=c.getContentResolver().query(b.build(),new String[]{CalendarContract.Instances.TITLE,CalendarContract.Instances.BEGIN,CalendarContract.Instances.ALL_DAY,CalendarContract.Instances.END},null,null,CalendarContract.Instances.BEGIN+" ASC"); int found=0;
        // Null or blank titles are skipped and do not count toward three. All-day events get no
        // time, giving for example "It is Monday. Alex visit at 7:00 PM. Holiday." If the query
        // fails, the text built so far is returned.
        while(cr!=null&&cr.moveToNext()&&found<3){String title=cr.getString(0); long begin=cr.getLong(1); boolean all=cr.getInt(2)==1; if(title!=null&&!title.trim().isEmpty()&&(!all||begin<=utcToday&&cr.getLong(3)>utcToday)){s.append(" ").append(title.trim()); if(!all){s.append(" at ").append(new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date(begin)));} s.append("."); found++;}} }catch(Exception ignored){} finally{ if(cr!=null)cr.close(); }
        return s.toString();
    }
    static void speakToday(Context c,boolean force,Runnable done){ String msg=message(c);
        // Speech happens only in the init callback and only on SUCCESS; force chooses between
        // flushing the queue and adding to it.
        // done runs when the speech ends or cannot start; an engine that started is then shut down.
        if(tts!=null){tts.shutdown();tts=null;} tts=new TextToSpeech(c.getApplicationContext(),status->{ TextToSpeech engine=tts; UtteranceProgressListener end=new UtteranceProgressListener(){ @Override public void onStart(String id){} @Override public void onDone(String id){engine.shutdown(); done.run();} @Override public void onError(String id){onDone(id);} };
            if(status==TextToSpeech.SUCCESS){tts.setOnUtteranceProgressListener(end); tts.setLanguage(Locale.getDefault()); tts.setSpeechRate(.9f); if(tts.speak(msg,force?TextToSpeech.QUEUE_FLUSH:TextToSpeech.QUEUE_ADD,null,"context-tones")==TextToSpeech.SUCCESS) return; end.onDone(null);} else done.run(); });
    }
}
