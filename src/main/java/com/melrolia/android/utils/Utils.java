package com.melrolia.android.utils;

public class Utils {
    /**
     * Reverses the bytes in place, so that a value stored low byte first reads high byte first.
     */
    public static void reverse(byte[] bytes) {
        // Swaps from both ends toward the middle. An odd middle byte stays where it is, and empty
        // or one-byte arrays are unchanged.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /**
     * The bytes as a number, high byte first.
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // The mask stops a negative byte from sign-extending over bits already set: {0x01,
            // 0xff} gives 511, not -1. Past four bytes, the first bytes shift out.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
