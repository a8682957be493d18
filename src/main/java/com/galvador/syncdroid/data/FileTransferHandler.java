/*
 * Serves file requests arriving on a TCP session: deleting a folder's files, streaming a requested
 * file, answering with a database path, and streaming a file through messages built by subclasses.
 * A transfer sends a start message (header param1 0), then data chunks of up to 102400 bytes
 * (param1 1), then an end message (param1 2). The client's reply headers steer it: a SUCCESS reply
 * to the start skips the data, and a CANCEL reply during data sets the shared
 * AppGlobals.transferCancelled flag, which stops the read loop. sendGeneralFile clears that flag
 * after its final result header, while sendFileByPath leaves it set and reports the cancel through
 * its return code.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader.ErrType;

import android.content.ContentResolver;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.database.DatabasePaths;
import com.galvador.syncdroid.file.FileDeleter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class for file transfer handlers in the message processing layer.
 * Provides common methods for sending files back to the client and managing file deletions.
 */
public abstract class FileTransferHandler extends ResolverSession {

    /**
     * Passes the resolver and session to ResolverSession. Every method here null-checks the
     * inherited session field at most points and, when it is null, builds messages without sending
     * them.
     */
    public FileTransferHandler(ContentResolver cr, TcpSession session) {
        super(cr, session);
    }

    /**
     * Processes a "delete" request: removes the files of the target folder,
     * runs the type's processFile on each, then removes the folder and sends the result.
     *
     * @param hdr Protocol header
     * @param data serialized payload (SDMGeneralFile with path to delete)
     * @return always 0
     */
    public final int handleDelete(SDProtocol.SDMHeader hdr, byte[] data) {

        // Starts true, so an empty folder still reaches the folder delete and reports success.
        // Each file's processFile result overwrites it.
        boolean res = true;

        try {

            SDProtocol.SDMGeneralFile generalFile = SDProtocol.SDMGeneralFile.parseFrom(data);
            String szPath = generalFile.getFilePathName();

            AppGlobals.writeLog("del.. " + szPath);

            File fpath = new File(szPath);
            // listFiles returns null when the path is not a readable directory. The loop then
            // throws NullPointerException, which the generic catch turns into an UNKNOWN_ERROR
            // reply.
            File tf[] = fpath.listFiles();

            // delete the files in the folder, sub folders are skipped
            for (int i = 0, tlen = tf.length; i < tlen; i++) {
                // Only regular files are removed and subfolders are left, so a folder that holds a
                // subfolder is still there after the final delete.
                if (tf[i].exists() && !tf[i].isDirectory()) {

                    FileDeleter.deleteFile(tf[i].getAbsolutePath());

                    // The header's message type picks which handler's processFile follows each
                    // deletion: audio, the photo/picture/other-file group, or video for any other
                    // type. Every handler is built with a null resolver and a null session.
                    if (hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO) {
                        AudioSyncHandler audioSync = new AudioSyncHandler(null, null);
                        res = audioSync.processFile(tf[i].getAbsolutePath());
                    } else if (hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO
                            || hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_PICTURE || hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_OTHER_FILE) {
                        // The third argument is true only for SD_TYPE_PHOTO, which separates it
                        // from pictures and other files within the same handler type.
                        PhotoSync photoSync = new PhotoSync(null, null, (hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO));
                        res = photoSync.processFile(tf[i].getAbsolutePath());
                    } else {

                        VideoTransferHandler videoSync = new VideoTransferHandler(null, null);
                        res = videoSync.processFile(tf[i].getAbsolutePath());

                    }

                    // The first processFile failure stops the loop, leaving later files untouched
                    // and the folder in place. The file whose processing failed has already been
                    // deleted by then.
                    if (!res) {
                        break;
                    }
                }
            }

            // File.delete removes only an empty directory, and its result does not change res. The
            // reply therefore reflects the file handling, not whether the folder itself was
            // removed.
            if (res)
                fpath.delete();
        } catch (InvalidProtocolBufferException e1) {
            // Both failure kinds only clear res and log. The reply below is still sent.
            res = false;
            e1.printStackTrace();
            AppGlobals.logException(e1, null);
        } catch (Exception e2) {
            res = false;
            e2.printStackTrace();
            AppGlobals.logException(e2, null);
        }

        // Send delete result back to client
        AppGlobals.writeLog("del res " + res);

        // The reply carries no payload (data length 0). It is ALL_SUCCESS only when every
        // processed file succeeded and no exception occurred.
        SDProtocol.SDMHeader responseHdr = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                hdr.getNType(),
                hdr.getNOptType(),
                res ? SDProtocol.SDMHeader.ErrType.ALL_SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR,
                0, 0, 0, 0, 0);

