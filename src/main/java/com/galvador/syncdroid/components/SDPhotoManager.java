/*
 * Lists photos on the device, streams them over a TCP session as protocol messages, and writes
 * photos pushed back in chunks to storage. Path lists come from the media content provider or from
 * an XML file of photo records. getAllPhotos walks either each storage volume's DCIM/Camera folder
 * or the external storage root, and getPictureFiles sends or counts each qualifying picture from
 * inside a FileFilter. parsePhotoSDM routes incoming add requests to addPhoto. addPhoto runs
 * phases 0, 1 and 2, chosen by the header's third parameter; they must come in that order, because
 * phase 0 opens the stream that the later phases share through the fos and strPhotoPathName
 * fields.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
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
import com.galvador.syncdroid.StorageVolumeFinder;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SDPhotoManager {
	private static final String tag = SDPhotoManager.class.getSimpleName();
    private final String sdCardPath;
    private TcpServerThread.TcpSessThread tcpSessThread;
    /**
     * Set when a send fails; once true, every later getPictureFiles call on this instance returns
     * at once, and nothing here resets it.
     */
    private Boolean bInterrupt = false;
    /**
     * Upper-case extensions compared with the text after a file name's last dot; static, so every
     * instance shares the same list.
     */
    public static LinkedList<String> extens = new LinkedList<String>();
    /**
     * Written by getAllPhotos for other readers; the scan itself reads the instance copies
     * bScanCamera and bScanGetCount.
     */
    public static boolean bCamera = true;
    public static boolean bGetCount = false;
    /**
     * Incremented by the filter during count-only scans and reset by photoCount.
     */
    private int nPhotoCount = 0;
    private boolean bScanCamera = true;
    private boolean bScanGetCount = false;
    /**
     * Absolute paths of folders that hold a .nomedia file or whose names start with a dot; cleared
     * at the start of each getAllPhotos.
     */
    ArrayList<String> noMediaPathList = new ArrayList<String>();
    /**
     * Stream and target path of the incoming transfer, kept across the phase calls of addPhoto.
     */
    FileOutputStream fos = null;
    String strPhotoPathName = null;
    /**
     * Only the two-argument constructor sets this, and getPhotoPathListFromDatabase needs it, so
     * the instance must be built that way before listing from the database.
     */
    ContentResolver mainContentResolver = null;

    static {
		Log.v(tag,"photo manager static part init");
        extens.clear();
        extens.add("JPEG");
        extens.add("JPG");
        extens.add("PNG");
        extens.add("GIF");
        extens.add("BMP");
        extens.add("PSD");
    }

    public SDPhotoManager(TcpServerThread.TcpSessThread tcpThread)
    {
        sdCardPath = Environment.getExternalStorageDirectory().getPath();

        tcpSessThread = tcpThread;
    }
    
    public SDPhotoManager(ContentResolver mainContentResolver,TcpServerThread.TcpSessThread tcpThread)
    {
        sdCardPath = Environment.getExternalStorageDirectory().getPath();
        this.mainContentResolver = mainContentResolver;
        tcpSessThread = tcpThread;
    }
    
    /**
     * Leaves tcpSessThread null: getPictureFiles then sends nothing, while parsePhotoSDM and
     * addPhoto call it without a check.
     */
    public SDPhotoManager() {
		sdCardPath = Environment.getExternalStorageDirectory().getPath();
	}

	public String[] getPhotoPathList(boolean isCamera){
        return getPhotoPathListFromDatabase(isCamera);
    }
    
    /**
     * Builds a map from each photo's path to its md5. The tag stack holds the open elements, so
     * text is assigned by its innermost tag. For example,
     * <photo><path>/a.jpg</path><md5>x</md5></photo> gives {"/a.jpg": "x"}. A repeated path keeps
     * the later md5. A photo without a path, or a parse or read error, ends parsing and returns
     * the entries gathered so far.
     */
    public Map<String, String> getPhotoInfoListFromXml(String xmlPath){
    	Map<String, String> retval = new HashMap<String, String>();
    	// One record is reused for every photo; clear() at each photo start tag keeps values from
    	// the previous entry out.
    	LocalBackupService.FileRecord tmpinfo = new LocalBackupService.FileRecord();
    	String photoTag = "photo";
    	String pathTag = "path";
    	String md5Tag = "md5";

        Reader xmlreader = null;
        try {
        	xmlreader = new FileReader(new File(xmlPath));
        		
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(xmlreader);
            int eventType = parser.getEventType();
            Stack<String> tagStack = new Stack<String>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {
                	LogUtil.getGlobalHandle().v(tag, " Start document");
                } else if(eventType == XmlPullParser.START_TAG) {
                	String tname = parser.getName();
                	LogUtil.getGlobalHandle().v(tag, "startTag "+tname);
                	tagStack.push(tname);
                	if(tname.equals(photoTag)) {
                		tmpinfo.clear();
                	}
                } else if(eventType == XmlPullParser.END_TAG) {
                	String tname = parser.getName();
                	LogUtil.getGlobalHandle().v(tag, "endTag "+tname);
					if(tname.equals(photoTag)) {
						Assert.assertNotNull(tmpinfo.path);
						retval.put(tmpinfo.path,tmpinfo.md5);
                	}
                	tagStack.pop();
                } else if(eventType == XmlPullParser.TEXT) {
                	String curtag = tagStack.peek();
                	String text = parser.getText().trim();
                	LogUtil.getGlobalHandle().v(tag, "text: "+ text);
					// Whitespace between elements trims to empty and is skipped, so indentation
					// never overwrites a path or md5.
					if (text.length() > 0) {
						if (curtag.equals(pathTag)) {
							tmpinfo.path = text;
						} else if (curtag.equals(md5Tag)) {
							tmpinfo.md5 = text;
						}
					}
                }
                eventType = parser.next();
            }
            if(xmlreader != null)
            	xmlreader.close(); 
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AssertionFailedError e) {
            e.printStackTrace();
        } finally {
            closeQuietly(xmlreader);
        }
        
		return retval;    	
    }

    /**
     * Key order follows the HashMap, not the order in the file.
     */
    public String[] getPhotoPathListFromXml(String xmlPath) {
		Map<String, String> map = getPhotoInfoListFromXml(xmlPath);
		String[] tmp = new String[map.size()];
		return map.keySet().toArray(tmp);
	}
    
    /**
     * Keeps rows whose file is over 1024 bytes, whose extension is in extens, and whose camera
     * membership (a prefix match on cameraPath) equals isCamera. Returns an empty array when
     * storage is not mounted or the query gives no cursor.
     */
    public String[] getPhotoPathListFromDatabase(boolean isCamera){
	    Vector<String> vNameList = new Vector<String>();
    	if(SDConstant.SDCardIsMounted()){
    		Cursor cur = mainContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
			if(cur != null) {
				while(cur.moveToNext()) {
					String photoPathName = cur.getString(cur.getColumnIndex("_data"));
					File file = new File(photoPathName);
					if(file.length() > 1024) {
						// Upper-cases the text after the last dot; for "/x/IMG.jpg" this is "JPG".
						// With no dot, lastIndexOf gives -1 and the whole path is compared.
						// Locale.ENGLISH keeps the case mapping independent of the device locale.
						String ext = photoPathName.substring(photoPathName.lastIndexOf('.') + 1).toUpperCase(Locale.ENGLISH);
	                    if(extens.contains(ext))
	                    {
	                    	boolean isInCamera = photoPathName.startsWith(SDConstant.cameraPath());
	                        // Skips a row when its camera membership differs from the request:
	                        // camera requests keep only camera paths, and other requests keep only
	                        // the rest.
	                        if(isCamera && !isInCamera
	                        		|| !isCamera && isInCamera)
	                            continue;
	                        else 
	                        	vNameList.add(photoPathName);
	                    }
					}
				}
				if(!cur.isClosed())
					cur.close();
			}

    	}
    	String []temp = new String[vNameList.size()];
    	return vNameList.toArray(temp);
    }
    
    
    /**
     * Runs the walk in count-only mode, so nothing is read or sent, and returns how many pictures
     * passed the filters.
     */
    public int photoCount(boolean bCamera )
    {
        nPhotoCount = 0;
        getAllPhotos(bCamera, true);
        return nPhotoCount;
    }

    /**
     * Returns 0 when storage is not mounted. Otherwise the result comes from getPictureFiles,
     * which gives 1 only when the walk was already interrupted on entry. In camera mode the loop
     * therefore stops at the first volume whose scan starts after an interruption.
     */
    public int getAllPhotos(boolean bCamera, boolean bGetCount)
    {
        int nRes = 0;
    	if(SDConstant.SDCardIsMounted()) {
    		noMediaPathList.clear();
        	SDPhotoManager.bCamera = bCamera;
        	SDPhotoManager.bGetCount = bGetCount;
        	this.bScanCamera = bCamera;
        	this.bScanGetCount = bGetCount;
        	if(bCamera)
        	{
        		Iterator<Map.Entry<String, File>> it = StorageVolumeFinder.getStorageVolumes(SDConstant.mainContext).entrySet().iterator();
        		while(it.hasNext()){
        			Map.Entry<String, File> pairs = (Map.Entry<String, File>)it.next();
        			Log.v("SDConstant",pairs.getKey() +" : "+ pairs.getValue());
        			
        			// Each volume root's string form plus "/DCIM/Camera"; volumes without that
        			// folder are skipped.
        			String strCameraPath = pairs.getValue()+"/DCIM/Camera";
        			File file = new File(strCameraPath);
                    if(file.exists())
                    {
                        nRes = getPictureFiles(file);
                        if(nRes != 0)
                            break;
                    }
        	     }
        	}
        	else
        	{
        		File file = new File(sdCardPath);
        		nRes = getPictureFiles(file);
        	}
        }
        return nRes;
    }
    
    /**
     * Matches by substring, not prefix: a recorded "/sdcard/a" also matches "/sdcard/ab/x.jpg".
     */
    public Boolean isNoMediaPath(String strPath){
    	Boolean bRet = false;
    	for(int i = 0;i < noMediaPathList.size();i++){
    		if(strPath.contains(noMediaPathList.get(i)))
    		{
    			bRet = true;
    			break;
    		}	
    	}
    	return bRet;
    }

    /**
     * Does all its work as side effects of accept: subfolders recurse from inside the filter, and
     * the array returned by listFiles is discarded. Returns 1 if interrupted on entry, otherwise
     * 0.
     */
    private int getPictureFiles(File file)
    {
        int nRes;
        if(bInterrupt)
            return 1;

        // Walks the tree recursively; each matching picture is sent from inside the filter
        file.listFiles(new FileFilter() {
		
            @Override
            public boolean accept(File f) {
                String strFileName = f.getName();
                // The first dot only decides whether the name has an extension at all; the
                // extension is taken after the last dot.
                int nPos = strFileName.indexOf('.');
                String strFileAbPath = f.getAbsolutePath();
                Boolean bPathScan = isNoMediaPath(strFileAbPath);
                // Anything under a recorded no-media folder is passed over without reading.
                if(bPathScan)
                	return true;
                
                if(f.isDirectory())
                {
                	// The folder is recorded before recursing, so isNoMediaPath excludes its own
                	// contents.
                	File noMediaPath = new File(strFileAbPath+"/.nomedia");
                	if(noMediaPath.exists())
                		noMediaPathList.add(strFileAbPath);
                	if(strFileName.startsWith("."))
                		noMediaPathList.add(strFileAbPath);
                	getPictureFiles(f);
                }
                else if(nPos != -1)
                {
                    String ext = strFileName.substring(strFileName.lastIndexOf('.') + 1).toUpperCase();
                    if(extens.contains(ext))
                    {
                    	// Files of 1024 bytes or less are ignored, the same threshold as the
                    	// database listing.
                    	if(f.length() <= 1024){
                    		return true;
                    	}
                		// A whole-storage scan leaves out pictures whose path contains the camera
                		// folder.
                		if(!bScanCamera && strFileAbPath.contains(SDConstant.cameraPath())){
                			return true;
                		}
                        // Count mode stops here, before the file is opened.
                        if(bScanGetCount) {
                            nPhotoCount++;
                            return true;
                        }
                        FileInputStream cameraInputStream = null;
						try {
                            cameraInputStream = new FileInputStream(strFileAbPath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return true;
                        }
                        
                        byte []data = null;
                          // Get the size of the file
                          int length = 0;
                          int n = 0;
							try {
								// available() is taken as the file size, and the whole picture is
								// held in memory before sending.
								length = cameraInputStream.available();
								data = new byte[length];
								if (length > Integer.MAX_VALUE) {
                                    throw new IOException("file is too large: " + strFileAbPath);
                                }
							} catch (IOException e1) {
								e1.printStackTrace();
								closeQuietly(cameraInputStream);
								return true;
							}
                          
                          try {
                        	  int numRead;
                        	  // Reads until the buffer is full or read returns -1 at end of file.
                        	  while (n < length && (numRead = cameraInputStream.read(data, n, length-n)) >=0) {
                        		    // Read the file within the buffer
                        		    n += numRead;
                        		}
                        	  cameraInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
							closeQuietly(cameraInputStream);
						}
                        
                        String strPath = f.getAbsolutePath();
                        ByteString bytes = ByteString.copyFrom(data);
                        Log.v(tag,"size: " + bytes.size());
                        SDProtocol.SDMPhoto photo = SDMHelper.NewSDMPhoto(bScanCamera, strFileName, strPath, bytes);

                        // The fourth header parameter is 1 for camera scans and 0 otherwise.
                        long lParam2 = 0;
                        if(bScanCamera)
                            lParam2 = 1;
                        SDProtocol.SDMHeader sdmHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO, SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.SUCCESS, 0L, photo.getSerializedSize(), 0L, lParam2);
                        Log.v(tag,"serialized size: " + photo.getSerializedSize());
                        // A send result of -1 sets bInterrupt, so every later getPictureFiles call
                        // returns at once and the recursion unwinds.
                        if(tcpSessThread != null && tcpSessThread.sendSDM(sdmHeader, photo.toByteArray()) == -1) {
                            bInterrupt = true;
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        nRes = 0;

        return nRes;
    }
    
    /**
     * An ALL_SUCCESS header acts as an end-of-batch signal: it is echoed with its type, option,
     * error and second parameter and no body, and sendSDM's result is returned. Any other header's
     * body is parsed as an SDMPhoto; only SDM_ADD acts on it, and a parse failure returns 0.
     */
    public int parsePhotoSDM(SDProtocol.SDMHeader header, byte[] bytes) {
		int nRes = 0;
        if(header.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS) {
            SDProtocol.SDMHeader sdmHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), header.getNError(), 0L, 0L, 0L, header.getNParam2());
            nRes = tcpSessThread.sendSDM(sdmHeader, null);
        } else {
        	try {
				SDProtocol.SDMPhoto photo = SDProtocol.SDMPhoto.parseFrom(bytes);
	            switch (header.getNOptType()) {
	                case SDM_DELETE:
	                    break;
	                case SDM_ADD:
	                    nRes = addPhoto(header, photo);
	                    break;
	                default:
	                    break;
	            }
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
        }
		return nRes;
	}
    
    
    
    /**
     * The third parameter selects the phase: 0 opens the target, 1 appends a chunk, 2 replies and
     * closes. A first parameter of 0 picks an unused file name; any other value keeps the computed
     * name. Always returns 0.
     */
    protected int addPhoto(SDProtocol.SDMHeader header, SDProtocol.SDMPhoto photo) {
        long nParam1 = header.getNParam1();
        header.getNParam2();
        long nParam3 = header.getNParam3();
        switch ((int) nParam3) {
            case 0:
                strPhotoPathName = null;

                String dstFilePath = dstFilePath(photo);
                // Only the last segment of the title is used, so folder parts in the title never
                // change the target folder.
                String dstFilePathName = dstFilePath + "/" + new File(photo.getPhotoTitle()).getName();
                if (nParam1 == 1) {
                    File file = new File(photo.getPhotoPath());
                    if (file.exists()) {
                        long lSize = file.length();
                        if (lSize != photo.getPhotoFileSize()) {
                        }
                    }
                }

                // For example, with nParam1 0 and the target a.jpg already present, the name
                // becomes a_1.jpg.
                if (nParam1 == 0) {
                    strPhotoPathName = dstFilePathName( dstFilePathName);
                } else {
                    strPhotoPathName = dstFilePathName;
                }
                // A stream left open by an unfinished earlier transfer is closed before a new one
                // starts.
                closeQuietly(fos);
                fos = null;
                // If the target already exists, fos stays null: later chunks are dropped and phase
                // 2 reports on a null stream.
                if(!(new File(strPhotoPathName)).exists()) {
                    try {
                         fos = new FileOutputStream(strPhotoPathName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                if (fos != null) {
                    try {
                        // Chunks are appended in arrival order, taking getPhotoDataLen bytes from
                        // each.
                        fos.write(photo.getPhotoData().toByteArray(), 0, photo.getPhotoDataLen());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // the partial file goes; the end reports the error
                        closeQuietly(fos);
                        fos = null;
                        new File(strPhotoPathName).delete();
                    }
                }
                break;
            case 2:
                // The reply's error field comes from FileTransferHandler.receiveResult for the
                // current stream and path, and is sent before the stream is closed.
                SDProtocol.SDMHeader sdmHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), FileTransferHandler.receiveResult(fos, strPhotoPathName), 0L, 0L, 0L, header.getNParam2());
                tcpSessThread.sendSDM(sdmHeader, null);
                if (fos != null) {
                    try {
                        fos.close();
                        Log.v(tag,"ok");
                        
                        // The media scanner broadcast lets the media provider, and so
                        // getPhotoPathListFromDatabase, see the new file.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(strPhotoPathName));
                        mediaScanIntent.setData(contentUri);
                        if(SDConstant.mainContext != null)
                        	SDConstant.mainContext.sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Keeps the source folder when it exists on this device and AppGlobals.isInsideStorage accepts
     * the source path. Otherwise it falls back to the camera or pictures folder according to the
     * photo's camera flag.
     */
    protected String dstFilePath(SDProtocol.SDMPhoto photo) {
        String strSrcFilePathName = photo.getPhotoPath();
        File file = new File(strSrcFilePathName);
        String strSrcFilePath = file.getParent() + "/";
        File fileFolder = new File(strSrcFilePath);
        boolean bRes = fileFolder.exists();
        // When getParent is null, the folder tested above was "null/", so the result is forced to
        // the fallback.
        if(file.getParent() == null || !AppGlobals.isInsideStorage(strSrcFilePathName))
            bRes = false;
		Log.v(tag,"src folder: " + fileFolder.getAbsolutePath());
		return bRes ? file.getParent() : photo.getBCamera() ? SDConstant.cameraPath() : SDConstant.picturePath();
    }
    
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path unchanged if no file exists there. Otherwise it inserts _1, _2 and so on
     * before the extension until a free name appears: "/p/a.jpg" tries "/p/a_1.jpg", then
     * "/p/a_2.jpg". A name without a dot gets "/p/a_1".
     */
    protected String dstFilePathName(String strFilePathName) {
        File file = new File(strFilePathName);
        int i = 1;
        String strFileName = file.getName();
        int nPoi = 0;
        String strExt = "";
        // The directory prefix, keeping its trailing separator, so the rebuilt name joins without
        // adding one.
        String strPath = strFilePathName.substring(0, strFilePathName.length()-strFileName.length());
        nPoi = strFileName.lastIndexOf(".");
        if(nPoi >= 0) {
            strExt = strFileName.substring(nPoi, strFileName.length());
            strFileName = strFileName.substring(0, nPoi);
        }
        while(file.exists()){
			StringBuffer sb = new StringBuffer();
			sb.append(strPath).append(strFileName);
			sb.append("_").append(i).append(strExt);
			file = new File(sb.toString());
			i++;
		}
        return file.getPath();
    }
  }
