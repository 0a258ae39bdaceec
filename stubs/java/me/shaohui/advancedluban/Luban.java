// Stand-in for the AdvancedLuban library (me.shaohui.advancedluban), written for this build: no
// registry here serves the library. Only what the app calls is here.
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses an image file into a JPEG in the app's cache directory.
 * Use: {@code Luban.compress(context, file).setMaxSize(kb).putGear(Luban.CUSTOM_GEAR).launch(listener)}.
 * With CUSTOM_GEAR and a max size, the JPEG quality is stepped down, and the picture then scaled
 * down, until the file is no larger than the max size (or the picture cannot shrink further);
 * otherwise the picture is written once at DEFAULT_QUALITY.
 */
public class Luban {
    /** The gear that compresses to the size given with setMaxSize. */
    public static final int CUSTOM_GEAR = 4;

    private static final int DEFAULT_QUALITY = 60;
    private static final int MIN_QUALITY = 10;
    private static final int QUALITY_STEP = 10;
    /** Longest side the picture is decoded at, to keep the memory used bounded. */
    private static final int MAX_DECODE_SIDE = 4096;
    private static final int MIN_SIDE = 64;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final File cacheDir;
    private final File file;
    private int maxSizeKb;
    private int gear;

    private Luban(Context context, File file) {
        this.cacheDir = context.getCacheDir();
        this.file = file;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(context, file);
    }

    /** The largest size, in KB, the compressed file may have (with CUSTOM_GEAR). */
    public Luban setMaxSize(int maxSizeKb) {
        this.maxSizeKb = maxSizeKb;
        return this;
    }

    public Luban putGear(int gear) {
        this.gear = gear;
        return this;
    }

    /** Compresses on a worker thread and reports to the listener on the main thread. */
    public void launch(final OnCompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        WORKER.execute(() -> {
            try {
                final File result = compressNow();
                main.post(() -> listener.onSuccess(result));
            } catch (final Throwable e) {
                main.post(() -> listener.onError(e));
            }
        });
    }

    private File compressNow() throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a readable image: " + file);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(options);
        if (bitmap == null) {
            throw new IOException("not a readable image: " + file);
        }

        byte[] jpeg;
        if (gear == CUSTOM_GEAR && maxSizeKb > 0) {
            long limit = maxSizeKb * 1024L;
            while (true) {
                int quality = 90;
                jpeg = toJpeg(bitmap, quality);
                while (jpeg.length > limit && quality > MIN_QUALITY) {
                    quality -= QUALITY_STEP;
                    jpeg = toJpeg(bitmap, quality);
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (jpeg.length <= limit || Math.min(width, height) * 3 / 4 < MIN_SIDE) {
                    break;
                }
                // Still too large at the lowest quality: scale the picture down and try again.
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, width * 3 / 4, height * 3 / 4, true);
                if (smaller != bitmap) {
                    bitmap.recycle();
                }
                bitmap = smaller;
            }
        } else {
            // Every gear but CUSTOM_GEAR gets this one pass at a fixed quality, while the
            // library's FIRST_GEAR and THIRD_GEAR size the picture by their own rules.
            jpeg = toJpeg(bitmap, DEFAULT_QUALITY);
        }
        bitmap.recycle();

        File out = new File(cacheDir, "luban_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(jpeg);
        }
        return out;
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static byte[] toJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        return bytes.toByteArray();
    }
}
