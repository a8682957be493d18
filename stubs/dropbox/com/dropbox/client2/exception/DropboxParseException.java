// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

/**
 * An answer that could not be read. The stand-in reads no answers, so it never throws it.
 */
public class DropboxParseException extends DropboxException
{
	public DropboxParseException(String message)
	{
		super(message);
	}
}
