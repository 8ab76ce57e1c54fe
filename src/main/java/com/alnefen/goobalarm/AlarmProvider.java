/*
 * Exposes one SQLite table of alarms through a content provider, serving the whole table at the
 * "alarm" path and a single row at "alarm/<number>". Each operation first resolves the URI through
 * the shared static matcher, then acts on the database owned by the helper built in onCreate, and
 * then notifies the content resolver so observers of that URI can refresh. Inserts fill each
 * column the caller left out, other than _id, with a default, and updates are accepted only for
 * single rows. The helper creates the table with two seeded rows; on a schema version change it
 * drops and rebuilds the table, discarding stored alarms.
 */
package com.alnefen.goobalarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class AlarmProvider extends ContentProvider {
    // uri matcher constants
    private static final int ALARMS = 1;
    private static final int ALARMS_ITEM = 2;

    // URI matcher for the content provider
    private static final UriMatcher uriMatcher;

    // SQLite open helper
    private SQLiteOpenHelper databaseHelper;

    static {
        // NO_MATCH makes any unregistered URI match to -1, which each operation below rejects with
        // an exception. The # wildcard matches only digits, so an ALARMS_ITEM URI always carries a
        // numeric second path segment.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.alnefen.goobalarm", "alarm", ALARMS);
        uriMatcher.addURI("com.alnefen.goobalarm", "alarm/#", ALARMS_ITEM);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            // With the whole-table URI the caller's selection passes through unchanged, so a null
            // selection deletes every row.
            case ALARMS:
                break;
            case ALARMS_ITEM:
                // Path segment 0 is "alarm", so index 1 holds the row id.
                String alarmId = uri.getPathSegments().get(1);
                // validates that the id is numeric
                Long.parseLong(alarmId);
                // The id is ANDed in front of any caller selection, e.g. id 7 with "enabled=1"
                // becomes "_id=7 AND (enabled=1)".
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + alarmId;
                } else {
                    selection = "_id=" + alarmId + " AND (" + selection + ")";
                }
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }
        count = db.delete("alarms", selection, selectionArgs);
        // Observers are notified with the URI as given, even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALARMS:
                return "vnd.android.cursor.dir/alarms";
            case ALARMS_ITEM:
                return "vnd.android.cursor.item/alarms";
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI accepts inserts; SQLite assigns the new row's id, which is returned
        // inside the resulting URI.
        if (uriMatcher.match(uri) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }

        // Copying leaves the caller's ContentValues untouched while defaults are added; a null
        // argument yields a row made wholly of defaults.
        ContentValues values = (initialValues != null) ? new ContentValues(initialValues) : new ContentValues();

        // Each default matches the value the seeded rows in DatabaseHelper.onCreate use, so a
        // caller can insert with only the fields it cares about.
        if (!values.containsKey("hour")) {
            values.put("hour", 0);
        }

        if (!values.containsKey("minutes")) {
            values.put("minutes", 0);
        }

        if (!values.containsKey("daysofweek")) {
            values.put("daysofweek", 0);
        }

        if (!values.containsKey("alarmtime")) {
            values.put("alarmtime", 0);
        }

        if (!values.containsKey("enabled")) {
            values.put("enabled", 0);
        }

        if (!values.containsKey("vibrate")) {
            values.put("vibrate", 0);
        }

        if (!values.containsKey("message")) {
            values.put("message", "");
        }

        if (!values.containsKey("alert")) {
            values.put("alert", "");
        }

        if (!values.containsKey("wifistrength")) {
            values.put("wifistrength", 50);
        }

        if (!values.containsKey("wifiweakness")) {
            values.put("wifiweakness", 10);
        }

        if (!values.containsKey("dismissType")) {
            values.put("dismissType", 3);
        }

        if (!values.containsKey("wifiSSID")) {
            values.put("wifiSSID", "");
        }

        if (!values.containsKey("mediaFile")) {
            values.put("mediaFile", "");
        }

        if (!values.containsKey("soundType")) {
            values.put("soundType", 0);
        }

        if (!values.containsKey("crescendo")) {
            values.put("crescendo", 10);
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowId = db.insert("alarms", "message", values);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so it is turned into an
        // SQLException here.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        } else {

            AlarmLog.log("Added alarm rowId = " + rowId);

            // The returned and notified URI is built from Alarm.Columns.CONTENT_URI rather than
            // from the argument.
            Uri alarmUri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(alarmUri, null);
            return alarmUri;
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created lazily on the first
        // getWritableDatabase or getReadableDatabase call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case ALARMS:
                qb.setTables("alarms");
                break;
            case ALARMS_ITEM:
                qb.setTables("alarms");
                // For one row the id becomes a fixed WHERE term, which the query builder combines
                // by AND with the caller's selection.
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // A null cursor is logged and returned as-is, so callers must handle null.
        if (cursor == null) {
            AlarmLog.log("Alarms.query: failed");
        } else {
            // Registering the URI lets the cursor learn of later notifyChange calls made for it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        long rowId = 0;
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Only single-row updates are allowed: the caller's selection and arguments are replaced
        // by the id, so count is 0 or 1, and a whole-table or unknown URI throws.
        switch (match) {
            case ALARMS_ITEM:
                String alarmIdString = uri.getPathSegments().get(1);
                rowId = Long.parseLong(alarmIdString);
                selection = "_id=" + rowId;
                count = db.update("alarms", values, selection, null);
                AlarmLog.log("*** notifyChange() rowId: " + rowId + " url " + uri);

                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case ALARMS:
            default:
                throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }

        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // 6 is the schema version; an installed database with an older version makes
            // SQLiteOpenHelper call onUpgrade.
            super(context, "alarms.db", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the id returned by insert equals
            // the row's _id.
            db.execSQL("CREATE TABLE alarms (" +
                        "_id INTEGER PRIMARY KEY," +
                        "hour INTEGER, "   +
                        "minutes INTEGER, "   +
                        "daysofweek INTEGER, "   +
                        "alarmtime INTEGER, "   +
                        "enabled INTEGER, "   +
                        "vibrate INTEGER, "   +
                        "message TEXT, "      +
                        "alert TEXT,"       +
                        "wifistrength INTEGER, " +
                        "wifiweakness INTEGER, " +
                        "dismissType INTEGER, " +
                        "wifiSSID TEXT, " +
                        "mediaFile TEXT, " +
                        "soundType INTEGER, " +
                        "crescendo INTEGER);");

            // insert default alarms
            String insertMe = "INSERT INTO alarms (" +
                "hour, minutes, " +
                "daysofweek, alarmtime, " +
                "enabled, vibrate, " +
                "message, alert," +
                "wifistrength,wifiweakness," +
                "dismissType,wifiSSID," +
                "mediaFile,soundType," +
                "crescendo" +
                ") VALUES ";
            // Two disabled rows are seeded, at 8:30 and 9:00, each with its own daysofweek value;
            // the other columns match insert's defaults.
            db.execSQL(insertMe + "(8, 30, "
                      + 31
                      + ", 0, 0, 0, '', '', 50, 10, 3, '', '', 0, 10);");
            db.execSQL(insertMe + "(9, 0,  "
                      + 96
                      + ", 0, 0, 0, '', '', 50, 10, 3, '', '', 0, 10);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AlarmLog.log("Upgrading alarms database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Every stored alarm is lost: the table is dropped and recreated holding only the two
            // seeded rows.
            db.execSQL("DROP TABLE IF EXISTS alarms");
            onCreate(db);
        }
    }

}
