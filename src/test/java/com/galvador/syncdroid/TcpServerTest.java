/*
 * Drives the TCP sync server through SyncClient over loopback: a handshake and the session's close
 * as seen in the UI messages the server posts, a call-log list cancelled after its first item, and
 * a server whose port is already taken.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import SyncDroid.SDProtocol.SDMCallLog;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TcpServerTest {

    @Test
    public void handshakeIsAnsweredAndPostedAndCloseEndsTheSession() throws Exception {
        final List<Integer> posted = new ArrayList<Integer>();
        // The server thread posts here; Robolectric runs the posts only when the test idles the
        // main looper, so the waits below idle as they poll, up to 500 rounds of 20 ms, about 10
        // s.
        AppGlobals.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(msg.what);
            }
        };
        try (SyncClient c = new SyncClient()) {
            SyncClient.Msg hello = c.request(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 0, 0, 0, null);
            assertEquals(MsgType.SD_TYPE_STATUS, hello.header.getNType());
            for (int i = 0; i < 500 && posted.isEmpty(); i++) {
                Thread.sleep(20);
                SyncClient.idle();
            }
            assertEquals(100, (int) posted.get(0));
            assertTrue(AppGlobals.tcpSocketConnected);

            // The server should end the session on this request by closing the socket, so the next
            // read meets end of stream and readFully throws EOFException.
            c.send(MsgType.SD_TYPE_STATUS, OptType.SDM_GET, 0x64, 0, 0, null);
            try {
                c.receive();
                fail("the session is still open");
            } catch (EOFException expected) {
                // the server closed the socket
            }
            for (int i = 0; i < 500 && posted.size() < 2; i++) {
                Thread.sleep(20);
                SyncClient.idle();
            }
            assertEquals(2, posted.size());
            assertFalse(AppGlobals.tcpSocketConnected);
        } finally {
            // The handler is static; clearing it keeps later tests' servers from adding to this
            // list.
            AppGlobals.uiHandler = null;
        }
    }

    @Test
    public void cancelStopsAList() throws Exception {
        try (SyncClient c = new SyncClient()) {
            for (int i = 1; i <= 3; i++) {
                ContentValues v = new ContentValues();
                v.put(CallLog.Calls.NUMBER, "555000" + i);
                v.put(CallLog.Calls.DATE, i * 1000L);
                v.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                c.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
            }
            SyncClient.Msg first = c.request(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, 0, 0, 0, null);
            assertEquals("5550001", SDMCallLog.parseFrom(first.body).getCallNum());
            // Answering the first item's message with CANCEL instead of asking for its data makes
            // the server skip the other two rows and send its closing header with error CANCEL.
            c.reply(MsgType.SD_TYPE_CALLLOG, OptType.SDM_GET, ErrType.CANCEL);
            SDMHeader end = c.receive().header;
            assertEquals(ErrType.CANCEL, end.getNError());
            // The round trip makes sure the cancelled list has been wound up before the flag is
            // read.
            c.sync();
            assertFalse(AppGlobals.transferCancelled); // the next list is not cancelled
        }
    }

    @Test
    public void aServerThatCannotBindItsPortEnds() throws Exception {
        // Holding SERVER_PORT makes the server's bind fail; join waits at most 5 s for its thread
        // to end.
        try (ServerSocket taken = new ServerSocket(explorer.core.file.util.FileUtils.SERVER_PORT)) {
            TcpServer server = new TcpServer(RuntimeEnvironment.getApplication().getContentResolver(), null);
            server.start();
            server.join(5000);
            assertFalse(server.isAlive());
        }
    }
}
