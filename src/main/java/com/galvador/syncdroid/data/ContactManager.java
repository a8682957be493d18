/*
 * Moves contacts between the Android contacts provider and SDMContact protobuf messages, either
 * over the TCP session or through an XML file. Reads walk Data rows sorted by raw contact id and
 * pass each row by MIME type to a fill method that adds to the shared contactBuilder. A contact is
 * emitted whenever the raw contact id changes and again at the last row. processRequest turns
 * client requests into insertContact, updateContact, deleteContact or deleteAllContacts calls and
 * acknowledges each one. contactBuilder must be cleared between contacts, and
 * AppGlobals.transferCancelled carries client cancels into the long loops.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMContact;
import SyncDroid.SDProtocol.SDMContact.SDMAddress;
import SyncDroid.SDProtocol.SDMContact.SDMEVENT;
import SyncDroid.SDProtocol.SDMContact.SDMEmail;
import SyncDroid.SDProtocol.SDMContact.SDMGroup;
import SyncDroid.SDProtocol.SDMContact.SDMIM;
import SyncDroid.SDProtocol.SDMContact.SDMOrganization;
import SyncDroid.SDProtocol.SDMContact.SDMPhone;
import SyncDroid.SDProtocol.SDMContact.SDMStructuredName;
import SyncDroid.SDProtocol.SDMContact.SDMWEBSITE;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.provider.ContactsContract.SyncState;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;

import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Uses resolver and session from ResolverSession. resolver is also read as
 * ResolverSession.resolver, which Java allows only for a static field, so every instance shares
 * one ContentResolver.
 */
public class ContactManager extends ResolverSession {

    /**
     * Progress hook for exportToXml. It is called once per cursor row with the 0-based row
     * position and the total row count, which is a count of data rows, not of contacts. Returning
     * false ends the export after that row, and a contact not yet completed at that row is not
     * written.
     */
    public interface ProgressListener {
        public boolean shouldContinue(int index, int count);
    }

    /**
     * Starts true and is only ever set to false, by an unexpected exception inside insertContact.
     * processRequest turns it into a -1 return when it acknowledges an ALL_SUCCESS header, so one
     * such failure marks the rest of this instance's life.
     */
    private boolean ok = true;

    /**
     * Null means exportToXml runs without progress callbacks; it is set through setListener.
     */
    protected ProgressListener listener = null;

    /**
     * Scratch builder shared by buildContact, exportToXml and queryContacts. The fill methods
     * append repeated fields such as phones and emails and overwrite single ones such as the name,
     * so it has to be cleared before each contact or one contact's items carry into the next.
     */
    SDMContact.Builder contactBuilder = SDMContact.newBuilder();

    /**
     * Account used for newly inserted raw contacts and groups. Both stay null until
     * loadAccountInfo finds an account. Once accountName is set, loadAccountInfo returns at once,
     * so the first account found is kept for the instance's life.
     */
    private String accountType = null;
    private String accountName = null;

    /**
     * Hands both objects to ResolverSession; nothing is queried here.
     */
    public ContactManager(ContentResolver resolver, TcpSession s) {
        super(resolver, s);
    }

    /**
     * Copies one Organization data row into the builder. The provider's generic columns map as
     * DATA1 company, DATA3 label, DATA4 title, DATA5 department, DATA6 job description, DATA7
     * symbol, DATA8 phonetic name and DATA9 office location. Null columns are skipped because
     * protobuf string setters reject null. setOrganization replaces any earlier value, so when
     * there are several organization rows only the last one read survives.
     */
    private void fillOrganization(Cursor c) {
        String company = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        String title = c.getString(c.getColumnIndex(RawContacts.Data.DATA4));
        String dept = c.getString(c.getColumnIndex(RawContacts.Data.DATA5));
        c.getString(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        String jobdescription = c.getString(c.getColumnIndex(RawContacts.Data.DATA6));
        String symbol = c.getString(c.getColumnIndex(RawContacts.Data.DATA7));
        String phoneticname = c.getString(c.getColumnIndex(RawContacts.Data.DATA8));
        String location = c.getString(c.getColumnIndex(RawContacts.Data.DATA9));

        SDMContact.SDMOrganization.Builder org = SDMContact.SDMOrganization.newBuilder();
        if (company != null) org.setOrgCompany(company);
        if (title != null) org.setOrgTitle(title);
        if (dept != null) org.setOrgDepartment(dept);
        if (label != null) org.setOrgLabel(label);
        if (jobdescription != null) org.setOrgJobDecription(jobdescription);
        if (symbol != null) org.setOrgSymbol(symbol);
        if (phoneticname != null) org.setOrgPhoneticname(phoneticname);
        if (location != null) org.setOrgOfficeLocation(location);

        // The data row's _ID is kept so updateContact and deleteContactData can later address
        // exactly this row.
        org.setId(c.getInt(c.getColumnIndex(RawContacts.Data._ID)));
        contactBuilder.setOrganization(org);
    }

    /**
     * Appends one Phone row: DATA1 number, DATA2 numeric type, DATA3 custom label, plus the row
     * _ID. Each call adds a new entry, so a raw contact with three phone rows yields three phones
     * in row order.
     */
    private void fillPhone(Cursor c) {
        String phone = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        int phoneTypeIndex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        SDMContact.SDMPhone.Builder phoneBuilder = SDMContact.SDMPhone.newBuilder();
        if (phone != null) phoneBuilder.setPhoneNumber(phone);
        // The generated valueOf(int) returns null for a number that has no enum constant. Such
        // phones are tagged TYPE_HOME rather than left without a type.
        SDMContact.SDMPhone.PhoneType phoneType = SDMContact.SDMPhone.PhoneType.valueOf(phoneTypeIndex);
        if (phoneType != null) phoneBuilder.setPhoneType(phoneType);
        else phoneBuilder.setPhoneType(SDMContact.SDMPhone.PhoneType.TYPE_HOME);
        if (label != null) phoneBuilder.setCustomTypeLabel(label);
        phoneBuilder.setId(id);
        contactBuilder.addPhone(phoneBuilder);
    }

    /**
     * Copies the DATA15 blob of a Photo row into the message, and a row without a blob leaves the
     * photo unset. ByteString.copyFrom takes its own copy of the bytes, so the message does not
     * share the cursor's array.
     */
    private void fillPhoto(Cursor c) {
        byte[] photo = c.getBlob(c.getColumnIndex(RawContacts.Data.DATA15));
        if (photo == null) return;

        com.google.protobuf.ByteString bs = com.google.protobuf.ByteString.copyFrom(photo);
        contactBuilder.setPhoto(bs);

        try {
            saveFile(photo, "contact_read.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the SIP address column. Any exception is printed and swallowed, so a failing row
     * leaves the SIP field unset instead of aborting the contact. Empty strings are not copied.
     */
    @SuppressLint("InlinedApi")
    private void fillSip(Cursor c) {
        try {
            String sip = c.getString(c.getColumnIndex(SipAddress.SIP_ADDRESS));

            if (sip != null && sip.length() > 0)
                contactBuilder.setSIP(sip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies one StructuredName row: DATA1 display name, DATA2 given, DATA3 family, DATA4 prefix,
     * DATA5 middle, DATA6 suffix, and DATA7 to DATA9 the phonetic given, middle and family names.
     * As with the organization, setStructuredName keeps only the last such row.
     */
    private void fillStructuredName(Cursor c) {
        String n64display = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        String nstrfamily = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        String nstrgiven = c.getString(c.getColumnIndex(RawContacts.Data.DATA2));
        String nstrprefix = c.getString(c.getColumnIndex(RawContacts.Data.DATA4));
        String nstrmiddle = c.getString(c.getColumnIndex(RawContacts.Data.DATA5));
        String nstrsuffix = c.getString(c.getColumnIndex(RawContacts.Data.DATA6));
        String NStrPhoneticGiven = c.getString(c.getColumnIndex(RawContacts.Data.DATA7));
        String NStrPhoneticMiddle = c.getString(c.getColumnIndex(RawContacts.Data.DATA8));
        String NStrPhoneticFamily = c.getString(c.getColumnIndex(RawContacts.Data.DATA9));
        // contactID holds the data row's _ID, not the raw contact id; updateContact and
        // deleteContactData use it to target this name row.
        int contactID = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        // SDMStructuredName
        SDMContact.SDMStructuredName.Builder sname = SDMContact.SDMStructuredName.newBuilder();
        if (n64display != null) sname.setNameDisplay(n64display);
        if (nstrfamily != null) sname.setNameFamily(nstrfamily);
        if (nstrgiven != null) sname.setNameGiven(nstrgiven);
        if (nstrprefix != null) sname.setNamePrefix(nstrprefix);
        if (nstrmiddle != null) sname.setNamemiddle(nstrmiddle);
        if (nstrsuffix != null) sname.setNamesuffix(nstrsuffix);
        if (NStrPhoneticGiven != null) sname.setNamePhoneticGiven(NStrPhoneticGiven);
        if (NStrPhoneticMiddle != null) sname.setNamePhoneticMiddle(NStrPhoneticMiddle);
        if (NStrPhoneticFamily != null) sname.setNamePhoneticFamily(NStrPhoneticFamily);
        sname.setId(contactID);
        contactBuilder.setStructuredName(sname);
    }

    /**
     * Appends one Website row: DATA1 URL, DATA2 type, DATA3 label and the row _ID. Unknown type
     * numbers fall back to TYPE_HOME, as for phones.
     */
    private void fillWebsite(Cursor c) {
        String weburl = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        int webtypeindex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));

        int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        SDMContact.SDMWEBSITE.Builder webBuilder = SDMContact.SDMWEBSITE.newBuilder();
        if (weburl != null) webBuilder.setWebUrl(weburl);
        SDMContact.SDMWEBSITE.WEBSITETYPE websitetype = SDMContact.SDMWEBSITE.WEBSITETYPE.valueOf(webtypeindex);
        if (websitetype != null) webBuilder.setWebType(websitetype);
        else webBuilder.setWebType(SDMContact.SDMWEBSITE.WEBSITETYPE.TYPE_HOME);
        if (label != null) webBuilder.setCutomTypeLabel(label);
        webBuilder.setId(id);
        contactBuilder.addWebsite(webBuilder);
    }

    private void saveFile(byte[] photo, String name) throws IOException {
    }

    /**
     * Fills contactBuilder from every Data row of one raw contact, selected by RAW_CONTACT_ID. It
     * does not clear the builder first; buildContact does that. A row that fails in its fill
     * method is logged and skipped, and a failed query is logged. The id is set in the finally
     * block either way, so a failing contact still comes back carrying its raw contact id.
     */
    @SuppressWarnings("resource")
    private void buildContactFromId(String id, Map<Integer, String> groupsMap) {
        Cursor cs = null;
        try {
            try {
                cs = resolver.query(ContactsContract.Data.CONTENT_URI, null,
                        RawContacts.Data.RAW_CONTACT_ID + "=?", new String[]{id}, null);
                // A null cursor leaves the contact with nothing but the id set in the finally
                // block.
                if (cs != null) {

                    // Each row carries one MIME type and at most one of the checks below matches
                    // it. Rows of any other MIME type are ignored.
                    while (cs.moveToNext()) {
                        try {
                            // compareTo(...) == 0 is plain string equality here. A null MIME type
                            // throws inside this try, which logs it and moves to the next row.
                            String mimetype = cs.getString(cs.getColumnIndex(RawContacts.Data.MIMETYPE));

                            // StructuredName
                            if (mimetype.compareTo(StructuredName.CONTENT_ITEM_TYPE) == 0) {
                                fillStructuredName(cs);
                            }

                            // phones
                            if (mimetype.compareTo(Phone.CONTENT_ITEM_TYPE) == 0) {
                                fillPhone(cs);
                            }

                            // organizations
                            if (mimetype.compareTo(Organization.CONTENT_ITEM_TYPE) == 0) {
                                fillOrganization(cs);
                            }

                            // emails
                            if (mimetype.compareTo(Email.CONTENT_ITEM_TYPE) == 0) {
                                fillEmail(cs);
                            }

                            // groups
                            if (mimetype.compareTo(GroupMembership.CONTENT_ITEM_TYPE) == 0) {
                                fillGroup(cs, groupsMap);
                            }

                            // addresses
                            if (mimetype.compareTo(StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
                                fillAddress(cs);
                            }

                            if (mimetype.compareTo(Im.CONTENT_ITEM_TYPE) == 0) {
                                fillIm(cs);
                            }

                            if (mimetype.compareTo(Website.CONTENT_ITEM_TYPE) == 0) {
                                fillWebsite(cs);
                            }

                            if (mimetype.compareTo(Event.CONTENT_ITEM_TYPE) == 0) {
                                fillEvent(cs);
                            }

                            if (mimetype.compareTo(Note.CONTENT_ITEM_TYPE) == 0) {
                                fillNote(cs);
                            }

                            if (mimetype.compareTo(Nickname.CONTENT_ITEM_TYPE) == 0) {
                                fillNickName(cs);
                            }

                            if (mimetype.compareTo(Photo.CONTENT_ITEM_TYPE) == 0) {
                                fillPhoto(cs);
                            }

                            if (mimetype.compareTo(SipAddress.CONTENT_ITEM_TYPE) == 0) {
                                fillSip(cs);
                            }
                        } catch (Exception e1) {
                            AppGlobals.logException(e1, null);
                        }
                    }
                }

            } catch (Exception ex) {
                AppGlobals.logException(ex, "contactBuilderFromContactId");

            }
        } finally {
            if (cs != null) {
                if (!cs.isClosed()) cs.close();
            }
            // Integer.valueOf throws NumberFormatException for a non-numeric id, and from the
            // finally block that exception leaves the method.
            contactBuilder.setId(Integer.valueOf(id));
        }
    }

    /**
     * Dispatches the row the cursor currently points at, using the same MIME type checks as
     * buildContactFromId, and then stamps the raw contact id on the builder. It is called once per
     * row, so a contact with ten rows is stamped ten times with the same id. If a fill method
     * throws, the exception is logged and the id is set to 1 instead.
     */
    private void fillFromCursor(Cursor cs, Map<Integer, String> groupsMap, String mimetype, int id)
    {
        try {
            // StructuredName
            if (mimetype.compareTo(StructuredName.CONTENT_ITEM_TYPE) == 0) {
                fillStructuredName(cs);
            }

            // phones
            if (mimetype.compareTo(Phone.CONTENT_ITEM_TYPE) == 0) {
                fillPhone(cs);
            }

            // organizations
            if (mimetype.compareTo(Organization.CONTENT_ITEM_TYPE) == 0) {
                fillOrganization(cs);
            }

            // emails
            if (mimetype.compareTo(Email.CONTENT_ITEM_TYPE) == 0) {
                fillEmail(cs);
            }

            // groups
            if (mimetype.compareTo(GroupMembership.CONTENT_ITEM_TYPE) == 0) {
                fillGroup(cs, groupsMap);
            }

            // addresses
            if (mimetype.compareTo(StructuredPostal.CONTENT_ITEM_TYPE) == 0) {
                fillAddress(cs);
            }

            if (mimetype.compareTo(Im.CONTENT_ITEM_TYPE) == 0) {
                fillIm(cs);
            }

            if (mimetype.compareTo(Website.CONTENT_ITEM_TYPE) == 0) {
                fillWebsite(cs);
            }

            if (mimetype.compareTo(Event.CONTENT_ITEM_TYPE) == 0) {
                fillEvent(cs);
            }

            if (mimetype.compareTo(Note.CONTENT_ITEM_TYPE) == 0) {
                fillNote(cs);
            }

            if (mimetype.compareTo(Nickname.CONTENT_ITEM_TYPE) == 0) {
                fillNickName(cs);
            }

            if (mimetype.compareTo(Photo.CONTENT_ITEM_TYPE) == 0) {
                fillPhoto(cs);
            }

            if (mimetype.compareTo(SipAddress.CONTENT_ITEM_TYPE) == 0) {
                fillSip(cs);
            }

            // Set after the fill so the builder carries the raw contact id even when the row had a
            // MIME type that none of the checks handle.
            contactBuilder.setId(id);
        }
        catch(Exception ex)
        {
            AppGlobals.logException(ex, "creatcontactbuild Exception ");
            contactBuilder.setId(1);
        }
    }

    // find item by contact name
    private boolean itemExists(final SDMContact contactToAdd) {

        // Decides whether contactToAdd is already in the provider. A match needs the same given
        // and/or family name and phone rows that all appear among the incoming numbers. A contact
        // without a structured name, or with neither name part, never matches. Any exception is
        // logged and reported as not existing, so insertContact then inserts.
        final boolean name_valid = contactToAdd.hasStructuredName();
        if (!name_valid)
            return false;

        // f and g record which name parts the incoming contact carries, and at least one of them
        // is needed for the name lookup below.
        boolean f = contactToAdd.getStructuredName().hasNameFamily();
        boolean g = contactToAdd.getStructuredName().hasNameGiven();

        if (!f && !g)
            return false;

        // a contact without phone numbers is never treated as existing
        final int phone_count = contactToAdd.getPhoneCount();
        if (phone_count <= 0)
            return false;

        // Only RAW_CONTACT_ID is read from the result.
        String[] projection = {
                RawContacts.Data.RAW_CONTACT_ID,
                StructuredName.DISPLAY_NAME,
        };

        String selection = null;
        String[] selectionArgs = null;

        // family name and given name same time
        if (f && g) {
            // With both parts set, a stored name must match both. With only one part set, only
            // that part is compared, so an incoming given name with no family name matches every
            // stored contact with that given name, whatever its family name.
            selection = RawContacts.Data.MIMETYPE + "=?"
                    + " AND " + StructuredName.GIVEN_NAME + "=?"
                    + " AND " + StructuredName.FAMILY_NAME + "=?";
            selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE,
                    contactToAdd.getStructuredName().getNameGiven(),
                    contactToAdd.getStructuredName().getNameFamily()};
        } else {
            // Here exactly one of the two name parts is present, and !f means it is the given
            // name.
            if (!f) {
                selection = RawContacts.Data.MIMETYPE + "=?"
                        + " AND " + StructuredName.GIVEN_NAME + "=?";
                selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE, contactToAdd.getStructuredName().getNameGiven()};
            } else {
                selection = RawContacts.Data.MIMETYPE + "=?"
                        + " AND " + StructuredName.FAMILY_NAME + "=?";
                selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE, contactToAdd.getStructuredName().getNameFamily()};
            }
        }

        Cursor cursor = null;
        // Several raw contacts can share a name, so every match is collected and its phones are
        // checked in turn below.
        ArrayList<Long> raw_contact_ids = new ArrayList<>();
        boolean exists = false;
        // check on phone number
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(RawContacts.Data.RAW_CONTACT_ID));
                    raw_contact_ids.add(id);
                }
                cursor.close();
            }

            String[] ph_projection = {
                    Phone.NUMBER,
            };

            // Phone rows of one candidate are selected by MIME type and raw contact id.
            String ph_selection = Phone.MIMETYPE  + "=?"+ " AND " + Phone.RAW_CONTACT_ID + "=?";
            if (raw_contact_ids.size() > 0) {
                for(long id: raw_contact_ids) {
                    String[] ph_args = new String[] { Phone.CONTENT_ITEM_TYPE,
                            String.valueOf(id)};

                    cursor = resolver.query(ContactsContract.Data.CONTENT_URI, ph_projection, ph_selection, ph_args, null);
                    // A candidate is only compared when it has exactly as many phone rows as the
                    // incoming contact has phones.
                    if (cursor == null || cursor.getCount() == phone_count) {

                        boolean f_num = true;
                        // Example: incoming phones 555 and 777 against a candidate with rows 777
                        // and 555. Both counts are 2 and each stored number is found, so the
                        // contact exists. Numbers are compared as exact strings. Because the check
                        // runs from the stored side only, stored rows 555 and 555 would also match
                        // incoming 555 and 777.
                        while (cursor.moveToNext()) {
                            String ph_number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

                            // every stored number must be one of the contact's numbers
                            boolean found = false;
                            for (int i = 0; i < contactToAdd.getPhoneCount(); i++) {
                                String f_phone = contactToAdd.getPhone(i).getPhoneNumber();
                                if (f_phone.equals(ph_number)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                f_num = false;
                                break;
                            }
                        }
                        // f_num stays true only if no stored number was missing from the incoming
                        // list. The first such candidate ends the search.
                        if (f_num) {
                            exists = true;
                            break;
                        }
                    }
                    cursor.close();
                    // end compare phone numbers
                }
            }
            // end compare contact names
            raw_contact_ids.clear();
        } catch (Exception ex) {
            AppGlobals.logException(ex, "itemExists2");
            return false;
        } finally {
            // A candidate that matched leaves the loop before its close call, so its cursor is
            // closed here.
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }

        return exists;
    }

