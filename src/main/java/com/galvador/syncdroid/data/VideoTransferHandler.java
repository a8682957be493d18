/*
 * Serves the video side of a sync protocol over one TCP session: it reads the device's video
 * MediaStore, answers queries and deletions, streams video records or files to the peer, and
 * receives uploaded videos. handleMessage reads the header's error and operation fields and
 * dispatches; uploads are spread across several calls to handleAdd, whose phase comes from header
 * param1 (0 opens a ".tmp" file, 1 writes a chunk, 2 or 3 replies, closes, renames and scans).
 * That split relies on instance state kept between calls: outputStream, outputDocument and dstPath
 * for the upload in progress, pendingVideos for the peer's wanted list, and currentVideo for the
 * file being sent. An MD5 XML parser and plain path listings sit alongside, using the same
 * resolver.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppLogger;
import com.galvador.syncdroid.LocalBackupService;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.file.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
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
 * The overrides below supply the video-specific start, data and end messages, the save directory
 * and the database removal that MediaTransferHandler's shared routines call for.
 */
public class VideoTransferHandler extends MediaTransferHandler {
    private static final String TAG = "n";
    /**
     * Set by sendVideoList just before each sendFileByPath call; the start and end messages return
     * it as is, and each data chunk copies its video id.
     */
    SDProtocol.SDMVideo currentVideo;
    /**
     * Opened in handleAdd phase 0, written in phase 1 and closed in phase 2/3 or on CANCEL; null
     * means chunks are dropped without error.
     */
    OutputStream outputStream = null;
    /**
     * Non-null only when phase 0 took the DocumentFile route, and phase 2/3 then renames through
     * it instead of through java.io.File.
     */
    DocumentFile outputDocument = null;
    /**
     * Final destination path without the suffix; bytes go to dstPath + ".tmp" until the end phase
     * renames it, and CANCEL deletes that same ".tmp" name.
     */
    public String dstPath = null;
    public String videoTitle = null;
    public long fileSize = 0;
    /**
     * Overwritten with each chunk's length in phase 1, so it holds the last chunk's size rather
     * than a running total.
     */
    public long writtenBytes = 0;
    /**
     * Filled by SDM_SET_REQUIRED_DATA_INFO messages, read by isDuplicate while sending files, and
     * cleared at the end of every sendVideoList.
     */
    ArrayList<SDProtocol.SDMVideo> pendingVideos = new ArrayList<SDProtocol.SDMVideo>();

    public VideoTransferHandler(ContentResolver contentResolver, TcpSession session) {
        super(contentResolver, session);
    }

