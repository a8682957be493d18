/*
 * Holds call-log entries for the user to pick from, each a CallRecord paired with a selected flag
 * that starts true. The list is filled either from the system call log or from an XML backup, and
 * both paths clear it first. The selected entries then go out as XML or are written back through
 * the inherited insertCallLog. Export and send report to the inherited progressListener after each
 * record, and a false return from it stops the loop early. Selection helpers and getEntry all work
 * on the one shared vector, so an index is only valid until the next load or import.
 */
package com.galvador.syncdroid.data;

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

public class CallHistory extends CallLogSync{
	/**
	 * Current list in load order, replaced wholesale by loadCallLog and importXml.
	 */
	private Vector<CallEntry> entries;
	/**
	 * Copy of one call: date in milliseconds and duration in seconds as CallLog stores them, type
	 * clamped to incoming..missed only when read from the device.
	 */
	public static class CallRecord{
		public String number;
		public long date;
		public long duration;
		public int type;
		public CallRecord(){}
	}
	public static class CallEntry{
		public boolean selected;
		public CallRecord record;
		/**
		 * New entries start selected, so a fresh load exports or sends everything unless the
		 * selection is changed.
		 */
		public CallEntry(){selected = true;}
	}
	
	public CallHistory(ContentResolver resolver) {
		super(resolver, null);
		entries = new Vector<CallEntry>();
	}
	
