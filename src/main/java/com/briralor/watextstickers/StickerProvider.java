/*
 * Content provider that serves one sticker pack, identifier "1", to other apps. query returns the
 * pack metadata and the sticker list as one-off MatrixCursors built from StickerDatabase, and
 * openFile returns the pack icon or a sticker image. Sticker images are WebP files in the cache
 * directory, drawn by renderSticker as text inside a speech balloon and created on demand when
 * missing. renderSticker, generateMissingStickers and the check-then-render step in
 * openStickerFile all lock StickerProvider.class, so they never render or test a file at the same
 * time. Insert, update and delete change nothing.
 */
package com.briralor.watextstickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.briralor.libwebp.WebP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class StickerProvider extends ContentProvider {
    private static final String METADATA = "metadata";
    private static final int METADATA_CODE = 1;

    private static final String STICKERS_ASSET = "stickers_asset";
    private static final int STICKER_ASSET_CODE = 4;

    private static final String STICKER_PACK_ICON = "icon";
    private static final String AUTHORITY = "com.example.watextstickers.provider";

    private static final String STICKERS = "stickers";
    private static final int STICKERS_CODE = 2;

    private static final int STICKER_PACK_ICON_CODE = 3;

    /**
     * Accepts only pack 1: metadata/1, stickers/1, stickers_asset/1/icon and
     * stickers_asset/1/<number>. # matches digits only, so "icon" never reaches the sticker code.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, METADATA + "/1", METADATA_CODE);
        uriMatcher.addURI(AUTHORITY, STICKERS + "/1", STICKERS_CODE);
        uriMatcher.addURI(AUTHORITY, STICKERS_ASSET + "/1/icon", STICKER_PACK_ICON_CODE);
        uriMatcher.addURI(AUTHORITY, STICKERS_ASSET + "/1/#", STICKER_ASSET_CODE);
    }

    private static final String[] packProjection = new String[]{
            "sticker_pack_identifier",
            "sticker_pack_name",
            "sticker_pack_publisher",
            "sticker_pack_icon",
            "android_play_store_link",
            "image_data_version"
    };

    private static final String[] stickerProjection = new String[]{
            "sticker_file_name",
            "sticker_emoji"
    };

    /**
     * Both copies trim a scratch array to the count actually filled; count must not exceed
     * from.length.
     */
    private static String[] copyStrings(String[] from, int count) {
        String[] result = new String[count];
        System.arraycopy(from, 0, result, 0, count);
        return result;
    }

    private static Object[] copyObjects(Object[] from, int count) {
        Object[] result = new Object[count];
        System.arraycopy(from, 0, result, 0, count);
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Cursor queryStickers(String[] projection) {
        if (projection == null) {
            projection = stickerProjection;
        }
        // Unknown column names are dropped and known ones kept in request order. For example,
        // {"sticker_emoji", "x", "sticker_file_name"} yields two columns, emoji then file name. A
        // null projection uses stickerProjection.
        String[] cols = new String[projection.length];
        int count = 0;
        for (String col : projection) {
            if ("sticker_file_name".equals(col)) {
                cols[count++] = "sticker_file_name";
            } else if ("sticker_emoji".equals(col)) {
                cols[count++] = "sticker_emoji";
            }
        }

        List<StickerRow> stickers = StickerDatabase.getInstance(getContext()).getAllStickers();
        MatrixCursor cursor = new MatrixCursor(copyStrings(cols, count), stickers.size());
        for (StickerRow sticker : stickers) {
            Object[] row = new Object[projection.length];
            count = 0;
            for (String col : projection) {
                if ("sticker_file_name".equals(col)) {
                    // The file name is the decimal sticker id, such as "7". That is exactly the
                    // numeric last segment stickers_asset/1/# accepts and openStickerFile parses
                    // back.
                    row[count++] = Long.toString(sticker.id);
                } else if ("sticker_emoji".equals(col)) {
                    row[count++] = "";
                }
            }
            cursor.addRow(copyObjects(row, count));
        }
        return cursor;
    }

    /**
     * Pumps one stream into another on its own thread. A pipe's buffer is small, and writing the
     * whole icon before returning the read end would block with no reader.
     */
    static class StreamCopier extends Thread {
        final InputStream input;
        final OutputStream output;

        StreamCopier(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            int count;
            try {
                // read returns -1 at end of stream. Closing the output afterwards closes the
                // pipe's write end, which gives the reader its end of file.
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                input.close();
                output.flush();
                output.close();
            } catch (IOException e) {
                // The reader went away or a read failed: close both sides anyway.
                try {
                    input.close();
                } catch (IOException ignored) {
                }
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private ParcelFileDescriptor openPackIcon() {
        Context context = getContext();
        if (context == null) {
            return null;
        }

        // Density 0 resolves the drawable for the current configuration. With resolveRefs false,
        // value.string holds the resource's file path inside the package and assetCookie names
        // that package, which is what openNonAssetFd needs.
        TypedValue value = new TypedValue();
        context.getResources().getValueForDensity(
                R.drawable.pack_icon, 0, value, false
        );

        AssetManager assets = context.getAssets();
        try {
            FileInputStream input = assets.openNonAssetFd(
                    value.assetCookie, value.string.toString()
            ).createInputStream();
            // pipes[1] is the write end, wrapped so that closing the stream closes the descriptor;
            // pipes[0], the read end, goes to the caller. Any IOException while opening returns
            // null.
            ParcelFileDescriptor[] pipes = ParcelFileDescriptor.createPipe();
            new StreamCopier(
                    input,
                    new ParcelFileDescriptor.AutoCloseOutputStream(pipes[1])
            ).start();
            return pipes[0];
        } catch (IOException e) {
            return null;
        }
    }

    // Maps a mode string to ParcelFileDescriptor MODE_* flags.
    private static int getParcelFileMode(String str) {
        // Null and any string other than r, w, wt, wa, rw or rwt throw IllegalArgumentException.
        // For example, "wt" gives write-only, create and truncate.
        if (str == null) {
            throw new IllegalArgumentException("Invalid mode: " + str);
        }
        switch (str) {
            case "r":
                return ParcelFileDescriptor.MODE_READ_ONLY;

            case "w":
            case "wt":
                return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;

            case "wa":
                return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_APPEND;

            case "rw":
                return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;

            case "rwt":
                return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;

            default:
                throw new IllegalArgumentException("Invalid mode: " + str);
        }
    }

    private ParcelFileDescriptor openStickerFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        File file;
        // The existence check and render share the class lock with the static render methods. A
        // caller waits out any render in progress, and a missing file is rendered only once.
        synchronized (StickerProvider.class) {
            // A digit string too long for a long makes parseLong throw NumberFormatException.
            long stickerId = Long.parseLong(uri.getLastPathSegment());
            file = stickerFile(context, stickerId);
            if (!file.exists()) {
                renderSticker(context, stickerId);
            }
        }

        // If rendering left no file because no quality met the size limit, opening read-only
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, getParcelFileMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd.com.example.watextstickers.provider.sticker.packs";
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd.com.example.watextstickers.provider.sticker.items";
            case STICKER_ASSET_CODE:
                return "image/webp";
            case STICKER_PACK_ICON_CODE:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The pack is read-only: insert, update and delete ignore their input and report no
        // change.
        return null;
    }

    public static synchronized void generateMissingStickers(Context context) {
        // Column 0 is the sticker id. The class lock is held for the whole loop, so
        // openStickerFile waits until the pass is done.
        Cursor cur = StickerDatabase.getInstance(context).getAllCursor();
        while (cur.moveToNext()) {
            long stickerId = cur.getLong(0);
            if (!stickerFile(context, stickerId).exists()) {
                renderSticker(context, stickerId);
            }
        }
        cur.close();
    }

    private static File stickerFile(Context context, long stickerId) {
        // Files live in the cache directory, such as sticker7.webp for id 7, so the system may
        // delete them. generateMissingStickers and openStickerFile both recreate any missing one.
        return new File(context.getCacheDir(), "sticker" + stickerId + ".webp");
    }

    public static synchronized void renderSticker(Context context, long stickerId) {
        StickerRow sticker = StickerDatabase.getInstance(context).getSticker(stickerId);
        // Every sticker is a 512x512 ARGB bitmap that starts fully transparent, so only the
        // balloon and text are visible.
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(64);

        int paddingTop = 32;
        int paddingBottom = 48;

        int balloon;
        int textPaddingLeft;
        int textPaddingRight;
        // Both directions leave a 336 px text column (512 - 88 - 88, or 512 - 72 - 104); the
        // outgoing column is shifted 16 px to the left.
        if (sticker.direction == 0) {
            balloon = R.drawable.balloon_incoming;
            textPaddingLeft = textPaddingRight = 88;
        } else {
            balloon = R.drawable.balloon_outgoing;
            textPaddingLeft = 72;
            textPaddingRight = 104;
        }

        int textAreaWidth = 512 - textPaddingLeft - textPaddingRight;

        StaticLayout layout = new StaticLayout(sticker.text, textPaint, textAreaWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        // Text starts at 64 px and shrinks by 1 px per pass until the layout fits 432 px (512 - 32
        // - 48) or the size reaches 1. Each pass rebuilds the layout.
        while (layout.getHeight() > 512 - paddingTop - paddingBottom && textPaint.getTextSize() > 1) {
            textPaint.setTextSize(textPaint.getTextSize() - 1);
            layout = new StaticLayout(sticker.text, textPaint, textAreaWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        }

        // The balloon follows the widest line, not the full column. A widest line of 200.7 px
        // becomes 200, giving an incoming width of 88 + 200 + 88 = 376.
        int textLayoutMax = 0;
        for (int i = 0, n = layout.getLineCount(); i < n; i++) {
            float lineWidth = layout.getLineMax(i);
            if (lineWidth > textLayoutMax) {
                textLayoutMax = (int) lineWidth;
            }
        }

        Drawable d = ContextCompat.getDrawable(context, balloon);
        if (d == null) {
            throw new NullPointerException();
        }

        // Height is the text plus 80 px of padding, capped at 512 for text that still overflows at
        // size 1. A 150 px layout gives 230, drawn from y = (512 - 230) / 2 = 141, so balloons are
        // centred vertically and flush left.
        int balloonHeight = Math.min(512, layout.getHeight() + paddingTop + paddingBottom);
        int balloonWidth = textPaddingLeft + textLayoutMax + textPaddingRight;

        d.setBounds(0, 0, balloonWidth, balloonHeight);
        c.translate(0, (512 - balloonHeight) / 2);
        d.draw(c);
        // This translate adds to the first one, so the text starts textPaddingLeft and 32 px
        // inside the balloon's top-left corner.
        c.translate(textPaddingLeft, paddingTop);

        layout.draw(c);

        File out = stickerFile(context, sticker.id);
        try {
            // Output is limited to 100 * 1024 = 102400 bytes, trying qualities 100 down to 30. An
            // I/O failure is rethrown as a RuntimeException.
            WebP.compressToFile(bitmap, 100 * 1024, 30, out);
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the icon URI and numeric sticker URIs yield a file; all others, including metadata
        // and stickers, throw FileNotFoundException.
        switch (uriMatcher.match(uri)) {
            case STICKER_PACK_ICON_CODE:
                return openPackIcon();

            case STICKER_ASSET_CODE:
                return openStickerFile(uri, mode);

            default:
                throw new FileNotFoundException();
        }
    }

    private Cursor queryPackInfo(String[] projection) {
        if (projection == null) {
            projection = packProjection;
        }
        String[] cols = new String[projection.length];
        int count = 0;
        // Builds a single row with columns in the requested order, skipping unknown names. Each
        // value is text; the icon column, for example, holds "icon", the same segment as the
        // stickers_asset/1/icon URI.
        Object[] row = new Object[projection.length];
        for (String col : projection) {
            if ("sticker_pack_identifier".equals(col)) {
                cols[count] = "sticker_pack_identifier";
                row[count++] = "1";
            } else if ("sticker_pack_name".equals(col)) {
                cols[count] = "sticker_pack_name";
                row[count++] = getContext().getText(R.string.sticker_pack_name);
            } else if ("sticker_pack_publisher".equals(col)) {
                cols[count] = "sticker_pack_publisher";
                row[count++] = "Example Publisher";
            } else if ("sticker_pack_icon".equals(col)) {
                cols[count] = "sticker_pack_icon";
                row[count++] = STICKER_PACK_ICON;
            } else if ("image_data_version".equals(col)) {
                cols[count] = "image_data_version";
                // The version column is the database's version number written as a decimal string.
                row[count++] = Long.toString(StickerDatabase.getInstance(getContext()).getVersion());
            } else if ("android_play_store_link".equals(col)) {
                cols[count] = "android_play_store_link";
                row[count++] = "https://play.google.com/store/apps/details?id=com.example.watextstickers";
            }
        }

        MatrixCursor cursor = new MatrixCursor(copyStrings(cols, count), 1);
        cursor.addRow(copyObjects(row, count));
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Only metadata and the sticker list return cursors; the icon URI gives null and any other
        // URI throws.
        switch (uriMatcher.match(uri)) {
            case METADATA_CODE:
                return queryPackInfo(projection);
            case STICKERS_CODE:
                return queryStickers(projection);
            case STICKER_PACK_ICON_CODE:
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
