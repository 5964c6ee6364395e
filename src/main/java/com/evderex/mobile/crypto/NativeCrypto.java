/*
 * Wraps BouncyCastle's secp256r1 and java.math.BigInteger as value types for the protocol classes:
 * ECCurve holds the curve parameters, ECPoint does point arithmetic and encoding, and BigNum does
 * integer and modular arithmetic. One static SecureRandom serves every random number. The ECCurve
 * constructor is private and only p256 is built, so every point carries that one instance. Points
 * and numbers also read and write themselves through a Converter, so protocol messages and stored
 * keys share one byte format.
 */
package com.evderex.mobile.crypto;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Curve and big-number arithmetic under the names the protocol classes use, backed by
 * BouncyCastle's P-256.
 */
public class NativeCrypto
{
	private static final SecureRandom random = new SecureRandom();
	private static final ECCurve p256 = new ECCurve(CustomNamedCurves.getByName("secp256r1"));

	/**
	 * Always the same instance, because callers compare curves by reference.
	 */
	public static ECCurve getP256()
	{
		return p256;
	}

	public static class ECCurve
	{
		public final ECPoint generator;
		public final BigNum order;
		/** Field size in bytes. */
		public final int n;
		private final org.bouncycastle.math.ec.ECCurve curve;

		private ECCurve(X9ECParameters params)
		{
			curve = params.getCurve();
			order = new BigNum(params.getN());
			// A 256-bit field gives (256 + 7) / 8 = 32 bytes, the length AESGCM passes to toBin
			// for the x-coordinate.
			n = (curve.getFieldSize() + 7) / 8;
			generator = new ECPoint(this, params.getG());
		}
	}

	public static class ECPoint
	{
		public final ECCurve curve;
		private final org.bouncycastle.math.ec.ECPoint point;

		private ECPoint(ECCurve curve, org.bouncycastle.math.ec.ECPoint point)
		{
			this.curve = curve;
			// Normalizing keeps the point in affine form, which getX and getY read.
			this.point = point.normalize();
		}

		public ECPoint mul(BigNum k)
		{
			return new ECPoint(curve, point.multiply(k.value));
		}

		public ECPoint add(ECPoint p)
		{
			return new ECPoint(curve, point.add(p.point));
		}

		public ECPoint sub(ECPoint p)
		{
			return new ECPoint(curve, point.subtract(p.point));
		}

		public boolean isOnCurve()
		{
			return point.isValid();
		}

		public boolean isInfinity()
		{
			return point.isInfinity();
		}

		public BigNum getX()
		{
			return new BigNum(point.getAffineXCoord().toBigInteger());
		}

		public BigNum getY()
		{
			return new BigNum(point.getAffineYCoord().toBigInteger());
		}

		public byte[] toOctCompressed()
		{
			return point.getEncoded(true);
		}

		public byte[] toOct()
		{
			return point.getEncoded(false);
		}

		public java.security.spec.ECPoint toJAVAECpoint()
		{
			return new java.security.spec.ECPoint(getX().value, getY().value);
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality needs the same curve instance as well as the same point; hashCode uses the
			// point alone, which equal points share.
			return o instanceof ECPoint && curve == ((ECPoint)o).curve && point.equals(((ECPoint)o).point);
		}

		@Override
		public int hashCode()
		{
			return point.hashCode();
		}

		/**
		 * A P-256 point, compressed or uncompressed; anything else fails with -5.
		 */
		public static ECPoint convert(byte[] octets) throws ErrorException
		{
			return decode(p256, octets);
		}

		/**
		 * null is stored as an empty array and infinity as its one-byte encoding; read points are on
		 * P-256.
		 */
		public static ECPoint convertECPoint(Converter c, ECPoint p) throws ErrorException
		{
			// Writing stores the compressed encoding; reading gets the stored bytes back instead.
			byte[] b = c.convert(p == null ? null : p.toOctCompressed());
			if (c.isWrite())
			{
				return p;
			}
			// Empty bytes read back as null; anything else is decoded on P-256.
			return b.length == 0 ? null : convert(b);
		}

		public static ECPoint fromDer(ECCurve curve, byte[] der) throws ErrorException
		{
			try
			{
				// Only the key's BIT STRING is decoded; decode's ErrorException is not a
				// RuntimeException, so it passes the catch unchanged, while parse failures become
				// -5.
				return decode(curve, SubjectPublicKeyInfo.getInstance(der).getPublicKeyData().getBytes());
			}
			catch (RuntimeException e)
			{
				throw new ErrorException(-5);
			}
		}

		private static ECPoint decode(ECCurve curve, byte[] octets) throws ErrorException
		{
			try
			{
				// Any RuntimeException from decoding, such as a wrong prefix or length, becomes
				// -5.
				return new ECPoint(curve, curve.curve.decodePoint(octets));
			}
			catch (RuntimeException e)
			{
				throw new ErrorException(-5);
			}
		}
	}

