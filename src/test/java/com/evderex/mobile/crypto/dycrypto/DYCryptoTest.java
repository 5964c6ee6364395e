/*
 * Robolectric tests of DYCrypto's keystore helpers and utilities. A signing key is followed from
 * creation through verification to deletion, and two kinds of keystore key must decrypt what they
 * encrypt. The XOR split, HMAC, time encryption, GUID and BigInteger conversion are checked
 * against independent computations.
 */
package com.evderex.mobile.crypto.dycrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DYCryptoTest
{
	private static final byte[] MSG = "message".getBytes();

	@Before
	public void setUp()
	{
		// Installed before each test so that the "AndroidKeyStore" lookups made by DYCrypto and by
		// the test itself resolve in the JVM.
		AndroidKeyStoreProvider.install();
	}

	@Test
	public void signKeyLivesInKeyStoreUntilDeleted() throws Throwable
	{
		byte[] point = DYCrypto.generateSignKeypairInSecureElement("s1", false, RuntimeEnvironment.getApplication(), false);
		assertArrayEquals(point, DYCrypto.getPublicKeyFromSecureElement("s1"));
		assertTrue(DYCrypto.isEntryExists("s1"));

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(keyStore.getCertificate("s1").getPublicKey());
		verifier.update(MSG);
		// Verifying with the stored certificate's key through the standard Signature API shows
		// that the signature is ordinary SHA256withECDSA over MSG.
		assertTrue(verifier.verify(DYCrypto.signWithAndroidKeyStore("s1", MSG)));

		DYCrypto.deleteTokenSignKey("s1");
		assertFalse(DYCrypto.isEntryExists("s1"));
		// Once the key is deleted, signing answers null instead of throwing.
		assertNull(DYCrypto.signWithAndroidKeyStore("s1", MSG));
	}

	@Test
	public void keyStoreKeysEncryptAndDecrypt()
	{
		assertTrue(DYCrypto.generateLegacyEncryptDecryptKeyPairWithAndroidKeyStore("r1", RuntimeEnvironment.getApplication()));
		assertArrayEquals(MSG, DYCrypto.decryptWithKeyPairUsingAndroidKeyStore("r1",
				DYCrypto.encryptWithKeyPairUsingAndroidKeyStore("r1", MSG)));

		assertTrue(DYCrypto.generatePrivateKeyWithAndroidKeyStore("a1"));
		Pair<byte[], byte[]> sealed = DYCrypto.encryptWithPrivateKeyUsingAndroidKeyStore("a1", MSG);
		// decrypt takes the two halves of the sealed pair in the reverse order.
		assertArrayEquals(MSG, DYCrypto.decryptWithPrivateKeyUsingAndroidKeyStore("a1", sealed.second, sealed.first));
	}

	@Test
	public void sharesMacsTimeGuidAndBigInts() throws Throwable
	{
		byte[][] shares = DYCrypto.computeSharedXOR(MSG);
		// Share 1 must differ from the message, while XORing both shares restores it.
		assertFalse(java.util.Arrays.equals(MSG, shares[1]));
		assertArrayEquals(MSG, DYCrypto.xor(shares[0], shares[1]));

		// RFC 4231 test case 2
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				String.format("%064x", new BigInteger(1, DYCrypto.hmacSha256("Jefe".getBytes(), "what do ya want for nothing?".getBytes()))));

		byte[] key = DYCrypto.generateRandomBytes(16);
		Date now = new Date();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// Decrypting with this fixed IV must give the time as one big-endian 8-byte long, so
		// encryptTime has to use the same IV and layout.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6}));
		assertEquals(now.getTime(), ByteBuffer.wrap(cipher.doFinal(DYCrypto.encryptTime(key, now))).getLong());

		String guid = DYCrypto.generateGUID();
		// Parsing and printing the string again must give it back, so it is a canonical lowercase
		// UUID.
		assertEquals(guid, UUID.fromString(guid).toString());

		BigInteger big = new BigInteger("123456789012345678901234567890");
		// Converting out and back again must return an equal value.
		assertEquals(big, new DYCrypto.BigIntConverter().convert(new DYCrypto.BigIntConverter().convert(big)));
	}
}
