/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It keeps calendars and events in an in-memory SQLite database and answers the
 * inserts and queries that the app makes. The tests and the start command register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY), as the device
 * would provide it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.NAME + " TEXT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER, "
                        + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                        + Calendars.VISIBLE + " INTEGER, " + Calendars.SYNC_EVENTS + " INTEGER)");
                db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, " + Events.DESCRIPTION + " TEXT, " + Events.EVENT_TIMEZONE + " TEXT, "
                        + Events.ALL_DAY + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        // Unlike the device's calendar provider, every path other than /calendars goes to Events,
        // and an ID at the end of the path is ignored. A query on one event's URI therefore
        // matches every row the selection allows.
        return uri.getPath().startsWith("/calendars") ? "Calendars" : "Events";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The device's provider updates and deletes rows, but this stub throws for both.
        throw new UnsupportedOperationException("the app does not update calendar entries");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app does not delete calendar entries");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
