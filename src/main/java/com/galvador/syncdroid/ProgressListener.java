package com.galvador.syncdroid;

/**
 * Declares a single callback that takes two long values and returns a boolean.
 */
public interface ProgressListener {
	public boolean onProgress(long x,long y);
}
