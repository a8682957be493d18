/*
 * Serves audio requests arriving on a TCP session: it reads the MediaStore external audio table,
 * turns rows into SDMAudio messages, sends their details or file contents, takes in uploaded audio
 * files chunk by chunk, deletes audio files, and reads path/md5 pairs from an XML file.
 * handleRequest is the entry point and dispatches on the header's error code and then its option
 * type. An upload is a sequence of addAudio calls with param1 0 (open a temporary file), 1 (append
 * a chunk) and 2 or 3 (finish, rename and rescan); outputStream, documentFile and targetPath carry
 * the upload between these calls. pendingAudios is filled by SDM_SET_REQUIRED_DATA_INFO messages,
 * filters rows through matchPending while files are sent, and is emptied at the end of sendAudios.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol.SDMAudio;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.provider.DocumentFile;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppLogger;
import com.galvador.syncdroid.AudioItem;
import com.galvador.syncdroid.LocalBackupService;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.file.FileDeleter;
import com.galvador.syncdroid.TcpServer.TcpSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Audio-specific handler on top of MediaTransferHandler; it supplies the start, end and data
 * messages and the default save folder that the base class asks for through the overridden hooks.
 */
public class AudioSyncHandler extends MediaTransferHandler {

	private static final String TAG = "b";
	/**
	 * Row that is currently being sent as a file; createStartMessage and createEndMessage return
	 * it, and createDataMessage copies its id into each chunk.
	 */
	SDMAudio currentAudio;
	/**
	 * Open only between the param1 0 and param1 2/3 steps of addAudio; it points either at a
	 * FileOutputStream on targetPath + ".tmp" or at a content-resolver stream for documentFile.
	 */
	OutputStream outputStream = null;
	/**
	 * Set only when the temporary file sits under a writable document tree; at the end of an
	 * upload it selects the DocumentFile rename instead of File.renameTo.
	 */
	DocumentFile documentFile = null;
	/**
	 * Final destination of the current upload; the bytes are first written to this path plus
	 * ".tmp".
	 */
	public String targetPath = null;
	public String currentTitle = null;
	public long currentFileSize = 0;
	/**
	 * Assigned the length of the most recent chunk, not added to, so it holds the last chunk size
	 * rather than a total.
	 */
	public long bytesWritten = 0;
	/**
	 * Items the peer asked for; an empty list means no filter in matchPending.
	 */
	ArrayList<SDMAudio> pendingAudios = new ArrayList<SDMAudio>();

	public AudioSyncHandler(ContentResolver resolver, TcpSession session) {
		super(resolver, session);
	}

	public int sendAllAudioInfo(SDMHeader lHeader) {
		return sendAudios(lHeader, true);
	}

