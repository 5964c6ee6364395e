/*
 * Tests two-party ECDSA through the static ECDSA byte-array calls and the ECDSAWithAutoRefresh and
 * ECDSAKeyRefresh objects. A single key generation, cached in a static field for the whole class,
 * yields a requester key and a responder key, and each test starts from that pair. Signing runs
 * five steps that alternate between the sides; each step returns the state its side keeps and the
 * message for the other side, and signing also hands back refreshed keys. Signatures are checked
 * with validateSHA256withECDSA against the DER public key both keys report. Error cases expect -4
 * for a proof or opening from another run and -5 for a peer modulus that is too short.
 */
package com.evderex.mobile.crypto.ecdsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.NativeCrypto.BigNum;
import com.evderex.mobile.crypto.NativeCrypto.ECPoint;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ECDSATest
{
	private static final byte[] DATA = "pay 100".getBytes();
	/** {requester key, responder key}, generated once: each Paillier key costs seconds. */
	private static byte[][] keys;

	private static byte[][] keys() throws Throwable
	{
		// Generates only on the first call: req[0] goes to the responder, req[1] stays with the
		// requester, resp[0] comes back to it and resp[1] is the responder's finished key.
		if (keys == null)
		{
			byte[][] req = ECDSA.generateECDSAGenerationRequest();
			byte[][] resp = ECDSA.generateECDSAGenerationResponse(req[0]);
			keys = new byte[][] { ECDSA.evaluateECDSAGenerationResponse(req[1], resp[0]), resp[1] };
		}
		return keys;
	}

	private static ECDSAKey key(byte[] bytes) throws Exception
	{
		// Parses key bytes into a new ECDSAKey; a malformed key surfaces as an exception.
		ECDSAKey key = new ECDSAKey();
		Converter.convert(key, bytes);
		return key;
	}

	/** The five signing steps; returns {requester key, responder key, signature}. */
	private static byte[][] sign(byte[][] k, byte[] data) throws Throwable
	{
		// Every step returns {state kept by its side, message for the other side}; b1[0] is kept
		// for step four, and at the end e[0] and b2[0] are the refreshed keys and e[1] the
		// signature. p is a default ECDSAProtoParams in byte form, shared by all five calls.
		byte[] p = Converter.convert(new ECDSAProtoParams());
		byte[][] a1 = ECDSA.signECDSARequest1(data, p, k[0]);
		byte[][] b1 = ECDSA.signECDSAResponse1(p, k[1], a1[1]);
		byte[][] a2 = ECDSA.signECDSARequest2(p, k[0], a1[0], b1[1]);
		byte[][] b2 = ECDSA.signECDSAResponse2(p, k[1], b1[0], a2[1]);
		byte[][] e = ECDSA.signECDSAEvaluate(p, k[0], a2[0], b2[1]);
		return new byte[][] { e[0], b2[0], e[1] };
	}

	private static void assertCode(int code, ThrowingRunnable run)
	{
		assertEquals(code, assertThrows(ErrorException.class, run).getCode());
	}

	@Test
	public void signsUnderTheJointKeyAndTheReturnedKeysSignAgain() throws Throwable
	{
		byte[][] k = keys();
		byte[] pub = key(k[0]).getPublicKeyDer();
		assertArrayEquals(pub, key(k[1]).getPublicKeyDer());
		byte[][] s = sign(k, DATA);
		assertTrue(ECDSA.validateSHA256withECDSA(pub, DATA, s[2]));
		assertFalse(ECDSA.validateSHA256withECDSA(pub, "pay 999".getBytes(), s[2]));
		// Signing replaces the requester's share, yet the next line shows that the returned pair
		// still signs under the same public key.
		assertNotEquals(key(k[0]).share, key(s[0]).share);
		assertTrue(ECDSA.validateSHA256withECDSA(pub, DATA, sign(s, DATA)[2]));
	}

	@Test
	public void responderRejectsAChangedNonceOpening() throws Throwable
	{
		byte[][] k = keys();
		byte[] p = Converter.convert(new ECDSAProtoParams());
		byte[][] a1 = ECDSA.signECDSARequest1(DATA, p, k[0]);
		byte[][] other = ECDSA.signECDSARequest1(DATA, p, k[0]);
		byte[][] b1 = ECDSA.signECDSAResponse1(p, k[1], a1[1]);
		// The second run's state opens a different commitment from the one the responder received
		// in a1[1], so step four refuses it with -4.
		byte[] a2 = ECDSA.signECDSARequest2(p, k[0], other[0], b1[1])[1];
		assertCode(-4, () -> ECDSA.signECDSAResponse2(p, k[1], b1[0], a2));
	}

	@Test
	public void signsADigestWithNonceProofsAndRejectsAProofFromAnotherRun() throws Throwable
	{
		byte[][] k = keys();
		ECDSAKey a = key(k[0]);
		ECDSAProtoParams p = new ECDSAProtoParams();
		ECDSAWithAutoRefresh req = new ECDSAWithAutoRefresh(p, a);
		ECDSAWithAutoRefresh resp = new ECDSAWithAutoRefresh(p, key(k[1]));
		// Passing the SHA-256 digest with the first flag true must still give a signature that
		// validates against DATA itself.
		ECDSAWithAutoRefresh.Response1 r1 = resp.response1(req.request1(HashUtils.calcSHA256(DATA), true, true));
		byte[] sig = req.evaluate(resp.response2(req.request2(r1)));
		assertTrue(ECDSA.validateSHA256withECDSA(a.getPublicKeyDer(), DATA, sig));
		ECDSAWithAutoRefresh other = new ECDSAWithAutoRefresh(p, a);
		other.request1(DATA, false, true);
		// r1 answers req's run, not the run other began, so other refuses it with -4.
		assertCode(-4, () -> other.request2(r1));
	}

	@Test
	public void refreshKeepsTheJointKeyAndRejectsAWrongProofOrSeed() throws Throwable
	{
		byte[][] k = keys();
		byte[] pub = key(k[0]).getPublicKeyDer();
		// Runs the refresh with and without proofs, and the second pass starts from the keys the
		// first pass refreshed.
		for (boolean proof : new boolean[] { true, false })
		{
			byte[] share = k[1];
			ECDSAKeyRefresh req = new ECDSAKeyRefresh(key(k[0]));
			byte[] q1 = Converter.convert(req.request1(proof));
			// Two answers to the same request: x finishes the refresh, and y only supplies
			// mismatched state for the failing second steps.
			byte[][] x = ECDSA.refreshECDSAResponse1(share, q1);
			byte[][] y = ECDSA.refreshECDSAResponse1(share, q1);
			ECDSAKeyRefresh.Response1 r1 = new ECDSAKeyRefresh.Response1();
			Converter.convert(r1, x[1]);
			byte[] q2 = Converter.convert(req.request2(r1));
			ECDSAKeyRefresh.Response2 r2 = new ECDSAKeyRefresh.Response2();
			if (proof)
			{
				// y expects the answer to its own proof rounds
				assertCode(-4, () -> ECDSA.refreshECDSAResponse2(share, y[0], q2));
			}
			else
			{
				// y's seed does not open x's commitment
				Converter.convert(r2, ECDSA.refreshECDSAResponse2(share, y[0], q2)[1]);
				assertCode(-4, () -> req.evaluate(r2));
			}
			// The failed attempt above leaves req able to finish, here with x's own state.
			byte[][] z = ECDSA.refreshECDSAResponse2(share, x[0], q2);
			Converter.convert(r2, z[1]);
			req.evaluate(r2);
			// The refreshed pair replaces k, so both sides' new keys must keep the public key and
			// sign together.
			k = new byte[][] { Converter.convert(req.getKey()), z[0] };
			assertArrayEquals(pub, key(k[1]).getPublicKeyDer());
			assertTrue(ECDSA.validateSHA256withECDSA(pub, DATA, sign(k, DATA)[2]));
		}
	}

	@Test
	public void keyGenerationAndRefreshRefuseAShortPeerModulus() throws Throwable
	{
		// A peer's request as keygen and request1 write it, with a 1024-bit modulus.
		BigNum small = new BigNum(BigInteger.ONE.shiftLeft(1023).setBit(0));
		// Written field by field in the order ECDSAKeyGen.Request.convert uses: struct start,
		// version 0, point, modulus.
		byte[] keyGen = Converter.convert(c -> { int end = c.beginStruct(); c.convertVersion((byte)0);
			ECPoint.convertECPoint(c, NativeCrypto.getP256().generator); BigNum.convertBigNum(c, small); c.endStruct(end); });
		assertCode(-5, () -> ECDSA.generateECDSAGenerationResponse(keyGen));
		byte[] refresh = Converter.convert(c -> { int end = c.beginStruct(); c.convertVersion((byte)0);
			// The refresh request written the same way: struct start, version 0, the boolean
			// false, then the modulus.
			c.convert(false); BigNum.convertBigNum(c, small); c.endStruct(end); });
		assertCode(-5, () -> ECDSA.refreshECDSAResponse1(keys()[1], refresh));
	}

	@Test
	public void validatesWithACertificateKeyAndAnswersFalseForMalformedInput() throws Throwable
	{
		byte[] pub = key(keys()[0]).getPublicKeyDer();
		byte[] sig = sign(keys(), DATA)[2];
		// A certificate carrying the key is accepted in place of the DER public key.
		assertTrue(ECDSA.validateSHA256withECDSA(certificate(pub, sig), DATA, sig));
		// A key cut to 40 bytes or a signature cut to 10 must give false rather than throw.
		assertFalse(ECDSA.validateSHA256withECDSA(Arrays.copyOf(pub, 40), DATA, sig));
		assertFalse(ECDSA.validateSHA256withECDSA(pub, DATA, Arrays.copyOf(sig, 10)));
	}

	/** A certificate for the key; its own signature is never checked, so any DER value does. */
	private static X509Certificate certificate(byte[] spki, byte[] signature) throws Exception
	{
		AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
		X500Name name = new X500Name("CN=test");
		V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
		tbs.setSerialNumber(new ASN1Integer(1));
		tbs.setSignature(alg);
		tbs.setIssuer(name);
		tbs.setSubject(name);
		tbs.setStartDate(new Time(new Date(0)));
		tbs.setEndDate(new Time(new Date(4102444800000L)));
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(spki));
		// An X.509 certificate is the sequence of its to-be-signed part, the algorithm and the
		// signature bits; the test's ECDSA signature fills only the last slot.
		byte[] der = new DERSequence(new ASN1Encodable[] { tbs.generateTBSCertificate(), alg, new DERBitString(signature) }).getEncoded();
		// The platform's X.509 factory parses the DER, so a malformed encoding would fail here,
		// before validation.
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}
}
