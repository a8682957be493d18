package com.galvador.syncdroid.database;

import com.galvador.syncdroid.AppGlobals;

/**
 * Paths of the database files that a PC asks for with SDM_COPY_DB_FILE
 * (FileTransferHandler.sendDatabaseFile): one file each in the app's own database folder. The
 * caller sends a file that is there and answers "db file not exist" otherwise.
 */
public class DatabasePaths {

	private static String path(String name) {
		return AppGlobals.appContext.getDatabasePath(name).getPath();
	}

	public String getDeviceInfoDbPath() {
		return path("device_info.db");
	}

	public String getPhotoMetadataDbPath() {
		return path("photo_metadata.db");
	}

	public String getVoiceMemoMetadataDbPath() {
		return path("voice_memo_metadata.db");
	}

	public String getContactLastSyncDbPath() {
		return path("contact_last_sync.db");
	}

	public String getCalendarMetadataDbPath() {
		return path("calendar_metadata.db");
	}

	public String getPodcastMetadataDbPath() {
		return path("podcast_metadata.db");
	}
}
