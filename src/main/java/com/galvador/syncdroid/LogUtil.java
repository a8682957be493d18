/*
 * Writes timestamped, tab-separated log lines to a file and mirrors every message to Android's
 * logcat through one shared instance. init opens the file, the level methods v, d, w, i and e each
 * append one line and forward it to Log, and save closes the writer chain. Calls made before init
 * succeeds, or after save, reach only logcat, because file output depends on bwriter being
 * non-null.
 */
package com.galvador.syncdroid;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogUtil {
	private static LogUtil mHandle = null;
	public static LogUtil getGlobalHandle() {
		if (mHandle == null) {
			mHandle = new LogUtil();
		}
		return mHandle;
	}
	FileOutputStream logStream = null;
	OutputStreamWriter out = null;
	BufferedWriter bwriter = null;
	/**
	 * Starts a fresh log: an existing file at the path is deleted, missing parent folders are
	 * created, and a header line is written and flushed. The path must have a parent folder,
	 * because getParentFile() is dereferenced. If opening or writing fails, the stack trace is
	 * printed and the writer fields may stay null, which leaves file logging off.
	 */
	public void init(String logPathName) {
			File file = new File(logPathName);
			if (file.exists()) {
				file.delete();
			}
			File fFolder = file.getParentFile();
			if (!fFolder.exists() ) {
				fFolder.mkdirs();
			}
			try {
				logStream = new FileOutputStream(file);
				out = new OutputStreamWriter(logStream);
				bwriter = new BufferedWriter(out);
				bwriter.write("--------------------start log-------------------------------");
				bwriter.newLine();
				bwriter.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
    
	/**
	 * Each line holds month-day hour:minute, level, tag and text, joined by tabs. Flushing after
	 * every line keeps the file current, and write errors are ignored.
	 */
	private void logImpl(String level, String tag, String text) {
		if (bwriter != null) {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
		    try {
				bwriter.write(t.format("%m-%d %H:%M")); 
				bwriter.write("\t");
				bwriter.write(level); 
				bwriter.write("\t");
				bwriter.write(tag); 
				bwriter.write("\t");
				bwriter.write(text);
				bwriter.newLine();
				bwriter.flush();
			} catch (IOException e) {
			}	
		}
	}
	public void v(String tag, String text) {
		logImpl("v", tag, text);
		Log.v(tag, text);

	}
	public void d(String tag, String text) {
		logImpl("d", tag, text);
		Log.d(tag, text);

	}
	public void w(String tag, String text) {
		logImpl("w", tag, text);
		Log.w(tag, text);

	}
	public void i(String tag, String text) {
		logImpl("i", tag, text);
		Log.i(tag, text);

	}
	public void e(String tag, String text) {
		logImpl("e", tag, text);
		Log.e(tag, text);

	}

	/**
	 * Closes the outermost writer first and nulls each field, so later log calls skip the file and
	 * a second save does nothing.
	 */
	public void save() {
		try {
			if (bwriter != null) {
				bwriter.close(); 
				bwriter = null;
			}
			if (out != null) {
				out.close(); 
				out = null;
			}
			if (logStream != null) {
				logStream.close(); 
				logStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
