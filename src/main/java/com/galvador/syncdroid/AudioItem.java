package com.galvador.syncdroid;

import android.graphics.Bitmap;

/**
 * One row of the audio picker: the album art, the title and the album shown under it.
 */
public class AudioItem {
	public Bitmap artwork;
	public String title;
	public String info;

	public AudioItem(Bitmap artwork, String title, String album) {
		this.artwork = artwork;
		this.title = title;
		this.info = album;
	}
}
