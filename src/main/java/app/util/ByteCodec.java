package app.util;

import android.util.Base64;

/**
 * Turns binary data into text that can be kept in the preferences, and back.
 */
public final class ByteCodec {
    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }
}
