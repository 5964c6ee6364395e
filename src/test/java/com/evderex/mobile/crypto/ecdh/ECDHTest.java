/*
 * Tests the two-party ECDH flow end to end. Before each test a fresh key is generated, with the
 * requester driven through the static ECDH byte-array calls and the peer through ECDHGenerator,
 * ECDHWithAutoRefresh or ECDHKeyRefresh objects built on one ECDHKey. The requester's key stays in
 * serialized form in client, the peer's live object in server, and joint holds the public key the
 * peer computed. Helpers parse bytes into objects, play the peer's turn, and check after each
 * decrypt or refresh that the two private shares still add up to that same joint key. Failure
 * cases check only the error code: -4 for an altered proof, -5 for a bad point, short state or
 * truncated key.
 */
package com.evderex.mobile.crypto.ecdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;
import com.evderex.mobile.crypto.aesgcm.AESGCM;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;

public class ECDHTest
{
	private static final NativeCrypto.ECCurve P256 = NativeCrypto.getP256();
	// Offset of the proof hash in a serialized response: struct length, version, point length, point, hash length.
	private static final int HASH = 4 + 1 + 4 + 33 + 4;

	/**
	 * The peer's key object; every peer in these tests is built on this same instance, and
	 * assertJoint reads its share after each response.
	 */
	private ECDHKey server;
	/**
	 * The requester's key in byte form; the ECDH calls take it and hand back new bytes, so later
	 * checks compare the old and the returned arrays.
	 */
	private byte[] client;
	/**
	 * The public key the peer computed during generation; decrypts and refreshes must leave it
	 * unchanged, so every later check compares against it.
	 */
	private ECPoint joint;

	/**
	 * Fills a freshly built object from bytes and returns it, so a parse and a field read fit in
	 * one expression; a parse failure surfaces as ErrorException.
	 */
	private static <T extends Convertable> T load(T obj, byte[] bytes) throws ErrorException
	{
		Converter.convert(obj, bytes);
		return obj;
	}

	/**
	 * Fails the test unless r throws ErrorException, then returns that exception's code for an
	 * exact comparison.
	 */
	private static int code(ThrowingRunnable r)
	{
		return assertThrows(ErrorException.class, r).getCode();
	}

	/**
	 * Plays the peer for one decrypt round: parses the request, answers it with a new
	 * ECDHWithAutoRefresh over server, and returns the serialized response; out receives the
	 * peer's 32-byte result.
	 */
	private byte[] respond(byte[] request, byte[] out, boolean done) throws ErrorException
	{
		ECDHWithAutoRefresh peer = new ECDHWithAutoRefresh(server);
		return Converter.convert(peer.response(load(new ECDHWithAutoRefresh.Request(), request), out, done));
	}

	private BigNum jointShare(byte[] key) throws ErrorException
	{
		// Adds the two private shares mod the curve order; with shares a and b where a + b ≥ n the
		// sum wraps to a + b − n, which times the generator gives the same point.
		return load(new ECDHKey(), key).share.addMod(server.share, P256.order);
	}

	/** The key and the peer's still add up to the joint key, and both hold the peer's public share. */
	private void assertJoint(byte[] key) throws ErrorException
	{
		ECDHKey k = load(new ECDHKey(), key);
		assertEquals(joint, P256.generator.mul(jointShare(key)));
		assertEquals(joint, k.publicKey);
		assertEquals(joint, server.publicKey);
		// The key's copy of the peer's public share must match the peer's current share, so a copy
		// left over from before a refresh fails here.
		assertEquals(P256.generator.mul(server.share), k.publicShare);
		assertEquals(server.publicShare, k.publicShare);
	}

	private byte[] eciesRoundTrip(byte[] key) throws Throwable
	{
		// Encrypts locally, then decrypts with the peer's help; request[1] stays with the
		// requester and request[0] goes to the peer. Returns the refreshed key so a test can chain
		// another round.
		byte[] ciphertext = ECDH.encryptLocalECDH(key, "message".getBytes());
		byte[][] request = ECDH.generateLocalECDHDecryptMPCRequest(key, ciphertext);
		byte[][] result = ECDH.decryptLocalECDHWithMPCResponse(key, request[1], respond(request[0], new byte[32], true), ciphertext);
		assertArrayEquals("message".getBytes(), result[0]);
		assertJoint(result[1]);
		return result[1];
	}

	@Before
	public void generate() throws Throwable
	{
		// request[0] goes to the peer and request[1] stays with the requester, which combines it
		// with the peer's serialized response.
		byte[][] request = ECDH.generateECDHKeyMPCRequest();
		ECDHGenerator peer = new ECDHGenerator(new ECDHKey(P256));
		byte[] response = Converter.convert(peer.response(load(new ECDHGenerator.Request(), request[0])));
		server = peer.getKey();
		client = ECDH.evaluateECDHKeyMPCRequest(request[1], response);
		joint = server.publicKey;
	}

	@Test
	public void keyGenerationGivesBothTheJointKeyOfTheSummedShares() throws Throwable
	{
		assertJoint(client);
	}

