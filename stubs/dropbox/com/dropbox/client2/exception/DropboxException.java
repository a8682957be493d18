// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

/**
 * Base of the stand-in's errors. The subclasses all extend this class directly, so callers may
 * catch them in any order before it.
 */
public class DropboxException extends Exception
{
	public DropboxException(String message)
	{
		super(message);
	}

	public DropboxException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
