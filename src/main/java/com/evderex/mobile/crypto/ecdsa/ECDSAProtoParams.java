package com.evderex.mobile.crypto.ecdsa;

import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.NativeCrypto;

/**
 * The protocol parameters: the curve, P-256 unless set otherwise.
 */
public class ECDSAProtoParams implements Convertable
{
	NativeCrypto.ECCurve curve = NativeCrypto.getP256();

	/**
	 * The curve is stored by its order. P-256 is the only curve known, so any other order is
	 * rejected with -5.
	 */
	@Override
	public void convert(Converter c)
	throws ErrorException
	{
		final int end = c.beginStruct();

		c.convertVersion((byte)0);
		NativeCrypto.BigNum order = NativeCrypto.BigNum.convertBigNum(c, curve.order);
		if (!order.equals(NativeCrypto.getP256().order)) throw new ErrorException(-5);
		curve = NativeCrypto.getP256();

		c.endStruct(end);
	}
}