	@Test
	public void keyGenerationRefusesAnAlteredProof() throws Throwable
	{
		byte[][] request = ECDH.generateECDHKeyMPCRequest();
		byte[] response = Converter.convert(new ECDHGenerator(new ECDHKey(P256)).response(load(new ECDHGenerator.Request(), request[0])));
		// Flipping the lowest bit of the first hash byte must make the requester refuse the proof
		// with -4.
		response[HASH] ^= 1;
		assertEquals(-4, code(() -> ECDH.evaluateECDHKeyMPCRequest(request[1], response)));
	}

	@Test
	public void decryptGivesPointTimesJointKeyAndRefreshesBothKeys() throws Throwable
	{
		byte[] point = P256.generator.mul(BigNum.randRange(P256.order)).toOct();
		// Taken before the decrypt, because the peer's share in server changes during respond and
		// the old client share only adds up with the old peer share.
		BigNum secret = jointShare(client);
		byte[][] request = ECDH.generateECDHDecryptMPCRequest(client, point);
		byte[] out = new byte[32];
		byte[] key = ECDH.evaluateECDHDecryptMPCRequest(client, point, request[1], respond(request[0], out, true));

		// The output is the x coordinate of point times the joint secret, written as 32 bytes.
		assertArrayEquals(ECPoint.convert(point).mul(secret).getX().toBin(32), out);
		assertNotEquals(load(new ECDHKey(), client).share, load(new ECDHKey(), key).share);
		assertJoint(key);
	}

	@Test
	public void decryptRefusesAnAlteredProof() throws Throwable
	{
		byte[] point = P256.generator.toOct();
		byte[][] request = ECDH.generateECDHDecryptMPCRequest(client, point);
		byte[] response = respond(request[0], new byte[32], true);
		response[HASH] ^= 1;
		assertEquals(-4, code(() -> ECDH.evaluateECDHDecryptMPCRequest(client, point, request[1], response)));
	}

	@Test
	public void badPointAndShortRefreshAreRefused() throws Throwable
	{
		// A single zero byte is the SEC1 encoding of the point at infinity, which the peer must
		// refuse with -5.
		byte[][] infinity = ECDH.generateECDHDecryptMPCRequest(client, new byte[] {0});
		assertEquals(-5, code(() -> respond(infinity[0], new byte[32], true)));

		byte[] point = P256.generator.toOct();
		byte[][] request = ECDH.generateECDHDecryptMPCRequest(client, point);
		byte[] response = respond(request[0], new byte[32], true);
		// A 16-byte state in place of request[1] is refused with -5.
		assertEquals(-5, code(() -> ECDH.evaluateECDHDecryptMPCRequest(client, point, new byte[16], response)));
	}

	@Test
	public void eciesDecryptsAndDoneFalseIsCompletedByFinalRefresh() throws Throwable
	{
		byte[] key = eciesRoundTrip(client);

		// With done false the peer gets the secret and the requester only completes the refresh.
		byte[] ciphertext = ECDH.encryptLocalECDH(key, "next".getBytes());
		byte[][] request = ECDH.generateLocalECDHDecryptMPCRequest(key, ciphertext);
		byte[] out = new byte[32];
		byte[] response = respond(request[0], out, false);
		assertArrayEquals("next".getBytes(), AESGCM.ECIESDecrypt(out, null, ciphertext));
		eciesRoundTrip(ECDH.finalRefreshECDHWithMPCResponse(key, request[1], response));
	}

	@Test
	public void requesterWithoutProofsCompletesTheRefreshFromAFullResponse() throws Throwable
	{
		ECDHWithAutoRefresh requester = new ECDHWithAutoRefresh(load(new ECDHKey(), client));
		requester.setProveMode(false);
		byte[] request = Converter.convert(requester.request(P256.generator));
		requester.evaluateRefresh(load(new ECDHWithAutoRefresh.Response(), respond(request, new byte[32], true)));
		assertJoint(Converter.convert(requester.getKey()));
	}

	@Test
	public void refreshGivesNewSharesOfTheSameJointKey() throws Throwable
	{
		// Here index 0 is the state the requester keeps and index 1 the message for the peer, the
		// reverse of the decrypt calls.
		byte[][] request = ECDH.generateECDHRefreshRequest(client);
		ECDHKeyRefresh peer = new ECDHKeyRefresh(server);
		byte[] response = Converter.convert(peer.response(load(new ECDHKeyRefresh.Request(), request[1])));
		byte[] key = ECDH.evaluateECDHRefresh(client, request[0], response);

		assertNotEquals(load(new ECDHKey(), client).share, load(new ECDHKey(), key).share);
		eciesRoundTrip(key);
	}

	@Test
	public void serialisedKeysAndMessagesLoadBackAndTruncationIsRefused() throws Throwable
	{
		ECDHKey key = load(new ECDHKey(), client);
		// Re-serializing the loaded key gives back the identical bytes, so the format round-trips
		// exactly.
		assertArrayEquals(client, Converter.convert(key));
		assertEquals(joint, key.publicKey);
		byte[][] request = ECDH.generateECDHDecryptMPCRequest(client, P256.generator.toOct());
		assertArrayEquals(request[0], Converter.convert(load(new ECDHWithAutoRefresh.Request(), request[0])));

		// Dropping the final byte must fail the parse with -5 rather than yield a partial key.
		assertEquals(-5, code(() -> load(new ECDHKey(), Arrays.copyOf(client, client.length - 1))));
	}
}
