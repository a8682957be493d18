/*
 * Holds a list of browser bookmarks, each in a cell with a selection flag, filled either from the
 * Browser bookmarks provider or from an XML backup. It writes the selected bookmarks either back
 * to the provider through the inherited AddBookmark or to an XML file. Both readers clear the list
 * first, so the last read wins. The inherited mExtra.mFolder is set for each bookmark before
 * AddBookmark, and mProgressListener can stop either save partway by returning false.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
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

public class SPBookmarkManager extends SDBookmarkManager {
    public static class BookmarkCell{
    	public boolean	mIsValid = true;
    	public BookmarkData	mData;
    }
    public static class BookmarkData{
    	public String	title;
    	public String	url;
    	/**
    	 * -1 means no folder; the readers leave it at -1 when the source has none, and saveToXml
    	 * writes a folder element only for values of 0 or more.
    	 */
    	public int	folder = -1;
    }
    
    Vector<BookmarkCell> mCells = new Vector<BookmarkCell>();
    
    public SPBookmarkManager(ContentResolver dataBase) {
    	super(dataBase, null);
    }
    
    public void readFromDatabase() {
    	mCells.clear();
    	Uri uri = Browser.BOOKMARKS_URI;
    	ContentResolver cr = mainContentResolver;
    	
    	Cursor cur = cr.query(uri, null, null, null, null);	
		if(cur != null) {
			while(cur.moveToNext()) {
	        	int isBookmark = cur.getInt(cur.getColumnIndex(Browser.BookmarkColumns.BOOKMARK));
	        	// Only rows whose BOOKMARK column equals 1 are kept.
	        	if(isBookmark != 1)
	        		continue;
	        	
	        	BookmarkCell cell = new BookmarkCell();
	    		cell.mData = new BookmarkData();
	    		
	        	cell.mData.title =	cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.TITLE));
	        	cell.mData.url = cur.getString(cur.getColumnIndex(Browser.BookmarkColumns.URL));
	        	// The folder column is looked up by name and may be absent, in which case
	        	// getColumnIndex returns -1 and the folder stays -1.
	        	int folderIdx = cur.getColumnIndex("folder");
	        	cell.mData.folder = folderIdx >= 0 ? cur.getInt(folderIdx) : -1;
	        	mCells.add(cell);
			}
			if(!cur.isClosed())
				cur.close();

			mCells.trimToSize();
		}
	}
    /**
     * Reads bookmark elements whose name, url and folder children fill a new cell; a missing file
     * leaves the list empty. Text outside a bookmark element is ignored because cell is null
     * there. A bookmark still open when a parse error stops the loop is not added.
     */
    public void readFromXml(String xmlFile) {
    	mCells.clear();
    	Reader reader = null;
		try {
			reader = new FileReader(new File(xmlFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		Assert.assertNotNull(reader);
		
    	try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp;
			xpp = factory.newPullParser();
			xpp.setInput(reader);
			int eventType;
			eventType = xpp.getEventType();
			BookmarkCell cell = null;
			Stack<String> tags = new Stack<String>();
			while (eventType != XmlPullParser.END_DOCUMENT){
			      if(eventType == XmlPullParser.START_DOCUMENT) { 
			            Log.v(tag, "Start document"); 
			      } else if(eventType == XmlPullParser.START_TAG) { 
			    	  String tagName = xpp.getName();
			    	  tags.push(tagName);
			    	  Log.v(tag, "startTag " + tagName); 
			    	  
			    	  if(tagName.equals("bookmark") ) {
			    		  mExtra.mFolder = null;
			    		  cell = new BookmarkCell();
			    		  cell.mData = new BookmarkData();
			    	  }
			      }
			      else if(eventType == XmlPullParser.END_TAG) { 
			            Log.i(tag, "endTag  " + xpp.getName());
			            
			            if(cell != null) {
			            	if(xpp.getName().equals("bookmark")) {
				            	mCells.add(cell);
				            	cell = null;
				            }
			            }
			            tags.pop();
			      }
			      else if(eventType == XmlPullParser.TEXT) { 
				    	  String tagName = tags.peek();
			    	  	   String text = xpp.getText().trim();
				            Log.v(tag, "text: " + text);
				           if(cell != null) {
					           if(text.length() > 0) {
					    		   if(tagName.equals("name") ) {
					    			   cell.mData.title = text;
					    		   }
					    		   else if(tagName.equals("url") ) {
					    			   cell.mData.url = text;
					    		   }
					    		   else if(tagName.equals("folder")){
					    			   try {
					    				   // Folder text that is not a number is printed and
					    				   // leaves the folder at -1.
					    				   cell.mData.folder = Integer.parseInt(text);
					    			   } catch (NumberFormatException e) {
					    				   e.printStackTrace();
					    			   }
					    		   }
					           }
			              }
			      }
			      eventType = xpp.next();
			}
		} catch ( XmlPullParserException e) {
			e.printStackTrace();
		}  catch ( IOException e) {
			e.printStackTrace();
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Copies the selected cells first so that total counts only them. Cells without a URL are
     * skipped but still counted, and a missing title becomes "bookmark". The listener gets the
     * index within the selected list.
     */
    public void saveToDatabase(){
    	Vector<BookmarkCell> cells = new Vector<BookmarkCell>();
    	for(int i = 0; i < mCells.size(); ++i) {
    		if(mCells.get(i).mIsValid) {
    			cells.add(mCells.get(i));
    		}
    	}
    	int total = cells.size();
    	for(int i = 0; i < cells.size(); ++i) {
    		// Reset on every pass so a folder from the previous bookmark is not carried into this
    		// one.
    		mExtra.mFolder = null;
    		BookmarkData data = cells.get(i).mData;
			if(data.url != null) {
				if(data.title == null) {
					data.title = "bookmark";
				}
				SDProtocol.SDMBookmark.Builder b = SDProtocol.SDMBookmark.newBuilder();
				b.setTitle(data.title);
				b.setUrl(data.url);
				if(data.folder != -1)	{			
					mExtra.mFolder = "" + data.folder;
				}
				AddBookmark(b.build());

				if(mProgressListener != null) {
					if(!mProgressListener.onBookmarkProgress(i, total)) {
						break;
					}
				}
			}
    	}
    }
    
    /**
     * Writes the selected cells as bookmark elements under BookmarkRecords, each with url and
     * name, empty parent and type elements, and a folder element when the folder is non-negative.
     * Any exception returns false. When the listener stops the save, the document is still closed
     * and true is returned.
     */
    @Override
	public boolean saveToXml(String xmlFile) {
    	FileWriter writer = null;
    	try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            File file = new File(xmlFile);
            writer = new FileWriter(file);
            xmlSerializer.setOutput(writer);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",true);
            xmlSerializer.startDocument("UTF-8", true);
            
            xmlSerializer.startTag("", "BookmarkRecords");
            
            int total = 0;
            int idxProceed = 0;
            for(BookmarkCell c : mCells) {
    			if(c.mIsValid) {
    				total++;
    			}
    		}
    		for(int i = 0; i < mCells.size(); ++i) {
    			if(mCells.get(i).mIsValid) {
    				BookmarkData data = mCells.get(i).mData;
    				
    				xmlSerializer.startTag("", "bookmark");
                    
        			xmlSerializer.startTag("", "url");
        			if(data.url != null) {
	                	xmlSerializer.text(data.url);
	                }
        			xmlSerializer.endTag("", "url");
                    
        			xmlSerializer.startTag("", "name");
	                if(data.title != null) {
	                	xmlSerializer.text(data.title);
	                }
	                xmlSerializer.endTag("", "name");
                    
	                xmlSerializer.startTag("", "parent");
	                xmlSerializer.endTag("", "parent");
                    
	                xmlSerializer.startTag("", "type");
	                xmlSerializer.endTag("", "type");
	                
	                
                   if(data.folder >= 0) {
	                   xmlSerializer.startTag("", "folder");
	                   xmlSerializer.text("" + data.folder);
	                   xmlSerializer.endTag("", "folder");
                   }
			                                
	                xmlSerializer.endTag("", "bookmark");
	                
	                if(mProgressListener != null) {
	    				// idxProceed counts only the cells written, so the listener sees indexes 0
	    				// to total-1.
	    				if(!mProgressListener.onBookmarkProgress(idxProceed++, total)) {
	    					break;
	    				}
	    			}
    			}
    		}

            xmlSerializer.endTag("", "BookmarkRecords");
            xmlSerializer.endDocument();
            writer.close();
            // Setting the writer to null stops the finally block from closing it a second time.
            writer = null;
           } catch (IllegalArgumentException e) {
               e.printStackTrace();
               return false;
           } catch (IllegalStateException e) {
               e.printStackTrace();
               return false;
           } catch (IOException e) {
               e.printStackTrace();
               return false;
           } catch (Exception e) {
               e.printStackTrace();
               return false;
           } finally {
               if(writer != null) {
                   try {
                       writer.close();
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
               }
           }
		return true;
	}
    
    public int getCount() {
    	return mCells.size();
    }
    /**
     * An index out of range yields null instead of throwing.
     */
    public BookmarkCell getAt(int idx) {
    	return (idx >= 0 && idx < mCells.size()) ? (mCells.get(idx)) : null;
    }
    
    public void deselectAll() {
    	for(BookmarkCell b : mCells) {
			b.mIsValid = false;
		}
    }
    public int getSelectedCount() {
    	int cnt = 0;
    	for(BookmarkCell b : mCells) {
			if(b.mIsValid) {
				cnt++;
			}
		}
    	return cnt;
    }
    public void selectAll() {
    	for(BookmarkCell b : mCells) {
			b.mIsValid = true;
		}
    }
}
