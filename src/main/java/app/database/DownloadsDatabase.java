/*
 * Keeps broadcast downloads in a DOWNLOADS table of snagscope.db at schema version 6, through one
 * process-wide instance from getInstance. insertDownload flattens a BroadcastRecord into columns,
 * readBroadcast rebuilds one from a cursor by column position, and containsDownload checks for a
 * broadcast id. Any version change, up or down, drops and recreates the table, so all stored rows
 * are lost. Each open points SQLite temporary storage at the app cache directory.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavitix.app.snagscope.CaptureStatus;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadsDatabase extends SQLiteOpenHelper {

    /**
     * Start dates are stored as month/day/year text with no time part, so a record written and
     * read back carries midnight of its start day.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    public static DownloadsDatabase instance;
    public final WeakReference<Context> contextRef;

    /**
     * Synchronized, so concurrent first calls create one helper; later calls return it whatever
     * context they pass.
     */
    public static synchronized DownloadsDatabase getInstance(Context context) {
        if (DownloadsDatabase.instance == null) {
            DownloadsDatabase.instance = new DownloadsDatabase(context.getApplicationContext());
        }

        return DownloadsDatabase.instance;
    }

    public DownloadsDatabase(Context context) {
        // Raising or lowering this version from what is on disk triggers onUpgrade or onDowngrade,
        // both of which wipe the table.
        super(context, "snagscope.db", null, 6);

        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Ignores null or already-closed cursors, so it can be called from finally without checks.
     */
    public final void closeCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed())
            return;

        cursor.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID INTEGER PRIMARY KEY aliases SQLite's rowid, which insert returns; readBroadcast
        // depends on this column order, reading ID at position 0 through IS_LOCKED at 9.
        db.execSQL(
            "CREATE TABLE DOWNLOADS (" +
            "ID INTEGER PRIMARY KEY," +
            "BROADCAST_ID TEXT," +
            "BROADCAST_STATUS TEXT," +
            "BROADCAST_START TEXT," +
            "BROADCAST_URL TEXT," +
            "PROCESSING_STATE TEXT," +
            "USER_DISPLAY_NAME TEXT," +
            "USER_NAME TEXT," +
            "IS_LIVE INTEGER," +
            "IS_LOCKED INTEGER)"
        );
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int i, int i2) {
        // A downgrade is handled exactly like an upgrade: the table and its rows are discarded.
        db.execSQL("DROP TABLE IF EXISTS DOWNLOADS");

        db.execSQL(
            "CREATE TABLE DOWNLOADS (" +
            "ID INTEGER PRIMARY KEY," +
            "BROADCAST_ID TEXT," +
            "BROADCAST_STATUS TEXT," +
            "BROADCAST_START TEXT," +
            "BROADCAST_URL TEXT," +
            "PROCESSING_STATE TEXT," +
            "USER_DISPLAY_NAME TEXT," +
            "USER_NAME TEXT," +
            "IS_LIVE INTEGER," +
            "IS_LOCKED INTEGER)"
        );
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs every time a connection opens, so temporary files go to the cache directory on each
        // open, not just once.
        db.execSQL("PRAGMA temp_store_directory = '" + contextRef.get().getCacheDir().getPath() + "';");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {
        db.execSQL("DROP TABLE IF EXISTS DOWNLOADS");

        db.execSQL(
            "CREATE TABLE DOWNLOADS (" +
            "ID INTEGER PRIMARY KEY," +
            "BROADCAST_ID TEXT," +
            "BROADCAST_STATUS TEXT," +
            "BROADCAST_START TEXT," +
            "BROADCAST_URL TEXT," +
            "PROCESSING_STATE TEXT," +
            "USER_DISPLAY_NAME TEXT," +
            "USER_NAME TEXT," +
            "IS_LIVE INTEGER," +
            "IS_LOCKED INTEGER)"
        );
    }

    /**
     * Reads by position, so the cursor must select all ten columns in table order, as SELECT *
     * does.
     */
    public final BroadcastRecord readBroadcast(Cursor cursor) {
        Date broadcastStart;
        BroadcastRecord broadcastRecord = new BroadcastRecord();
        broadcastRecord.rowId = cursor.getInt(0);
        broadcastRecord.broadcastId = cursor.getString(1);
        broadcastRecord.broadcastStatus = cursor.getString(2);

        String string = cursor.getString(3);
        try {
            // Unparseable text falls back to the current time instead of failing the whole read.
            broadcastStart = DownloadsDatabase.DATE_FORMAT.parse(string);
        } catch (ParseException unused) {
            broadcastStart = new Date();
        }
        broadcastRecord.broadcastStart = broadcastStart;
        broadcastRecord.url = cursor.getString(4);
        // valueOf needs column 5 to hold the exact name of a CaptureStatus constant and throws
        // IllegalArgumentException otherwise.
        broadcastRecord.state = CaptureStatus.valueOf(cursor.getString(5));
        broadcastRecord.userDisplayName = cursor.getString(6);
        broadcastRecord.userName = cursor.getString(7);
        // insertDownload writes 1 or 0; any other stored value reads as false.
        broadcastRecord.isLive = cursor.getInt(8) == 1;
        broadcastRecord.isLocked = cursor.getInt(9) == 1;
        return broadcastRecord;
    }

    /**
     * Stores the record as a new DOWNLOADS row and returns its ID, or -1 when it could not be
     * written.
     */
    public final long insertDownload(BroadcastRecord record) {
        ContentValues values = new ContentValues();
        values.put("BROADCAST_ID", record.broadcastId);
        values.put("BROADCAST_STATUS", record.broadcastStatus);
        // A null start becomes SQL NULL rather than formatted text.
        values.put("BROADCAST_START", record.broadcastStart == null ? null : DATE_FORMAT.format(record.broadcastStart));
        values.put("BROADCAST_URL", record.url);
        values.put("PROCESSING_STATE", record.state.label);
        values.put("USER_DISPLAY_NAME", record.userDisplayName);
        values.put("USER_NAME", record.userName);
        values.put("IS_LIVE", record.isLive ? 1 : 0);
        values.put("IS_LOCKED", record.isLocked ? 1 : 0);
        return getWritableDatabase().insert("DOWNLOADS", null, values);
    }

    /**
     * Whether a DOWNLOADS row holds this broadcast id.
     */
    public final boolean containsDownload(String broadcastId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ID FROM DOWNLOADS WHERE BROADCAST_ID = ?", new String[]{broadcastId});
        try {
            // True when at least one row matches; the schema does not prevent several rows sharing
            // one broadcast id.
            return cursor.moveToFirst();
        } finally {
            // Runs even if moveToFirst throws, so the cursor never stays open.
            closeCursor(cursor);
        }
    }
}
