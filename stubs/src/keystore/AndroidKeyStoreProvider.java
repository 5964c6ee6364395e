package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * A plain stand-in for the device's Android keystore, for tests and the README's example only.
 *
 * Robolectric has no AndroidKeyStore provider, so DYCrypto's KeyStore, KeyPairGenerator and
 * KeyGenerator calls under "AndroidKeyStore" would find nothing. This provider answers just those
 * calls: the keys are made by the JVM's own providers and kept in memory under their alias for the
 * life of the process (the class loader), with none of the device's hardware protection. The
 * library never registers it; a test calls install().
 */
public final class AndroidKeyStoreProvider extends Provider
{
	public static final String NAME = "AndroidKeyStore";

	// Shared by every KeyStore instance, so entries outlive a new KeyStore.getInstance.
	private static final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider()
	{
		super(NAME, "1.0", "In-memory stand-in for the Android keystore");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
		putService(new Service(this, "KeyPairGenerator", "EC", EcPairGenerator.class.getName(), null, null));
		putService(new Service(this, "KeyPairGenerator", "RSA", RsaPairGenerator.class.getName(), null, null));
		putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
	}

	/**
	 * Registers the stand-in once. One registered from another class loader (an earlier
	 * Robolectric sandbox) cannot take this loader's android.* specs, so it is replaced.
	 */
	public static synchronized void install()
	{
		Provider installed = Security.getProvider(NAME);
		if (installed != null && installed.getClass() == AndroidKeyStoreProvider.class)
		{
			return;
		}
		if (installed != null)
		{
			Security.removeProvider(NAME);
		}
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	/**
	 * Stands in for the keystore's self-signed certificate: it only carries the public key.
	 */
	private static final class StandInCertificate extends Certificate
	{
		private final PublicKey publicKey;

		StandInCertificate(PublicKey publicKey)
		{
			super("stand-in");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey()
		{
			return publicKey;
		}

		/**
		 * The public key's own encoding stands in for a certificate's.
		 */
		@Override
		public byte[] getEncoded()
		{
			return publicKey.getEncoded();
		}

		@Override
		public void verify(PublicKey key)
		{
			throw new UnsupportedOperationException("a stand-in certificate is not signed");
		}

		@Override
		public void verify(PublicKey key, String sigProvider)
		{
			throw new UnsupportedOperationException("a stand-in certificate is not signed");
		}

		@Override
		public String toString()
		{
			return "stand-in certificate for a " + publicKey.getAlgorithm() + " key";
		}
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
			// Nothing to load: the entries live in memory.
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return entries.containsKey(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
		{
			return entries.get(alias);
		}

		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			KeyStore.Entry entry = entries.get(alias);
			if (entry instanceof KeyStore.PrivateKeyEntry)
			{
				return ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
			}
			if (entry instanceof KeyStore.SecretKeyEntry)
			{
				return ((KeyStore.SecretKeyEntry)entry).getSecretKey();
			}
			return null;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			KeyStore.Entry entry = entries.get(alias);
			return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry)entry).getCertificateChain() : null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			Certificate[] chain = engineGetCertificateChain(alias);
			return chain == null ? null : chain[0];
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			entries.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(new ArrayList<>(entries.keySet()));
		}

		@Override
		public int engineSize()
		{
			return entries.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		// Keys are only made by the generators below; DYCrypto calls none of these.

		@Override
		public Date engineGetCreationDate(String alias)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Makes the pair with the JVM's own generator and keeps it under the alias from the spec.
	 */
	private abstract static class PairGenerator extends KeyPairGeneratorSpi
	{
		private String alias;
		private String algorithm;
		private int keySize;

		void set(String alias, String algorithm, int keySize)
		{
			this.alias = alias;
			this.algorithm = algorithm;
			this.keySize = keySize;
		}

		@Override
		public void initialize(int keysize, SecureRandom random)
		{
			throw new InvalidParameterException("the key's alias comes in a parameter spec");
		}

		@Override
		public KeyPair generateKeyPair()
		{
			try
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
				generator.initialize(keySize);
				KeyPair pair = generator.generateKeyPair();
				entries.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
						new Certificate[] {new StandInCertificate(pair.getPublic())}));
				return pair;
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ProviderException(e);
			}
		}
	}

	public static final class EcPairGenerator extends PairGenerator
	{
		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			if (!(params instanceof KeyGenParameterSpec))
			{
				throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
			}
			KeyGenParameterSpec spec = (KeyGenParameterSpec)params;
			set(spec.getKeystoreAlias(), "EC", spec.getKeySize());
		}
	}

	public static final class RsaPairGenerator extends PairGenerator
	{
		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			if (!(params instanceof KeyPairGeneratorSpec))
			{
				throw new InvalidAlgorithmParameterException("needs a KeyPairGeneratorSpec");
			}
			KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec)params;
			// DYCrypto's legacy sign key asks this generator for an EC key through setKeyType("EC").
			set(spec.getKeystoreAlias(), spec.getKeyType() != null ? spec.getKeyType() : "RSA", spec.getKeySize());
		}
	}

	public static final class AesGenerator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec spec;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			if (!(params instanceof KeyGenParameterSpec))
			{
				throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
			}
			spec = (KeyGenParameterSpec)params;
		}

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new InvalidParameterException("the key's alias comes in a parameter spec");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random)
		{
			throw new InvalidParameterException("the key's alias comes in a parameter spec");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			try
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(spec.getKeySize());
				SecretKey key = generator.generateKey();
				entries.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
				return key;
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ProviderException(e);
			}
		}
	}
}
