package com.evderex.mobile.crypto;

/**
 * A protocol or format failure with its code: -4 a proof or commitment that fails, -5 bad input.
 */
public class ErrorException extends Exception
{
	private final int code;

	public ErrorException(int code)
	{
		super("crypto error " + code);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
