/*
 * Drives the phone's sync protocol end to end through SyncClient for call-log and bookmark items.
 * Each test adds an item, adds it again, counts, lists, deletes, counts again and finally sends a
 * body that does not parse. The two tests follow the same sequence and differ only in the message
 * type and in how the listed item differs from the one sent. Each client is closed by
 * try-with-resources when its test ends.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;

import SyncDroid.SDProtocol.SDMBookmark;
import SyncDroid.SDProtocol.SDMCallLog;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogBookmarkSyncTest {

    @Test
    public void callLogIsAddedCountedListedAndDeleted() throws Exception {
        MsgType type = MsgType.SD_TYPE_CALLLOG;
        // The call's id field is left unset here; the listing is expected to return it filled in
        // with the unique info that the add answered with.
        SDMCallLog call = SDMCallLog.newBuilder().setCallNum("5551234").setCallDateMSec(1000)
                .setCallDurationSec(60).setCallType(SDMCallLog.CallType.OUTGOING_TYPE).build();
        try (SyncClient c = new SyncClient()) {
            SyncClient.Msg r = c.request(type, OptType.SDM_ADD, 0, 0, 0, call);
            SDMItemUniqueInfo id = SDMItemUniqueInfo.parseFrom(r.body);
            // Adding an identical call a second time answers with NParam1 of 1 instead of storing
            // a second row, which the count of 1 then confirms.
            assertEquals(1, c.request(type, OptType.SDM_ADD, 0, 0, 0, call).header.getNParam1()); // already there
            assertEquals(1, c.count(type).getNParam2());

            c.send(type, OptType.SDM_GET, 0, 0, 0, null);
            // An SDM_GET answer arrives as one message per stored item plus a final message, so
            // one stored call gives two messages.
            List<SyncClient.Msg> list = c.transfer();
            assertEquals(2, list.size());
            // The unique info is a decimal string parsed with Integer.parseInt and set on a copy
            // of the sent call, so the whole listed message can be compared in one assertion.
            assertEquals(call.toBuilder().setId(Integer.parseInt(id.getUniqueInfo())).build(),
                    SDMCallLog.parseFrom(list.get(0).body));

            assertEquals(ErrType.SUCCESS, c.request(type, OptType.SDM_DELETE, 0, 0, 0, id).header.getNError());
            assertEquals(0, c.count(type).getNParam2());

            // a call that does not parse
            c.send(MsgFlag.Req, type, OptType.SDM_ADD, ErrType.SUCCESS, 0, 0, 0, new byte[]{-1, 1});
            // The eight-argument send writes raw body bytes with an explicit flag and error field,
            // so a body that is not a valid message can reach the phone, which answers
            // CANT_ACCESS.
            assertEquals(ErrType.CANT_ACCESS, c.receive().header.getNError());
        }
    }

    @Test
    public void bookmarkIsAddedCountedListedAndDeleted() throws Exception {
        MsgType type = MsgType.SD_TYPE_BOOKMARK;
        SDMBookmark mark = SDMBookmark.newBuilder().setTitle("Example").setUrl("http://example.org/").build();
        try (SyncClient c = new SyncClient()) {
            SyncClient.Msg r = c.request(type, OptType.SDM_ADD, 0, 0, 0, mark);
            SDMItemUniqueInfo id = SDMItemUniqueInfo.parseFrom(r.body);
            assertEquals(1, c.request(type, OptType.SDM_ADD, 0, 0, 0, mark).header.getNParam1()); // already there
            assertEquals(1, c.count(type).getNParam2());

            c.send(type, OptType.SDM_GET, 0, 0, 0, null);
            List<SyncClient.Msg> list = c.transfer();
            assertEquals(2, list.size());
            // Unlike the call log, the listed bookmark differs from the one sent only by its
            // bookmark field being 1.
            assertEquals(mark.toBuilder().setBookmark(1).build(), SDMBookmark.parseFrom(list.get(0).body));

            assertEquals(ErrType.SUCCESS, c.request(type, OptType.SDM_DELETE, 0, 0, 0, id).header.getNError());
            assertEquals(0, c.count(type).getNParam2());

            // a bookmark that does not parse
            c.send(MsgFlag.Req, type, OptType.SDM_ADD, ErrType.SUCCESS, 0, 0, 0, new byte[]{-1, 1});
            assertEquals(ErrType.CANT_ACCESS, c.receive().header.getNError());
        }
    }
}
