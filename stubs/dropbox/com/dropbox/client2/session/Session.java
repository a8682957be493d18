// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.session;

/**
 * A sign-in session. DropboxAPI refuses to work for a session that is not linked.
 */
public interface Session
{
	public enum AccessType
	{
		APP_FOLDER
	}

	public boolean isLinked();
}
