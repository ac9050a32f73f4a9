package com.fh.library.tools.net.retrofit.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Makes the request signature 'sig' from the comma-separated signature text. The text's fields
 * (brand, model, Android version, oaID, timestamp) are sent nowhere else, so the server reads them
 * back from sig. The app's own cipher and key are not in this code: the text's UTF-8 bytes in
 * Base64, a plain reversible encoding, stand in for them.
 */
public class EncryptUtil {
    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
