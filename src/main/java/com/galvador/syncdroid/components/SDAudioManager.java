/*
 * Connects the device's MediaStore audio table with a TCP session. getAllAudios either counts the
 * audio rows or sends every audio file out as SDM messages, addAudio receives files coming the
 * other way, and getAudioInfoListFromXml reads a backup XML index of path and md5 pairs. Both
 * directions use a three-phase exchange with codes 0 (begin, carrying title and path), 1 (a data
 * chunk) and 2 (end). For incoming files the open stream and target path live in fields across
 * addAudio calls, so the phases of one file must arrive in order, one file at a time.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.LocalBackupService;
import com.galvador.syncdroid.LogUtil;
import com.galvador.syncdroid.SDConstant;
import com.galvador.syncdroid.TcpServerThread;
import com.galvador.syncdroid.data.FileTransferHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * to manage audio  files
 * 
 */
public class SDAudioManager {
	private final static String tag = SDAudioManager.class.getSimpleName();
	ContentResolver mainContentResolver;
	/**
	 * May be null; getAllAudios then skips sending the begin and data messages.
	 */
	private  TcpServerThread.TcpSessThread tcpSessThread = null;
	/**
	 * Output stream of the file being received, kept open from phase 0 to phase 2; null when no
	 * file is open or a write failed.
	 */
	FileOutputStream fos = null;
	/**
	 * Target path chosen in phase 0, used again when a write fails and in the end phase.
	 */
	String strAudioPathName = null;
	
	public  SDAudioManager(ContentResolver mainContentResolver, TcpServerThread.TcpSessThread tcpSessThread){
		this.mainContentResolver = mainContentResolver;
		this.tcpSessThread = tcpSessThread;
	}
	
	public int databaseAudioCount()
	{
		// Counts rows without sending anything, because true selects the counting branch of
		// getAllAudios.
		return getAllAudios(true);
	}
	
	/**
	 * Returns the DATA column of every audio row; the array is empty when storage is not mounted
	 * or the query returns null.
	 */
	public String[] getAudioListFromDatabase(){
		//fetch from database
		Vector<String> vNameList = new Vector<String>();
		
		if(SDConstant.SDCardIsMounted()){
			Cursor cur = mainContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if(cur!=null)
			{
				
				while (cur.moveToNext())
				{
					//get path
					String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
					vNameList.add(path);
				}
				if(!cur.isClosed())
				{
					cur.close();
				}
			}
		}
		String[] list = new String[vNameList.size()];
		return vNameList.toArray(list);
	}
	
	public String[] getAudioList(){
		return getAudioListFromDatabase();
	}
	
