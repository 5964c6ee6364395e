package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.misc.PaillierKey;

import java.security.MessageDigest;

/**
 * One party's additive share of an ECDSA key: the two shares add up to the private key of the
 * joint public key. The requester's Paillier key is private, the responder's holds the modulus
 * only.
 */
public class ECDSAKey implements Convertable
{
	/** X.509 SubjectPublicKeyInfo header for an uncompressed P-256 point. */
	private static final byte[] SPKI_P256 = {
			0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x02, 0x01,
			0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0xce, 0x3d, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00};

	ECDSAProtoParams params = new ECDSAProtoParams();
	NativeCrypto.BigNum share = new NativeCrypto.BigNum();
	NativeCrypto.ECPoint publicKey;
	PaillierKey paillierKey = new PaillierKey();

	/**
	 * The joint public key as X.509 SubjectPublicKeyInfo, the form
	 * ECDSA.validateSHA256withECDSA takes.
	 */
	public byte[] getPublicKeyDer()
	{
		byte[] point = publicKey.toOct();
		byte[] der = new byte[SPKI_P256.length + point.length];
		System.arraycopy(SPKI_P256, 0, der, 0, SPKI_P256.length);
		System.arraycopy(point, 0, der, SPKI_P256.length, point.length);
		return der;
	}

	/**
	 * Both sides pass the requester's seed first and the responder's second. The requester adds
	 * SHA-256(seedA, seedB) to its share and the responder subtracts it, so the sum stays.
	 */
	void refresh(boolean responder, byte[] seedA, byte[] seedB)
	{
		NativeCrypto.BigNum order = params.curve.order;
		MessageDigest md = HashUtils.getSHA256();
		HashUtils.sha256Update(md, seedA);
		HashUtils.sha256Update(md, seedB);
		NativeCrypto.BigNum delta = NativeCrypto.BigNum.fromBin(md.digest()).mod(order);
		share = responder ? share.subMod(delta, order) : share.addMod(delta, order);
	}

	@Override
	public void convert(Converter c)
	throws ErrorException
	{
		final int end = c.beginStruct();

		c.convertVersion((byte)0);
		params.convert(c);
		share = NativeCrypto.BigNum.convertBigNum(c, share);
		// empty until key generation has finished
		publicKey = NativeCrypto.ECPoint.convertECPoint(c, publicKey);
		paillierKey.convert(c);

		c.endStruct(end);
	}
}
