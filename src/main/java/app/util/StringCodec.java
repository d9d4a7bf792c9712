/*
 * Produces padded standard Base64 of the UTF-8 bytes, so "ab" becomes "YWI="; a null text throws.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the secrets the app sends (passwords): Base64 of the UTF-8 bytes.
 */
public class StringCodec {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
