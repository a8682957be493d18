/*
 * Finds documents by querying MediaStore.Files for rows whose MIME type equals one of a fixed
 * list, then either counts them or sends each through sendFileByPath. Before every send the
 * document's metadata goes into currentFile, which the start, data and end message hooks read.
 * handleOperation answers the PC's acknowledgements, single-file requests and deletes, and
 * processFile removes a path's MediaStore row.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMGeneralFile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;

/**
 * Documents (PDF, office and text files) found in MediaStore.Files: the list is sent to the PC
 * file by file as SDMGeneralFile, like the other media lists.
 */
public class DocumentHandler extends MediaTransferHandler {
    /**
     * Each entry binds one "?" in the selection built by queryDocuments, so this array sets both
     * the placeholder count and the arguments.
     */
    private static final String[] DOCUMENT_TYPES = {
            "application/pdf", "text/plain", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
    /**
     * Must be set before each sendFileByPath call, because the create*Message hooks build their
     * messages from it.
     */
    SDMGeneralFile currentFile;

    public DocumentHandler(ContentResolver contentResolver, TcpSession session) {
        super(contentResolver, session);
    }

    private static Cursor queryDocuments() {
        StringBuilder selection = new StringBuilder();
        // One clause per type joined by OR: three types give "mime_type = ? OR mime_type = ? OR
        // mime_type = ?".
        for (int i = 0; i < DOCUMENT_TYPES.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append(MediaStore.Files.FileColumns.MIME_TYPE).append(" = ?");
        }
        // A null projection returns every column, so DATA and SIZE are both there for
        // sendDocumentList.
        return ResolverSession.resolver.query(MediaStore.Files.getContentUri("external"),
                null, selection.toString(), DOCUMENT_TYPES, null);
    }

    public int getDocumentCount() {
        return sendDocumentList(null, true);
    }

    /**
     * Returns the document count in count mode. Otherwise sends each document with sendFileByPath
     * until cancelled, at most firstSendLimit of them when param3 == 1, and returns 0; -1 if the
     * provider gives no cursor.
     */
    public int sendDocumentList(SDProtocol.SDMHeader header, boolean inCountMode) {
        Cursor cursor = queryDocuments();
        // Also hit in count mode, so a count of -1 means the query failed rather than no
        // documents.
        if (cursor == null) {
            AppGlobals.writeLog("getAllDocuments() cursor is null");
            return -1;
        }
        if (inCountMode) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        // Only a non-null header with param3 equal to 1 limits the send.
        boolean limited = header != null && (header.getNParam3() == 1);
        int sent = 0;
        // The cancel flag is checked before each row, so a cancel stops the list at the next
        // document.
        while (cursor.moveToNext() && !AppGlobals.transferCancelled) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            // The name is the text after the last '/', e.g. "/sdcard/Documents/a.pdf" gives
            // "a.pdf"; with no '/' the whole path is used.
            this.currentFile = MessageFactory.buildGeneralFile(
                    path.substring(path.lastIndexOf("/") + 1), path,
                    SDMGeneralFile.FileType.OTHER_TYPE, null, 0, size);
            // A failed send ends the list, yet the method still returns 0.
            if (sendFileByPath(header, path) < 0) {
                break;
            }
            // Thanks to short-circuiting, sent only counts when limited; with a limit of 5 the
            // loop stops right after the fifth document.
            if (limited && ++sent >= AppGlobals.firstSendLimit) {
                break;
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return 0;
    }

    /**
     * ALL_SUCCESS and CANCEL are echoed (CANCEL clears the cancel flag); SDM_GET_ONE sends the file
     * named by an SDMGeneralFile, SDM_DELETE deletes it. Other operations return -1.
     */
    public int handleOperation(SDProtocol.SDMHeader header, byte[] data) {
        if (header.getNError() == SDProtocol.SDMHeader.ErrType.ALL_SUCCESS
                || header.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
            if (header.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
                // Clearing the flag here lets the next list send run instead of stopping at its
                // first row.
                AppGlobals.transferCancelled = false;
            }
            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderBasic(SDProtocol.SDMHeader.MsgFlag.Res,
                    header.getNType(), header.getNOptType(), header.getNError());
            return session.sendMessage(resHeader, null);
        }
        if (header.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_GET_ONE) {
            return sendGeneralFile(header, data);
        }
        if (header.getNOptType() == SDProtocol.SDMHeader.OptType.SDM_DELETE) {
            SDMGeneralFile file = null;
            try {
                // A payload that does not parse as an SDMGeneralFile returns -1 and sends no
                // response.
                file = SDMGeneralFile.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                AppGlobals.logException(e, null);
                return -1;
            }
            boolean deleted = deleteAndProcess(file.getFilePathName());
            // The reply reports SUCCESS only when deleteAndProcess returned true, otherwise
            // UNKNOWN_ERROR.
            SDProtocol.SDMHeader resHeader = MessageFactory.buildHeaderBasic(SDProtocol.SDMHeader.MsgFlag.Res,
                    header.getNType(), header.getNOptType(),
                    deleted ? SDProtocol.SDMHeader.ErrType.SUCCESS : SDProtocol.SDMHeader.ErrType.UNKNOWN_ERROR);
            return session.sendMessage(resHeader, null);
        }
        // Unhandled operations get no reply.
        return -1;
    }

    /**
     * Start and end messages both carry the full metadata of the document being sent.
     */
    @Override
    protected GeneratedMessage createStartMessage() {
        return currentFile;
    }

    @Override
    protected GeneratedMessage createEndMessage() {
        return currentFile;
    }

    @Override
    protected GeneratedMessage createDataMessage(ByteString data, int len) {
        // Chunks carry no name or path, only the bytes, their length and the total size taken from
        // currentFile.
        return MessageFactory.buildGeneralFile(null, null, SDMGeneralFile.FileType.OTHER_TYPE, data, len,
                currentFile.getFileSize());
    }

    @Override
    protected String getDefaultSavePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    @Override
    public boolean processFile(String path) {
        // With no resolver nothing is deleted and false is returned.
        if (ResolverSession.resolver == null) {
            return false;
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        // Matches rows whose DATA column equals the path exactly; true only when at least one row
        // was removed.
        int deletedRows = ResolverSession.resolver.delete(uri, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{path});
        return deletedRows > 0;
    }
}
