/*
 * Wraps the Android KeyStore and the Java crypto APIs around a token alias string. Under that one
 * alias the code creates, uses, checks and deletes EC P-256 signing keys, RSA keys for PKCS#1 v1.5
 * encryption and AES-GCM secret keys. The signing-key generators return the new public key as an
 * uncompressed EC point built by encodePublicKeyPoint, and signWithAndroidKeyStore later signs
 * with the matching private key. A key must be generated before the encrypt or decrypt methods
 * that use its alias, and AES decryption needs the IV returned by AES encryption. Helpers add
 * random bytes, XOR secret splitting, HMAC-SHA256 and AES-CBC encryption of a timestamp. Most
 * keystore methods log and return null or false on failure, but
 * generateSignKeypairInSecureElement, signWithAndroidKeyStore and hmacSha256 throw.
 */
package com.evderex.mobile.crypto.dycrypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AndroidException;
import android.util.Log;
import android.util.Pair;

import com.evderex.mobile.DYMobile;
import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.utils.DYLog;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * DY Crypto Class
 * 
 * Includes methods for creating RSA PKCS#1 v1.5 keys, encrypting and decrypting
 * 
 * 
 */
@SuppressWarnings("deprecation")
public final class DYCrypto {

    private static final String TAG = "DYCrypto";

    private static byte[] encodePublicKeyPoint(ECPublicKey publicKey) {
        ECPoint point = publicKey.getW();
        // Rounds the field size in bits up to whole bytes: a 256-bit field gives (256 + 7) >> 3 =
        // 32, so the encoded point below is 32 * 2 + 1 = 65 bytes.
        int keySizeBytes = (publicKey.getParams().getCurve().getField().getFieldSize() + 7) >> 3;
        // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, giving 33
        // bytes for a 32-byte coordinate; trimming it lets the size check pass.
        byte[] x = trimLeadingZeros(point.getAffineX().toByteArray());
        byte[] y = trimLeadingZeros(point.getAffineY().toByteArray());
        if (x.length > keySizeBytes || y.length > keySizeBytes) {
            throw new RuntimeException("Point coordinates do not match field size");
        }
        byte[] uncompressed = new byte[keySizeBytes * 2 + 1];
        uncompressed[0] = 4; // uncompressed

        // Each coordinate is right-aligned in its keySizeBytes slot. With 32-byte slots, a 31-byte
        // X is copied at offset 32 - 31 + 1 = 2, which leaves byte 1 as zero padding. Y ends
        // exactly at the end of the array.
        System.arraycopy(x, 0, uncompressed, keySizeBytes - x.length + 1, x.length);
        System.arraycopy(y, 0, uncompressed, uncompressed.length - y.length, y.length);
        return uncompressed;
    }

    /**
     * Generate Random Bytes using SecureRandom object
     * 
     * @param size
     *            of byte array to generate
     * @return random bytes
     */
    public static byte[] generateRandomBytes(int size) {
        // A size of zero yields an empty array, and a negative size throws
        // NegativeArraySizeException.
        SecureRandom secureRandom = new SecureRandom();
        byte[] out = new byte[size];
        secureRandom.nextBytes(out);
        return out;
    }

    public static byte[][] computeSharedXOR(byte[] secret) {
        // Both shares have the secret's length. share0 is random, so share1 alone is random too,
        // and xor(share0, share1) gives back the original secret.
        byte[] share0 = generateRandomBytes(secret.length);
        byte[] share1 = xor(secret, share0);

        return new byte[][] {share0, share1};
    }

