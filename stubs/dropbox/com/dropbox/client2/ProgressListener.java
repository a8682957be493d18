// Local stand-in for the Dropbox Core SDK v1 (not the SDK): only the members this app calls.
package com.dropbox.client2;

/**
 * Told how far a transfer has got: after its first block, then at most once per
 * progressInterval() milliseconds.
 */
public abstract class ProgressListener
{
	public abstract void onProgress(long bytes, long total);

	public abstract long progressInterval();
}
