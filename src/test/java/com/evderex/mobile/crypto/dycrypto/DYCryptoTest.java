package com.evderex.mobile.crypto.dycrypto;

import static org.junit.Assert.assertArrayEquals;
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

import java.security.KeyStore;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class DYCryptoTest
{
	private static final byte[] MSG = "message".getBytes();

	@Before
	public void setUp()
	{
		//x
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
		assertTrue(verifier.verify(DYCrypto.signWithAndroidKeyStore("s1", MSG)));

		DYCrypto.deleteTokenSignKey("s1");
		assertFalse(DYCrypto.isEntryExists("s1"));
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
		assertArrayEquals(MSG, DYCrypto.decryptWithPrivateKeyUsingAndroidKeyStore("a1", sealed.second, sealed.first));
	}
}
