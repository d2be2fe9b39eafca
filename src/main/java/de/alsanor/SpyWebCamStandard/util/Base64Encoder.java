/*
 * Wraps the standard Base64 encoder, giving padded text without line breaks.
 */
package de.alsanor.SpyWebCamStandard.util;

import java.util.Base64;

public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
