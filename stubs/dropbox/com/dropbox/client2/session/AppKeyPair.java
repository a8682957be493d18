// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.session;

/**
 * The app's key and secret. The stand-in does not check them.
 */
public class AppKeyPair extends TokenPair
{
	public AppKeyPair(String key, String secret)
	{
		super(key, secret);
	}
}
