package com.galvador.syncdroid.database;

/**
 * Paths of the database files that a PC asks for with SDM_COPY_DB_FILE
 * (FileTransferHandler.sendDatabaseFile). Nothing in the app names or writes these files, so each
 * path is null, which the caller answers with UNKNOWN_ERROR.
 */
public class DatabasePaths {

	public String getDeviceInfoDbPath() {
		return null;
	}

	public String getPhotoMetadataDbPath() {
		return null;
	}

	public String getVoiceMemoMetadataDbPath() {
		return null;
	}

	public String getContactLastSyncDbPath() {
		return null;
	}

	public String getCalendarMetadataDbPath() {
		return null;
	}

	public String getPodcastMetadataDbPath() {
		return null;
	}
}
