/*
 * A holder that cannot be instantiated, for the token deletion listener.
 */
package com.evderex.mobile.tokens;

import com.evderex.mobile.DYStatus;

public final class DYTokenFactory
{
	public interface DYDeleteTokenListener
	{
		void tokenDeleted(DYStatus status);
	}

	private DYTokenFactory()
	{
	}
}