    public static byte[] getPublicKeyFromSecureElement(String tokenId) {
        DYLog.d(TAG, "generating public key from TEE");
        
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getEntry returns null for an unknown alias, and a secret-key entry fails the cast.
            // Both cases end in the catch below and return null.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(tokenId, null);
            ECPublicKey publicKey = (ECPublicKey)keyEntry.getCertificate().getPublicKey();
            return encodePublicKeyPoint(publicKey);
        } catch (Exception e) {
            DYLog.e(TAG, "failed to get public key from keystore", e);
            return null;
        }
    }

    public static byte[] generateSignKeypairInSecureElementWithUserAuth(String tokenId) {
        DYLog.d(TAG, "generating signing keypair in TEE with fingerprint auth");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ECPublicKey publicKey = null;
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // Creates a P-256 key for SHA-256 signing. A validity duration of -1 means the
                // user must authenticate for each use of the key rather than for a time window.
                kpg.initialize(new KeyGenParameterSpec.Builder(tokenId, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256)
                        .setKeySize(256).setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(-1).build());

                java.security.KeyPair keyPair = kpg.generateKeyPair();
                publicKey = (ECPublicKey)keyPair.getPublic();

            } catch (Exception e) {
                DYLog.e(TAG, "failed to generate hw protected keypair for fp auth", e);
                return null;
            }

            // Reached only after successful generation; any earlier failure has already returned
            // null.
            return encodePublicKeyPoint(publicKey);
        } else {
            DYLog.e(TAG, "accessed is allowed only in Android M of higher");
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static byte[] generateSignKeypairInSecureElement(String tokenId, boolean enforceKeyguard, Context context, boolean tokenPin) throws Throwable {
        // Unlike the other generators, this method throws its failures to the caller instead of
        // logging them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.wtf(TAG, "cannot use AndroidKeyStore with android API that is lower then 19 (KitKat");
            throw new AndroidException();
        }

        DYLog.d(TAG, "generating signing keypair in TEE");
        DYLog.d(TAG, enforceKeyguard ? "keygaurd will be mandated" : "keygaurd will not be mandated");

        ECPublicKey publicKey = null;

        // Create special certificate for gen key params
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The three-year certificate validity window is used only by the pre-M branch below.
        end.add(Calendar.YEAR, 3);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(tokenId, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256);
            // Without tokenPin no authentication options are set, so enforceKeyguard has no effect
            // on M and later.
            if (tokenPin) {
				/* Set the duration for the user authentication to 1193 hours.
				 */	
                int userAuthenticationDuration = 4294900;
                // A USER_AUTH_DURATION init parameter is read only when enforceKeyguard is set,
                // and it must be an Integer or the cast throws. It is used only when strictly
                // between 0 and the default: 600 is taken as given, while 0 or any value at or
                // above the default keeps the default.
                if (enforceKeyguard && DYMobile.getInstance().getDYInitParams().initParams != null && DYMobile.getInstance().getDYInitParams().initParams.containsKey("USER_AUTH_DURATION")) {
                    int userAuthDurationCustom = (Integer) DYMobile.getInstance().getDYInitParams().initParams.get("USER_AUTH_DURATION");
                    userAuthenticationDuration = userAuthDurationCustom > 0 && userAuthDurationCustom < 4294900 ? userAuthDurationCustom : userAuthenticationDuration;
                }
                // With tokenPin but no enforceKeyguard, no authentication is required, yet the
                // validity duration is still set.
                builder.setUserAuthenticationRequired(enforceKeyguard)
                        .setUserAuthenticationValidityDurationSeconds(userAuthenticationDuration);
            }
            kpg.initialize(builder.build());
            java.security.KeyPair keyPair = kpg.generateKeyPair();
            publicKey = (ECPublicKey)keyPair.getPublic();
            DYLog.d(TAG, "successfully created sign keypair in TEE with keyguard protection");
        } else {
            // This branch covers API 19 to 22, where the legacy spec creates the EC key together
            // with a self-signed certificate. Here enforceKeyguard maps to setEncryptionRequired
            // instead of user authentication.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
            builder.setAlias(tokenId);
            builder.setKeyType("EC");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.setKeySize(256);
            }
            builder.setSerialNumber(BigInteger.valueOf(1337));
            builder.setSubject(new X500Principal("CN=example"));
            builder.setStartDate(start.getTime());
            builder.setEndDate(end.getTime());
            if (enforceKeyguard) {
                builder.setEncryptionRequired();
            }

            kpg.initialize(builder.build());
            java.security.KeyPair keyPair = kpg.generateKeyPair();
            publicKey = (ECPublicKey)keyPair.getPublic();
            DYLog.d(TAG, "successfully created sign keypair in TEE with keyguard protection for legacy versions");
        }
        // Both branches feed the same encoding, so callers get the same point format on every API
        // level.
        return encodePublicKeyPoint(publicKey);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean generateLegacyEncryptDecryptKeyPairWithAndroidKeyStore(String tokenId, Context context) {
        try {
            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 3);

            // Creates a 2048-bit RSA key pair under the alias for the two PKCS#1 methods below.
            // Any exception is logged and returns false.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
            builder.setAlias(tokenId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                builder.setKeySize(2048);
            }
            builder.setSerialNumber(BigInteger.valueOf(1337));
            builder.setSubject(new X500Principal("CN=example"));
            builder.setStartDate(start.getTime());
            builder.setEndDate(end.getTime());

            kpg.initialize(builder.build());
            java.security.KeyPair keyPair = kpg.generateKeyPair();

            if (keyPair != null) {
                DYLog.d(TAG, "successfully created enc / dec keypair in TEE");
                return true;
            } else {
                DYLog.d(TAG, "failed to create enc / dec keypair in TEE");
                return false;
            }

        } catch (Exception e) {
            DYLog.e(TAG, "failed to generate keypair in TEE", e);
        }

        return false;
    }

    public static byte[] encryptWithKeyPairUsingAndroidKeyStore(String tokenId, byte[] msg) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(tokenId, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Encrypts with the public key from the entry's certificate. PKCS#1 v1.5 padding
            // limits a 2048-bit key to 256 - 11 = 245 input bytes; longer input throws, and the
            // method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, keyEntry.getCertificate().getPublicKey());

            byte[] ret = cipher.doFinal(msg);

            DYLog.d(TAG, "successfully encrypted with keypair using TEE");

            return ret;
        } catch (Exception e) {
            DYLog.e(TAG, "failed to encrypt with TEE key pair");
            return null;
        }
    }

    public static byte[] decryptWithKeyPairUsingAndroidKeyStore(String tokenId, byte[] input) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(tokenId, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Needs the private key stored under the same alias. A wrong key or corrupted input
            // makes doFinal throw, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, keyEntry.getPrivateKey());

            byte[] ret = cipher.doFinal(input);
            DYLog.d(TAG, "successfully decrypted with keypair using TEE");
            return ret;
        } catch (Exception e) {
            DYLog.e(TAG, "failed to decrypt with TEE key pair");
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean generatePrivateKeyWithAndroidKeyStore(String tokenId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // Creates a 256-bit AES key limited to GCM with no padding, the only mode the two
                // AES methods below use with this alias.
                keyGen.init(new KeyGenParameterSpec.Builder(tokenId, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setKeySize(256).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                SecretKey key = keyGen.generateKey();

                if (key != null) {
                    DYLog.d(TAG, "successfully created secret key in TEE");
                }

                // Returns true once generateKey completes without throwing.
                return true;
            } else {
                DYLog.e(TAG, "trying to use generatePrivateKeyWithAndroidKeyStore with incorrect API");
            }
        } catch (Exception e) {
            DYLog.e(TAG, "failed to create private key in TEE", e);
        }

        return false;
    }

    public static Pair<byte[], byte[]> encryptWithPrivateKeyUsingAndroidKeyStore(String tokenId, byte[] msg) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey)keyStore.getKey(tokenId, null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The cipher picks the IV itself. It is read after doFinal and returned with the
            // ciphertext, so the caller must store both for
            // decryptWithPrivateKeyUsingAndroidKeyStore.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new SecureRandom());
            // The output carries a 16-byte authentication tag after the ciphertext, so a 10-byte
            // message gives 26 bytes.
            byte[] encrypted = cipher.doFinal(msg);
            byte[] iv = cipher.getIV();

            return new Pair<byte[], byte[]>(encrypted, iv);

        } catch (Exception e) {
            DYLog.e(TAG, "failed to encrypt with TEE, retrying", e);
            return null;
        }
    }

    public static byte[] decryptWithPrivateKeyUsingAndroidKeyStore(String tokenId, byte[] iv, byte[] data) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey)keyStore.getKey(tokenId, null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the tag made at encryption. A changed ciphertext
            // or a wrong IV fails tag verification, and the method returns null.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            byte[] ret = cipher.doFinal(data);

            DYLog.d(TAG, "successfully decrypted with tee");
            return ret;
        } catch (Exception e) {
            DYLog.e(TAG, "failed to encrypt with TEE", e);
            return null;
        }
    }

    public static boolean isEntryExists(String tokenId) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // False is also returned when the keystore cannot be loaded, so a false result does
            // not prove the alias is absent.
            return keyStore.containsAlias(tokenId);
        } catch (Exception e) {
            DYLog.e(TAG, "failed to check if key exists");
            return false;
        }
    }

    public static byte[] signWithAndroidKeyStore(String tokenId, byte[] msg) throws Throwable {
        KeyStore keyStore = null;

        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // getKey returns null for an unknown alias, which is reported as null here; other keystore
        // errors are thrown to the caller.
        PrivateKey privateKey = (PrivateKey)keyStore.getKey(tokenId, null);

        if (privateKey == null) {
            DYLog.w(TAG, "Not an instance of a PrivateKeyEntry");
            return null;
        }

        // Hashes msg with SHA-256 and signs it with ECDSA. Java returns the signature DER-encoded,
        // so its length can vary by a few bytes between calls.
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(privateKey);
        s.update(msg);
        DYLog.d(TAG, "successfully signed with AndroidKeyStore");
        return s.sign();
    }

    public static class BigIntConverter implements Convertable {
        /**
         * Holds the last converted value between calls, so sharing one instance across threads
         * could mix results.
         */
        private BigInteger value = null;

        @Override
        public void convert(Converter converter) throws ErrorException {
            this.value = converter.convert(this.value);
        }

        public BigInteger convert(byte[] array) throws ErrorException {
            Converter.convert(this, array);
            return this.value;
        }

        public byte[] convert(BigInteger value) throws ErrorException {
            // The field is set before Converter.convert(this) runs, so the value is already in
            // place during that call.
            this.value = value;
            return Converter.convert(this);
        }
    }

    public static byte[] xor(byte[] src0, byte[] src1) {
        // The result takes src0's length. src1 must be at least as long or the loop throws
        // ArrayIndexOutOfBoundsException, and any extra bytes of src1 are ignored.
        byte[] result = new byte[src0.length];
        for (int i = 0; i < src0.length; i++) {
            result[i] = (byte)(src0[i] ^ src1[i]);
        }

        return result;
    }

    private static byte[] trimLeadingZeros(byte[] array) {
        int i = 0;
        // Stops one byte before the end, so at least one byte always remains: an all-zero array of
        // length 3 becomes a single zero byte, and an empty array is returned as is.
        while (i < (array.length - 1) && array[i] == 0) {
            i++;
        }

        // When there is no leading zero, the input array itself is returned, not a copy.
        if (i == 0) {
            return array;
        }
        byte[] output = new byte[array.length - i];
        System.arraycopy(array, i, output, 0, output.length);

        return output;
    }

    public static void deleteTokenSignKey(String tokenId) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Deletes whatever entry holds the alias, whether a signing, RSA or AES key. A missing
            // alias does nothing, and errors are only logged.
            if (keyStore.containsAlias(tokenId)) {
                keyStore.deleteEntry(tokenId);
                DYLog.d(TAG, "deleted AndroidKeystore entry for token " + tokenId);
            }
        } catch (Exception e) {
            DYLog.e(TAG, "failed to remove token sign key" + e.getMessage());
        }
    }

    private static byte[] encryptAesCbc(byte[] key, byte[] iv, byte[] data) {
        byte[] encryptedMessage = null;
        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // The key must be 16, 24 or 32 bytes and the iv 16 bytes. Any failure prints the stack
            // trace and returns null.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
            encryptedMessage = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedMessage;
    }
    
    public static final byte[] encryptTime(byte[] confirmationKey, Date now) {
        long t = now.getTime();
        // Epoch milliseconds are written big-endian into 8 bytes, and PKCS5 padding makes this
        // exactly one 16-byte ciphertext block.
        byte[] timeBytes = ByteBuffer.allocate(8).putLong(t).array();

        byte[] iv = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

        // The same iv is used on every call, so the output depends only on the key and the
        // millisecond value.
        return encryptAesCbc(confirmationKey, iv, timeBytes);
    }

    /**
     * Get a new Java generated GUID
     * 
     * @return GUID as String
     */
    public static final String generateGUID() {
        // Produces a random version 4 UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }

    /**
     * Create a SHA256 MAC (HMAC)
     * 
     * @param keyValue
     *            key to create HMAC
     * @param msg
     *            data to create
     * @return SHA256 Mac
     */
    public static byte[] hmacSha256(byte[] keyValue, byte[] msg) {
        Mac mac;
        try {
            // The output is always 32 bytes. Unlike most methods here, a failure is rethrown as an
            // unchecked RuntimeException rather than returned as null.
            mac = Mac.getInstance("HMACSHA256");
            SecretKeySpec key = new SecretKeySpec(keyValue, "HmacSHA256");
            mac.init(key);
            return mac.doFinal(msg);
        } catch (Exception e) {
            DYLog.e(TAG, "failed to perfrom HMAC SHA256", e);
            throw new RuntimeException(e);
        }
    }
}
