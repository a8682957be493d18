/*
 * Keeps an in-memory list of text messages that can be filled from the SMS content provider or
 * from an XML file, and written to the database or to an XML file. Each cell wraps one message
 * plus a selection flag, and both save paths write only selected cells. Both report progress
 * through mProgressListener and stop when it returns false. Loading clears the list first, so a
 * load replaces any earlier selection. The address, body, date and type elements written by
 * saveToXml are the ones readFromXml reads back.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SPSmsManager extends SDSmsManager {
	public static class SmsData {
		public String strAddress;
		public String strbody;
		public long longDate;
		public int intType;
		public int intRead;
		public int intSeen;
	}
	public static class SmsCell{
		public SmsData mData;
		/**
		 * Selection flag, true by default; only cells with it set are saved or counted.
		 */
		public boolean mIsValid = true;
	}
	
	private static final String TAG = SPSmsManager.class.getSimpleName();
	private Vector<SmsCell> mCells = new Vector<SmsCell>();
	
	

	public SPSmsManager(ContentResolver resolver) {
		super(resolver);
	}

	public void readFromDatabase() {
		mCells.clear();
		// Rows come newest first; if the query returns null the list is left empty.
		Cursor cur = mainContentResolver.query(sms_all_uri, null, null, null, "date desc");
		if (null != cur) {
			while (cur.moveToNext()) {
				SmsData data = new SmsData();
				data.strAddress = cur.getString(cur.getColumnIndex("address"));
				String bodyString = cur.getString(cur.getColumnIndex("body"));
				// A null body becomes an empty string, and any other body is stored with
				// surrounding whitespace removed.
				if (null != bodyString ) {
					data.strbody = bodyString.trim();
				}
				else {
					data.strbody = "";
				}
				
				data.longDate = cur.getLong(cur.getColumnIndex("date"));
				data.intType = cur.getInt(cur.getColumnIndex("type"));
				data.intRead = cur.getInt(cur.getColumnIndex("read"));
				data.intSeen = cur.getInt(cur.getColumnIndex("seen"));				
				SmsCell cell = new SmsCell();
				cell.mData = data;
				mCells.add(cell);
			}
			if (!cur.isClosed())
				cur.close();
			cur = null;
			mCells.trimToSize();
		}
	}
	
	public void readFromXml(String xmlPath) {
		mCells.clear();
		Reader reader = null;
		try {
			// A missing file prints the stack trace and returns with the list already cleared.
			reader = new FileReader(new File(xmlPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Assert.assertNotNull(reader);

		SmsCell cellSms = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(reader);

			int eventType = xpp.getEventType();
			// Holds the most recent start tag, so a later text event knows which field it fills.
			String name = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					name = xpp.getName();
					// A new cell starts at each sms start tag and is added to the list only when
					// its matching end tag is reached.
					if (0 == name.compareTo("sms")) {
						cellSms = new SmsCell();
						cellSms.mData = new SmsData();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (null != cellSms
							&& 0 == xpp.getName().compareTo("sms")) {
						mCells.add(cellSms);
						cellSms = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					String tmp = xpp.getText().trim();
					// Whitespace-only text and text outside an sms element are skipped; the value
					// stored below is the untrimmed text.
					if (null == cellSms || 0 == tmp.length()) {
						eventType = xpp.next();
						continue;
					}

					if (0 == name.compareTo("address")) {
						cellSms.mData.strAddress = xpp.getText();
					} else if (0 == name.compareTo("body")) {
						cellSms.mData.strbody = xpp.getText();
					} else if (0 == name.compareTo("date")) {
						// Non-numeric date or type text throws NumberFormatException, which none
						// of the catch clauses below handle.
						cellSms.mData.longDate = Long.valueOf(xpp.getText());
					} else if (0 == name.compareTo("type")) {
						cellSms.mData.intType = Integer.valueOf(xpp.getText());
					} 
				}
				eventType = xpp.next();
			}
			reader.close();
			reader = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void saveToDatabase() {
		// Collects the selected cells first so the total passed to the listener is known; with 3
		// selected the listener sees 1/3, 2/3, then 3/3.
		Vector<SmsCell> cells = new Vector<SmsCell>();
		for (int i = 0; i < mCells.size(); i++) {
			if (mCells.get(i).mIsValid) {
				cells.add(mCells.get(i));
			}
		}
		
		int total = cells.size();
		for (int i = 0; i < cells.size(); i++) {
			SmsData data = cells.get(i).mData;
			SDProtocol.SDMSMS.Builder b = SDProtocol.SDMSMS.newBuilder();
			// Every message is built with ID 0, address and body are set only when non-null, and
			// read and seen are not passed on.
			b.setNID(0);
			if (null != data.strAddress)
				b.setStrAddress(data.strAddress);
			if (null != data.strbody)
				b.setStrBody(data.strbody);
			b.setN64DateMSec(data.longDate);
			b.setNType(data.intType);
			AddSms(b.build());

			// A false return ends the loop; messages already passed to AddSms are not undone.
			if (null != mProgressListener 
					&& !mProgressListener.onSmsProgress(i + 1, total))
				return;
		}
	}
	
	@Override
	public boolean saveToXml(String xmlPath) {
		boolean ret = false;
		int total = 0;
		int idxProceed = 0;
		FileWriter writer = null;
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			File xmlFile = new File(xmlPath);
			writer = new FileWriter(xmlFile);
			xmlSerializer.setOutput(writer);
			xmlSerializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			xmlSerializer.startDocument("UTF-8", true);

			// Counts selected cells up front so each progress call can report the total.
			for (SmsCell cell : mCells) {
				if (cell.mIsValid) {
					total++;
				}
			}

			xmlSerializer.startTag("", "SmsRecords");

			SmsData smsData;
			for (int i = 0; i < mCells.size(); i++) {
				if (mCells.get(i).mIsValid) {
					idxProceed++;
					smsData = mCells.get(i).mData;
					String strDate = String.valueOf(smsData.longDate);
					xmlSerializer.startTag("", "sms");

					xmlSerializer.startTag("", "address");
					if (null != smsData.strAddress) {
						xmlSerializer.text(smsData.strAddress);
					} else {
						xmlSerializer.text("");
					}
					xmlSerializer.endTag("", "address");
					xmlSerializer.startTag("", "body");
					if (null != smsData.strbody)
						xmlSerializer.text(smsData.strbody);
					else
						xmlSerializer.text("");
					xmlSerializer.endTag("", "body");
					xmlSerializer.startTag("", "date");
					xmlSerializer.text(strDate);
					xmlSerializer.endTag("", "date");
					xmlSerializer.startTag("", "type");
					xmlSerializer.text(String.valueOf(smsData.intType));
					xmlSerializer.endTag("", "type");
					xmlSerializer.endTag("", "sms");

					// A false return stops writing further messages, but the closing tags are
					// still written and the method returns true.
					if (null != mProgressListener 
							&& !mProgressListener.onSmsProgress(idxProceed, total))
						break;
				}
			}
			xmlSerializer.endTag("", "SmsRecords");
			// ret is set before endDocument and close; an IOException from either is caught and
			// sets it back to false.
			ret = true;
			xmlSerializer.endDocument();
			writer.close();
			writer = null;
		} catch (SQLiteException e) {
			Log.v("SQLiteException in getSms", e.getMessage());
		} catch (IllegalArgumentException e) {
			ret = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			ret = false;
			e.printStackTrace();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public int getCount() {
		return (mCells != null) ? mCells.size() : 0;
	}
	
	public SmsCell getAt(int i) {
		// Returns null for an out-of-range index instead of throwing.
		return (mCells != null && i >= 0 && i < mCells.size()) ? mCells.get(i) : null;
	}

	public void deselectAll() {
		for (SmsCell sc : mCells) {
			sc.mIsValid = false;
		}
	}
	
	public int getSelectedCount() {
		int count = 0;
		for (SmsCell sc : mCells) {
			if (sc.mIsValid) {
				count++;
			}
		}
		return count;
	}
	
	public void selectAll() {
		for (SmsCell sc : mCells) {
			sc.mIsValid = true;
		}
	}
}
