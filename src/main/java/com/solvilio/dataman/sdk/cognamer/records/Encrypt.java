/*
 * Reversibly scrambles short text within a 64-symbol alphabet, and CredentialsRecord uses it for
 * login and password. av_encrypt writes one symbol carrying a random seed, then shifts each input
 * symbol's index by a value from a pseudo-random sequence started from that seed. av_decrypt reads
 * the seed back and subtracts the same sequence. Output is one byte longer than input, and bytes
 * outside the alphabet pass through unchanged.
 */
package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;
import java.util.Random;

final class Encrypt {
	private Encrypt() {
		// should not be instantiated
	}

	/**
	 * Index-to-symbol table filled in the same index order that get_offset returns, so
	 * LUT[get_offset(b)] == b for every alphabet byte.
	 */
	private static byte[] LUT = null;

	static {
		try {
			LUT = new byte[64];
			int i = 0;
			while (i <= 25) {
				LUT[i] = (byte) (97 + i++);
			}
			for (int j = 48, k = i; j <= 57; j++, k++) {
				LUT[k] = (byte) j;
				i = k + 1;
			}
			LUT[i++] = 95;
			LUT[i++] = 45;
			for (int k = 65; k <= 90; k++, i++) {
				LUT[i] = (byte) k;
			}
		} catch (Exception ex) {
			LUT = null;
		}
	}

	public static byte[] av_encrypt(String cc) {
		if (cc == null || cc.length() == 0) {
			return new byte[0];
		}

		byte[] bOutStream = null;
		try {
			bOutStream = cc.getBytes("UTF-8");
		} catch (Exception ex) {
		}
		return av_encrypt(bOutStream);
	}

	public static byte[] av_encrypt(byte[] cc) {
		if (cc == null || cc.length == 0) {
			return new byte[0];
		}

		byte[] bOut = new byte[cc.length + 1];
		int seedval, c1, i, offset;
		int j;
		SeedValue val = new SeedValue();

		if (cc.length == 0) {
			return null;
		}

		// Seed is in 1..63 and never 0, so the first av_random call always resets the state from
		// it.
		seedval = (int) Math.floor(new Random().nextDouble() * 63) + 1;
		val.seed = seedval;
		bOut[0] = LUT[val.seed];
		av_random(val);
		// Priming call with the seed, then seed 0 so later calls continue the state instead of
		// resetting it; av_decrypt repeats this exactly.
		val.seed = 0;

		for (j = 0, i = 0; j < cc.length;) {
			c1 = av_random(val) % 64;
			offset = get_offset(cc[j]);
			if (offset >= 0) {
				bOut[++i] = LUT[(offset + c1) % 64];
			} else {
				// get_offset returned the negated unsigned byte, so negating it restores the
				// original byte.
				bOut[++i] = (byte) (-offset);
			}
			j++;
		}

		return bOut;
	}

	public static String av_decrypt(String cc) {
		if (cc == null || cc.isEmpty()) {
			return "";
		}
		byte[] bytes = cc.getBytes(StandardCharsets.UTF_8);
		bytes = av_decrypt(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] av_decrypt(byte bb[]) {
		if (bb == null || bb.length == 0) {
			return new byte[0];
		}

		byte[] bOut = new byte[bb.length - 1];
		final int OUT_OFFSET = 1;

		int seedval, c1 = 0, i;
		int j;
		SeedValue val = new SeedValue();

		seedval = get_offset(bb[0]);
		val.seed = seedval;
		av_random(val);
		val.seed = 0;

		for (j = OUT_OFFSET, i = 0; j < bb.length; ++i) {
			c1 = av_random(val) % 64;
			seedval = get_offset(bb[j]);
			if (seedval >= 0) {
				// Undo the shift modulo 64; c1 is at most 63, so one +64 is enough.
				c1 = seedval - c1;
				if (c1 < 0) {
					c1 += 64;
				}
				bOut[i + OUT_OFFSET - 1] = LUT[c1];
			} else {
				bOut[i + OUT_OFFSET - 1] = (byte) (-seedval);
			}
			j++;
		}

		return bOut;
	}

	private static int URShift(int number, int bits) {
		if (number >= 0)
			return number >> bits;
		else
			return (number >> bits) + (2 << ~bits);
	}

	/**
	 * Example with seed 1: value becomes -1*0xD59+0x17 = -3394, masked gives 0x2A0, shifted gives
	 * 42.
	 */
	private static int av_random(SeedValue val) {
		short MULTIPLIER = 0xD59, ADDER = 0x17;
		int RAND_MASK = 0xFE0;

		if (val.seed != 0) {
			val.value = (short) (-val.seed);
		}

		val.value *= MULTIPLIER;
		val.value += ADDER;
		// The mask is applied to the result only, the full state is kept for the next call
		return URShift(val.value & RAND_MASK, 4);
	}

	private static int get_offset(byte b) {
		final byte OFFSET_0 = 0x1A, OFFSET_A = 0x26, OFFSET_MINUS = 0x25, OFFSET_US = 0x24;
		int c = b & 0x000000FF;
		if (c >= 97 && c <= 122)
			return (c - 97);
		if (c >= 65 && c <= 90)
			return (c - 65 + OFFSET_A);
		if (c >= 48 && c <= 57)
			return (c - 48 + OFFSET_0);
		if (c == 95)
			return OFFSET_US;
		if (c == 45)
			return OFFSET_MINUS;
		// Negative result marks a byte outside the alphabet, for callers to copy through.
		return -c;
	}

	private static class SeedValue {
		int seed;
		int value;
	}
}
