/*
 * Plain holder for the values VersionParser reads; version stays 0 and url stays null when their
 * tags are absent.
 */
package com.galvador.syncdroid.update;

public class VersionInfo {
	private int version;
	private String url;
	private String description;
	public String getUrl() {
		return url;
	}
	public int getVersion() {
		return version;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
}
