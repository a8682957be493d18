/*
 * Holds contacts in memory as selectable cells, filled from the device database or from an XML
 * file and written back to the database or to XML. The read methods clear the list and call the
 * inherited getAllContacts or parseFromXml, while cells are appended only in the
 * onHandleCellDataFetched and onXmlParseResult overrides. mIsValid acts as a selection flag: both
 * saves skip unselected cells and stop early when the progress listener returns false.
 */
package com.galvador.syncdroid.components;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class SPContactManager extends SDContactsManager{

    /**
     * Pairs one protocol contact with its selection flag, selected by default.
     */
    public static class ContactCell{
        public SDProtocol.SDMContact mContact;
        public boolean  mIsValid = true;
    }

    private Vector<ContactCell> mCells = new Vector<ContactCell>();

    public SPContactManager(ContentResolver _resolver) {
        super(_resolver, null);

    }

    public void readFromDatabase(){
        // Clearing first keeps a second read from duplicating contacts.
        mCells.clear();
        getAllContacts(false);
        mCells.trimToSize();
    }

    public void readFromXml(String fullPath){
        mCells.clear();
        parseFromXml(fullPath);
    }

    public void saveToDatabase(){
        // Collects the selected cells first so totalCount matches the number of contacts inserted.
        Vector<ContactCell> validCells = new Vector<ContactCell>();
        for( int i = 0; i < mCells.size(); i++){
            if(mCells.get(i).mIsValid){
                validCells.add(mCells.get(i));
            }
        }
        int totalCount = validCells.size();

        for( int i = 0; i< totalCount; i++){
            insertContact(validCells.get(i).mContact);
            // report progress
            if(mProgressListener != null){
                // Progress is zero-based and reported after each insert; returning false stops
                // further inserts but keeps the ones already done.
                if(! mProgressListener.onContactProgress(i, totalCount)){
                    break;
                }
            }
        }

    }

    @Override
    public boolean saveToXml(String fullPath){
        // Becomes true only after the whole document has been written and the writer closed.
        boolean ret = false;

        XmlSerializer xmlSerializer = Xml.newSerializer();
        File xmlFile = new File(fullPath);
        FileWriter writer = null;

        try{
            writer = new FileWriter(xmlFile);
            xmlSerializer.setOutput(writer);
            xmlSerializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output",
                    true);

            // start documentation
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "ContactRecords");

            int total = 0;
            int idxProceed = 0;
            for(ContactCell cell : mCells){
                if(cell.mIsValid){
                    total++;
                }
            }

            for(int i = 0; i < mCells.size(); i++){
                if( mCells.get(i).mIsValid ){
                    // Each selected contact's elements are written by the inherited saveCellToXml.
                    saveCellToXml(xmlSerializer, mCells.get(i).mContact);

                    //  report progress
                    if(mProgressListener != null) {
                        if( ! mProgressListener.onContactProgress(idxProceed, total)){
                            // Breaking still closes the ContactRecords root, leaving a well-formed
                            // file with the contacts written so far.
                            break;
                        }
                    }
                    idxProceed++;
                }
            }

            xmlSerializer.endTag("", "ContactRecords");
            // end documentation
            xmlSerializer.endDocument();

            writer.close();
            // Nulling the writer after a successful close keeps the cleanup below from closing it
            // again; after an exception the writer is still set and gets closed there.
            writer = null;

            ret = true;

        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(writer != null){
            try {
                writer.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        return ret;
    }

    public int getCount() {
        return mCells.size();
    }

    public ContactCell getAt(int idx) {
        ContactCell cell = null;
        // Returns null for an out-of-range index instead of throwing.
        if(idx >= 0 && idx < mCells.size()){
            cell = mCells.get(idx);
        }
        return cell;
    }

    @Override
    protected boolean onHandleCellDataFetched(SDProtocol.SDMContact contact) {
        ContactCell cell = new ContactCell();
        cell.mContact = contact;
        mCells.add(cell);
        return true;
    }

    @Override
    protected void onXmlParseResult(SDProtocol.SDMContact contactItem) {
        // Null results are skipped, so cells added from XML always hold a contact.
        if(contactItem != null){
            ContactCell cell = new ContactCell();
            cell.mContact = contactItem;
            mCells.add(cell);
        }
    }

    public void deselectAll() {
        for(ContactCell cell : mCells){
            cell.mIsValid = false;
        }
    }

    public int getSelectedCount(){
        int count = 0;
        for(ContactCell cell : mCells){
            if(cell.mIsValid){
                count++;
            }
        }

        return count;
    }

    public void selectAll(){
        for(ContactCell cell : mCells){
            cell.mIsValid = true;;
        }
    }

}
