/*
 * Runs a TCP server on Android that accepts client connections on a fixed port and serves each one
 * on its own session thread. A session reads a fixed-size protobuf header, then a body whose
 * length the header gives, and dispatches requests by message type to manager objects built on the
 * shared ContentResolver and handed the session itself. Replies are written straight to the
 * socket's output stream. The constructor binds the socket and starts the accept loop, and kill
 * stops everything. The session list is shared between the accept thread and kill, so both touch
 * it only while holding its lock.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.util.Log;

import com.galvador.syncdroid.components.SDAudioManager;
import com.galvador.syncdroid.components.SDBookmarkManager;
import com.galvador.syncdroid.components.SDCallLogManager;
import com.galvador.syncdroid.components.SDContactsManager;
import com.galvador.syncdroid.components.SDMHelper;
import com.galvador.syncdroid.components.SDPhoneInfo;
import com.galvador.syncdroid.components.SDPhotoManager;
import com.galvador.syncdroid.components.SDSmsManager;
import com.galvador.syncdroid.components.SDVideoManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class TcpServerThread extends Thread
{
	/**
	 * The port comes from a shared constant, so this server and whatever connects to it must use
	 * the same value.
	 */
	private int SERVER_PORT = explorer.core.file.util.FileUtils.SERVER_PORT;
	/**
	 * Holds every session started by the accept loop. Dead sessions are pruned on each new accept,
	 * and all access is synchronized on the list itself.
	 */
	private ArrayList<TcpSessThread> tcpSessList;
	/**
	 * Created and bound in the constructor. If binding throws, start is skipped and the accept
	 * loop never runs.
	 */
	ServerSocket serverSock;
	public ContentResolver contentResolver;
	public String tag;
	/**
	 * Volatile because kill writes it from another thread while the accept loop reads it on each
	 * pass.
	 */
	volatile Boolean bExit = false;
	
/**
 * Fields are assigned before start() so the new thread sees a ready list, resolver and tag.
 * setReuseAddress must be set before bind for it to take effect.
 */
