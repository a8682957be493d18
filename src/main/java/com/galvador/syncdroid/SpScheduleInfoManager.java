/*
 * Keeps an in-memory list of schedule records and stores each one as its own XML file in a private
 * app folder, named after the record's name. init must run first to set the folder. After that,
 * update rebuilds the list by parsing every .xml file there, saveToXml writes one record, add
 * appends to the list only, and deleteAt removes both the file and the list entry. One lazily
 * created instance holds the list, and the indexes given to getInfoAt and deleteAt refer to its
 * current order.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SpScheduleInfoManager {
	private static final String TAG = SpScheduleInfoManager.class.getSimpleName();

	/**
	 * Element names used both when writing and when reading, which keeps the two in step.
	 */
	public static class Constant {
		static String nnSchedule = "Schedule";
		static String nnName = "name";
		static String nnNote = "note";
		static String nnOption = "option";
		static String nnPeriod = "period";
		static String nnSetupTime = "setupTime";
		static String nnFirstExecute = "firstExecute";
	}

	/**
	 * One schedule record. mNote defaults to empty and the numeric fields to 0 when an element is
	 * absent from the file.
	 */
	public static class ScheduleInfo {
		public String mName = null;	
		public String mNote = "";		
		public int mOpt = 0;
		public long mPeriod = 0;
		public long mFirstExcuteTime = 0;
		public long mSetupTime = 0;
	}

	private static SpScheduleInfoManager mInstance = null;
	public static SpScheduleInfoManager getGlobalInstance() {
		if (mInstance == null) {
			mInstance = new SpScheduleInfoManager();
		}
		return mInstance;
	}
	
	private String mRootPath = "";
	/**
	 * Sets the folder only once, so later calls keep the first path. getDir creates the folder in
	 * the app's private data area, using mode 0.
	 */
	public void init(Context ctx) {
		Assert.assertTrue(ctx != null);
		if (mRootPath.length() <= 0) {
			File f = ctx.getDir("schedule", 0);
			if (!f.exists())
				f.mkdirs();
			mRootPath =  f.getAbsolutePath();
		}
	}
	
	private Vector<ScheduleInfo> mInfos = new Vector<ScheduleInfo>();
	public int infoCount() {
		return mInfos.size();
	}
	/**
	 * The index must lie between 0 and infoCount()-1; otherwise the JUnit assertion throws
	 * AssertionFailedError.
	 */
	public ScheduleInfo getInfoAt(int idx) {
		Assert.assertTrue(idx >= 0);
		Assert.assertTrue(idx < mInfos.size());
		return mInfos.get(idx);
	}
	
	/**
	 * Writes the record to <root>/<mName>.xml, overwriting any earlier file of that name, as an
	 * indented Schedule element with one child per field and numbers as decimal text. Returns true
	 * only when the whole document was written and closed; any exception is printed and gives
	 * false.
	 */
	public boolean saveToXml(ScheduleInfo info) {
		File f = new File(mRootPath);
		if (!f.exists())
			f.mkdirs();
		boolean ret = false;
		String xmlPath = mRootPath + "/" + info.mName + ".xml";
		FileWriter writer = null;
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			File xmlFile = new File(xmlPath);
			writer = new FileWriter(xmlFile);
			xmlSerializer.setOutput(writer);
			xmlSerializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", Constant.nnSchedule);
			
			// A null note is written as an empty element, which reads back as the default empty
			// note.
			String myText = info.mNote;
			if (myText == null)
				myText = "";
			
			xmlSerializer.startTag("", Constant.nnName);
			xmlSerializer.text(info.mName);
			xmlSerializer.endTag("", Constant.nnName);
			
			xmlSerializer.startTag("", Constant.nnNote);
			xmlSerializer.text(myText);
			xmlSerializer.endTag("", Constant.nnNote);
			
			xmlSerializer.startTag("", Constant.nnOption);
			xmlSerializer.text("" + info.mOpt);
			xmlSerializer.endTag("", Constant.nnOption);
			
			xmlSerializer.startTag("", Constant.nnPeriod);
			xmlSerializer.text("" + info.mPeriod);
			xmlSerializer.endTag("", Constant.nnPeriod);
			
			xmlSerializer.startTag("", Constant.nnSetupTime);
			xmlSerializer.text("" + info.mSetupTime);
			xmlSerializer.endTag("", Constant.nnSetupTime);
			
			xmlSerializer.startTag("", Constant.nnFirstExecute);
			xmlSerializer.text("" + info.mFirstExcuteTime);
			xmlSerializer.endTag("", Constant.nnFirstExecute);
			
			xmlSerializer.endTag("", Constant.nnSchedule);
			xmlSerializer.endDocument();
			writer.close();
			ret = true;
		} catch (IllegalArgumentException e) { 
			ret = false;
			e.printStackTrace(); 
		} catch (IllegalStateException e) { 
			ret = false;
			e.printStackTrace(); 
		} catch (IOException e) { 
			ret = false;
			e.printStackTrace(); 
		} catch (Exception e) {
			ret = false;
			e.printStackTrace(); 
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Parses one file into a new ScheduleInfo and adds it to mInfos only after the document has
	 * been read to its end. A missing file, or a parse or IO error, leaves the list unchanged.
	 */
	public void readFromXml(String xmlPath) {
		Reader reader = null;
		try {
			reader = new FileReader(new File(xmlPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Assert.assertNotNull(reader);
		ScheduleInfo info = new ScheduleInfo();
		try {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(reader);
			
			int eventType = xpp.getEventType();
			
			String tagName;
			// The stack tracks the innermost open element, so each text event is assigned to the
			// field of the tag that encloses it.
			Stack<String> tags = new Stack<String>();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.v(TAG, "Start document");
				} else if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();
					tags.push(tagName);
					Log.v(TAG, "startTag " + tagName);
				} else if (eventType == XmlPullParser.END_TAG) {
					Log.i(TAG, "endTag  " + xpp.getName());
					tags.pop();
				} else if (eventType == XmlPullParser.TEXT) {
					tagName = tags.peek();
					String text = xpp.getText().trim();
					Log.v(TAG, "text: " + text);
					// Whitespace-only text, such as the indentation the writer adds, is skipped,
					// so it never overwrites a field.
					if (text.length() > 0) {
						if (tagName.equals(Constant.nnName)) {
							info.mName = text;
						} else if (tagName.equals(Constant.nnNote)) {
							info.mNote = text;
						} else if (tagName.equals(Constant.nnOption)) {
							info.mOpt = Integer.parseInt(text);
						} else if (tagName.equals(Constant.nnPeriod)) {
							info.mPeriod = Long.parseLong(text);
						} else if (tagName.equals(Constant.nnFirstExecute)) {
							info.mFirstExcuteTime = Long.parseLong(text);
						} else if (tagName.equals(Constant.nnSetupTime)) {
							info.mSetupTime = Long.parseLong(text);
						}
					}
				}
				eventType = xpp.next();
			}  
			if (reader != null)
				reader.close();
			mInfos.add(info);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the list and reloads it from every .xml file in the folder, in the order listFiles
	 * returns them. Records added with add but never saved are dropped.
	 */
	public void  update() {
		File f = new File(mRootPath);
		if (!f.exists())
			f.mkdirs();
		mInfos.clear();
		File[] files = f.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".xml")) {
					readFromXml(file.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Ignores a record with a null or empty name or with mOpt equal to 0. The record is not
	 * written to disk, so saveToXml must be called for it to survive update.
	 */
	public void add(ScheduleInfo info) {
		if (info == null || info.mName == null)
			return;
		if (info.mName.length() < 1 || info.mOpt == 0)
			return;
		mInfos.add(info);
	}
	
	/**
	 * Out-of-range indexes are ignored. The file path is rebuilt from mName the same way saveToXml
	 * builds it.
	 */
	public void deleteAt(int idx) {
		if (idx < 0 || idx >= mInfos.size())
			return;
		ScheduleInfo info = mInfos.get(idx);
		if (info != null) {
			String xmlPath = mRootPath + "/" + info.mName + ".xml";
			File file = new File(xmlPath);
			if (file.exists()) {
				file.delete();
			}
			mInfos.remove(idx);
		}
	}
	
	/**
	 * Compares names without regard to case, so "Daily" matches "daily".
	 */
	public boolean scheduleNameExists(String name) {
		boolean ret = false;
		for (ScheduleInfo info : mInfos) {
			if (info.mName.equalsIgnoreCase(name)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
