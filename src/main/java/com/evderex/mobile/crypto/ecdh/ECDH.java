/*
 * Static byte-array wrappers around the two-party ECDH classes. Each method deserializes its
 * inputs with Converter, builds a fresh ECDHKey with an ECDHGenerator, ECDHWithAutoRefresh or
 * ECDHKeyRefresh around it, runs one protocol step and serializes the result. Methods come in
 * generate/evaluate pairs: the generate step returns a request to send plus local state (a key,
 * refresh bytes or a serialized refresh object). The caller keeps that state and passes it
 * unchanged to the matching evaluate step along with the peer's response. Nothing is held between
 * calls, so the caller must store the updated key bytes each evaluate step returns.
 */
package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.aesgcm.AESGCM;

public class ECDH
{
	// ECDH

	public static final byte[][] generateECDHKeyMPCRequest() throws Throwable
	{
		// The second returned element is this local key in serialized form;
		// evaluateECDHKeyMPCRequest takes it back as its key argument.
		ECDHKey key = new ECDHKey(NativeCrypto.getP256());
		ECDHGenerator gen = new ECDHGenerator(key);
		ECDHGenerator.Request req = gen.request();
				
		return new byte[][] {
				Converter.convert(req),
				Converter.convert(key)};
	}
	
	public static final byte[] evaluateECDHKeyMPCRequest(byte[] key, byte[] resp) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHGenerator gen = new ECDHGenerator(privateKey);
		ECDHGenerator.Response response = new ECDHGenerator.Response();
		Converter.convert(response, resp);
		// evaluate completes the key held by gen, so getKey afterwards returns the finished key.
		gen.evaluate(response);
		return Converter.convert(gen.getKey());
	}
	
	public static final byte[][] generateECDHDecryptMPCRequest(byte[] key, byte[] point) throws Throwable
	{
		NativeCrypto.ECPoint targetPoint = NativeCrypto.ECPoint.convert(point);		
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		// request() below draws 32 fresh random refresh bytes, returned as the second element;
		// they must be passed back as refresh to evaluateECDHDecryptMPCRequest.
		ECDHWithAutoRefresh gen = new ECDHWithAutoRefresh(privateKey);
		ECDHWithAutoRefresh.Request request = gen.request(targetPoint);
		return new byte[][] {
				Converter.convert(request),
				gen.getRefresh()};
	}
	
	public static final byte[] evaluateECDHDecryptMPCRequest(
			byte[] key, byte[] point, byte[] refresh, byte[] resp) throws ErrorException
	{
		// Defaults to finalRefresh true, which validates the response point and checks its proof
		// before the key is refreshed.
		return evaluateECDHDecryptMPCRequest(key, point, refresh, resp, true);
	}
	
	public static final byte[] evaluateECDHDecryptMPCRequest(
			byte[] key, byte[] point, byte[] refresh, byte[] resp, boolean finalRefresh) throws ErrorException
	{
		NativeCrypto.ECPoint targetPoint = NativeCrypto.ECPoint.convert(point);
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHWithAutoRefresh.Response response = new ECDHWithAutoRefresh.Response();
		Converter.convert(response, resp);
		ECDHWithAutoRefresh gen = new ECDHWithAutoRefresh(privateKey);
		// These two setters restore the state that request() set during the generate step;
		// evaluateRefresh needs the refresh bytes always and the public key only when finalRefresh
		// is true.
		gen.setRefresh(refresh);
		gen.setPublicKey(targetPoint);
		gen.evaluateRefresh(response, finalRefresh);
		return Converter.convert(gen.getKey());
	}

	public static final byte[][] generateECDHRefreshRequest(byte[] key) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHKeyRefresh refresh = new ECDHKeyRefresh(privateKey);
		ECDHKeyRefresh.Request request = refresh.request();
		// Refresh state comes first and the request second; evaluateECDHRefresh takes the first
		// element as ref.
		return new byte[][] {Converter.convert(refresh), Converter.convert(request)};
	}
	
	public static final byte[] evaluateECDHRefresh(byte[] key, byte[] ref, byte[] resp) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHKeyRefresh.Response response = new ECDHKeyRefresh.Response();
		Converter.convert(response, resp);
		ECDHKeyRefresh refresh = new ECDHKeyRefresh(privateKey);
		// Overwrites the refresh object's state from ref after construction, so it continues the
		// generate step's session.
		Converter.convert(refresh, ref);
		refresh.evaluate(response);
		return Converter.convert(refresh.getKey());
	}
	
	// ECIES

	public static final byte[][] generateLocalECDHDecryptMPCRequest(byte[] key, byte[] request) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHWithAutoRefresh gen = new ECDHWithAutoRefresh(privateKey);
		// The target point is the public point carried inside the ECIES data in request.
		ECDHWithAutoRefresh.Request req = gen.request(AESGCM.ECIESGetPublicKey(request));
		return new byte[][] {Converter.convert(req), gen.getRefresh()};
	}
	
	public static final byte[] encryptLocalECDH(byte[] pubKey, byte[] plaintext) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, pubKey);
		return AESGCM.ECIESEncrypt(privateKey.publicKey, null, plaintext);
	}
	
	public static final byte[][] decryptLocalECDHWithMPCResponse(
			byte[] key, byte[] ref, byte[] resp, byte[] ciphertext) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHWithAutoRefresh.Response response = new ECDHWithAutoRefresh.Response();
		Converter.convert(response, resp);
		ECDHWithAutoRefresh gen = new ECDHWithAutoRefresh(privateKey);
		gen.setRefresh(ref);
		gen.setPublicKey(AESGCM.ECIESGetPublicKey(ciphertext));
		// The elements are evaluated left to right, so evaluate produces the shared secret and
		// refreshes the key before getKey serializes it. The result is the plaintext, then the
		// refreshed key.
		return new byte[][] {AESGCM.ECIESDecrypt(gen.evaluate(response), null, ciphertext), Converter.convert(gen.getKey())};
	}
	
	public static final byte[] finalRefreshECDHWithMPCResponse(byte[] key, byte[] ref, byte[] resp) throws Throwable
	{
		ECDHKey privateKey = new ECDHKey();
		Converter.convert(privateKey, key);
		ECDHWithAutoRefresh.Response response = new ECDHWithAutoRefresh.Response();
		Converter.convert(response, resp);
		ECDHWithAutoRefresh gen = new ECDHWithAutoRefresh(privateKey);
		gen.setRefresh(ref);
		// With finalRefresh false, no public key is set and no point or proof is checked; only the
		// seed length is checked before the key is refreshed.
		gen.evaluateRefresh(response, false);
		return Converter.convert(gen.getKey());
	}
	
}
