package com.galvador.syncdroid;

import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMHeaderTag;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.galvador.syncdroid.data.MessageFactory;
import com.google.protobuf.Message;

import host.HostProvider;
import host.MediaScanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The PC's side of the sync link, for tests: starts the server as the app does (the start
 * broadcast; the service intent it starts is built with Robolectric), connects over loopback and
 * speaks the framing: a 5-byte SDMHeaderTag, the SDMHeader, then nDataLen bytes of body.
 */
class SyncClient implements AutoCloseable {
    /** Answer to a file's start message when its data is wanted: any error but SUCCESS. */
    static final ErrType NEED_DATA = ErrType.PART_SUCCESS;

    static class Msg {
        final SDMHeader header;
        final byte[] body;

        Msg(SDMHeader header, byte[] body) {
            this.header = header;
            this.body = body;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<TransferService> service;
    private final Socket socket;
    private final DataInputStream in;

    /** Mounted external storage with free space, the host's providers and media scanner, then the server. */
    SyncClient() throws Exception {
        HostProvider.install();
        MediaScanner.register(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        AppGlobals.transferCancelled = false;
        app.sendBroadcast(new Intent("NotifySyncDroidServiceStart"));
        idle();
        service = Robolectric.buildService(TransferService.class, shadowOf(app).getNextStartedService()).create();
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", explorer.core.file.util.FileUtils.SERVER_PORT);
            } catch (IOException e) {
                if (i == 200) throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
    }

    void send(MsgFlag flag, MsgType type, OptType opt, ErrType err, long p1, long p2, long p3, byte[] body)
            throws IOException {
        SDMHeader header = MessageFactory.buildHeader(flag, type, opt, err, 0, body == null ? 0 : body.length, p1, p2, p3);
        OutputStream out = socket.getOutputStream();
        out.write(SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build().toByteArray());
        out.write(header.toByteArray());
        if (body != null) out.write(body);
        out.flush();
    }

    void send(MsgType type, OptType opt, long p1, long p2, long p3, Message body) throws IOException {
        send(MsgFlag.Req, type, opt, ErrType.SUCCESS, p1, p2, p3, body == null ? null : body.toByteArray());
    }

    /** Answers a message of the server's, as the server's loops wait for. */
    void reply(MsgType type, OptType opt, ErrType err) throws IOException {
        send(MsgFlag.Res, type, opt, err, 0, 0, 0, null);
    }

    Msg receive() throws IOException {
        byte[] tag = new byte[5];
        in.readFully(tag);
        byte[] header = new byte[SDMHeaderTag.parseFrom(tag).getHeadLen()];
        in.readFully(header);
        SDMHeader h = SDMHeader.parseFrom(header);
        byte[] body = new byte[(int) h.getNDataLen()];
        in.readFully(body);
        return new Msg(h, body);
    }

    Msg request(MsgType type, OptType opt, long p1, long p2, long p3, Message body) throws IOException {
        send(type, opt, p1, p2, p3, body);
        return receive();
    }

    /**
     * Reads a list or a file up to the closing header (the first whose error is not SUCCESS), which
     * comes last. Answers each item's first message, every chunk that asks (nParam3 20) and every
     * chunk of a single file (SDM_GET_ONE).
     */
    List<Msg> transfer() throws IOException {
        List<Msg> all = new ArrayList<Msg>();
        Msg m;
        do {
            m = receive();
            all.add(m);
            SDMHeader h = m.header;
            if (h.getNError() == ErrType.SUCCESS && (h.getNParam1() == 0 || h.getNParam3() == 20
                    || h.getNParam1() == 1 && h.getNOptType() == OptType.SDM_GET_ONE)) {
                reply(h.getNType(), h.getNOptType(), NEED_DATA);
            }
        } while (m.header.getNError() == ErrType.SUCCESS);
        return all;
    }

    /** Asks for a count; per-item messages come first, the count header has no body. */
    SDMHeader count(MsgType type) throws IOException {
        send(type, OptType.SDM_GET_COUNT, 0, 0, 0, null);
        Msg m;
        do {
            m = receive();
        } while (m.body.length > 0);
        return m.header;
    }

    /**
     * A handshake round trip, after which the session's earlier work is done; then runs what that
     * work posted to the main thread (broadcasts, UI messages).
     */
    void sync() throws IOException {
        request(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 0, 0, 0, null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        service.destroy();
    }
}
