/*
 * Keeps one process-wide store built on the application context, with reference-counted open and
 * close. A caller must call open before getRecord, insertRecord, updateProgress or deleteRecord,
 * because they use db, which is null until the first open and again after the last close. Each
 * open needs exactly one matching close.
 */
package app.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite table of partial downloads keyed by the ".download" path. Tasks share the one store and
 * each opens and closes it; the database stays open until the last close.
 */
public class DownloadRecordStore extends SQLiteOpenHelper {
    private static final String TABLE = "download_record";
    /**
     * Built on getApplicationContext, so the store never keeps an Activity alive.
     */
    private static DownloadRecordStore instance;

    private SQLiteDatabase db;
    /**
     * Number of open() calls not yet matched by close().
     */
    private int openCount = 0;

    private DownloadRecordStore(Context context) {
        // Schema version 1; onUpgrade does nothing, so any later schema change needs code there.
        super(context, "download_record.db", null, 1);
    }

    public static synchronized DownloadRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRecordStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, downloaded INTEGER, total INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        // Only the first open opens the database. For open, open, close, db stays open; the second
        // close closes it.
        if (openCount++ == 0) {
            db = getWritableDatabase();
        }
    }

    @Override
    public synchronized void close() {
        // A close with no open pending leaves the count at zero instead of driving it negative.
        if (openCount > 0 && --openCount == 0) {
            super.close();
            db = null;
        }
    }

    public synchronized DownloadRecord getRecord(String path) {
        Cursor c = db.rawQuery("SELECT downloaded, total FROM " + TABLE + " WHERE path = ?", new String[]{path});
        try {
            // No row for the path returns null, not an empty record.
            if (!c.moveToFirst()) {
                return null;
            }
            DownloadRecord record = new DownloadRecord();
            record.setPath(path);
            record.setDownloadedSize(c.getInt(0));
            record.setTotalSize(c.getInt(1));
            return record;
        } finally {
            c.close();
        }
    }

    public synchronized void insertRecord(DownloadRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.getPath());
        values.put("downloaded", record.getDownloadedSize());
        values.put("total", record.getTotalSize());
        // CONFLICT_REPLACE overwrites the row of an existing path instead of failing.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void updateProgress(String path, int downloaded) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        // A path with no row matches nothing, so no row is created.
        db.update(TABLE, values, "path = ?", new String[]{path});
    }

    public synchronized void deleteRecord(DownloadRecord record) {
        db.delete(TABLE, "path = ?", new String[]{record.getPath()});
    }
}
