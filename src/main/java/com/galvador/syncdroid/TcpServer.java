/*
 * Runs a TCP server thread that accepts connections on a fixed port and gives each one its own
 * TcpSession thread, which reads framed requests and answers them. Each frame is a 5-byte
 * SDMHeaderTag giving the header length, then a protobuf SDMHeader, then nDataLen bytes of body,
 * and sendMessage writes replies in the same layout. A session routes each request by message type
 * to a data handler that is created on first use and stored on the server, so every session shares
 * it; resetSession rebinds it before each call. The sessions list is used by the accept loop, by
 * shutdown and by each session's cleanup, so every access locks on it. The AppGlobals flags for
 * cancellation and connection state are shared by all sessions. Callers construct the server,
 * start it, and call shutdown to stop accepting and close every open session.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMHeaderTag;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.data.AppSyncHandler;
import com.galvador.syncdroid.data.AudioSyncHandler;
import com.galvador.syncdroid.data.BookmarkSyncer;
import com.galvador.syncdroid.data.CallLogSync;
import com.galvador.syncdroid.data.ContactManager;
import com.galvador.syncdroid.data.DocumentHandler;
import com.galvador.syncdroid.data.MediaTransferHandler;
import com.galvador.syncdroid.data.MessageFactory;
import com.galvador.syncdroid.data.PhoneInfoCollector;
import com.galvador.syncdroid.data.PhotoSync;
import com.galvador.syncdroid.data.ResolverSession;
import com.galvador.syncdroid.data.SmsHandler;
import com.galvador.syncdroid.data.VideoTransferHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The accept loop runs on this thread, while each accepted connection runs on its own TcpSession
 * thread; the handler fields below are read and written from those session threads.
 */
public class TcpServer extends Thread {
	public String tag = TcpServer.class.getSimpleName();
	private ServerSocket serverSocket;
	/**
	 * The session that last completed the connection setup in the status branch. When that session
	 * ends, its cleanup clears the global connected flag and notifies the UI. All sessions share
	 * this field, so a later setup replaces an earlier one.
	 */
	TcpSession monitorSession = null;
	/**
	 * Each handler stays null until the first request of its type arrives; that one instance then
	 * serves every later request from any session, rebound to the current session with
	 * resetSession before each use.
	 */
	private SmsHandler smsHandler = null;
	private ContactManager contactHandler = null;
	private VideoTransferHandler videoHandler = null;
	private AudioSyncHandler audioHandler = null;
	private CallLogSync callLogHandler = null;
	private BookmarkSyncer bookmarkHandler = null;
	/**
	 * Two PhotoSync instances: photoMediaHandler is built with the media-store flag true for
	 * SD_TYPE_PHOTO and otherMediaHandler with it false for SD_TYPE_OTHER_FILE. Keeping them apart
	 * means the per-file fields read for progress reports always come from the instance that
	 * handled that type.
	 */
	private PhotoSync otherMediaHandler = null;
	private PhotoSync photoMediaHandler = null;
	private PhoneInfoCollector fileHandler = null;
	private AppSyncHandler appHandler = null;
	private DocumentHandler documentHandler = null;

    /**
     * The listening port comes from a shared constant, so the server and whatever connects to it
     * use the same value.
     */
    private int port = explorer.core.file.util.FileUtils.SERVER_PORT;
	/**
	 * Open sessions. The accept loop adds, shutdown clears and each session removes itself, all
	 * from different threads, so every access synchronizes on this list.
	 */
	private ArrayList<TcpSession> sessions = new ArrayList<TcpSession>();

    /**
     * Set by shutdown or by a failed bind. It is volatile so the accept loop on this thread sees a
     * change made by the thread that calls shutdown.
     */
    volatile Boolean stopped = false;
    /**
     * Passed to every handler constructor; the server does not query it itself.
     */
    public ContentResolver contentResolver;
    /**
     * Supplies the transfer listener that each session fetches once when it is created.
     */
    public TransferService transferService;

    /**
     * Only stores the dependencies; the socket is not created or bound until start() runs run() on
     * the new thread.
     */
    public TcpServer(ContentResolver cr, TransferService service){
        contentResolver = cr;
        transferService = service;
    }

