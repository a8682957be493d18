// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

/**
 * A transfer stopped before the whole file was moved: an aborted upload, or a download whose
 * stream was closed by the receiver.
 */
public class DropboxPartialFileException extends DropboxException
{
	public DropboxPartialFileException(long bytesDone)
	{
		super("transfer stopped after " + bytesDone + " bytes");
	}
}