	public Map<String,String> getAudioInfoListFromXml(String xmlPath){
		// Maps each audio element's path text to its md5 text, e.g.
		// <audio><path>/a.mp3</path><md5>x</md5></audio> gives {"/a.mp3" to "x"}; a repeated path
		// keeps the later md5.
		Map<String,String> infos = new HashMap<String,String>();
		String xmlMedia = "audio";
		String nnPath = "path";
		String nnMd5 = "md5";
		// One holder is reused for every element: it is cleared at each audio start tag and its
		// values stored at the matching end tag.
		LocalBackupService.FileRecord holder = new LocalBackupService.FileRecord();
		Reader inputStream = null;
		try {
			inputStream = new FileReader(new File(xmlPath));
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(inputStream);
			int eventType = xpp.getEventType();
			// The stack of open element names tells which element a text event belongs to.
			Stack<String> tags = new Stack<String>();
			 while (eventType != XmlPullParser.END_DOCUMENT) {
			    if(eventType == XmlPullParser.START_DOCUMENT) {
			    	LogUtil.getGlobalHandle().v(tag, " Start document");
			    } else if(eventType == XmlPullParser.START_TAG) {
			    	String name = xpp.getName();
			    	LogUtil.getGlobalHandle().v(tag, "startTag " + name);
			    	tags.push(name);
			    	if(name.equals(xmlMedia)){
						holder.clear();
					}
			    } else if(eventType == XmlPullParser.END_TAG) {
			    	String name = xpp.getName();
			    	LogUtil.getGlobalHandle().v(tag, "endTag " + name);
			    	if(name.equals(xmlMedia)){
						// An audio element with no path throws an AssertionFailedError, caught
						// below, which ends parsing and returns only the entries read before it.
						Assert.assertNotNull(holder.path);
						infos.put(holder.path, holder.md5);
					}
			    	tags.pop();
			    } else if(eventType == XmlPullParser.TEXT) {
			    	String name = tags.peek();
			    	String text = xpp.getText().trim();
			    	LogUtil.getGlobalHandle().v(tag, "text: " + text);
			    	// Whitespace-only text between elements is skipped so it cannot overwrite a
			    	// stored value.
			    	if(text.length() > 0){
				    	if(name.equals(nnPath)){
							holder.path = text;
						}else if(name.equals(nnMd5)){
							holder.md5 = text;
						}
			    	}
			    }
			    eventType = xpp.next();
			}
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (AssertionFailedError e) {
			e.printStackTrace();
		} finally {
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return infos;
	}
	
	public String[] getAudioListFromXml(String xmlPath){
		Map<String,String> infos = getAudioInfoListFromXml(xmlPath);
		// Only the paths are returned, in HashMap order, which is not the file's order.
		return infos.keySet().toArray(new String[0]);
	}
	
	/**
	 * Returns 0 when storage is unmounted, the resolver is null or the query fails; with bGetCount
	 * true it returns the row count, otherwise it sends each file and returns 0.
	 */
	public int getAllAudios(boolean bGetCount)
	{
		if(!SDConstant.SDCardIsMounted()){
			return 0;
		}
		
		if(mainContentResolver==null)
		{
			return 0;
		}
		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;  
        final Cursor cursor = mainContentResolver.query(uri, null,null,null,null); 
        if(cursor==null)
        {
        	SDConstant.logToFile("getAllAudios() cursor is null");
        	return 0;
        }
        
        final String [] columnnameArrayStrings = cursor.getColumnNames(); 
               
        if( bGetCount == false)
        {
	        int nCount = 0;  
	        while (cursor.moveToNext())  
	        { 
	            int nId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));  
		        String strTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));  
		        String strDisplay = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));  
		        String strAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));  
		        String strArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));  
		        String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)); 
		            
		        
		        
		        Log.v(tag, ++nCount + " id: " + nId + " title: " + strTitle + " display name: " + strDisplay 
		        		+ " album: " + strAlbum + " artist: " + strArtist + " path: " + strPath);
		       
		        // The begin message carries title and path but no data, opening one file's
		        // transfer with code 0.
		        SDProtocol.SDMAudio audio = SDMHelper.NewSDMAudio(strTitle, strPath, null, 0);	        
		        
				SDProtocol.SDMHeader header = 
						SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
								       SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,	
								       SDProtocol.SDMHeader.OptType.SDM_GET,
								       SDProtocol.SDMHeader.ErrType.SUCCESS, 
								       0,
								       audio.getSerializedSize(),
								       0, 0, 0);			
				if(tcpSessThread!=null)
				{
					int nRes = tcpSessThread.sendSDM(header, audio.toByteArray());
			    	if(nRes < 0)
			    	{
			    		Log.v(tag, "send audio begin receive msg failed.");
					    // A failed send stops the whole loop, not just this file.
					    break;
			    	}
				}
				
				/////////////////////////////////////////////////////////////// send data
				FileInputStream fiStream;
				try {
					fiStream = new FileInputStream(strPath);
				} catch (FileNotFoundException e) {	
					e.printStackTrace();
					// An unreadable path skips to the next row; its begin message has already gone
					// out and no end message follows it.
					continue;//file does not exist
				}
				
				int nNumRead;
				// Files go out in chunks of up to 10240 bytes: a 25,000-byte file is sent as
				// 10240, 10240 and 4520 bytes.
				byte[] btData = new byte[10240];
				Boolean bReadOk = true;
				try {
					while ((nNumRead = fiStream.read(btData)) != -1) {
						Log.v(tag, "read: " + nNumRead);
						// Only nNumRead bytes are copied, so a short last chunk carries none of
						// the previous read's leftover bytes.
						ByteString bytesData = ByteString.copyFrom(btData, 0,
								nNumRead);
						SDProtocol.SDMAudio dataAudio = SDMHelper
								.NewSDMAudio(null, null, bytesData,nNumRead);

						SDProtocol.SDMHeader dataHeader = SDMHelper
								.NewSDMheader(
										SDProtocol.SDMHeader.MsgFlag.Res,
										SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,
										SDProtocol.SDMHeader.OptType.SDM_GET,
										SDProtocol.SDMHeader.ErrType.SUCCESS,
										0, dataAudio.getSerializedSize(),
										1, /* #code file data */
										0, 0);
						if (tcpSessThread != null) {
							int nRes = tcpSessThread.sendSDM(dataHeader,
									dataAudio.toByteArray());
							if (nRes < 0) {
								Log.v(tag, "send file data failed.");
								bReadOk = false;
								break;
							}
						}
					}
					Log.v(tag, "close: " + strPath);
					fiStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed data send ends the loop, so the remaining rows are not sent.
				if (bReadOk == false) {
					break;
				}

				//////////////////////// send end message
				Log.v(tag, "send finish msg");
				// The end message repeats title and path with code 2.
				SDProtocol.SDMAudio finishMsgAudio = SDMHelper.NewSDMAudio(
						strTitle, strPath, null, 0);
				header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res,
						SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO,
						SDProtocol.SDMHeader.OptType.SDM_GET,
						SDProtocol.SDMHeader.ErrType.SUCCESS, 0,
						finishMsgAudio.getSerializedSize(),
						2, /* #code end */
						0, 0);
				tcpSessThread.sendSDM(header, finishMsgAudio.toByteArray());

				Log.v(tag, "ok");
	        }//while end
	        
	        if(!cursor.isClosed())
			{
				cursor.close();
			}
	        return 0;
        }
        else //get count
        {
        		
	        // The count is read before the cursor is closed; the column names are logged after.
	        int nRes = cursor.getCount();
	        if(!cursor.isClosed())
			{
				cursor.close();
			}
	        
	        
	        //log audio column names into sdcard
	        SDConstant.logToFile("audio:");
	        for(String str : columnnameArrayStrings)
	        {
	        	SDConstant.logToFile(str);
	        }
	        
	        
	        return nRes;
        }
		
	}
	
	/**
	 * An ALL_SUCCESS header is acknowledged by echoing its type, operation and error with no body.
	 * Otherwise the body is parsed as SDMAudio and only SDM_ADD is handled; a parse failure or any
	 * other operation returns 0 with no reply.
	 */
	public int parseAudioSDM(SDProtocol.SDMHeader header, byte[] dataBytes)
	{
		int nRes = 0;
		if(header.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS)
		{
			SDProtocol.SDMHeader header1 = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res,
					header.getNType(), header.getNOptType(), header.getNError());
			nRes = this.tcpSessThread.sendSDM(header1, null);
		}
		else 
		{
			SDProtocol.SDMAudio audio = null;
			try {
				audio = SDProtocol.SDMAudio.parseFrom(dataBytes);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
			SDProtocol.SDMHeader.OptType operateType = header.getNOptType();
			if(operateType == SDProtocol.SDMHeader.OptType.SDM_ADD && audio != null)
			{
				nRes = addAudio(header, audio);
			}
		}
		return nRes;
	}

	/**
	 * Param1 selects the phase and, in phase 0, param2 selects whether an existing file may be
	 * replaced (1) or a numbered name is used (0).
	 */
	protected int addAudio(SDProtocol.SDMHeader header, SDProtocol.SDMAudio audio)
	{
		int nRes = 0;
		long nParam1 = header.getNParam1();
		long nParam2 = header.getNParam2();
		
		
		
		switch((int)nParam1)
		{
		case 0:
			{
				strAudioPathName = null;
				//0: begin to receive, create file
				
				//get the dst path same to src path!
				//get last source path
				String dstFilePathString = dstFilePath(audio);
				// The title's last path segment names the file in the chosen folder: folder
				// "/sdcard/Music" and title "x/song.mp3" give "/sdcard/Music/song.mp3".
				String dstFilePathNameString = dstFilePathString + "/" + new File(audio.getAudioTitle()).getName();
				
				//if the nParam2 == 1, replace only when the local file has the same size as the source
				if(nParam2 == 1L)
				{
					// The size check looks at the file at the sender's path, not at the computed
					// destination; a size mismatch falls back to a numbered name.
					File file1 = new File(audio.getAudioPath());
					
					if(file1.exists())
					{
						long lSize = file1.length();
						if(lSize != audio.getAudioFileSize())
						{
							nParam2 = 0L; //file not same, we must create a different name
						}
					}
				}
				
				if(nParam2 == 0L)// no replace
				{
					strAudioPathName = dstFilePathName(dstFilePathNameString);
				}
				else // replace the old
				{
					strAudioPathName = dstFilePathNameString;
				}
				// A stream left open by an unfinished earlier transfer is closed before a new file
				// starts.
				if(fos != null)
					try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
				fos = null;
				File file = new File(strAudioPathName);
				// dstFilePathName always returns a free name, so an existing target means replace
				// mode; no stream is opened then, phase 1 writes nothing and the existing file
				// stays as it is.
				if(!file.exists())
				{
					Log.v(tag, strAudioPathName);
					try {
						fos = new FileOutputStream(strAudioPathName);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}			
			}
			break;
		case 1: 
			if(fos!=null)
			{
				//1: receive audio file data, write to file
				try {
					// Exactly getAudioDataLen bytes are written, matching the length the sender
					// put in each chunk.
					fos.write(audio.getAudioData().toByteArray(), 0, audio.getAudioDataLen());
				} catch (IOException e1) {
					e1.printStackTrace();
					// the partial file goes; the end reports the error
					try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
					fos = null;
					new File(strAudioPathName).delete();
				}
			}
			break;
		case 2:
			{
				//send finished response
				SDProtocol.SDMHeader header1 = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res,
							header.getNType(), header.getNOptType(), FileTransferHandler.receiveResult(fos, strAudioPathName), 0, 0);
				tcpSessThread.sendSDM(header1, null);
				//2: end receive, close file
				if(fos!=null)
				{
					try {
						fos.close();
						Log.v(tag, "ok");   
					    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");//扫描媒体库广播
					    Uri uri = Uri.fromFile(new File(strAudioPathName));   //Uri是媒体的一个路径
					    intent.setData(uri);
					    // The scan broadcast is sent only when a context is available; otherwise
					    // the file is kept but not announced.
					    if(SDConstant.mainContext!=null)
					    {
						    SDConstant.mainContext.sendBroadcast(intent);  
					    }
					    
						
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			break;
		default:
			break;
		}
		return nRes;
	}
	
	/**
	 * destination file path.
	 */
	protected String dstFilePath(SDProtocol.SDMAudio audio)
	{
		String srcFilePathName, srcFilePathString;
		boolean bExist;
		srcFilePathName = audio.getAudioPath();
		
		File file = new File(srcFilePathName);
		
		srcFilePathString = file.getParent() + "/";
		File folder = new File(srcFilePathString);
		
		bExist = folder.exists();
		// The sender's folder is reused only if it exists, has a parent and lies inside storage
		// per AppGlobals.isInsideStorage; otherwise SDConstant.audioPath() is used.
		if(file.getParent()==null || !AppGlobals.isInsideStorage(srcFilePathName))
		{
			bExist = false;
		}
		
		Log.v(tag, "src folder: " + folder.getAbsolutePath());
		
		return (bExist == true) ? file.getParent() : SDConstant.audioPath();
	}
	
	/**
	 * destination file path name, numbered so that no existing file is overwritten
	 * @param srcPathNameString
	 */
	protected String dstFilePathName(String srcPathNameString)
	{
		File file = new File(srcPathNameString);
		String name = file.getName();
		String extString = "";
		// The directory part keeps its trailing separator, so appending the name rebuilds a full
		// path.
		String pathString = srcPathNameString.substring(0, srcPathNameString.length() - name.length());
		// The extension is split at the last dot; a name with no dot gets no extension and ".x"
		// becomes "" plus ".x".
		int pos = name.lastIndexOf(".");
		if(pos >= 0)
		{
			extString = name.substring(pos, name.length());
			name = name.substring(0, pos);
		}
		int index = 1;
		
		// Numbers are tried upward until a free name is found: if "/m/a.mp3" and "/m/a_1.mp3"
		// exist, "/m/a_2.mp3" is returned.
		while(file.exists())
		{
			StringBuffer sbBuffer = new StringBuffer(pathString);
			sbBuffer.append(name).append("_").append(index).append(extString);
			index ++;
			file = new File(sbBuffer.toString());
		}
		// When the given path does not exist, it is returned unchanged.
		return file.getPath();
	}
}
