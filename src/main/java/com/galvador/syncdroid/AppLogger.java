/*
 * A lazily created, process-wide logger that writes each entry as one line of timestamp, level
 * letter, tag and message to a buffered file writer.
 */
package com.galvador.syncdroid;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Appends tab-separated lines to a file. Info, verbose and debug go only there; warnings and
 * errors also go to logcat.
 */
public class AppLogger
{

	private static AppLogger	instance;

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards.
	 */
	public static AppLogger getInstance()
	{
		if (instance == null)
		{
			instance = new AppLogger();
		}
		return instance;
	}

	FileOutputStream		fileStream			= null;
	OutputStreamWriter		writer				= null;
	BufferedWriter			bufferedWriter		= null;

	/**
	 * Writes nothing while bufferedWriter is null; an IOException drops the entry silently, and
	 * flushing after every line keeps the file current.
	 */
	private void writeEntry(String level, String tag, String msg)
	{
		if (bufferedWriter == null)
			return;

		// Uses the device's current time zone, so an entry made at 2:05 pm on 7 March starts with
		// 03-07 14:05.
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		try
		{
			bufferedWriter.write(now.format("%m-%d %H:%M"));
			bufferedWriter.write("\t");
			bufferedWriter.write(level);
			bufferedWriter.write("\t");
			bufferedWriter.write(tag);
			bufferedWriter.write("\t");
			bufferedWriter.write(msg);
			bufferedWriter.newLine();
			bufferedWriter.flush();
		} catch (IOException e)
		{}
	}

	public void info(String tag, String msg)
	{
		writeEntry("i", tag, msg);
	}

	public void verbose(String tag, String msg)
	{
		writeEntry("v", tag, msg);
	}

	public void warning(String tag, String msg)
	{
		writeEntry("w", tag, msg);
		Log.w(tag, msg);
	}

	public void d(String tag, String msg)
	{
		writeEntry("d", tag, msg);
	}

	public void error(String tag, String msg)
	{
		writeEntry("e", tag, msg);
		Log.e(tag, msg);
	}
}
