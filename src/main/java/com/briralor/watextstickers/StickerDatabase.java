/*
 * Stores the stickers' text and direction in an SQLite table named emoji, seeded with a fixed list
 * of short replies, plus a one-row version table holding a counter. A single process-wide
 * instance, built lazily on the application context, returns rows as StickerRow objects or as a
 * raw cursor. Each text or direction update also increments the counter, so a reader comparing
 * getVersion results can tell that something was edited. DatabaseHelper creates the schema at
 * version 3 and migrates or rebuilds files from other versions.
 */
package com.briralor.watextstickers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class StickerDatabase {
    /**
     * volatile together with the double-checked lock in getInstance, so another thread never sees
     * a partly built instance.
     */
    private static volatile StickerDatabase instance;
    private final DatabaseHelper dbHelper;

    private StickerDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public static StickerDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (StickerDatabase.class) {
                if (instance == null) {
                    // Storing the application context keeps the singleton from retaining whatever
                    // shorter-lived context the caller passed.
                    instance = new StickerDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void bumpVersion() {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The table holds a single row, so this raises the only counter, for example from 4 to 5.
        database.execSQL("update version set data=data+1");
    }

    StickerRow getSticker(long id) {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select _id,data,direction from emoji where" +
            " _id=?", new String[] {Long.toString(id)});
        cursor.moveToFirst();
        StickerRow row = new StickerRow();
        row.id = cursor.getLong(0);
        row.text = cursor.getString(1);
        row.direction = cursor.getInt(2);
        cursor.close();
        return row;
    }

    List<StickerRow> getAllStickers() {
        final List<StickerRow> result = new ArrayList<>();
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // No ORDER BY is given, so rows come back in whatever order SQLite yields them.
        Cursor cursor = database.rawQuery("select _id,data,direction from emoji", null);
        while (cursor.moveToNext()) {
            StickerRow row = new StickerRow();
            row.id = cursor.getLong(0);
            row.text = cursor.getString(1);
            row.direction = cursor.getInt(2);
            result.add(row);
        }
        cursor.close();
        return result;
    }

    void updateDirection(long id, int direction) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("direction", direction);
        // The long id is concatenated into the where clause, giving for example "_id=7"; an
        // unknown id matches no row, yet the counter is still bumped.
        database.update("emoji", values, "_id=" + id, null);
        bumpVersion();
    }

    void updateText(long id, String text) {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("data", text);
        database.update("emoji", values, "_id=" + id, null);
        bumpVersion();
    }

    Cursor getAllCursor() {
        final SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The returned cursor is not closed here; its "_id" column is the one CursorAdapter reads
        // for item ids.
        return database.rawQuery("select _id,data,direction from emoji", null);
    }

    long getVersion() {
        // longForQuery returns the first column of the first row, which is the counter bumped on
        // each update.
        return DatabaseUtils.longForQuery(dbHelper.getWritableDatabase(), "SELECT data " +
            "FROM version LIMIT 1", null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 3 makes SQLiteOpenHelper call onUpgrade for older files and
            // onDowngrade for newer ones.
            super(context, "stickers.db", null, 3);
        }

        private void createVersionTable(SQLiteDatabase db) {
            // Dropping first lets this also rebuild an existing table, resetting the counter to 0.
            db.execSQL("DROP TABLE IF EXISTS version");
            db.execSQL("CREATE TABLE version (data INTEGER);");
            ContentValues cv = new ContentValues();
            cv.put("data", 0);
            db.replaceOrThrow("version", null, cv);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onUpgrade and onDowngrade also call this to reset, so any existing emoji table is
            // dropped, discarding edited stickers, before being recreated with the presets.
            db.execSQL("DROP TABLE IF EXISTS emoji");
            db.execSQL("CREATE TABLE emoji (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT,data TEXT,direction INTEGER);");
            for (String preset : PRESET_REPLIES) {
                ContentValues cv = new ContentValues();
                cv.put("data", preset);
                db.replaceOrThrow("emoji", null, cv);
            }
            createVersionTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cases fall through: from version 1 the direction column is added and then the
            // version table is created; from 2 only the version table is created; any other old
            // version rebuilds everything through onCreate.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE emoji ADD direction INTEGER");
                    // fall through
                case 2:
                    createVersionTable(db);
                    break;
                default:
                    onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any downgrade discards stored stickers and reseeds the presets.
            onCreate(db);
        }
    }

    /**
     * Inserted in this order, one row each, with direction left null.
     */
    private static String[] PRESET_REPLIES = {
        "Yes",
        "No",
        "On my way",
        "Ok",
        "C u soon",
        "Haha",
        "LOL",
        "Nice",
        "Thanks",
        "Nope",
        "Sure",
        "Hi",
        "np",
        "nevermind",
    };
}
