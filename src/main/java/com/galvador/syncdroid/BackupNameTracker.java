/*
 * Keeps one shared list of backup folder names found under the storage root, and a second list of
 * reserved names that a refresh must not drop. Both lists stay free of duplicates, because addName
 * and reserveName check before adding. Every method except getInstance reads or changes the lists
 * only while holding the lock object. refreshNames scans the root folder and counts a subfolder as
 * a backup when it holds backupinfo.xml. It then adds newly found names and removes names no
 * longer on disk, unless they are reserved.
 */
package com.galvador.syncdroid;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BackupNameTracker {
	private static final String logTag = "p";
	/**
	 * Created when the class loads, so the null check in getInstance only matters if this field is
	 * cleared.
	 */
	private static BackupNameTracker instance = new BackupNameTracker();
	private Vector<String> names = new Vector<String>();
	private Vector<String> reservedNames = new Vector<String>();
	/**
	 * Guards both vectors, so that each contains-check and the add or remove after it run as one
	 * step.
	 */
	private Object lock = new Object();

	private BackupNameTracker(){
		
	}
	
	public static BackupNameTracker getInstance(){
		if(instance == null){
			instance = new BackupNameTracker();
		}
		return instance;
	}
	
	public void reserveName(String name){
		synchronized(lock) {
			if (!reservedNames.contains(name)) {
				reservedNames.add(name);
			}
		}
	}
	
	public void unreserveName(String name){
		synchronized(lock) {
			reservedNames.remove(name);
		}
	}
	
	public void addName(String name){
		synchronized(lock) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
	}
	
	public void removeName(String name){
		String f= "deleteName " + name;
		synchronized(lock) {
			if(names.contains(name)){
				names.remove(name);
				f = "delete ok! names=" + names.toString();
			}else{
				f = "names=" + names.toString();
			}
		}
	}
	
	public boolean isReserved(String name){
		if(name == null){
			return false;
		}
		
		synchronized(lock) {
			return reservedNames.contains(name);
		}
	}
	
	
	public boolean hasName(String name){
		if(name == null){
			return false;
		}
		
		synchronized(lock) {
			return names.contains(name);
		}
	}
	
	/**
	 * toArray fills the given one-element array when it is large enough. With no names, the result
	 * is therefore a single null entry, not an empty array, which is why refreshNames checks for
	 * null.
	 */
	public String []getNames(){
		synchronized(lock) {
			String []s = new String[1];
			return names.toArray(s);
		}
	}
	
	public void refreshNames(){
		final List<String> nss = new ArrayList<String>();
		String root = com.galvador.syncdroid.backuppath.StorageSettings.getInstance().getRootPath();
		String f = "rootPath=" + root;
		File rootFile = new File(root);
		
		// Collects backup folder names; the filter itself never accepts anything
		rootFile.list(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				String f = "filter file---filename=" + filename;
				// The filter is used only to visit each entry of the root; the names it finds are
				// collected into nss.
				File subDir = new File(dir.getAbsolutePath() +"/"+ filename);
				if(!subDir.isDirectory()){
					return false;
				}
				
				File infoFile = new File(subDir.getAbsolutePath() + "/backupinfo.xml");
				if(infoFile.exists()){
					nss.add(filename);
				}else{
					return false;
				}
				
				return false;
			}
		});

		// At this point nss holds every backup folder name that exists on disk.
		f = "names.size()=" + nss.size();
		// Add names if not really exist
		for(int i = 0; i<nss.size(); i++){
			if(nss.get(i) != null && !hasName(nss.get(i))){
				addName(nss.get(i));
			}
		}
		
		// Remove names if not exist
		String[] ns = getNames();
		// Names kept in memory but no longer found on disk are dropped here.
		for(int i = 0; i<ns.length; i++){
			if(ns[i] != null && !nss.contains(ns[i])){
				// The reserved check and the removal run under one lock, so a reservation cannot
				// slip in between them. The lock is reentrant, so the synchronized block inside
				// removeName does not block.
				synchronized(lock) {
					if(!reservedNames.contains(ns[i])){
						removeName(ns[i]);
					}
				}
			}
		}
	}

}
