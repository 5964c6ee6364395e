package com.evderex.mobile.credentials;

/**
 * Credentials that ask for nothing: a token made with them needs neither the keyguard nor a PIN.
 */
public final class DYNoCredentials
{
}
