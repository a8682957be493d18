// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

/**
 * A file too big to upload. The local folder has no size limit, so the stand-in never throws it.
 */
public class DropboxFileSizeException extends DropboxException
{
	public DropboxFileSizeException(String message)
	{
		super(message);
	}
}
