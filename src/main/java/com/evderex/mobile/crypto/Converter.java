package com.evderex.mobile.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One versioned format used in both directions. A struct is a 4-byte big-endian length followed
 * by its fields; byte arrays carry a 4-byte length; a BigInteger is its unsigned magnitude as a
 * byte array; a boolean and a version are one byte each. Reading fails with -5 on input that is
 * cut short, a struct or top level with bytes left over, or a version other than the expected one.
 */
public class Converter
{
	private final boolean write;
	private byte[] buf;
	private int pos;
	private int limit;

	private Converter(boolean write, byte[] data)
	{
		this.write = write;
		buf = data;
		limit = data.length;
	}

	public static byte[] convert(Convertable obj) throws ErrorException
	{
		Converter c = new Converter(true, new byte[64]);
		obj.convert(c);
		return Arrays.copyOf(c.buf, c.pos);
	}

	public static void convert(Convertable obj, byte[] data) throws ErrorException
	{
		Converter c = new Converter(false, data);
		obj.convert(c);
		if (c.pos != data.length)
		{
			throw new ErrorException(-5);
		}
	}

	public boolean isWrite()
	{
		return write;
	}

	/**
	 * Returns what endStruct needs: the length slot when writing, the enclosing limit when reading.
	 */
	public int beginStruct() throws ErrorException
	{
		if (write)
		{
			int s = pos;
			writeInt(0);
			return s;
		}
		int len = readLength();
		int outer = limit;
		limit = pos + len;
		return outer;
	}

	public void endStruct(int s) throws ErrorException
	{
		if (write)
		{
			int end = pos;
			pos = s;
			writeInt(end - s - 4);
			pos = end;
			return;
		}
		if (pos != limit)
		{
			throw new ErrorException(-5);
		}
		limit = s;
	}

	public void convertVersion(byte version) throws ErrorException
	{
		if (write)
		{
			put(version);
		}
		else if (get() != version)
		{
			throw new ErrorException(-5);
		}
	}

	public boolean convert(boolean v) throws ErrorException
	{
		if (write)
		{
			put((byte)(v ? 1 : 0));
			return v;
		}
		return get() != 0;
	}

	/**
	 * null is written as an empty array.
	 */
	public byte[] convert(byte[] v) throws ErrorException
	{
		if (write)
		{
			byte[] b = v == null ? new byte[0] : v;
			writeInt(b.length);
			ensure(b.length);
			System.arraycopy(b, 0, buf, pos, b.length);
			pos += b.length;
			return v;
		}
		int len = readLength();
		pos += len;
		return Arrays.copyOfRange(buf, pos - len, pos);
	}

	/**
	 * Non-negative values only; null is written as zero.
	 */
	public BigInteger convert(BigInteger v) throws ErrorException
	{
		if (write)
		{
			BigInteger b = v == null ? BigInteger.ZERO : v;
			if (b.signum() < 0)
			{
				throw new ErrorException(-5);
			}
			byte[] bytes = b.toByteArray();
			convert(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
			return v;
		}
		return new BigInteger(1, convert((byte[])null));
	}

	private void ensure(int n)
	{
		if (pos + n > buf.length)
		{
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
		}
	}

	private void put(byte b)
	{
		ensure(1);
		buf[pos++] = b;
	}

	private byte get() throws ErrorException
	{
		if (pos >= limit)
		{
			throw new ErrorException(-5);
		}
		return buf[pos++];
	}

	private void writeInt(int v)
	{
		for (int i = 24; i >= 0; i -= 8)
		{
			put((byte)(v >>> i));
		}
	}

	private int readLength() throws ErrorException
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
		{
			v = (v << 8) | (get() & 0xff);
		}
		if (v < 0 || v > limit - pos)
		{
			throw new ErrorException(-5);
		}
		return v;
	}
}
