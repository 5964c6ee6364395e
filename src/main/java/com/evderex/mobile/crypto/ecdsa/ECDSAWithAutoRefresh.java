package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Two-party signing of SHA-256 of the data, run as request1, response1, request2, response2,
 * evaluate; the run also refreshes both shares. The requester commits to its nonce point k1·G;
 * the responder answers with k2·G and a commitment to its seed; the requester opens its nonce
 * point and sends its share x1 under its own Paillier key; the responder returns
 * Enc(k2^-1·(m + r·x1 + r·x2) + ρ·q) and its seed; the requester decrypts, multiplies by k1^-1 and
 * checks the signature. R = k1·k2·G and r = R.x mod q.
 */
public class ECDSAWithAutoRefresh implements Convertable
{
	private ECDSAProtoParams params;
	private ECDSAKey key;
	private boolean proveMode;
	private byte[] hash;
	private BigNum nonce = new BigNum();
	private BigNum r = new BigNum();
	private byte[] opening;
	private byte[] nonceCommitment;
	private byte[] seedCommitment;
	private byte[] localSeed;
	private SecureRandom random = new SecureRandom();

	public ECDSAWithAutoRefresh(ECDSAProtoParams params, ECDSAKey key)
	{
		this.params = params;
		this.key = key;
	}

	public ECDSAKey getKey()
	{
		return key;
	}

	/**
	 * hashed: data already is the SHA-256 digest to sign. withProof: each side proves it knows the
	 * nonce behind its nonce point; the responder takes the flag from the request.
	 */
	public Request1 request1(byte[] data, boolean hashed, boolean withProof)
	throws ErrorException
	{
		if (hashed && data.length != 32) throw new ErrorException(-5);
		hash = hashed ? data : HashUtils.calcSHA256(data);
		proveMode = withProof;
		nonce = randomNonce();
		opening = randomSeed();
		nonceCommitment = commit(params.curve.generator.mul(nonce), opening);
		Request1 request = new Request1();
		request.proveMode = proveMode;
		request.hash = hash;
		request.commitment = nonceCommitment;
		return request;
	}

	public Response1 response1(Request1 message)
	throws ErrorException
	{
		if (message.hash.length != 32) throw new ErrorException(-5);
		proveMode = message.proveMode;
		hash = message.hash;
		nonceCommitment = message.commitment;
		nonce = randomNonce();
		localSeed = randomSeed();
		Response1 response = new Response1();
		response.point = params.curve.generator.mul(nonce);
		response.commitment = HashUtils.calcSHA256(localSeed);
		if (proveMode)
		{
			BigNum[] proof = prove(response.point, (byte)2);
			response.challenge = proof[0];
			response.response = proof[1];
		}
		return response;
	}

	public Request2 request2(Response1 message)
	throws ErrorException
	{
		ECDSAKeyGen.validatePoint(params.curve, message.point);
		if (proveMode) verify(message.point, message.challenge, message.response, (byte)2);
		r = message.point.mul(nonce).getX().mod(params.curve.order);
		seedCommitment = message.commitment;
		localSeed = randomSeed();
		Request2 request = new Request2();
		request.point = params.curve.generator.mul(nonce);
		request.opening = opening;
		request.encryptedShare = key.paillierKey.encrypt(key.share);
		request.seed = localSeed;
		if (proveMode)
		{
			BigNum[] proof = prove(request.point, (byte)1);
			request.challenge = proof[0];
			request.response = proof[1];
		}
		return request;
	}

	/**
	 * Checks the opening of the requester's nonce point (-4), computes on the encrypted share and
	 * refreshes this side's share with both seeds.
	 */
	public Response2 response2(Request2 message)
	throws ErrorException
	{
		if (message.seed.length < 32) throw new ErrorException(-5);
		ECDSAKeyGen.validatePoint(params.curve, message.point);
		if (!Arrays.equals(commit(message.point, message.opening), nonceCommitment)) throw new ErrorException(-4);
		if (proveMode) verify(message.point, message.challenge, message.response, (byte)1);

		BigNum order = params.curve.order;
		BigNum rx = message.point.mul(nonce).getX().mod(order);
		BigNum inverse = nonce.invMod(order);
		BigNum m = BigNum.fromBin(hash).mod(order);
		// ρ·q with ρ < q² hides this side's part from the requester; it vanishes mod q.
		BigNum plain = inverse.mulMod(m.addMod(rx.mulMod(key.share, order), order), order)
				.add(BigNum.randRange(order.mul(order)).mul(order));
		PaillierKey paillier = key.paillierKey;
		Response2 response = new Response2();
		response.ciphertext = paillier.add(paillier.encrypt(plain), paillier.mul(message.encryptedShare, inverse.mulMod(rx, order)));
		response.seed = localSeed;
		key.refresh(true, message.seed, localSeed);
		return response;
	}

	/**
	 * Returns the DER-encoded signature, and refreshes this side's share, only once the seed opens
	 * its commitment and the signature verifies under the joint key; else -4.
	 */
	public byte[] evaluate(Response2 message)
	throws ErrorException
	{
		if (!Arrays.equals(HashUtils.calcSHA256(message.seed), seedCommitment)) throw new ErrorException(-4);
		NativeCrypto.ECCurve curve = params.curve;
		BigNum order = curve.order;
		BigNum s = key.paillierKey.decrypt(message.ciphertext).mulMod(nonce.invMod(order), order);
		if (s.compareTo(0) == 0) throw new ErrorException(-4);
		BigNum w = s.invMod(order);
		BigNum m = BigNum.fromBin(hash).mod(order);
		NativeCrypto.ECPoint x = curve.generator.mul(m.mulMod(w, order)).add(key.publicKey.mul(r.mulMod(w, order)));
		if (x.isInfinity() || !x.getX().mod(order).equals(r)) throw new ErrorException(-4);
		key.refresh(false, localSeed, message.seed);
		return toDer(r, s);
	}

