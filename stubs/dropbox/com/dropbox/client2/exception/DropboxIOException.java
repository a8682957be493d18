// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

import java.io.IOException;

/**
 * Reading or writing the account's folder failed.
 */
public class DropboxIOException extends DropboxException
{
	public DropboxIOException(IOException cause)
	{
		super(cause.getMessage(), cause);
	}
}
