/*
 * Drives one party's side of the key generation by mutating the ECDHKey it was given: request
 * stores a fresh share and sends G·share; response stores its own share, publicShare and the joint
 * publicKey and returns a proof; evaluate checks that proof, then stores the same publicShare and
 * publicKey. evaluate recomputes G·share from the share that request saved, so both must run on
 * the same key, in that order. Request and Response are written through Converter as a struct that
 * starts with version byte 0.
 */
package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Two-party key generation: request on the requester, response on the responder, evaluate back on
 * the requester. Each side picks its own share; the responder proves it knows the share behind its
 * public point, so the joint key cannot be steered by choosing that point.
 */
public class ECDHGenerator
{
	private ECDHKey key;

	public ECDHGenerator(ECDHKey key)
	{
		this.key = key;
	}

	public ECDHKey getKey()
	{
		return key;
	}

	public Request request()
	{
		key.share = NativeCrypto.BigNum.randRange(key.curve.order);
		return new Request(key.curve.generator.mul(key.share));
	}

	public Response response(Request request) throws ErrorException
	{
		if (key.curve != request.point.curve)
		{
			throw new ErrorException(-5);
		}
		ECDHWithAutoRefresh.validatePoint(request.point);

		NativeCrypto.ECCurve curve = key.curve;
		key.share = NativeCrypto.BigNum.randRange(curve.order);
		key.publicShare = curve.generator.mul(key.share);
		key.publicKey = request.point.add(key.publicShare);

		// Schnorr proof of the share: r = v + h·share, h hashing both points and G·v.
		NativeCrypto.BigNum v = NativeCrypto.BigNum.randRange(curve.order);
		byte[] hash = challenge(request.point, key.publicShare, curve.generator.mul(v));
		// r = v + h·share mod order, with h read as an unsigned number, so G·r − publicShare·h
		// equals G·v, which the requester can rebuild without learning share or v.
		NativeCrypto.BigNum r = v.addMod(NativeCrypto.BigNum.fromBin(hash).mulMod(key.share, curve.order), curve.order);
		return new Response(key.publicShare, hash, r);
	}

	public void evaluate(Response response) throws ErrorException
	{
		ECDHWithAutoRefresh.validatePoint(response.point);

		NativeCrypto.ECCurve curve = key.curve;
		NativeCrypto.ECPoint own = curve.generator.mul(key.share);
		NativeCrypto.ECPoint commit = curve.generator.mul(response.scalar).sub(response.point.mul(NativeCrypto.BigNum.fromBin(response.hash)));
		// The hash also binds the requester's own point, so a proof made for another request fails
		// with -4.
		if (!Arrays.equals(challenge(own, response.point, commit), response.hash))
		{
			throw new ErrorException(-4);
		}

		// The key changes only after the proof passes; a failed check leaves publicShare and
		// publicKey as they were.
		key.publicShare = response.point;
		key.publicKey = own.add(response.point);
	}

	/**
	 * Both sides must hash in the same order (requester, responder, commitment); each point goes
	 * in compressed.
	 */
	private static byte[] challenge(NativeCrypto.ECPoint requester, NativeCrypto.ECPoint responder, NativeCrypto.ECPoint commit)
	{
		MessageDigest sha256 = HashUtils.getSHA256();
		HashUtils.sha256Update(sha256, requester);
		HashUtils.sha256Update(sha256, responder);
		HashUtils.sha256Update(sha256, commit);
		return sha256.digest();
	}

	public static class Request implements Convertable
	{
		private NativeCrypto.ECPoint point;

		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion((byte)0);

			point = NativeCrypto.ECPoint.convertECPoint(c, point);

			c.endStruct(s);
		}

		public Request() {}

		protected Request(NativeCrypto.ECPoint point)
		{
			this.point = point;
		}
	}

	public static class Response implements Convertable
	{
		private NativeCrypto.ECPoint point;
		private byte[] hash;
		private NativeCrypto.BigNum scalar;

		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion((byte)0);

			point = NativeCrypto.ECPoint.convertECPoint(c, point);
			hash = c.convert(hash);
			scalar = NativeCrypto.BigNum.convertBigNum(c, scalar);

			c.endStruct(s);
		}

		public Response() {}

		protected Response(NativeCrypto.ECPoint point, byte[] hash, NativeCrypto.BigNum scalar)
		{
			this.point = point;
			this.hash = hash;
			this.scalar = scalar;
		}
	}
}
