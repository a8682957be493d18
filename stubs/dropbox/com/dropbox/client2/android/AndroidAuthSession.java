// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * A plain sign-in: startAuthentication links the session at once with a local token pair and
 * shows AuthActivity, which closes again; authenticationSuccessful then reports the sign-in until
 * finishAuthentication takes it. A session built with a stored token pair is linked.
 */
public class AndroidAuthSession implements Session
{
	private AccessTokenPair	accessTokenPair;
	private boolean			authenticated	= false;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type)
	{
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair)
	{
		this.accessTokenPair = accessTokenPair;
	}

	@Override
	public boolean isLinked()
	{
		return accessTokenPair != null;
	}

	public void startAuthentication(Context context)
	{
		accessTokenPair = new AccessTokenPair("local-key", "local-secret");
		authenticated = true;
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean authenticationSuccessful()
	{
		return authenticated;
	}

	/**
	 * @return the account's user id
	 */
	public String finishAuthentication() throws IllegalStateException
	{
		if (!authenticated)
			throw new IllegalStateException("no sign-in to finish");
		authenticated = false;
		return "local";
	}

	public AccessTokenPair getAccessTokenPair()
	{
		return accessTokenPair;
	}

	public void unlink()
	{
		accessTokenPair = null;
		authenticated = false;
	}
}
