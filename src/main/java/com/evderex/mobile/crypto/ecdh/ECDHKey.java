package com.evderex.mobile.crypto.ecdh;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;

import java.security.MessageDigest;

/**
 * One party's additive share of a two-party key. The joint private key is the sum of both shares
 * and publicKey is the generator times that sum. publicShare is the generator times the
 * responder's share in both parties' keys, because the responder proves against it and the
 * requester checks with it.
 */
public class ECDHKey implements Convertable
{
	NativeCrypto.ECCurve curve;
	NativeCrypto.BigNum share;
	NativeCrypto.ECPoint publicShare;
	NativeCrypto.ECPoint publicKey;

	/**
	 * P-256 is the only curve, so a key to be loaded starts on it.
	 */
	public ECDHKey()
	{
		this(NativeCrypto.getP256());
	}

	public ECDHKey(NativeCrypto.ECCurve curve)
	{
		this.curve = curve;
		share = new NativeCrypto.BigNum();
	}

	public void convert(Converter c) throws ErrorException
	{
		int s = c.beginStruct();
		c.convertVersion((byte)0);

		share = NativeCrypto.BigNum.convertBigNum(c, share);
		publicShare = NativeCrypto.ECPoint.convertECPoint(c, publicShare);
		publicKey = NativeCrypto.ECPoint.convertECPoint(c, publicKey);

		c.endStruct(s);
	}

	/**
	 * Moves the share by SHA-256(refresh || seed) mod order: up on the responder (role true), down
	 * on the requester, so the sum and publicKey stay the same. publicShare follows the responder's
	 * share on both sides.
	 */
	void refresh(boolean role, byte[] refresh, byte[] seed) throws ErrorException
	{
		if (refresh.length < 32 || seed.length < 32)
		{
			throw new ErrorException(-5);
		}
		MessageDigest sha256 = HashUtils.getSHA256();
		HashUtils.sha256Update(sha256, refresh);
		HashUtils.sha256Update(sha256, seed);
		NativeCrypto.BigNum delta = NativeCrypto.BigNum.fromBin(sha256.digest()).mod(curve.order);

		share = role ? share.addMod(delta, curve.order) : share.subMod(delta, curve.order);
		publicShare = publicShare.add(curve.generator.mul(delta));
	}
}
