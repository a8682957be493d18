package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMBookmark;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The session may be null; processBookmarks and deleteAllBookmarks then skip all network traffic,
 * but handleMessage always uses it.
 */
public class BookmarkSyncer extends ResolverSession {
	/**
	 * Only exportToXml consults this; while it is null the export runs to the end of the cursor.
	 */
	protected ProgressCallback progressListener = null;
	protected FolderState folderState = new FolderState();
	
	public BookmarkSyncer(ContentResolver resolver, TcpSession session){
		super(resolver, session);
	}
	
	/**
	 * When folderName is non-null, insertBookmark adds folder "0" to each new row; the name itself
	 * is never written.
	 */
	static class FolderState {
		public String folderName = null;
	}
	
	/**
	 * Inserts without capturing the new id, and still returns 1 without inserting when the URL is
	 * already a bookmark.
	 */
	protected int addBookmark(SDMBookmark bookmark) {
		return insertBookmark(bookmark, null, false);
	}
	
	/**
	 * Returns 1 if a bookmark with this URL exists, 0 on a successful insert or when
	 * checkUrlExisted is true, and -1 when the insert fails or throws. On success the new row id
	 * is copied into unique; a returned URI ending in /42 yields "42".
	 */
	protected int insertBookmark(SDMBookmark bookmark, SDProtocol.SDMItemUniqueInfo.Builder unique, boolean checkUrlExisted) {
		if (bookmark.hasUrl() && bookmarkExists(bookmark.getUrl())) {
			return 1;
		}
		// The caller asked only for an existence check, so a new URL is reported as 0 and no row
		// is written.
		if (checkUrlExisted) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put("bookmark", 1); //it's a bookmark
		if (bookmark.hasTitle()) {
			cv.put("title", bookmark.getTitle());
		}

		if (bookmark.hasUrl()) {
			cv.put("url", bookmark.getUrl());
		}

		if(folderState.folderName != null)
		{
			cv.put("folder", "0");
		}
		
		Uri url = null;
		Uri bookmarkUri = Uri.parse("content://browser/bookmarks");
		try{
			url = resolver.insert(bookmarkUri, cv);
		}catch(Exception e){ 
			e.printStackTrace();
			AppGlobals.writeLog("add bookmark err. " + e.getMessage());
		}
		// Insert exceptions are swallowed above, so a null URI covers both a throw and a provider
		// that refused the row.
		if (url == null) {
			AppGlobals.writeLog("error: add bookmark failed");
			return -1;
		}

		if (unique != null) {
			unique.setUniqueInfo(String.valueOf(ContentUris.parseId(url)));
		}

		url.toString();

		return 0;
	}

	/**
	 * Yields the number of rows whose bookmark column is 1, or -1 if the query fails; counting
	 * sends nothing to the peer.
	 */
	public int countBookmarks() {
		return processBookmarks(null, true);
	}

