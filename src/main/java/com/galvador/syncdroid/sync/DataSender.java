package com.galvador.syncdroid.sync;

import SyncDroid.SDProtocol.SDMBookmark;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMHeaderTag;
import SyncDroid.SDProtocol.SDMPHONEINFO;

import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;

import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.data.CallLogSync;
import com.galvador.syncdroid.data.ContactManager;
import com.galvador.syncdroid.data.MessageFactory;
import com.galvador.syncdroid.data.SmsHandler;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * The sending phone's side of TcpServer's protocol. Every frame is a 5-byte SDMHeaderTag, the
 * SDMHeader and nDataLen bytes of body, and the receiver answers the same way. A send is STATUS
 * SDM_ADD SUCCESS param1=0, then per category STATUS ALL_SUCCESS (param1 the type, param2 the
 * count, param3 the total) and its items as SDM_ADD requests, then STATUS SUCCESS param1=2. Records
 * go one request each; files go as a start (param1=0), chunks (param1=1, param3=20 asks for a
 * reply) and an end (param1=2). Progress goes to the handler as messages 257 to 259, and 261 when
 * the receiver is gone; AppGlobals.transferCancelled set by Stop, or by a reply whose param3 is -1 after the
 * receiver's Stop, ends the send.
 */
public class DataSender {
    private static DataSender instance;
    private ContentResolver resolver;
    private Socket socket;
    private Handler handler;
    private byte[] replyBody;

    public static synchronized DataSender getInstance(ContentResolver resolver) {
        if (instance == null) {
            instance = new DataSender();
        }
        instance.resolver = resolver;
        return instance;
    }

