package com.elmeto.cowgirl.util;

/**
 * Byte helpers for the Bluetooth log lines.
 */
public class Bytes {

    /**
     * Formats bytes as upper-case hex pairs separated by spaces, for example "AB CD 03 FE".
     */
    public static String format(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0) text.append(' ');
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