	/**
	 * Writes each selected entry as a callhistory element with address, date, duration and type
	 * children inside a CallHistoryRecords root, returning false on an IO, argument or state
	 * error. If the listener stops the loop, the root is still closed, so the file stays
	 * well-formed but holds only the records written so far.
	 */
	@Override
	public boolean exportToXml(String filePath){
        XmlSerializer serializer =  Xml.newSerializer();
        File file = new File(filePath);
        FileWriter writer = null;
        boolean ret = true;
        try {
        	writer = new FileWriter(file);
        	serializer.setOutput(writer);
        	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);//设置是否作xml的格式化
        	serializer.startDocument("UTF-8", true);
        	serializer.startTag("", "CallHistoryRecords");
        	// The selected total, counted up front so it can be passed to the listener as the
        	// overall size.
        	int cnt = 0;
        	for(CallEntry e : entries){
        		if(e.selected){
        			++cnt;
        		}
        	}
        	for(int i = 0; i < entries.size(); ++i){
        		CallEntry e = entries.get(i);
        		if(!e.selected){
        			continue;
        		}
        		
        		CallRecord record = e.record;
        		
        		serializer.startTag("", "callhistory");
            	
        		serializer.startTag("", "address");
        		serializer.text(record.number);
        		serializer.endTag("", "address");
        		
        		serializer.startTag("", "date");
        		serializer.text(String.valueOf(record.date));
        		serializer.endTag("", "date");
        		
        		serializer.startTag("", "duration");
        		serializer.text(String.valueOf(record.duration));
        		serializer.endTag("", "duration");
        		
        		serializer.startTag("", "type");
        		serializer.text(String.valueOf(record.type));
        		serializer.endTag("", "type");
        		
        		serializer.endTag("", "callhistory");
        		
        		if(this.progressListener != null){
        			if(!this.progressListener.onProgress(0, cnt)){
        				break;
        			}
        		}
        	}
        	serializer.endTag("", "CallHistoryRecords");        
        	serializer.endDocument();
        	// Closing here flushes the output before the finally block closes the writer again;
        	// closing an already closed Writer has no effect.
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
	
	public void clearSelection(){
		for(CallEntry e : entries){
			e.selected = false;
		}
	}	
	
	/**
	 * An out-of-range index yields null instead of throwing.
	 */
	public CallEntry getEntry(int idx){
		if(idx < 0 || idx >= entries.size()){
			return null;
		}
		return entries.get(idx);
	}
	
	public int size(){
		return entries.size();
	}
	
	public int selectedCount(){
		int sel = 0;
		for(CallEntry e : entries){
			if(e.selected)
				++sel;
		}
		return sel;
	}
	
	/**
	 * Queries every call-log row through ResolverSession.resolver and turns each into a new
	 * selected entry, skipping rows with a null number. A null cursor leaves the list empty.
	 */
	public void loadCallLog(){
		entries.clear();
		Uri uri = CallLog.Calls.CONTENT_URI;
		ContentResolver contentResolver = ResolverSession.resolver;
		Cursor cur = contentResolver.query(uri, null, null, null, null);
		if(cur == null){
			return ;
		}
		
        while (cur.moveToNext()) {
        	String number= cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));     
        	if(number == null){
        		continue;
        	}
        	CallEntry ce = new CallEntry();
            CallRecord cr = new CallRecord();
            ce.record = cr;
            cr.number = number;
            cr.date = cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE));
            cr.duration = cur.getLong(cur.getColumnIndex(CallLog.Calls.DURATION));
            cr.type = cur.getInt(cur.getColumnIndex(CallLog.Calls.TYPE));
            // call types outside incoming..missed are stored as missed
            if(cr.type > CallLog.Calls.MISSED_TYPE || cr.type < CallLog.Calls.INCOMING_TYPE){
            	cr.type = CallLog.Calls.MISSED_TYPE;
            }
            entries.add(ce);
         }
        
        if(!cur.isClosed()){
        	cur.close();
        }
        // Releases the spare capacity left after filling the vector.
        entries.trimToSize();
	}
	
	/**
	 * Parses a file in the layout exportToXml writes. A stack of open tag names tells which
	 * element the current text belongs to; a new entry starts at each callhistory start tag and is
	 * appended only at its end tag. Returns the entry count; a missing file gives 0, and a parse
	 * or IO error keeps the entries completed before it.
	 */
	public int importXml(String filePath){
        entries.clear();
        Reader reader = null;
        try {
			reader = new FileReader(new File(filePath));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return entries.size();
		}
        Assert.assertNotNull(reader);
        try {  
            try {  
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser(); 
                parser.setInput(reader);  
        
                int eventType = parser.getEventType();  
                Stack<String> tagStack = new Stack<String>();  
                CallEntry curCall = null;
                
                while (eventType != XmlPullParser.END_DOCUMENT) {  
                    switch (eventType) {  
                        case XmlPullParser.START_TAG:// 开始元素事件  
                        	String tagName = parser.getName();
                            tagStack.push(tagName); 
                            if(tagName.compareTo("callhistory") == 0){
                            	curCall = new CallEntry();
                            	curCall.record = new CallRecord();
                            }
                            break;  
                        case XmlPullParser.END_TAG:// 结束元素事件  
                        	if(curCall != null){
                        		String fileName = parser.getName();
                        		if(fileName.compareTo("callhistory") == 0){
                        			entries.add(curCall);
                        			curCall = null;
                        		}
                        	}
                            // Popped on every end tag, so the top always names the innermost open
                            // element.
                            tagStack.pop();  
                            break;  
                        case XmlPullParser.TEXT: 
                        	// Text that is empty once trimmed, such as indentation between
                        	// elements, is skipped; the stored value is the untrimmed text, so
                        	// <duration>42</duration> sets duration to 42.
                        	String strTwo = parser.getText().trim();
                        	String tmpname = tagStack.peek();
                        	if(curCall != null && strTwo.length() > 0){
                        		if(tmpname.compareTo("address") == 0){
                        			curCall.record.number = parser.getText();
                        		}else if(tmpname.compareTo("date") == 0){
                            		curCall.record.date = Long.valueOf(parser.getText());
                            	}else if(tmpname.compareTo("duration") == 0){
                            		curCall.record.duration = Long.valueOf(parser.getText());
                            	}else if(tmpname.compareTo("type") == 0){
                            		curCall.record.type = Integer.valueOf(parser.getText());
                            	}
                        	}
                            break;  
                    }  
                    eventType = parser.next();  
                }  
            } catch (XmlPullParserException e) {  
                e.printStackTrace();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        } finally {  
            try {  
                reader.close();  
            } catch (IOException e) {  
            	e.printStackTrace();
            }  
        }            
        return entries.size();
	}
	
	/**
	 * Copies the selected entries into a separate vector first, so the total given to the listener
	 * stays fixed. It then builds one SDMCallLog per entry with id 0 and inserts it; a null number
	 * is sent as "unknown". The listener gets the zero-based index of the record just inserted and
	 * can stop the rest by returning false.
	 */
	public void sendCallLogs(){
		Vector<CallEntry> callEntries = new Vector<CallEntry>();
		for(int idx = 0; idx < entries.size(); ++idx){
			if(entries.get(idx).selected){
				callEntries.add(entries.get(idx));
			}
		}
		int selectedCnt = callEntries.size();
		for(int i = 0; i < selectedCnt; ++i){
			CallRecord cr = callEntries.get(i).record;
			SDProtocol.SDMCallLog.Builder scl = SDProtocol.SDMCallLog.newBuilder(); 
   		 	scl.setId(0);
            scl.setCallNum(cr.number == null ? "unknown" : cr.number );
            scl.setCallDateMSec(cr.date);
            scl.setCallDurationSec(cr.duration);
            // The stored type maps straight to the protocol enum; loaded types are clamped, but
            // imported ones are taken as written in the file.
            scl.setCallType(SDProtocol.SDMCallLog.CallType.valueOf(cr.type));
            this.insertCallLog(scl.build(), null, false);
			
			if(this.progressListener != null){
				if(!this.progressListener.onProgress(i, selectedCnt)){
					break;
				}
			}
		}
	}
	
	/**
	 * Marks every entry again, undoing clearSelection.
	 */
	public void selectAll(){
		for(CallEntry e : entries){
			e.selected = true;
		}
	}
}
