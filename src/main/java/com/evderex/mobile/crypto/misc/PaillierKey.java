package com.evderex.mobile.crypto.misc;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Paillier key with g = N + 1. The owner holds p and q and can decrypt; a peer holds only N and
 * can encrypt and compute on ciphertexts.
 */
public class PaillierKey implements Convertable
{
	private BigInteger n, nn, p, q, phi;
	private SecureRandom random = new SecureRandom();

	/**
	 * Two random primes of half the size each; retried until N has exactly the given size.
	 */
	public void generate(int bits)
	{
		BigInteger p, q;
		do
		{
			p = BigInteger.probablePrime(bits / 2, random);
			q = BigInteger.probablePrime(bits - bits / 2, random);
		}
		while (p.equals(q) || p.multiply(q).bitLength() != bits);
		set(p.multiply(q), p, q);
	}

	public void createPrv(BigNum n, BigNum p, BigNum q)
	{
		set(n.toBigInteger(), p.toBigInteger(), q.toBigInteger());
	}

	public void createPub(BigNum n)
	{
		set(n.toBigInteger(), null, null);
	}

	private void set(BigInteger n, BigInteger p, BigInteger q)
	{
		this.n = n;
		this.p = p;
		this.q = q;
		nn = n.multiply(n);
		phi = p == null ? null : p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
	}

	public BigNum getN()
	{
		return new BigNum(n);
	}

	public BigNum getP()
	{
		return new BigNum(p);
	}

	public BigNum getQ()
	{
		return new BigNum(q);
	}

	public BigNum getPhiN()
	{
		return new BigNum(phi);
	}

	/**
	 * (1 + m·N)·r^N mod N², which is g^m·r^N for g = N + 1.
	 */
	public BigNum encrypt(BigNum m)
	{
		BigInteger r;
		do
		{
			r = new BigInteger(n.bitLength(), random);
		}
		while (r.signum() == 0 || r.compareTo(n) >= 0 || !r.gcd(n).equals(BigInteger.ONE));
		BigInteger gm = BigInteger.ONE.add(m.toBigInteger().mod(n).multiply(n));
		return new BigNum(gm.multiply(r.modPow(n, nn)).mod(nn));
	}

	/**
	 * L(c^phi mod N²)·phi^-1 mod N with L(u) = (u − 1)/N. Needs the private key.
	 */
	public BigNum decrypt(BigNum c)
	{
		BigInteger u = c.toBigInteger().modPow(phi, nn);
		return new BigNum(u.subtract(BigInteger.ONE).divide(n).multiply(phi.modInverse(n)).mod(n));
	}

	/**
	 * Ciphertext of the sum of both plaintexts.
	 */
	public BigNum add(BigNum a, BigNum b)
	{
		return new BigNum(a.toBigInteger().multiply(b.toBigInteger()).mod(nn));
	}

	/**
	 * Ciphertext of the plaintext times k.
	 */
	public BigNum mul(BigNum c, BigNum k)
	{
		return new BigNum(c.toBigInteger().modPow(k.toBigInteger(), nn));
	}

	/**
	 * Stores N when set and p, q when set; a flag before each tells the reader which follow.
	 */
	@Override
	public void convert(Converter c)
	throws ErrorException
	{
		final int end = c.beginStruct();

		c.convertVersion((byte)0);
		BigInteger n = this.n, p = this.p, q = this.q;
		if (c.convert(n != null)) n = c.convert(n);
		if (c.convert(p != null))
		{
			p = c.convert(p);
			q = c.convert(q);
		}
		if (!c.isWrite() && n != null) set(n, p, q);

		c.endStruct(end);
	}
}
