/*
 * Holds the app name in a public, reassignable static string.
 */
package com.galvador.syncdroid;

public class AppConstants
{
	public static String	APP_NAME	= "anvSyncDroid";
}