	/**
	 * An immutable integer; every operation returns a new value.
	 */
	public static class BigNum implements Comparable<BigNum>
	{
		private final BigInteger value;

		public BigNum()
		{
			this(BigInteger.ZERO);
		}

		public BigNum(int v)
		{
			this(BigInteger.valueOf(v));
		}

		public BigNum(BigInteger v)
		{
			value = v;
		}

		public BigInteger toBigInteger()
		{
			return value;
		}

		/**
		 * Uniform in [0, max).
		 */
		public static BigNum randRange(BigNum max)
		{
			BigInteger r;
			do
			{
				// Rejection sampling: a draw has max's bit length, so it is below 2·max and at
				// least half of draws are kept; max 5 draws 0 to 7 and retries on 5, 6 or 7.
				r = new BigInteger(max.value.bitLength(), random);
			}
			while (r.compareTo(max.value) >= 0);
			return new BigNum(r);
		}

		public static BigNum fromBin(byte[] b)
		{
			// Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading 0xFF byte
			// still gives a positive number.
			return new BigNum(new BigInteger(1, b));
		}

		public static BigNum fromBin(byte[] b, int off, int len)
		{
			return new BigNum(BigIntegers.fromUnsignedByteArray(b, off, len));
		}

		/**
		 * Big-endian, left-padded with zeros to len bytes.
		 */
		public byte[] toBin(int len)
		{
			return BigIntegers.asUnsignedByteArray(len, value);
		}

		public void toBin(byte[] out, int len)
		{
			// Copies into the start of out, which must hold at least len bytes.
			System.arraycopy(toBin(len), 0, out, 0, len);
		}

		public BigNum add(BigNum b)
		{
			return new BigNum(value.add(b.value));
		}

		public BigNum sub(BigNum b)
		{
			return new BigNum(value.subtract(b.value));
		}

		public BigNum mul(BigNum b)
		{
			return new BigNum(value.multiply(b.value));
		}

		public BigNum mod(BigNum m)
		{
			return new BigNum(value.mod(m.value));
		}

		public BigNum neg()
		{
			return new BigNum(value.negate());
		}

		public BigNum addMod(BigNum b, BigNum m)
		{
			return new BigNum(value.add(b.value).mod(m.value));
		}

		public BigNum subMod(BigNum b, BigNum m)
		{
			// BigInteger.mod always returns a value in [0, m), so the result is never negative: 3
			// subMod 5 with m 7 gives -2 mod 7 = 5.
			return new BigNum(value.subtract(b.value).mod(m.value));
		}

		public BigNum mulMod(BigNum b, BigNum m)
		{
			return new BigNum(value.multiply(b.value).mod(m.value));
		}

		public BigNum powMod(BigNum e, BigNum m)
		{
			return new BigNum(value.modPow(e.value, m.value));
		}

		public BigNum invMod(BigNum m)
		{
			// modInverse throws ArithmeticException when the value shares a factor with m, for
			// example 0.
			return new BigNum(value.modInverse(m.value));
		}

		public static BigNum gcd(BigNum a, BigNum b)
		{
			return new BigNum(a.value.gcd(b.value));
		}

		public int compareTo(int v)
		{
			return value.compareTo(BigInteger.valueOf(v));
		}

		@Override
		public int compareTo(BigNum o)
		{
			return value.compareTo(o.value);
		}

		public int numBits()
		{
			return value.bitLength();
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof BigNum && value.equals(((BigNum)o).value);
		}

		@Override
		public int hashCode()
		{
			return value.hashCode();
		}

		public static BigNum convertBigNum(Converter c, BigNum v) throws ErrorException
		{
			// Converter rejects negative numbers on write with -5; null is written as zero and
			// reads back as a zero BigNum, not null.
			BigInteger r = c.convert(v == null ? null : v.value);
			return c.isWrite() ? v : new BigNum(r);
		}

		/**
		 * The count, then each value; null is written as no values.
		 */
		public static BigNum[] convertBigNums(Converter c, BigNum[] v) throws ErrorException
		{
			// The count goes out as a number of its own; three values are written as length 1 and
			// byte 03, then each value in turn.
			BigInteger count = c.convert(BigInteger.valueOf(v == null ? 0 : v.length));
			if (c.isWrite())
			{
				for (BigNum x : v == null ? new BigNum[0] : v)
				{
					convertBigNum(c, x);
				}
				return v;
			}
			// A count over 31 bits would not fit intValue; smaller but oversized counts still fail
			// with -5 once the input runs out, as each value needs at least its 4-byte length.
			if (count.bitLength() > 31)
			{
				throw new ErrorException(-5);
			}
			ArrayList<BigNum> list = new ArrayList<>();
			for (int i = 0; i < count.intValue(); i++)
			{
				list.add(convertBigNum(c, null));
			}
			return list.toArray(new BigNum[0]);
		}
	}
}