    /** The receiver starts its server a moment after it was accepted, so five tries 2 s apart. */
    public boolean connect(String ip, int port) {
        disconnect();
        for (int i = 0; i < 5; i++) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(ip, port), 20000);
                socket = s;
                return true;
            } catch (IOException e) {
                AppGlobals.writeLog("connect " + ip + ":" + port + " " + e);
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }

    /** Asks the receiver to close the link, then closes it. */
    public void close() {
        try {
            status(0x64, false);
        } catch (IOException e) {
            AppGlobals.logException(e, "close");
        }
        disconnect();
    }

    /** 1 when this app is the receiver's default SMS app, 0 when not, -1 when the receiver is gone. */
    public int requestPhoneInfo() {
        try {
            return (int) request(MsgType.SD_TYPE_FILE_INFO, OptType.SDM_GET, ErrType.SUCCESS, 1, 0, 0, null, true).getNParam2();
        } catch (Exception e) {
            AppGlobals.logException(e, "requestPhoneInfo");
            return -1;
        }
    }

    /** The receiver's free internal storage in MB, -1 when the receiver is gone. */
    public long queryInternalSpace() {
        try {
            request(MsgType.SD_TYPE_FILE_INFO, OptType.SDM_GET, ErrType.SUCCESS, 0, 0, 0, null, true);
            return SDMPHONEINFO.parseFrom(replyBody).getInternalCardAvaiableSizeMB();
        } catch (Exception e) {
            AppGlobals.logException(e, "queryInternalSpace");
            return -1;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** true opens a send on the receiver, false ends it (after Stop too) so that it shows its summary. */
    public void setSending(boolean sending) {
        try {
            status(sending ? 0 : 2, true);
        } catch (IOException e) {
            gone(e);
        }
    }

    /**
     * Sends one category: ids are app uids or media store ids, or null for SMS, bookmarks, call log
     * and contacts, which go whole; total is their byte size, or the record count.
     */
    public void send(MsgType type, long[] ids, long total) {
        if (AppGlobals.transferCancelled || socket == null) {
            return;
        }
        try {
            request(MsgType.SD_TYPE_STATUS, OptType.SDM_ADD, ErrType.ALL_SUCCESS, type.getNumber(),
                    ids != null ? ids.length : total, total, null, true);
            if (ids == null) {
                sendRecords(type);
            }
            for (int i = 0; ids != null && i < ids.length && !AppGlobals.transferCancelled; i++) {
                String[] item = locate(type, ids[i]);
                if (item != null && new File(item[1]).isFile()) {
                    sendFile(type, item[0], item[1]);
                }
            }
        } catch (IOException e) {
            gone(e);
        }
    }

    private void sendRecords(MsgType type) throws IOException {
        Cursor cursor;
        if (type == MsgType.SD_TYPE_SMS) {
            cursor = resolver.query(Uri.parse("content://sms/"), null, null, null, "date desc");
        } else if (type == MsgType.SD_TYPE_CALLLOG) {
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID}, null, null, null);
        } else if (type == MsgType.SD_TYPE_CONTACT) {
            cursor = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                    RawContacts.DELETED + " = ?", new String[]{"0"}, null);
        } else {
            cursor = resolver.query(Uri.parse("content://browser/bookmarks"), null, null, null, null);
        }
        ContactManager contacts = new ContactManager(resolver, null);
        Map<Integer, String> groups = type == MsgType.SD_TYPE_CONTACT ? contacts.loadGroupNames() : null;
        try {
            while (cursor != null && cursor.moveToNext() && !AppGlobals.transferCancelled) {
                GeneratedMessage record;
                if (type == MsgType.SD_TYPE_SMS) {
                    record = SmsHandler.buildSms(cursor);
                } else if (type == MsgType.SD_TYPE_CALLLOG) {
                    record = CallLogSync.readCallLog(resolver, cursor.getLong(0));
                } else if (type == MsgType.SD_TYPE_CONTACT) {
                    record = contacts.buildContact(cursor, 0, groups);
                } else {
                    record = bookmark(cursor);
                }
                if (record != null) {
                    request(type, OptType.SDM_ADD, ErrType.SUCCESS, 0, 1, 0, record, true);
                    progress(1, 1, "");
                    done(type, 1);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** As BookmarkSyncer streams them: bookmarks with a URL. */
    private static SDMBookmark bookmark(Cursor cursor) {
        String url = cursor.getString(cursor.getColumnIndex("url"));
        if (cursor.getInt(cursor.getColumnIndex("bookmark")) != 1 || url == null) {
            return null;
        }
        String title = cursor.getString(cursor.getColumnIndex("title"));
        SDMBookmark.Builder builder = SDMBookmark.newBuilder().setBookmark(1).setUrl(url);
        return title != null ? builder.setTitle(title).build() : builder.build();
    }

    /** The name and path of an app by its uid, or of a media file by its media store id. */
    private String[] locate(MsgType type, long id) {
        if (type == MsgType.SD_TYPE_APP) {
            PackageManager pm = AppGlobals.appContext.getPackageManager();
            String[] packages = pm.getPackagesForUid((int) id);
            try {
                ApplicationInfo info = pm.getApplicationInfo(packages[0], 0);
                return new String[]{info.loadLabel(pm).toString(), info.publicSourceDir};
            } catch (Exception e) {
                AppGlobals.logException(e, "app " + id);
                return null;
            }
        }
        Uri uri = type == MsgType.SD_TYPE_PHOTO ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == MsgType.SD_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path == null ? null : new String[]{new File(path).getName(), path};
    }

    private void sendFile(MsgType type, String name, String path) throws IOException {
        long size = new File(path).length();
        post(257, 0, 0, name);
        request(type, OptType.SDM_ADD, ErrType.SUCCESS, 0, 1, 0, item(type, name, path, null, 0, size), false);
        InputStream in = new FileInputStream(path);
        byte[] buffer = new byte[102400];
        long sent = 0;
        int read;
        try {
            while (!AppGlobals.transferCancelled && (read = in.read(buffer)) > 0) {
                request(type, OptType.SDM_ADD, ErrType.SUCCESS, 1, 1, 20,
                        item(type, name, path, ByteString.copyFrom(buffer, 0, read), read, size), true);
                sent += read;
                progress(sent, size, name);
            }
        } finally {
            in.close();
        }
        if (!AppGlobals.transferCancelled) {
            request(type, OptType.SDM_ADD, ErrType.SUCCESS, 2, 1, 0, item(type, name, path, null, 0, size), true);
            done(type, size);
        }
    }

    /** The start, chunk and end bodies of a file, through the handlers' own builders. */
    private static GeneratedMessage item(MsgType type, String name, String path, ByteString data, int len, long size) {
        switch (type) {
            case SD_TYPE_APP:
                return MessageFactory.buildApp(name, path, null, null, data, len, size, 0, null, null, false, false);
            case SD_TYPE_PHOTO:
                return MessageFactory.buildPhoto(false, false, name, path, data, len, size, 0);
            case SD_TYPE_AUDIO:
                return MessageFactory.buildAudioSimple(name, path, data, len, size);
            default:
                return MessageFactory.buildVideoWithId(name, path, data, len, size, 0);
        }
    }

    private void status(long param1, boolean reply) throws IOException {
        request(MsgType.SD_TYPE_STATUS, OptType.SDM_ADD, ErrType.SUCCESS, param1, 0, 0, null, reply);
    }

    /** Writes one frame; with reply set, reads the answer's header and keeps its body in replyBody. */
    private SDMHeader request(MsgType type, OptType opt, ErrType error, long param1, long param2, long param3,
                              GeneratedMessage body, boolean reply) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        byte[] data = body == null ? new byte[0] : body.toByteArray();
        SDMHeader header = MessageFactory.buildHeader(MsgFlag.Req, type, opt, error, 0, data.length, param1, param2, param3);
        OutputStream out = socket.getOutputStream();
        out.write(SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build().toByteArray());
        out.write(header.toByteArray());
        out.write(data);
        out.flush();
        if (!reply) {
            return null;
        }
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] tag = new byte[5];
        in.readFully(tag);
        byte[] head = new byte[SDMHeaderTag.parseFrom(tag).getHeadLen()];
        in.readFully(head);
        SDMHeader answer = SDMHeader.parseFrom(head);
        replyBody = new byte[(int) answer.getNDataLen()];
        in.readFully(replyBody);
        if (answer.getNParam3() == -1) {
            AppGlobals.transferCancelled = true;   // the receiver's Stop
        }
        return answer;
    }

    /** Message 258: arg1 the item's bytes sent, arg2 its size; a value that is not a positive int goes in obj. */
    private void progress(long sent, long size, String name) {
        int arg1 = sent > Integer.MAX_VALUE ? -1 : (int) sent;
        int arg2 = size > Integer.MAX_VALUE ? -1 : (int) size;
        post(258, arg1, arg2, arg1 > 0 && arg2 > 0 ? name : (Object) Long.valueOf(arg1 > 0 ? size : sent));
    }

    /** Message 259: arg1 the type, arg2 the size, or -1 with the size in obj. */
    private void done(MsgType type, long size) {
        post(259, type.getNumber(), size > Integer.MAX_VALUE ? -1 : (int) size, Long.valueOf(size));
    }

    private void gone(IOException e) {
        AppGlobals.logException(e, "send");
        disconnect();
        post(261, 0, 0, null);
    }

    private void post(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }
}
