/*
 * Holds call log entries in memory as selectable cells, loaded from the device call log or from an
 * XML file, and written back as new call log records through the inherited AddCallLog or as an XML
 * file. Each load clears the list first, so a read replaces earlier data rather than merging with
 * it. The mIsValid flag on each cell acts as a selection: cells start selected, the select and
 * deselect methods set every flag at once, and both save paths skip unselected cells. Both saves
 * report progress to mProgressListener and stop early when it returns false.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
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

public class SPCallLogManager extends SDCallLogManager{

	/**
	 * Plain record of one call: the number, start time, duration and a type code that is kept in
	 * the range 1 to 3 when read from the database.
	 */
	public static class CallLogData 
	{
		public 	String 		address;
		public 	long 		date;
		public 	long 		duration;
		public 	int 		type;	
	}
	
	/**
	 * Pairs one call record with its selection flag; cells start selected, so a fresh load saves
	 * everything unless some are deselected.
	 */
	public static class CallLogCell 
	{
		public CallLogData 	mData;
		public boolean 	mIsValid = true;		
	}
	
	private Vector<CallLogCell> 	mCells = new Vector<CallLogCell>();
	
	public SPCallLogManager(ContentResolver _resolver) {
		super(_resolver, null);
	}

	
	public void readFromDatabase(){
		mCells.clear();
		Uri uri = CallLog.Calls.CONTENT_URI;
		// Queries every column of every call log row through the inherited mainContentResolver; a
		// null cursor leaves the list empty.
		Cursor cur = mainContentResolver.query(uri, null, null, null, null);
		if(null != cur)
		{
			while (cur.moveToNext()) 
			{  
				String strNum = cur.getString(cur
						.getColumnIndex(CallLog.Calls.NUMBER));

				// Rows without a number are dropped, so getCount can be smaller than the call
				// log's row count.
				if(null == strNum)
				{
					continue;
				}

				CallLogCell cell = new CallLogCell();	
				cell.mData = new CallLogData();
				cell.mData.address = strNum;
				cell.mData.date = cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
				cell.mData.duration = cur.getLong(cur.getColumnIndex(CallLog.Calls.DURATION));
				cell.mData.type = cur.getInt(cur	.getColumnIndex(CallLog.Calls.TYPE));
				// unknown call types are stored as missed calls
				if(cell.mData.type > 3 || cell.mData.type < 1)
				{
					// For example, a stored type of 5 or 0 becomes 3, while 1, 2 and 3 pass
					// unchanged.
					cell.mData.type = 3;
				}
				mCells.add(cell);
			}
			if(cur.isClosed() == false)
			{
			    cur.close();
			}
	
			mCells.trimToSize();			
		}
	}
	
	/**
	 * Parses callhistory elements with address, date, duration and type children, the layout
	 * saveToXml writes; a missing file leaves the list empty, and a parse error stops reading but
	 * keeps the records completed so far.
	 */
	public void readFromXml(String fullPath){
		
		mCells.clear();
		
		Reader xmlReader;
		try {
			xmlReader = new FileReader(new File(fullPath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Assert.assertNotNull(xmlReader);
		
		CallLogCell curCell = null;
		// Stack of open element names; its top tells which field a text event belongs to.
		Stack<String> curElements = new Stack<String>();
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(xmlReader);
			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){				
				if(eventType == XmlPullParser.START_DOCUMENT){
				
				}
				else if(eventType == XmlPullParser.START_TAG){
				 
				    String name = xpp.getName();
				    curElements.push(name);					
					
					// A callhistory start tag begins a new record that the following child
					// elements fill.
					if(name.compareTo("callhistory") == 0){
				        curCell = new CallLogCell();
				        curCell.mData = new CallLogData();
					}
				}
				else if(eventType == XmlPullParser.TEXT){				
					String chars = xpp.getText().trim();
					String curElement = curElements.peek();
					
					// Whitespace-only text such as indentation between tags is ignored, and text
					// outside a callhistory element has no record to fill.
					if(curCell != null && chars.length() > 0){
						if(curElement.compareTo("address") == 0){
							// Stores the raw text rather than the trimmed copy.
							curCell.mData.address = xpp.getText();
						}
						else if(curElement.compareTo("date") == 0){
							curCell.mData.date = Long.valueOf(xpp.getText());
						}
						else if(curElement.compareTo("duration") == 0){
							curCell.mData.duration = Long.valueOf(xpp.getText());
						}
						else if(curElement.compareTo("type") == 0){
							// A type read from XML is not clamped to 1..3 the way readFromDatabase
							// clamps it.
							curCell.mData.type = Integer.valueOf(xpp.getText());
						}	
					}
				}
				else if(eventType == XmlPullParser.END_TAG){					
					// A record is appended only at its closing tag, so a record cut off by a parse
					// error is dropped.
					if(curCell != null && xpp.getName().compareTo("callhistory") == 0){
						
						mCells.add(curCell);
						curCell = null;
					}
					
					// Popping on every end tag keeps the stack in step with the element nesting.
					curElements.pop();
				}
				
				eventType = xpp.next();
			}			
		}catch(XmlPullParserException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		finally{
			if(xmlReader != null){
				try {
					xmlReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	public void saveToDatabase() {

		// Copies the selected cells first so totalCount counts only the records that will be
		// added.
		Vector<CallLogCell> validCells = new Vector<CallLogCell>();
		for (int i = 0; i < mCells.size(); i++) {
			if (mCells.get(i).mIsValid) {
				validCells.add(mCells.get(i));
			}
		}
		int totalCount = validCells.size();

		for (int i = 0; i < totalCount; i++) {
			
			CallLogData data = validCells.get(i).mData;
			
			SDProtocol.SDMCallLog.Builder builder = SDProtocol.SDMCallLog
					.newBuilder();
			builder.setId(0);
			if(data.address != null){
				builder.setCallNum(data.address);
			}
			else{
				// A null address, which an XML record without an address element leaves behind, is
				// sent as "unknown".
				builder.setCallNum("unknown");
			}
			builder.setCallDateMSec(data.date);
			builder.setCallDurationSec(data.duration);
			builder.setCallType(SDProtocol.SDMCallLog.CallType
					.valueOf(data.type));

			AddCallLog(builder.build());

			if (mProgressListener != null) {
				// Progress is zero-based and reported after each add, so 4 records report 0/4
				// through 3/4; returning false stops before the next record and leaves earlier
				// ones added.
				if (! mProgressListener.onCallLogProgress(i, totalCount)) {
					break;
				}
			}
		}
		
	}

	/**
	 * Writes an indented UTF-8 document with a CallHistoryRecords root and one callhistory element
	 * per selected cell; returns false if serializing or writing throws.
	 */
	@Override
	public boolean saveToXml(String fullPath){
		
		boolean ret = true;
		
		XmlSerializer xmlSerializer = Xml.newSerializer();

		File xmlFile = new File(fullPath);
		FileWriter writer = null;

		try {

			writer = new FileWriter(xmlFile);

			xmlSerializer.setOutput(writer);
			xmlSerializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "CallHistoryRecords");
			
			// total counts the selected cells first so progress can be reported against it.
			int total = 0;
			int idxProceed = 0;
			for(CallLogCell cell : mCells){
				if(cell.mIsValid){
					total++;
				}
			}
			
			for(int i = 0; i < mCells.size(); i++){
				if( mCells.get(i).mIsValid ){
					
					CallLogData data = mCells.get(i).mData;
					
			        xmlSerializer.startTag("", "callhistory");
			        
		            xmlSerializer.startTag("", "address");
		            xmlSerializer.text(data.address);
		            xmlSerializer.endTag("", "address");
		            
		            xmlSerializer.startTag("", "date");
		            xmlSerializer.text(String.valueOf(data.date));
		            xmlSerializer.endTag("", "date");
		            
		            xmlSerializer.startTag("", "duration");
		            xmlSerializer.text(String.valueOf(data.duration));
		            xmlSerializer.endTag("", "duration");
		            
		            xmlSerializer.startTag("", "type");
		            xmlSerializer.text(String.valueOf(data.type));
		            xmlSerializer.endTag("", "type");
		            
			        xmlSerializer.endTag("", "callhistory");
	    	          
			        if(mProgressListener != null){
			        	if(! mProgressListener.onCallLogProgress(idxProceed, total)){
			        		// Breaking still reaches the root end tag and endDocument, so a
			        		// cancelled save leaves a well-formed file holding the records written
			        		// so far.
			        		break;
			        	}
			        }
			        idxProceed++;

				} 
			}
			
			xmlSerializer.endTag("", "CallHistoryRecords");
			xmlSerializer.endDocument();

			writer.close();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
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
	 * Counts all loaded cells, selected or not.
	 */
	public int getCount() {
		return mCells.size();
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public CallLogCell getAt(int idx) {
		CallLogCell cell = null;
		if(idx >= 0 && idx < mCells.size()){
			cell = mCells.get(idx);
		}		
		return cell;
	}

	/**
	 * Unselected cells are skipped by both save methods.
	 */
	public void deselectAll() {
		for(CallLogCell cell : mCells){
			cell.mIsValid = false;
		}		
	}
	
	public int getSelectedCount(){
		int count = 0;
		for(CallLogCell cell : mCells){
			if(cell.mIsValid){
				count++;
			}
		}
		
		return count;
	}
	
	public void selectAll(){
		for(CallLogCell cell : mCells){
			cell.mIsValid = true;;
		}
	}

}
