/*
 * Moves browser bookmarks between the Android Browser content provider, an XML file and a TCP
 * session. saveToXml reads rows whose BOOKMARK column is 1 and writes each as a bookmark element
 * under BookmarkRecords; parseFromXml reads such a file back and inserts each entry through
 * AddBookmark. getAllBookmarks either counts bookmark rows or sends each one as an SDMBookmark
 * message over tcpSessThread, and parseSDMBookmark handles incoming messages and replies on the
 * same session. AddBookmark skips URLs that bookmarkExist already finds, and it reads folder text
 * that parseFromXml stores in the shared mExtra field, so that field must be set or cleared before
 * each insert.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol.SDMBookmark;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.OptType;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.SDConstant;
import com.galvador.syncdroid.TcpServerThread.TcpSessThread;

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

public class SDBookmarkManager {

	public static String tag = SDBookmarkManager.class.getSimpleName();
	ContentResolver mainContentResolver;
	
	public static class XmlConstant {
		public static final String nnBookmark = "bookmark"; 
		public static final String nnUrl = "url"; 
		public static final String nnName = "name"; 
		public static final String nnParent = "parent";
		public static final String nnType = "type"; 
		public static final String nnFolder = "folder"; 
		public static final String nnBookmarkRecords = "BookmarkRecords"; 
	}
	
	/**
	 * Only saveToXml calls this; returning false stops writing further bookmarks, but the file is
	 * still closed off and counted as saved.
	 */
	public interface OnProcessListener {

		public boolean onBookmarkProgress(int curcount,int totalcount);
	}
	
	private TcpSessThread tcpSessThread = null;
	
	public SDBookmarkManager(ContentResolver resolver,TcpSessThread tcpSess)
	{
		mainContentResolver = resolver;
		tcpSessThread = tcpSess;
	}
	
	protected OnProcessListener mProgressListener = null;
	
	public void setBackupProgressListener(OnProcessListener l)
	{
		mProgressListener = l;
	}
	
	/**
	 * Counts rows with BOOKMARK equal to 1, returning -1 if the provider query returns null; it
	 * also logs the column names to file.
	 */
	public int bookmarkCount()
	{
		return getAllBookmarks(true);
	}
	
	
	public boolean parseFromXml(String filepath)
	{
		Reader stream = null;
		try {
			stream = new FileReader(new File(filepath));
		} catch (FileNotFoundException e1) {
			
			e1.printStackTrace();
			return false;
		}
		Assert.assertNotNull(stream);
		
		boolean ret = false;

		SDMBookmark.Builder builder = null; 
		try {
			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = xmlFactory.newPullParser();
			xpp.setInput(stream);
			int eventType = xpp.getEventType();
			// Holds the names of the open elements, so a TEXT event can look up which element
			// encloses it.
			Stack<String> st = new Stack<String>();
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_DOCUMENT)
				{
					Log.v(tag, "Start document");
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// This local shadows the static tag field, which is why the log call below
					// uses this.tag.
					String tag = xpp.getName();
					st.push(tag);
					Log.v(this.tag, "startTag "+tag);
					if (tag.equals(XmlConstant.nnBookmark))
					{
						// Clears the folder for each new bookmark so that a previous entry's
						// folder does not carry over to the next insert.
						mExtra.mFolder = null;
				    	builder = SDMBookmark.newBuilder();
				    }
				}
				else if (eventType == XmlPullParser.END_TAG)	{
					// Here tag is the static field again, because the local only exists in the
					// START_TAG branch.
					Log.i(tag, "endTag  "+xpp.getName());
				    // builder is non-null only between a bookmark start tag and its end tag; every
				    // other end tag just pops the stack.
				    if (builder != null)
				    {
				    	if (xpp.getName().equals(XmlConstant.nnBookmark))
				    	{
					    	SDMBookmark sd = builder.build();
					    	AddBookmark(sd);
					    	builder = null;
				    	}
				    }
					st.pop();
				}
				else if (eventType == XmlPullParser.TEXT)	{
					String pre = st.peek();
					String text = xpp.getText().trim();
					Log.v(tag, "text: "+text);
					// Whitespace between tags trims to empty and is ignored; for example "<name>
					// Foo </name>" sets the title to "Foo".
					if (builder != null && text.length()>0)
					{
						if (pre.equals(XmlConstant.nnName))
						{
							builder.setTitle(text);
						}
						else if (pre.equals(XmlConstant.nnUrl))
						{
							builder.setUrl(text);
						}
						else if (pre.equals(XmlConstant.nnFolder))
						{
							mExtra.mFolder = text;
						}
					}
				}
				eventType = xpp.next();
			}
			// Reached only at END_DOCUMENT; a parse error returns false, yet bookmarks inserted
			// before the error stay in the provider.
			ret = true;
			if (stream!=null)
			{
				stream.close();
			}
			
		} catch (XmlPullParserException e) {
			try { stream.close(); } catch (IOException ce) { }
			
			e.printStackTrace();
		} catch (IOException e) {
			try { stream.close(); } catch (IOException ce) { }
			
			e.printStackTrace();
		} 
		
		return ret;
	}


	
	public boolean saveToXml(String filepath)
	{
		boolean ret = false;
		Uri allBookmark = Browser.BOOKMARKS_URI;
		Cursor cur = mainContentResolver.query(allBookmark, null, null, null, null);
		if (cur == null)
		{
			return false;
		}
		// The body runs once and ends at the break below; the loop only frames the single try
		// block.
		do
		{
			FileWriter writer = null;
			try {
				XmlSerializer serializer = Xml.newSerializer();
				File outputFile = new File(filepath);
				writer = new FileWriter(outputFile);
				
			    serializer.setOutput(writer);
	
			    boolean b = true;
			    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", b);
			    serializer.startDocument("UTF-8", true);
			    
			    //<BookmarkRecords>
			    serializer.startTag("", XmlConstant.nnBookmarkRecords);
			    
				while (cur.moveToNext())
				{
					// Rows with BOOKMARK not equal to 1 are history entries and are left out of
					// the file.
					int bookmark = cur.getInt(cur.getColumnIndex(Browser.BookmarkColumns.BOOKMARK));
					if (bookmark!=1)
					{
						continue;
					}
					
					String title = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.TITLE));
					String url = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.URL));
								
					// folder is not a BookmarkColumns constant; getColumnIndex returns -1 when the
					// provider lacks it, and then no folder element is written.
					int idxFolder = cur.getColumnIndex("folder");
					
				    //<bookmark>
				    serializer.startTag("", XmlConstant.nnBookmark);
				    {						
						serializer.startTag("", XmlConstant.nnUrl);
						if (url!=null)
							serializer.text(url);
						serializer.endTag("", XmlConstant.nnUrl);
						
						//<name>
						serializer.startTag("", XmlConstant.nnName);
						if (title!=null)
							serializer.text(title);
						serializer.endTag("", XmlConstant.nnName);
						
						//<parent>
						serializer.startTag("", XmlConstant.nnParent);
						serializer.endTag("", XmlConstant.nnParent);
						
						//<type>
						serializer.startTag("", XmlConstant.nnType);
						serializer.endTag("", XmlConstant.nnType);
						
						//<folder>
						if (idxFolder>=0)
						{
							serializer.startTag("", XmlConstant.nnFolder);
							String folder = cur.getString(idxFolder);
							serializer.text(folder);
							serializer.endTag("", XmlConstant.nnFolder);
						}
				    }
				    serializer.endTag("", XmlConstant.nnBookmark);
					
				    if (mProgressListener != null)
				    {
				    	// The position counts every cursor row, skipped history rows included, so
				    	// curcount can jump, and totalcount is the full row count rather than the
				    	// number of bookmarks.
				    	if (!mProgressListener.onBookmarkProgress(cur.getPosition(), cur.getCount()))
				    	{
				    		break;
				    	}
				    	
				    }
				}

			    //</BookmarkRecords>
			    serializer.endTag("", XmlConstant.nnBookmarkRecords);
			    serializer.endDocument();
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
				if (writer != null)
				{
					try { writer.close(); } catch (IOException ce) { }
				}
			}
			break;
		}while (true);
		if (!cur.isClosed())
		{
			cur.close();
		}
		return ret;
	}
	
	/**
	 * In count mode it returns the number of bookmark rows; in send mode it returns 0 and sends
	 * one response message per row; it returns -1 if the query yields no cursor.
	 */
	public int getAllBookmarks(boolean bGetCount)
	{
		int nRes = 0;
		Uri allBookmark = Browser.BOOKMARKS_URI;
		Cursor cur = mainContentResolver.query(allBookmark, null, null, null, null);
		if (cur != null)
		{
			
			String columnnameArrayStrings[] = cur.getColumnNames();
			if(bGetCount)
			{
				// Column names are logged only in count mode.
				SDConstant.logToFile("bookmark:");
				for(String columnnameString : columnnameArrayStrings)
					SDConstant.logToFile(columnnameString);
			}
			
			while (cur.moveToNext()){
				int bookmark = cur.getInt(cur.getColumnIndex(Browser.BookmarkColumns.BOOKMARK));
				if (bookmark!=1)
				{
					continue;
				}
				
				if(bGetCount)
				{
					nRes++;
				}
				else
				{
					String title = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.TITLE));
					String url = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.URL));
					//title可能为null
					if (url==null)
					{
						continue;
					}
					
					Log.d(tag, "bookmark: "+url+ " title: "+title);
					
					SDMBookmark.Builder builder = SDMBookmark.newBuilder();
					builder.setBookmark(bookmark);
					if (title!=null)
						builder.setTitle(title);
					if(url!=null)
						builder.setUrl(url);
					
					SDMBookmark sdbookmark = builder.build();
					// The header carries the payload length, taken from the serialized size of the
					// message sent right after it.
					SDMHeader mh = SDMHelper.NewSDMheader(SDMHeader.MsgFlag.Res, 
							SDMHeader.MsgType.SD_TYPE_BOOKMARK,
							SDMHeader.OptType.SDM_GET,
							SDMHeader.ErrType.SUCCESS, 0L, sdbookmark.getSerializedSize());
					if (tcpSessThread!= null)
					{
						// A negative send result stops sending the remaining rows, and the cursor
						// is still closed below.
						if (tcpSessThread.sendSDM(mh, sdbookmark.toByteArray())<0)
						{
							Log.v(tag,"send calllog failed.");
							break;
						}
					}
				}
			}
			if (!cur.isClosed())
			{
				cur.close();
			}
		}else{
			return -1;
		}
		return nRes;
	}
	
	/**
	 * Needs a non-null tcpSessThread. If the header error is ALL_SUCCESS, it echoes the header
	 * back and returns the send result. Otherwise it parses data, inserts on SDM_ADD, replies
	 * SUCCESS and returns 0.
	 */
	public int parseSDMBookmark(SDMHeader mh,byte[] data)
	{
		int ret = -1;
		OptType opt = mh.getNOptType();

		if (mh.getNError() == ErrType.ALL_SUCCESS)
		{
			SDMHeader hr = SDMHelper.NewSDMheader(SDMHeader.MsgFlag.Res, mh.getNType(), mh.getNOptType(), mh.getNError());
			ret = tcpSessThread.sendSDM(hr, null);
		}
		else
		{
			SDMBookmark sdb = null;
			try {
				sdb = SDMBookmark.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				
				e.printStackTrace();
			}
			// Undecodable data returns -1 without any reply.
			if (sdb == null)
			{
				return -1;
			}
			if (opt == OptType.SDM_ADD)
			{
				AddBookmark(sdb);
			}
			// The reply is sent for every operation type, though only SDM_ADD changes the
			// provider.
			SDMHeader hr = SDMHelper.NewSDMheader(SDMHeader.MsgFlag.Res, mh.getNType(), mh.getNOptType(), ErrType.SUCCESS, 0L, 0L);
			tcpSessThread.sendSDM(hr, null);
			ret = 0;
			
		}
		return ret;
	
	}
	
	/**
	 * Returns 0 both after an insert and when the URL already exists as a bookmark, and -1 when
	 * insert returns null. An entry without a URL is never checked for duplicates.
	 */
	protected int AddBookmark(SDMBookmark sdb)
	{
		int ret = 0;
		
		if (sdb.hasUrl())
		{
			if (bookmarkExist(sdb.getUrl()))
			{
				return 0;
			}
		}
		{
			ContentValues values = new ContentValues();
			values.put(Browser.BookmarkColumns.BOOKMARK,1);
			if (sdb.hasTitle())
				values.put(Browser.BookmarkColumns.TITLE, sdb.getTitle());
			if (sdb.hasUrl())
				values.put(Browser.BookmarkColumns.URL, sdb.getUrl());
			if (mExtra.mFolder!=null)
			{
				// Whenever folder text was seen, the stored value is the literal "0", whatever
				// that text was.
				values.put("folder", "0");
			}
			Uri uri = this.mainContentResolver.insert(Browser.BOOKMARKS_URI, values);
			if (uri==null)
			{
				SDConstant.logToFile("error: add bookmark failed");
				ret = -1;
			}
			else
			{
				Log.v(tag, uri.toString());
			}
		}
		return ret;
	}	
	
	
	/**
	 * Matches the URL exactly through a bound selection argument and returns true if any matching
	 * row has BOOKMARK 1; a null cursor gives false.
	 */
	public boolean bookmarkExist(String url)
	{
		boolean bExist = false;
		String strSelection= Browser.BookmarkColumns.URL + "=?";
		String[] selectionArgs = new String[] {url}; 
		Cursor cur = this.mainContentResolver.query(Browser.BOOKMARKS_URI, null, strSelection, selectionArgs, null);
		if (cur == null)
		{
			return false;
		}
		while (cur.moveToNext()){
			int bookmark = cur.getInt(cur.getColumnIndex(Browser.BookmarkColumns.BOOKMARK));
			if (bookmark == 1)
			{
				Log.v(tag, "exist: "+url);
				bExist = true;
			}
		}
		if (!cur.isClosed())
		{
			cur.close();
		}
		return bExist;
	}
	
	/**
	 * Carries the folder text read by parseFromXml to AddBookmark, which does not receive it
	 * through its parameter.
	 */
	static class Extra
	{
		public String mFolder = null;
	}
	protected Extra mExtra = new Extra();


}
