package com.galvador.syncdroid;

import android.graphics.Bitmap;

/**
 * One row of the app picker: the app's label, a line of version and size, and its icon. The last
 * constructor argument is read by no screen.
 */
public class AppInfoItem {
	public String title;
	public String info;
	public Bitmap icon;

	public AppInfoItem(String title, String info, Bitmap icon, int type) {
		this.title = title;
		this.info = info;
		this.icon = icon;
	}
}
