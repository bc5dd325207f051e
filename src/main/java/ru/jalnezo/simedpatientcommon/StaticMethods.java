/*
 * Turns Base64 image text, which may carry a prefix before a comma, into a Bitmap, and falls back
 * to a given default when the text is null, empty or "-1".
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class StaticMethods {
    public static Bitmap getLogo(Bitmap defaultBitmap, String src) {
        if (src == null || src.isEmpty() || src.equals("-1"))
            return defaultBitmap;

        return getLogo(src);
    }

    public static Bitmap getLogo(String src) {
        if (src == null)
            return null;
        // Keeps only the text after the first comma and before any second one, so
        // "data:image/png;base64,AAAA" becomes "AAAA".
        if(src.contains(",")) {
            src = src.split(",")[1];
        }
        final byte[] decodedByte = Base64.decode(src, 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public static Bitmap getLogo(Context context, int defaultLogoId, String src) {
        if (src == null || src.isEmpty() || src.equals("-1"))
            return BitmapFactory.decodeResource(context.getResources(), defaultLogoId);

        return getLogo(src);
    }
}
