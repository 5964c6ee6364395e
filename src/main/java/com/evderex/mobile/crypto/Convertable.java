package com.evderex.mobile.crypto;

/**
 * An object that stores and loads itself through the same convert call; the converter decides the
 * direction.
 */
public interface Convertable
{
	void convert(Converter c) throws ErrorException;
}
