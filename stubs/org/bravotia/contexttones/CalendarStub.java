/*
 * Stand-in for the phone's calendar provider: it keeps inserted instances in SQLite and answers
 * .../instances/when/<begin>/<end> with the rows that overlap that window.
 */
package org.bravotia.contexttones;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import java.util.List;

public class CalendarStub extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE instances (" + Instances.TITLE + " TEXT, " + Instances.BEGIN + " INTEGER, "
                + Instances.END + " INTEGER, " + Instances.ALL_DAY + " INTEGER)");
        return true;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("instances", null, values)));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String begin = path.get(path.size() - 2), end = path.get(path.size() - 1);
        // Only the window is applied here; the selection and its arguments are ignored, whereas
        // the platform's calendar provider also filters by them.
        return db.query("instances", projection, Instances.BEGIN + " < ? AND " + Instances.END + " > ?",
                new String[]{end, begin}, null, null, sortOrder);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
