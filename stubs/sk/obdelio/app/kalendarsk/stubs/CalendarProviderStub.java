// Stands in for Android's calendar provider (authority com.android.calendar), which Robolectric
// lacks: Calendars, Events and Reminders are tables of an in-memory SQLite database; Instances
// between two times are expanded from each event's DTSTART/DTEND or RRULE/DURATION with lib-recur,
// and an instance keeps its id from query to query.
package sk.obdelio.app.kalendarsk.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.dmfs.rfc5545.Duration;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Routes query, insert and delete by the Uri's first path segment to the SQLite table of that
 * name.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final String[][] TABLES = {
            {"calendars", "account_name TEXT, account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, "
                    + "calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, sync_events INTEGER, calendar_timezone TEXT"},
            {"events", "calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, "
                    + "allDay INTEGER, eventTimezone TEXT, rrule TEXT, hasAlarm INTEGER"},
            {"reminders", "event_id INTEGER, minutes INTEGER, method INTEGER"},
            // one row per expanded instance; the unique key keeps its _id stable
            {"instances", "event_id INTEGER, begin INTEGER, end INTEGER, UNIQUE (event_id, begin)"}};

    // Instances as the provider shows them: the instance columns joined with its event's columns
    private static final String INSTANCES_VIEW = "(SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin, i.end AS end, "
            + "e.calendar_id AS calendar_id, title, description, dtstart, allDay, eventTimezone, rrule, hasAlarm "
            + "FROM instances i JOIN events e ON e._id = i.event_id WHERE i.begin <= ? AND i.end >= ?)";

    // the device has one calendar provider: a new stand-in closes the database of the one before
    private static SQLiteDatabase previous;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (previous != null)
            previous.close();
        db = previous = SQLiteDatabase.create(null);
        for (String[] table : TABLES)
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Later path segments are ignored here, so events/<id> lists every event, unlike the real
        // provider, which returns only that row.
        String table = path.get(0);
        List<String> args = new ArrayList<>();
        // instances/when/<begin>/<end>
        if (table.equals("instances")) {
            long begin = Long.parseLong(path.get(2));
            long end = Long.parseLong(path.get(3));
            expand(begin, end);
            table = INSTANCES_VIEW;
            args.add(String.valueOf(end));
            args.add(String.valueOf(begin));
        }
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, projection, selection, null, null, sortOrder, null);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Calendars are accepted without the sync-adapter parameters that the real provider
        // requires before it inserts them.
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        // <table>/<id> deletes that row
        if (path.size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{path.get(1)};
        }
        return db.delete(path.get(0), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, where the real provider updates the rows.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // Adds the instances of every event that reach into begin..end (both inclusive).
    private void expand(long begin, long end) {
        try (Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, rrule, eventTimezone FROM events", null)) {
            while (c.moveToNext()) {
                long eventId = c.getLong(0);
                long start = c.getLong(1);
                if (c.isNull(4)) {
                    if (start <= end && c.getLong(2) >= begin)
                        addInstance(eventId, start, c.getLong(2));
                    continue;
                }
                TimeZone zone = TimeZone.getTimeZone(c.getString(5));
                Duration duration = Duration.parse(c.getString(3));
                // Only RRULE is expanded here; EXDATE and RDATE, which the real provider applies,
                // are not supported.
                RecurrenceRuleIterator it = new RecurrenceRule(c.getString(4)).iterator(start, zone);
                while (it.hasNext()) {
                    long instanceStart = it.nextMillis();
                    if (instanceStart > end)
                        break;
                    long instanceEnd = duration.addTo(zone, instanceStart);
                    if (instanceEnd >= begin)
                        addInstance(eventId, instanceStart, instanceEnd);
                }
            }
        } catch (InvalidRecurrenceRuleException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void addInstance(long eventId, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", begin);
        values.put("end", end);
        db.insertWithOnConflict("instances", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
