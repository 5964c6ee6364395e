package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;

import java.security.SecureRandom;

/**
 * Two-party refresh of the key shares: the requester sends its random bytes, the responder
 * refreshes with them and its own seed and returns the seed, and the requester refreshes with
 * both. Its stored state is the requester's random bytes; the key comes from the constructor.
 */
public class ECDHKeyRefresh implements Convertable
{
	private ECDHKey key;
	private byte[] refresh = new byte[0];
	private SecureRandom random = new SecureRandom();

	public ECDHKeyRefresh(ECDHKey key)
	{
		this.key = key;
	}

	public ECDHKey getKey()
	{
		return key;
	}

	public void convert(Converter c) throws ErrorException
	{
		int s = c.beginStruct();
		c.convertVersion((byte)0);

		refresh = c.convert(refresh);

		c.endStruct(s);
	}

	public Request request()
	{
		refresh = new byte[32];
		random.nextBytes(refresh);
		return new Request(refresh);
	}

	public Response response(Request request) throws ErrorException
	{
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		key.refresh(true, request.refresh, seed);
		return new Response(seed);
	}

	public void evaluate(Response response) throws ErrorException
	{
		key.refresh(false, refresh, response.seed);
	}

	public static class Request implements Convertable
	{
		private byte[] refresh;

		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion((byte)0);

			refresh = c.convert(refresh);

			c.endStruct(s);
		}

		public Request() {}

		protected Request(byte[] refresh)
		{
			this.refresh = refresh;
		}
	}

	public static class Response implements Convertable
	{
		private byte[] seed;

		public void convert(Converter c) throws ErrorException
		{
			int s = c.beginStruct();
			c.convertVersion((byte)0);

			seed = c.convert(seed);

			c.endStruct(s);
		}

		public Response() {}

		protected Response(byte[] seed)
		{
			this.seed = seed;
		}
	}
}
