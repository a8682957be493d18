// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.session;

/**
 * A key and its secret.
 */
public abstract class TokenPair
{
	public final String	key;
	public final String	secret;

	public TokenPair(String key, String secret)
	{
		this.key = key;
		this.secret = secret;
	}
}
