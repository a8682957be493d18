package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMHeaderTag;

import com.galvador.syncdroid.data.MessageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TcpServerTest {

    static Socket connect() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 8335);
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void send(Socket socket, SDMHeader header) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build().toByteArray());
        out.write(header.toByteArray());
        out.flush();
    }

    static SDMHeader receive(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] tag = new byte[5];
        in.readFully(tag);
        byte[] header = new byte[SDMHeaderTag.parseFrom(tag).getHeadLen()];
        in.readFully(header);
        return SDMHeader.parseFrom(header);
    }

    @Test
    public void statusHandshakeIsEchoedAndMarksConnected() throws Exception {
        AppGlobals.checkedStorage = false;
        ServiceController<TransferService> service = Robolectric.buildService(TransferService.class).create();
        try (Socket socket = connect()) {
            SDMHeader hello = MessageFactory.buildHeader(MsgFlag.Req, MsgType.SD_TYPE_STATUS, OptType.SDM_GET,
                    ErrType.SUCCESS, 0, 0, 1, 0, 0);
            send(socket, hello);
            assertEquals(hello, receive(socket));
            for (int i = 0; i < 50 && !AppGlobals.checkedStorage; i++) Thread.sleep(20);
            assertTrue(AppGlobals.checkedStorage);
        } finally {
            service.destroy();
        }
    }
}
