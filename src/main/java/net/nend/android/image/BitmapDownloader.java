/*
 * Downloads an image URL on the calling thread and decodes it into a Bitmap, logging a warning and
 * returning null on any exception.
 */
package net.nend.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import net.nend.android.util.Logger;

public final class BitmapDownloader {
    private BitmapDownloader() {
    }

    /* 画像を取得してデコードする (失敗時は null) */
    public static Bitmap download(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream gives null for bytes it cannot decode, so null can also come back with
            // no warning logged.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.warn("Failed to download image: " + e);
            return null;
        }
    }
}
