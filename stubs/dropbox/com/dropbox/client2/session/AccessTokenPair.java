// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.session;

/**
 * The token pair a signed-in session holds; the app stores it to stay signed in.
 */
public class AccessTokenPair extends TokenPair
{
	public AccessTokenPair(String key, String secret)
	{
		super(key, secret);
	}
}
