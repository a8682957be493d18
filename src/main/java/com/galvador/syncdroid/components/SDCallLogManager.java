/*
 * Moves the device call log between Android's CallLog content provider, an XML file and the sync
 * protocol session. Every read queries CallLog.Calls.CONTENT_URI through the ContentResolver given
 * to the constructor. saveToXml writes rows out as XML, and getAllCallLogs either counts rows or
 * streams each one as an SDMCallLog message through the session thread. parseFromXml and
 * parseSDMCallLog feed records back in through AddCallLog, which skips rows already present. The
 * optional progress listener is consulted only by saveToXml.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.SDConstant;
import com.galvador.syncdroid.TcpServerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SDCallLogManager {
	private final static String tag = SDCallLogManager.class.getSimpleName();
	/**
	 * Session used for replies and streamed records; may be null, which getAllCallLogs handles by
	 * skipping the send, but parseSDMCallLog requires it to be set.
	 */
	private TcpServerThread.TcpSessThread tcpSessThread = null;
	public interface OnProcessListener {
		/**
		 * onCallLogProgress
		 * 
		 * @param nCurrent
		 * @param nTotal
		 * @return true is show continue , false is cancel.
		 * */
		public boolean onCallLogProgress(int nCurrent, int nTotal);
	};
	/**
	 * Consulted only by saveToXml, after each written record; null means no progress reports and
	 * no way to cancel.
	 */
	protected OnProcessListener mProgressListener = null;
	public void setBackupProgressListener(OnProcessListener listener) {
		mProgressListener = listener;
	}
	
	ContentResolver mainContentResolver;
	public SDCallLogManager(ContentResolver mainContentResolver, TcpServerThread.TcpSessThread tcpSessThread) {
		this.mainContentResolver = mainContentResolver;
		this.tcpSessThread = tcpSessThread;
	}
	
	/**
	 * Returns the row count from getAllCallLogs, or -1 when the query returns null and 0 when it
	 * throws, so 0 does not tell an empty log from a failed query.
	 */
	public int calllogCount()
	{
		return getAllCallLogs(true);
	}

	/**
	 * Shared names for the XML elements used by saveToXml and parseFromXml and for the CallLog
	 * provider columns; the instance fields hold one row for localGetCallLogs. date, duration and
	 * type are the same string in both roles.
	 */
	public static class LocalCallLog {
		public static final String callHistoryRecords = "CallHistoryRecords";
		public static final String callhistory = "callhistory";
		public static final String address = "address";
		public static final String date = "date";
		public static final String duration = "duration";
		public static final String type = "type";
		public static final String MAP_TAG_ID = "_id";
		public static final String MAP_TAG_DATE = "date";
		public static final String MAP_TAG_DURATION = "duration";
		public static final String MAP_TAG_TYPE = "type";
		public static final String MAP_TAG_NUMBER = "number";
		public int mId = 0;
		public long mDate = 0;
		public long mDuration = 0;
		public int mCallType = 0;
		public String mNumber = "";
	};
	
	/**
	 * Copies call log rows into an array sized by the cursor's row count and indexed by cursor
	 * position. Rows with a null number are skipped and their slots stay null, so callers must
	 * allow null elements; 5 rows where row 2 lacks a number give an array whose index 2 is null.
	 */
	public LocalCallLog[] localGetCallLogs()
	{
		Uri uri = CallLog.Calls.CONTENT_URI;
		Cursor cur = mainContentResolver.query(uri, null, null, null, null);
		int nCount = cur.getCount();
		LocalCallLog[] callLogs = new LocalCallLog[nCount];
		while (cur.moveToNext()) {
			String strNum = cur.getString(cur.getColumnIndex(LocalCallLog.MAP_TAG_NUMBER));
			if(strNum==null){
				continue;
			}
			int idx = cur.getPosition();
			callLogs[idx] = new LocalCallLog();
			callLogs[idx].mId = cur.getInt(cur.getColumnIndex(LocalCallLog.MAP_TAG_ID));
			callLogs[idx].mDate = cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_DATE));
			callLogs[idx].mDuration = cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_DURATION));
			int nCallType = cur.getInt(cur.getColumnIndex(LocalCallLog.MAP_TAG_TYPE));
			// Android's CallLog defines 1 as incoming, 2 as outgoing and 3 as missed; any other
			// value, such as 5, is recorded as 3.
			if(nCallType >3 || nCallType<1){
				nCallType = 3;
			}
			callLogs[idx].mCallType = nCallType;
			callLogs[idx].mNumber = strNum;
		}
		if(!cur.isClosed()){cur.close();}
		return callLogs;
	}

	/**
	 * Writes each call log row that has a number as a callhistory element under a
	 * CallHistoryRecords root, holding address, date, duration and type text. Returns false if the
	 * query yields no cursor or if serializing or writing fails; cancelling through the listener
	 * still returns true.
	 */
	public boolean saveToXml(String xmlPath){
		boolean ret = true;
		Uri uri = CallLog.Calls.CONTENT_URI; Cursor cur = mainContentResolver.query(uri, null, null, null, null);
		if (cur == null) {
			ret = false;
		}else{
			FileWriter writer = null;
			try
			{
				XmlSerializer xmlSerializer = Xml.newSerializer();
				File xmlFile = new File(xmlPath);
				writer = new FileWriter(xmlFile);
				xmlSerializer.setOutput(writer);
				xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	
				xmlSerializer.startDocument("UTF-8", true);
				xmlSerializer.startTag("", LocalCallLog.callHistoryRecords);//root
			// Rows without a number are skipped, but the progress total below still counts them.
			while (cur.moveToNext()) {
				String strNum = cur.getString(cur.getColumnIndex(LocalCallLog.MAP_TAG_NUMBER));
				if(strNum==null){
					continue;
				}
				xmlSerializer.startTag("", LocalCallLog.callhistory);
				xmlSerializer.startTag("", LocalCallLog.address);
				xmlSerializer.text(strNum);
				xmlSerializer.endTag("", LocalCallLog.address); 
				xmlSerializer.startTag("", LocalCallLog.date);
				xmlSerializer.text(String.valueOf(cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_DATE))));
				xmlSerializer.endTag("", LocalCallLog.date); 
				xmlSerializer.startTag("", LocalCallLog.duration);
				xmlSerializer.text(String.valueOf(cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_DURATION))));
				xmlSerializer.endTag("", LocalCallLog.duration); 
				int nCallType = cur.getInt(cur.getColumnIndex(LocalCallLog.MAP_TAG_TYPE));
				// Same clamp as localGetCallLogs, so the file holds only types 1 to 3.
				if(nCallType >3 || nCallType<1){
					nCallType = 3;
				}
				xmlSerializer.startTag("", LocalCallLog.type);
				xmlSerializer.text(String.valueOf(nCallType));
				xmlSerializer.endTag("", LocalCallLog.type); 
				xmlSerializer.endTag("", LocalCallLog.callhistory);
				
				if(mProgressListener!=null){
					// Reports the zero-based cursor position against the full row count, so with
					// 10 rows the last call is (9, 10). A false return stops the loop, and the
					// root is still closed below, so a cancelled export is a shorter but complete
					// document.
					if(!mProgressListener.onCallLogProgress(cur.getPosition(), cur.getCount())){
						break;
					}
				}
			}
				xmlSerializer.endTag("", LocalCallLog.callHistoryRecords); //root
				xmlSerializer.endDocument();
				writer.close();
			} catch (IllegalArgumentException e)
			{
				ret = false;
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				ret = false;
				e.printStackTrace();
			} catch (IOException e)
			{
				ret = false;
				e.printStackTrace();
			} finally
			{
				if(writer != null)
				{
					try { writer.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
			if(!cur.isClosed()){cur.close();}
		}
		
		return ret;
	}
	
	/**
	 * Reads a file in the saveToXml format and passes each callhistory record to AddCallLog as
	 * soon as its end tag is seen, so records already in the log are not added again. Returns true
	 * only when the parser reaches the document end; a parse or number error returns false but
	 * leaves records added before it in the call log.
	 */
	public boolean parseFromXml(String xmlPath){
		Reader reader = null;
		try
		{
			reader = new FileReader(new File(xmlPath));
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			return false;
		}
		Assert.assertNotNull(reader);
		SDProtocol.SDMCallLog.Builder b = null;
		boolean ret = false;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();  
			xpp.setInput(reader);
			int eventType = xpp.getEventType();
			String tagName = null;
			// Stack of open element names; its top tells which element a TEXT event belongs to, so
			// text inside address, date, duration or type goes to the matching builder field.
			Stack<String> tags = new Stack<String>();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					tagName = xpp.getName();
					tags.push(tagName);
					if(tagName.compareTo(LocalCallLog.callhistory)==0){
						// A fresh builder per record with id 0; fields absent from the element
						// keep their defaults.
						b = SDProtocol.SDMCallLog.newBuilder();
						b.setId(0);
					}
					break;
				case XmlPullParser.END_TAG:
					// b is non-null only between a callhistory start and end, so other end tags
					// just pop the stack.
					if(b!=null&&xpp.getName().compareTo(LocalCallLog.callhistory)==0){
						SDProtocol.SDMCallLog sdmCallLog = b.build();
						AddCallLog(sdmCallLog);
						b = null;
					}
					tags.pop();
					break;
				case XmlPullParser.TEXT:
					// Trimmed text only decides whether to act, so indentation whitespace between
					// elements is ignored; the setters receive the untrimmed text.
					String text = xpp.getText().trim();
					tagName = tags.peek();
					if(b!=null&&text.length()>0){
						if(tagName.compareTo(LocalCallLog.address)==0){
							b.setCallNum(xpp.getText());
						}else if(tagName.compareTo(LocalCallLog.date)==0){
							b.setCallDateMSec(Long.valueOf(xpp.getText()));
						}else if(tagName.compareTo(LocalCallLog.duration)==0){
							b.setCallDurationSec(Long.valueOf(xpp.getText()));
						}else if(tagName.compareTo(LocalCallLog.type)==0){
							b.setCallType(SDProtocol.SDMCallLog.CallType.valueOf(Integer.valueOf(xpp.getText())));
						}
					}
					break;
				}
				eventType = xpp.next();
			}
			ret = true;
			if(reader!=null){
				reader.close();
			}
		} catch (XmlPullParserException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (NumberFormatException e)
		{
			e.printStackTrace();
		} finally
		{
			try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return ret;
	}

	/**
	 * With bGetCount true, returns the number of call log rows and passes each column name to
	 * SDConstant.logToFile. Otherwise sends each row that has a number as a response header of
	 * type SD_TYPE_CALLLOG and operation SDM_GET followed by the serialized record, and returns 0.
	 * Returns -1 if the query yields null and 0 if it throws.
	 */
	public int getAllCallLogs(boolean bGetCount)
	{
		Uri uri = CallLog.Calls.CONTENT_URI;
		Cursor cur = null;
		try {
			cur = mainContentResolver.query( uri, null, null, null, null);
			if (cur == null)
				return -1;
		} catch (Exception e) {
			return 0;
		}
		
		int nId = 0;
		long lDateMSec = 0;
		String strNum = null;
		long lDurationSec = 0;
		int  nCallType = 0;
		String[] columnnameArrayStrings = cur.getColumnNames();
		int nCount = 0;
		if(!bGetCount){
			while (cur.moveToNext()) {
				nId = cur.getInt(cur.getColumnIndex(LocalCallLog.MAP_TAG_ID));
				lDateMSec = cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_DATE));
				lDurationSec = cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_DURATION));
				nCallType = cur.getInt(cur.getColumnIndex(LocalCallLog.MAP_TAG_TYPE));
				strNum = cur.getString(cur.getColumnIndex(LocalCallLog.MAP_TAG_NUMBER));
				if(strNum==null){
					continue;
				}
				// The generated enum lookup gives null for an unknown number, and such rows are
				// sent as MISSED_TYPE.
				SDProtocol.SDMCallLog.CallType callType = SDProtocol.SDMCallLog.CallType.valueOf(nCallType);
				if(callType==null){
					callType = SDProtocol.SDMCallLog.CallType.MISSED_TYPE;
				}
				SDProtocol.SDMCallLog callLog = SDProtocol.SDMCallLog.newBuilder()
						.setId(nId)
						.setCallDateMSec(lDateMSec)
						.setCallDurationSec(lDurationSec)
						.setCallType(callType)
						.setCallNum(strNum)
						.build();

				// Sequence number is 0 and the data length is the record's serialized size,
				// matching the bytes sent next.
				SDProtocol.SDMHeader header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res,
					SDProtocol.SDMHeader.MsgType.SD_TYPE_CALLLOG, SDProtocol.SDMHeader.OptType.SDM_GET
					, SDProtocol.SDMHeader.ErrType.SUCCESS,0,callLog.getSerializedSize());
				
				// A negative send result ends the stream early; with no session the records are
				// built but not sent.
				if(tcpSessThread!=null&&tcpSessThread.sendSDM(header, callLog.toByteArray())<0){
					Log.v(tag , "send calllog failed.");
					break;
				}
			}
			if(!cur.isClosed()){cur.close();}
		}else{
			nCount = cur.getCount();
			if(!cur.isClosed()){cur.close();}
			SDConstant.logToFile("calllog:");
			for (String item : columnnameArrayStrings) {
				SDConstant.logToFile(item);
			}
			return nCount;
		}
		return 0;
	}
	
	/**
	 * Handles a call log message from the peer. A header error of ALL_SUCCESS is answered by
	 * echoing the header back as a response with no body, returning the send result. Otherwise the
	 * body is parsed as an SDMCallLog, and a parse failure returns -1 with no reply. Only SDM_ADD
	 * changes the call log, yet every parsed message gets a SUCCESS response whose send result is
	 * not checked.
	 */
	public int parseSDMCallLog(SDProtocol.SDMHeader header, byte[] data){
		int nRes = 0;
		
		SDProtocol.SDMHeader.OptType optType = header.getNOptType();
		SDProtocol.SDMHeader pHeader = null;
		SDProtocol.SDMCallLog callLog = null;

		if(header.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS) 
		{
			pHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType()
						, header.getNOptType()
						, header.getNError());
			nRes = tcpSessThread.sendSDM(pHeader, null);
			
		} else {
			
			try {
				callLog = SDProtocol.SDMCallLog.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
			
			if (callLog == null) 
			{
				nRes = -1;
				return nRes;
			}
			
			if (optType == SDProtocol.SDMHeader.OptType.SDM_ADD)
			{
				nRes = AddCallLog(callLog);
			}
			
			pHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType()
					, header.getNOptType() , SDProtocol.SDMHeader.ErrType.SUCCESS
					, 0, 0);
			tcpSessThread.sendSDM(pHeader, null);
			
		}
		
		return nRes;
	}
	
	/**
	 * Issues one provider delete per row, matched by _id, and logs the rows removed each time;
	 * always returns 0.
	 */
	public int deleteAllCallLog() {
		int nRes = 0;

		Cursor cur = mainContentResolver.query(CallLog.Calls.CONTENT_URI, null,
				null, null, null);
		
		while(cur.moveToNext()) {
			long nId = cur.getLong(cur.getColumnIndex(LocalCallLog.MAP_TAG_ID));
		    String strWhere = "_id = " + nId;
		    int nRows = mainContentResolver.delete(CallLog.Calls.CONTENT_URI, strWhere , null);
		    Log.v(tag , "delete "+ nRows);
		}
		if(!cur.isClosed()){cur.close();}
		return nRes;
	}
	
	/**
	 * Inserts the record unless itemExists finds a row with the same date, type, number and
	 * duration, so importing the same records twice adds nothing. The record's id is not written,
	 * leaving the provider to assign one. Always returns 0.
	 */
	protected int AddCallLog(SDProtocol.SDMCallLog callLog) {
		
		// 检查记录是否存在
		if (!itemExists(callLog)) {
			ContentValues values = new ContentValues();
			values.put(LocalCallLog.MAP_TAG_DATE , callLog.getCallDateMSec());
			values.put(LocalCallLog.MAP_TAG_DURATION, callLog.getCallDurationSec());
			values.put(LocalCallLog.MAP_TAG_TYPE, callLog.getCallType().getNumber());
			if (callLog.getCallNum() != null)
				values.put(LocalCallLog.MAP_TAG_NUMBER, callLog.getCallNum());
			
			Uri newUri = mainContentResolver.insert(CallLog.Calls.CONTENT_URI,
				values);

			Log.v(tag , "[AddCallLog]" + newUri.toString());
		}
		
		return 0;
	}
	
	/**
	 * Reports whether any row matches all four fields; the values are bound in the same order as
	 * the placeholders in date=? AND type=? AND number=? AND duration=?, so the date in
	 * milliseconds is the first argument.
	 */
	private boolean itemExists(SDProtocol.SDMCallLog callLog) {
		boolean bExist = false;
		String strSelection = "";

		strSelection += LocalCallLog.MAP_TAG_DATE + "=?" +" AND ";
		strSelection += LocalCallLog.MAP_TAG_TYPE + "=?" +" AND ";
		strSelection += LocalCallLog.MAP_TAG_NUMBER + "=?"+" AND ";
		strSelection += LocalCallLog.MAP_TAG_DURATION + "=?";
		
		String[] selectionArgs = {String.valueOf(callLog.getCallDateMSec()),
				String.valueOf(callLog.getCallType().getNumber()),
				callLog.getCallNum(),
				String.valueOf(callLog.getCallDurationSec()),};
		
		Cursor cur = mainContentResolver.query(CallLog.Calls.CONTENT_URI, null,
				strSelection, selectionArgs, null);
		if (cur.moveToNext()) {
			bExist = true;
		}
		if(!cur.isClosed()){cur.close();}
		return bExist;
	}
}
