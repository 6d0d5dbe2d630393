package com.briralor.watextstickers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Keeping the stickers across updates: a database file of an older or newer schema, opened by StickerDatabase. */
@RunWith(RobolectricTestRunner.class)
public class StickerDatabaseTest {
    /** Schema 2: emoji with its direction column, no version table; one row of the user's. */
    private static final String[] SCHEMA_2 = {
            "CREATE TABLE emoji (_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT,direction INTEGER)",
            "INSERT INTO emoji (data, direction) VALUES ('Mine', 1)"};
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(StickerDatabase.class, "instance", null);
    }

    private List<StickerRow> openAt(int version, String... schema) {
        File file = context.getDatabasePath("stickers.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : schema) {
            db.execSQL(sql);
        }
        db.setVersion(version);
        db.close();
        return StickerDatabase.getInstance(context).getAllStickers();
    }

    @Test
    public void upgradeFromSchema1KeepsRowsAndAddsDirectionAndCounter() {
        List<StickerRow> rows = openAt(1,
                "CREATE TABLE emoji (_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT)",
                "INSERT INTO emoji (data) VALUES ('Mine')");
        assertEquals(1, rows.size());
        assertEquals("Mine", rows.get(0).text);
        StickerDatabase.getInstance(context).updateDirection(rows.get(0).id, 1);
        assertEquals(1, StickerDatabase.getInstance(context).getSticker(rows.get(0).id).direction);
        assertEquals(1, StickerDatabase.getInstance(context).getVersion());
    }

    @Test
    public void upgradeFromSchema2KeepsRowsAndAddsCounter() {
        List<StickerRow> rows = openAt(2, SCHEMA_2);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).direction);
        assertEquals(0, StickerDatabase.getInstance(context).getVersion());
    }

    @Test
    public void downgradeRebuildsWithThePresets() {
        List<StickerRow> rows = openAt(5, SCHEMA_2);
        assertEquals(14, rows.size());
        assertEquals("Yes", rows.get(0).text);
        assertEquals(0, StickerDatabase.getInstance(context).getVersion());
    }
}
