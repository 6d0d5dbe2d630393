/*
 * Encodes a Bitmap as WebP. On API 26 and up it uses the platform compressor, and below that the
 * bundled native encoder, whose library loads with the class. compressToFile repeats the encode at
 * falling quality until the output file is small enough.
 */
package com.briralor.libwebp;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WebP {
    static {
        System.loadLibrary("webpjni");
    }

    public static native byte[] encode(Bitmap bitmap, int quality);

    // Lowers the quality in steps of 5 until the file fits into sizeLimit bytes.
    public static void compressToFile(Bitmap bitmap, int sizeLimit, int minQuality, File file) throws IOException {
        // Any old file is removed first. If no quality from 100 down to minQuality fits, the last
        // try is deleted too and no file remains; with minQuality 30 that is 15 tries.
        file.delete();
        for (int quality = 100; quality >= minQuality; quality -= 5) {
            FileOutputStream out = new FileOutputStream(file);
            compressToStream(bitmap, quality, out);
            out.close();
            if (file.length() <= sizeLimit) {
                break;
            }
            file.delete();
        }
    }

    public static void compressToStream(Bitmap bitmap, int quality, OutputStream out) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out);
        } else {
            out.write(encode(bitmap, quality));
        }
    }
}
