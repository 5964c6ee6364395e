/*
 * Converts byte arrays to text: Base64, UTF-8 decoding and upper-case hex.
 */
package com.evderex.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class DYMobileUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Standard Base64 with padding and no line breaks.
	 */
	public static String BytesToBase64(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String BytesToUTF8(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Two upper-case hex digits per byte.
	 */
	public static String bytesToHex(byte[] bytes)
	{
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// The mask drops the sign extension of the shift; byte 0xA7 gives (-89 >> 4) & 0x0f =
			// 10 and -89 & 0x0f = 7, so "A7".
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