    /**
     * Appends one StructuredPostal row: DATA1 formatted address, DATA2 type, DATA3 label, then
     * DATA4 street, DATA5 PO box, DATA6 neighborhood, DATA7 city, DATA8 region, DATA9 postcode and
     * DATA10 country.
     */
    private void fillAddress(Cursor c) {
        String formatted = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        int anIndex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        String naddrstreet = c.getString(c.getColumnIndex(RawContacts.Data.DATA4));
        String naddrpobox = c.getString(c.getColumnIndex(RawContacts.Data.DATA5));
        String naddrneighborhood = c.getString(c.getColumnIndex(RawContacts.Data.DATA6));
        String naddrcity = c.getString(c.getColumnIndex(RawContacts.Data.DATA7));
        String naddrregion = c.getString(c.getColumnIndex(RawContacts.Data.DATA8));
        String naddrpostcode = c.getString(c.getColumnIndex(RawContacts.Data.DATA9));
        String naddrcountry = c.getString(c.getColumnIndex(RawContacts.Data.DATA10));

        int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        SDMContact.SDMAddress.Builder addrBuilder = SDMContact.SDMAddress.newBuilder();

        if (formatted != null) addrBuilder.setAddrFormattedAddr(formatted);
        // Unknown type numbers fall back to TYPE_HOME.
        SDMContact.SDMAddress.AddressType addressType = SDMContact.SDMAddress.AddressType.valueOf(anIndex);
        if (addressType != null) addrBuilder.setAddrType(addressType);
        else addrBuilder.setAddrType(SDMContact.SDMAddress.AddressType.TYPE_HOME);
        if (label != null) addrBuilder.setCustomTypeLabel(label);
        if (naddrstreet != null) addrBuilder.setAddrStreet(naddrstreet);
        if (naddrpobox != null) addrBuilder.setAddrPobox(naddrpobox);
        if (naddrneighborhood != null) addrBuilder.setAddrNeighborhood(naddrneighborhood);
        if (naddrcity != null) addrBuilder.setAddrCity(naddrcity);
        if (naddrregion != null) addrBuilder.setAddrRegion(naddrregion);
        if (naddrpostcode != null) addrBuilder.setAddrPostcode(naddrpostcode);
        if (naddrcountry != null) addrBuilder.setAddrCountry(naddrcountry);

        addrBuilder.setId(id);

        contactBuilder.addAddress(addrBuilder);
    }

    /**
     * Appends one Email row: DATA1 address, DATA2 type (TYPE_HOME when the number is unknown),
     * DATA3 label and the row _ID.
     */
    private void fillEmail(Cursor c) {
        String emailaddress = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        int anIndex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        SDMContact.SDMEmail.Builder emailBuilder = SDMContact.SDMEmail.newBuilder();
        if (emailaddress != null)
            emailBuilder.setMailAddress(emailaddress);
        SDMContact.SDMEmail.EmailType typeFinal = SDMContact.SDMEmail.EmailType.valueOf(anIndex);
        if (typeFinal != null)
            emailBuilder.setMailType(typeFinal);
        else emailBuilder.setMailType(SDMContact.SDMEmail.EmailType.TYPE_HOME);
        if (label != null)
            emailBuilder.setCustomTypeLabel(label);
        emailBuilder.setId(id);
        contactBuilder.addEmail(emailBuilder);
    }

    /**
     * Appends one Event row. DATA1 holds the date as text and is turned into milliseconds since
     * the epoch at GMT midnight. A row with no date adds nothing.
     */
    private void fillEvent(Cursor c) {
        String date = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        c.getLong(c.getColumnIndex(RawContacts.Data.DATA1));
        int eventTypeIndex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        if (date == null) return;

        SimpleDateFormat s;
        // A value longer than seven characters is read as yyyy-MM-dd. A shorter one, such as the
        // seven-character year-less form, is read with --MM-dd. The year-less form parses into the
        // epoch year, and insertContact and updateContact later write it back as a full yyyy-MM-dd
        // date in that year.
        if (date.length() > 7)
            s = new SimpleDateFormat("yyyy-MM-dd");
        else
            s = new SimpleDateFormat("--MM-dd");
        // A date that fails to parse leaves ms at 0, so the event is still added, dated at the
        // epoch.
        long ms = 0;
        try {
            // Parsing in GMT puts the stored value at midnight UTC, which matches the GMT
            // formatter used when events are written back, so the day does not shift.
            s.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dt = s.parse(date);
            ms = dt.getTime();
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        SDMContact.SDMEVENT.Builder eventBuilder = SDMContact.SDMEVENT.newBuilder();
        eventBuilder.setN64StartDateMSec(ms);
        // Unknown event types fall back to TYPE_OTHER, unlike the TYPE_HOME fallback used for the
        // other kinds.
        SDMContact.SDMEVENT.EVENTTYPE eventType = SDMContact.SDMEVENT.EVENTTYPE.valueOf(eventTypeIndex);
        if (eventType != null) eventBuilder.setEventType(eventType);
        else eventBuilder.setEventType(SDMContact.SDMEVENT.EVENTTYPE.TYPE_OTHER);
        if (label != null) eventBuilder.setEventLabel(label);
        eventBuilder.setId(id);
        contactBuilder.addEvent(eventBuilder);
    }

    /**
     * Appends one GroupMembership row. DATA1 is the group's row id, which is looked up in
     * groupsMap from loadGroupNames. A group whose title is an empty string is treated the same as
     * an unknown one.
     */
    private void fillGroup(Cursor c, Map<Integer, String> groupsMap) {
        int groupid = c.getInt(c.getColumnIndex(RawContacts.Data.DATA1));

        SDMContact.SDMGroup.Builder groupBuilder = SDMContact.SDMGroup.newBuilder();
        String name = groupsMap.get(groupid);
        // group may be unknown; then group id and name stay unset
        if (!TextUtils.isEmpty(name)) {
            groupBuilder.setGroupID(groupid);
            groupBuilder.setGroupName(name);
        }

        groupBuilder.setId(c.getInt(c.getColumnIndex(RawContacts.Data._ID)));
        contactBuilder.addGroup(groupBuilder);
    }

    /**
     * Appends one Im row: DATA1 handle, DATA2 type, DATA3 label, DATA5 protocol number and DATA6
     * custom protocol. Unknown types become TYPE_HOME and unknown protocol numbers become
     * PROTOCOL_AIM.
     */
    private void fillIm(Cursor c) {
        String data = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        int imTypeIndex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA2));
        String label = c.getString(c.getColumnIndex(RawContacts.Data.DATA3));
        int protocolindex = c.getInt(c.getColumnIndex(RawContacts.Data.DATA5));
        String customprotocol = c.getString(c.getColumnIndex(RawContacts.Data.DATA6));
        int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

        SDMContact.SDMIM.Builder imBuilder = SDMContact.SDMIM.newBuilder();
        if (data != null) imBuilder.setImData(data);
        SDMContact.SDMIM.IMType imtype = SDMContact.SDMIM.IMType.valueOf(imTypeIndex);
        if (imtype != null) imBuilder.setImType(imtype);
        else imBuilder.setImType(SDMContact.SDMIM.IMType.TYPE_HOME);
        if (label != null) imBuilder.setCustomTypeLabel(label);
        SDMContact.SDMIM.IMProtocol imprototype = SDMContact.SDMIM.IMProtocol.valueOf(protocolindex);
        if (imprototype != null) imBuilder.setImProtocol(imprototype);
        else imBuilder.setImProtocol(SDMContact.SDMIM.IMProtocol.PROTOCOL_AIM);
        if (customprotocol != null) imBuilder.setCustomProtocol(customprotocol);

