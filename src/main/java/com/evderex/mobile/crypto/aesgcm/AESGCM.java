package com.evderex.mobile.crypto.aesgcm;

import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ECIES with AES-256-GCM. The ciphertext is the compressed ephemeral point R = G·r (33 bytes),
 * a 12-byte IV, then the GCM output. The AES key is SHA-256 of the x-coordinate of point·r, which
 * the holder of the private key x gets as the x-coordinate of R·x.
 */
public class AESGCM
{
	private static final int POINT_LENGTH = 33;
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	public static byte[] ECIESEncrypt(NativeCrypto.ECPoint point, byte[] aad, byte[] plaintext) throws ErrorException
	{
		NativeCrypto.ECCurve curve = point.curve;
		NativeCrypto.BigNum r = NativeCrypto.BigNum.randRange(curve.order);
		byte[] ephemeral = curve.generator.mul(r).toOctCompressed();
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] body = crypt(Cipher.ENCRYPT_MODE, point.mul(r).getX().toBin(curve.n), iv, aad, plaintext, 0, plaintext.length);

		byte[] out = Arrays.copyOf(ephemeral, POINT_LENGTH + IV_LENGTH + body.length);
		System.arraycopy(iv, 0, out, POINT_LENGTH, IV_LENGTH);
		System.arraycopy(body, 0, out, POINT_LENGTH + IV_LENGTH, body.length);
		return out;
	}

	public static NativeCrypto.ECPoint ECIESGetPublicKey(byte[] ciphertext) throws ErrorException
	{
		if (ciphertext.length < POINT_LENGTH + IV_LENGTH)
		{
			throw new ErrorException(-5);
		}
		return NativeCrypto.ECPoint.convert(Arrays.copyOf(ciphertext, POINT_LENGTH));
	}

	/**
	 * secret is the x-coordinate of the shared point; a tag that does not verify fails with -4.
	 */
	public static byte[] ECIESDecrypt(byte[] secret, byte[] aad, byte[] ciphertext) throws ErrorException
	{
		if (ciphertext.length < POINT_LENGTH + IV_LENGTH)
		{
			throw new ErrorException(-5);
		}
		byte[] iv = Arrays.copyOfRange(ciphertext, POINT_LENGTH, POINT_LENGTH + IV_LENGTH);
		int off = POINT_LENGTH + IV_LENGTH;
		return crypt(Cipher.DECRYPT_MODE, secret, iv, aad, ciphertext, off, ciphertext.length - off);
	}

	private static byte[] crypt(int mode, byte[] secret, byte[] iv, byte[] aad, byte[] in, int off, int len) throws ErrorException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(HashUtils.calcSHA256(secret), "AES"), new GCMParameterSpec(128, iv));
			if (aad != null)
			{
				cipher.updateAAD(aad);
			}
			return cipher.doFinal(in, off, len);
		}
		catch (GeneralSecurityException e)
		{
			throw new ErrorException(-4);
		}
	}
}
