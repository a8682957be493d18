// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.exception;

/**
 * The account has no such path (a 404 from a server). body.error tells which path.
 */
public class DropboxServerException extends DropboxException
{
	public static class Body
	{
		public String	error;
		public String	userError;
	}

	public final Body	body	= new Body();

	public DropboxServerException(String error)
	{
		super("404 Not Found: " + error);
		body.error = error;
	}
}
