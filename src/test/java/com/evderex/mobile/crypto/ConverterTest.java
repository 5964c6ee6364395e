/*
 * Round-trip tests for Converter on a Node struct that nests itself: the bytes must load into a
 * fresh object and rewrite identically, and a wrong version or extra bytes must be refused.
 */
package com.evderex.mobile.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evderex.mobile.crypto.NativeCrypto.BigNum;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

public class ConverterTest
{
	private static class Node implements Convertable
	{
		byte version;
		BigNum[] values;
		Node child;

		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion(version);
			values = BigNum.convertBigNums(c, values);
			// The flag written here tells the reader whether a child struct follows.
			if (c.convert(child != null))
			{
				// On reading, child is still null, so one is made before it reads itself.
				child = child == null ? new Node() : child;
				child.convert(c);
			}
			c.endStruct(s);
		}
	}

	@Test
	public void nestedStructsLoadBack() throws ErrorException
	{
		Node outer = new Node();
		outer.values = new BigNum[] {new BigNum(7)};
		outer.child = new Node();
		outer.child.values = new BigNum[] {new BigNum(BigInteger.ONE.shiftLeft(300)), new BigNum()};
		byte[] bytes = Converter.convert(outer);

		Node loaded = new Node();
		Converter.convert(loaded, bytes);
		assertArrayEquals(outer.child.values, loaded.child.values);
		// Rewriting the loaded node must give the same bytes.
		assertArrayEquals(bytes, Converter.convert(loaded));
	}

	@Test
	public void wrongVersionAndTrailingBytesAreRefused()
	{
		Node node = new Node();
		node.version = 1;
		// The bytes carry version 1 but a fresh Node expects 0, so reading fails with -5.
		assertEquals(-5, assertThrows(ErrorException.class, () -> Converter.convert(new Node(), Converter.convert(node))).getCode());
		assertThrows(ErrorException.class, () -> Converter.convert(new Node(), Arrays.copyOf(Converter.convert(new Node()), 20)));
	}
}