	/**
	 * The checks run in a fixed order: error code ALL_SUCCESS, then CANCEL, then the delete
	 * options, and only after that is the payload parsed as SDMAudio for add, set-required and
	 * find.
	 */
	public int handleRequest(SDMHeader lHeader, byte[] data) {
		ErrType result = ErrType.ALL_SUCCESS;
		// An ALL_SUCCESS header is echoed straight back with the same type, option and error, and
		// its payload is not read.
		if (lHeader.getNError() == result) {
			SDMHeader reply = MessageFactory.buildHeaderBasic(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
					lHeader.getNError());
			return session.sendMessage(reply, null);
		}

		// A cancel closes any upload in progress and passes the temporary path (targetPath +
		// ".tmp") to deleteAndProcess, then clears the global cancel flag before echoing the
		// header.
		if (lHeader.getNError() == ErrType.CANCEL) {
			// 取消时关闭输出流并删除临时文件
			if (outputStream != null) {
				try {
					outputStream.close();
					String msg = "del result " + deleteAndProcess(targetPath + ".tmp");
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
			}
			AppGlobals.transferCancelled = false;
			SDMHeader reply = MessageFactory.buildHeaderBasic(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
					lHeader.getNError());
			return session.sendMessage(reply, null);
		}

		if (lHeader.getNOptType() == OptType.SDM_DELETE) {
			// When nParam3 is 1 the payload is an SDMItemUniqueInfo whose string is the path to
			// delete; otherwise it is an SDMAudio and its pathName is used.
			if (lHeader.getNParam3() == 1) {
				SDMItemUniqueInfo info;
				try {
					info = SDMItemUniqueInfo.parseFrom(data);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
					info = null;
				}
				if (info != null) {
					String msg = "del result " + deleteAndProcess(info.getUniqueInfo());
					SDMHeader reply = MessageFactory.buildHeaderBasic(MsgFlag.Res, lHeader.getNType(),
							lHeader.getNOptType(), lHeader.getNError());
					return session.sendMessage(reply, null);
				}
				// A payload that fails to parse ends the request with 0 and no reply.
				return 0;
			}

			SDMAudio audio;
			try {
				audio = SDMAudio.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				AppGlobals.logException(e, null);
				return 0;
			}
			String msg = "del result " + deleteAndProcess(audio.getPathName());
			SDMHeader reply = MessageFactory.buildHeader(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
					lHeader.getNError(), 0, 0, 0, 0, 3);
			return session.sendMessage(reply, null);
		}

		if (lHeader.getNOptType() == OptType.SDM_DELETE_ALL) {
			// deleteAllAudios returns a negative value only when it hits an exception, which is
			// reported as UNKNOWN_ERROR; a cancel during the loop replaces that with CANCEL and
			// resets the flag.
			if (deleteAllAudios() < 0) {
				result = ErrType.UNKNOWN_ERROR;
			}
			ErrType replyError = result;
			if (AppGlobals.transferCancelled) {
				AppGlobals.transferCancelled = false;
				replyError = ErrType.CANCEL;
			}
			SDMHeader reply = MessageFactory.buildHeaderBasic(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
					replyError);
			return session.sendMessage(reply, null);
		}

		SDMAudio audio;
		try {
			audio = SDMAudio.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			AppGlobals.logException(e, null);
			return 0;
		}

		OptType optType = lHeader.getNOptType();
		if (optType == OptType.SDM_ADD) {
			return addAudio(lHeader, audio);
		}
		if (optType == OptType.SDM_SET_REQUIRED_DATA_INFO) {
			// param1 0 starts a fresh request list and later messages append to it; messages with
			// param1 0, 1 and 2 leave three entries.
			if (lHeader.getNParam1() == 0) {
				pendingAudios.clear();
			}
			pendingAudios.add(audio);
			SDMHeader reply = MessageFactory.buildHeader(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
					ErrType.SUCCESS, 0, 0, 0, 0, 0);
			if (session != null) {
				session.sendMessage(reply, null);
			}
		} else if (optType == OptType.SDM_FIND) {
			// nParam3 holds the MediaStore id; the lookup includes album art, and a miss is
			// answered with UNKNOWN_ERROR and a zero length.
			SDMAudio found = findAudioById(lHeader.getNParam3(), audio.getPathName());
			SDMHeader reply = MessageFactory.buildHeader(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
					(found != null) ? ErrType.SUCCESS : ErrType.UNKNOWN_ERROR, 0,
					(found != null) ? found.getSerializedSize() : 0, 0, 0, 0);
			// Only a failed send on this path gives -1; every other branch that reaches the end
			// returns 0.
			if (session != null && session.sendMessage(reply, (found != null) ? found.toByteArray() : null) < 0) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Answers whether a row with this name and size was requested; sendAudioRows passes the
	 * display name, which is compared with each entry's title.
	 */
	protected boolean matchPending(String title, long size) {
		if (pendingAudios.size() <= 0)
			return true;

		for (int i = 0; i < pendingAudios.size(); i++) {
			SDMAudio audio = pendingAudios.get(i);
			if (audio.getTitle().equals(title) && audio.getFileSize() == size) {
				// The last remaining entry is kept, so it goes on matching later rows with the
				// same name and size; with [A, B], matching A leaves [B], and B then stays after
				// it matches.
				if (pendingAudios.size() > 1)
					pendingAudios.remove(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * 执行所有的删除，除非手动取消.
	 */
	public int deleteAllAudios() {
		// Walks the MediaStore rows from last to first, deletes each file through deleteAndProcess
		// and reports each path to the peer; it returns how many rows were processed, whether or
		// not each delete succeeded.
		Cursor cursor = null;
		// When the document tree is usable, paths outside primary external storage are deleted
		// too; otherwise those rows are skipped.
		boolean noCheck = AppGlobals.isDocumentTreeUsable(false);
		int delcounts = 0;
		try {
			// get cursor
			Uri uri = Media.EXTERNAL_CONTENT_URI;
			cursor = ResolverSession.resolver.query(uri, null, null, null, null);

			if (cursor == null) {
				return 0;
			} else if (cursor.getCount() <= 0) {
				return 0;
			}

			for (int i = cursor.getCount(); i > 0; i--) {
				cursor.moveToPosition(i - 1);

				// A cancel stops the loop, and the count so far is returned.
				if (AppGlobals.transferCancelled) {
					break;
				}

				String pathName = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));
				if (!noCheck) {
					if (!pathName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
						continue;
				}
				boolean res = deleteAndProcess(pathName);
				delcounts++;
				String msg = "del result " + res;
				// Each processed path is sent as an SDMItemUniqueInfo, with its serialized length
				// in the header, so the peer can follow progress row by row.
				if (session != null) {
					// 将删除结果同步给客户端
					SDMItemUniqueInfo.Builder info = SDMItemUniqueInfo.newBuilder();
					info.setUniqueInfo(pathName);
					SDMItemUniqueInfo UIbuf = info.build();
					long len = UIbuf.getSerializedSize();
					byte[] param = UIbuf.toByteArray();
					SDMHeader header = MessageFactory.buildHeaderWithParams(MsgFlag.Res, MsgType.SD_TYPE_AUDIO, OptType.SDM_DELETE_ALL, ErrType.SUCCESS,
							0, len, 0, 0);
					session.sendMessage(header, param);
				}
			}

			return delcounts;
		} catch (Exception ex) {
			AppGlobals.logException(ex, null);
			ex.printStackTrace();
			return -1;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

    /**
     * Has two modes: with sendInfo it sends one SDM_GET_COUNT message per usable row and counts
     * them; without it, it sends the files of the requested rows. Only the info mode changes
     * count, so starting from 0 with five usable rows returns 5, while file mode returns the count
     * passed in.
     */
    protected int sendAudioRows(SDMHeader lHeader, boolean sendInfo, Cursor cursor, int count) {
        // nParam3 equal to 1 caps file mode at AppGlobals.firstSendLimit files.
        boolean limited = (lHeader != null && lHeader.getNParam3() == 1);
        int sentCount = 0;
        while (cursor.moveToNext()) {
            if (AppGlobals.transferCancelled) {
                break;
            } else {
                // 生成 info item
                SDMAudio audiobuf = buildAudio(cursor, false);
                // buildAudio gives null for rows with no size or no file on disk, and those rows
                // are skipped in both modes.
                if (audiobuf == null) {
                    continue;
                }
                if (sendInfo) {
                    // 发送信息
                    count++;
                    SDMHeader replyHeader = MessageFactory.buildHeader(MsgFlag.Res,
                            MsgType.SD_TYPE_AUDIO, OptType.SDM_GET_COUNT,
                            ErrType.SUCCESS, 0, audiobuf.getSerializedSize(), 0, 0, 1);
                    if (session != null && session.sendMessage(replyHeader,
                            audiobuf.toByteArray()) < 0) {
                        break;
                    }
                } else {
                    // 查看是否是当前所期待的数据
                    if (matchPending(audiobuf.getDisplayName(), audiobuf.getFileSize())) {
                        // Set before sendFileByPath, because the message hooks of this class read
                        // currentAudio.
                        currentAudio = audiobuf;
                    } else {
                        continue;
                    }
                    int res = sendFileByPath(lHeader, audiobuf.getPathName());
                    // A failed file send stops the whole loop, not just this row.
                    if (res < 0) {
                        break;
                    } else {
                        sentCount++;
                        if (limited && sentCount >= AppGlobals.firstSendLimit) {
                            break;
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Copies the id, title, display name, album, artist, path, size and duration of the cursor's
     * current row into an SDMAudio; with bWithAlbum it also attaches a cover image.
     */
    private SDMAudio buildAudio(Cursor cursor, boolean bWithAlbum) {

		// id
		int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
		int id = cursor.getInt(columnIndex);
		// title
		columnIndex = cursor.getColumnIndex(AudioColumns.TITLE);
		String title = cursor.getString(columnIndex);
		// display name;
		columnIndex = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
		String displayName = cursor.getString(columnIndex);
		// album
		columnIndex = cursor.getColumnIndex(AudioColumns.ALBUM);
		String album = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
		int album_id = cursor.getInt(columnIndex);
		// artist
		columnIndex = cursor.getColumnIndex(AudioColumns.ARTIST);
		String artist = cursor.getString(columnIndex);

		// path.
		columnIndex = cursor.getColumnIndex(MediaColumns.DATA);
		String path = cursor.getString(columnIndex);

		// size
		columnIndex = cursor.getColumnIndex(MediaColumns.SIZE);
		long size = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndex(AudioColumns.DURATION);
		int duration = cursor.getInt(columnIndex);

		ByteString picbuf = null;

		if (bWithAlbum) {
			// 提取专辑封面；
			Bitmap bitmap = null;
			ByteArrayOutputStream outstream = null;
			try {
				// 查询audio对应的专辑图片的uri
				Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
				Uri uri = ContentUris.withAppendedId(albumArtUri, album_id);
				// 根据uri获取专辑图片的二进制流
				InputStream inputstream = ResolverSession.resolver.openInputStream(uri);
				// 如果二进制流为空，说明没有专辑图片，返回null
				if (inputstream != null) {
					// 如果二进制流不为空，就可以转换成Bitmap对象了
					bitmap = BitmapFactory.decodeStream(inputstream);
					inputstream.close();
					outstream = new ByteArrayOutputStream();
					bitmap.compress(CompressFormat.JPEG, 100, outstream);
					picbuf = ByteString.copyFrom(outstream.toByteArray());
					try {
						outstream.close();
						bitmap.recycle();
					} catch (Exception ex) {
					}
				}
			} catch (Exception error) {
				// 读取失败时改用内嵌封面
			}

			// If the album-art lookup gave nothing or failed, the picture embedded in the file
			// itself is tried; release runs in finally so the retriever is freed even when
			// setDataSource throws.
			if (picbuf == null) {
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					try {
						mmr.setDataSource(path);
						byte[] embeddedPic = mmr.getEmbeddedPicture();
						if (embeddedPic != null) {
							picbuf = ByteString.copyFrom(embeddedPic);
						}
					} finally {
						mmr.release();
					}
				} catch (Exception ex) {
                    ex.printStackTrace();
					AppGlobals.logException(ex, null);
				}
			}
		}

		// Rows with a size of zero or less, or whose file no longer exists, give null instead of a
		// message.
		if (size > 0 && new File(path).exists()) {
			String logInfo = " id: " + id + " title: " + title + " display name: " + displayName + " album: " + album + " artist: " + artist + " path: "
					+ path;
			return MessageFactory.buildAudio(id, title, path, null, 0, size, displayName, album, artist, duration, picbuf);
		} else {
			AppGlobals.writeLog("file " + path + " is null or not exist. return");
			return null;
		}
	}

	/**
	 * Returns only the paths, that is the keys of the map built by parseAudioXml, in the map's
	 * iteration order.
	 */
	public String[] getPathsFromXml(String pathName) {
		Map<String, String> map = parseAudioXml(pathName);
		String[] retArray = new String[0];
		return map.keySet().toArray(retArray);
	}

	/**
	 * Builds a path-to-md5 map from an XML file. A stack of open tags decides which field each
	 * text node fills, and each closing audio tag stores the collected pair;
	 * <audio><path>/a.mp3</path><md5>x</md5></audio> gives {"/a.mp3" = "x"}.
	 */
	public Map<String, String> parseAudioXml(String pathName) {
		Map<String, String> map = new HashMap<String, String>();
		XmlPullParserFactory factory = null;
		XmlPullParser pullparser = null;
		// One record is reused for every entry and cleared at each opening audio tag.
		LocalBackupService.FileRecord record = new LocalBackupService.FileRecord();
		Reader reader = null;
		try {
			reader = new FileReader(new File(pathName));
			factory = XmlPullParserFactory.newInstance();
			pullparser = factory.newPullParser();
			pullparser.setInput(reader);
			int event = pullparser.getEventType();
			Stack<String> stack = new Stack<String>();
			String topTag = null;
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					AppLogger.getInstance().d(TAG, " Start document");
					break;
				case XmlPullParser.START_TAG:
					topTag = pullparser.getName();
					AppLogger.getInstance().d(TAG, "startTag " + topTag);
					stack.push(topTag);
					if (topTag.equals("audio")) {
						record.clear();
					}
					break;

				case XmlPullParser.END_TAG:
					String endTag = pullparser.getName();
					AppLogger.getInstance().d(TAG, "endTag " + endTag);
					if (endTag.equals("audio")) {
						// An audio entry without a path fails this JUnit assertion; the error it
						// throws is not caught by the exception handlers below.
						Assert.assertNotNull(record.path);
						// A path that appears twice keeps the md5 of its last entry.
						map.put(record.path, record.md5);
					}
					stack.pop();
					break;
				case XmlPullParser.TEXT:
					topTag = stack.peek();
					// Text is trimmed, so whitespace between tags is skipped.
					String info = pullparser.getText().trim();
					AppLogger.getInstance().d(TAG, "text: " + info);
					if (info.length() > 0) {
						if (topTag.equals("path")) {
							record.path = info;
						} else if (topTag.equals("md5")) {
							record.md5 = info;
						}
					}
					break;
				}
				event = pullparser.next();
				continue;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppGlobals.logException(e, null);
		} catch (IOException e) {
			e.printStackTrace();
			AppGlobals.logException(e, null);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	public String[] getAudioPathArray() {
		return listAudioPathArray();
	}

	/**
	 * Lists the file path of every MediaStore audio row; an unmounted volume or a null cursor
	 * gives an empty array.
	 */
	public String[] listAudioPathArray() {
		Vector<String> res = new Vector<String>();
		if (AppGlobals.isExternalMounted()) {
			Uri uri = Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = ResolverSession.resolver.query(uri, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// path.
					int columnIndex = cursor.getColumnIndex(MediaColumns.DATA);
					String path = cursor.getString(columnIndex);
					res.add(path);
				}

				if (!cursor.isClosed())
					cursor.close();
			}
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Sends either info for all rows or the files of the requested rows; it returns the number of
	 * info messages in info mode and 0 in file mode.
	 */
	public int sendAudios(SDMHeader lHeader, boolean sendInfo) {

		if (!AppGlobals.isExternalMounted())
			return 0;

		if (ResolverSession.resolver == null)
			return 0;

		Uri uri = Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = ResolverSession.resolver.query(uri, null, null, null, null);

		if (cursor == null) {
			AppGlobals.writeLog("getAllAudios() cursor is null");
			return 0;
		}

		int count = sendAudioRows(lHeader, sendInfo, cursor, 0);

		if (!cursor.isClosed())
			cursor.close();

		if (sendInfo) {
			// The request list is emptied in both modes, so each file send uses up the list set by
			// the earlier SDM_SET_REQUIRED_DATA_INFO messages.
			pendingAudios.clear();
			return count;
		}else {
			// clear the list.
			pendingAudios.clear();
			return 0;
		}
	}

	/**
	 * Builds a display list of cover, title and album for every audio row; it returns null, not an
	 * empty list, when storage is unmounted or the query fails.
	 */
	public List<AudioItem> getAudioList(){
		if(! AppGlobals.isExternalMounted()){
			return null;
		}
	
		Uri uri = Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = ResolverSession.resolver.query(uri, null, null, null, null);
		List<AudioItem> audioItemList = new ArrayList<AudioItem>();
		if (cursor == null) {
			AppGlobals.writeLog("getAudios() cursor is null");
			return null;
		}else{
			while (cursor.moveToNext()) {
	
				// id
				int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
				int id = cursor.getInt(columnIndex);
				// title
				columnIndex = cursor.getColumnIndex(AudioColumns.TITLE);
				String title = cursor.getString(columnIndex);
				// display name;
				columnIndex = cursor.getColumnIndex(MediaColumns.DISPLAY_NAME);
				String displayName = cursor.getString(columnIndex);
				// album
				columnIndex = cursor.getColumnIndex(AudioColumns.ALBUM);
				String album = cursor.getString(columnIndex);
				columnIndex = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
				int album_id = cursor.getInt(columnIndex);
				// artist
				columnIndex = cursor.getColumnIndex(AudioColumns.ARTIST);
				String artist = cursor.getString(columnIndex);
	
				// path.
				columnIndex = cursor.getColumnIndex(MediaColumns.DATA);
				String path = cursor.getString(columnIndex);
	
				// size
				columnIndex = cursor.getColumnIndex(MediaColumns.SIZE);
				long size = cursor.getLong(columnIndex);
	
				columnIndex = cursor.getColumnIndex(AudioColumns.DURATION);
				int duration = cursor.getInt(columnIndex);
	
				ByteString picbuf = null;
	
				// 提取专辑封面；
				Bitmap bitmap = null;
				ByteArrayOutputStream outstream = null;
				// A row whose cover cannot be loaded still gets an item, carrying whatever bitmap
				// was decoded before the failure, which may be null.
				try {
					// 查询audio对应的专辑图片的uri
					Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
					Uri uri2 = ContentUris.withAppendedId(albumArtUri, album_id);
					// 根据uri获取专辑图片的二进制流
					InputStream inputstream = ResolverSession.resolver.openInputStream(uri2);
					bitmap = BitmapFactory.decodeStream(inputstream);
					inputstream.close();
					outstream = new ByteArrayOutputStream();
					bitmap.compress(CompressFormat.JPEG, 100, outstream);
					picbuf = ByteString.copyFrom(outstream.toByteArray());
				} catch (Exception ex) {
					AppGlobals.logException(ex, path);
				}
				audioItemList.add(new AudioItem(bitmap,title,album));
				
			}
			cursor.close();
		}
		return audioItemList;
	}

    /**
     * Looks up one row by exact file path and sends its info without a cover.
     */
    public int sendAudioInfoByPath(String pathname) {
        Uri uri = Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = ResolverSession.resolver.query(uri, null, MediaColumns.DATA + " = ? ",
                new String[]{pathname}, null);

		// When nothing is found, a header with no payload and 2 as its last argument is sent, and
		// -1 is returned whatever the send result.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			AppGlobals.writeLog("query failed, not found " + pathname);
			SDMHeader lHeader = MessageFactory.buildHeader(MsgFlag.Res,
					MsgType.SD_TYPE_AUDIO, OptType.SDM_GET,
					ErrType.SUCCESS, 0, 0, 0, 0,
					2);
			if (session != null && session.sendMessage(lHeader, null) < 0) {
			}

			return -1;
		}

		// A row that buildAudio rejects is still answered, with a zero length and no payload.
		SDMAudio dstAudio = buildAudio(cursor, false);

		if (!cursor.isClosed()) {
			cursor.close();
		}
		// 发送至pc端
		SDMHeader lHeader = MessageFactory.buildHeader(MsgFlag.Res,
				MsgType.SD_TYPE_AUDIO, OptType.SDM_GET,
				ErrType.SUCCESS, 0, ((dstAudio != null) ? dstAudio
						.getSerializedSize() : 0), 0, 0, 0);
		if (session != null
				&& session.sendMessage(lHeader, ((dstAudio != null) ? dstAudio
						.toByteArray() : null)) < 0) {
			return -1;
		}

		return 0;
	}

	@Override
	protected GeneratedMessage createStartMessage() {
		return currentAudio;
	}

	@Override
	protected GeneratedMessage createEndMessage() {
		return currentAudio;
	}

	/**
	 * Chunk messages carry only the current row's id, the data bytes and their length; the title,
	 * path and other fields are left unset.
	 */
	@Override
	protected GeneratedMessage createDataMessage(ByteString tmpString, int readcount) {
		SDMAudio.Builder filebuf = SDMAudio.newBuilder();
		filebuf.setId(currentAudio.getId());
		filebuf.setData(tmpString);
		filebuf.setDataLen(readcount);

		return filebuf.build();
	}

	@Override
	protected String getDefaultSavePath() {
		return AppGlobals.getAudioPath();
	}

	/**
	 * Removes the MediaStore rows whose DATA column equals path and returns true if at least one
	 * was deleted; a missing resolver gives false.
	 */
	@Override
	public boolean processFile(String path) {
		if (ResolverSession.resolver == null)
			return false;

		String where = Media.DATA + " = ? ";
		int res = ResolverSession.resolver.delete(Media.EXTERNAL_CONTENT_URI, where, new String[] { String.valueOf(path) });
		// Logs when verbose logging is on, or when no row was removed.
		if (AppGlobals.verboseLog || res <= 0)
			AppGlobals.writeLog("del from audio db: " + path + " ok: " + res);
		return res > 0 ? true : false;
	}

	/**
	 * Receives one upload step selected by param1: 0 prepares the destination, 1 writes a chunk,
	 * and 2 or 3 finish the file; 3 also waits for the media database and sends back the new row.
	 * Other param1 values do nothing, and the method returns 0 in every case.
	 */
	protected int addAudio(SDMHeader lHeader, SDMAudio requiredFile) {
        String path = null;

		long param1 = lHeader.getNParam1();
		long param3 = lHeader.getNParam3();
		switch ((int) param1) {
		case 0: {
			targetPath = null;

			// build target path.
			path = resolveSavePath(lHeader, requiredFile.getPathName());

			// Path separators in the title become underscores, so a title of "AC/DC Live" is saved
			// as "AC_DC Live".
			String fileName = requiredFile.getTitle().replace('/', '_').replace(File.separatorChar, '_');
			String targetpath = path + "/" + fileName;
			// param3 1 keeps the plain name unless a file at the source path exists with a
			// different size, which turns it into 0; param3 0 or 2 makes uniqueFileName pick a
			// free name.
			if (param3 == 1) {
				// 源文件大小不一致时按重命名处理
				File srcfile = new File(requiredFile.getPathName());
				if (srcfile.exists() && srcfile.length() != requiredFile.getFileSize()) {
					param3 = 0;
				}
			}
			if (param3 == 0 || param3 == 2) {
				// 同名情况下对目标文件进行重命名
				targetpath = uniqueFileName(targetpath);
			}
			targetPath = targetpath;
			if (AppGlobals.verboseLog)
				AppGlobals.writeLog("add dst file: " + targetPath);
			outputStream = null;
			documentFile = null;

			currentTitle = requiredFile.getTitle();
			currentFileSize = requiredFile.getFileSize();

			File dstfile = new File(targetPath);
			// If the destination already exists, outputStream stays null, so the later chunk steps
			// write nothing while still being acknowledged.
			if (dstfile.exists()) {
				AppGlobals.writeLog("file exist. break. " + targetPath);
				break;
			}

			// A leftover temporary file from an earlier attempt is removed before writing starts.
			File tmpFile = new File(targetPath + ".tmp");
			if (tmpFile.exists()) {
				// delete tmp file.
				FileDeleter.deleteFile(tmpFile.getAbsolutePath());
			}

			// Under a document tree the stream opens in "wa" (write-append) mode through the
			// DocumentFile URI; otherwise a FileOutputStream is created on the temporary file.
			if (AppGlobals.isWritableDocPath(tmpFile.getAbsolutePath())) {
				DocumentFile newFile = AppGlobals.findDocumentFile(tmpFile, false);
				if (newFile != null) {
					documentFile = newFile;
					try {
						outputStream = AppGlobals.appContext.getContentResolver().openOutputStream(newFile.getUri(), "wa");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						AppGlobals.logException(e, tmpFile.getAbsolutePath());
					}
				}
			} else {
				try {
					outputStream = new FileOutputStream(tmpFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
				}
			}
			break;
		}
		case 1: {
			try {
				if (outputStream != null) {
					// Only getDataLen bytes of the chunk are written, so padding beyond that
					// length in the data field is ignored.
					outputStream.write(requiredFile.getData().toByteArray(), 0, requiredFile.getDataLen());
				}

				bytesWritten = requiredFile.getDataLen();
				SDMHeader reply = null;
				// An acknowledgement is sent only when nParam3 is 20; it reports PART_SUCCESS and
				// the chunk length, and puts -1 in the last field when the receiver has been
				// stopped, 0 otherwise.
				if (lHeader.getNParam3() == 20) {
					long len = AppGlobals.receiverStopped ? -1 : 0;
					reply = MessageFactory.buildHeader(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(), ErrType.PART_SUCCESS, 0, 0, requiredFile
							.getDataLen(), 0, len);

				}

				if (reply != null) {
					session.sendMessage(reply, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
				AppGlobals.logException(e, null);
				// A write error closes the socket and then the stream, ending the session.
				try {
					session.socket.close();
					outputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			break;
		}
		case 2:
		case 3: {

			// 通知客户端，0成功
			try {
				// The peer is told the final target path together with the result that
				// receiveResult works out from the stream and path.
				SDMItemUniqueInfo.Builder fInfo = SDMItemUniqueInfo.newBuilder();
				fInfo.setUniqueInfo(targetPath);
				SDMItemUniqueInfo uInfo = fInfo.build();

				SDMHeader replyHeader = MessageFactory.buildHeaderWithSeq(MsgFlag.Res, lHeader.getNType(), lHeader.getNOptType(),
						receiveResult(outputStream, targetPath), 0, (uInfo != null) ? uInfo.getSerializedSize() : 0);
				session.sendMessage(replyHeader, (uInfo != null) ? uInfo.toByteArray() : null);
			} catch (Exception ex) {
				ex.printStackTrace();
				AppGlobals.logException(ex, null);
			}

			// 通知媒体库同步文件
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				outputStream = null;
				AppGlobals.writeLog("add end, renaming " + targetPath);
				File tmpFile = new File(targetPath + ".tmp");
				if (documentFile != null) {
					if (documentFile.exists()) {
						// rename document file
						String targetFileName = documentFile.getName();
						// The last four characters, ".tmp", are removed, so "song.mp3.tmp" is
						// renamed to "song.mp3".
						String sourceFileName = targetFileName.substring(0, targetFileName.length() - 4);
						boolean renameRes = documentFile.renameTo(sourceFileName);
						if (!renameRes) {
							AppGlobals.writeLog("rename failed " + tmpFile.getAbsolutePath());
						}
					}
					documentFile = null; // recycle it.
				} else {
					if (tmpFile.exists()) {
						File dstFile = new File(targetPath);
						boolean renameRes = tmpFile.renameTo(dstFile); // rename
																		// it.
						
						if (!renameRes) {
							String msg = "rename failed. " + targetPath;
							AppGlobals.writeLog(msg);
						}
					} else {
						String msg = "tmp file not exist. " + targetPath;
						AppGlobals.writeLog(msg);
					}
				}

				// call media scanner to update db.
				MediaTransferHandler.scanMediaFile(targetPath);
			} catch (IOException e) {
				e.printStackTrace();
				AppGlobals.logException(e, null);
			}

			// get id.
			if (lHeader.getNParam1() == 3) {
				Uri uri = Media.EXTERNAL_CONTENT_URI;
				Cursor cursor = null;
				// Polls the media database up to five times, one second apart (about five seconds
				// at most), until the new path shows up; the info is sent afterwards even if it
				// never appears.
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (cursor != null && !cursor.isClosed())
						cursor.close();

					cursor = ResolverSession.resolver.query(uri, null, MediaColumns.DATA + " = ? ", new String[] { targetPath }, null);
					if (cursor != null && cursor.getCount() > 0) {
						String msgReq = "audio had added db. " + targetPath;
						break;
					}
				}

				if (cursor != null && !cursor.isClosed())
					cursor.close();

				// 发送至pc端
				AppGlobals.writeLog("addAudio end, send info " + targetPath);
				sendAudioInfoByPath(targetPath);
			}
			break;
		}
		}

		return 0;
	}

    /**
     * Loads one row by MediaStore id, with its cover; path is used only in the log message when
     * nothing is found.
     */
    protected SDMAudio findAudioById(long itemId, String path) {

		Uri uri = Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = ResolverSession.resolver.query(uri, null, MediaColumns._ID + " = ? ", new String[] { String.valueOf(itemId) }, null);

		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			AppGlobals.writeLog("query failed, not found " + path);

			return null;
		}

        SDMAudio dstAudio = buildAudio(cursor, true);

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return dstAudio;
	}

    /**
     * Adds up the SIZE column over all audio rows, querying only that column; a null cursor gives
     * 0.
     */
    public long getTotalSize() {
		long size = 0;
		Uri uri = Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = ResolverSession.resolver.query(uri, new String[] { Media.SIZE }, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				int columnIndex = cursor.getColumnIndex(MediaColumns.SIZE);
				size += cursor.getLong(columnIndex);
			}
			if (!cursor.isClosed())
				cursor.close();
		}
		return size;
	}
}
