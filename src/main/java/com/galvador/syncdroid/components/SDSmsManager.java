package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.galvador.syncdroid.SDConstant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SDSmsManager {
	private final String tag = "SDSmsManager";
	final String SMS_URI_ALL = "content://sms/";
	final String TC_ID = "_id";
	final String TC_ADDRESS = "address";
	final String TC_DATE = "date";
	final String TC_BODY = "body";
	final String TC_TYPE = "type";
	final String TC_STATUS = "status";
	final String TC_PERSON = "person";
	final String TC_READ = "read";
	final String TC_SEEN = "seen";

	StringBuilder smsBuilder;
	ContentResolver mainContentResolver;
	/**
	 * Cleared and refilled on every getSms call, so it holds only the result of the latest
	 * list-mode query.
	 */
	public ArrayList<SDProtocol.SDMSMS> sdmSmsArray = new ArrayList<SDProtocol.SDMSMS>();
	protected Uri sms_all_uri = null;

	/**
	 * Only saveToXml reads this listener; it can stop an export partway.
	 */
	protected OnProcessListener mProgressListener = null;
	
	public SDSmsManager(ContentResolver _mainContentResolver) {
		Log.v(tag, "Smsmanager class init");
		sms_all_uri = Uri.parse(SMS_URI_ALL);
		mainContentResolver = _mainContentResolver;
		smsBuilder = new StringBuilder();
		sdmSmsArray.clear();
	}

	public void setBackupProgressListener(OnProcessListener lister) {
		mProgressListener = lister;
	}

	/**
	 * Uses getSms in count mode, which also clears sdmSmsArray and logs the provider's column
	 * names to file.
	 */
	public int smsCount() {
		return getSms(true);
	}
	/**
	 * Returns true only when the cursor has at least one row and writing finishes without an
	 * exception; an empty provider yields a document with no root element and a false result.
	 */
	public boolean saveToXml(String xmlPath) {
		boolean ret = false;
		try {
			Cursor cur = mainContentResolver.query(sms_all_uri, null, null,null, "date desc");
			
			if (null == cur) {
				return false;
			}
			
			XmlSerializer xmlSerializer = Xml.newSerializer();
			File xmlFile = new File(xmlPath);
			FileWriter writer = new FileWriter(xmlFile);
			xmlSerializer.setOutput(writer);
			// This xmlpull feature turns on indented, line-broken output.
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xmlSerializer.startDocument("UTF-8", true);
			
			if (cur.moveToFirst()) {
				// start sms
				int index_Address = cur.getColumnIndex(TC_ADDRESS);
				int index_Body = cur.getColumnIndex(TC_BODY);
				int index_Date = cur.getColumnIndex(TC_DATE);
				int index_Type = cur.getColumnIndex(TC_TYPE);
				int index_read = cur.getColumnIndex(TC_READ);
				int index_seen = cur.getColumnIndex(TC_SEEN);
				xmlSerializer.startTag("", XmlConstant.nnSmsRecords);
				do {
					String strAddress = cur.getString(index_Address);
					String strbody = cur.getString(index_Body);
					long longDate = cur.getLong(index_Date);
					int intType = cur.getInt(index_Type);
					int intRead = cur.getInt(index_read);
					int intSeen = cur.getInt(index_seen);

					Log.v(tag, strAddress + " type: " + intType + " read: " + intRead + " seen: " + intSeen + " body" + strbody);

					// The date is kept as raw epoch milliseconds so parseFromXml can read it back
					// with Long.valueOf.
					String strDate = String.valueOf(longDate);
					Log.v(tag, strDate);


					xmlSerializer.startTag("", XmlConstant.nnSms);
					// A null address becomes an empty string, so every record gets an address
					// element, possibly empty.
					if (strAddress == null) {
						strAddress = "";
					}

					xmlSerializer.startTag("", XmlConstant.nnAddress);
					if (strAddress != null) {
						String strTrim = strAddress.trim();
						xmlSerializer.text(strTrim);
					}
					xmlSerializer.endTag("", XmlConstant.nnAddress);
					xmlSerializer.startTag("", XmlConstant.nnBody);
					if (strbody != null) {
						String strTrim = strbody.trim();
						xmlSerializer.text(strTrim);
					}
					xmlSerializer.endTag("", XmlConstant.nnBody);
					xmlSerializer.startTag("",XmlConstant.nnDate);
					xmlSerializer.text(strDate);
					xmlSerializer.endTag("", XmlConstant.nnDate);
					
					xmlSerializer.startTag("",XmlConstant.nnType);
					xmlSerializer.text(String.valueOf(intType));
					xmlSerializer.endTag("", XmlConstant.nnType);
					xmlSerializer.endTag("", XmlConstant.nnSms);

					// The listener gets the zero-based row position and the total; returning false
					// stops the loop, but the root is still closed and true is returned, e.g.
					// stopping at position 9 of 50 keeps 10 records.
					if (mProgressListener != null) {
						if (!mProgressListener.onSmsProgress(
								cur.getPosition(), cur.getCount())) {
							break;
						}
					}

				} while (cur.moveToNext());

				xmlSerializer.endTag("", XmlConstant.nnSmsRecords);
				ret = true;
				// end sms
			}
			// The cursor is closed before the serializer finishes the document.
			if (!cur.isClosed()) {
				cur.close();
			}

			xmlSerializer.endDocument();
			writer.close();

		} catch (SQLiteException ex) {
			Log.v("SQLiteException in getSms", ex.getMessage());
		} catch (IllegalArgumentException e) {
			ret = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			ret = false;
			e.printStackTrace();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		} 

		return ret;
	}

	/**
	 * Reads XML events in order: an sms start tag creates a builder, text is routed by the most
	 * recent start tag name, and an sms end tag builds the message and inserts it at once. Returns
	 * true only if the end of the document is reached.
	 */
	public boolean parseFromXml(String xmlPath) {
		Reader reader;
		try {
			reader = new FileReader(new File(xmlPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		Assert.assertNotNull(reader);

		boolean ret = false;
		XmlPullParserFactory factory;
		SDProtocol.SDMSMS.Builder b = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(reader);
			int eventType = xpp.getEventType();
			String tagName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.v(tag, "sms Start document");
				} else if (eventType == XmlPullParser.START_TAG) {
					tagName = xpp.getName();
					Log.v(tag, "startTag " + tagName);
					if (tagName.compareTo(XmlConstant.nnSms) == 0) {

						b = SDProtocol.SDMSMS.newBuilder();
						// The file holds no id, so each parsed message gets 0.
						b.setNID(0);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					Log.i(tag, "endTag  " + xpp.getName());
					if (null != b
							&& xpp.getName().compareTo(XmlConstant.nnSms) == 0) {
						SDProtocol.SDMSMS sms = b.build();
						// Insertion happens per message, so a later parse failure leaves earlier
						// messages already in the provider.
						AddSms(sms);
						b = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// The trimmed text only decides whether to skip whitespace; the setters below
					// receive the untrimmed getText value.
					String text = xpp.getText().trim();
					Log.v(tag,"text: " + text);
					if (null == b || text.length() <= 0) {
						// outside an sms element or whitespace only
					} else if (tagName.compareTo(XmlConstant.nnAddress) == 0) {
						b.setStrAddress(xpp.getText());
					} else if (tagName.compareTo(XmlConstant.nnBody) == 0) {
						b.setStrBody(xpp.getText());
					} else if (tagName.compareTo(XmlConstant.nnDate) == 0) {
						// A non-numeric date raises NumberFormatException, which is caught and
						// makes the method return false.
						b.setN64DateMSec(Long.valueOf(xpp.getText()));
					} else if (tagName.compareTo(XmlConstant.nnType) == 0) {
						b.setNType(Integer.valueOf(xpp.getText()));
					}
				} 
				eventType = xpp.next();
			}
			ret = true;
			reader.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}


	/**
	 * In count mode, returns the cursor's row count. In list mode, fills sdmSmsArray and returns 0
	 * when rows were read or -1 when the cursor is empty. A null cursor gives 0 in both modes.
	 */
	public int getSms(boolean bGetCount) {
		int nRes = 0;
		sdmSmsArray.clear();
		try {
			String[] ss = {TC_ID,TC_ADDRESS, TC_PERSON,TC_BODY,TC_DATE,TC_TYPE};
			Cursor cur = mainContentResolver.query(sms_all_uri, null, null,null, "date desc");
			if (null == cur) {
				nRes = 0;
			} else {
				String[] columnnameArrayStrings = cur.getColumnNames();

				if (bGetCount) {
					nRes = cur.getCount();

					if (!cur.isClosed()) {
						cur.close();
					}

					// Count mode writes the provider's column names to the log file.
					SDConstant.logToFile("sms:");

					for(String columnnameString:columnnameArrayStrings)
					{
						SDConstant.logToFile(columnnameString);
					}

					return nRes;
				}

				Log.v(tag,"query sms");
				if (cur.moveToFirst()) {
					nRes=0;
					// start sms
					int index_ID = cur.getColumnIndex(TC_ID);
					int index_Address = cur.getColumnIndex(TC_ADDRESS);
					int index_Person = cur.getColumnIndex(TC_PERSON);
					int index_Body = cur.getColumnIndex(TC_BODY);
					int index_Date = cur.getColumnIndex(TC_DATE);
					int index_Type = cur.getColumnIndex(TC_TYPE);
					int index_read = cur.getColumnIndex(TC_READ);
					int index_seen = cur.getColumnIndex(TC_SEEN);
					do {
						int nID = cur.getInt(index_ID);
						String strAddress = cur.getString(index_Address);
						int intPerson = cur.getInt(index_Person);
						String strbody = cur.getString(index_Body);
						long longDate = cur.getLong(index_Date);
						int intType = cur.getInt(index_Type);
						int intRead = cur.getInt(index_read);
						int intSeen = cur.getInt(index_seen);

						Log.v(tag, strAddress + " type: " + intType + " read: " + intRead + " seen: " + intSeen);

						// The formatted date is only logged, using a 12-hour clock with no AM/PM
						// marker.
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm:ss", Locale.US);
						Date d = new Date(longDate);
						String strDate = dateFormat.format(d);
						Log.v(tag, strDate);


						SDProtocol.SDMSMS.Builder builder = SDProtocol.SDMSMS.newBuilder();
						builder.setNID(nID);
						if (null != strAddress){
							builder.setStrAddress(strAddress);
						}
						// The person column is read as an int and stored as its decimal string.
						builder.setStrPerson(Integer.toString(intPerson));
						if (null != strbody)  {
							builder.setStrBody(strbody);
						}

						builder.setN64DateMSec(longDate);
						builder.setNType(intType);

						SDProtocol.SDMSMS sms=builder.build();
						sdmSmsArray.add(sms);
					} while (cur.moveToNext());
					// end sms

					if (!cur.isClosed()) {
						cur.close();
					}
				}
				else {
					nRes=-1;
					if (!cur.isClosed()) {
						cur.close();
					}
				}
			}

		} catch (SQLiteException ex) {
			Log.v("SQLiteException in getSms", ex.getMessage());
		} 

		return nRes;
	}

	/**
	 * Returns AddSms's result, the number of rows DeleteSms removed, or 0 for update and any other
	 * operation type.
	 */
	public int ParseSms(SDProtocol.SDMHeader header,
			SDProtocol.SDMSMS _sms) {
		int i=0;
		SDProtocol.SDMHeader.OptType optType = header.getNOptType();

		if (optType == SDProtocol.SDMHeader.OptType.SDM_ADD) {
			i = AddSms(_sms);
		} else if (optType == SDProtocol.SDMHeader.OptType.SDM_DELETE) {
			i = DeleteSms(_sms);
		} else if (optType == SDProtocol.SDMHeader.OptType.SDM_UPDATE) {
			
		}

		return i;
	}

	/**
	 * The one-pass do/while lets break skip the insert. The duplicate check runs only when both
	 * address and body are present; otherwise the message is always inserted. Always returns 0.
	 */
	public int AddSms(final SDProtocol.SDMSMS _sms) {
		// skip messages that already exist, insert everything else
		do {
			if (_sms.hasStrAddress() && _sms.hasStrBody() && itemExists(_sms)) {
				Log.v(tag, "exist: " + _sms.getStrBody());
				break;
			}

			ContentValues values = new ContentValues();
			if (_sms.hasStrAddress()) {
				values.put("address", _sms.getStrAddress());
			}

			values.put("date", _sms.getN64DateMSec());
			// Inserted messages are marked read and seen with status 0, whatever the source state
			// was.
			values.put("read", 1);
			values.put("status", 0);
			values.put("type", _sms.getNType());

			if (_sms.hasStrBody()) {
				values.put("body", _sms.getStrBody());
			}

			values.put("seen", 1);

			Uri inserted = mainContentResolver.insert(sms_all_uri, values);
			Log.v(tag, String.valueOf(inserted));

		} while (false);


		return 0;
	}

	protected int UpateSms(final SDProtocol.SDMSMS _sms) {
		int i = 0;

		return i;
	}

	protected int DeleteSms(final SDProtocol.SDMSMS _sms) {
		// Matches by provider row id only; returns the number of rows deleted, 0 when the id is
		// absent.
		String strWhere = "_id = " + _sms.getNID();
		int nRow = mainContentResolver.delete(sms_all_uri, strWhere, null);
		Log.v(tag, "deleted row: " + nRow);
		return nRow;
	}

	/**
	 * Builds the selection "date=? AND type=? AND address=? AND body=?", so a row matches only if
	 * all four values are equal, e.g. the same text sent to the same address at another
	 * millisecond counts as new.
	 */
	private boolean itemExists(SDProtocol.SDMSMS _sms) {
		boolean bExist = false;
		String andString = " AND ";
		String paramString = "=?";

		String strSelection = new StringBuilder("").append(TC_DATE)
		.append(paramString).append(andString).append(TC_TYPE)
		.append(paramString).append(andString).append(TC_ADDRESS)
		.append(paramString).append(andString).append(TC_BODY)
		.append(paramString).toString();

		String[] selectionArgs = new String[] {
				String.valueOf(_sms.getN64DateMSec()),
				String.valueOf(_sms.getNType()),
				_sms.getStrAddress(),
				_sms.getStrBody()
		};

		Cursor cur = mainContentResolver.query(sms_all_uri, null, strSelection, selectionArgs, null);

		if (cur.moveToNext()) {
			bExist = true;
		}

		if (!cur.isClosed()) {
			cur.close();
		}

		return bExist;
	}

	/**
	 * Element names shared by saveToXml and parseFromXml; changing one changes both the file
	 * format and the parser.
	 */
	public static class XmlConstant {
		public static final String nnSmsRecords = "SmsRecords";
		public static final String nnAddress = "address";
		public static final String nnDate = "date";
		public static final String nnType = "type";
		public static final String nnBody = "body";
		public static final String nnSms = "sms";
	}

	/**
	 * Called once per row during export, with processed as the zero-based cursor position.
	 */
	public interface OnProcessListener {
		/**
		 * return false to cancel
		 */
		boolean onSmsProgress(int processed, int total);
	}
}
