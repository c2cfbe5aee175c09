/*
 * Stores call history in one SQLite table, call_logs, behind a lazily created shared instance that
 * keeps one writable and one readable handle open. Rows are written through insert and update, and
 * each read query turns rows into CallHistoryItem by column position in readCallLog, so the column
 * order in createTables must stay in step with it. Queries filter by numeric type codes, and
 * getAllRecords wraps each row in its own CallLogItem, ordered newest date first.
 */
package app.calllog;

import app.helpers.ChatUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.CallHistoryItem;
import model.CallLogItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogDatabase extends SQLiteOpenHelper {
    private SQLiteDatabase writeDb;
    private SQLiteDatabase readDb;
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile CallLogDatabase instance;

    /**
     * Opening both handles here runs onCreate on first use, so the table exists before any query;
     * the schema version is 1.
     */
    public CallLogDatabase(Context context) {
        super(context, "com.milatro.stringeex.db.call_logs", null, 1);
        writeDb = this.getWritableDatabase();
        readDb = this.getReadableDatabase();
    }

    /**
     * Column order sets the indexes readCallLog reads: 0 id, 4 date_time, 5 content, 6 type, 7
     * short_date, 8 duration, 9 phone_number, 10 full_name. id is INTEGER PRIMARY KEY, so SQLite
     * assigns it on insert.
     */
    private void createTables(SQLiteDatabase db) {

        String MSG_INIT_TABLE = "CREATE TABLE IF NOT EXISTS call_logs(";
        MSG_INIT_TABLE += "id INTEGER PRIMARY KEY,";
        MSG_INIT_TABLE += "call_log_id INTEGER, ";
        MSG_INIT_TABLE += "from_user_id INTEGER,";
        MSG_INIT_TABLE += "to_user_id INTEGER,";
        MSG_INIT_TABLE += "date_time TEXT, ";
        MSG_INIT_TABLE += "content TEXT, ";
        MSG_INIT_TABLE += "type INTEGER,";
        MSG_INIT_TABLE += "short_date TEXT, ";
        MSG_INIT_TABLE += "duration INTEGER,";
        MSG_INIT_TABLE += "phone_number TEXT, ";
        MSG_INIT_TABLE += "full_name TEXT, ";
        MSG_INIT_TABLE += "created INTEGER)";

        db.execSQL(MSG_INIT_TABLE);

        MSG_INIT_TABLE = "CREATE INDEX msg_id_index ON call_logs(call_log_id)";
        db.execSQL(MSG_INIT_TABLE);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static CallLogDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (CallLogDatabase.class) {
                if (instance == null) {
                    instance = new CallLogDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * An error while creating the tables is printed and not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            createTables(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the cursor's current row by position, relying on SELECT * returning the createTables
     * order. The type column becomes the status, and both content and duration are passed to
     * setDuration.
     */
    private CallHistoryItem readCallLog(Cursor cursor) {

        CallHistoryItem c = new CallHistoryItem();

        c.setId(cursor.getInt(0));
        c.setDateTime(cursor.getString(4));
        c.setDuration(cursor.getString(5));
        c.setStatus(cursor.getInt(6));
        c.setShortDate(cursor.getString(7));
        c.setDuration(cursor.getDouble(8));
        c.setPhoneNumber(cursor.getString(9));
        c.setFullName(cursor.getString(10));
        return c;
    }

    public void clear () {
        this.getWritableDatabase().execSQL("DELETE FROM call_logs");
    }

    /**
     * Types 1, 2 and 5 match the number as given, while any other type first passes it through
     * ChatUtils.normalizePhoneLocal; type 3, for example, deletes by the normalized form. Every
     * row with that exact phone_number is removed, whatever its type.
     */
    public void deleteByPhoneNumber(CallLogItem data) {
        int type = data.getType();
        String phone = (type == 2 ||
                type == 1 ||
                type == 5) ? data.getNumber() : ChatUtils.normalizePhoneLocal(data.getNumber());
        String query = "DELETE FROM call_logs WHERE phone_number =? ";
        String[] params = new String[]{phone};
        writeDb.execSQL(query, params);
    }

    /**
     * Returns the row with the highest id among types 1, 5, 4 and 6 whose phone number matches
     * exactly, or null when none matches.
     */
    public CallHistoryItem findLatestByPhone(String fromNumber) {
        String query = "SELECT * FROM call_logs WHERE phone_number = ? AND type IN (?,?,?,?) ORDER BY id DESC LIMIT 1";
        String[] params = new String[]{fromNumber, String.valueOf(1), String.valueOf(5), String.valueOf(4), String.valueOf(6)};
        Cursor cursor = readDb.rawQuery(query, params);
        CallHistoryItem c = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                c = readCallLog(cursor);
            }
            cursor.close();
        }
        return c;
    }

    /**
     * A row matches when full_name equals any of the three arguments and its type is 3, 4, 2, 1, 5
     * or 6, with the newest id first and at most 100 rows. An empty fromName returns an empty list
     * without querying.
     */
    public List<CallHistoryItem> findByFullNames(String fromName, String normalized, String phone) {
        List<CallHistoryItem> results = new ArrayList<>();
        if (fromName.length() > 0) {
            String query = "SELECT * FROM call_logs WHERE full_name IN (?,?,?) AND type IN (?,?,?,?,?,?)  ORDER BY id DESC LIMIT 100";
            String[] params = new String[]{fromName, normalized, phone, String.valueOf(3),
                    String.valueOf(4),
                    String.valueOf(2),
                    String.valueOf(1),
                    String.valueOf(5),
                    String.valueOf(6)};
            Cursor cursor = readDb.rawQuery(query, params);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        CallHistoryItem c = readCallLog(cursor);
                        results.add(c);
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    /**
     * Type 3 only; date_time is TEXT, so DESC sorts by string comparison, which follows time order
     * only if the stored strings sort that way.
     */
    public CallHistoryItem findLatestMissed() {
        String query = "SELECT * FROM call_logs WHERE type = ?  ORDER BY date_time DESC LIMIT 1";
        String[] params = new String[]{String.valueOf(3)};
        Cursor cursor = readDb.rawQuery(query, params);
        CallHistoryItem c = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                c = readCallLog(cursor);
            }
            cursor.close();
        }
        return c;
    }

    /**
     * Rows of types 3, 4, 2, 1, 6 and 5 are read first, then wrapped and re-sorted in memory.
     */
    public List<CallLogItem> getAllRecords() {
        List<CallHistoryItem> results = new ArrayList<>();
        String query = "SELECT * FROM call_logs WHERE type IN (?,?,?,?,?,?) ORDER BY date_time DESC";
        String[] params = new String[]{String.valueOf(3),
                String.valueOf(4),
                String.valueOf(2),
                String.valueOf(1),
                String.valueOf(6),
                String.valueOf(5)
        };
        Cursor cursor = readDb.rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CallHistoryItem c = readCallLog(cursor);
                    results.add(c);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        Map<String, CallLogItem> aggregatedMap = new HashMap<>();
        List<CallLogItem> aggregated = new ArrayList<>(aggregatedMap.values());

        // Each row becomes its own CallLogItem through addCall(item, 1); rows are not merged.
        for (CallHistoryItem item : results) {
            CallLogItem newRecord = new CallLogItem();
            newRecord.addCall(item, 1);
            aggregated.add(newRecord);
        }

        // Sorted ascending by getDateTime and then reversed for newest first. Collections.sort is
        // stable, so rows with equal date times end up in reverse query order: rows A then B with
        // the same time come out as B then A.
        Collections.sort(aggregated, new Comparator<CallLogItem>() {
            @Override
            public int compare(CallLogItem lhs, CallLogItem rhs) {
                return lhs.getDateTime().compareTo(rhs.getDateTime());
            }
        });

        Collections.reverse(aggregated);
        return aggregated;
    }

    /**
     * getDuration goes into both content and duration, and call_log_id, the user ids and created
     * stay NULL. Returns the new row id narrowed to int, or -1 when SQLite rejects the insert.
     */
    public int insert(CallHistoryItem d) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date_time", d.getDateTime());
        contentValues.put("content", d.getDuration());
        contentValues.put("type", d.getCallType());
        contentValues.put("short_date", d.getShortDate());
        contentValues.put("duration", d.getDuration());
        contentValues.put("phone_number", d.getPhoneNumber());
        contentValues.put("full_name", d.getFullName());
        return (int) writeDb.insert("call_logs", null, contentValues);
    }

    /**
     * Rewrites content and type of the row with a matching id and returns the number of rows
     * changed, 0 when no row has that id.
     */
    public int update(CallHistoryItem d) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", d.getDuration());
        contentValues.put("type", d.getCallType());
        return writeDb.update("call_logs", contentValues, "id = ?", new String[]{String.valueOf(d.getId())});
    }
}
