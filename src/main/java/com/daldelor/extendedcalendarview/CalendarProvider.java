/*
 * Serves the calendar events through Android's ContentProvider interface from a single SQLite
 * table, which the nested SQLiteOpenHelper creates the first time any operation opens the
 * database. No operation examines its Uri argument, so every query, insert, update and delete
 * reaches the same table with the projection, selection, arguments and sort order passed through
 * as given. ExtendedCalendarView reads it with a query on the start_day and end_day columns.
 */
package com.daldelor.extendedcalendarview;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The calendar's local events, one SQLite table behind CONTENT_URI. Each row is one event: its key
 * (event), comment (description), type code (color), start and end in epoch milliseconds and the
 * Julian days they fall on (start_day, end_day). Selections and their arguments are passed to
 * SQLite as the callers give them.
 */
public class CalendarProvider extends ContentProvider {

    /**
     * ContentResolver routes CONTENT_URI here only when this authority is the one the provider is
     * registered under.
     */
    public static final String AUTHORITY = "com.daldelor.extendedcalendarview.calendarprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

    /**
     * Android's cursor-backed list adapters look for a column named "_id", so the key keeps that
     * name.
     */
    public static final String ID = "_id";
    public static final String EVENT = "event";
    public static final String DESCRIPTION = "description";
    public static final String COLOR = "color";
    public static final String START = "start";
    public static final String END = "end";
    /**
     * The calendar's month query compares these two columns with the shown month's first and last
     * Julian day, so a row inserted without them is never matched.
     */
    public static final String START_DAY = "start_day";
    public static final String END_DAY = "end_day";

    private static final String DATABASE_NAME = "calendar_events.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the existing table as it
     * is.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "events";

    private DatabaseHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file does not exist yet; AUTOINCREMENT keeps ids of
            // deleted rows from being handed out again.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + EVENT + " TEXT, "
                    + DESCRIPTION + " TEXT, "
                    + COLOR + " INTEGER, "
                    + START + " INTEGER, "
                    + END + " INTEGER, "
                    + START_DAY + " INTEGER, "
                    + END_DAY + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the file is opened or created lazily on the first query,
        // insert, update or delete.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // groupBy and having are always null, so the returned cursor holds plain rows of the one
        // table.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert reports failure as -1, which becomes a null Uri; a new row with id
        // 5 yields CONTENT_URI followed by "/5".
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; a null selection changes every row.
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    /**
     * A null selection deletes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory-type MIME string for every Uri, ending in ".calendarprovider.events".
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }
}
