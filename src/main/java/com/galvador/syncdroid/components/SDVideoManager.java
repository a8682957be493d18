/*
 * Reads the device's video library through the media content provider and either counts it or
 * streams every file to the connected peer; on the receiving side it writes incoming video uploads
 * to storage. An upload arrives as a series of calls to parseVideoSDM: one begin message that
 * picks the target file and opens fos, any number of data messages that append to it, and one end
 * message that reports the result and asks the media scanner to index the file. fos and
 * strVideoPathName carry that state between calls, so a begin must come before its data and end
 * messages. The XML readers turn a backup listing into a map from path to md5.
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

public class SDVideoManager {
	private static final String tag = SDVideoManager.class.getSimpleName();
	
	/**
	 * Session used to send messages; getAllVideo skips every send when this is null.
	 */
	private TcpServerThread.TcpSessThread tcpSessThread = null;
	/**
	 * Output stream of the upload in progress: opened by the begin phase, written by data phases,
	 * and closed by the end phase or by a failed write.
	 */
	FileOutputStream fos = null;
	ContentResolver mainContentResolver;
	/**
	 * Target path chosen in the begin phase and reused by the data and end phases of the same
	 * upload.
	 */
	String strVideoPathName = null;
	
	public SDVideoManager(ContentResolver contentResolver, TcpServerThread.TcpSessThread inTcpSessThread )
	{
		mainContentResolver = contentResolver;
		tcpSessThread = inTcpSessThread;
	}
	
	/**
	 * Returns the number of rows in the external video table, or 0 when the card is not mounted or
	 * the query returns no cursor.
	 */
	public int videoCount()
	{
		Boolean bReturnCount = true;
		return getAllVideo(bReturnCount);
		
	}
	
	/**
	 * Collects the DATA column (the file path) of every row in the external video table; the array
	 * is empty when the card is not mounted or the query yields no cursor.
	 */
	public String[] getVideoListFromDatabase()
	{
		Vector<String> vNameList = new Vector<String>();
		if(SDConstant.SDCardIsMounted())
		{
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			Cursor cur = mainContentResolver.query(uri, null, null, null, null);
			
			if (cur != null) {	
				while(cur.moveToNext())
				{
					String strData = cur.getString(cur.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
					vNameList.add(strData);
				}
				if(!cur.isClosed())
					cur.close();
			}
		}
		String[] list = new String[vNameList.size()];
		return vNameList.toArray(list);
	}
	
	public String[] getVideoList()
	{
	    return getVideoListFromDatabase();
	}
	
	/**
	 * Builds a map from each video element's path text to its md5 text. A later element with the
	 * same path replaces the earlier md5. Parse or read errors are printed, and the entries
	 * collected before the error are returned.
	 */
	public Map<String, String> getVideoInfoListFromXml(String strFilePath)
	{
	    Map<String, String> infos = new HashMap<String, String>();
	    String xmlMedia = "video";
	    LocalBackupService.FileRecord mediaInfo = new LocalBackupService.FileRecord();
	    String nnPath = "path";
	    String nnMd5 = "md5";
	    Reader reader = null;
	    try {
	        reader = new FileReader(new File(strFilePath));
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(reader);
	        int eventType = xpp.getEventType();
	        String tagName = null;
	        String text = null;
	        // Stack of open element names, so each text event can be matched to the element that
	        // encloses it.
	        Stack<String> tags = new Stack<String>();
	        while (eventType != XmlPullParser.END_DOCUMENT){ 
	            if(eventType == XmlPullParser.START_DOCUMENT) { 
	                LogUtil.getGlobalHandle().v(tag, " Start document"); 
	            } else if(eventType == XmlPullParser.START_TAG) { 
	                tagName = xpp.getName();
	                LogUtil.getGlobalHandle().v(tag, "startTag " + tagName);
	                tags.push(tagName);
	                if(tagName.equals(xmlMedia)) {
	                    // Reset the record at each video element so values from the previous
	                    // element do not leak into this one.
	                    mediaInfo.clear();
	                }
	            } else if(eventType == XmlPullParser.END_TAG) { 
	                tagName = xpp.getName();
	                LogUtil.getGlobalHandle().v(tag, "endTag " + tagName);
	                if(tagName.equals(xmlMedia))
	                {
	                    // A video element with no path throws AssertionFailedError, which the
	                    // catch below turns into an early end of parsing.
	                    Assert.assertNotNull(mediaInfo.path);
	                    infos.put(mediaInfo.path, mediaInfo.md5);
	                }
	                tags.pop();
	            } else if(eventType == XmlPullParser.TEXT) { 
	                tagName = tags.peek();
	                text = xpp.getText().trim();
	                LogUtil.getGlobalHandle().v(tag, "text: " + text);
	                // Whitespace between tags trims to an empty string and is ignored here.
	                if(text.length() > 0)
	                {
	                    if(tagName.equals(nnPath))
	                        mediaInfo.path = text;
	                    else if(tagName.equals(nnMd5))
	                        mediaInfo.md5 = text;
	                }
	            }
	            eventType = xpp.next();
	        } 
	        if(reader != null)
	        {
	            reader.close();
	        }
	    } catch (XmlPullParserException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (AssertionFailedError e) {
	        e.printStackTrace();
	    } finally {
	        if(reader != null)
	        {
	            try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
	        }
	    }
	    return infos;
	}
	
	/**
	 * Only the paths are returned; because the map is a HashMap, the order of the array is
	 * unspecified.
	 */
	public String[] getVideoListFromXml(String strFilePath)
	{
	    Map<String, String> infos = getVideoInfoListFromXml(strFilePath);
	    String[] tmp = new String[0];
	    return infos.keySet().toArray(tmp);
	}
	
	/**
	 * In count mode returns the row count and logs the column names to file. Otherwise it sends
	 * each video to the peer and returns 0. For each video the peer gets a message with title and
	 * path, then the file contents in chunks, then a finish message with title and path again; the
	 * argument that steps 0, 1, 2 across these three sends tells them apart.
	 */
	public int getAllVideo(boolean bIsReturnCount)
	{
		int nReturn = 0;
		if(SDConstant.SDCardIsMounted())
		{
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			ContentResolver cr = mainContentResolver;
			Cursor cur = cr.query(uri, null, null, null, null);
			
			if (cur != null) {
				String[] columnnameArrayStrings = cur.getColumnNames();
				if(bIsReturnCount)
				{
					// The cursor is closed before the logging below, which works because the
					// column names were already copied into an array.
					nReturn = cur.getCount();
					if(!cur.isClosed())
						cur.close();

					//get columnname
					SDConstant.logToFile("video:");
					for(String columnnameString: columnnameArrayStrings)
					{
						SDConstant.logToFile(columnnameString);
					}
				}
				else{
					int nCount = 0;
					Log.v(tag, "get video");
					while(cur.moveToNext())	{
						int nId = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));//id
						String strTitle = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.TITLE));//media name
						String strDisplayName = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));//display name
						String strPath = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));//path
						long 	lSize = cur.getLong(cur.getColumnIndex(MediaStore.Video.Media.SIZE));//videosize
						Log.v(tag, (++nCount) + " id: " +nId + " title: " + strTitle + " display name: " + 
								strDisplayName + " path: " + strPath + 
								" size: " + lSize);
						
						SDProtocol.SDMVideo video = SDMHelper.NewSDMVideo(strTitle, strPath, null, 0);
						SDProtocol.SDMHeader header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res,
								SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, SDProtocol.SDMHeader.OptType.SDM_GET, 
								SDProtocol.SDMHeader.ErrType.SUCCESS, 0, video.getSerializedSize(), 0, 0, 0);
						// A failed send of the opening message ends the whole loop, not just this
						// video.
						if(tcpSessThread!=null && tcpSessThread.sendSDM(header, video.toByteArray()) < 0)
						{
							Log.v(tag, "send video begin receive msg failed.");
							break;
						}
						
						//send video data
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(strPath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// An unreadable file gets its opening message but no data or finish
							// message; the loop moves on to the next row.
							continue;
						}
						int	nNumRead;
						// With a 10240-byte buffer, a 25,000-byte file goes out as chunks of
						// 10240, 10240 and 4520 bytes.
						byte[] btData = new byte[1024 * 10];
						Boolean bReadOk = true;
						try {
							while( (nNumRead=fis.read(btData)) != -1)
							{
								Log.v(tag, "read: " + nNumRead);
								// Only nNumRead bytes are copied, because the buffer is reused and
								// the last read is usually short.
								ByteString bytesData = ByteString.copyFrom(btData, 0, nNumRead);
								video = SDMHelper.NewSDMVideo(null, null, bytesData, nNumRead);
								header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, 
										SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, video.getSerializedSize(), 1, 0, 0);
								if(tcpSessThread != null && tcpSessThread.sendSDM(header, video.toByteArray()) < 0) 
								{
									bReadOk = false;
									Log.v(tag, "send file data failed.");
									break;
								}
							}
							Log.v(tag, "close: " + strPath);
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
							try { fis.close(); } catch (IOException e1) { e1.printStackTrace(); }
							// A read error skips to the next video with no finish message. After a
							// send failure bReadOk is false, so the code falls through and stops
							// the loop.
							if(bReadOk)
								continue;
						}
						if(!bReadOk)
							break;
						
						Log.v(tag, "send finish msg");
						//send finished message
						video = SDMHelper.NewSDMVideo(strTitle, strPath, null, 0);
						header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res,
								SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, SDProtocol.SDMHeader.OptType.SDM_GET, 
								SDProtocol.SDMHeader.ErrType.SUCCESS, 0, video.getSerializedSize(), 2, 0, 0);
						if(tcpSessThread != null)
							tcpSessThread.sendSDM(header, video.toByteArray());
						Log.v(tag, "ok");
					}
					if(!cur.isClosed())
						cur.close();
				}
			}
			else{
				SDConstant.logToFile("getAllVideos() cursor is null");
			}
		}
		
		return nReturn;
	}
	
	/**
	 * For an ALL_SUCCESS header, replies with a header that echoes the type and operation and
	 * carries no body. Otherwise it decodes the body as a video and hands SDM_ADD messages to
	 * addVideo. A body that fails to decode, or any other operation, is ignored and 0 is returned.
	 */
	public int parseVideoSDM(SDProtocol.SDMHeader inHeader, byte[] btPkt)
	{
		int nRes = 0;
		if(inHeader.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS )
		{
			SDProtocol.SDMHeader header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, inHeader.getNType(), 
					inHeader.getNOptType(), inHeader.getNError());
			nRes = tcpSessThread.sendSDM(header, null);
		}
		else{
			SDProtocol.SDMVideo video = null;
			try {
				video = SDProtocol.SDMVideo.parseFrom(btPkt);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
			
			SDProtocol.SDMHeader.OptType operateType = inHeader.getNOptType();
			if(operateType == SDProtocol.SDMHeader.OptType.SDM_ADD && video != null){
				nRes = addVideo(inHeader, video);
			}
		}
		return nRes;
	}
	/**
	 * Upload state machine driven by header param1: 0 begins, 1 appends a data chunk, 2 ends. It
	 * always returns 0; the outcome reaches the peer in the reply sent by the end phase.
	 */
	protected int addVideo(SDProtocol.SDMHeader inHeader, SDProtocol.SDMVideo inVideo){
		int nRes = 0;
		long	nIsBegin = inHeader.getNParam1();
		long	lSizeOfFile = inHeader.getNParam2();
		switch((int)nIsBegin)
		{
			case 0:	//begin
			{
				strVideoPathName = null;
				String dstFilePathString = dstFilePath(inVideo);
				// The target name is the last component of the video title, placed in the folder
				// chosen by dstFilePath.
				String dstFilePathNameString = dstFilePathString + "/" + new File(inVideo.getVideoTitle()).getName();
				// A param2 of 1 stays 1 only when no file exists at the sender's path or that file
				// has the announced size. Example: param2 is 1, the file there is 500 bytes, and
				// the message says 800, so param2 drops to 0 and a fresh name is chosen.
				if(lSizeOfFile == 1)
				{
				    File tmpFile = new File(inVideo.getVideoPath());
				    if(tmpFile.exists())
				    {
				        long tmpFileLen = tmpFile.length();
				        if(tmpFileLen != inVideo.getVideoFileSize())
				        {
				            lSizeOfFile = 0;
				        }
				    }
				}
				// A value of 0 yields a name that does not exist yet (clip.mp4 becomes clip_1.mp4
				// if taken); any other value uses the name as is.
				if(lSizeOfFile == 0)
				{
				    strVideoPathName = dstFilePathName(dstFilePathNameString);
				}
				else
				{
				    strVideoPathName = dstFilePathNameString;
				}
				// Closes a stream left open by an earlier upload that never got its end message.
				if(fos != null)
					try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
				fos = null;
				File file = new File(strVideoPathName);
				// When the name already exists no stream is opened, so the data chunks that follow
				// are not written.
				if(!file.exists())
				{
					try {
						fos = new FileOutputStream(strVideoPathName);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case 1:	//middle
			{
				if(fos != null)
					try {
						// Writes only getVideoDataLen bytes of the chunk.
						fos.write(inVideo.getVideoData().toByteArray(), 0, inVideo.getVideoDataLen());
					} catch (IOException e) {
						e.printStackTrace();
						// the partial file goes; the end reports the error
						try { fos.close(); } catch (IOException e1) { e1.printStackTrace(); }
						fos = null;
						new File(strVideoPathName).delete();
					}
				break;
			}
			case 2:	//end
			{
				SDProtocol.SDMHeader header = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, inHeader.getNType(), 
						inHeader.getNOptType(), FileTransferHandler.receiveResult(fos, strVideoPathName), 0, 0);
				tcpSessThread.sendSDM(header, null);
				
				if(fos != null)
					try {
						fos.close();
						Log.v(tag, "ok");
						// Broadcasts a scan request so the new file appears in the media library;
						// this is skipped when there is no main context.
						Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						File file = new File(strVideoPathName);
						Uri contentUri = Uri.fromFile(file);
						scanFileIntent.setData(contentUri);
						if(SDConstant.mainContext != null)
						{
							SDConstant.mainContext.sendBroadcast(scanFileIntent);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					break;
			}
		}
		
		return nRes;
	}
	/**
	 * Keeps the sender's folder when the path has a parent that exists on this device and
	 * isInsideStorage accepts the path; otherwise falls back to SDConstant.videoPath(). Example:
	 * "/sdcard/Movies/a.mp4" stays in "/sdcard/Movies" if that folder exists.
	 */
	protected String dstFilePath(SDProtocol.SDMVideo video) {
		String srcFilePathName = video.getVideoPath();
		File file = new File(srcFilePathName);	
		String srcFilePathString = file.getParent() + "/";
		File srcFolder = new File(srcFilePathString);
		boolean bIsExist = srcFolder.exists();
		
		// With a null parent, srcFolder would be "null/", so that case is forced to the fallback.
		if(file.getParent() == null || !AppGlobals.isInsideStorage(srcFilePathName))
		{
			bIsExist = false;
		}
		Log.v(tag, "src folder: " + srcFolder.getAbsolutePath());
		if(bIsExist)
			return file.getParent();
		else
			return SDConstant.videoPath();
	}
	/**
	 * Appends _1, _2 and so on before the extension until it finds a free name, and returns the
	 * input unchanged if it does not exist. "clip.mp4" becomes "clip_1.mp4", "notes" with no
	 * extension becomes "notes_1", and ".hidden" becomes "_1.hidden" because its dot is at index
	 * 0.
	 */
	protected String dstFilePathName(String srcPathNameString) {	
		
		File file = new File(srcPathNameString);	
		String fileName = file.getName();
		String extString = "";
		// The directory part, with its trailing separator, is found by cutting the file name off
		// the end.
		String pathString = srcPathNameString.substring(0, srcPathNameString.length() - fileName.length());
		
		int pos = fileName.lastIndexOf(".");
		if(pos >= 0) {
			extString = fileName.substring(pos, fileName.length());
			fileName = fileName.substring(0, pos);
		}
		
		StringBuffer sBuffer = null;
		int i = 1;
		while(file.exists()) {
			sBuffer = new StringBuffer(pathString + fileName + "_" + i + extString);
			file = new File(sBuffer.toString());
			i++;
		}
		return file.getPath();
		
	}
}
