/*
 * Builds SHA-256 digests and feeds protocol values into them: numbers with a length prefix, byte
 * arrays and compressed points as their raw bytes.
 */
package com.evderex.mobile.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils
{
	public static MessageDigest getSHA256()
	{
		try
		{
			// Each call returns a new digest, so callers never share digest state; SHA-256 is
			// required of every Java platform.
			return MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static byte[] calcSHA256(byte[] data)
	{
		return getSHA256().digest(data);
	}

	/**
	 * The magnitude is hashed big-endian after its 4-byte length, so hashing is unambiguous.
	 */
	public static void sha256Update(MessageDigest md, NativeCrypto.BigNum v)
	{
		byte[] b = v.toBigInteger().abs().toByteArray();
		// toByteArray may prepend a zero sign byte; 255 is [00 FF], so off is 1, len is 1, and the
		// digest gets 00 00 00 01 FF.
		int off = b[0] == 0 ? 1 : 0;
		int len = b.length - off;
		md.update(new byte[] {(byte)(len >>> 24), (byte)(len >>> 16), (byte)(len >>> 8), (byte)len});
		md.update(b, off, len);
	}

	public static void sha256Update(MessageDigest md, byte[] v)
	{
		md.update(v);
	}

	public static void sha256Update(MessageDigest md, NativeCrypto.ECPoint p)
	{
		md.update(p.toOctCompressed());
	}
}
