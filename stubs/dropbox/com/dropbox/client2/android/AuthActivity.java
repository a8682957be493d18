// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands where the sign-in screen would be. It finishes at once, so the screen that started the
 * sign-in resumes and completes it.
 */
public class AuthActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