	/**
	 * Maximum number of ids OR-joined into one delete clause. With the last cursor row a bookmark,
	 * 1999 rows after the first are deleted in batches of 990, 990 and 19.
	 */
	private static final int DELETE_BATCH_SIZE = 990;
	/**
	 * True if any row with exactly this URL has bookmark = 1; any query error, a null cursor
	 * included, yields false.
	 */
	public boolean bookmarkExists(String url) {
		boolean exist = false;
		try{
			String[] selectionArgs = new String[]{url};
			final Cursor cursor = resolver.query(Uri.parse("content://browser/bookmarks"), 
					null, "url=?", selectionArgs, null);
			while (cursor.moveToNext()) {
				int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
				if (isBookmark != 1) {
					continue;
				}
				String msg = "exist: " + url;
				exist = true;
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}catch(Exception e){ 
			e.printStackTrace();
			AppGlobals.writeLog(e.getMessage());
			return false;
		}
		return exist;
	}
	
	/**
	 * Returns 0 when the pass finishes or is cancelled and -1 on any exception. The first cursor
	 * row, if it is a bookmark, is held back by id and deleted after all batches; if that row is
	 * not a bookmark, nothing is held back.
	 */
	public int deleteAllBookmarks(){
		Cursor cursor = null;
		try{
			StringBuilder sb = new StringBuilder();
			cursor = resolver.query(Uri.parse("content://browser/bookmarks"), 
					null, null, null, null);
			int count = 0;
			long firstId = -1;
			// Removes bookmark rows in batches joined with OR so that no single delete gets an
			// oversized where clause. The loop also stops once AppGlobals.transferCancelled is set,
			// which processBookmarks uses as the cancel flag.
			while (cursor.moveToNext() && !AppGlobals.transferCancelled) {
				int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
				if (isBookmark != 1) {
					continue;
				}
				if(cursor.isFirst()){//find 'firstId'
					firstId = cursor.getLong(cursor.getColumnIndex("_id"));
					continue;
				}
				count++;
				// The last cursor row must close the batch because no later row will append to it;
				// the final term gets no trailing " OR ".
				if(cursor.isLast() || count == DELETE_BATCH_SIZE){
					sb.append("_id=" + cursor.getLong(cursor.getColumnIndex("_id")));
					count = 0;
					int effect = resolver.delete(Uri.parse("content://browser/bookmarks"), sb.toString(), null);
					String msg = "deleted " + effect;
					sb.delete(0, sb.length());
					
					// Each batch sends its own SUCCESS reply with empty unique info, ahead of the
					// final reply that handleMessage sends.
					if (session != null) {//notify the peer of the deleted batch
						SDProtocol.SDMItemUniqueInfo.Builder bUniqueInfo = SDProtocol.SDMItemUniqueInfo.newBuilder();
						bUniqueInfo.setUniqueInfo("");
						SDProtocol.SDMItemUniqueInfo uniqueInfo = bUniqueInfo.build();
						long dataSize = uniqueInfo.getSerializedSize();
						byte[] subData = uniqueInfo.toByteArray();
						SDProtocol.SDMHeader replyHeader = MessageFactory.buildHeaderWithParams(SDProtocol.SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_BOOKMARK, SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL,
								SDMHeader.ErrType.SUCCESS, 0, dataSize, 0, 0);
						int ret = session.sendMessage(replyHeader, subData);
					}
				}else{
					sb.append("_id=" + cursor.getLong(cursor.getColumnIndex("_id"))+" OR ");
				}
				
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
			if (sb.length() > 0 && !AppGlobals.transferCancelled) {
				// the last rows were no bookmarks, so the pending batch is still open
				sb.setLength(sb.length() - " OR ".length());
				resolver.delete(Uri.parse("content://browser/bookmarks"), sb.toString(), null);
			}
			// The held-back first row is deleted even when the loop stopped because of a cancel.
			if(firstId != -1){
				int effect = resolver.delete(Uri.parse("content://browser/bookmarks"), "_id=" + firstId, null);
				String msg = "deleted " + effect;
			}
		}catch(Exception e){ 
			e.printStackTrace();
			AppGlobals.writeLog(e.getMessage());
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return -1;
		}
		return 0;
	}
	
	
	/**
	 * Returns the bookmark count when countOnly is set, 0 after a sending pass, and -1 if the
	 * query fails. In send mode each bookmark goes out as one SDM_GET message, and the loop blocks
	 * on the peer's header before the next one; a CANCEL reply sets transferCancelled, which ends
	 * the loop at its next check.
	 */
	public int processBookmarks(SDMHeader requestHeader, boolean countOnly) {
		int totals = 0;

		Cursor cursor;
		Uri uri = Uri.parse("content://browser/bookmarks");
		try{
			cursor = resolver.query(uri, null, null, null, null);
		}catch(Exception e){
			cursor = null;
			e.printStackTrace();
			AppGlobals.logException(e, "bookmark");
		}
		if (cursor == null) {
			return -1;
		}

		// nParam3 == 1 caps the number of bookmarks sent at AppGlobals.firstSendLimit.
		boolean limited = (requestHeader != null && requestHeader.getNParam3() == 1);
		int count = 0;
		try {
				while (cursor.moveToNext() && !AppGlobals.transferCancelled) {
					
					int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
					if(isBookmark != 1){
						continue;
					}
					
					// Counting comes before the null-URL check, so the count can exceed the number
					// of bookmarks a sending pass would send.
					if (countOnly) {
						totals ++;
						continue;
					}
					
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String url = cursor.getString(cursor.getColumnIndex("url"));

					String msg = "bookmark: "+url+" title: "+title;

					// Rows without a URL are neither sent nor counted toward the limit.
					if (url == null) {
						continue;
					}

					SDMBookmark.Builder bookmark = SDMBookmark.newBuilder();
					bookmark.setBookmark(isBookmark);
					if (title != null)
						bookmark.setTitle(title);
					bookmark.setUrl(url);
					
					SDMBookmark dump = bookmark.build();
					
					SDMHeader exDHeader = MessageFactory.buildHeaderWithSeq(SDMHeader.MsgFlag.Res, SDMHeader.MsgType.SD_TYPE_BOOKMARK, SDMHeader.OptType.SDM_GET,
									SDMHeader.ErrType.SUCCESS, 0, dump.getSerializedSize());
					
					if (session != null) {

						int ret = session.sendMessage(exDHeader, dump.toByteArray());
						// A failed send ends the pass without setting the cancel flag.
						if(ret < 0) {
							break;
						}
						SDMHeader result = session.receiveHeader();
						if(result.getNError() == SDProtocol.SDMHeader.ErrType.CANCEL) {
							AppGlobals.transferCancelled = true;//user cancel
						}
					}

					// The count rises even without a session, so the limit also applies to local
					// runs; with firstSendLimit 50 the pass stops after the 50th bookmark that has
					// a URL.
					count ++;
					//max bookmarks
					if (limited && count >= AppGlobals.firstSendLimit) {
						break;
					}	
				}
		} catch (Exception ex) {
			// Any exception ends the pass with the current totals, and finally still closes the
			// cursor.
			AppGlobals.writeLog("bookmark exception: " + ex.getMessage());
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return totals;
	}


	/**
	 * Replies to every request except a bookmark body that fails to parse, which returns -1 with
	 * no reply. ALL_SUCCESS and CANCEL mark the end of a transfer and are echoed back. The
	 * delete-all reply carries the overall result, and every other path gets a SUCCESS reply and
	 * returns 0.
	 */
	public int handleMessage(SDMHeader header, byte[] subData) {
		SDMHeader.OptType optType = header.getNOptType();
		SDMHeader.ErrType errType = header.getNError();

		if (errType == SDMHeader.ErrType.ALL_SUCCESS || errType == SDMHeader.ErrType.CANCEL) {
			
			if (errType == SDMHeader.ErrType.CANCEL) {
				// Clearing the flag lets the next transfer start uncancelled.
				AppGlobals.transferCancelled = false;
			}
			SDProtocol.SDMHeader replyHeader = MessageFactory.buildHeaderBasic(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), header.getNError());
			return session.sendMessage(replyHeader, null);
		}

		SDMItemUniqueInfo unique = null;
		SDMBookmark bookmark = null;
		long dataSize = 0; long param2 = 0; long param3 = 0; long seq = 0;
		byte[] subData2 = null;
		if(SDMHeader.OptType.SDM_DELETE == optType) {
			try {
				unique = SDMItemUniqueInfo.parseFrom(subData);
			} catch (InvalidProtocolBufferException e) {
				unique = null;
				e.printStackTrace();
			}

			// The body holds a row _id, as returned in an earlier SDM_ADD reply; if parsing fails
			// the delete is skipped, but the SUCCESS reply below is still sent.
			if(unique != null) {
				String where = "_id = ?";
				resolver.delete(Uri.parse("content://browser/bookmarks"), where, new String[]{unique.getUniqueInfo()});
			}
			unique = null;
		}else if(SDMHeader.OptType.SDM_DELETE_ALL == optType)
		{
			SDMHeader.ErrType result = SDMHeader.ErrType.ALL_SUCCESS;
			if (deleteAllBookmarks() < 0)
				result = ErrType.UNKNOWN_ERROR;
			
			// A cancel outranks UNKNOWN_ERROR, and the flag is cleared so later passes can run.
			if(AppGlobals.transferCancelled) {
				result = ErrType.CANCEL;
				AppGlobals.transferCancelled = false;
			}
			
			SDProtocol.SDMHeader replyHeader = MessageFactory.buildHeaderBasic(SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), result);
			return session.sendMessage(replyHeader, null);
		}else {
			try {
				bookmark = SDMBookmark.parseFrom(subData);
			} catch (InvalidProtocolBufferException e) {
				bookmark = null;
				e.printStackTrace();
			}

			if(bookmark == null) {
				return -1;
			}
			
			// Any other operation type with a valid bookmark body changes nothing and gets a plain
			// SUCCESS reply.
			if (optType == SDMHeader.OptType.SDM_ADD) {
				// nParam1 == 1 makes insertBookmark only check, so no row is inserted and no id
				// comes back.
				boolean exists = (header.getNParam1() == 1);
				
				unique = null;
				SDProtocol.SDMItemUniqueInfo.Builder bUnique =
					SDProtocol.SDMItemUniqueInfo.newBuilder();
				int ret = insertBookmark(bookmark, bUnique, exists);
				
				// The id is set only when a row was inserted, so the reply body is empty for
				// duplicates and check-only requests.
				if(bUnique.hasUniqueInfo()) {
					unique = bUnique.build();
				}
				// param2 = 1 tells the peer the URL was already a bookmark.
				if(ret == 1) { //existed
					param2 = 1;
				}
			}

			bookmark = null;
		}

		if(unique != null) {
			dataSize = unique.getSerializedSize();
			subData2 = unique.toByteArray();
		}

		// seq stays 0 on this path; it becomes -1 when AppGlobals.receiverStopped is set.
		SDProtocol.SDMHeader replyHeader = MessageFactory.buildHeader(
				SDProtocol.SDMHeader.MsgFlag.Res, header.getNType(), header.getNOptType(), SDMHeader.ErrType.SUCCESS,
				0, dataSize, param2, param3, AppGlobals.receiverStopped ? -1 : seq);
		session.sendMessage(replyHeader, subData2);
		return 0;
	}
	
	/**
	 * Returns false if the query gives no cursor or writing fails, and true otherwise. An early
	 * stop by progressListener also returns true, and the document is still closed properly around
	 * the rows written so far.
	 */
	public boolean exportToXml(String localFile){
		
		final Cursor cursor;
		Uri uri = Uri.parse("content://browser/bookmarks");
		cursor = resolver.query(uri, null, null, null, null);
		if (cursor == null) {
			return false;
		}
		
		boolean ret = true;
		FileWriter fileWriter = null;
		try{
			XmlSerializer serializer = Xml.newSerializer();
			File xmlFile = new File(localFile);
			fileWriter = new FileWriter(xmlFile);
			serializer.setOutput(fileWriter);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.startDocument("UTF-8", Boolean.valueOf(true));
			//doc tag
			serializer.startTag("", "BookmarkRecords");
			while(cursor.moveToNext())
			{
				int isBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
				if(isBookmark != 1){
					continue;
				}
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				int folderCursor = cursor.getColumnIndex("folder");
				
				serializer.startTag("", "bookmark");
				
				serializer.startTag("", "url");
				if (url != null)
					serializer.text(url);
				serializer.endTag("", "url");
				
				serializer.startTag("", "name");
				if (title != null)
					serializer.text(title);
				serializer.endTag("", "name");
				
				// parent and type are always written as empty elements.
				serializer.startTag("", "parent");
				serializer.endTag("", "parent");
				
				serializer.startTag("", "type");
				serializer.endTag("", "type");
				
				// The folder element appears only when the provider exposes a folder column.
				if(folderCursor >= 0){
					serializer.startTag("", "folder");
					serializer.text(cursor.getString(folderCursor));
					serializer.endTag("", "folder");
				}
				
				serializer.endTag("", "bookmark");
				// Position and count cover the whole cursor, non-bookmark rows included, so the
				// position can skip ahead between calls.
				if(progressListener != null 
						&& !progressListener.shouldContinue(cursor.getPosition(), cursor.getCount()))
					break;
			}
			serializer.endTag("", "BookmarkRecords");
			serializer.endDocument();
			fileWriter.close();
		}catch (IllegalArgumentException e) {
			ret = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			ret = false;
			e.printStackTrace();
		} catch (IOException e) {
			ret = false;
			e.printStackTrace();
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}finally{
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return ret;
	}
	
	public void setProgressListener(ProgressCallback listener) {
		this.progressListener = listener;
	}
	
	/**
	 * Return false to stop exportToXml after the current row.
	 */
	public interface ProgressCallback {
		boolean shouldContinue(int position, int total);
	}
}
