// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

/**
 * Thrown when the session is not signed in.
 */
public class DropboxUnlinkedException extends DropboxException
{
	public DropboxUnlinkedException()
	{
		super("session is not linked");
	}
}
