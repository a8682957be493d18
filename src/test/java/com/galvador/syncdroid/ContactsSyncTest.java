/*
 * Exercises contact sync over the same protocol: adding, duplicate detection, listing, rewriting
 * one phone row, deleting one or all contacts, and a backup round trip through an XML file. The
 * add helper checks that each add is new and returns the id the phone assigned, which later update
 * and delete requests use. Some steps also query the contacts provider directly through the app's
 * ContentResolver, to see what the protocol did to the stored Data rows.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SyncDroid.SDProtocol.SDMContact;
import SyncDroid.SDProtocol.SDMContact.SDMPhone;
import SyncDroid.SDProtocol.SDMContact.SDMStructuredName;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.galvador.syncdroid.data.ContactList;
import com.galvador.syncdroid.data.ContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private static final MsgType CONTACT = MsgType.SD_TYPE_CONTACT;

    /**
     * Builds a contact with the given first name, the family name Lee and one mobile number; two
     * calls with the same arguments give equal messages, which the duplicate check relies on.
     */
    static SDMContact contact(String given, String number) {
        return SDMContact.newBuilder()
                .setStructuredName(SDMStructuredName.newBuilder().setNameGiven(given).setNameFamily("Lee"))
                .addPhone(SDMPhone.newBuilder().setPhoneNumber(number).setPhoneType(SDMPhone.PhoneType.TYPE_MOBILE))
                .build();
    }

    /**
     * Adds a contact, asserts NParam1 is 0 (newly added, as opposed to 1 for an existing match)
     * and parses the unique info string as a long id.
     */
    static long add(SyncClient c, SDMContact contact) throws Exception {
        SyncClient.Msg r = c.request(CONTACT, OptType.SDM_ADD, 0, 0, 0, contact);
        assertEquals(0, r.header.getNParam1());
        return Long.parseLong(SDMItemUniqueInfo.parseFrom(r.body).getUniqueInfo());
    }

    @Test
    public void addedContactIsCountedAndListed() throws Exception {
        try (SyncClient c = new SyncClient()) {
            long id = add(c, contact("Ann", "5551234"));
            SyncClient.Msg again = c.request(CONTACT, OptType.SDM_ADD, 0, 0, 0, contact("Ann", "5551234"));
            assertEquals(1, again.header.getNParam1()); // already there, not added twice

            // The second add created no row, so the count in NParam2 stays at 1.
            assertEquals(1, c.count(CONTACT).getNParam2());

            c.send(CONTACT, OptType.SDM_GET, 0, 0, 0, null);
            List<SyncClient.Msg> list = c.transfer();
            // The listing is one message for the contact, then a closing message whose error field
            // is ALL_SUCCESS.
            assertEquals(2, list.size());
            SDMContact listed = SDMContact.parseFrom(list.get(0).body);
            assertEquals(id, listed.getId());
            assertEquals("Ann", listed.getStructuredName().getNameGiven());
            assertEquals("5551234", listed.getPhone(0).getPhoneNumber());
            assertEquals(ErrType.ALL_SUCCESS, list.get(1).header.getNError());
        }
    }

    @Test
    public void aLoneContactWithOneDataRowIsListed() throws Exception {
        try (SyncClient c = new SyncClient()) {
            // This contact has only a structured name and no phone, so it has a single data row;
            // the listing must still return it.
            add(c, SDMContact.newBuilder().setStructuredName(SDMStructuredName.newBuilder().setNameGiven("Bo")).build());
            c.send(CONTACT, OptType.SDM_GET, 0, 0, 0, null);
            List<SyncClient.Msg> list = c.transfer();
            assertEquals(2, list.size());
            assertEquals("Bo", SDMContact.parseFrom(list.get(0).body).getStructuredName().getNameGiven());
        }
    }

    @Test
    public void updateRewritesAPhoneNumber() throws Exception {
        try (SyncClient c = new SyncClient()) {
            long id = add(c, contact("Ann", "5551234"));
            // Finds the phone's Data row by its mime type; only one contact with one phone exists,
            // so the first row is the one just added.
            Cursor row = c.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                    "mimetype = ?", new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
            row.moveToFirst();
            int phoneId = row.getInt(row.getColumnIndex("_id"));
            row.close();

            // The update carries only the contact id and a phone with the existing row id, a new
            // number and type, and update property 2; no name is sent.
            SDMContact update = SDMContact.newBuilder().setId((int) id)
                    .addPhone(SDMPhone.newBuilder().setId(phoneId).setPhoneNumber("5559999")
                            .setPhoneType(SDMPhone.PhoneType.TYPE_WORK).setUpdateproperty(2))
                    .build();
            SyncClient.Msg r = c.request(CONTACT, OptType.SDM_UPDATE, 0, 0, 0, update);
            // The answer reports the updated contact's id in NParam2.
            assertEquals(id, r.header.getNParam2());

            row = c.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "_id = ?",
                    new String[]{String.valueOf(phoneId)}, null);
            row.moveToFirst();
            // data1 is the Data column holding the phone number, so reading it back shows that the
            // same row was rewritten in place.
            assertEquals("5559999", row.getString(row.getColumnIndex("data1")));
            row.close();
        }
    }

    @Test
    public void deleteRemovesOneContactAndDeleteAllTheRest() throws Exception {
        try (SyncClient c = new SyncClient()) {
            long ann = add(c, contact("Ann", "5551234"));
            add(c, contact("Bob", "5554321"));
            add(c, contact("Cid", "5550000"));

            // Deletes by unique info with the third param set to 1; the other two contacts remain,
            // so the count drops from 3 to 2.
            SyncClient.Msg r = c.request(CONTACT, OptType.SDM_DELETE, 0, 0, 1,
                    SDMItemUniqueInfo.newBuilder().setUniqueInfo(String.valueOf(ann)).build());
            assertEquals(ErrType.SUCCESS, r.header.getNError());
            assertEquals(2, c.count(CONTACT).getNParam2());

            // an id no contact has
            r = c.request(CONTACT, OptType.SDM_DELETE, 0, 0, 0, SDMContact.newBuilder().setId(9999).build());
            // A contact body naming id 9999, sent with the third param 0, ends in UNKNOWN_ERROR
            // rather than success.
            assertEquals(ErrType.UNKNOWN_ERROR, r.header.getNError());

            c.send(CONTACT, OptType.SDM_DELETE_ALL, 0, 0, 0, null);
            // Delete-all answers with a series of progress messages, and only the last one is
            // checked for ALL_SUCCESS.
            List<SyncClient.Msg> progress = c.transfer();
            assertEquals(ErrType.ALL_SUCCESS, progress.get(progress.size() - 1).header.getNError());
            assertEquals(0, c.count(CONTACT).getNParam2());
            // Besides the contact count, the Data table is queried without a filter to confirm
            // that no data rows are left behind.
            Cursor data = c.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
            assertEquals(0, data.getCount());
            data.close();
        }
    }

    /** A backup's contact file, as LocalBackupService writes and restores it. */
    @Test
    public void contactComesBackFromItsBackupFileAsItWas() throws Exception {
        // The given name contains an ampersand, which XML must escape, so the round trip shows
        // that the file writer and reader agree on escaping.
        try (SyncClient c = new SyncClient()) {
            add(c, contact("Tom & Jerry", "5551234"));
            String xml = c.app.getFilesDir() + "/contacts.xml";
            // ContactManager writes the contacts to an XML file in the app's files folder; the
            // phone is then emptied, so anything listed later must come from the file.
            assertTrue(new ContactManager(c.app.getContentResolver(), null).exportToXml(xml));
            c.send(CONTACT, OptType.SDM_DELETE_ALL, 0, 0, 0, null);
            c.transfer();

            ContactList restored = new ContactList(c.app.getContentResolver());
            // importXml reads the file and returns how many contacts it found, here the one
            // exported; sendContacts then writes them back to the provider.
            assertEquals(1, restored.importXml(xml));
            restored.sendContacts();
            c.send(CONTACT, OptType.SDM_GET, 0, 0, 0, null);
            SDMContact back = SDMContact.parseFrom(c.transfer().get(0).body);
            assertEquals("Tom & Jerry", back.getStructuredName().getNameGiven());
            // The exported contact had no groups, and the restored one must not gain any.
            assertEquals(0, back.getGroupCount());
        }
    }
}