        imBuilder.setId(id);
        contactBuilder.addIm(imBuilder);
    }

    /**
     * Only non-empty nicknames are copied, and a later Nickname row overwrites an earlier one.
     */
    private void fillNickName(Cursor c) {
        String name = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        if (name != null && name.length() > 0) {
            contactBuilder.setNickName(name);
        }
    }

    /**
     * Unlike the nickname, an empty note string is copied.
     */
    private void fillNote(Cursor c) {
        String note = c.getString(c.getColumnIndex(RawContacts.Data.DATA1));
        if (note != null)
            contactBuilder.setNote(note);
    }

    /**
     * Handles one client request for contacts and ends with one ack for it. The header's error
     * field is read first: ALL_SUCCESS and CANCEL are only acknowledged, and any other value is a
     * work request whose option type picks delete-all, delete, add or update. The delete and
     * add/update branches return 0. Delete-all and CANCEL return the send result, and ALL_SUCCESS
     * returns 0 or -1 from ok.
     */
    public int processRequest(SDMHeader hdr, byte[] body) {
        int ret = 0;

        OptType opFlag = hdr.getNOptType();
        if (hdr.getNError() == ErrType.ALL_SUCCESS) {
            // The ack echoes the request's type, option and error values.
            SDMHeader ack = MessageFactory.buildHeaderBasic(MsgFlag.Res, hdr.getNType(), hdr.getNOptType(), hdr.getNError());
            session.sendMessage(ack, null);
            // -1 tells the caller that an insert in this instance hit an unexpected exception at
            // some point.
            ret = ok ? 0 : -1;

        } else {
            if (hdr.getNError() == ErrType.CANCEL) {
                // AppGlobals.transferCancelled serves as the cancel flag in this class. sendContact
                // sets it true when the client answers CANCEL, and the delete-all and backup loops
                // stop when they see it true. A CANCEL header here clears it again.
                AppGlobals.transferCancelled = false;

                // The CANCEL ack echoes the header unchanged, and its send result becomes the
                // return value.
                SDMHeader ack = MessageFactory.buildHeaderBasic(MsgFlag.Res, hdr.getNType(), hdr.getNOptType(), hdr.getNError());
                ret = session.sendMessage(ack, null);
            } else {

                // deleteAllContacts sends its own SUCCESS message after each batch it removes, so
                // this ack follows those progress messages.
                if (opFlag == OptType.SDM_DELETE_ALL) {
                    ErrType err = ErrType.ALL_SUCCESS;
                    int count = deleteAllContacts();
                    if (count < 0) {
                        err = ErrType.UNKNOWN_ERROR;
                    }

                    // a cancel during the deletion is answered with CANCEL
                    if (AppGlobals.transferCancelled) {
                        AppGlobals.transferCancelled = false;
                        err = ErrType.CANCEL;
                    }

                    SDMHeader ack = MessageFactory.buildHeaderBasic(MsgFlag.Res, hdr.getNType(), hdr.getNOptType(), err);

                    ret = session.sendMessage(ack, null);

                } else if (opFlag == OptType.SDM_DELETE) {
                    int delRows = 0;
                    // param3 == 1 means the body is an SDMItemUniqueInfo whose string is a raw
                    // contact id, the same kind of id insertContact sends back. Otherwise the body
                    // is a whole SDMContact.
                    if (hdr.getNParam3() == 1) {
                        SDMItemUniqueInfo minfo = null;
                        try {
                            // A body that does not parse leaves minfo null. Nothing is deleted,
                            // but the SUCCESS ack below is still sent.
                            minfo = SDMItemUniqueInfo.parseFrom(body);
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                        }

                        if (minfo != null) {
                            String selection = RawContacts._ID + " =?";
                            String[] selectionArgs = {minfo.getUniqueInfo()};

                            // CALLER_IS_SYNCADAPTER=true makes the provider remove the raw contact
                            // and its data outright instead of only flagging it deleted.
                            resolver.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), selection, selectionArgs);

                        }

                        byte[] dummy = null;
                        long len = 0L;
                        long id = 0L;

                        // This ack reports SUCCESS with an empty body whether or not a row was
                        // deleted. Its last value is -1 when AppGlobals.receiverStopped is set.
                        SDMHeader ack = MessageFactory.buildHeader(MsgFlag.Res, hdr.getNType(), hdr.getNOptType(), ErrType.SUCCESS,
                                0, len, id, dummy == null ? 0 : len, AppGlobals.receiverStopped ? -1 : 0);
                        session.sendMessage(ack, dummy);

                        return 0;

                    } else {
                        try {
                            // deleteContact uses only the message's id, as a raw contact id. A
                            // body that fails to parse counts as 0 rows.
                            delRows = deleteContact(SDMContact.parseFrom(body));
                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                            AppGlobals.logException(e, "");
                            delRows = 0;
                        }
                    }

                    // Here the number of deleted rows decides the result: one or more rows gives
                    // ALL_SUCCESS, and none gives UNKNOWN_ERROR.
                    SDMHeader ack = MessageFactory.buildHeaderWithParams(MsgFlag.Res, hdr.getNType(), hdr.getNOptType(), (delRows > 0) ? ErrType.ALL_SUCCESS : ErrType.UNKNOWN_ERROR, 0, 0, 0, 0);
                    session.sendMessage(ack, null);
                    return 0;
                } else {
                    SDMItemUniqueInfo uiq_info = null;
                    // 1 when the contact to add already exists
                    long exists = 0L;

                    try {
                        // Any option type other than add and update also reaches this point and is
                        // answered with a SUCCESS ack carrying ret 0, as is a body that fails to
                        // parse.
                        SDMContact contact_info = SDMContact.parseFrom(body);

                        if (opFlag == OptType.SDM_ADD) {
                            // param1 == 1 asks for a preview, and insertContact and updateContact
                            // then return without writing.
                            boolean test = (hdr.getNParam1() == 1);
                            // By insertContact's condition, a true value skips the duplicate
                            // check, so param3 == 3 always inserts. Any other param3 lets an
                            // existing contact be reported instead of inserted.
                            boolean check_if_exists = (hdr.getNParam3() == 3);

                            SDMItemUniqueInfo.Builder builder = SDMItemUniqueInfo.newBuilder();
                            // On success the builder holds the new raw contact id as a string,
                            // which goes back in the ack body.
                            ret = insertContact(contact_info, builder, test, check_if_exists);
                            if (builder.hasUniqueInfo())
                                uiq_info = builder.build();

                            // insertContact returns 1 for a contact that already exists, but a
                            // new contact's raw id may also be 1; only a new one has unique info.
                            if (ret == 1 && uiq_info == null)
                                exists = 1L;

                        } else if (opFlag == OptType.SDM_UPDATE) {
                            boolean test = (hdr.getNParam1() == 1);
                            SDMItemUniqueInfo.Builder builder = SDMItemUniqueInfo.newBuilder();

                            // updateContact returns the incoming contact id and never touches
                            // builder, so an update ack carries no body.
                            ret = updateContact(contact_info, builder, test);
                            if (builder.hasUniqueInfo())
                                uiq_info = builder.build();
                        }
                    } catch (InvalidProtocolBufferException ex) {
                        ex.printStackTrace();
                        AppGlobals.logException(ex, null);
                    }

                    // The body is the serialized unique info when there is one, and len is its
                    // size.
                    byte[] r = null;
                    long len = 0L;

                    if (uiq_info != null) {
                        len = uiq_info.getSerializedSize();
                        r = uiq_info.toByteArray();
                    }

                    // The header carries the body size, the exists flag and ret. For an add, ret
                    // is the new raw contact id after a fresh insert, 1 for a duplicate, and 0 for
                    // a preview or a failure.
                    SDMHeader ack = MessageFactory.buildHeader(MsgFlag.Res, hdr.getNType(), hdr.getNOptType(), ErrType.SUCCESS,
                            0, len, exists, ret, AppGlobals.receiverStopped ? -1 : 0);
                    session.sendMessage(ack, r);
                    return 0;
                }
            }
        }

        return ret;
    }

    /**
     * Reverses protocolEnumName by dropping the nine-character prefix PROTOCOL_ and lowercasing,
     * so PROTOCOL_AIM is written as aim.
     */
    String protocolName(String enumName) {
        return enumName.substring(9).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Writes one contact as a <contact> element whose child names must match the ones
     * importFromXml looks for. Protobuf getters return default instances and empty strings rather
     * than null, so the name and organization blocks are written for every contact, as empty
     * elements when unset. Only fields written here survive an export and import. The
     * organization, for example, keeps only company, department and title.
     */
    protected void writeContactXml(XmlSerializer ser, SDMContact contact) throws IOException {
        try {
            ser.startTag("", "contact");

            // SDMStructuredName
            SDMContact.SDMStructuredName structuredName = contact.getStructuredName();
            if (structuredName != null) {
                ser.startTag("", "structuredName");

                ser.startTag("", "displayName");
                ser.text(escapeXml(structuredName.getNameDisplay()));
                ser.endTag("", "displayName");

                ser.startTag("", "givenName");
                ser.text(escapeXml(structuredName.getNameGiven()));
                ser.endTag("", "givenName");

                ser.startTag("", "familyName");
                ser.text(escapeXml(structuredName.getNameFamily()));
                ser.endTag("", "familyName");


                ser.startTag("", "prefixName");
                ser.text(escapeXml(structuredName.getNamePrefix()));
                ser.endTag("", "prefixName");

                ser.startTag("", "middleName");
                ser.text(escapeXml(structuredName.getNamemiddle()));
                ser.endTag("", "middleName");


                ser.startTag("", "suffixName");
                ser.text(escapeXml(structuredName.getNamesuffix()));
                ser.endTag("", "suffixName");


                ser.endTag("", "structuredName");
            }

            // Organization
            SDMContact.SDMOrganization org = contact.getOrganization();
            if (org != null) {
                ser.startTag("", "organization");

                ser.startTag("", "company");
                ser.text(escapeXml(org.getOrgCompany()));
                ser.endTag("", "company");

                ser.startTag("", "department");
                ser.text(escapeXml(org.getOrgDepartment()));
                ser.endTag("", "department");

                ser.startTag("", "title");
                ser.text(escapeXml(org.getOrgTitle()));
                ser.endTag("", "title");

                ser.endTag("", "organization");
            }

            // Phones
            if (contact.getPhoneCount() > 0) {
                // Phones are the only list whose wrapper element is left out when the list is
                // empty.
                ser.startTag("", "phones");

                for (int i = 0; i < contact.getPhoneCount(); i++) {

                    SDMContact.SDMPhone phone = contact.getPhone(i);

                    ser.startTag("", "phone");

                    ser.startTag("", "number");
                    ser.text(phone.getPhoneNumber());
                    ser.endTag("", "number");

                    ser.startTag("", "type");
                    // typeName turns an enum name such as TYPE_HOME into home, and importFromXml's
                    // typeEnumName reverses it.
                    ser.text(typeName(phone.getPhoneType().toString()));
                    ser.endTag("", "type");

                    ser.startTag("", "customLabel");
                    ser.text(phone.getCustomTypeLabel());
                    ser.endTag("", "customLabel");

                    ser.endTag("", "phone");
                }

                ser.endTag("", "phones");
            }

            // Emails
            ser.startTag("", "emails");
            for (int i = 0; i < contact.getEmailCount(); i++) {
                SDMContact.SDMEmail email = contact.getEmail(i);

                ser.startTag("", "email");

                // The email's child is also called address. importFromXml tells it apart from a
                // postal <address> record by its parent element, emails versus addresses.
                ser.startTag("", "address");
                ser.text(escapeXml(email.getMailAddress()));
                ser.endTag("", "address");

                ser.startTag("", "type");
                String type = typeName(email.getMailType().toString());
                ser.text(escapeXml(type));
                ser.endTag("", "type");


                ser.startTag("", "customLabel");
                ser.text(escapeXml(email.getCustomTypeLabel()));
                ser.endTag("", "customLabel");

                ser.endTag("", "email");
            }

            ser.endTag("", "emails");

            // Addresses
            ser.startTag("", "addresses");
            for (int i = 0; i < contact.getAddressCount(); i++) {
                SDMContact.SDMAddress addr = contact.getAddress(i);

                // Only type, label, street, city, region, postcode and country are written. The PO
                // box, neighborhood and formatted address are not written.
                ser.startTag("", "address");

                ser.startTag("", "type");
                ser.text(escapeXml(typeName(addr.getAddrType().toString())));
                ser.endTag("", "type");

                ser.startTag("", "customLabel");
                ser.text(addr.getCustomTypeLabel());
                ser.endTag("", "customLabel");


                ser.startTag("", "street");
                ser.text(escapeXml(addr.getAddrStreet()));
                ser.endTag("", "street");


                ser.startTag("", "city");
                ser.text(escapeXml(addr.getAddrCity()));
                ser.endTag("", "city");

                ser.startTag("", "region");
                ser.text(escapeXml(addr.getAddrRegion()));
                ser.endTag("", "region");

                ser.startTag("", "postcode");
                ser.text(escapeXml(addr.getAddrPostcode()));
                ser.endTag("", "postcode");

                ser.startTag("", "country");
                ser.text(escapeXml(addr.getAddrCountry()));
                ser.endTag("", "country");

                ser.endTag("", "address");
            }

            ser.endTag("", "addresses");

            // IMs
            ser.startTag("", "ims");
            for (int i = 0; i < contact.getImCount(); i++) {
                SDMContact.SDMIM im = contact.getIm(i);

                ser.startTag("", "im");

                ser.startTag("", "data");
                ser.text(im.getImData());
                ser.endTag("", "data");

                ser.startTag("", "type");
                ser.text(typeName(im.getImType().toString()));
                ser.endTag("", "type");

                ser.startTag("", "customTypeLabel");
                ser.text(im.getCustomTypeLabel());
                ser.endTag("", "customTypeLabel");

                ser.startTag("", "protocol");
                ser.text(protocolName(im.getImProtocol().toString()));
                ser.endTag("", "protocol");


                ser.startTag("", "customProtocol");
                ser.text(im.getCustomProtocol());
                ser.endTag("", "customProtocol");

                ser.endTag("", "im");
            }

            ser.endTag("", "ims");


            // Groups
            ser.startTag("", "groups");
            for (int i = 0; i < contact.getGroupCount(); i++) {
                SDMContact.SDMGroup group = contact.getGroup(i);

                // Group entries have no per-group wrapper element. importFromXml closes one
                // group at each nnGroupID end tag.
                ser.startTag("", "nnGroupName");
                ser.text(escapeXml(group.getGroupName()));
                ser.endTag("", "nnGroupName");

                // The ID must follow the name. importFromXml adds the group when nnGroupID closes,
                // and only if a name was already read, so a group with an empty name is dropped on
                // import.
                ser.startTag("", "nnGroupID");
                ser.text(String.valueOf(group.getGroupID()));
                ser.endTag("", "nnGroupID");
            }

            ser.endTag("", "groups");

            // Websites
            ser.startTag("", "WebSites");
            for (int i = 0; i < contact.getWebsiteCount(); i++) {
                SDMContact.SDMWEBSITE website = contact.getWebsite(i);

                ser.startTag("", "WebSite");

                ser.startTag("", "type");
                ser.text(typeName(website.getWebType().toString()));
                ser.endTag("", "type");

                ser.startTag("", "url");
                ser.text(escapeXml(website.getWebUrl()));
                ser.endTag("", "url");

                ser.startTag("", "customTypeLabel");
                ser.text(website.getCutomTypeLabel());
                ser.endTag("", "customTypeLabel");

                ser.endTag("", "WebSite");
            }

            ser.endTag("", "WebSites");

            // Events
            ser.startTag("", "Events");
            for (int i = 0; i < contact.getEventCount(); i++) {
                SDMContact.SDMEVENT event = contact.getEvent(i);

                ser.startTag("", "Event");

                ser.startTag("", "type");
                ser.text(typeName(event.getEventType().toString()));
                ser.endTag("", "type");

                ser.startTag("", "customTypeLabel");
                ser.text(event.getEventLabel());
                ser.endTag("", "customTypeLabel");

                ser.startTag("", "start_date");
                // start_date is the raw millisecond count as decimal text, which importFromXml
                // parses back with Long.valueOf, so the value round-trips exactly.
                ser.text("" + event.getN64StartDateMSec());
                ser.endTag("", "start_date");

                ser.endTag("", "Event");
            }

            ser.endTag("", "Events");

            // note
            ser.startTag("", "note");
            ser.text(escapeXml(contact.getNote()));
            ser.endTag("", "note");

            // nickname
            ser.startTag("", "nickName");
            ser.text(escapeXml(contact.getNickName()));
            ser.endTag("", "nickName");

            // photo
            ser.startTag("", "photo");
            // An absent photo encodes to an empty string. importFromXml ignores whitespace-only
            // text, so the photo stays unset on import.
            ser.text(Base64.encodeToString(contact.getPhoto().toByteArray(), Base64.DEFAULT));
            ser.endTag("", "photo");

            ser.endTag("", "contact");

        } catch (IllegalArgumentException iaex) {
            throw iaex;
        } catch (IllegalStateException isex) {
            throw isex;
        } catch (IOException e) {
            throw e;
        }

    }

    /**
     * Writes every contact on the device to the XML file at path, in the layout writeContactXml
     * produces, under one ContactRecords root. All Data rows come from one query sorted by raw
     * contact id, so each contact's rows arrive together and are assembled in contactBuilder the
     * same way queryContacts does before sending. Returns false when the query yields no cursor or
     * the file cannot be written.
     */
    public boolean exportToXml(final String path) {

        ContentResolver cr = ResolverSession.resolver;
        Uri uri = Data.CONTENT_URI;
        String[] projection = new String[]{
                Data._ID,
                RawContacts.Data.RAW_CONTACT_ID,
                RawContacts.Data.MIMETYPE,
                RawContacts.Data.DATA1,
                RawContacts.Data.DATA2,
                RawContacts.Data.DATA3,
                RawContacts.Data.DATA4,
                RawContacts.Data.DATA5,
                RawContacts.Data.DATA6,
                RawContacts.Data.DATA7,
                RawContacts.Data.DATA8,
                RawContacts.Data.DATA9,
                RawContacts.Data.DATA10,
                RawContacts.Data.DATA11,
                RawContacts.Data.DATA12,
                RawContacts.Data.DATA13,
                RawContacts.Data.DATA14,
                RawContacts.Data.DATA15
        };


        Cursor cs = cr.query(uri,
                projection, null,
                null, RawContacts.Data.RAW_CONTACT_ID);

        if (cs == null) return false;

        // -1 stands for no contact started yet, so the first row always opens a new contact.
        String preRawContactId = "-1";
        boolean ret = true;

        // Group titles are loaded once up front, so fillGroup can name each membership without
        // another query.
        Map<Integer, String> groupsMap = loadGroupNames();

        XmlSerializer ser = null;
        FileWriter writer = null;

        // The row count is kept to recognize the last row, whose contact has no following id
        // change to trigger its write.
        int nCursorCount = cs.getCount();

        try {
            ser = Xml.newSerializer();

            File fp = new File(path);
            writer = new FileWriter(fp);
            ser.setOutput(writer);

            // Indented output puts whitespace-only text between elements, and importFromXml skips
            // that text.
            ser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            ser.startDocument("UTF-8", true);


            // An empty cursor writes no ContactRecords element at all, only the XML declaration.
            if (cs.moveToFirst()) {
                ser.startTag("", "ContactRecords");
                do {
                    String mimetype = cs.getString(cs.getColumnIndex(RawContacts.Data.MIMETYPE));
                    int id = cs.getInt(cs.getColumnIndex(RawContacts.Data.RAW_CONTACT_ID));
                    // Example with rows for raw ids 5, 5, 7: row 0 opens contact 5 and row 1 adds
                    // to it. At row 2 the id differs, so contact 5 is written and the builder
                    // cleared before row 2 is filled into contact 7. The last-row check below then
                    // writes contact 7.
                    if (id != Integer.parseInt(preRawContactId)) {
                        preRawContactId = String.valueOf(id);

                        // if not first one, write to xml file
                        if (cs.getPosition() != 0) {
                            // Row 0 has no previous contact to write.
                            writeContactXml(ser, contactBuilder.build());
                        }

                        // create new builder for new contact
                        contactBuilder.clear();
                    }

                    // fillFromCursor also stamps the raw contact id onto the builder for every
                    // row.
                    fillFromCursor(cs, groupsMap, mimetype, id);

                    // if last one, write to xml file
                    if (cs.getPosition() == (nCursorCount - 1)) {
                        writeContactXml(ser, contactBuilder.build());
                    }

                    // callback to update parent dialog
                    if (listener != null) {
                        // The position passed is the row index, not a contact count, so a dialog
                        // sees progress through data rows.
                        if (!listener.shouldContinue(cs.getPosition(), cs.getCount()))
                            break;
                    }

                }
                while (cs.moveToNext());

                cs.close();

                ser.endTag("", "ContactRecords");
            }

            ser.endDocument();
            writer.close();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            // The isClosed check avoids closing the cursor a second time after the normal path
            // already closed it. Closing the writer again after its earlier close has no effect.
            if (!cs.isClosed()) cs.close();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }


    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Reverses typeEnumName by dropping the five-character prefix TYPE_ and lowercasing, so
     * TYPE_OTHER becomes other and back again.
     */
    String typeName(String enumName) {
        return enumName.substring(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Throws NullPointerException for null input. Every caller passes protobuf getter results,
     * which are empty strings rather than null when unset.
     */
    public String escapeXml(String xmlIn) {
        // Strategy: Good enough for text fields, doesn't guarantee valid XML
        // if string contains invalid XML chars.

        String xmlOut = xmlIn;

        // Only run .replace when necessary. Markup characters are escaped by the serializer.
        // Pipe characters are removed, not escaped, so "a|b" is written as "ab".
        if (xmlOut.contains("|"))
            xmlOut = xmlOut.replace("|", "");

        return xmlOut;
    }

    /**
     * Removes the data rows named by the items of contactToDel. Each item is addressed by its own
     * id as a Data _ID together with the message id as raw contact id, so an id belonging to
     * another raw contact matches nothing. Only phones, emails, addresses, IMs, websites, events,
     * groups, the name and the organization are handled; updateContact clears notes, nicknames,
     * photos and SIP addresses itself. Always returns 0, and bPreview writes nothing.
     */
    public int deleteContactData(SDMContact contactToDel, SDMItemUniqueInfo.Builder builder, boolean bPreview) {

        if (bPreview)
            return 0;

        int rcId = contactToDel.getId();

        // This is the same table as ContactsContract.Data.CONTENT_URI.
        Uri uri = Uri.parse("content://com.android.contacts/data");
        // phones
        for (SDMPhone ph : contactToDel.getPhoneList()) {
            // Each item is its own delete call, not one batch, so an exception partway through
            // leaves the earlier rows deleted.
            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(ph.getId())};
            resolver.delete(uri, Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?", selectionArgs);
        }

        // emails
        for (SDMEmail e : contactToDel.getEmailList()) {
            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(e.getId())};
            resolver.delete(uri, Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?", selectionArgs);
        }

        // addresses
        for (SDMAddress addr : contactToDel.getAddressList()) {
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(addr.getId())};
            resolver.delete(uri, selection, selectionArgs);
        }

        // im
        for (SDMIM im : contactToDel.getImList()) {
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(im.getId())};
            resolver.delete(uri, selection, selectionArgs);
        }

        // website
        for (SDMWEBSITE web : contactToDel.getWebsiteList()) {
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(web.getId())};
            resolver.delete(uri, selection, selectionArgs);
        }

        // event
        for (SDMEVENT e : contactToDel.getEventList()) {
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(e.getId())};
            resolver.delete(uri, selection, selectionArgs);
        }

        // Name
        if (contactToDel.hasStructuredName()) {
            SDMStructuredName name = contactToDel.getStructuredName();
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(name.getId())};
            resolver.delete(uri, selection, selectionArgs);
        }

        // Org
        if (contactToDel.hasOrganization()) {
            SDMOrganization organization = contactToDel.getOrganization();
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(organization.getId())};
            resolver.delete(uri, selection, selectionArgs);
        }

        // group
        for (SDMGroup g : contactToDel.getGroupList()) {
            String selection = Data.RAW_CONTACT_ID + "=? and " + Data._ID + "=?";

            String[] selectionArgs = {String.valueOf(rcId), String.valueOf(g.getId())};
            resolver.delete(uri, selection, selectionArgs);

        }

        return 0;
    }

    /**
     * Builds one contact from the raw contact id in columnIndex of the cursor's current row. The
     * shared builder is cleared first and then built. build() returns an immutable message, so the
     * next call's clear() does not change contacts already returned.
     */
    public SDMContact buildContact(Cursor cs, int columnIndex, Map<Integer, String> groupsMap) {
        contactBuilder.clear();
        String id = cs.getString(columnIndex);
        buildContactFromId(id, groupsMap);

        return contactBuilder.build();
    }

    /**
     * Maps every group row id to its title for fillGroup. No selection is applied, so groups
     * flagged deleted are included too. A failing query is logged, and whatever was read so far,
     * possibly nothing, is returned.
     */
    public Map<Integer, String> loadGroupNames() {

        Map<Integer, String> groupsMap = new HashMap<>();

        // get group names
        Cursor groupCursor = null;
        try {
            String[] projection = {Groups.TITLE, Groups._ID};
            groupCursor = resolver.query(Groups.CONTENT_URI, projection, null, null, null);

            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {
                    String GroupName = groupCursor.getString(groupCursor.getColumnIndex(Groups.TITLE));
                    int groupid = groupCursor.getInt(groupCursor.getColumnIndex(Groups._ID));

                    groupsMap.put(groupid, GroupName);
                }

            }

        } catch (Exception e) {
            AppGlobals.logException(e, "getGroupsName exception");
        } finally {
            if (groupCursor != null) {
                if (!groupCursor.isClosed())
                    groupCursor.close();
            }
        }

        return groupsMap;
    }


    /**
     * Plain insert as used by the XML import: no reply builder, real writes, and the duplicate
     * check on, so a contact already present with the same name and phones is skipped.
     */
    public int addContact(SDMContact contactToAdd) {
        return insertContact(contactToAdd, null, false, false);
    }

    /**
     * insert contact data to contact provider
     *
     * @param contactToAdd
     * @return the new raw contact id, 1 if the contact exists, 0 in preview mode or on failure
     */
    public int insertContact(SDMContact contactToAdd, SDMItemUniqueInfo.Builder builder, boolean bPreview, boolean check_if_exists) {

        // Builds one ContentProviderOperation list: a raw contact insert first, then one data
        // insert per item that back-references it, all applied in a single applyBatch call. The
        // duplicate check runs before the preview check, so a preview still reports 1 for an
        // existing contact. New groups are created outside the batch and remain even if the batch
        // fails.
        if (!check_if_exists && itemExists(contactToAdd))
            // contact already exists
            return 1;
        if (bPreview)
            return 0;

        try {
            // A failure to find an account is only logged. The raw contact is then inserted with
            // whatever account values remain, possibly null.
            loadAccountInfo();
        } catch (Exception ex) {
            AppGlobals.logException(ex, "insertContact accountInfo exception");
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        loadGroupNames();
        int newId = 0;
        try {

            // ops is still empty, so this is 0. That is the index of the raw contact insert, which
            // every withValueBackReference below points at to receive the new raw contact id.
            int rawContactInsertNext = ops.size();
            // The raw contact carries the account chosen by loadAccountInfo.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(RawContacts.ACCOUNT_TYPE, accountType).build());

            // insert contact name - StructuredName
            if (contactToAdd.hasStructuredName()) {
                SDMStructuredName name = contactToAdd.getStructuredName();

                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                // RAW_CONTACT_ID is filled from the result of operation 0 when the batch runs.
                // Only the name parts are written here, not the display name.
                opBuilder.withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.GIVEN_NAME, name.getNameGiven())
                        .withValue(StructuredName.FAMILY_NAME, name.getNameFamily())
                        .withValue(StructuredName.PREFIX, name.getNamePrefix())
                        .withValue(StructuredName.MIDDLE_NAME, name.getNamemiddle())
                        .withValue(StructuredName.SUFFIX, name.getNamesuffix())
                        .withValue(StructuredName.PHONETIC_GIVEN_NAME, name.getNamePhoneticGiven())
                        .withValue(StructuredName.PHONETIC_MIDDLE_NAME, name.getNamePhoneticMiddle())
                        .withValue(StructuredName.PHONETIC_FAMILY_NAME, name.getNamePhoneticFamily());

                ops.add(opBuilder.build());
            }

            if (contactToAdd.hasOrganization()) {

                SDMOrganization org = contactToAdd.getOrganization();

                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                opBuilder.withValueBackReference(Organization.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.COMPANY, org.getOrgCompany())
                        .withValue(Organization.TYPE, org.getOrgType().getNumber())
                        .withValue(Organization.LABEL, org.getOrgLabel())
                        .withValue(Organization.TITLE, org.getOrgTitle())
                        .withValue(Organization.DEPARTMENT, org.getOrgDepartment())
                        .withValue(Organization.JOB_DESCRIPTION, org.getOrgJobDecription())
                        .withValue(Organization.SYMBOL, org.getOrgSymbol())
                        .withValue(Organization.PHONETIC_NAME, org.getOrgPhoneticname())
                        .withValue(Organization.OFFICE_LOCATION, org.getOrgOfficeLocation());

                ops.add(opBuilder.build());
            }

            for (SDMPhone ph : contactToAdd.getPhoneList()) {
                // Phones, emails, IMs and websites with an empty value are skipped. Addresses and
                // events are inserted even when empty.
                if (!ph.getPhoneNumber().equals("")) {
                    ContentProviderOperation.Builder opBuilder =
                            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                    .withValueBackReference(Phone.RAW_CONTACT_ID,
                                            rawContactInsertNext)

                                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                    .withValue(Phone.NUMBER, ph.getPhoneNumber())
                                    .withValue(Phone.TYPE, ph.getPhoneType().getNumber())
                                    .withValue(Phone.LABEL, ph.getCustomTypeLabel());

                    ops.add(opBuilder.build());
                }
            }

            for (SDMEmail e : contactToAdd.getEmailList()) {
                if (!e.getMailAddress().equals("")) {
                    ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    opBuilder.withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertNext)
                            .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, e.getMailAddress())
                            .withValue(Email.TYPE, e.getMailType().getNumber())
                            .withValue(Email.LABEL, e.getCustomTypeLabel());

                    ops.add(opBuilder.build());
                }
            }

            for (SDMAddress addrr : contactToAdd.getAddressList()) {
                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                opBuilder.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.TYPE, addrr.getAddrType().getNumber())
                        .withValue(StructuredPostal.LABEL, addrr.getCustomTypeLabel())
                        .withValue(StructuredPostal.STREET, addrr.getAddrStreet())
                        .withValue(StructuredPostal.POBOX, addrr.getAddrPobox())
                        .withValue(StructuredPostal.NEIGHBORHOOD, addrr.getAddrNeighborhood())
                        .withValue(StructuredPostal.CITY, addrr.getAddrCity())
                        .withValue(StructuredPostal.REGION, addrr.getAddrRegion())
                        .withValue(StructuredPostal.POSTCODE, addrr.getAddrPostcode())
                        .withValue(StructuredPostal.COUNTRY, addrr.getAddrCountry());

                ops.add(opBuilder.build());
            }

            for (SDMIM imm : contactToAdd.getImList()) {
                if (!imm.getImData().equals("")) {
                    ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    opBuilder.withValueBackReference(Im.RAW_CONTACT_ID, rawContactInsertNext)
                            .withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                            .withValue(Im.DATA, imm.getImData()).withValue(Im.TYPE, imm.getImType().getNumber())
                            .withValue(Im.LABEL, imm.getCustomTypeLabel())
                            .withValue(Im.PROTOCOL, imm.getImProtocol().getNumber())
                            .withValue(Im.CUSTOM_PROTOCOL, imm.getCustomProtocol());

                    ops.add(opBuilder.build());
                }
            }

            for (SDMWEBSITE sdmwebsite : contactToAdd.getWebsiteList()) {
                if (!sdmwebsite.getWebUrl().equals("")) {
                    ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    opBuilder.withValueBackReference(Website.RAW_CONTACT_ID, rawContactInsertNext)
                            .withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                            .withValue(Website.URL, sdmwebsite.getWebUrl())
                            .withValue(Website.TYPE, sdmwebsite.getWebType().getNumber())
                            .withValue(Website.LABEL, sdmwebsite.getCutomTypeLabel());

                    ops.add(opBuilder.build());
                }
            }

            for (SDMEVENT sdmevent : contactToAdd.getEventList()) {
                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                opBuilder.withValueBackReference(Event.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                // The event's milliseconds are formatted as a yyyy-MM-dd date in GMT, the same
                // zone fillEvent parses in, so a value read from the provider comes back as the
                // same day.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                s.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateStr = s.format(new Date(sdmevent.getN64StartDateMSec()));
                opBuilder.withValue(Event.START_DATE, dateStr).withValue(Event.TYPE,
                        sdmevent.getEventType().getNumber()).withValue(Event.LABEL,
                        sdmevent.getEventLabel());

                ops.add(opBuilder.build());
            }

            // groups are matched by name; unknown names create a new group
            Map<String, String> groupIdsByName = new HashMap<>();
            for (SDMGroup gp : contactToAdd.getGroupList()) {
                String name = gp.getGroupName();

                String[] projection = {Groups.TITLE, Groups._ID};
                // The list of non-deleted groups is re-read for every group of the contact. A
                // group created for an earlier entry of this contact is therefore found for a
                // later entry with the same name instead of being created twice.
                Cursor cursor = resolver.query(Groups.CONTENT_URI, projection, "deleted=?", new String[]{"0"}, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String GroupName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
                        String groupid_str = cursor.getString(cursor.getColumnIndex(Groups._ID));
                        groupIdsByName.put(GroupName, groupid_str);
                    }
                    cursor.close();
                }

                // Group names must match exactly. A new group is inserted immediately through the
                // resolver, outside the batch.
                if (!groupIdsByName.containsKey(name)) {
                    ContentValues values = new ContentValues();
                    Uri groupUri;
                    values.put(Groups.TITLE, name);
                    values.put(Groups.GROUP_VISIBLE, true);
                    // The group gets the account only when both its name and type are known.
                    if (accountName != null && accountType != null) {
                        values.put(Groups.ACCOUNT_NAME, accountName);
                        values.put(Groups.ACCOUNT_TYPE, accountType);
                    }

                    groupUri = resolver.insert(Groups.CONTENT_URI, values);

                    // If the group insert returns no URI, the contact gets no membership for that
                    // group.
                    if (groupUri != null) {
                        long newgroupid = ContentUris.parseId(groupUri);
                        ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                        opBuilder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, rawContactInsertNext)
                                .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                                .withValue(GroupMembership.GROUP_ROW_ID, newgroupid);
                        ops.add(opBuilder.build());
                    }
                } else {
                    String gpid = groupIdsByName.get(name);
                    ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    opBuilder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, rawContactInsertNext)
                            .withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                            .withValue(GroupMembership.GROUP_ROW_ID, gpid);
                    ops.add(opBuilder.build());
                }

            }

            // Note, nickname, photo and SIP address are inserted only when present and non-empty.
            if (contactToAdd.hasNote() && !contactToAdd.getNote().equals("")) {
                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Note.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, contactToAdd.getNote());
                ops.add(opBuilder.build());
            }

            if (contactToAdd.hasNickName() && !contactToAdd.getNickName().equals("")) {
                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Nickname.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                        .withValue(Nickname.NAME, contactToAdd.getNickName());
                ops.add(opBuilder.build());
            }

            if (contactToAdd.hasPhoto() && !contactToAdd.getPhoto().isEmpty()) {
                com.google.protobuf.ByteString bs = contactToAdd.getPhoto();
                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Photo.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, bs.toByteArray());
                ops.add(opBuilder.build());
            }

            if (contactToAdd.hasSIP() && !contactToAdd.getSIP().equals("")) {
                ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(SipAddress.RAW_CONTACT_ID, rawContactInsertNext)
                        .withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
                        .withValue(SipAddress.SIP_ADDRESS, contactToAdd.getSIP());
                ops.add(opBuilder.build());
            }

            // Results come back in the order of ops, so cpres[0] belongs to the raw contact
            // insert.
            ContentProviderResult[] cpres = resolver.applyBatch(ContactsContract.AUTHORITY, ops);

            if (cpres.length > 0) {
                String newURI = cpres[0].uri.toString();
                // The new raw contact id is the last path segment of that URI, so a URI ending in
                // /123 gives 123.
                newId = Integer.parseInt(newURI.substring(newURI.lastIndexOf("/") + 1, newURI.length()));
            }

            for (ContentProviderResult cpr : cpres) {
                cpr.uri.toString();
                // Data inserts return URIs under the data table, so only the raw contact result
                // passes this prefix test. Its id becomes the unique info sent back to the client.
                if (cpr.uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())){
                    if (builder != null)
                        builder.setUniqueInfo(String.valueOf(ContentUris.parseId(cpr.uri)));
                }
            }
        } catch (RemoteException | OperationApplicationException e) {
            // A provider or batch failure is logged and leaves ok unchanged. Only the catch-all
            // below marks the instance as failed.
            e.printStackTrace();
            AppGlobals.logException(e, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppGlobals.logException(ex, null);
            ok = false;
        }
        return newId;
    }

    /**
     * Sends one contact with a response header of type SDM_GET, or SDM_GET_COUNT when count_only
     * is set. Returns false only when sendMessage reports an error. Without a session nothing is
     * sent and true is returned.
     */
    protected boolean sendContact(SDMContact contact, boolean count_only, int nSuccess)
    {
        SDMHeader resp = null;
        boolean b = true;
        int n64LeftNumber = 0;
        if (count_only) {
            resp = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT, OptType.SDM_GET_COUNT, ErrType.SUCCESS, 0,
                    contact.getSerializedSize(), 0, 0, 1);
        } else {

            // every 100th contact asks the client whether to go on
            if (nSuccess % 100 == 0) {
                // The value 20 is what later triggers the wait for the client's answer. It is set
                // when nSuccess is 0, 100, 200 and so on, so the first contact also waits.
                n64LeftNumber = 20;
            }

            resp = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_CONTACT, OptType.SDM_GET, ErrType.SUCCESS, 0,
                    contact.getSerializedSize(), 0, 0, n64LeftNumber);
        }
        if (session != null) {
            int ret = session.sendMessage(resp, contact.toByteArray());
            if (ret < 0)
                return false;

            if (n64LeftNumber == 20) {
                // Blocks until the client's header arrives. A CANCEL answer sets the shared flag,
                // which queryContacts checks before its next row; any other answer lets sending go
                // on.
                SDMHeader surserhdr = session.receiveHeader();
                if (surserhdr.getNError() == ErrType.CANCEL) {
                    AppGlobals.transferCancelled = true;
                }
            }
        }
        return b;
    }


    /**
     * importFromXml calls this for each parsed contact. Because it is protected, a subclass can
     * replace the default insert.
     */
    protected void onContactParsed(SDMContact contact) {
        addContact(contact);
    }

    /**
     * Reads an XML file in the layout writeContactXml produces and hands each finished contact to
     * onContactParsed. A pull parser walks the file. tagArr is the stack of open element names,
     * tagName names the element whose text or end is being handled, and the one open item builder
     * decides where text goes. Returns false when the file is missing or anything throws,
     * including an unknown type name. Contacts completed before that point have already been
     * passed on.
     */
    public boolean importFromXml(String path) {

        Reader reader = null;
        try {
            reader = new FileReader(new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Assert.assertNotNull(reader);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(reader);

            int eventType = parser.getEventType();

            // A local builder shadows the field, so importing does not touch the shared
            // contactBuilder.
            SDMContact.Builder contactBuilder = null;
            SDMContact.SDMStructuredName.Builder structuredNameBuilder = null;
            SDMContact.SDMOrganization.Builder organizationBuilder = null;
            SDMContact.SDMPhone.Builder phoneBuilder = null;
            SDMContact.SDMEmail.Builder emailBuilder = null;
            SDMContact.SDMAddress.Builder addressBuilder = null;
            SDMContact.SDMIM.Builder imBuilder = null;
            SDMContact.SDMGroup.Builder groupBuilder = null;
            SDMContact.SDMWEBSITE.Builder websiteBuilder = null;
            SDMContact.SDMEVENT.Builder eventBuilder = null;

            String tagName = null;
            String name = null;

            // Stack of open element names. Its second-to-last entry is the parent of the current
            // element, which is how an email's <address> child is told apart from a postal
            // <address> record.
            Vector<String> tagArr = new Vector<>();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_DOCUMENT) {
                    ;
                } else if (eventType == XmlPullParser.END_TAG) {

                    // End tags outside a contact need no handling beyond the stack update below.
                    if (contactBuilder != null) {

                        // Each end tag resets tagName to its parent below, so tagName here names
                        // the element being closed, just as name does.
                        name = parser.getName();

                        // Closing </contact> builds the message and hands it on at once, so each
                        // contact is inserted while the rest of the file is still being read.
                        if (name.equals("contact")) {
                            // Ids are provider row ids with no meaning on this device, so imported
                            // items carry 0 and insertContact creates new rows.
                            contactBuilder.setId(0);
                            SDMContact contact = contactBuilder.build();

                            onContactParsed(contact);

                            contactBuilder = null;

                        } else if (tagName.equals("structuredName")) {
                            // Each item uses the same end-tag pattern: build it, attach it to the
                            // contact, and clear its builder so later text is not routed to it.
                            structuredNameBuilder.setId(0);
                            contactBuilder.setStructuredName(structuredNameBuilder.build());
                            structuredNameBuilder = null;

                        } else if (tagName.equals("organization")) {
                            organizationBuilder.setId(0);
                            contactBuilder.setOrganization(organizationBuilder.build());
                            organizationBuilder = null;

                        } else if (tagName.equals("phone")) {
                            phoneBuilder.setId(0);
                            contactBuilder.addPhone(phoneBuilder.build());
                            phoneBuilder = null;

                        } else if (tagName.equals("email")) {
                            emailBuilder.setId(0);
                            contactBuilder.addEmail(emailBuilder.build());
                            emailBuilder = null;

                        } else if (tagName.equals("address")) {
                            if (tagArr.size() >= 2) {
                                String s = tagArr.get(tagArr.size() - 2);
                                if (s.equals("addresses")) {
                                    addressBuilder.setAddrFormattedAddr("1");
                                    addressBuilder.setId(0);

                                    contactBuilder.addAddress(addressBuilder.build());
                                    addressBuilder = null;
                                }
                            }
                        } else if (tagName.equals("im")) {
                            imBuilder.setId(0);
                            contactBuilder.addIm(imBuilder.build());
                            imBuilder = null;

                        } else if (tagName.equals("nnGroupID")) {
                            // A group is kept only when its name was read, so an empty name yields
                            // no usable text and that group is dropped. A fresh builder is then
                            // ready for the next name and ID pair.
                            if (groupBuilder.hasGroupName()) {
                                groupBuilder.setId(0);
                                contactBuilder.addGroup(groupBuilder.build());
                            }
                            groupBuilder = SDMContact.SDMGroup.newBuilder();

                        } else if (tagName.equals("groups")) {
                            // Leaving <groups> ends group parsing, so later text falls through to
                            // note, nickName or photo.
                            groupBuilder = null;

                        } else if (tagName.equals("WebSite")) {
                            websiteBuilder.setId(0);
                            contactBuilder.addWebsite(websiteBuilder.build());
                            websiteBuilder = null;

                        } else if (tagName.equals("Event")) {
                            eventBuilder.setId(0);
                            contactBuilder.addEvent(eventBuilder.build());
                            eventBuilder = null;

                        }

                    }

                    // After the end tag, tagName becomes the parent's name and the closed element
                    // is popped. The root element is never popped.
                    if (tagArr.size() >= 2) {
                        tagName = tagArr.get(tagArr.size() - 2);
                        tagArr.remove(tagArr.size() - 1);
                    }

                } else if (eventType == XmlPullParser.START_TAG) {

                    name = parser.getName();

                    // A start tag makes the new element current and pushes it onto the stack.
                    tagName = name;

                    tagArr.add(tagName);

                    if (name.equals("contact")) {
                        contactBuilder = SDMContact.newBuilder();

                    } else if (name.equals("structuredName")) {
                        structuredNameBuilder = SDMContact.SDMStructuredName.newBuilder();
                    } else if (name.equals("organization")) {
                        organizationBuilder = SDMContact.SDMOrganization.newBuilder();
                    } else if (name.equals("phone")) {
                        phoneBuilder = SDMContact.SDMPhone.newBuilder();
                    } else if (name.equals("email")) {
                        emailBuilder = SDMContact.SDMEmail.newBuilder();
                    } else if (name.equals("address")) {
                        // Only an <address> directly under <addresses> opens an address builder.
                        // An email's <address> child does not.
                        if (tagArr.size() >= 2) {
                            String s = tagArr.get(tagArr.size() - 2);
                            if (s.equals("addresses")) {
                                addressBuilder = SDMContact.SDMAddress.newBuilder();
                            }
                        }
                    } else if (name.equals("im")) {
                        imBuilder = SDMContact.SDMIM.newBuilder();
                    } else if (name.equals("groups")) {
                        // One builder serves all the groups of a contact and is replaced after
                        // each nnGroupID end tag.
                        groupBuilder = SDMContact.SDMGroup.newBuilder();
                    } else if (name.equals("WebSite")) {
                        websiteBuilder = SDMContact.SDMWEBSITE.newBuilder();
                    } else if (name.equals("Event")) {
                        eventBuilder = SDMContact.SDMEVENT.newBuilder();
                    }

                } else if (eventType == XmlPullParser.TEXT) {

                    String text = parser.getText();

                    // Whitespace-only text, such as the indentation exportToXml writes, is
                    // ignored.
                    if (text.trim().length() > 0) {

                        // In files laid out by writeContactXml, at most one item builder is open
                        // at a time, and the first non-null one in this order receives the text.
                        // Note, nickName and photo are reached only when no item builder is open.
                        if (structuredNameBuilder != null) {
                            if (tagName.equals("displayName")) {
                                structuredNameBuilder.setNameDisplay(text);
                            } else if (tagName.equals("givenName")) {
                                structuredNameBuilder.setNameGiven(text);

                            } else if (tagName.equals("familyName")) {
                                structuredNameBuilder.setNameFamily(text);
                            } else if (tagName.equals("prefixName")) {
                                structuredNameBuilder.setNamePrefix(text);
                            } else if (tagName.equals("middleName")) {
                                structuredNameBuilder.setNamemiddle(text);

                            } else if (tagName.equals("suffixName")) {
                                structuredNameBuilder.setNamesuffix(text);
                            }

                        } else if (organizationBuilder != null) {

                            if (tagName.equals("company")) {
                                organizationBuilder.setOrgCompany(text);
                            } else if (tagName.equals("department")) {
                                organizationBuilder.setOrgDepartment(text);

                            } else if (tagName.equals("title")) {
                                organizationBuilder.setOrgTitle(text);
                            }
                        } else if (phoneBuilder != null) {
                            if (tagName.equals("number")) {
                                phoneBuilder.setPhoneNumber(text);
                            } else if (tagName.equals("type")) {
                                // typeEnumName turns home into TYPE_HOME. valueOf(String) throws
                                // for a name with no constant, which ends the whole import through
                                // the catch below.
                                phoneBuilder.setPhoneType(SDMContact.SDMPhone.PhoneType.valueOf(typeEnumName(text)));
                            } else if (tagName.equals("customLabel")) {
                                phoneBuilder.setCustomTypeLabel(text);
                            }
                        } else if (emailBuilder != null) {
                            if (tagName.equals("address")) {
                                emailBuilder.setMailAddress(text);
                            } else if (tagName.equals("type")) {
                                emailBuilder.setMailType(SDMContact.SDMEmail.EmailType
                                        .valueOf(typeEnumName(text)));

                            } else if (tagName.equals("customLabel")) {
                                emailBuilder.setCustomTypeLabel(text);
                            }
                        } else if (addressBuilder != null) {
                            if (tagName.equals("type")) {
                                addressBuilder.setAddrType(SDMContact.SDMAddress.AddressType
                                        .valueOf(typeEnumName(text)));
                            } else if (tagName.equals("customLabel")) {
                                addressBuilder.setCustomTypeLabel(text);

                            } else if (tagName.equals("street")) {
                                addressBuilder.setAddrStreet(text);
                            } else if (tagName.equals("city")) {
                                addressBuilder.setAddrCity(text);
                            } else if (tagName.equals("region")) {
                                addressBuilder.setAddrRegion(text);
                            } else if (tagName.equals("postcode")) {
                                addressBuilder.setAddrPostcode(text);
                            } else if (tagName.equals("country")) {
                                addressBuilder.setAddrCountry(text);

                            }
                        } else if (imBuilder != null) {
                            if (tagName.equals("data")) {
                                imBuilder.setImData(text);
                            } else if (tagName.equals("type")) {
                                imBuilder.setImType(SDMContact.SDMIM.IMType.valueOf(typeEnumName(text)));

                            } else if (tagName.equals("customTypeLabel")) {
                                imBuilder.setCustomTypeLabel(text);
                            } else if (tagName.equals("protocol")) {
                                // protocolEnumName turns aim into PROTOCOL_AIM, and an unknown
                                // protocol name throws the same way as an unknown type.
                                imBuilder.setImProtocol(SDMContact.SDMIM.IMProtocol.valueOf(protocolEnumName(text)));

                            } else if (tagName.equals("customProtocol")) {
                                imBuilder.setCustomProtocol(text);
                            }

                        } else if (groupBuilder != null) {
                            if (tagName.equals("nnGroupName")) {
                                groupBuilder.setGroupName(text);
                            } else if (tagName.equals("nnGroupID")) {
                                // A non-numeric ID throws NumberFormatException and ends the
                                // import.
                                groupBuilder.setGroupID(Long.parseLong(text));
                            }

                        } else if (websiteBuilder != null) {
                            if (tagName.equals("type")) {
                                websiteBuilder.setWebType(SDMContact.SDMWEBSITE.WEBSITETYPE.valueOf(typeEnumName(text)));

                            } else if (tagName.equals("url")) {
                                websiteBuilder.setWebUrl(text);
                            } else if (tagName.equals("customTypeLabel")) {
                                websiteBuilder.setCutomTypeLabel(text);
                            }

                        } else if (eventBuilder != null) {
                            if (tagName.equals("type")) {
                                eventBuilder.setEventType(SDMContact.SDMEVENT.EVENTTYPE.valueOf(typeEnumName(text)));
                            } else if (tagName.equals("customTypeLabel")) {
                                eventBuilder.setEventLabel(text);
                            } else if (tagName.equals("start_date")) {
                                // start_date holds milliseconds as written by writeContactXml.
                                eventBuilder.setN64StartDateMSec(Long.valueOf(text));
                            }

                        } else if (tagName.equals("note")) {    // key match as xml file
                            if (contactBuilder != null) {
                                contactBuilder.setNote(text);
                            }

                        } else if (tagName.equals("nickName")) {
                            if (contactBuilder != null) {
                                contactBuilder.setNickName(text);
                            }

                        } else if (tagName.equals("photo")) {
                            if (contactBuilder != null) {
                                // The photo text is Base64 as written by writeContactXml.
                                // Base64.decode throws IllegalArgumentException on bad input,
                                // which ends the import.
                                com.google.protobuf.ByteString bs = com.google.protobuf.ByteString.copyFrom(Base64.decode(text, Base64.DEFAULT));
                                contactBuilder.setPhoto(bs);
                            }
                        }
                    }
                }

                eventType = parser.next();
            }

        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // The reader is closed on every path after it was opened, failures included.
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // true only means the file was read to its end. It says nothing about whether each insert
        // succeeded.
        return true;
    }

    /**
     * Inverse of protocolName. Locale.ENGLISH keeps the case change independent of the device
     * locale, which matters for letters such as i under Turkish rules.
     */
    String protocolEnumName(String protocolStr) {
        return "PROTOCOL_" + protocolStr.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Inverse of typeName, so home becomes TYPE_HOME.
     */
    String typeEnumName(String typeStr) {
        return "TYPE_" + typeStr.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Finds the account for new contacts from three sources in order: the first SyncState row with
     * an account name, then the first Settings row with one, then the first account AccountManager
     * lists. Each step runs only if the previous one left accountName null. A source whose query
     * throws, for example through a null cursor, is logged and skipped. The result may still be
     * null when no source has an account.
     */
    public void loadAccountInfo() {
        if (accountName != null) return;

        Cursor cursor = null;
        try {
            cursor = resolver.query(SyncState.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                accountName = cursor.getString(cursor.getColumnIndex(SyncState.ACCOUNT_NAME));
                accountType = cursor.getString(cursor.getColumnIndex(SyncState.ACCOUNT_TYPE));

                // accountType is read from the same row as the name, so the pair always comes from
                // one row.
                if (accountName != null)
                    break;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppGlobals.logException(ex, "get account from sync");
        }

        if (accountName != null) return;

        try {
            cursor = resolver.query(Settings.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                accountName = cursor.getString(cursor.getColumnIndex(Settings.ACCOUNT_NAME));
                accountType = cursor.getString(cursor.getColumnIndex(Settings.ACCOUNT_TYPE));

                if (accountName != null)
                    break;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppGlobals.logException(ex, "accountInfo");
        }

        if (accountName != null) return;

        try {
            if (AppGlobals.appContext != null) {
                AccountManager manager = AccountManager.get(AppGlobals.appContext);
                Account[] accounts = manager.getAccounts();
                // The first listed account is used, whatever its type.
                if (accounts.length > 0) {
                    accountName = accounts[0].name;
                    accountType = accounts[0].type;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * for update action
     *
     * @param contactToUpdate
     * @return
     */
    public int updateContact(SDMContact contactToUpdate, SDMItemUniqueInfo.Builder builder, boolean bPreview) {

        // Applies a change set to one raw contact, whose id is the message id. Each list item
        // carries updateproperty: 0 adds it (collected in addBuilder and written by
        // insertContactData), 1 removes it (collected in deleteBuilder and removed by
        // deleteContactData), and 2 rewrites its data row in place, selected by the item's id as
        // Data _ID. Items without the field or with another value are ignored. Returns the contact
        // id whatever happens.
        SDMContact.Builder addBuilder = SDMContact.newBuilder();
        SDMContact.Builder deleteBuilder = SDMContact.newBuilder();
        addBuilder.setId(contactToUpdate.getId());
        deleteBuilder.setId(contactToUpdate.getId());

        AppGlobals.writeLog("updateContact: contact_id=" + String.valueOf(contactToUpdate.getId()));

        // Preview returns 0, not the contact id, and touches nothing.
        if (bPreview) {
            AppGlobals.writeLog("testing mode, no data changed.");
            return 0;
        }

        ContentResolver resolver = ResolverSession.resolver;
        Uri uri = Uri.parse("content://com.android.contacts/data");

        //update all contact info
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        if (contactToUpdate.hasStructuredName()) {
            //update update_StructName
            SDMContact.SDMStructuredName structuredName = contactToUpdate.getStructuredName();
            if (structuredName.hasUpdateproperty() && structuredName.getUpdateproperty() == 0)
                addBuilder.setStructuredName(structuredName);
            else if (structuredName.hasUpdateproperty() && structuredName.getUpdateproperty() == 1)
                deleteBuilder.setStructuredName(structuredName);
            else if (structuredName.hasUpdateproperty() && structuredName.getUpdateproperty() == 2) {
                //update_StructName
                String name_id = String.valueOf(structuredName.getId());
                String[] name_ids = new String[]{name_id};

                // The selection uses only the row _ID, so the item's id must be the name's data
                // row id as fillStructuredName sent it.
                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(Data._ID + " = ?", name_ids)

                        .withValue(StructuredName.DISPLAY_NAME, structuredName.getNameDisplay())
                        .withValue(StructuredName.GIVEN_NAME, structuredName.getNameGiven())
                        .withValue(StructuredName.FAMILY_NAME, structuredName.getNameFamily())
                        .withValue(StructuredName.PREFIX, structuredName.getNamePrefix())
                        .withValue(StructuredName.MIDDLE_NAME, structuredName.getNamemiddle())
                        .withValue(StructuredName.SUFFIX, structuredName.getNamesuffix())
                        .withValue(StructuredName.PHONETIC_GIVEN_NAME, structuredName.getNamePhoneticGiven())
                        .withValue(StructuredName.PHONETIC_MIDDLE_NAME, structuredName.getNamePhoneticMiddle())
                        .withValue(StructuredName.PHONETIC_FAMILY_NAME, structuredName.getNamePhoneticFamily())
                        .build());
            }
        }

        if (contactToUpdate.hasOrganization()) {
            //update update_Organization_info
            SDMContact.SDMOrganization org = contactToUpdate.getOrganization();

            if (org.hasUpdateproperty() && org.getUpdateproperty() == 0)
                addBuilder.setOrganization(org);
            else if (org.hasUpdateproperty() && org.getUpdateproperty() == 1)
                deleteBuilder.setOrganization(org);
            else if (org.hasUpdateproperty() && org.getUpdateproperty() == 2) {
                String org_id = String.valueOf(org.getId());
                String[] org_ids = new String[]{org_id};

                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(Data._ID + " = ?", org_ids)
                        .withValue(Organization.COMPANY, org.getOrgCompany())
                        .withValue(Organization.DEPARTMENT, org.getOrgDepartment())
                        .withValue(Organization.TYPE, org.getOrgType().getNumber())
                        .withValue(Organization.LABEL, org.getOrgLabel())
                        .withValue(Organization.TITLE, org.getOrgTitle())
                        .withValue(Organization.JOB_DESCRIPTION, org.getOrgJobDecription())
                        .withValue(Organization.SYMBOL, org.getOrgSymbol())
                        .withValue(Organization.PHONETIC_NAME, org.getOrgPhoneticname())
                        .withValue(Organization.OFFICE_LOCATION, org.getOrgOfficeLocation())
                        .build());

            }
        }

        //update  Phone information
        for (SDMContact.SDMPhone ph : contactToUpdate.getPhoneList()) {
            // Phones with an empty number are ignored for all three actions, delete included. The
            // same holds for emails, IMs and websites, but not for addresses, events or groups.
            if (!ph.getPhoneNumber().equals("")) {
                if (ph.hasUpdateproperty() && ph.getUpdateproperty() == 0)
                    addBuilder.addPhone(ph);
                else if (ph.hasUpdateproperty() && ph.getUpdateproperty() == 1)
                    deleteBuilder.addPhone(ph);
                else if (ph.hasUpdateproperty() && ph.getUpdateproperty() == 2) {
                    String ph_id = String.valueOf(ph.getId());
                    String[] ph_ids = new String[]{ph_id};

                    ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", ph_ids)
                            .withValue(Phone.NUMBER, ph.getPhoneNumber())
                            .withValue(Phone.TYPE, ph.getPhoneType().getNumber())
                            .withValue(Phone.LABEL, ph.getCustomTypeLabel())
                            .build());
                }
            }
        }

        //update Emall Information
        for (SDMContact.SDMEmail e : contactToUpdate.getEmailList()) {
            if (!e.getMailAddress().equals("")) {
                if (e.hasUpdateproperty() && e.getUpdateproperty() == 0)
                    addBuilder.addEmail(e);
                else if (e.hasUpdateproperty() && e.getUpdateproperty() == 1)
                    deleteBuilder.addEmail(e);
                else if (e.hasUpdateproperty() && e.getUpdateproperty() == 2) {
                    String e_id = String.valueOf(e.getId());
                    String[] e_ids = new String[]{e_id};

                    ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", e_ids)
                            .withValue(Email.DATA, e.getMailAddress())
                            .withValue(Email.TYPE, e.getMailType().getNumber())
                            .withValue(Email.LABEL, e.getCustomTypeLabel())
                            .build());
                }
            }
        }

        //update addrr information
        for (SDMContact.SDMAddress addrr : contactToUpdate.getAddressList()) {
            if (addrr.hasUpdateproperty() && addrr.getUpdateproperty() == 0) {
                addBuilder.addAddress(addrr);

            } else if (addrr.hasUpdateproperty() && addrr.getUpdateproperty() == 1)
                deleteBuilder.addAddress(addrr);
            else if (addrr.hasUpdateproperty() && addrr.getUpdateproperty() == 2) {
                String add_id = String.valueOf(addrr.getId());
                String[] add_ids = new String[]{add_id};

                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(Data._ID + " = ?", add_ids)

                        .withValue(StructuredPostal.TYPE, addrr.getAddrType().getNumber())
                        .withValue(StructuredPostal.LABEL, addrr.getCustomTypeLabel())
                        .withValue(StructuredPostal.STREET, addrr.getAddrStreet())
                        .withValue(StructuredPostal.POBOX, addrr.getAddrPobox())
                        .withValue(StructuredPostal.NEIGHBORHOOD, addrr.getAddrNeighborhood())
                        .withValue(StructuredPostal.CITY, addrr.getAddrCity())
                        .withValue(StructuredPostal.REGION, addrr.getAddrRegion())
                        .withValue(StructuredPostal.POSTCODE, addrr.getAddrPostcode())
                        .withValue(StructuredPostal.COUNTRY, addrr.getAddrCountry())

                        .build());
            }
        }

        //update IM_INFO
        for (SDMContact.SDMIM im : contactToUpdate.getImList()) {
            if (!im.getImData().equals("")) {
                if (im.hasUpdateproperty() && im.getUpdateproperty() == 0)
                    addBuilder.addIm(im);
                else if (im.hasUpdateproperty() && im.getUpdateproperty() == 1)
                    deleteBuilder.addIm(im);
                else if (im.hasUpdateproperty() && im.getUpdateproperty() == 2) {
                    String i_id = String.valueOf(im.getId());
                    String[] i_ids = new String[]{i_id};

                    ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", i_ids)

                            .withValue(Im.DATA, im.getImData())
                            .withValue(Im.TYPE, im.getImType().getNumber())
                            .withValue(Im.LABEL, im.getCustomTypeLabel())
                            .withValue(Im.PROTOCOL, im.getImProtocol().getNumber())
                            .withValue(Im.CUSTOM_PROTOCOL, im.getCustomProtocol())
                            .build());
                }
            }
        }


        //update WEBSITE_INFO
        for (SDMContact.SDMWEBSITE web : contactToUpdate.getWebsiteList()) {
            if (!web.getWebUrl().equals("")) {
                if (web.hasUpdateproperty() && web.getUpdateproperty() == 0)
                    addBuilder.addWebsite(web);
                else if (web.hasUpdateproperty() && web.getUpdateproperty() == 1)
                    deleteBuilder.addWebsite(web);
                else if (web.hasUpdateproperty() && web.getUpdateproperty() == 2) {
                    String w_id = String.valueOf(web.getId());
                    String[] w_ids = new String[]{w_id};

                    ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                            .withSelection(Data._ID + " = ?", w_ids)

                            .withValue(Website.URL, web.getWebUrl())
                            .withValue(Website.TYPE, web.getWebType().getNumber())
                            .withValue(Website.LABEL, web.getCutomTypeLabel())
                            .build());
                }
            }
        }

        //update EVENT_INFO
        for (SDMContact.SDMEVENT evene : contactToUpdate.getEventList()) {
            if (evene.hasUpdateproperty() && evene.getUpdateproperty() == 0)
                addBuilder.addEvent(evene);
            else if (evene.hasUpdateproperty() && evene.getUpdateproperty() == 1)
                deleteBuilder.addEvent(evene);
            else if (evene.hasUpdateproperty() && evene.getUpdateproperty() == 2) {

                String e_id = String.valueOf(evene.getId());
                String[] e_ids = new String[]{e_id};

                // Dates are formatted as yyyy-MM-dd in GMT, as in insertContact.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
                s.setTimeZone(TimeZone.getTimeZone("GMT"));
                String dateStr = s.format(new Date(evene.getN64StartDateMSec()));

                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(Data._ID + " = ?", e_ids)
                        .withValue(Event.START_DATE, dateStr)
                        .withValue(Event.TYPE, evene.getEventType().getNumber())
                        .withValue(Event.LABEL, evene.getEventLabel())
                        .build());
            }
        }


        //update Group_Info
        for (SDMContact.SDMGroup group : contactToUpdate.getGroupList()) {
            long groupid = group.getGroupID();
            group.getGroupName();

            if (group.hasUpdateproperty() && group.getUpdateproperty() == 0)
                addBuilder.addGroup(group);
            else if (group.hasUpdateproperty() && group.getUpdateproperty() == 1)
                deleteBuilder.addGroup(group);
            else if (group.hasUpdateproperty() && group.getUpdateproperty() == 2) {
                String gp_id = String.valueOf(group.getId());
                String[] gp_ids = new String[]{gp_id};


                // A group update moves the membership row, addressed by the item's id, to the
                // group row id in groupID. The group name is not used.
                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(Data._ID + " = ?", gp_ids)
                        .withValue(GroupMembership.GROUP_ROW_ID, groupid)
                        .build());
            }
        }

        //update note
        if (contactToUpdate.hasNote()) {

            // Note, nickname, photo and SIP follow a replace-or-remove rule instead of
            // updateproperty. When the message has the field, the existing row is updated or a new
            // one is inserted; when it lacks the field, the existing row is deleted. A client that
            // leaves the note out therefore clears it.
            String[] projection = new String[]{Data._ID};
            String[] args = new String[]{Note.CONTENT_ITEM_TYPE, String.valueOf(contactToUpdate.getId())};

            Cursor c = ResolverSession.resolver.query(uri,
                    projection,
                    RawContacts.Data.MIMETYPE + "= ? " + "AND " + RawContacts.Data.RAW_CONTACT_ID + " = ? ",
                    args, null);

            // Only the first matching note row is used. An existing row is updated at once through
            // the resolver, while a missing one is inserted later through the batch.
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

                ContentValues values = new ContentValues();
                values.put(Note.NOTE, contactToUpdate.getNote());

                ResolverSession.resolver.update(uri, values, Data._ID + " = ? ", new String[]{String.valueOf(id)});
            } else {
                // The insert names the raw contact directly because it already exists, so no back
                // reference is needed.
                ops.add(ContentProviderOperation.newInsert(uri).withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, contactToUpdate.getNote()).withValue(RawContacts.Data.RAW_CONTACT_ID, String.valueOf(contactToUpdate.getId()))
                        .build());
            }

            if (!c.isClosed())
                c.close();


        } else {
            String[] projection = new String[]{Data._ID};
            String[] args = new String[]{Note.CONTENT_ITEM_TYPE, String.valueOf(contactToUpdate.getId())};

            Cursor c = ResolverSession.resolver.query(uri,
                    projection,
                    RawContacts.Data.MIMETYPE + "= ? " + "AND " + RawContacts.Data.RAW_CONTACT_ID + " = ? ",
                    args, null);
            // Only the first note row is deleted if there are several.
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));
                ResolverSession.resolver.delete(uri, Data._ID + " = ? ", new String[]{String.valueOf(id)});
            }
            if (!c.isClosed())
                c.close();


        }

        //update nickname
        if (contactToUpdate.hasNickName()) {
            String[] projection = new String[]{Data._ID};
            String[] args = new String[]{Nickname.CONTENT_ITEM_TYPE, String.valueOf(contactToUpdate.getId())};

            Cursor c = ResolverSession.resolver.query(uri,
                    projection,
                    RawContacts.Data.MIMETYPE + "= ? " + "AND " + RawContacts.Data.RAW_CONTACT_ID + " = ? ",
                    args, null);

            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));

                ContentValues values = new ContentValues();
                values.put(Nickname.NAME, contactToUpdate.getNickName());

                ResolverSession.resolver.update(uri, values, Data._ID + " = ? ", new String[]{String.valueOf(id)});
            } else {
                ops.add(ContentProviderOperation.newInsert(uri).withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                        .withValue(Nickname.NAME, contactToUpdate.getNickName()).withValue(RawContacts.Data.RAW_CONTACT_ID, String.valueOf(contactToUpdate.getId()))
                        .build());
            }

            if (!c.isClosed())
                c.close();


        } else {
            String[] projection = new String[]{Data._ID};
            String[] args = new String[]{Nickname.CONTENT_ITEM_TYPE, String.valueOf(contactToUpdate.getId())};

            Cursor c = ResolverSession.resolver.query(uri,
                    projection,
                    RawContacts.Data.MIMETYPE + "= ? " + "AND " + RawContacts.Data.RAW_CONTACT_ID + " = ? ",
                    args, null);
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));
                ResolverSession.resolver.delete(uri, Data._ID + " = ? ", new String[]{String.valueOf(id)});
            }
            if (!c.isClosed())
                c.close();


        }

        //update Photo
        if (contactToUpdate.hasPhoto()) {
            com.google.protobuf.ByteString bs = contactToUpdate.getPhoto();

            String selectionPhone = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] ph_args = new String[]{String.valueOf(contactToUpdate.getId()), Photo.CONTENT_ITEM_TYPE};
            // Here the photo row is found by raw contact id and MIME type, and the update reuses
            // that selection rather than a row _ID.
            Cursor c_photo = ResolverSession.resolver.query(uri, null, selectionPhone, ph_args, null);

            if (c_photo.moveToFirst()) {
                ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                        .withSelection(selectionPhone, ph_args)
                        .withValue(Photo.PHOTO, bs.toByteArray())
                        .build());
            } else {
                ops.add(ContentProviderOperation.newInsert(uri).withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, bs.toByteArray()).withValue(RawContacts.Data.RAW_CONTACT_ID, String.valueOf(contactToUpdate.getId()))
                        .build());
            }

            if (!c_photo.isClosed())
                c_photo.close();

        } else {
            String[] projection = new String[]{Data._ID};
            String[] args = new String[]{Photo.CONTENT_ITEM_TYPE, String.valueOf(contactToUpdate.getId())};


            Cursor c = ResolverSession.resolver.query(uri, projection, RawContacts.Data.MIMETYPE + "= ? " + "AND " + RawContacts.Data.RAW_CONTACT_ID + " = ? ",
                    args, null);

            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(RawContacts.Data._ID));
                ResolverSession.resolver.delete(uri, Data._ID + " = ? ", new String[]{String.valueOf(id)});
            }
            if (!c.isClosed())
                c.close();


        }

        //update SIP_Info
        if (contactToUpdate.hasSIP()) {
            // "_id" is the standard BaseColumns._ID column name.
            String s_id = "_id";
            String SIP_Address = ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS;
            String SipAddress1Mimetype = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;


            String[] projection = new String[]{s_id};
            String[] args = new String[]{SipAddress1Mimetype, String.valueOf(contactToUpdate.getId())};


            Cursor c_sip = ResolverSession.resolver.query(uri,
                    projection,
                    ContactsContract.CommonDataKinds.SipAddress.MIMETYPE + " = ? " + "AND " + ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID + " = ? ",
                    args, null);

            if (c_sip.moveToFirst()) {
                int id = c_sip.getInt(c_sip.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress._ID));

                ContentValues values = new ContentValues();
                values.put(SIP_Address, contactToUpdate.getSIP());
                ResolverSession.resolver.update(uri, values, ContactsContract.CommonDataKinds.SipAddress._ID + " = ? ", new String[]{String.valueOf(id)});
            } else {
                ops.add(ContentProviderOperation.newInsert(uri).withValue(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE, SipAddress1Mimetype)
                        .withValue(SIP_Address, contactToUpdate.getSIP()).withValue(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, String.valueOf(contactToUpdate.getId()))
                        .build());
            }
            if (!c_sip.isClosed()) {
                c_sip.close();
            }

        } else {
            String s_id = "_id";
            String SipAddress1Mimetype = ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE;


            String[] projection = new String[]{s_id};
            String[] args = new String[]{SipAddress1Mimetype, String.valueOf(contactToUpdate.getId())};


            Cursor c = ResolverSession.resolver.query(uri,
                    projection,
                    ContactsContract.CommonDataKinds.SipAddress.MIMETYPE + "= ? " + "AND " + ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID + " = ? ",
                    args, null);
            if (c.moveToFirst()) {
                int id = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress._ID));
                ResolverSession.resolver.delete(uri, ContactsContract.CommonDataKinds.SipAddress._ID + " = ? ", new String[]{String.valueOf(id)});
            }

            if (!c.isClosed()) {
                c.close();
            }
        }

        // The batch runs before the collected adds and deletes. A failed batch is logged, and the
        // adds and deletes are still applied.
        ContentProviderResult[] results;
        try {
            results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            AppGlobals.logException(e, null);
        }

        SDMContact addC = addBuilder.build();
        SDMContact deleteC = deleteBuilder.build();

        // insertContactData adds the updateproperty 0 items under the contact id, and then
        // deleteContactData removes the updateproperty 1 items by their data row ids.
        insertContactData(addC, null, false);
        deleteContactData(deleteC, null, false);
        return contactToUpdate.getId();
    }

    /**
     * insert update all data to android ContactProvider
     *
     * @param contactToAdd
     * @return
     */
    public int insertContactData(SDMContact contactToAdd, SDMItemUniqueInfo.Builder builder, boolean bPreview) {

        // Inserts data rows for an existing raw contact, one resolver.insert per item, with the
        // message id as RAW_CONTACT_ID. Unlike insertContact there is no batch, so each item lands
        // or fails on its own. Always returns 0.
        if (bPreview)
            return 0;

        // One ContentValues is reused and cleared after each insert, so keys of one kind never
        // carry into the next row.
        final ContentValues values = new ContentValues();
        int id = contactToAdd.getId();

        // add phone
        List<SDMContact.SDMPhone> phonelist = contactToAdd.getPhoneList();
        Uri PHONE_INFO_URI = Uri.parse("content://com.android.contacts/data");
        for (SDMContact.SDMPhone ph : phonelist) {
            values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, id);
            values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, String.valueOf(ph.getPhoneType().ordinal()));
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, ph.getPhoneNumber());

            resolver.insert(PHONE_INFO_URI, values);
            values.clear();
        }

        // add email
        List<SDMContact.SDMEmail> emiallist = contactToAdd.getEmailList();
        Uri EMAIL_INFO_URI = Uri.parse("content://com.android.contacts/data");
        for (SDMContact.SDMEmail em : emiallist) {
            values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, id);
            values.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, String.valueOf(em.getMailType().ordinal()));
            values.put(ContactsContract.CommonDataKinds.Email.DATA, em.getMailAddress());
            resolver.insert(EMAIL_INFO_URI, values);
            values.clear();
        }

        // add addr
        List<SDMContact.SDMAddress> addrrlist = contactToAdd.getAddressList();
        Uri ADDR_INFO_URI = Uri.parse("content://com.android.contacts/data");
        for (SDMContact.SDMAddress aa : addrrlist) {

            values.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, id);
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, String.valueOf(aa.getAddrType().getNumber()));
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, aa.getAddrStreet());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, aa.getAddrPobox());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, aa.getAddrNeighborhood());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, aa.getAddrCity());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, aa.getAddrRegion());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, aa.getAddrPostcode());
            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, aa.getAddrCountry());

            resolver.insert(ADDR_INFO_URI, values);
            values.clear();

        }

        //add IM_INFO

        List<SDMContact.SDMIM> imlist = contactToAdd.getImList();
        Uri IM_INFO_URI = Uri.parse("content://com.android.contacts/data");
        for (SDMContact.SDMIM imin : imlist) {
            values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, id);
            values.put(ContactsContract.CommonDataKinds.Im.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Im.DATA1, imin.getImData());
            values.put(ContactsContract.CommonDataKinds.Im.TYPE, String.valueOf(imin.getImType().getNumber()));
            values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, String.valueOf(imin.getImProtocol().getNumber()));
            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, imin.getCustomProtocol());
            resolver.insert(IM_INFO_URI, values);
            values.clear();
        }

        //add WEBSITE_INFO
        List<SDMContact.SDMWEBSITE> webliss = contactToAdd.getWebsiteList();
        Uri WEBSITE_INFO_URI = Uri.parse("content://com.android.contacts/data");
        for (SDMContact.SDMWEBSITE wi : webliss) {
            values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, id);
            values.put(ContactsContract.CommonDataKinds.Website.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Website.URL, wi.getWebUrl());
            values.put(ContactsContract.CommonDataKinds.Website.TYPE, String.valueOf(wi.getWebType().getNumber()));
            resolver.insert(WEBSITE_INFO_URI, values);
            values.clear();

        }

        //add EVENT_INFO
        List<SDMContact.SDMEVENT> eventlist = contactToAdd.getEventList();
        Uri EVENT_INFO_URI = Uri.parse("content://com.android.contacts/data");
        for (SDMContact.SDMEVENT ev : eventlist) {
            values.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, id);
            values.put(ContactsContract.CommonDataKinds.Event.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
            s.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Uses the same GMT yyyy-MM-dd formatting as insertContact.
            String date = s.format(new Date(ev.getN64StartDateMSec()));
            values.put(ContactsContract.CommonDataKinds.Event.START_DATE, date);
            values.put(ContactsContract.CommonDataKinds.Event.TYPE, ev.getEventType().getNumber());
            resolver.insert(EVENT_INFO_URI, values);
            values.clear();
        }

        //add update_StructName
        Uri STRUCTNAME_INFO_URI = Uri.parse("content://com.android.contacts/data");
        if (contactToAdd.hasStructuredName()) {
            SDMContact.SDMStructuredName llcontact = contactToAdd.getStructuredName();
            values.put(StructuredName.RAW_CONTACT_ID, id);
            values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.PREFIX, llcontact.getNamePrefix());
            values.put(StructuredName.MIDDLE_NAME, llcontact.getNamemiddle());
            values.put(StructuredName.SUFFIX, llcontact.getNamesuffix());
            values.put(StructuredName.PHONETIC_GIVEN_NAME, llcontact.getNamePhoneticGiven());
            values.put(StructuredName.PHONETIC_MIDDLE_NAME, llcontact.getNamePhoneticMiddle());
            values.put(StructuredName.PHONETIC_FAMILY_NAME, llcontact.getNamePhoneticFamily());
            values.put(StructuredName.FAMILY_NAME, llcontact.getNameFamily());
            values.put(StructuredName.GIVEN_NAME, llcontact.getNameGiven());
            values.put(StructuredName.DISPLAY_NAME, llcontact.getNameDisplay());
            resolver.insert(STRUCTNAME_INFO_URI, values);

            values.clear();
        }

        //add update_Organization_info
        Uri ORGANIZATION_INFO_URI = Uri.parse("content://com.android.contacts/data");
        if (contactToAdd.hasOrganization()) {
            SDMContact.SDMOrganization org = contactToAdd.getOrganization();
            values.put(Organization.RAW_CONTACT_ID, id);
            values.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
            values.put(Organization.COMPANY, org.getOrgCompany());
            values.put(Organization.DEPARTMENT, org.getOrgDepartment());
            values.put(Organization.TYPE, org.getOrgType().getNumber());
            values.put(Organization.TITLE, org.getOrgTitle());
            values.put(Organization.JOB_DESCRIPTION, org.getOrgJobDecription());
            values.put(Organization.SYMBOL, org.getOrgSymbol());
            values.put(Organization.PHONETIC_NAME, org.getOrgPhoneticname());
            values.put(Organization.OFFICE_LOCATION, org.getOrgOfficeLocation());

            resolver.insert(ORGANIZATION_INFO_URI, values);

            values.clear();
        }

        //GROUP_INFO
        Uri GROUP_INFO_URI = Uri.parse("content://com.android.contacts/data");
        List<SDMContact.SDMGroup> group_list = contactToAdd.getGroupList();
        for (SDMContact.SDMGroup gi : group_list) {
            values.put(GroupMembership.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            // Memberships are linked by group row id. The group name is not looked up here, unlike
            // in insertContact.
            values.put(GroupMembership.GROUP_ROW_ID, gi.getGroupID());

            resolver.insert(GROUP_INFO_URI, values);
            values.clear();
        }

        return 0;
    }

    /**
     * Counts rows of ContactsContract.Contacts, the aggregated contacts, which can be fewer than
     * raw contacts. Returns -1 when the query gives no cursor.
     */
    public int countContacts() { return queryContacts(null, true); }

    /**
     * Removes every raw contact in batches and returns how many rows the provider reported
     * deleted, or 0 after an unexpected exception. Example: 250 raw contacts are removed as 100,
     * 100 and 50, each batch followed by a SUCCESS message to the client. The fourth query finds
     * none, and 250 is returned.
     */
    public int deleteAllContacts() {
        AppGlobals.writeLog("strat deleteAllContacts");

        int totalRownums = 0;
        try {
            // deletes at most 100 rows per query, then queries again until none are left
            while (true) {
                Cursor cursor;
                StringBuilder where_sb;
                do {
                    // A null cursor is retried at once, with no delay or limit, until the provider
                    // returns one.
                    cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, null, null, null);
                    where_sb = new StringBuilder();
                } while (cursor == null);

                AppGlobals.writeLog("AllContacts count：" + cursor.getCount());
                if (cursor.getCount() <= 0)
                    return totalRownums;

                int index = 0;
                // The where clause grows as _id=a OR _id=b OR ... and is closed off with the id of
                // the 100th or the last row.
                while (cursor.moveToNext()) {
                    // for cancel action during delete all contacts
                    if (AppGlobals.transferCancelled) {
                        // A cancel is checked before every row. Rows already deleted stay deleted,
                        // and the count so far is returned.
                        if (!cursor.isClosed())
                            cursor.close();
                        return totalRownums;
                    }

                    index++;
                    try {
                        if (cursor.isLast() || index == 100) {
                            where_sb.append("_id=" + cursor.getLong(cursor.getColumnIndex("_id")));
                            // The sync-adapter flag removes the rows outright. Without it they
                            // would only be flagged deleted, and the next query would return them
                            // again.
                            int rownums = resolver.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), where_sb.toString(), null);
                            AppGlobals.writeLog("deleteContacts count：" + rownums);
                            totalRownums += rownums;
                            where_sb.delete(0, where_sb.length());

                            AppGlobals.writeLog("send deleteAllContacts message to client");
                            if (session != null) {
                                SDMItemUniqueInfo.Builder builder = SDMItemUniqueInfo.newBuilder();
                                builder.setUniqueInfo("");
                                SDMItemUniqueInfo uiq_info = builder.build();

                                long len = uiq_info.getSerializedSize();
                                byte[] r = uiq_info.toByteArray();
                                // Each batch is reported with an empty unique info body and
                                // SUCCESS, ahead of the final ack from processRequest.
                                SDProtocol.SDMHeader header = MessageFactory.buildHeaderWithParams(SDProtocol.SDMHeader.MsgFlag.Res, SDProtocol.SDMHeader.MsgType.SD_TYPE_CONTACT,
                                        SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, len, 0, 0);
                                session.sendMessage(header, r);
                            }

                            if (!cursor.isClosed())
                                cursor.close();
                            // The rest of the cursor is not read. The next pass re-queries, and
                            // that query no longer returns the deleted rows.
                            break;
                        } else
                            where_sb.append("_id=" + cursor.getLong(cursor.getColumnIndex("_id")) + " OR ");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // After a failing row, the pending clause is discarded and counting
                        // restarts, so the ids collected before it are picked up again by a later
                        // query.
                        where_sb.delete(0, where_sb.length());
                        AppGlobals.writeLog(where_sb.toString());
                        index = 0;
                    }
                }

                if (!cursor.isClosed())
                    cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.writeLog(e.getMessage());
            return 0;
        }
    }

    /**
     * Deletes the raw contact whose _ID is the message id, together with its data, and returns the
     * provider's deleted-row count, which is 0 when no raw contact has that id. The id is an
     * integer turned into text before it is joined into the selection.
     */
    public int deleteContact(SDMContact contactToDel) {
        String contactRowId = String.valueOf((long) contactToDel.getId());
        String selection = RawContacts._ID + " = " + contactRowId;
        int i = -1;

        i = resolver.delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), selection, null);

        return i;
    }

    /**
     * With count_only, returns the number of aggregated contacts. Otherwise it streams every
     * contact to the client: Data rows sorted by raw contact id are assembled in contactBuilder as
     * in exportToXml, and each finished contact goes to sendContact. Returns 0 after the walk,
     * even one cut short by a cancel, a send failure or the first-send limit. It also returns 0
     * when the query gives no cursor, and -1 when the walk throws.
     */
    public int queryContacts(SDMHeader hdr, boolean count_only) {

        int ret = -1;
        if (count_only) {
            Cursor cont_tab = null;
            try {
                Uri uri = ContactsContract.Contacts.CONTENT_URI;

                cont_tab = resolver.query(uri, null, null, null, null);
                if (cont_tab == null) {
                    AppGlobals.writeLog("getAllContacts() cursor is null");
                    return ret;
                }

                ret = cont_tab.getCount();
                AppGlobals.writeLog("contact count: " + ret);

            } catch (Exception ex) {
                AppGlobals.logException(ex, "getAllContacts count exception");
            } finally {
                if (cont_tab != null) {
                    if (!cont_tab.isClosed())
                        cont_tab.close();
                }
            }

            return ret;
        }

        AppGlobals.writeLog("start getAllContacts");

        final String[] projection = new String[]{
                Data._ID,
                RawContacts.Data.RAW_CONTACT_ID,
                RawContacts.Data.MIMETYPE,
                RawContacts.Data.DATA1,
                RawContacts.Data.DATA2,
                RawContacts.Data.DATA3,
                RawContacts.Data.DATA4,
                RawContacts.Data.DATA5,
                RawContacts.Data.DATA6,
                RawContacts.Data.DATA7,
                RawContacts.Data.DATA8,
                RawContacts.Data.DATA9,
                RawContacts.Data.DATA10,
                RawContacts.Data.DATA11,
                RawContacts.Data.DATA12,
                RawContacts.Data.DATA13,
                RawContacts.Data.DATA14,
                RawContacts.Data.DATA15
        };

        Cursor cs = null;

        // with param3 == 1 only a limited number of contacts is sent
        boolean first_send_count = false;
        if (hdr != null) {
            if (hdr.getNParam3() == 1) {
                first_send_count = true;
            }
        }

        int nSucces = 0;
        try {
            cs = resolver.query(ContactsContract.Data.CONTENT_URI,
                    projection, null,
                    null, RawContacts.Data.RAW_CONTACT_ID);

            if (cs == null) {
                return 0;
            }

            boolean bSuccess = true;
            String preRawContactId = "-1";
            Map<Integer, String> groupsMap = loadGroupNames();

            int nCursorCount = cs.getCount();
            int nEveryFileCount = 0;

            // The cancel flag set by sendContact is checked before each row, so a CANCEL answer
            // stops sending at the next row, and the contact being assembled is not sent.
            while (cs.moveToNext()) {
                // for cancel action during backup contacts
                if (AppGlobals.transferCancelled) {
                    break;
                }

                try {
                    String mimetype = cs.getString(cs.getColumnIndex(RawContacts.Data.MIMETYPE));
                    int id = cs.getInt(cs.getColumnIndex(RawContacts.Data.RAW_CONTACT_ID));
                    // A change of raw contact id means the previous contact is complete, so it is
                    // sent before the new one starts.
                    if (id != Integer.parseInt(preRawContactId)) {
                        preRawContactId = String.valueOf(id);

                        // if not first one, send the previous contact
                        if (cs.getPosition() != 0) {
                            // nSucces counts the contacts sent so far and drives sendContact's
                            // every-100th check.
                            bSuccess = sendContact(contactBuilder.build(), false, nSucces);
                            if (!bSuccess) break;
                            nSucces++;
                            nEveryFileCount++;
                            // With param3 == 1, sending stops once nEveryFileCount reaches
                            // AppGlobals.firstSendLimit contacts.
                            if (first_send_count && nEveryFileCount >= AppGlobals.firstSendLimit)
                                break;
                        }

                        // create new builder for new contact
                        contactBuilder.clear();
                    }

                    fillFromCursor(cs, groupsMap, mimetype, id);

                    // if last one, send it
                    if (cs.getPosition() == (nCursorCount - 1)) {
                        // The last row's contact has no following id change, so it is sent here,
                        // and nSucces is not incremented for it.
                        bSuccess = sendContact(contactBuilder.build(), false, nSucces);
                        if (!bSuccess) {
                            break;
                        }
                    }

                } catch (Exception e) {
                    // A row that throws is logged and skipped, and the walk continues with the
                    // next row.
                    AppGlobals.logException(e, "getAllcontact datacursor moveToNext exception");
                }
            }

            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.writeLog("backup contacts erro");
            AppGlobals.logException(e, "query CONTENT_URI tab exception");

        } finally {
            if (cs != null) {
                if (!cs.isClosed()) cs.close();
            }
        }
        AppGlobals.writeLog("getAllContacts end ");
        return ret;
    }

}
