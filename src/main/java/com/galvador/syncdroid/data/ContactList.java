/*
 * Keeps a selectable list of contacts, each an SDMContact paired with a selected flag that starts
 * true, on top of the inherited ContactManager logic. Loading and importing clear the list, then
 * call the inherited queryContacts or importFromXml. The overridden sendContact and
 * onContactParsed hooks append each contact they receive to the list instead of transmitting it.
 * Selected contacts can then be written to XML through writeContactXml or added with addContact,
 * and the inherited listener can stop either loop.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;

import android.content.ContentResolver;

import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class ContactList extends ContactManager {
	public static class ContactEntry{
		public boolean selected;
		public SDProtocol.SDMContact contact;
		public ContactEntry(){ selected = true;}
	}
	private Vector<ContactEntry> entries;
	
	public ContactList(ContentResolver resolver){
		super(resolver, null);
		entries = new Vector<ContactEntry>();
	}
	
	/**
	 * Each selected contact is written by the inherited writeContactXml inside a ContactRecords
	 * root; returns false on an IO, argument or state error.
	 */
	@Override
	public boolean exportToXml(String filePath){
        org.xmlpull.v1.XmlSerializer serializer = Xml.newSerializer();
        File file = new File(filePath);
        FileWriter writer = null;
        boolean ret = true;
        try {
        	writer = new FileWriter(file);
        	serializer.setOutput(writer);
        	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);//设置是否作xml的格式化
        	serializer.startDocument("UTF-8", true);
        	serializer.startTag("", "ContactRecords");
        	
        	int sel = 0;
        	for(ContactEntry e : entries){
        		if(e.selected){
        			++sel;
        		}
        	}
        	for(int i = 0; i < entries.size(); ++i){
        		ContactEntry e = entries.get(i);
        		if(!e.selected){
        			continue;
        		}
        		writeContactXml(serializer, e.contact);
        		
        		if(listener != null){
        			// A false from shouldContinue stops after the current contact, and the root is
        			// still closed afterwards.
        			if(!listener.shouldContinue(0, sel)){
        				break;
        			}
        		}
        	}
        	serializer.endTag("", "ContactRecords");
        	serializer.endDocument();
        	writer.close();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ret = false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return ret;
	}
	
	public void clearSelection(){
		for(ContactEntry e : entries){
			e.selected = false;
		}
	}
	
	public ContactEntry getEntry(int idx){
		if(idx < 0 || idx >= entries.size()){
			return null;
		}
		return entries.get(idx);
	}
	
	public int size(){
		return entries.size();
	}
	
	public int selectedCount(){
		int sel = 0;
		for(ContactEntry e : entries){
			if(e.selected)
				++sel;
		}
		return sel;
	}
	
	/**
	 * Clearing first matters because the overridden hooks only append.
	 */
	public void loadContacts(){
		entries.clear();
		queryContacts(null, false);
		entries.trimToSize(); 
	}
	
	public int importXml(String filePath){
		entries.clear();
		importFromXml(filePath);
		return entries.size();
	}
	
	/**
	 * A snapshot of the selected entries fixes selCnt for the listener. Each contact goes to
	 * addContact, and the listener receives its zero-based index.
	 */
	public void sendContacts(){
		Vector<ContactEntry> selEntries = new Vector<ContactEntry>();
		for(int i = 0; i < entries.size(); ++i){
			if(entries.get(i).selected){
				selEntries.add(entries.get(i));
			}
		}
		int selCnt = selEntries.size();
		for(int i = 0; i < selCnt; ++i){
			SDProtocol.SDMContact c = selEntries.get(i).contact;
			addContact(c);
			if(listener != null){
				if(!listener.shouldContinue(i, selCnt)){
					break;
				}
			}
		}
	}
	
	public void selectAll(){
		for(ContactEntry e : entries){
			e.selected = true;
		}
	}

	/**
	 * Collects the contact as a new selected entry and reports success without sending anything;
	 * isStranger and passwordType are ignored.
	 */
	@Override
	protected boolean sendContact(SDProtocol.SDMContact c, boolean isStranger, int passwordType) {
		ContactEntry e = new ContactEntry();
		e.contact = c;
		entries.add(e);
		return true;
	}

	/**
	 * Null contacts are dropped, so the import count covers only non-null contacts.
	 */
	@Override
	protected void onContactParsed(SDProtocol.SDMContact c) {
		if(c != null){
			ContactEntry e = new ContactEntry();
			e.contact = c;
			entries.add(e);
		}
	}
}
