package com.evderex.mobile;

/**
 * The answer of a library call: code 0 is success; any other code comes with a description of
 * what failed and a suggestion of what to do.
 */
public final class DYStatus
{
	public final int code;
	public final String description;
	public final String suggestion;

	public DYStatus(int code, String description, String suggestion)
	{
		this.code = code;
		this.description = description;
		this.suggestion = suggestion;
	}
}
