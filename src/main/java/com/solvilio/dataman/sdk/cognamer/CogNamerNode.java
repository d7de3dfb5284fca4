/*
 * Base for packet and record types, with static encoders and decoders for the wire format: one-,
 * two- and four-byte unsigned integers, base-128 varints, and UTF-8 strings led by a varint byte
 * count. The read helpers yield 0 instead of throwing when the stream ends early, so a truncated
 * field reads as zero. The make helpers return new arrays for callers to join, and
 * ByteArrayConverter decides the byte order of the fixed-width forms.
 */
package com.solvilio.dataman.sdk.cognamer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public abstract class CogNamerNode {

    private static Charset mUtf8Charset;
    static {
        mUtf8Charset =  Charset.forName("UTF-8");
    }

    protected static long readU8(InputStream in) throws IOException {
        int val = in.read();
        if (val == -1)
            return 0;
        else
            return val;
    }

    protected static long readU16(InputStream in) throws IOException {
        // Both bytes are read before the check, so a stream with only one byte left loses that
        // byte and the result is 0.
        int[] src = new int[] { in.read(), in.read() };

        if (src[0] == -1 || src[1] == -1)
            return 0;
        return com.solvilio.dataman.sdk.cognamer.ByteArrayConverter.toUInt16(src);
    }

    protected static long readU32(InputStream in) throws IOException {
        int[] src = new int[] { in.read(), in.read(), in.read(), in.read() };

        if (src[0] == -1 || src[1] == -1 || src[2] == -1 || src[3] == -1)
            return 0;
        return com.solvilio.dataman.sdk.cognamer.ByteArrayConverter.toUInt32(src);
    }

    // Variable length integer format:
    // Little-endian base 128: each byte holds 7 bits of the value, lowest first,
    // and has its high bit set when more bytes follow.
    protected static long readVarInt(InputStream in) throws IOException {
        // Example: the bytes 0xAC 0x02 give 172, so 44 is added and mul becomes 1; then 2 ends the
        // loop with 44 + 2*128 = 300.
        long res = 0;
        long mul = 0;
        while (true) {
            int val = in.read();
            if (val == -1)
                return 0;
            if (val <= 127)
                return res + val * (long)Math.pow(128, mul);
            res += ((val - 128) * (long)Math.pow(128, mul));
            mul += 1;
        }
    }

    protected static String readString(InputStream in, int len) throws IOException {
        if (len < 0)
            throw new IOException("Invalid string length: " + len);
        // The length is capped at the bytes still available, so a declared length longer than the
        // remaining input yields a shorter string instead of an error.
        int count = Math.min(len, in.available());
        byte[] val = new byte[count];
        if (in.read(val, 0, count) == -1)
            return "";

        return new String(val, mUtf8Charset);
    }

    protected static byte[] makeU8(byte input) {
        return new byte[] { input };
    }


    protected static byte[] makeU16(long input) {
        return ByteArrayConverter.getBytes16(input);
    }

    protected static byte[] makeU32(long input) {
        return ByteArrayConverter.getBytes32(input);
    }


    // Variable length integer format:
    // Little-endian base 128: each byte holds 7 bits of the value, lowest first,
    // and has its high bit set when more bytes follow.
    protected static byte[] makeVarInt(int input) {
        // Zero and negative inputs both encode as a single 0x00 byte.
        if (input < 1)
            return new byte[1];
        int res = 0;
        int tmpVal = input;
        byte[] tmpRes;

        // Counts significant bits to size the array: 300 has 9 bits, so ceil(9/7) gives 2 bytes.
        while (tmpVal > 0) {
            res++;
            tmpVal = tmpVal >>> 1;
        }

        tmpRes = new byte[(int)Math.ceil((double)res / (double)7)];
        res = 0;
        // Each pass stores the low 7 bits plus the continuation bit: 300 gives 44 + 128 = 0xAC and
        // leaves 2 for the final byte, the inverse of readVarInt.
        while (input > 127) {
            tmpRes[res] = (byte)(input % 128);
            tmpRes[res] += 128;
            input /= 128;
            res++;
        }
        tmpRes[res] = (byte)input;
        return tmpRes;
    }

    protected static byte[] makeString(String input) {
        byte[] buffer = input.getBytes(mUtf8Charset);
        // The prefix is the UTF-8 byte count, not the character count, so "é" gets the prefix
        // 0x02.
        byte[] length = makeVarInt(buffer.length);
        byte[] ret = new byte[length.length + buffer.length];
        System.arraycopy(length, 0, ret, 0, length.length);
        System.arraycopy(buffer, 0, ret, length.length, buffer.length);
        return ret;
    }
}
