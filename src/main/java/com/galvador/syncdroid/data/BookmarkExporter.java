/*
 * Holds a list of bookmarks, each with a selection flag that starts true, and moves them between
 * an XML file and the base syncer. importBookmarks replaces the list with the entries parsed from
 * a file, exportToXml writes the selected entries to a file, and sendSelectedBookmarks passes the
 * selected ones to addBookmark, setting the shared folderState.folderName for each item. All three
 * loops that report progress ask progressListener, when one is set, whether to go on, and a false
 * answer stops the loop early.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BookmarkExporter extends BookmarkSyncer {
	
	public static class BookmarkInfo {
		public String title;  // required
		public String url;     // required
		/**
		 * -1 means no folder. exportToXml writes a folder element only for values of 0 or more,
		 * and sendSelectedBookmarks sets a folder name only when the value differs from -1.
		 */
		public int  folder = -1;
	}
	public static class BookmarkItem {
		public BookmarkInfo info;
		public boolean      selected = true;
	}
	
	Vector<BookmarkItem> bookmarks = new Vector<BookmarkItem>();
	
	public BookmarkExporter(ContentResolver resolver) {
		super(resolver, null);
	}

	@Override
	public boolean exportToXml(String path){
		XmlSerializer serializer = Xml.newSerializer();
        File file = new File(path);
        FileWriter writer = null;
        try {
			writer = new FileWriter(file);
			serializer.setOutput(writer);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);  
			serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "BookmarkRecords");
	        
	        BookmarkInfo bmkinfo = null;
			// The selected count is worked out before writing so it can be handed to the progress
			// listener as the total.
			int count = 0;
			Iterator<BookmarkItem> iter = bookmarks.iterator();
			while (iter.hasNext()) {
				if (iter.next().selected)
					count++;
			}

	        // Each selected item becomes a bookmark element with url, name, an empty parent and an
	        // empty type child, plus folder when set; a null url or title still yields an empty
	        // element.
	        for (int i = 0; i < bookmarks.size(); i++) {
	        	if (!bookmarks.get(i).selected)
	               continue;
	        	
	        	bmkinfo = bookmarks.get(i).info;  
	        	serializer.startTag("", "bookmark");
	        	serializer.startTag("", "url");
	        	if(null != bmkinfo.url)
	        		serializer.text(bmkinfo.url);
	        	serializer.endTag("", "url");
				
	        	serializer.startTag("", "name");
	        	if(null != bmkinfo.title)
	        		serializer.text(bmkinfo.title);
	        	serializer.endTag("", "name");
	        	
	        	serializer.startTag("", "parent");
	        	serializer.endTag("", "parent");
	        	
	        	serializer.startTag("", "type");
	        	serializer.endTag("", "type");
	        	
	        	if (bmkinfo.folder >= 0) {
	        		serializer.startTag("", "folder");
	        		serializer.text("" + bmkinfo.folder);
	        		serializer.endTag("", "folder");
	        	}
	        	
	        	serializer.endTag("", "bookmark");
	        	
	        	// A false answer from the listener ends the loop, but the closing tags are still
	        	// written and the method returns true with only the bookmarks written so far.
	        	if (progressListener != null
						&& !progressListener.shouldContinue(0, count)) 
	        		break;
	        }
	        
	        serializer.endTag("", "BookmarkRecords");  
	        serializer.endDocument();  
	        writer.close();
			return true;
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure; by the Closeable contract, closing a writer that is
			// already closed has no effect.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        
        return false;
	}
	
	
	public void deselectAll() {
		Iterator<BookmarkItem> iter = bookmarks.iterator();
		while (iter.hasNext()) iter.next().selected = false;
	}
	
	public BookmarkItem getBookmark(int index) {
		if (index >= 0 && index < bookmarks.size())
			return bookmarks.get(index);
		else
			return null;
		
	}
	
	public int getCount() {
		return bookmarks.size();
	}
	
	public int getSelectedCount() {
		int count = 0;
		Iterator<BookmarkItem> iter = bookmarks.iterator();
		while (iter.hasNext()) {
			if (iter.next().selected)
				count++;
		}
		return count;
	}
	
	public int importBookmarks(String xmlFile) {
		// The list is cleared before the file is opened, so a missing file leaves it empty and the
		// method returns 0.
		bookmarks.clear();
		Reader ir = null;
		try {
			ir = new FileReader(new File(xmlFile)); // todo: utf-8
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return bookmarks.size();
		}
		
		Assert.assertNotNull(ir);
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(ir);
			int eventType = parser.getEventType();
        	// The stack holds the names of the currently open elements, so its top is the element
        	// directly around each text node.
        	Stack<String> stack = new Stack<String>();
        	BookmarkItem item = null;
        	String text = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {  
	            switch (eventType) {  
	                case XmlPullParser.START_DOCUMENT:
	                	break;
	                case XmlPullParser.START_TAG:
	                	String tag = parser.getName();
	                	stack.push(tag);  
	                	String entry = "startTag " + tag;
	                	// A bookmark start tag begins a new item with folder -1 and clears the
	                	// shared folder name; the fields that follow fill it until the matching
	                	// end tag adds it to the list.
	                	if (tag.equals("bookmark")) {
	                		folderState.folderName = null;
	                		item = new BookmarkItem();
	                		item.info = new BookmarkInfo();
	                	}
	                	break;
	                case XmlPullParser.END_TAG:
	                	entry = "endTag  " + parser.getName();
	                	// Items are added even when title or url never appeared, so the returned
	                	// count includes such entries; sendSelectedBookmarks later skips any
	                	// without a url.
	                	if (item != null && parser.getName().equals("bookmark")) {
	                		bookmarks.add(item);
	                		item = null;
	                	}
	                	stack.pop();
	                	break;
	                case XmlPullParser.TEXT:
	                	// The stack routes each text node to its nearest enclosing tag. Text
	                	// outside a bookmark, or whitespace-only text, is ignored. Folder text
	                	// goes to item.info.folder.
	                	String topTag = stack.peek();
	                	text = parser.getText().trim();
	                	entry = "text: " + text;
	                	if (item != null && text.length() > 0) {
	                		if (topTag.equals("name")) {
	                			item.info.title = text;
		                	} else if (topTag.equals("url")) {
		                		item.info.url = text;
		                	} else if (topTag.equals("folder")) {
		                		try {
		                			// A non-numeric folder value is logged and the folder stays
		                			// -1.
		                			item.info.folder = Integer.parseInt(text);
		                		} catch (NumberFormatException e) {
		                			e.printStackTrace();
		                		}
		                	}
	                	}
	                	break;
	                default:
	                	break;  
	            }  
	  
	            eventType = parser.next();  
	        }  
			
			ir.close();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ir.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The count is returned after a parse error too, so it then reflects only the bookmarks
		// completed before the error.
		return bookmarks.size();
	}
	
	/**
	 * Sends the selected bookmarks through addBookmark. Items without a URL are skipped. A missing
	 * title is replaced with "bookmark" in the stored info itself. folderState.folderName is cleared
	 * before each item.
	 */
	public void sendSelectedBookmarks() {
		BookmarkInfo bmkinfo = null;
		Vector<BookmarkItem> items = new Vector<BookmarkItem>();
		// Selected items are copied first, so count and the progress index i both refer to
		// positions among the selected items, including ones later skipped for lacking a url.
		for (int i = 0; i < bookmarks.size(); i++) {
			if (bookmarks.get(i).selected) {
				items.add(bookmarks.get(i));
			}
		}
		
		int count = items.size();
        for (int i = 0; i < items.size(); i++) {
        	folderState.folderName =null;
        	bmkinfo = items.get(i).info;  
        	if (null != bmkinfo.url) {
        		if (null == bmkinfo.title)
            		bmkinfo.title = "bookmark";
        	} else {
        		continue;
        	}
        	SDProtocol.SDMBookmark.Builder builder = SDProtocol.SDMBookmark.newBuilder();
        	builder.setTitle(bmkinfo.title);
        	builder.setUrl(bmkinfo.url);
        	if(bmkinfo.folder != -1){
        		// The folder number is stored as its decimal text, for example 3 becomes "3",
        		// right before addBookmark is called.
        		folderState.folderName = bmkinfo.folder + "";
        	}
        	addBookmark(builder.build());
        	// i counts from 0, so the listener sees 0 for the first selected item and count-1 for
        	// the last.
        	if (progressListener != null
					&& !progressListener.shouldContinue(i,count)) 
        		break;
        }
	}

	public void selectAll() {
		Iterator<BookmarkItem> iter = bookmarks.iterator();
		while (iter.hasNext()) {
			iter.next().selected = true;
		}
	}
}
