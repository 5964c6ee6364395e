/*
 * Runs a two-party elliptic-curve exchange. Each side holds a scalar share in key, and both end
 * with the X coordinate of point·(shareA + shareB). Afterwards the key is re-randomised from a
 * requester refresh value and a responder seed. The requester calls request, sends the Request,
 * and later passes the Response to evaluate or evaluateRefresh, while the responder answers with a
 * response overload. The publicKey and refresh fields carry state from request to evaluate, so
 * request (or setPublicKey with setRefresh, or convert) must run first. When proveMode is set, the
 * responder proves that its mask used the same share that links the generator to key.publicShare.
 */
package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class ECDHWithAutoRefresh implements Convertable
{
	protected ECDHKey key;
	
	private NativeCrypto.ECPoint publicKey;
	private byte[] refresh;
	private SecureRandom random;
	private boolean proveMode;
	
	private static final boolean assertionsOff = true;
	
	/**
	 * Writes or restores the per-exchange state in a fixed field order. The key and the random
	 * source are not in the stream, so a restored object must already hold the matching key.
	 */
	public void convert(Converter c) throws ErrorException
	{
		int s = c.beginStruct();
		c.convertVersion((byte)0);
		
		proveMode = c.convert(proveMode);
		publicKey = NativeCrypto.ECPoint.convertECPoint(c, publicKey);
		refresh = c.convert(refresh);
		
		c.endStruct(s);
	}

	public ECDHWithAutoRefresh(ECDHKey key)
	{
		this.key = key;
		proveMode = true;
		this.random = new SecureRandom();
	}

	public ECDHKey getKey()
	{
		return key;
	}
	
	public boolean getProveMode()
	{
		return proveMode;
	}

	public void setProveMode(boolean value)
	{
		proveMode = value;
	}
	
	public void setPublicKey(NativeCrypto.ECPoint publicKey)
	{
		this.publicKey = publicKey;
	}
	
	public byte[] getRefresh()
	{
		return refresh;
	}
	
	public void setRefresh(byte[] refresh)
	{
		this.refresh = refresh;
	}

	/**
	 * Stores the peer point and a fresh 32-byte refresh value for the later evaluate call, and
	 * sends the point times this side's share as the mask. A point whose curve is a different
	 * object than key.curve is rejected with -5, since the check compares references.
	 */
	public Request request(NativeCrypto.ECPoint publicKey) throws ErrorException
	{
		if (key.curve != publicKey.curve)
		{
			throw new ErrorException(-5);
		}
		this.publicKey = publicKey;
		this.refresh = new byte[32];
		random.nextBytes(this.refresh);
		return new Request(proveMode, publicKey, publicKey.mul(key.share), refresh);
	}
	
	public Response response(Request request) throws ErrorException
	{
		if (key.curve != request.point.curve)
		{
			throw new ErrorException(-5);
		}
		// Refresh values shorter than 32 bytes are rejected, and longer ones pass unchanged into
		// key.refresh.
		if (request.refresh.length < 32)
		{
			throw new ErrorException(-5);
		}
		validatePoint(request.point);
		// The requester's refresh value and this fresh seed feed key.refresh on both sides, with
		// true marking the responder and false the requester.
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		
		NativeCrypto.ECPoint mask = request.point.mul(key.share);
		byte[] hash = new byte[32];
		// This overload computes the proof whatever proveMode holds and always returns the mask,
		// so the requester can finish with evaluate.
		NativeCrypto.BigNum e = computeProof(key.curve, request.point, key.publicShare, mask, key.share, (byte)2, hash);
		key.refresh(true, request.refresh, seed);
		
		return new Response(mask, hash, e, seed);
	}

	static void validatePoint(NativeCrypto.ECPoint point) throws ErrorException
	{
		if (!point.isOnCurve())
		{
			throw new ErrorException(-5);
		}
		if (point.isInfinity())
		{
			throw new ErrorException(-5);
		}
	}

	public static class Request implements Convertable
	{
		private boolean proveMode;
		private NativeCrypto.ECPoint point;
		private NativeCrypto.ECPoint mask;
		private byte[] refresh;
		
		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion((byte)0);
			
			proveMode = c.convert(proveMode);
			point = NativeCrypto.ECPoint.convertECPoint(c, point);
			mask = NativeCrypto.ECPoint.convertECPoint(c, mask);
			refresh = c.convert(refresh);
			
			c.endStruct(s);
		}

		protected Request() {}

		protected Request(boolean proveMode, NativeCrypto.ECPoint point, NativeCrypto.ECPoint mask, byte[] refresh)
		{
			this.proveMode = proveMode;
			this.point = point;
			this.mask = mask;
			this.refresh = refresh;
		}
	}
	
	public static class Response implements Convertable
	{
		private NativeCrypto.ECPoint point;
		private byte[] hash;
		private NativeCrypto.BigNum scalar;
		private byte[] seed;
		
		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion((byte)0);
			
			this.point = NativeCrypto.ECPoint.convertECPoint(c, this.point);
			this.hash = c.convert(this.hash);
			this.scalar = NativeCrypto.BigNum.convertBigNum(c, this.scalar);
			this.seed = c.convert(this.seed);
			
			c.endStruct(s);
		}

		public Response() {}

		protected Response(NativeCrypto.ECPoint point, byte[] hash, NativeCrypto.BigNum r,  byte[] seed)
		{
			this.point = point;
			this.hash = hash;
			this.scalar = r;
			this.seed = seed;
		}
	}
	
	/**
	 * Hashes the compressed encodings of all six points, then the mode byte, into the first 32
	 * bytes of hash. The prover and the verifier must pass the points in the same order, or the
	 * digests never match.
	 */
	private static void hashPoints(NativeCrypto.ECPoint a, NativeCrypto.ECPoint b, NativeCrypto.ECPoint c, NativeCrypto.ECPoint aj, NativeCrypto.ECPoint bj, NativeCrypto.ECPoint cj, byte mode, byte[] hash)
	{
		MessageDigest sha256 = null;
		try
		{
			sha256 = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e)
		{
			if (!assertionsOff)
			{
				throw new AssertionError();
			}
		}
		
		sha256.update(a.toOctCompressed());
		sha256.update(b.toOctCompressed());
		sha256.update(c.toOctCompressed());
		sha256.update(aj.toOctCompressed());
		sha256.update(bj.toOctCompressed());
		sha256.update(cj.toOctCompressed());
		sha256.update(mode);
		try
		{
			sha256.digest(hash, 0, 32);
		}
		catch (DigestException e)
		{
			if (!assertionsOff)
			{
				throw new AssertionError();
			}
		}
	}
	
	/**
	 * Shows that b = generator·y and c = a·y for one y without revealing y. It picks a random v,
	 * hashes the commitments generator·v and a·v into h, and returns r = v + h·y mod order.
	 * Example with order 11, v = 3, h = 5, y = 4: r = 3 + 20 = 23 ≡ 1.
	 */
	private static NativeCrypto.BigNum computeProof(NativeCrypto.ECCurve curve, NativeCrypto.ECPoint a, NativeCrypto.ECPoint b, NativeCrypto.ECPoint c, NativeCrypto.BigNum y, byte mode, byte[] hash)
	{
		NativeCrypto.ECPoint e = curve.generator;
		NativeCrypto.BigNum v = NativeCrypto.BigNum.randRange(curve.order);
		NativeCrypto.ECPoint ev = e.mul(v);
		NativeCrypto.ECPoint av = a.mul(v);
		
		hashPoints(e,  a,  b,  c,  ev,  av, mode, hash);
		
		return v.addMod(NativeCrypto.BigNum.fromBin(hash).mulMod(y, curve.order), curve.order);
	}
	
	/**
	 * Rebuilds the commitments as generator·r − b·h and a·r − c·h. For an honest proof these equal
	 * generator·v and a·v, so rehashing reproduces the digest; otherwise the method throws -4.
	 */
	static void verifyProof(byte[] hash, NativeCrypto.BigNum r, NativeCrypto.ECCurve curve, NativeCrypto.ECPoint a, NativeCrypto.ECPoint b, NativeCrypto.ECPoint c, byte mode) throws ErrorException
	{
		byte[] hash2 = new byte[32];
		NativeCrypto.BigNum h = NativeCrypto.BigNum.fromBin(hash);
		
		NativeCrypto.ECPoint x = curve.generator.mul(r);
		x = x.sub(b.mul(h));
		
		NativeCrypto.ECPoint y = a.mul(r);
		y = y.sub(c.mul(h));
		
		hashPoints(curve.generator, a, b, c, x, y, mode, hash2);
		if (!Arrays.equals(hash2, hash))
		{
			throw new ErrorException(-4);
		}
	}
	
	public void evaluateRefresh(Response response) throws ErrorException
	{
		evaluateRefresh(response, true);
	}

	/**
	 * With finalRefresh false, point validation and proof checking are skipped. This matches a
	 * response built with done false, whose point is null; the seed is still needed to refresh the
	 * key.
	 */
	public void evaluateRefresh(Response response, boolean finalRefresh) throws ErrorException
	{
		if (response.seed.length < 32)
		{
			throw new ErrorException(-5);
		}
		
		if (finalRefresh)
		{
			validatePoint(response.point);
			if (proveMode)
			{
				verifyProof(response.hash, response.scalar, key.curve, publicKey, key.publicShare, response.point, (byte)2);
			}
		}
		
		key.refresh(false, refresh, response.seed);
	}

	public byte[] evaluate(Response response) throws ErrorException
	{
		if (response.seed.length < 32)
		{
			throw new ErrorException(-5);
		}
		
		validatePoint(response.point);
		if (proveMode)
		{
			verifyProof(response.hash, response.scalar, key.curve, publicKey, key.publicShare, response.point, (byte)2);
		}
		
		// Adds the responder's publicKey·shareB to publicKey·shareA to get publicKey·(shareA +
		// shareB), the same point the responder computed. Its X coordinate is encoded using
		// key.curve.n.
		byte[] point = publicKey.mul(key.share).add(response.point).getX().toBin(key.curve.n);
		key.refresh(false, refresh, response.seed);
		
		return point;
	}

	public Response response(Request request, byte[] point) throws ErrorException
	{
		return response(request, point, true);
	}

	public Response response(Request request, byte[] point, boolean done) throws ErrorException
	{
		if (key.curve != request.point.curve)
		{
			throw new ErrorException(-5);
		}
		if (request.refresh.length < 32)
		{
			throw new ErrorException(-5);
		}
		
		validatePoint(request.point);
		validatePoint(request.mask);
		// The responder adopts the requester's proof mode and keeps it in its own field for later
		// calls.
		proveMode = request.proveMode;
		
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		
		NativeCrypto.ECPoint mask = request.point.mul(key.share);
		byte[] hash = new byte[32];
		NativeCrypto.BigNum proofResponse;
		if (proveMode)
		{
			proofResponse = computeProof(key.curve, request.point, key.publicShare, mask, key.share, (byte)2, hash);
		}
		else
		{
			proofResponse = new NativeCrypto.BigNum();
		}
		
		// request.mask plus request.point·shareB equals the requester's final point. Its X
		// coordinate is written into the caller's buffer, which must be large enough for the
		// encoding.
		request.mask.add(mask).getX().toBin(point, key.curve.n);
		
		key.refresh(true, request.refresh, seed);
		// For intermediate rounds, only the seed is returned. Both keys are still refreshed, but
		// the response carries no point or proof, so it can only be passed to evaluateRefresh with
		// finalRefresh false.
		if (!done)
		{
			mask = null;
			hash = new byte[0];
			proofResponse = new NativeCrypto.BigNum(0);
		}
		
		return new Response(mask, hash, proofResponse, seed);
	}
}
