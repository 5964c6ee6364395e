package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;

/**
 * Two-party key generation, run as request, response, evaluate. The requester makes the Paillier
 * key and sends its modulus with its public share; the responder answers with its public share.
 * Both end with the sum of the two public shares as the joint public key.
 */
public class ECDSAKeyGen
{
	private ECDSAKey key;

	public ECDSAKeyGen(ECDSAKey key)
	{
		this.key = key;
	}

	public ECDSAKey getKey()
	{
		return key;
	}

	public Request request(NativeCrypto.ECCurve curve)
	{
		key.params.curve = curve;
		key.share = NativeCrypto.BigNum.randRange(curve.order);
		// the same size ECDSAKeyRefresh chooses
		key.paillierKey.generate(ECDSAKeyRefresh.modulusBits(curve.order));
		Request request = new Request();
		request.point = curve.generator.mul(key.share);
		request.modulus = key.paillierKey.getN();
		return request;
	}

	public Response response(Request request)
	throws ErrorException
	{
		NativeCrypto.ECCurve curve = key.params.curve;
		validatePoint(curve, request.point);
		// the peer's modulus must be as large as the one request generates, else -5
		if (request.modulus.numBits() < ECDSAKeyRefresh.modulusBits(curve.order)) throw new ErrorException(-5);
		key.share = NativeCrypto.BigNum.randRange(curve.order);
		key.paillierKey.createPub(request.modulus);
		Response response = new Response();
		response.point = curve.generator.mul(key.share);
		key.publicKey = request.point.add(response.point);
		return response;
	}

	public void evaluate(Response response)
	throws ErrorException
	{
		NativeCrypto.ECCurve curve = key.params.curve;
		validatePoint(curve, response.point);
		key.publicKey = curve.generator.mul(key.share).add(response.point);
	}

	/**
	 * A peer's point must lie on the key's curve and not be infinity, else -5.
	 */
	static void validatePoint(NativeCrypto.ECCurve curve, NativeCrypto.ECPoint point)
	throws ErrorException
	{
		if (point == null || point.curve != curve || !point.isOnCurve() || point.isInfinity())
		{
			throw new ErrorException(-5);
		}
	}

	public static class Request implements Convertable
	{
		private NativeCrypto.ECPoint point;
		private NativeCrypto.BigNum modulus;

		@Override
		public void convert(Converter c)
		throws ErrorException
		{
			final int end = c.beginStruct();

			c.convertVersion((byte)0);
			point = NativeCrypto.ECPoint.convertECPoint(c, point);
			modulus = NativeCrypto.BigNum.convertBigNum(c, modulus);

			c.endStruct(end);
		}
	}

	public static class Response implements Convertable
	{
		private NativeCrypto.ECPoint point;

		@Override
		public void convert(Converter c)
		throws ErrorException
		{
			final int end = c.beginStruct();

			c.convertVersion((byte)0);
			point = NativeCrypto.ECPoint.convertECPoint(c, point);

			c.endStruct(end);
		}
	}
}