        if (session != null) {
            int sendRes = session.sendMessage(responseHdr, null);
            if (sendRes < 0) {
                String strlog = "send msg failed." + responseHdr.getNType();
            }
        }

        // The return value does not depend on the outcome; the client learns the result only from
        // the reply header.
        return 0;
    }

    /**
     * Sends the general file named in the request to the client in chunks,
     * followed by an end message and a final result header.
     *
     * @param hdr Protocol header
     * @param data serialized payload (SDMGeneralFile with path to send)
     * @return 0 when done, -1 if the payload cannot be parsed
     */
    public final int sendGeneralFile(SDProtocol.SDMHeader hdr, byte[] data) {
        // On a malformed payload nothing is sent to the client, unlike the later exits, which all
        // end with a result header.
        SDMGeneralFile generalFile;

        try {
            generalFile = SDMGeneralFile.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            AppGlobals.logException(e, null);
            return -1;
        }

        String szPath = generalFile.getFilePathName();
        // bret tracks send and read failures. It stays true when the path does not exist, so in
        // that case only the final result header is sent, and it reports ALL_SUCCESS unless a
        // cancel is pending.
        boolean bret = true;

        if (new File(szPath).exists()) {
            FileInputStream fstream;
            long fileSize;

            try {
                fstream = new FileInputStream(szPath);
                // The size is read once here and repeated as the total size in every chunk
                // message.
                fileSize = new File(szPath).length();
            } catch (Exception e) {
                e.printStackTrace();
                AppGlobals.logException(e, szPath);

                // Opening failed, so the final result goes out at once: CANCEL if a cancel was
                // already pending, otherwise UNKNOWN_ERROR. The flag is then reset so the next
                // transfer starts clear.
                SDProtocol.SDMHeader resultHdr = MessageFactory.buildHeaderBasic(SDProtocol.SDMHeader.MsgFlag.Res,
                        hdr.getNType(),
                        hdr.getNOptType(),
                        AppGlobals.transferCancelled ? ErrType.CANCEL : ErrType.UNKNOWN_ERROR);
                session.sendMessage(resultHdr, null);
                AppGlobals.transferCancelled = false;
                return 0;
            }

            // The start message holds the path, the requested type and the total size, with no
            // data and length 0.
            SDMGeneralFile msg = MessageFactory.buildGeneralFile(null, szPath, generalFile.getFileType(), null, 0, fileSize);

            // param1 0 in the header marks the start of the transfer; chunks use 1 and the end
            // message uses 2.
            SDProtocol.SDMHeader header = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                    hdr.getNType(),
                    hdr.getNOptType(),
                    ErrType.SUCCESS,
                    0, msg.getSerializedSize(), 0, 0, 0);

            // If the start message cannot be sent, the stream is closed and no data or end message
            // follows. Control still reaches the final result header below.
            if (session != null && session.sendMessage(header, msg.toByteArray()) < 0) {
                String strlog = "send msg failed." + header.getNType();
                try {
                    fstream.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                    AppGlobals.logException(ex1, "close err");
                }
            } else {
                // The client's reply to the start message is read before any data is sent. With a
                // null session no reply is read, and skipData stays false.
                boolean skipData;

                // a SUCCESS reply means the file data is not needed
                if (session != null && session.receiveHeader().getNError() == ErrType.SUCCESS) {
                    try {
                        fstream.close();
                        fstream = null;
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                        AppGlobals.logException(ex1, "close err");
                    }

                    skipData = true;
                } else
                    skipData = false;

                if (!skipData) {
                    // Chunks are at most 102400 bytes. For example, a 250000-byte file goes out as
                    // 102400, 102400 and 45200 bytes, each chunk carrying the total size 250000.
                    byte[] buffer = new byte[102400];
                    int bytesRead;
                    try {
                        // The read happens before the cancel check, so after a CANCEL reply one
                        // more block is read but not sent.
                        while (((bytesRead = fstream.read(buffer)) != -1) && !AppGlobals.transferCancelled) {

                            ByteString chunk = ByteString.copyFrom(buffer, 0, bytesRead);
                            // Chunk messages carry no path, only the type, the data, its length
                            // and the total size.
                            SDMGeneralFile chunkMsg = MessageFactory.buildGeneralFile(null, null, generalFile.getFileType(), chunk, bytesRead, fileSize);

                            SDProtocol.SDMHeader chunkHdr = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                                    hdr.getNType(),
                                    hdr.getNOptType(),
                                    ErrType.SUCCESS,
                                    0, chunkMsg.getSerializedSize(), 1, 0, 0);

                            // Without a session each chunk is read and dropped, so the whole file
                            // is still read through.
                            if (session == null)
                                continue;

                            // A failed send ends streaming with bret false. That suppresses the
                            // end message and makes the final result UNKNOWN_ERROR.
                            if (session.sendMessage(chunkHdr, chunkMsg.toByteArray()) < 0) {
                                bret = false;
                                break;
                            }

                            // Every chunk waits for a client reply. Only CANCEL changes anything,
                            // by setting the shared flag that ends the loop at its next check.
                            if (session.receiveHeader().getNError() == ErrType.CANCEL) {
                                AppGlobals.transferCancelled = true;
                            }
                        }
                        String strlog = "close: " + szPath;

                        fstream.close();
                    } catch (IOException ex) {
                        // A read error counts as a failed transfer, and the stream is closed here
                        // instead of after the loop.
                        bret = false;
                        ex.printStackTrace();
                        AppGlobals.logException(ex, szPath);
                        try {
                            fstream.close();
                        } catch (IOException ex1) {
                            ex1.printStackTrace();
                            AppGlobals.logException(ex1, "close err");
                        }
                    }
                }

                // The end message (param1 2) goes out only after an uncancelled stream with no
                // failure, which includes the case where the client skipped the data.
                if (bret && !AppGlobals.transferCancelled) {
                    SDMGeneralFile endMsg = MessageFactory.buildGeneralFile(null, szPath, generalFile.getFileType(), null, 0, 0);

                    SDProtocol.SDMHeader endHdr = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                            hdr.getNType(),
                            hdr.getNOptType(),
                            ErrType.SUCCESS,
                            0, endMsg.getSerializedSize(), 2, 0, 0);

                    if (session != null) {
                        session.sendMessage(endHdr, endMsg.toByteArray());
                    }
                }
            }
        }

        // Every path that got past parsing and opening sends this closing header. CANCEL takes
        // priority over bret, then ALL_SUCCESS or UNKNOWN_ERROR follows. Clearing the flag
        // afterwards keeps a cancel from carrying into the next transfer.
        SDProtocol.SDMHeader resultHdr = MessageFactory.buildHeaderBasic(SDProtocol.SDMHeader.MsgFlag.Res,
                hdr.getNType(),
                hdr.getNOptType(),
                AppGlobals.transferCancelled ? ErrType.CANCEL : (bret ? ErrType.ALL_SUCCESS : ErrType.UNKNOWN_ERROR));
        session.sendMessage(resultHdr, null);
        AppGlobals.transferCancelled = false;
        return 0;
    }

    /**
     * The end reply of a received file: UNKNOWN_ERROR when no stream was opened for it and nothing
     * is at its path, so that it could not be written; SUCCESS otherwise.
     */
    public static ErrType receiveResult(OutputStream stream, String path) {
        // For example, a null stream with a missing path "/x/a.mp3" gives UNKNOWN_ERROR, while any
        // non-null stream gives SUCCESS whatever the path.
        return stream == null && (path == null || !new File(path).exists()) ? ErrType.UNKNOWN_ERROR : ErrType.SUCCESS;
    }

    /** Creates the message for the start section of a transfer. */
    protected abstract GeneratedMessage createStartMessage();

    /** Creates the message for the data chunk part of a transfer. */
    protected abstract GeneratedMessage createDataMessage(ByteString data, int len);

    /** Creates the message for the end section of a transfer. */
    protected abstract GeneratedMessage createEndMessage();

    /**
     * Replies with the location of a database file, not its contents, chosen by header param1. The
     * values 15, 13, 23, 19, 27 and 16 each select one DatabasePaths getter, and any other value
     * leaves storage null.
     */
    public final void sendDatabaseFile(SDProtocol.SDMHeader hdr) {

        String storage = null;
        SDMGeneralFile myMessage;
        boolean send;

        if (hdr.getNParam1() == 15) {
            DatabasePaths db = new DatabasePaths();
            storage = db.getDeviceInfoDbPath();
        } else if (hdr.getNParam1() == 13) {
            DatabasePaths db = new DatabasePaths();
            storage = db.getPhotoMetadataDbPath();
        } else if (hdr.getNParam1() == 23) {
            DatabasePaths db = new DatabasePaths();
            storage = db.getVoiceMemoMetadataDbPath();
        } else if (hdr.getNParam1() == 19) {
            DatabasePaths db = new DatabasePaths();
            storage = db.getContactLastSyncDbPath();
        } else if (hdr.getNParam1() == 27) {
            DatabasePaths db = new DatabasePaths();
            storage = db.getCalendarMetadataDbPath();
        } else if (hdr.getNParam1() == 16) {
            DatabasePaths db = new DatabasePaths();
            storage = db.getPodcastMetadataDbPath();
        }

        // The header reports ALL_SUCCESS only when a path was chosen and a file exists there.
        if (storage != null) {
            File file = new File(storage);
            if (!file.exists()) {
                AppGlobals.writeLog("db file not exist. " + storage);
                send = false;
            }
            else
                send = true;
        }
        else
            send = false;

        // The file name is the text after the last '/', so "/data/db/x.db" gives "x.db". With no
        // chosen path, name and path stay unset and the message holds only the type and zero
        // sizes.
        myMessage = MessageFactory.buildGeneralFile(storage != null ? storage.substring(storage.lastIndexOf("/") + 1) : null, storage, SDMGeneralFile.FileType.OTHER_TYPE, null, 0, 0);

        SDProtocol.SDMHeader Header = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                hdr.getNType(),
                hdr.getNOptType(),
                send ? ErrType.ALL_SUCCESS : ErrType.UNKNOWN_ERROR,
                0, myMessage.getSerializedSize(), 0, 0, 0);

        // Without a session the reply is built but not sent. A failed send goes no further than
        // this method.
        if (session != null) {

            int res = session.sendMessage(Header, myMessage.toByteArray());
            if (res < 0) {
                String strlog = "send msg failed." + Header.getNType();
            }
        }

    }

    /**
     * Sends a file by path through the session. Handles chunking and cancellation.
     *
     * @return 0 on success, -1 on file open error, failed begin message or cancel, -2 if sending data fails
     */
    public final int sendFileByPath(SDProtocol.SDMHeader hdr, String szPath) {
        // Streams szPath using the messages from createStartMessage, createDataMessage and
        // createEndMessage. If the file cannot be opened, it returns -1 without sending anything.
        SDProtocol.SDMHeader header;
        FileInputStream fstream;
        int bytesRead;
        byte[] buffer = new byte[102400];
        boolean bret = true;

        try {
            fstream = new FileInputStream(szPath);

        } catch (Exception e) {

            e.printStackTrace();
            AppGlobals.logException(e, szPath);
            return -1;
        }

        // The start message comes from the subclass, and its header has param1 0. A failed send
        // closes the stream and returns -1.
        GeneratedMessage msg = createStartMessage();

        header = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                hdr.getNType(),
                hdr.getNOptType(),
                ErrType.SUCCESS,
                0, msg.getSerializedSize(), 0, 0, 0);

        if (session != null) {

            int res = session.sendMessage(header, msg.toByteArray());
            if (res < 0) {
                String strlog = "send begin msg failed. " + hdr.getNType() + " file: " + szPath;
                AppGlobals.writeLog(strlog);

                try {
                    fstream.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                    AppGlobals.logException(ex1, "close err");
                }

                return -1;
            }
        }

        // bytesRead doubles as a flag here: -1 after a SUCCESS reply means the data is skipped,
        // and 0 means stream it. With no session no reply is read, and the data is streamed.
        if (session != null) {
            SDProtocol.SDMHeader rsphdr = session.receiveHeader();
            // a SUCCESS reply means the file data is not needed
            if (rsphdr.getNError() == SDProtocol.SDMHeader.ErrType.SUCCESS) {
                try {
                    fstream.close();
                    fstream = null;
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                    AppGlobals.logException(ex1, "close err");
                }

                bytesRead = -1;
            } else
                bytesRead = 0;   // Trick. Make this not -1.
        } else
            bytesRead = 0;

        if (bytesRead != -1) {
            // totalRead counts audio and video bytes since the last reply request. bessentialmsg
            // marks a chunk after which the client is asked for a reply.
            long totalRead = 0;
            boolean bessentialmsg = false;
            try {
                while (((bytesRead = fstream.read(buffer)) != -1) && !AppGlobals.transferCancelled) {

                    ByteString data = ByteString.copyFrom(buffer, 0, bytesRead);
                    msg = createDataMessage(data, bytesRead);

                    // audio and video ask for a reply only every 2 MB
                    if (hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_AUDIO || hdr.getNType() == SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO) {
                        // With full 102400-byte reads, the total first reaches 2097152 at the 21st
                        // chunk (2150400 bytes), so every 21st chunk asks for a reply. The counter
                        // resets to 0, and the 53248 surplus bytes are not carried over.
                        totalRead += bytesRead;
                        if (totalRead >= 2 * 1024 * 1024) {
                            totalRead = 0;
                            bessentialmsg = true;
                        } else
                            bessentialmsg = false;
                    }
                    else
                      bessentialmsg = true;

                    // Other types ask for a reply after every chunk. param3 20 marks a chunk that
                    // expects a reply and 0 one that does not, while param1 1 marks data.
                    header = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                            hdr.getNType(),
                            hdr.getNOptType(),
                            ErrType.SUCCESS,
                            0, msg.getSerializedSize(), 1, 0, bessentialmsg ? 20 : 0);

                    if (session != null) {
                        int res = session.sendMessage(header, msg.toByteArray());
                        // A failed send stops streaming and leads to -2, with no end message.
                        if (res < 0) {
                            String strlog = "send file data failed. " + hdr.getNType() + " file: " + szPath;
                            bret = false;
                            break;
                        } else if (bessentialmsg)
                        {
                            // Only marked chunks wait for a reply. CANCEL sets the shared flag,
                            // which ends the loop at its next check.
                            SDProtocol.SDMHeader rsphdr = session.receiveHeader();
                            if (rsphdr.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
                                AppGlobals.transferCancelled = true;
                            }
                        }
                    }

                }
                String strlog = "close: " + szPath;

                fstream.close();
            } catch (IOException ex) {
                // A read error is treated like a failed send and leads to -2.
                bret = false;
                ex.printStackTrace();
                AppGlobals.logException(ex, szPath);
                try {
                    fstream.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                    AppGlobals.logException(ex1, "close err");
                }
            }
        }

        // A send or read failure returns -2 even if a cancel is also pending; otherwise a pending
        // cancel returns -1 with no end message. The cancel flag is not cleared here, so the
        // caller still sees it set.
        if (!bret) {
            // sending data failed
            return -2;
        } else if (!AppGlobals.transferCancelled) {
            // The end message comes from the subclass with param1 2. Its send result is not
            // checked, so the method returns 0 either way.
            msg = createEndMessage();

            header = MessageFactory.buildHeader(SDProtocol.SDMHeader.MsgFlag.Res,
                    hdr.getNType(),
                    hdr.getNOptType(),
                    ErrType.SUCCESS,
                    0, msg.getSerializedSize(), 2, 0, 0);
            if (session != null) {
                session.sendMessage(header, msg.toByteArray());
            }
        } else {
            // cancelled by the client
            return -1;
        }

        return 0;
    }

}
