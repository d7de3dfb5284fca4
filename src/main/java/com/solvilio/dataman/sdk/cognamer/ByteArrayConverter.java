/*
 * Converts between unsigned integers and little-endian byte sequences, where index 0 holds the
 * lowest byte. The to* methods read the first 2, 4 or 8 elements and throw
 * IllegalArgumentException on null or shorter arrays. The getBytes* methods range-check the value
 * and return a new array.
 */
package com.solvilio.dataman.sdk.cognamer;

public class ByteArrayConverter {

    public static long toUInt16(int[] data) throws IllegalArgumentException {
        if (data == null) throw new IllegalArgumentException("Argument is null");
        if (data.length < 2) {
            throw new IllegalArgumentException("Array too small");
        }
        // Elements are used as bytes without masking, so each is expected in 0..255. For example,
        // {0x34, 0x12} gives 0x1234 = 4660, and any extra elements are ignored.
        return ((data[1] << 8) + data[0]);
    }

    public static long toUInt32(int[] data) throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        if (data.length < 4) {
            throw new IllegalArgumentException("Array too small.");
        }
        // The top element is widened to long before shifting, so a high byte of 0x80 or more
        // yields 2147483648 and up rather than a negative int.
        return (((long) data[3] << 24) + (data[2] << 16) + (data[1] << 8) + data[0]);
    }

    public static long toInt64(byte[] data) throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        if (data.length < 8) {
            throw new IllegalArgumentException("Array too small.");
        }
        // Masking with 0xff undoes sign extension, so byte -1 becomes 255. The five upper bytes
        // are widened to long before shifting past bit 31.
        return (((long) (data[7] & 0xff) << 56) + ((long) (data[6] & 0xff) << 48) + ((long) (data[5] & 0xff) << 40) + ((long) (data[4] & 0xff) << 32) + ((long) (data[3] & 0xff) << 24) + ((data[2] & 0xff) << 16) + ((data[1] & 0xff) << 8) + (data[0] & 0xff));
    }

    public static byte[] getBytes16(long arg) throws IllegalArgumentException {
        if (arg < 0) {
            throw new IllegalArgumentException("Argument is negative.");
        }
        // The valid range is 0..65535. For example, 4660 becomes {0x34, 0x12}.
        if (arg > 0xffff) {
            throw new IllegalArgumentException("Argument is too large.");
        }
        byte[] result = new byte[2];
        result[1] = (byte) ((arg >>> 8) & 0xffL);
        result[0] = (byte) (arg & 0xffL);
        return result;
    }

    public static byte[] getBytes32(long arg) throws IllegalArgumentException {
        if (arg < 0) {
            throw new IllegalArgumentException("Argument is negative.");
        }
        if (arg > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Argument is too large.");
        }
        byte[] result = new byte[4];
        result[3] = (byte) ((arg >>> 24) & 0xffL);
        result[2] = (byte) ((arg >>> 16) & 0xffL);
        result[1] = (byte) ((arg >>> 8) & 0xffL);
        result[0] = (byte) (arg & 0xffL);
        return result;
    }

    public static byte[] getBytes64(long arg) throws IllegalArgumentException {
        // Only negatives are rejected, so the top byte written is at most 0x7F.
        if (arg < 0) {
            throw new IllegalArgumentException("Argument is negative.");
        }
        byte[] result = new byte[8];
        result[7] = (byte) ((arg >>> 56) & 0xffL);
        result[6] = (byte) ((arg >>> 48) & 0xffL);
        result[5] = (byte) ((arg >>> 40) & 0xffL);
        result[4] = (byte) ((arg >>> 32) & 0xffL);
        result[3] = (byte) ((arg >>> 24) & 0xffL);
        result[2] = (byte) ((arg >>> 16) & 0xffL);
        result[1] = (byte) ((arg >>> 8) & 0xffL);
        result[0] = (byte) (arg & 0xffL);
        return result;
    }
}
