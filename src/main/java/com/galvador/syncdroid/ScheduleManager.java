/*
 * Keeps a shared in-memory list of Schedule records and stores each one as its own XML file in an
 * app-private folder. initDirectory must run first, because saveSchedule, removeSchedule and
 * loadAll build their file paths from directory. saveSchedule writes a file named after the
 * schedule, and loadSchedule reads it back, matching elements by the names in ScheduleTags.
 * loadAll replaces the whole list with whatever is found on disk.
 */
package com.galvador.syncdroid;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ScheduleManager {
	/**
	 * Fields left out of a loaded file keep these defaults. The note defaults to empty, and the
	 * numbers default to zero.
	 */
	public static class Schedule {
		public String name = null;
		public String note = "";
		public int option = 0;
		public long period = 0;
		public long firstExecute = 0;
		public long setupTime = 0;

		public int state;
	}

	private static ScheduleManager instance;
	private Vector<Schedule> schedules = new Vector<Schedule>();
	private String directory = "";

	public static ScheduleManager getInstance() {
		if (instance == null)
			instance = new ScheduleManager();

		return instance;
	}

	/**
	 * Inputs that fail these checks are ignored without any notice. Duplicate names are not
	 * checked here; hasSchedule does that check separately.
	 */
	public void addSchedule(Schedule schedule) {
		if (schedule==null) return;
		if (schedule.name==null) return;
		if (schedule.name.length()<1) return;
		if (schedule.option==0) return;
		schedules.add(schedule);
	}

	/**
	 * Deletes the stored file before it removes the list entry. A position outside the list does
	 * nothing.
	 */
	public void removeSchedule(int position) {
		if (position<0 || position >= schedules.size()) return;
		Schedule ss = schedules.get(position);
		if (ss==null) return;
		String filename = directory+"/"+ss.name+".xml";
		File f = new File(filename);
		if (f.exists()) f.delete();
		schedules.remove(position);
	}

	public Schedule getSchedule(int i) {
		// These junit asserts throw AssertionFailedError when the index is out of range.
		Assert.assertTrue(i>=0);
		Assert.assertTrue(i<schedules.size());
		return schedules.get(i);
	}

	public int getCount() {
		return schedules.size();
	}

	/**
	 * Runs only once, because a non-empty directory returns early. Later calls keep the first
	 * folder path.
	 */
	public void initDirectory(Context context) {
		Assert.assertTrue(context != null);
		if (directory.length()>0)
			return;

		File dir = context.getDir("schedule", Context.MODE_PRIVATE);
		if(!dir.exists()) dir.mkdirs();

		directory = dir.getAbsolutePath();
	}

	/**
	 * The element names shared by saveSchedule and loadSchedule. Renaming one means stored files
	 * no longer load that field.
	 */
	public static class ScheduleTags {
		static String schedule = "Schedule";
		static String name = "name";
		static String note = "note";
		static String option = "option";
		static String period = "period";
		static String setupTime = "setupTime";
		static String firstExecute = "firstExecute";
		static String state = "state";
	}

	/**
	 * Parses one file and appends the result straight to the list, which skips addSchedule's
	 * checks. Text is assigned by the innermost open element. Whitespace-only text is ignored. A
	 * non-numeric value throws NumberFormatException, which none of the catch clauses here handle.
	 */
	public void loadSchedule(String name) {
		FileReader f = null;
		try {
			f = new FileReader(new File(name));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Assert.assertNotNull(f);

		Schedule sc = new Schedule();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(f);

			int eventType = parser.getEventType();

			// Holds the open element names, so that the top of the stack is the parent of each
			// text event.
			Stack<String> tags = new Stack<String>();
			while (eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:{
						String tag = parser.getName();
						tags.push(tag);
						String msg = "startTag " + tag;
					}
					break;
					case XmlPullParser.END_TAG:{
						String tag = parser.getName();
						String msg = "endTag  " + tag;
						tags.pop();
					}
					break;
					case XmlPullParser.TEXT:{
						String parentTag = tags.peek();

						String str;
						str = parser.getText().trim();
						String msg = "text: "+str;
						if (str.length()>0) {
							if (parentTag.equals(ScheduleTags.name))
								//<name>xxx</name>
								sc.name = str;
							else if (parentTag.equals(ScheduleTags.note))
								//<note>xxx</note>
								sc.note = str;
							else if (parentTag.equals(ScheduleTags.option))
								//<option>xxx</option>
								sc.option = Integer.parseInt(str);
							else if (parentTag.equals(ScheduleTags.period))
								//<period>xxx</period>
								sc.period = Long.parseLong(str);
							else if (parentTag.equals(ScheduleTags.firstExecute))
								//<firstExecute>xxx</firstExecute>
								sc.firstExecute = Long.parseLong(str);
							else if (parentTag.equals(ScheduleTags.setupTime))
								//<setupTime>xxx</setupTime>
								sc.setupTime = Long.parseLong(str);
							else if (parentTag.equals(ScheduleTags.state))
								//<state>xxx</state>
								sc.state = Integer.parseInt(str);
						}
					}
					break;
				}

				eventType = parser.next();
			}
			f.close();
			// Reached only after the parser gets to END_DOCUMENT, so a parse or read error adds
			// nothing.
			schedules.add(sc);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites directory/name.xml. A null note is written as empty text. Returns false if any
	 * exception occurs while writing.
	 */
	public boolean saveSchedule(Schedule ss) {
		boolean b = true;
		File dir = new File(directory);
		if(!dir.exists()) dir.mkdirs();
		String filename = directory+"/"+ss.name+".xml";

		FileWriter writer = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			File file = new File(filename);
			writer = new FileWriter(file);
			serializer.setOutput(writer);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			serializer.startDocument("UTF-8", true); //<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
			serializer.startTag("", ScheduleTags.schedule); //<Schedule>

			String note = ss.note;
			if (note==null) note = "";
			serializer.startTag("", ScheduleTags.name); //<name>
			serializer.text(ss.name);
			serializer.endTag("", ScheduleTags.name);   //</name>
			serializer.startTag("", ScheduleTags.note); //<note>
			serializer.text(note);
			serializer.endTag("", ScheduleTags.note);   //</note>
			serializer.startTag("", ScheduleTags.option); //<option>
			serializer.text(""+ss.option);
			serializer.endTag("", ScheduleTags.option);   //</option>
			serializer.startTag("", ScheduleTags.period); //<period>
			serializer.text(""+ss.period);
			serializer.endTag("", ScheduleTags.period);   //</period>
			serializer.startTag("", ScheduleTags.setupTime); //<setupTime>
			serializer.text(""+ss.setupTime);
			serializer.endTag("", ScheduleTags.setupTime);   //</setupTime>
			serializer.startTag("", ScheduleTags.firstExecute); //<firstExecute>
			serializer.text(""+ss.firstExecute);
			serializer.endTag("", ScheduleTags.firstExecute);   //</firstExecute>
			serializer.startTag("", ScheduleTags.state); //<state>
			serializer.text(""+ss.state);
			serializer.endTag("", ScheduleTags.state);   //</state>

			serializer.endTag("", ScheduleTags.schedule);   //</Schedule>
			serializer.endDocument();

			writer.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			b=false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			b=false;
		} catch (IOException e) {
			e.printStackTrace();
			b=false;
		} catch (Exception e) {
			e.printStackTrace();
			b=false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;
	}

	/**
	 * The comparison ignores case, so "Daily" matches a stored "daily".
	 */
	public boolean hasSchedule(String name) {
		boolean b= false;
		for(Schedule s : schedules) {
			if (s.name.equalsIgnoreCase(name)) {
				b=true;
				break;
			}
		}

		return b;
	}

	/**
	 * Clears the list first, so entries that were never saved are lost. listFiles gives no set
	 * order, so indexes after loading follow the directory listing.
	 */
	public void loadAll() {
		File dir = new File(directory);
		if(!dir.exists()) dir.mkdirs();

		schedules.clear();
		File[] files = dir.listFiles();
		if (files!=null)
			for(File f : files) {
				if(f.getName().endsWith(".xml")) {
					loadSchedule(f.getAbsolutePath());
				}
			}
	}
}