	/**
	 * The key and the parameters are not stored; they come from the constructor.
	 */
	@Override
	public void convert(Converter c)
	throws ErrorException
	{
		final int end = c.beginStruct();

		c.convertVersion((byte)0);
		proveMode = c.convert(proveMode);
		hash = c.convert(hash);
		nonce = BigNum.convertBigNum(c, nonce);
		r = BigNum.convertBigNum(c, r);
		opening = c.convert(opening);
		nonceCommitment = c.convert(nonceCommitment);
		seedCommitment = c.convert(seedCommitment);
		localSeed = c.convert(localSeed);

		c.endStruct(end);
	}

	private BigNum randomNonce()
	{
		return BigNum.randRange(params.curve.order.sub(new BigNum(1))).add(new BigNum(1));
	}

	private byte[] randomSeed()
	{
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		return seed;
	}

	private static byte[] commit(NativeCrypto.ECPoint point, byte[] opening)
	{
		MessageDigest md = HashUtils.getSHA256();
		HashUtils.sha256Update(md, point);
		HashUtils.sha256Update(md, opening);
		return md.digest();
	}

	/**
	 * Schnorr proof that point = G·nonce, bound to this run by the nonce commitment and to the
	 * sender by role. Returns {challenge, response}.
	 */
	private BigNum[] prove(NativeCrypto.ECPoint point, byte role)
	{
		BigNum order = params.curve.order;
		BigNum v = BigNum.randRange(order);
		BigNum e = challenge(point, params.curve.generator.mul(v), role);
		return new BigNum[] { e, v.addMod(e.mulMod(nonce, order), order) };
	}

	private void verify(NativeCrypto.ECPoint point, BigNum e, BigNum z, byte role)
	throws ErrorException
	{
		NativeCrypto.ECPoint v = params.curve.generator.mul(z).sub(point.mul(e));
		if (!challenge(point, v, role).equals(e)) throw new ErrorException(-4);
	}

	private BigNum challenge(NativeCrypto.ECPoint point, NativeCrypto.ECPoint v, byte role)
	{
		MessageDigest md = HashUtils.getSHA256();
		HashUtils.sha256Update(md, nonceCommitment);
		HashUtils.sha256Update(md, point);
		HashUtils.sha256Update(md, v);
		md.update(role);
		return BigNum.fromBin(md.digest()).mod(params.curve.order);
	}

	/**
	 * SEQUENCE { INTEGER r, INTEGER s }; both fit in 33 bytes, so every length is one byte.
	 */
	private static byte[] toDer(BigNum r, BigNum s)
	{
		byte[] rb = r.toBigInteger().toByteArray();
		byte[] sb = s.toBigInteger().toByteArray();
		byte[] der = new byte[6 + rb.length + sb.length];
		der[0] = 0x30;
		der[1] = (byte)(der.length - 2);
		der[2] = 0x02;
		der[3] = (byte)rb.length;
		System.arraycopy(rb, 0, der, 4, rb.length);
		der[4 + rb.length] = 0x02;
		der[5 + rb.length] = (byte)sb.length;
		System.arraycopy(sb, 0, der, 6 + rb.length, sb.length);
		return der;
	}

	public static class Request1 implements Convertable
	{
		private boolean proveMode;
		private byte[] hash;
		private byte[] commitment;

		@Override
		public void convert(Converter c)
		throws ErrorException
		{
			final int end = c.beginStruct();

			c.convertVersion((byte)0);
			proveMode = c.convert(proveMode);
			hash = c.convert(hash);
			commitment = c.convert(commitment);

			c.endStruct(end);
		}
	}

	public static class Response1 implements Convertable
	{
		private NativeCrypto.ECPoint point;
		private byte[] commitment;
		private BigNum challenge, response;

		@Override
		public void convert(Converter c)
		throws ErrorException
		{
			final int end = c.beginStruct();

			c.convertVersion((byte)0);
			point = NativeCrypto.ECPoint.convertECPoint(c, point);
			commitment = c.convert(commitment);
			// zero when no proof was asked for
			challenge = BigNum.convertBigNum(c, challenge);
			response = BigNum.convertBigNum(c, response);

			c.endStruct(end);
		}
	}

	public static class Request2 implements Convertable
	{
		private NativeCrypto.ECPoint point;
		private byte[] opening;
		private BigNum encryptedShare;
		private byte[] seed;
		private BigNum challenge, response;

		@Override
		public void convert(Converter c)
		throws ErrorException
		{
			final int end = c.beginStruct();

			c.convertVersion((byte)0);
			point = NativeCrypto.ECPoint.convertECPoint(c, point);
			opening = c.convert(opening);
			encryptedShare = BigNum.convertBigNum(c, encryptedShare);
			seed = c.convert(seed);
			challenge = BigNum.convertBigNum(c, challenge);
			response = BigNum.convertBigNum(c, response);

			c.endStruct(end);
		}
	}

	public static class Response2 implements Convertable
	{
		private BigNum ciphertext;
		private byte[] seed;

		@Override
		public void convert(Converter c)
		throws ErrorException
		{
			final int end = c.beginStruct();

			c.convertVersion((byte)0);
			ciphertext = BigNum.convertBigNum(c, ciphertext);
			seed = c.convert(seed);

			c.endStruct(end);
		}
	}
}