	@Override
	public void run() {
		// This Thread was built without a Runnable, so the inherited run does nothing here.
		super.run();
        Socket accept = null;
        try {
			// The socket is created unbound so that setReuseAddress can take effect, because that
			// option must be set before bind. It lets the port be bound again while earlier
			// connections on it are still closing.
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			e.printStackTrace();
            AppGlobals.logException(e, "create tcpserv");
            stopped = true;
		}
		AppGlobals.writeLog("tcp server running... " + !stopped);
		while (!stopped) {
			try {
				// Blocks until a client connects. Shutdown closes serverSocket, which makes this
				// call throw; the loop test then sees stopped and exits.
				accept = serverSocket.accept();
				AppGlobals.writeLog("accept new connection " + accept.toString());
                // Keep-alive lets a dead peer be detected, and TCP_NODELAY sends the small tag and
                // header writes without Nagle buffering delay.
                accept.setKeepAlive(true);
                accept.setTcpNoDelay(true);
                synchronized (sessions) {
                    // The TcpSession constructor starts the session thread at once. The stopped
                    // test is made inside the lock so that a connection accepted while shutdown is
                    // running is closed instead of being added to a list that shutdown has already
                    // cleared.
                    TcpSession session = new TcpSession(accept);
                    if (stopped) {
                        session.close();
                    } else {
                        sessions.add(session);
                    }
                }
			} catch (IOException e1) {
				e1.printStackTrace();
                AppGlobals.logException(e1, "servsock accept err. ");
			}
		}
		// Reached once stopped is set or the bind failed; the global connected flag is cleared
		// whether or not any session completed the connection setup.
		try {
			serverSocket.close();
			AppGlobals.writeLog("tcpserver exit.");
			AppGlobals.tcpSocketConnected = false;
			AppGlobals.writeLog("updata ui g_bTcpSocketConnected:" + AppGlobals.tcpSocketConnected);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * May be called from any thread. Setting stopped first makes the accept loop discard any
     * connection it accepts from now on. Closing each session's socket unblocks that session's
     * read so its thread runs its own cleanup, and closing serverSocket unblocks accept.
     */
    public void shutdown(){
        stopped = true;
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++){
                sessions.get(i).close();
            }
            // Sessions that remove themselves later find the list empty; ArrayList.remove of a
            // missing element only returns false. Their removal also waits here until this lock is
            // released.
            sessions.clear();
        }
		try {
            serverSocket.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serves one connection on its own thread: run reads frames until the socket closes, a read
	 * fails or a frame is rejected. Handlers are given the session itself through their
	 * constructor and through resetSession.
	 */
	public class TcpSession extends Thread {
		public Socket socket;
		/**
		 * Set by close(); it stops both the readFully loop and the run loop.
		 */
		public Boolean closed = false;
        private TransferService.TransferListener listener;
        public TcpSession(Socket s){
            socket = s;
            // Fetched once and may be null; every listener call below checks for that. It is
            // assigned before start() so the new thread already sees it.
            listener = transferService.getTransferListener();
            // The thread runs as soon as the session exists, before the accept loop adds it to the
            // sessions list.
            this.start();
        }

        // Reads until the buffer is full; returns -1 if the stream ended or failed.
        public int readFully(byte[] buffer) {
            // n counts the bytes still missing, so each read writes at offset length minus n. For
            // a 5-byte buffer, a read of 3 leaves n at 2 and the next read starts at offset 3; a
            // read of 2 then leaves n at 0 and the method returns 0. An empty buffer skips the
            // loop and returns 0.
            int n = buffer.length;
            int read = 0;

            // If close() sets closed while reading, the loop stops and the method returns 0 with
            // the buffer only partly filled.
            while (!closed && (n > 0)) {
                try {
                    read = socket.getInputStream().read(buffer, buffer.length - n, n);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppGlobals.writeLog("ReadStream " + e);
                    AppGlobals.tcpSocketConnected = false;
                    AppGlobals.writeLog("update ui Connected:" + false);
                    read = -1;
                    break;
                }
                if (read == -1) {
                    break;
                }
                n = n - read;
            }
            // Only a -1 from the last read decides the result; every other way out of the loop
            // returns 0.
            if (read == -1){
                return -1;
            }else{
                return 0;
            }
        }

        /**
         * Closing the socket makes a blocked read in run throw, which ends that session's thread;
         * closed also stops the readFully loop.
         */
        public void close(){
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads one tag and header with the same framing as run but leaves any body unread.
         * Returns null when the header bytes cannot be read or either parse throws, and sets the
         * global cancel flag when the header carries CANCEL.
         */
        public SDMHeader receiveHeader() {
            byte[] bufTag = new byte[5];
            if (readFully(bufTag) == -1) {
                AppGlobals.writeLog("read recv headertag failed in receiveSDMHeader.");
            }
            SDMHeader header = null;
            try {
                // The 5 tag bytes decode to the length of the header that follows, which sizes the
                // next buffer.
                SDMHeaderTag tag = SDMHeaderTag.parseFrom(bufTag);
                byte[] bufHeader = new byte[tag.getHeadLen()];
                int ret = readFully(bufHeader);
                if (ret >= 0) {
                    header = SDMHeader.parseFrom(bufHeader);
                    if (header.getNError() == ErrType.CANCEL) {
                        AppGlobals.transferCancelled = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppGlobals.logException(e, "in receiveSDMHeader");
            }
            return header;
        }

        /**
         * Writes one frame: a tag holding the header's serialized size, the header bytes, then the
         * body if given, and flushes so the whole frame leaves at once. Returns 0 on success and
         * -1 if the socket was never connected or a write throws.
         */
        public int sendMessage(SDMHeader header, byte[] body) {

            try {
                if (!socket.isConnected()) {
                    AppGlobals.writeLog("sock not connection.");
                    return -1;
                }
                // The receive path reads exactly 5 tag bytes, so frames stay aligned only while
                // the serialized tag has that length.
                SDMHeaderTag tag = SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build();
                socket.getOutputStream().write(tag.toByteArray());
                socket.getOutputStream().write(header.toByteArray());

                // A null body sends a header-only frame. The reader in run uses the header's
                // nDataLen, not the frame, to decide how many body bytes follow, so the body
                // length and nDataLen must agree.
                if (body != null) {
                    socket.getOutputStream().write(body);
                }

                socket.getOutputStream().flush();
                if (AppGlobals.verboseLog)
                    AppGlobals.writeLog("send: "+ header.getNParam1() + " opt: " + header.getNOptType() + " err type: " + header.getNError());
                return 0;

            } catch (IOException e) {
                e.printStackTrace();
                AppGlobals.logException(e, null);
            }
            return -1;
        }



		/**
		 * True only while the socket exists, has been connected and has not been closed.
		 */
		public boolean isSocketConnected() {
			if (socket == null) {
				AppGlobals.writeLog(this + " sockConnected() false, return");
				return false;
			}
			return (socket.isConnected() && !socket.isClosed());
		}
		@Override
		public void run() {
			super.run();

            InputStream is = null;
            OutputStream os = null;

            try {
                is = socket.getInputStream();
                os = socket.getOutputStream();
				while (!closed) {
					try {
						// This test also catches a socket closed by a status close request handled
						// in the previous pass, reporting it as ERROR_SOCKET_CLOSED.
						if (!socket.isConnected() || socket.isClosed()) {
                            if (listener != null)
                                listener.onError(TransferService.TransferError.ERROR_SOCKET_CLOSED);
							break;
						}

                        // The tag is always read as 5 bytes; its decoded headLen then sizes the
                        // header buffer.
                        byte[] bufTag = new byte[5];
                        if (readFully(bufTag) == -1) {
                            AppGlobals.writeLog("read recv headertag failed, break.");
                            if (listener != null)
                                listener.onError(TransferService.TransferError.ERROR_READ_HEADER);
                            break;
                        }
                        SDMHeaderTag tag = SDMHeaderTag.parseFrom(bufTag);
						byte[] bufHeader = new byte[tag.getHeadLen()];
						int ret = readFully(bufHeader);
						if (ret == -1) {
							if (listener != null)
								listener.onError(TransferService.TransferError.ERROR_READ_HEADER);
							break;
						}
						SDMHeader recvHead = SDMHeader.parseFrom(bufHeader);

                        // A CANCEL on any incoming header sets the shared flag that handlers and
                        // the completion replies below check. It is cleared only after a CANCEL
                        // reply has been sent.
                        if (recvHead.getNError() == ErrType.CANCEL){
                            AppGlobals.transferCancelled = true;
                        }

						// nDataLen is a long. A negative value, one too large for an array index,
						// or a failed allocation ends the session, because the body cannot be read
						// into memory.
						if (recvHead.getNDataLen() < 0 || recvHead.getNDataLen() > Integer.MAX_VALUE)
							break;
						byte[] data;
						try {
							data = new byte[(int) recvHead.getNDataLen()];
						} catch (OutOfMemoryError e) {
							break;
						}
						// A zero-length body needs no read and leaves data as an empty array.
						if (recvHead.getNDataLen() > 0) {
							ret = readFully(data);
							if (ret == -1) {
                                AppGlobals.writeLog("read data -1. will break.");
								AppGlobals.writeLog("header: type:" + recvHead.getNType() +
                                        " opt:" + recvHead.getNOptType() + " dataLen: " + recvHead.getNDataLen());
								if (listener != null)
									listener.onError(TransferService.TransferError.ERROR_READ_DATA);
								break;
							}
						}
						// Saved for the progress pass that runs after the handler has processed
						// the frame.
						SDMHeader.MsgType msgType = recvHead.getNType();
						// Only requests are acted on. Frames with any other flag are still read in
						// full and then dropped, which keeps the stream aligned for the next
						// frame.
						if (recvHead.getNFlag() == MsgFlag.Req) {
                            SDMHeader.OptType optType = recvHead.getNOptType();
                            SDMHeader header = null;
							// This first listener pass runs before any handler sees the frame, so
							// start events for a frame are reported before the handler's work on
							// it.
							if (listener != null) {
								if (optType == SDMHeader.OptType.SDM_ADD) {
                                    switch (recvHead.getNType()){
                                        case SD_TYPE_STATUS:
                                            switch (recvHead.getNError()){
                                                case SUCCESS:
                                                    // For status adds with SUCCESS, param1 0 marks the
                                                    // start of an add batch and 2 its end; other values
                                                    // report nothing.
                                                    if (recvHead.getNParam1() == 0){ // add start
                                                        listener.onAddStart();
                                                    }else if (recvHead.getNParam1() == 2){ //add end.
                                                        listener.onAddEnd();
                                                    }
                                                break;
                                                case ALL_SUCCESS:
                                                    // ALL_SUCCESS carries the finished data type as its
                                                    // enum number in param1; param2 and param3 go to the
                                                    // listener unchanged.
                                                    SDMHeader.MsgType transType = SDMHeader.MsgType.valueOf((int)recvHead.getNParam1());
                                                    listener.onAllSuccess(transType, recvHead.getNParam2(), recvHead.getNParam3());
                                                break;
                                            }
                                            break;
                                        case SD_TYPE_CALLLOG:
                                        case SD_TYPE_CONTACT:
                                        case SD_TYPE_SMS:
                                        case SD_TYPE_BOOKMARK:
                                            // Record types report an item start with empty title
                                            // and path and a size of 1 when param1 is 0; the
                                            // matching progress and end events are sent after the
                                            // handler has run.
                                            if (recvHead.getNParam1() == 0){ // 是起始
                                                listener.onItemStart(recvHead.getNType(), "", "", 1);
                                            }
                                            break;
                                        // Media and app types report nothing here; their start is
                                        // reported after the handler has run, when its fields
                                        // describe the current file.
                                        case SD_TYPE_PHOTO:
                                        case SD_TYPE_APP:
                                        case SD_TYPE_VIDEO:
                                        case SD_TYPE_AUDIO:
                                            break;
                                        default:
                                    }
								}
                            }
                            // Most data types follow one pattern: create the shared handler on
                            // first use, bind it to this session, then branch on the operation.
                            // SDM_GET streams the full list, SDM_GET_COUNT replies with a count in
                            // the header's last parameter, and other operations go to the
                            // handler's general method, with an error reply only when that returns
                            // a negative value.
                            switch (recvHead.getNType()) {
                                case SD_TYPE_BOOKMARK:
                                    if (bookmarkHandler == null)
                                        bookmarkHandler = new BookmarkSyncer(contentResolver, this);
                                    bookmarkHandler.resetSession(this);
                                    // A negative result replies CANT_ACCESS. Zero means the
                                    // listing finished, and the reply is CANCEL or ALL_SUCCESS
                                    // depending on the shared flag. A positive result sends no
                                    // final reply from here.
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret1 = bookmarkHandler.processBookmarks(recvHead, false);
                                        if (ret1 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        } else if (ret1 == 0) {
                                            // Clearing the flag after the CANCEL reply lets the
                                            // next transfer run normally; the flag is shared by
                                            // all sessions.
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else {
                                               header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                               sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    } else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        // The count reply carries the bookmark total as the
                                        // header's last parameter and no body.
                                        int bookmarkCount = bookmarkHandler.countBookmarks();
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, bookmarkCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else {
                                        // Any other bookmark operation passes the header and body
                                        // to handleMessage; a negative result replies CANT_ACCESS
                                        // with sequence values 0.
                                        int ret1 = bookmarkHandler.handleMessage(recvHead, data);
                                        if (ret1 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        break;
                                    }
                                // File info has no operation branches: every request of this type
                                // goes to sendPhoneInfo, and a negative result replies
                                // UNKNOWN_ERROR.
                                case SD_TYPE_FILE_INFO:
                                    if (fileHandler == null)
                                        fileHandler = new PhoneInfoCollector(contentResolver, this);
                                    fileHandler.resetSession(this);
                                    int ret1 = fileHandler.sendPhoneInfo(recvHead);
                                    if (ret1 < 0) {
                                        header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                        sendMessage(header, null);
                                    }
                                    break;
                                // Call logs use the same GET, GET_COUNT and fallback shape as
                                // bookmarks, with CANT_ACCESS for failures.
                                case SD_TYPE_CALLLOG:
                                    if (callLogHandler == null)
                                        callLogHandler = new CallLogSync(contentResolver, this);
                                    callLogHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret2 = callLogHandler.queryCallLogs(recvHead, false);
                                        if (ret2 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        } else if (ret2 == 0) {
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        int callLogCount = callLogHandler.countCallLogs();
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, callLogCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else {
                                        int ret3 = callLogHandler.handleRequest(recvHead, data);
                                        if (ret3 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        break;
                                    }
                                // Contacts use the same GET, GET_COUNT and fallback shape, with
                                // CANT_ACCESS for failures.
                                case SD_TYPE_CONTACT:
                                    if (contactHandler == null)
                                        contactHandler = new ContactManager(contentResolver, this);
                                    contactHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret4 = contactHandler.queryContacts(recvHead, false);
                                        if (ret4 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        } else if (ret4 == 0) {
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    } else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        int contactCount = contactHandler.countContacts();
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, contactCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else {
                                        int ret5 = contactHandler.processRequest(recvHead, data);
                                        if (ret5 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        break;
                                    }
                                // SMS uses the same shape, with an SMS-specific count reply and a
                                // clean-up step after a finished listing.
                                case SD_TYPE_SMS:
                                    if (smsHandler == null)
                                        smsHandler = new SmsHandler(contentResolver, this);
                                    smsHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret6 = smsHandler.queryMessages(recvHead, false);
                                        if (ret6 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        } else if (ret6 == 0) {
                                            if (AppGlobals.transferCancelled) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else {
                                                // Type and operation are written as constants here;
                                                // they match the request, because this branch is
                                                // only reached for an SMS GET.
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_SMS, OptType.SDM_GET, ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                                // del bkp files
                                                String tmpDir = Environment.getExternalStorageDirectory() + "/" + AppGlobals.appFolderName + "/mms_tmp/";
                                                File f = new File(tmpDir);
                                                File[] files = f.listFiles();
                                                if (files != null) {
                                                    for (File file : files) {
                                                        if (!file.isDirectory()) {
                                                            if (file.getName().endsWith("bkp"))
                                                                file.delete();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    } else if (recvHead.getNOptType()==OptType.SDM_GET_COUNT){
                                        // The SMS count reply carries two values, the message
                                        // count and the chat count, in the header's last two
                                        // parameters.
                                        int smsCount = smsHandler.getSmsCount();
                                        int chatCount = smsHandler.getChatCount();
                                        AppGlobals.writeLog("getChatCount：" + chatCount);
                                        header = MessageFactory.buildHeader(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, smsCount, chatCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else{
                                        int ret10 = smsHandler.handleOperation(recvHead, data);
                                        if (ret10 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        break;
                                    }
                                // App requests use the same shape but reply UNKNOWN_ERROR rather
                                // than CANT_ACCESS on failure, and add FIND and GET_ONE
                                // operations.
                                case SD_TYPE_APP:
                                    if (appHandler == null)
                                        appHandler = new AppSyncHandler(contentResolver, this);
                                    appHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret7 = appHandler.enumerateApps(recvHead, false); //获取列表
                                        if (ret7 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        } else if (ret7 == 0) {
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        // The app count is computed from the request header and
                                        // returned as the header's last parameter.
                                        int contactCount = appHandler.countApps(recvHead);
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, contactCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_FIND) {
                                        // SDM_FIND reads an SDMApp from the body and passes its
                                        // package name to findApp; no reply is sent from here.
                                        SDMApp app = null;
                                        try {
                                            app = SDMApp.parseFrom(data);
                                        } catch (InvalidProtocolBufferException e1) {
                                            e1.printStackTrace();
                                        }
                                        appHandler.findApp(app.getAppPackageName());
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_ONE) {
                                        // SDM_GET_ONE hands the request and body to
                                        // sendGeneralFile, with no reply from here.
                                        appHandler.sendGeneralFile(recvHead, data);
                                        break;
                                    }
                                    else {
                                        int ret5 = appHandler.handleRequest(recvHead, data);
                                        if (ret5 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        break;
                                    }
                                // Documents use the same GET, GET_COUNT and fallback shape as
                                // bookmarks, with CANT_ACCESS for failures.
                                case SD_TYPE_DOCUMENT:
                                    if (documentHandler == null)
                                        documentHandler = new DocumentHandler(contentResolver, this);
                                    documentHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret10 = documentHandler.sendDocumentList(recvHead, false); //获取列表
                                        if (ret10 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        } else if (ret10 == 0) {
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            } else {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    } else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        int docCount = documentHandler.getDocumentCount();
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, docCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else {
                                        int ret5 = documentHandler.handleOperation(recvHead, data);
                                        if (ret5 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANT_ACCESS, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        break;
                                    }
                                // Photos and other files share this branch; the message type picks
                                // the PhotoSync instance and the media-store flag passed to it.
                                case SD_TYPE_PHOTO:
                                case SD_TYPE_OTHER_FILE:
                                    ResolverSession mediaHandler = null;
                                    boolean isMediaStore = recvHead.getNType() == SDMHeader.MsgType.SD_TYPE_PHOTO;
                                    if (isMediaStore) {
                                        if (photoMediaHandler == null)
                                            photoMediaHandler = new PhotoSync(contentResolver, this, isMediaStore);
                                        mediaHandler = photoMediaHandler;
                                    }else{
                                        if (otherMediaHandler == null)
                                            otherMediaHandler = new PhotoSync(contentResolver, this, isMediaStore);
                                        mediaHandler = otherMediaHandler;
                                    }
                                    // mediaHandler is declared as ResolverSession, so the calls
                                    // below cast it back to PhotoSync.
                                    mediaHandler.resetSession(this);
                                    // Unlike the other types, GET replies here echo the request's
                                    // param1 and param2, and the completion replies also echo its
                                    // sequence number.
                                    if (recvHead.getNOptType() == SDMHeader.OptType.SDM_GET) {
                                        int ret4 = ((PhotoSync)mediaHandler).startScan(recvHead, isMediaStore, false);
                                        if (ret4 < 0) {
                                            header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                    recvHead.getNType(), recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0, recvHead.getNParam1(), recvHead.getNParam2());
                                            sendMessage(header, null);
                                        } else if (ret4 == 0) {
                                            if (AppGlobals.transferCancelled) {
                                                header = MessageFactory.buildHeaderWithParams(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL, recvHead.getNSeqNo(), 0, recvHead.getNParam1(), recvHead.getNParam2());
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else{
                                                header = MessageFactory.buildHeaderWithParams(MsgFlag.Res, recvHead.getNType(), OptType.SDM_GET, ErrType.ALL_SUCCESS, recvHead.getNSeqNo(), 0, recvHead.getNParam1(), recvHead.getNParam2());
                                                sendMessage(header, null);
                                            }
                                        }
                                    } else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        // The count for this type comes from scanPhotos with the
                                        // same media-store flag that selected the instance.
                                        int audioCount = ((PhotoSync)mediaHandler).scanPhotos(isMediaStore);
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, audioCount);
                                        sendMessage(header, null);
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_ONE) {
                                        ((PhotoSync)mediaHandler).sendGeneralFile(recvHead, data);
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_DELETE_FOLDER) {
                                        ((PhotoSync)mediaHandler).handleDelete(recvHead, data);
                                    }else if (recvHead.getNOptType() == OptType.SDM_SCAN_MEDIA_FILE) {
                                        // SDM_SCAN_MEDIA_FILE reads a file path from the body and
                                        // passes it to scanMediaFile only when the path field is
                                        // present; a parse failure is logged and no reply is sent.
                                        SDMGeneralFile file = null;
                                        try {
                                            file = SDMGeneralFile.parseFrom(data);
                                            if (file.hasFilePathName())
                                                MediaTransferHandler.scanMediaFile(file.getFilePathName());
										} catch (Exception e2) {
											e2.printStackTrace();
                                            AppGlobals.logException(e2, null);
										}
                                    } else {
                                        // Operations not matched above go to handleMessage.
                                        // GET_ONE, DELETE_FOLDER and SCAN_MEDIA_FILE send no reply
                                        // from this method.
                                        int ret5 = ((PhotoSync)mediaHandler).handleMessage(recvHead, data);
                                        if (ret5 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        }
                                    }
                                    break;
                                // Video adds GET_ONE, CREATE_FOLDER, DELETE_FOLDER and
                                // COPY_DB_FILE to the common shape; each goes to its own handler
                                // method with no reply from here.
                                case SD_TYPE_VIDEO:
                                    if (videoHandler == null)
                                        videoHandler = new VideoTransferHandler(contentResolver, this);
                                    videoHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret4 = videoHandler.sendVideoList(recvHead, false);
                                        if (ret4 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        else if (ret4 == 0) { //完成
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else{
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        // The count reply uses the value returned by
                                        // startVideoList.
                                        int audioCount = videoHandler.startVideoList(recvHead);
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, audioCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_ONE) {
                                        videoHandler.sendGeneralFile(recvHead, data);
                                    }else if (recvHead.getNOptType() == OptType.SDM_CREATE_FOLDER) {
                                        videoHandler.handleCreateFile(recvHead, data);
                                    } else if (recvHead.getNOptType() == OptType.SDM_DELETE_FOLDER) {
                                        videoHandler.handleDelete(recvHead, data);
                                    } else if (recvHead.getNOptType() == OptType.SDM_COPY_DB_FILE) {
                                        videoHandler.sendDatabaseFile(recvHead);
                                    }else{
                                        // A failed general video operation is logged with the full
                                        // header before the UNKNOWN_ERROR reply.
                                        int ret5 = videoHandler.handleMessage(recvHead, data);
                                        if (ret5 < 0) {
                                            AppGlobals.writeLog("operate failed. type: "
                                                    + recvHead.getNType() + ". " + recvHead.toString());
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        }
                                    }
                                    break;
                                // Audio follows the video shape with GET_ONE and DELETE_FOLDER as
                                // extra operations, replying UNKNOWN_ERROR on failure.
                                case SD_TYPE_AUDIO:
                                    if (audioHandler == null)
                                        audioHandler = new AudioSyncHandler(contentResolver, this);
                                    audioHandler.resetSession(this);
                                    if (optType == SDMHeader.OptType.SDM_GET){
                                        int ret4 = audioHandler.sendAudios(recvHead, false);
                                        if (ret4 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(),
                                                    recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        }
                                        else if (ret4 == 0) { //完成
                                            if (AppGlobals.transferCancelled == true) {
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.CANCEL);
                                                sendMessage(header, null);
                                                AppGlobals.transferCancelled = false;
                                            }else{
                                                header = MessageFactory.buildHeaderBasic(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.ALL_SUCCESS);
                                                sendMessage(header, null);
                                            }
                                        }
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_COUNT) {
                                        // The count reply uses the value returned by
                                        // sendAllAudioInfo.
                                        int audioCount = audioHandler.sendAllAudioInfo(recvHead);
                                        header = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
                                                recvHead.getNType(), recvHead.getNOptType(), ErrType.SUCCESS, 0, 0, 0, audioCount);
                                        sendMessage(header, null);
                                        break;
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_GET_ONE) {
                                        audioHandler.sendGeneralFile(recvHead, data);
                                    }
                                    else if (recvHead.getNOptType() == OptType.SDM_DELETE_FOLDER) {
                                        audioHandler.handleDelete(recvHead, data);
                                    }else{
                                        int ret5 = audioHandler.handleRequest(recvHead, data);
                                        if (ret5 < 0) {
                                            header = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, recvHead.getNType(), recvHead.getNOptType(), ErrType.UNKNOWN_ERROR, 0, 0);
                                            sendMessage(header, null);
                                        }
                                    }
                                    break;
                                // A status request with param1 0x64 closes the socket, and the
                                // next loop pass sees it closed and ends the session. Any other
                                // status request sets up the connection: the header is echoed back
                                // unchanged, the global connected flag is set, the UI handler gets
                                // message 100, and this session becomes the monitor session whose
                                // end undoes that state.
                                case SD_TYPE_STATUS:
                                    if (recvHead.getNParam1() == 0x64) {
                                        AppGlobals.writeLog("received close msg.");
                                        socket.close();
                                    }
                                    else {
                                        //建立连接
                                        sendMessage(recvHead, null);
                                        AppGlobals.tcpSocketConnected = true;
                                        if (AppGlobals.uiHandler != null) {
                                            Message msg = AppGlobals.uiHandler.obtainMessage();
                                            msg.what = 100;
                                            AppGlobals.uiHandler.sendMessage(msg);
                                        }
                                        monitorSession = this;
                                        AppGlobals.writeLog("monitor tcpSession " + this.toString());
                                    }
									break;
                                // param1 0 broadcasts actionChgToDefault and 1 broadcasts
                                // actionChgToSyncDroid; any other value, or a missing app context,
                                // sends nothing.
                                case SD_TYPE_SMS_CHG:
                                    Intent intent = null;
                                    if (recvHead.getNParam1() == 0){ // 短信客户端 chgto android
                                        intent = new Intent(SmsChgBroadcastReceiver.actionChgToDefault);
                                    }else if (recvHead.getNParam1() == 1){ //短信客户端 chgto syncDroid
                                        intent = new Intent(SmsChgBroadcastReceiver.actionChgToSyncDroid);
                                    }
                                    if (AppGlobals.appContext != null && intent != null)
                                        AppGlobals.appContext.sendBroadcast(intent);
                                    break;
                                // Unsupported types are only logged; no reply is sent and the
                                // session keeps reading.
                                default:
                                    AppGlobals.writeLog("tcpsession no supported type. " + recvHead.getNType());
                                    break;
                            }   //switch

                            // report transfer progress of add operations to the listener
                            if (listener != null && optType == OptType.SDM_ADD
                                    && recvHead.getNError() == ErrType.SUCCESS) {
                                // This second pass must come after routing: the media, app, video
                                // and audio cases read handler fields for the file just processed,
                                // and the handler for msgType was created by the routing case of
                                // that same type, so it is not null here.
                                switch (msgType) {
                                    case SD_TYPE_BOOKMARK:
                                    case SD_TYPE_SMS:
                                    case SD_TYPE_CALLLOG:
                                    case SD_TYPE_CONTACT:
                                        // Together with the start reported before routing, a
                                        // record add with param1 0 yields start, progress 1 of 1,
                                        // then end. When param2 is 5 or 6 only the start is
                                        // reported.
                                        if (recvHead.getNParam1() == 0 && recvHead.getNParam2() != 5 && recvHead.getNParam2() != 6) {
                                            listener.onItemProgress(msgType, 1, 1);
                                            listener.onItemEnd(msgType, "", "", 1);
                                        }
                                        break;
                                    case SD_TYPE_PHOTO:
                                    case SD_TYPE_OTHER_FILE:
                                        // The same type test picks photoMediaHandler or
                                        // otherMediaHandler for each field. param1 0 reports the
                                        // file start, 1 reports dataLen bytes processed out of
                                        // fileSize, and 2 reports the end.
                                        String t = ((msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO))?photoMediaHandler:otherMediaHandler).title;
                                        long s = ((msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO))?photoMediaHandler:otherMediaHandler).fileSize;
                                        String p = ((msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO))?photoMediaHandler:otherMediaHandler).dstPath;
                                        long dataLen = ((msgType.equals(SDMHeader.MsgType.SD_TYPE_PHOTO))?photoMediaHandler:otherMediaHandler).dataLen;
                                        long proccessed = dataLen;
                                        if (recvHead.getNParam1() == 0) { //start
                                            listener.onItemStart(msgType, t, p, s);
                                        } else if (recvHead.getNParam1() == 1) { //processed
                                            listener.onItemProgress(msgType, proccessed, s);
                                        } else if (recvHead.getNParam1() == 2) { //end
                                            listener.onItemEnd(msgType, t, p, s);
                                        }
                                        break;
                                    case SD_TYPE_APP:
                                        // App progress reports appDataWritten against appFileSize,
                                        // read after the handler has processed this frame; video
                                        // and audio below use their own handler fields in the same
                                        // way.
                                        String f = appHandler.appLabel;
                                        String ff = appHandler.filePath;
                                        long ss = appHandler.appFileSize;
                                        long pp = appHandler.appDataWritten;
                                        if (recvHead.getNParam1() == 0) { //start
                                            listener.onItemStart(msgType, f, ff, ss);
                                        } else if (recvHead.getNParam1() == 1) { //process
                                            listener.onItemProgress(msgType,pp, ss);
                                        } else if (recvHead.getNParam1() == 2) { //end
                                            listener.onItemEnd(msgType, f, ff, ss);
                                        }
                                        break;
                                    case SD_TYPE_VIDEO:
                                        f = videoHandler.videoTitle;
                                        ff = videoHandler.dstPath;
                                        ss = videoHandler.fileSize;
                                        pp = videoHandler.writtenBytes;
                                        if (recvHead.getNParam1() == 0) { //start
                                            listener.onItemStart(msgType, f, ff, ss);
                                        } else if (recvHead.getNParam1() == 1) { //process
                                            listener.onItemProgress(msgType,pp, ss);
                                        } else if (recvHead.getNParam1() == 2) { //end
                                            listener.onItemEnd(msgType, f, ff, ss);
                                        }
                                        break;
                                    case SD_TYPE_AUDIO:
                                        f = audioHandler.currentTitle;
                                        ff = audioHandler.targetPath;
                                        ss = audioHandler.currentFileSize;
                                        pp = audioHandler.bytesWritten;
                                        if (recvHead.getNParam1() == 0) { //start
                                            listener.onItemStart(msgType, f, ff, ss);
                                        } else if (recvHead.getNParam1() == 1) { //process
                                            listener.onItemProgress(msgType,pp, ss);
                                        } else if (recvHead.getNParam1() == 2) { //end
                                            listener.onItemEnd(msgType, f, ff, ss);
                                        }
                                        break;
                                }
                            }
						}

					} catch (IOException e) { // end of sock read;
						e.printStackTrace();
                        break;
                    } catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			} catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on every exit path, including a close from shutdown or from a
                // status close request.
                AppGlobals.writeLog("tcpSession end. " + this.toString() + " monitor tcpSession " + monitorSession);
                AppGlobals.writeLog("tcpsession end. " + this.toString());
                // Removal is locked because the accept loop and shutdown use the same list on
                // other threads; if shutdown holds the lock, this waits until it has finished.
                synchronized (sessions) {
                    sessions.remove(this);
                }

                // Only the monitor session's end clears the global connected flag and notifies the
                // UI, and only while the flag is still set.
                if (monitorSession != null && monitorSession == this) {
                    AppGlobals.writeLog("monitor tcpSession end. " + this.toString() +
                            " g_bTcpSocketConnected " + AppGlobals.tcpSocketConnected);
                    if (AppGlobals.tcpSocketConnected) {
                        AppGlobals.tcpSocketConnected = false;
                        if (AppGlobals.uiHandler != null) {
                            Message msg = AppGlobals.uiHandler.obtainMessage();
                            msg.what = 100;
                            AppGlobals.uiHandler.sendMessage(msg);
                        }
                    }
                }
                // Closing either socket stream also closes the socket, so the explicit close below
                // normally runs only when the streams were never obtained or a stream close failed
                // first.
                try {
                    if (is != null)
                        is.close();
                    if (os != null)
                        os.close();
                    if (!socket.isClosed()) {
                        AppGlobals.writeLog("close session sock. " + socket.toString());
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

		}

	}
}