public TcpServerThread(ContentResolver cr){
	super();
	tag = TcpServerThread.class.getSimpleName();
	tcpSessList = new ArrayList<TcpServerThread.TcpSessThread>();
	contentResolver = cr;
	try {
		
		serverSock = new ServerSocket();
		serverSock.setReuseAddress(true);
		serverSock.bind(new InetSocketAddress(SERVER_PORT));
		start();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
}

/**
 * The flag is set first so the loop in run stops after closing the server socket makes accept
 * throw. Sessions are killed while holding the list lock, so the accept loop cannot add one
 * halfway through this pass.
 */
public void kill(){
	bExit = true;
	synchronized(tcpSessList){
		for(int i = 0; i < tcpSessList.size(); i++){
			TcpSessThread tcpSess = tcpSessList.get(i);
			tcpSess.kill();
		}
	}
	try {
		Log.v(tag, "closing server socket");
		// Closing the socket makes a blocked accept throw. run catches that, sees bExit, and
		// leaves the loop.
		serverSock.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
}
	
/**
 * An inner class, so it uses the outer contentResolver and tag. Each connection gets its own set
 * of manager objects, so no manager state is shared between clients.
 */
public class TcpSessThread extends Thread
{
	public Socket sock;
	private SDSmsManager smsMgr;
	private SDContactsManager contactMgr = null;
	private SDVideoManager videoMgr = null;
	private SDAudioManager audioMgr = null;
	private SDCallLogManager callLogMgr = null;
	private SDBookmarkManager bookmarkManager = null;
	private SDPhotoManager photoMgr = null;
	private SDPhotoManager dcimPhotoMgr = null;
	private SDPhoneInfo phoneInfo = null; 
	/**
	 * Set only by kill. run checks it once per message, so closing the socket is what actually
	 * interrupts a read that is blocked.
	 */
	public Boolean bExit = false;
	/**
	 * Two separate photo managers are built so the DCIM and non-DCIM requests, chosen by nParam2
	 * in run, each keep their own state. start() comes last so run sees every manager already
	 * constructed.
	 */
	public TcpSessThread(Socket sock){
		smsMgr =  new SDSmsManager(contentResolver);
		this.sock = sock;
		contactMgr = new SDContactsManager(contentResolver, this);
		videoMgr = new SDVideoManager(contentResolver, this);
		audioMgr = new SDAudioManager(contentResolver, this);
		callLogMgr = new SDCallLogManager(contentResolver, this);
		bookmarkManager = new SDBookmarkManager(contentResolver, this);
		photoMgr = new SDPhotoManager(this);
		dcimPhotoMgr = new SDPhotoManager(this);
		phoneInfo = new SDPhoneInfo(this);
		start();
	}
	/**
	 * Closing the socket makes a blocked read in ReadStream throw. ReadStream then returns -1 and
	 * the run loop breaks.
	 */
	public void kill(){
		bExit = true;
		try {
			sock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Fills the whole buffer from the socket; returns -1 if the stream ends or fails first.
	private int ReadStream(byte[] buffer){
		int nResult = -1;
		int nNumRead = 0;
		int nLeft = buffer.length;
		while(nLeft > 0){
			try {
				
				// Each read writes at offset buffer.length - nLeft. For a 58-byte buffer, a first
				// read of 20 bytes leaves nLeft 38, so the next read fills offsets 20 through 57.
				// An empty buffer skips the loop and returns 0.
				nNumRead = sock.getInputStream().read(buffer, buffer.length - nLeft, nLeft);
				if(nNumRead == -1){
					break;
				}
				else{
					nLeft -= nNumRead;
				}
		 	} catch (IOException e) {
				e.printStackTrace();
		 		Log.v(tag, "sock read exception");
				nNumRead = -1;
				break;
			}
		}
		// nNumRead is -1 only after end of stream or an exception. A short final read still leaves
		// nNumRead positive, because the loop only exits once nLeft reaches 0.
		if(nNumRead != -1)
			nResult = 0;
		return nResult;
	}
	
	/**
	 * Returns 0 once the header, and the body if there is one, have been written. It returns -1 if
	 * isConnected is false or a write throws. A null body sends the header alone, as the
	 * ALL_SUCCESS terminator in SendSms does.
	 */
	public int sendSDM(SDProtocol.SDMHeader sdmHeader, byte[] bytesData){
		int nResult = -1;
		try {
			if(this.sock.isConnected()){
				sock.getOutputStream().write(sdmHeader.toByteArray());
				if(bytesData != null)
					sock.getOutputStream().write(bytesData);
				else
					Log.v(tag, "msg body is null");
				nResult = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nResult;
	}
	
	/**
	 * Streams every entry of mgr.sdmSmsArray as a header followed by the serialized SMS, then ends
	 * with an ALL_SUCCESS header so the peer knows the list is complete. Returns -1 if a write
	 * fails before the terminator is sent, and 0 otherwise.
	 */
	private int SendSms(SDSmsManager mgr){
		int nResult = 0;
		int nCount = mgr.sdmSmsArray.size();
		Log.v(tag, "send Sms: "+nCount);
		for(int i = 0; i < nCount; i++){
			SDProtocol.SDMSMS sdmSms = mgr.sdmSmsArray.get(i);
			// The SMS's own serialized size is put into the header, so the peer can frame the body
			// bytes that follow it.
			int nHeaderLen = sdmSms.getSerializedSize();
			Log.v(tag, "sms serialized Size:"+sdmSms.getSerializedSize());
			SDProtocol.SDMHeader sdmHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
					SDProtocol.SDMHeader.MsgType.SD_TYPE_SMS, SDProtocol.SDMHeader.OptType.SDM_GET,
					SDProtocol.SDMHeader.ErrType.SUCCESS, 0, nHeaderLen);
			Log.v(tag, "header len:"+sdmHeader.getSerializedSize());
			try {
				sock.getOutputStream().write(sdmHeader.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			try {
				sock.getOutputStream().write(sdmSms.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		SDProtocol.SDMHeader sdmHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
				SDProtocol.SDMHeader.MsgType.SD_TYPE_SMS, SDProtocol.SDMHeader.OptType.SDM_GET,
				SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
		sendSDM(sdmHeader, null);

		return nResult;
	}
	@Override
	public void run() {	
		super.run();
		Log.i(tag,"TcpSessThread run()");
		InputStream is = null;
		OutputStream os = null;
		try {
			is = sock.getInputStream();
			os = sock.getOutputStream();
			
			while(!bExit){
				if(sock.isConnected() == false)
					break;
				// Headers are read as a fixed 58-byte block, so both peers must produce headers
				// that serialize to exactly this size for framing to stay aligned.
				byte[] headerBuf = new byte[58];
				if(ReadStream(headerBuf) == -1)
					break;
				// A malformed header makes parseFrom throw an IOException subtype. The outer catch
				// handles it and the session ends.
				SDProtocol.SDMHeader sdmHeader = SDProtocol.SDMHeader.parseFrom(headerBuf);
				Log.v(tag, "sdmHeader type: " + sdmHeader.getNType() + " dataLen: " + sdmHeader.getNDataLen());
				long nDataLen = sdmHeader.getNDataLen();
				// The length is checked before the int cast. A value such as 3,000,000,000 would
				// otherwise wrap to a negative array size.
				if(nDataLen < 0 || nDataLen > Integer.MAX_VALUE)
					break;
				byte[] bytesData;
				try {
					// An allocation failure ends this session instead of crashing the process.
					bytesData = new byte[(int)nDataLen];
				} catch (OutOfMemoryError e) {
					Log.v(tag, "can't allocate msg body");
					break;
				}
				// When the length is zero, bytesData stays an empty array and no body read is
				// attempted.
				if(sdmHeader.getNDataLen() > 0)
				{
					if(ReadStream(bytesData) == -1){
						break;
					}
				}
				// Headers whose flag is not Req are skipped, but their body has already been read,
				// so the next header still starts at the right byte.
				if(sdmHeader.getNFlag() == SDProtocol.SDMHeader.MsgFlag.Req){
					switch(sdmHeader.getNType()){
					case SD_TYPE_STATUS:
					{
						// Status messages are only logged. No reply is sent.
						SDProtocol.SDMStatus sdmStatus = SDProtocol.SDMStatus.parseFrom(bytesData);
						Log.v(tag, "read: " + new String(sdmStatus.getStrStatus().getBytes("UTF-8"), "UTF-8"));
						Log.v(tag, "read: " + sdmStatus.getStrStatus());
						break;
					}
					case SD_TYPE_SMS:
					{
						
						//only query
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							// SendSms reads smsMgr.sdmSmsArray right after this call. A negative
							// result is answered with a single CANT_ACCESS header.
							int nRes = smsMgr.getSms(false);
							if(nRes >= 0)
								SendSms(smsMgr);
							else{
								Log.v(tag, "can't get sms");
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_SMS, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							int nCount = smsMgr.smsCount();
							// The count travels in the last argument of the header. No body
							// follows.
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, 0, (long)nCount);
							os.write(sdmHeader_back.toByteArray());
						}
						else{
							// A request already marked ALL_SUCCESS is echoed back unchanged. This
							// break leaves the switch, not the read loop, so the body is not
							// parsed.
							if(sdmHeader.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS){
								SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), sdmHeader.getNError());
								os.write(sdmHeader_back.toByteArray());
								break;
							}
							
							// Any other SMS operation applies the parsed body through the manager.
							// It always gets exactly one reply, CANT_ACCESS or SUCCESS.
							SDProtocol.SDMSMS sdmSms = SDProtocol.SDMSMS.parseFrom(bytesData);
							if(smsMgr.ParseSms(sdmHeader, sdmSms) < 0){
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							} else {
								SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS, 0, 0);
								os.write(sdmHeader_back.toByteArray());
							}
						}
						
						break;
					}
					case SD_TYPE_CONTACT:
					{
						//only query
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							// A negative result gets CANT_ACCESS and zero gets the ALL_SUCCESS
							// terminator. Any positive result sends nothing from here.
							int nRes = contactMgr.getAllContacts(false);
							if(nRes < 0){
								Log.v(tag, "can't get contact");
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_CONTACT, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}else if(nRes == 0){
								Log.v(tag, "send all finished msg");
								SDProtocol.SDMHeader sdmHeaderAllFinished = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_CONTACT, SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
								os.write(sdmHeaderAllFinished.toByteArray());
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							int nCount = contactMgr.contactCount();
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, 0, (long)nCount);
							os.write(sdmHeader_back.toByteArray());
						}
						else{
							// For contacts, only a failure is answered here. A successful
							// operation sends no header from this loop.
							if(contactMgr.parseSDMContact(sdmHeader, bytesData) < 0){
								Log.v(tag, "operate failed. type: " + sdmHeader.getNOptType());
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						break;
					}
					case SD_TYPE_CALLLOG:
					{
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							// Same result handling as contacts: negative gets CANT_ACCESS, zero
							// gets ALL_SUCCESS, and positive gets no reply here.
							int nRes = callLogMgr.getAllCallLogs(false);
							if(nRes < 0){
								Log.v(tag, "can't get calllog");
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_CALLLOG, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}else if(nRes == 0){
								SDProtocol.SDMHeader sdmHeaderAllFinished = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_CALLLOG, SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
								os.write(sdmHeaderAllFinished.toByteArray());
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							int nCount = callLogMgr.calllogCount();
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, 0, (long)nCount);
							os.write(sdmHeader_back.toByteArray());
						}
						else{
							// Only a failed call-log operation gets a reply from this loop.
							if(callLogMgr.parseSDMCallLog(sdmHeader, bytesData) < 0){
								Log.v(tag, "operate failed. type: " + sdmHeader.getNOptType());
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						break;
					}
					case SD_TYPE_AUDIO:
					{
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							// Negative gets CANT_ACCESS and zero gets the ALL_SUCCESS terminator.
							// Other results send nothing.
							int nRes = audioMgr.getAllAudios(false);
							if(nRes < 0){
								Log.v(tag, "can't get audio");
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}else if(nRes == 0){
								SDProtocol.SDMHeader sdmHeaderAllFinished = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO, SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
								os.write(sdmHeaderAllFinished.toByteArray());
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							// Audio counts come from databaseAudioCount and are returned in the
							// last header argument, like the other types.
							int nAudioCount = audioMgr.databaseAudioCount();
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, 0, (long)nAudioCount);
							os.write(sdmHeader_back.toByteArray());
						}
						else{
							// Only a failed audio operation gets a reply from here.
							if(audioMgr.parseAudioSDM(sdmHeader, bytesData) < 0){
								Log.v(tag, "operate failed. type: " + sdmHeader.getNOptType());
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						break;
					}
					case SD_TYPE_VIDEO:
					{
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							// A negative result gets CANT_ACCESS and zero gets the terminator.
							// Other values are only logged.
							int nRes = videoMgr.getAllVideo(false);
							Log.v(tag, "get all video finished. "+nRes);
							if(nRes < 0){
								Log.v(tag, "can't get video");
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}else if(nRes == 0){
								Log.v(tag, "send all finished msg");
								SDProtocol.SDMHeader sdmHeaderAllFinished = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO, SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
								os.write(sdmHeaderAllFinished.toByteArray());
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							int nCount = videoMgr.videoCount();
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, 0, (long)nCount);
							os.write(sdmHeader_back.toByteArray());
						}
						else {
							// Only a failed video operation gets a reply from this loop.
							if(videoMgr.parseVideoSDM(sdmHeader, bytesData) < 0){
								Log.v(tag, "operate failed. type: " + sdmHeader.getNOptType());
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						break;
					}
					case SD_TYPE_BOOKMARK:
					{
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							// Bookmarks follow the same negative / zero handling as the other list
							// types, without logging.
							int nRes = bookmarkManager.getAllBookmarks(false);
							if(nRes < 0){
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_BOOKMARK, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}else if(nRes == 0){
								SDProtocol.SDMHeader sdmHeaderAllFinished = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_BOOKMARK, SDProtocol.SDMHeader.OptType.SDM_GET, SDProtocol.SDMHeader.ErrType.ALL_SUCCESS);
								os.write(sdmHeaderAllFinished.toByteArray());
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							int nCount = bookmarkManager.bookmarkCount();
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, 0, (long)nCount);
							os.write(sdmHeader_back.toByteArray());
						}
						else{						
							// Only a failed bookmark operation gets a reply from here.
							if(bookmarkManager.parseSDMBookmark(sdmHeader, bytesData) < 0){
								Log.v(tag, "operate failed. type: " + sdmHeader.getNOptType());
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						break;
					}
					case SD_TYPE_PHOTO:
					{
						// Only nParam2 equal to 1 selects the DCIM manager. Any other value, for
						// example 0 or 2, uses the general photo manager.
						boolean bDCIM = false;
						if(sdmHeader.getNParam2() == 1)
							bDCIM = true;
						if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET){
							int nRes = -1;
							if(bDCIM)
								nRes = dcimPhotoMgr.getAllPhotos(bDCIM, false);
							else
								nRes = photoMgr.getAllPhotos(bDCIM, false);
							if(nRes < 0){
								Log.v(tag, "can't get photos");
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO, sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0, sdmHeader.getNParam1(), sdmHeader.getNParam2());
								os.write(errSDMHeader.toByteArray());
							}else if(nRes == 0){
								SDProtocol.SDMHeader sdmHeaderAllFinished = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO, SDProtocol.SDMHeader.OptType.SDM_GET, 
										SDProtocol.SDMHeader.ErrType.ALL_SUCCESS, sdmHeader.getNSeqNo(), 0, sdmHeader.getNParam1(), sdmHeader.getNParam2());
								os.write(sdmHeaderAllFinished.toByteArray());
							}
							else if(nRes == 1){
								Log.v(tag, "sock interrupt");
							}
						}
						else if(sdmHeader.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_COUNT){
							int nCount = -1;
							if(bDCIM)
								nCount = dcimPhotoMgr.photoCount(bDCIM);
							else
								nCount = photoMgr.photoCount(bDCIM);
							// Unlike the other types, the photo count goes into the param1
							// position with nParam2 echoed, rather than into the last argument.
							SDProtocol.SDMHeader sdmHeader_back = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.SUCCESS,
									0, 0, (long)nCount, sdmHeader.getNParam2());
							os.write(sdmHeader_back.toByteArray());
						}
						else {
							int nRes = -1;
							// Writes go to the same manager instance the GET path used for this
							// nParam2 value.
							if(!bDCIM)
								nRes = photoMgr.parsePhotoSDM(sdmHeader, bytesData);
							else
								nRes = dcimPhotoMgr.parsePhotoSDM(sdmHeader, bytesData);
							if(nRes < 0){
								Log.v(tag, "operate failed. type: " + sdmHeader.getNOptType());
								SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
										sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.CANT_ACCESS, 0, 0);
								os.write(errSDMHeader.toByteArray());
							}
						}
						break;
					}
					case SD_TYPE_PHONEINFO:
					{
						// getPhoneInfo is given the request header. Only a negative result is
						// answered from here, with UNKNOWN_ERROR.
						int nRes = phoneInfo.getPhoneInfo(sdmHeader);
						if(nRes < 0){
							SDProtocol.SDMHeader errSDMHeader = SDMHelper.NewSDMheader(SDProtocol.SDMHeader.MsgFlag.Res, 
									sdmHeader.getNType(), sdmHeader.getNOptType(), SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR, 0, 0);
							os.write(errSDMHeader.toByteArray());
						}
						break;
					}
					// Unknown types are ignored. Their body has already been consumed, so the
					// stream stays aligned.
					default:
						break;
					}
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			// The streams are closed before the socket. Each close has its own try, so a failure
			// in one does not skip the next.
			Log.i(tag,"TcpSessionThread exit");
			try {
				if(is != null)
					is.close();
				if(os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	
	}
	/**
	 * Accepts connections until bExit is set. A failed accept is logged and the loop tries again.
	 */
	@Override
	public void run(){
		super.run();
		Log.v(tag, "tcp server running...");
		while(!bExit){
			Socket sock;
			try {
				sock  = serverSock.accept();
				// The session thread starts inside its constructor, so it may already be running
				// before it is added to the list.
				TcpSessThread sess = new TcpSessThread(sock);
				synchronized(tcpSessList){
					// The list is walked from the end so that a removal does not shift entries not
					// yet checked. With three entries, removing index 2 leaves indices 0 and 1
					// unchanged.
					for(int i = tcpSessList.size() - 1; i >= 0; i--){
						if(!tcpSessList.get(i).isAlive())
							tcpSessList.remove(i);
					}
					tcpSessList.add(sess);
					// Covers a kill that runs between accept returning and this block taking the
					// lock, so a session added late is still stopped.
					if(bExit)
						sess.kill();
				}
				Log.v(tag, "accepted on connection");
			} catch (IOException e) {
				// After kill closes the socket, accept lands here and the while test then sees
				// bExit.
				e.printStackTrace();
				Log.v(tag, e.getLocalizedMessage());
			}
		}
		try {
			// Closing again after kill has no further effect on a ServerSocket that is already
			// closed.
			serverSock.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