    /**
     * Turns the cursor's current row into an SDMVideo, so the caller must already have moved the
     * cursor onto a row; withThumb adds a JPEG thumbnail, which costs an extra query and possibly
     * a frame decode.
     */
    private static SDProtocol.SDMVideo buildVideo(Cursor cursor, boolean withThumb) {
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
        String displayName = cursor.getString(cursor
                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        String dateAdded = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
        String dateModified = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
        String width = null;
        String height = null;
        // WIDTH and HEIGHT are only read from API 16 on; on older systems both stay null and are
        // passed on as null.
        if (Build.VERSION.SDK_INT >= 16) {
            width = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH));
            height = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT));
        }
        String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
        // DATE_ADDED feeds the dateTaken argument and DATE_MODIFIED feeds fileCreated; both must
        // be decimal digits, because Long.valueOf throws NumberFormatException otherwise and this
        // method does not catch it.
        long dateTaken = Long.valueOf(dateAdded, 10);
        long fileCreated = Long.valueOf(dateModified, 10);

        ByteString bmpBytes = null;
        // First looks for a thumbnail file recorded for this VIDEO_ID in the thumbnails table and
        // reads it whole.
        if (withThumb) {
            Uri thumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            Cursor cursorThumb = ResolverSession.resolver.query(thumbUri, new String[]{MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + " = ?", new String[]{String.valueOf(id)}, null);
            if (cursorThumb != null) {
                if (cursorThumb.moveToFirst()) {
                    String strPathThumbTail = cursorThumb.getString(cursorThumb.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    String msg = "strPathThumbTail:" + strPathThumbTail;
                    bmpBytes = readFileBytes(strPathThumbTail);
                }
                cursorThumb.close();
            }
            // Runs when there was no thumbnail row or the file could not be read; it grabs a
            // MINI_KIND frame from the video itself, and any failure leaves bmpBytes null so the
            // record goes out without a thumbnail.
            if (bmpBytes == null) {
                try {
                    Bitmap bmp1 = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    bmpBytes = toJpegBytes(bmp1);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                }
            }
        }

        String msg = " id: " + id + " title: " + title + " display name: " + displayName
                + " path: " + path + " size: " + size;
        // Height comes before width in this argument list, the reverse of the order in which they
        // were read.
        return MessageFactory.buildVideo(id, title, displayName, path, dateTaken, fileCreated, height, width,
                duration, null, null, 0, size, bmpBytes);
    }// buildVideo


    /**
     * Encodes at JPEG quality 100; a null bitmap or any exception during compression gives null
     * rather than an empty ByteString.
     */
    private static ByteString toJpegBytes(Bitmap bmp) {
        if (bmp == null) return null;
        ByteString bmpBytes = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            bmpBytes = ByteString.copyFrom(os.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.logException(e, null);
        }
        return bmpBytes;
    }

    /**
     * Reads a whole file into a ByteString; a null path returns null at once, and any I/O
     * exception is logged and also gives null.
     */
    private static ByteString readFileBytes(String path) {
        if (path == null) return null;
        File file = new File(path);
        ByteString fileBytes = null;
        // File.length() is 0 for a missing file, so the buffer is empty and the FileInputStream
        // constructor then throws FileNotFoundException, which ends up as a null result.
        byte[] buffer = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer);
            fis.close();
            fileBytes = ByteString.copyFrom(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.logException(e, path);
        }
        return fileBytes;
    }


    /**
     * Looks a video up by MediaStore id and, when a path is given, also by exact DATA path, so an
     * id now used by a different file does not match; returns the first row with its thumbnail, or
     * null.
     */
    protected static SDProtocol.SDMVideo findVideoById(long videoid, String path) {
        String selection = MediaStore.Video.Media._ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(videoid)};
        if (!TextUtils.isEmpty(path)) {
            // For example, id 42 with "/sdcard/a.mp4" queries "_id = ?  AND _data = ?" with
            // arguments "42" and "/sdcard/a.mp4"; an empty path keeps the id-only filter.
            selection = selection + " AND " + MediaStore.MediaColumns.DATA + " = ?";
            selectionArgs = new String[]{String.valueOf(videoid), path};
        }
        Cursor cursor = ResolverSession.resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            SDProtocol.SDMVideo video = buildVideo(cursor, true);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return video;
        }
        if (cursor != null) {
            cursor.close();
        }
        AppGlobals.writeLog("query video by id failed, not found " + path);
        return null;
    }

    /**
     * Adds up the SIZE column over every external video; the query result is used without a null
     * check, so this expects the resolver to return a cursor.
     */
    public long getTotalVideoSize() {
        Cursor cursor = ResolverSession.resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null);
        long totalSize = 0;
        while (cursor.moveToNext()) {
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            totalSize += size;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return totalSize;
    }

    /**
     * The order of checks matters: a header whose error field is ALL_SUCCESS or CANCEL is handled
     * before the operation type is even looked at, so those headers never reach the add, delete or
     * find branches.
     */
    public int handleMessage(SDProtocol.SDMHeader header, byte[] data) {

        // An ALL_SUCCESS header needs no work, and the same header values are simply sent back as
        // a response.
        if (header.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS) {
            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderBasic(
                    SDProtocol.SDMHeader.MsgFlag.Res,
                    header.getNType(),
                    header.getNOptType(),
                    header.getNError());
            return session.sendMessage(resHeader, null);
        }
        // Closes the open upload stream before deleting its ".tmp" file and then nulls the field,
        // so later phase-1 chunks are dropped; the global cancel flag is reset before the echo
        // reply.
        if (header.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
            if (this.outputStream != null) {
                try {
                    this.outputStream.close();
                    String msg = "del result " + deleteAndProcess(this.dstPath + ".tmp");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.outputStream = null;
            }
            AppGlobals.transferCancelled = false;
            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderBasic(
                    SDProtocol.SDMHeader.MsgFlag.Res,
                    header.getNType(),
                    header.getNOptType(),
                    header.getNError());
            return session.sendMessage(resHeader, null);
        }
        // With param3 equal to 1 the payload is an SDMItemUniqueInfo whose string is taken as the
        // path; otherwise it is an SDMVideo and its video path is used.
        if (header.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE) {
            SDProtocol.SDMItemUniqueInfo imageUId = null;
            if (header.getNParam3() == 1) {
                try {
                    imageUId = SDProtocol.SDMItemUniqueInfo.parseFrom(data);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                }
                if (imageUId != null) {
                    String msg = "del result "
                            + deleteAndProcess(imageUId.getUniqueInfo());
                } else {
                    // An unreadable SDMItemUniqueInfo returns 0 with no reply, whereas an
                    // unreadable SDMVideo in the other form still gets the echo response below.
                    return 0;
                }
            } else {
                SDProtocol.SDMVideo video = null;
                try {
                    video = SDProtocol.SDMVideo.parseFrom(data);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                }
                if (video != null) {
                    String msg = "del result " + deleteAndProcess(video.getVideoPath());
                }
            }
            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderBasic(
                    SDProtocol.SDMHeader.MsgFlag.Res,
                    header.getNType(),
                    header.getNOptType(),
                    header.getNError());
            return session.sendMessage(resHeader, null);
        } else if (header.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL) {
            SDProtocol.SDMHeader.ErrType errorType = SDProtocol.SDMHeader.ErrType.ALL_SUCCESS;
            if (deleteAllVideos(false) < 0) {
                errorType = SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR;
            }
            if (AppGlobals.transferCancelled) {
                AppGlobals.transferCancelled = false;
                errorType = SDProtocol.SDMHeader.ErrType.CANCEL;
            }
            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderBasic(
                    SDProtocol.SDMHeader.MsgFlag.Res,
                    header.getNType(),
                    header.getNOptType(),
                    errorType);
            return session.sendMessage(resHeader, null);
        } else {
            // video stays null if parsing fails; the SET_REQUIRED_DATA_INFO and FIND branches
            // check for that, and handleAdd receives it unchanged.
            SDProtocol.SDMVideo video = null;
            try {
                video = SDProtocol.SDMVideo.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                AppGlobals.logException(e, null);
            }
            SDProtocol.SDMHeader.OptType optType = header.getNOptType();
            if (optType == SDProtocol.SDMHeader.OptType.SDM_ADD) {
                return handleAdd(header, video);
            } else if (optType == SDProtocol.SDMHeader.OptType.SDM_SET_REQUIRED_DATA_INFO) {
                // param1 of 0 marks the first entry of a new wanted list; for example, three
                // messages with param1 0, 1 and 2 leave three entries.
                if (header.getNParam1() == 0) {
                    pendingVideos.clear();
                }
                if (video != null)
                    pendingVideos.add(video);
                SDProtocol.SDMHeader reqHeader = MessageFactory.buildHeader(
                        SDProtocol.SDMHeader.MsgFlag.Res,
                        header.getNType(),
                        header.getNOptType(),
                        SDProtocol.SDMHeader.ErrType.SUCCESS,
                        0, 0, 0, 0, 0);
                if (session != null)
                    session.sendMessage(reqHeader, null);
            } else if (optType == SDProtocol.SDMHeader.OptType.SDM_FIND) {
                // The id to look up travels in header param3 and the path comes from the payload;
                // the response carries the found record and its size, or UNKNOWN_ERROR with no
                // payload.
                SDProtocol.SDMVideo itemFound = null;
                if (video != null) {
                    AppGlobals.writeLog("get video thumb. id " + header.getNParam3() + ". " + video.getVideoPath());
                    itemFound = findVideoById(header.getNParam3(), video.getVideoPath());
                }
                SDProtocol.SDMHeader reqHeader = MessageFactory.buildHeader(
                        SDProtocol.SDMHeader.MsgFlag.Res,
                        header.getNType(),
                        header.getNOptType(),
                        itemFound != null ? SDProtocol.SDMHeader.ErrType.SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR,
                        0, itemFound != null ? itemFound.getSerializedSize() : 0, 0, 0, 0);
                if (session != null) {
                    AppGlobals.writeLog("video thumb sendSDM. " + (video != null ? video.getVideoPath() : null));
                    if (session.sendMessage(reqHeader, itemFound != null ? itemFound.toByteArray() : null) < 0) {
                        // Only a failed send in the FIND branch returns -1; every other operation
                        // type, SET_REQUIRED_DATA_INFO included, returns 0 whatever the send gave.
                        return -1;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Sends the record for the video whose DATA column equals path, without a thumbnail, as an
     * SDM_GET response; returns 0 on success and -1 if the send fails or nothing matches.
     */
    public int sendVideoInfo(String path) {
        Cursor cursor = ResolverSession.resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Video.Media.DATA + " = ? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            SDProtocol.SDMVideo item = buildVideo(cursor, false);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            SDProtocol.SDMHeader reqHeader = MessageFactory.buildHeader(
                    SDProtocol.SDMHeader.MsgFlag.Res,
                    SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                    SDProtocol.SDMHeader.OptType.SDM_GET,
                    SDProtocol.SDMHeader.ErrType.SUCCESS,
                    0, item.getSerializedSize(), 0, 0, 0);
            if (session != null) {
                if (session.sendMessage(reqHeader, item.toByteArray()) < 0) {
                    AppGlobals.writeLog("sendVideoInfo failed. " + path);
                    return -1;
                }
            }
            return 0;
        }
        if (cursor != null)
            cursor.close();

        AppGlobals.writeLog("query failed, not found " + path);
        // Even when nothing matches, the reply still uses SUCCESS with an empty payload and 3 as
        // its last parameter, and the method returns -1.
        SDProtocol.SDMHeader reqHeader = MessageFactory.buildHeader(
                SDProtocol.SDMHeader.MsgFlag.Res,
                SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                SDProtocol.SDMHeader.OptType.SDM_GET,
                SDProtocol.SDMHeader.ErrType.SUCCESS,
                0, 0, 0, 0, 3);
        if (session != null) {
            session.sendMessage(reqHeader, null);
        }
        return -1;
    }


    /**
     * Starts from an empty wanted list and runs sendVideoList in count mode, so each video record
     * goes out as an SDM_GET_COUNT message.
     */
    public int startVideoList(SDProtocol.SDMHeader header) {
        pendingVideos.clear();
        return sendVideoList(header, true);
    }


    @Override
    protected GeneratedMessage createStartMessage() {
        return currentVideo;
    }

    @Override
    protected GeneratedMessage createEndMessage() {
        return currentVideo;
    }

    @Override
    protected GeneratedMessage createDataMessage(ByteString data, int len) {
        SDProtocol.SDMVideo.Builder builder = SDProtocol.SDMVideo.newBuilder();
        builder.setVideoId(currentVideo.getVideoId());
        builder.setVideoData(data);
        builder.setVideoDataLen(len);
        return builder.build();
    }

    @Override
    protected String getDefaultSavePath() {
        return AppGlobals.getVideoPath();
    }


    @Override
    public boolean processFile(String fileName) {
        if (ResolverSession.resolver == null) {
            return false;
        }
        String where = MediaStore.Video.Media.DATA + " = ?";
        int deletedRows = ResolverSession.resolver.delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{String.valueOf(fileName)});
        if (AppGlobals.verboseLog || deletedRows > 0) {
            AppGlobals.writeLog("del from video db: " + fileName + " ok: " + deletedRows);
        }
        return deletedRows > 0;
    }


    /**
     * Runs one upload phase chosen by header param1: 0 prepares the destination, 1 appends a
     * chunk, 2 and 3 finish, and 3 also confirms the new record to the peer; it always returns 0.
     */
    protected int handleAdd(SDProtocol.SDMHeader header, SDProtocol.SDMVideo video) {
        long param1 = header.getNParam1();
        long param3 = header.getNParam3();
        switch ((int) param1) {
            case 0:
                this.dstPath = null;
                this.videoTitle = video.getVideoTitle();
                this.fileSize = video.getVideoFileSize();
                // The file name comes from the last part of the video title, placed in the
                // resolved directory; for example, the title "clips/a.mp4" gives "<dir>/a.mp4".
                String dstFileName = resolveSavePath(header, video.getVideoPath());
                dstFileName += "/" + new File(video.getVideoTitle()).getName();
                // A param3 of 1 keeps the plain name unless a file at the announced source path
                // exists on this device with a different size from the one announced; then it is
                // handled like 0, and 0 or 2 get a name from uniqueFileName.
                if (param3 == 1) {
                    File srcFile = new File(video.getVideoPath());
                    if (srcFile.exists()) {
                        if (srcFile.length() != video.getVideoFileSize()) {
                            param3 = 0;
                        }
                    }
                }
                if (param3 == 0 || param3 == 2) {
                    dstFileName = uniqueFileName(dstFileName);
                }
                this.dstPath = dstFileName;
                if (AppGlobals.verboseLog) {
                    AppGlobals.writeLog("add dst file: " + this.dstPath);
                }
                outputStream = null;
                outputDocument = null;
                // If the final file already exists, the phase ends with no stream; phase-1 chunks
                // are then dropped, and the end phase finds no ".tmp" file and only logs it.
                if (new File(dstPath).exists()) {
                    AppGlobals.writeLog("file exist. break. " + this.dstPath);
                    break;
                }
                // A leftover ".tmp" from an earlier attempt is removed before a new stream is
                // opened on that name.
                File dstFile = new File(this.dstPath + ".tmp");
                if (dstFile.exists())
                    FileDeleter.deleteFile(dstFile.getAbsolutePath());
                // Paths that need the document tree are written through a DocumentFile opened in
                // "wa" mode; if no document is found, outputStream stays null and the upload
                // writes nothing.
                if (AppGlobals.isWritableDocPath(dstFile.getAbsolutePath())) {
                    DocumentFile document = AppGlobals.findDocumentFile(dstFile, false);
                    if (document != null) {
                        this.outputDocument = document;
                        try {
                            this.outputStream = AppGlobals.appContext.getContentResolver().openOutputStream(this.outputDocument.getUri(), "wa");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            AppGlobals.logException(e, dstFile.getAbsolutePath());
                        }
                    }
                } else {
                    try {
                        this.outputStream = new FileOutputStream(dstFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        AppGlobals.logException(e, null);
                    }
                }//else
                break;
            // Writes the first getVideoDataLen bytes of the chunk, or skips the write when no
            // stream is open; a param3 of 20 asks for a PART_SUCCESS reply carrying the chunk
            // length, with -1 as its last value once the receiver has been stopped.
            case 1:
                try {
                    if (outputStream != null) {
                        outputStream.write(video.getVideoData().toByteArray(),
                                0, video.getVideoDataLen());
                    }
                    this.writtenBytes = video.getVideoDataLen();
                    if (header.getNParam3() == 20) {
                        SDProtocol.SDMHeader resHeader = MessageFactory.buildHeader(
                                SDProtocol.SDMHeader.MsgFlag.Res,
                                header.getNType(),
                                header.getNOptType(),
                                SDProtocol.SDMHeader.ErrType.PART_SUCCESS,
                                0, 0, video.getVideoDataLen(), 0, AppGlobals.receiverStopped ? -1 : 0);
                        session.sendMessage(resHeader, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                    // After a write failure the session socket is closed before the stream, so the
                    // peer's connection is dropped for this upload.
                    try {
                        session.socket.close();
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            // The response is sent before the stream is closed, because receiveResult is handed
            // the still-open outputStream; the payload returns dstPath so the peer learns the
            // final name.
            case 2:
            case 3:
                try {
                    SDProtocol.SDMItemUniqueInfo.Builder infoBuilder = SDProtocol.SDMItemUniqueInfo.newBuilder();
                    infoBuilder.setUniqueInfo(this.dstPath);
                    SDProtocol.SDMItemUniqueInfo uniqueInfo = infoBuilder.build();
                    long infoSize = 0;
                    byte[] infoBytes = null;
                    if (uniqueInfo != null) {
                        infoSize = uniqueInfo.getSerializedSize();
                        infoBytes = uniqueInfo.toByteArray();
                    }
                    SDProtocol.SDMHeader endHeader = MessageFactory.buildHeaderWithSeq(
                            SDProtocol.SDMHeader.MsgFlag.Res,
                            header.getNType(),
                            header.getNOptType(),
                            receiveResult(outputStream, this.dstPath),
                            0, infoSize);
                    session.sendMessage(endHeader, infoBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    outputStream = null;
                    String msg = "add end, renaming " + this.dstPath;
                    File tmpFile = new File(this.dstPath + ".tmp");
                    DocumentFile document = this.outputDocument;
                    if (document != null) {
                        if (document.exists()) {
                            String fileName = this.outputDocument.getName();
                            // Strips the last four characters, which relies on the document name
                            // ending in ".tmp"; for example, "a.mp4.tmp" becomes "a.mp4".
                            fileName = fileName.substring(0, fileName.length() - 4);
                            if (!this.outputDocument.renameTo(fileName)) {
                                AppGlobals.writeLog("rename failed " + tmpFile.getAbsolutePath());
                            }
                        }
                        this.outputDocument = null;
                    } else {
                        if (tmpFile.exists()) {
                            boolean isOk = tmpFile.renameTo(new File(this.dstPath));
                            if (!isOk) {
                                msg = "rename failed. " + this.dstPath;
                                AppGlobals.writeLog(msg);
                            }
                        } else {
                            msg = "tmp file not exist. " + this.dstPath;
                            AppGlobals.writeLog(msg);
                        }
                    }
                    // The media scan is given the final path after the rename and runs even when
                    // the rename failed.
                    scanMediaFile(this.dstPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppGlobals.logException(e, null);
                }
                // Phase 3 polls MediaStore for a row with DATA equal to dstPath, closing the
                // previous cursor before each new query, then calls sendVideoInfo whether or not
                // the row appeared; a miss there produces its not-found reply.
                if (header.getNParam1() == 3) {
                    Cursor cursor = null;
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // wait up to 5 seconds for the media database to pick up the new file
                    for (int i = 0; i < 5; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (cursor != null && !cursor.isClosed()) {// Query the database to see if the video was added successfully
                            cursor.close();
                        }
                        cursor = ResolverSession.resolver.query(uri,
                                null, MediaStore.Video.Media.DATA + " = ? ",
                                new String[]{this.dstPath}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            String msg = "added db. " + this.dstPath;
                            break;
                        }
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    sendVideoInfo(this.dstPath);
                }
                break;
        }
        return 0;
    }


    /**
     * Returns true when a video should be sent, despite its name: an empty wanted list lets
     * everything through, and otherwise the name and size must match an entry.
     */
    protected boolean isDuplicate(String displayName, long fileSize) {
        if (pendingVideos.size() <= 0) return true;
        for (int i = 0; i < pendingVideos.size(); i++) {
            SDProtocol.SDMVideo video = pendingVideos.get(i);
            // The caller passes the display name, and it is compared against the wanted entry's
            // title field, so both sides must hold the same string for a match.
            if (video.getVideoTitle().equals(displayName)
                    && video.getVideoFileSize() == fileSize) {
                // A matched entry is removed unless it is the only one left; for example, with
                // just A (10 bytes) wanted, every later A of 10 bytes still matches.
                if (pendingVideos.size() > 1) pendingVideos.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the directory path named in an SDMGeneralFile payload and replies ALL_SUCCESS or
     * UNKNOWN_ERROR; a payload that fails to parse counts as failure, and the method returns 0
     * even when the reply cannot be sent.
     */
    public int handleCreateFile(SDProtocol.SDMHeader header, byte[] data) {
        boolean isOK = false;
        try {
            SDProtocol.SDMGeneralFile gFile = SDProtocol.SDMGeneralFile.parseFrom(data);
            String filePathName = gFile.getFilePathName();
            isOK = AppGlobals.makeDirs(filePathName);
            String msg = "create " + filePathName + " " + isOK;
            AppGlobals.writeLog(msg);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            AppGlobals.logException(e, null);
        } catch (Exception e1) {
            e1.printStackTrace();
            AppGlobals.logException(e1, null);
        }
        SDProtocol.SDMHeader.ErrType errorType = SDProtocol.SDMHeader.ErrType.ALL_SUCCESS;
        if (!isOK) {
            errorType = SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR;
        }
        SDProtocol.SDMHeader resMsg = MessageFactory.buildHeader(
                SDProtocol.SDMHeader.MsgFlag.Res,
                header.getNType(),
                header.getNOptType(),
                errorType, 0, 0, 0, 0, 0
        );
        if (session != null) {
            if (session.sendMessage(resMsg, null) < 0) {
                String msg = "send msg failed." + resMsg.getNType();
            }
        }
        return 0;
    }

    /**
     * With the flag set it deletes only videos in the "Camera", "camera" or "100ANDRO" buckets,
     * and otherwise every other bucket; it returns -1 if any exception occurs and 0 otherwise,
     * including after a cancel.
     */
    public int deleteAllVideos(boolean shallDeleteCameraFiles) {
        boolean useDocumentTree = AppGlobals.isDocumentTreeUsable(false);
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String selection;
            if (shallDeleteCameraFiles) {
                selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? " + " or " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? " + " or " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? ";
            } else {
                // In SQL, a comparison with NULL is never true, so rows whose bucket name is NULL
                // are matched in neither mode.
                selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " != ? " + " and " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " != ? " + " and " +
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " != ? ";
            }
            cursor = ResolverSession.resolver.query(
                    uri,
                    new String[]{MediaStore.Video.Media.DATA},
                    selection, new String[]{"Camera", "camera", "100ANDRO"},
                    null);
            if (cursor != null) {
                // Walks the rows from last to first by absolute position and checks the cancel
                // flag before each one, so a cancel leaves the earlier rows in place.
                for (int i = cursor.getCount(); i > 0; i--) {
                    if (AppGlobals.transferCancelled) break;
                    cursor.moveToPosition(i - 1);
                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    String path = cursor.getString(columnIndex);
                    // Without a usable document tree, only paths under the external storage root
                    // are deleted, and others are skipped silently.
                    if (useDocumentTree || path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        String msg = "del result " + deleteAndProcess(path);
                        if (session != null) {
                            SDProtocol.SDMItemUniqueInfo.Builder builder = SDProtocol.SDMItemUniqueInfo.newBuilder();
                            builder.setUniqueInfo(path);
                            SDProtocol.SDMItemUniqueInfo item = builder.build();
                            long size = item.getSerializedSize();
                            byte[] data = item.toByteArray();

                            // Each deleted path is reported at once in its own SDM_DELETE_ALL
                            // response, before the final reply that handleMessage sends.
                            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderWithParams(
                                    SDProtocol.SDMHeader.MsgFlag.Res,
                                    SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                                    SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL,
                                    SDProtocol.SDMHeader.ErrType.SUCCESS,
                                    0,
                                    size,
                                    0, 0);
                            session.sendMessage(resHeader, data);
                        }
                    }

                }//for
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            AppGlobals.logException(e, null);
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return -1;
        }
        return 0;
    }

    /**
     * Sends the non-camera videos either as records (count mode, returning how many were sent) or
     * as whole files through sendFileByPath (returning 0); it returns 0 early if external storage
     * is not mounted or the query gives no cursor.
     */
    public int sendVideoList(SDProtocol.SDMHeader header, boolean inCountMode) {
        if (!AppGlobals.isExternalMounted()) {
            return 0;
        }
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = ResolverSession.resolver.query(uri,
                null, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " <> ? AND "
                        + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " <> ? AND "
                        + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " <> ?",// Skip Camera Roll
                new String[]{"Camera", "camera", "100ANDRO"}, null);
        if (cursor == null) {
            AppGlobals.writeLog("getAllVideos() cursor is null");
            return 0;
        }
        int count = 0;
        // A header param3 of 1 caps file sends at AppGlobals.firstSendLimit; a null header means
        // no cap.
        boolean limited = header != null && (header.getNParam3() == 1);
        AppGlobals.pendingCount = 0;
        int sent = 0;
        while (cursor.moveToNext() && !AppGlobals.transferCancelled) {
            SDProtocol.SDMVideo item = buildVideo(cursor, false);
            if (inCountMode) {
                // count is increased before the send, so if the second of three sends fails the
                // loop stops and 2 is returned.
                count++;
                SDProtocol.SDMHeader reqHeader = MessageFactory.buildHeader(
                        SDProtocol.SDMHeader.MsgFlag.Res,
                        SDProtocol.SDMHeader.MsgType.SD_TYPE_VIDEO,
                        SDProtocol.SDMHeader.OptType.SDM_GET_COUNT,
                        SDProtocol.SDMHeader.ErrType.SUCCESS,
                        0, item.getSerializedSize(), 0, 0, 1);
                if (session != null) {
                    if (session.sendMessage(reqHeader, item.toByteArray()) < 0) {
                        break;
                    }
                }
            } else {
                // Videos that are not on the wanted list are skipped and do not count toward the
                // send limit.
                if (!isDuplicate(item.getVideoDisplayName(), item.getVideoFileSize())) continue;
                this.currentVideo = MessageFactory.buildVideoWithId(
                        item.getVideoTitle(), item.getVideoPath(),
                        null, 0, item.getVideoFileSize(), item.getVideoId());
                String path = item.getVideoPath();
                if (sendFileByPath(header, path) >= 0) {
                    sent++;
                } else {
                    break;
                }
                if (limited) {
                    if (sent >= AppGlobals.firstSendLimit) break;
                }
            }
        }//while
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // The wanted list is used for one run only; a later request must send it again.
        pendingVideos.clear();
        return inCountMode ? count : 0;
    }//sendVideoList

    /**
     * Builds a map from path to md5 out of <video> elements, using a tag stack so text is credited
     * to the innermost open tag and one FileRecord reused for each video.
     */
    public Map<String, String> parseMd5Xml(final String xmlFile) {
        Map<String, String> map = new HashMap<String, String>();
        LocalBackupService.FileRecord record = new LocalBackupService.FileRecord();
        Reader ins = null;
        try {
            ins = new FileReader(new File(xmlFile));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(ins);
            int eventType = parser.getEventType();
            Stack<String> stack = new Stack<String>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        AppLogger.getInstance().d(TAG, " Start document");
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        AppLogger.getInstance().d(TAG, "startTag " + tag);
                        stack.push(tag);
                        // The shared record is cleared at each <video> start so values do not
                        // carry over from the previous entry.
                        if (tag.equals("video")) {
                            record.clear();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        AppLogger.getInstance().d(TAG, "endTag " + tag);
                        if (tag.equals("video")) {
                            // A <video> with no path fails this assertion; the
                            // AssertionFailedError is caught below, parsing stops, and the entries
                            // gathered so far are returned.
                            Assert.assertNotNull(record.path);
                            // Repeated paths keep the md5 from the last occurrence; for example,
                            // <video><path>/a.mp4</path><md5>x</md5></video> adds "/a.mp4" mapped
                            // to "x".
                            map.put(record.path, record.md5);
                        }
                        stack.pop();
                        break;
                    case XmlPullParser.TEXT:
                        String currentTag = stack.peek();
                        String value = parser.getText().trim();
                        AppLogger.getInstance().d(TAG, "text: " + value);
                        // Text that is only whitespace, such as the indentation between tags, is
                        // ignored and cannot blank a field.
                        if (value.length() > 0) {
                            if (currentTag.equals("path")) {
                                record.path = value;
                            } else if (currentTag.equals("md5")) {
                                record.md5 = value;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }//while
            // The reader is also closed in finally; a Reader that is closed a second time does
            // nothing.
            ins.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            AppGlobals.logException(e, null);
        } catch (IOException e) {
            e.printStackTrace();
            AppGlobals.logException(e, null);
        } catch (AssertionFailedError e) {
            e.printStackTrace();
            AppGlobals.writeLog(xmlFile + ": " + e.getMessage());
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    public String[] listVideoPaths() {
        return queryVideoPaths();
    }

    /**
     * Lists the DATA path of every external video with no bucket filter; an unmounted store or a
     * null cursor gives an empty array rather than null.
     */
    public String[] queryVideoPaths() {
        Vector<String> vector = new Vector<String>();
        if (AppGlobals.isExternalMounted()) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = ResolverSession.resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    vector.add(path);// path string
                }//while
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }//if
        return vector.toArray(new String[vector.size()]);
    }

    /**
     * Returns the paths found in the MD5 XML file in HashMap order, which is unspecified, and an
     * empty array when nothing could be parsed.
     */
    public String[] getXmlKeys(String file) {
        Map<String, String> map = parseMd5Xml(file);
        String[] arr = new String[0];
        return map.keySet().toArray(arr);
    }


}
