/*
 * Serves the photo side of a sync session. It answers protocol requests to add, delete, find and
 * list images. It scans the MediaStore and sends each image, plus camera videos in camera mode, as
 * a protobuf message, and it stores uploaded files. handleMessage branches on the header's error
 * code and operation type and hands uploads to addPhoto. For one file, addPhoto expects a start
 * chunk, then data chunks, then an end chunk, in that order. The fields dstPath, outputStream and
 * tempDocument carry that file across the calls, so only one upload can be in progress at a time.
 * The photos list, filled by SDM_SET_REQUIRED_DATA_INFO, decides through isPendingPhoto which
 * scanned items are transferred.
 */
package com.galvador.syncdroid.data;

import SyncDroid.SDProtocol;
import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMPhoto;
import SyncDroid.SDProtocol.SDMVideo;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.support.v4.provider.DocumentFile;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvador.syncdroid.AppLogger;
import com.galvador.syncdroid.LocalBackupService;
import com.galvador.syncdroid.AppGlobals;
import com.galvador.syncdroid.TcpServer.TcpSession;
import com.galvador.syncdroid.file.FileDeleter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoSync extends MediaTransferHandler {
	/**
	 * Log tag used only by the AppLogger calls in parseManifest.
	 */
	private static final String TAG = "m";
	/**
	 * Chooses camera buckets or all other buckets for queries and deletes, and SD_TYPE_PHOTO or
	 * SD_TYPE_PICTURE as the reply type; startScan overwrites it for each scan.
	 */
	public boolean isCamera = true;
	/**
	 * When true, sendPhotoFromCursor only sends a metadata message per item and bumps photoCount
	 * instead of streaming the file.
	 */
	public boolean countOnly = false;
	/**
	 * Incremented once per scanned row in count mode and reset by scanPhotos, so it covers images
	 * and, in camera mode, camera videos.
	 */
	private int photoCount = 0;
	/**
	 * Items the peer asked for. Empty means every scanned item is pending; startScan clears it
	 * after each scan.
	 */
	ArrayList<SDProtocol.SDMPhoto> photos=new ArrayList<SDProtocol.SDMPhoto>();
	/**
	 * Last message built by sendPhotoFromCursor in transfer mode; createStartMessage and
	 * createEndMessage both return it, so it is null until such a message has been built.
	 */
	SDProtocol.SDMPhoto photo;
	/**
	 * Open sink for the current upload's ".tmp" file; null when no upload is open or the start
	 * chunk was rejected, in which case data chunks are written nowhere.
	 */
	OutputStream outputStream = null;
	/**
	 * Non-null only when the temp file was opened through a Storage Access Framework document; the
	 * end chunk then renames the document instead of the File.
	 */
	DocumentFile tempDocument = null;
	/**
	 * Final path of the current upload; the bytes go to this path plus ".tmp" until the end chunk
	 * renames it.
	 */
	public String dstPath = null;
	/**
	 * Title and declared size of the current upload, recorded by the start chunk; dataLen holds
	 * the byte count of the last data chunk.
	 */
	public String title = null;
	public long fileSize = 0;
	public long dataLen = 0;
	/**
	 * Upper-case extensions without the dot, compared against the upper-cased suffix of each path
	 * in queryPhotoPaths.
	 */
	public static LinkedList<String> SUPPORTED_EXTENSIONS = new LinkedList<String>();
	
	static {
		SUPPORTED_EXTENSIONS.clear();
		SUPPORTED_EXTENSIONS.add("JPEG");
		SUPPORTED_EXTENSIONS.add("JPG");
		SUPPORTED_EXTENSIONS.add("PNG");
		SUPPORTED_EXTENSIONS.add("GIF");
		SUPPORTED_EXTENSIONS.add("BMP");
		SUPPORTED_EXTENSIONS.add("PSD");
	}
	
	/**
	 * The isCamera flag picks camera media or other pictures until a scan sets it again.
	 */
	public PhotoSync(ContentResolver resolver, TcpSession session, boolean isCamera) {
		super(resolver, session);
		this.isCamera = isCamera;
	}

	/**
	 * Reads the EXIF DateTime only for names ending in ".jpg", ".jpeg", ".JPG" or ".JPEG". Any
	 * other suffix, mixed case included, returns 0 at once rather than a file time.
	 */
	private long getDateTaken(String path) {
		if (!path.endsWith(".jpg") && !path.endsWith(".jpeg") && !path.endsWith(".JPG") && !path.endsWith(".JPEG")) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			String dateTaken = exif.getAttribute(ExifInterface.TAG_DATETIME);
			// The EXIF text has the form "yyyy:MM:dd HH:mm:ss" and is parsed in the default time
			// zone. An empty tag, a missing tag or a parse error falls through to the file's
			// last-modified time.
			if (dateTaken != null && dateTaken.length() > 0) {
				String msg = "date: " + dateTaken;
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				Date drawingDate = formatter.parse(dateTaken);
	            return drawingDate.getTime();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppGlobals.writeLog(path+ ": " + e.getMessage());
		}
		return new File(path).lastModified();
	}
	/**
	 * Builds a JPEG thumbnail turned upright by the EXIF orientation. Returns null when the
	 * reflective call fails or returns no bitmap; errors thrown inside the call are caught here
	 * and never reach callers.
	 */
	private ByteString createThumbnail(String path) {
		Bitmap bitmap = null;
		// createImageThumbnail is looked up by reflection
		try {
			Method createImageThumbnail = ThumbnailUtils.class.getMethod("createImageThumbnail", new Class[] {
					String.class, int.class });
			// MINI_KIND asks for the larger of the two MediaStore thumbnail sizes; the static
			// method is invoked with a null target.
			bitmap = (Bitmap) createImageThumbnail.invoke(null, new Object[] { path, MediaStore.Images.Thumbnails.MINI_KIND });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		ByteString thumb = null;
		if (bitmap != null) {
			// Rotation is applied after scaling down, so only the small bitmap is rotated.
			int rotate = getExifRotation(path);
			if (rotate != 0) {
				Bitmap b2 = rotateBitmap(bitmap, rotate);
				bitmap.recycle();
				bitmap = b2;
			}

			thumb = toJpegBytes(bitmap);

			bitmap.recycle();
		}

		return thumb;
	}
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Normal, flipped or
	 * transposed values, a missing tag, a null path and read errors all give 0.
	 */
	public static int getExifRotation(String path) {
		int rotate = 0;
		if (path == null)
			return 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}

	/**
	 * Returns a new bitmap turned by the given degrees and recycles the input, so the caller must
	 * stop using the input. If allocation runs out of memory, the input is returned unchanged and
	 * not recycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);

		Bitmap rotated = null;
		try {
			// The filter flag smooths the resampled pixels when the angle is not a multiple of 90.
			rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}

		if (rotated == null)
			rotated = bitmap;

		if (bitmap != rotated) {
			bitmap.recycle();
		}

		return rotated;
	}

	/**
	 * Encodes at JPEG quality 90 into memory and copies the bytes into a ByteString; any exception
	 * is logged and yields null.
	 */
	private ByteString toJpegBytes(Bitmap bitmap) {
		ByteString	thumb = null;
		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstr);
			thumb = ByteString.copyFrom(outstr.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();

			AppGlobals.logException(e, null);
		}
		return thumb;
	}
	
	/**
	 * A header nParam3 of 2 forces the directory from resolveSavePath; otherwise a photo flagged
	 * as camera goes to the camera folder, and anything else uses the resolved directory.
	 */
	private String getDstDir(SDMHeader msgHeader, SDMPhoto photo) {
		String dir = resolveSavePath(msgHeader, photo.getPath());
		if (msgHeader.getNParam3() == 2) {
			return dir;
		}
		if (photo.getBCamera()) {
			return AppGlobals.getCameraPath();
		}
		return dir;
	}

	/**
	 * Returns the manifest's photo paths in HashMap order, which is unspecified. A manifest that
	 * fails before any complete record gives an empty array.
	 */
	public String[] getPhotoPaths(String manifestPath) {
		Map<String, String> data = parseManifest(manifestPath);
		String[] ret = new String[0];
		return data.keySet().toArray(ret);
	}
	
	/**
	 * Sums the SIZE column over camera buckets, or over every other bucket. Under SQL comparison
	 * rules, a row whose bucket name is NULL matches neither the "=" nor the "!=" filter, so it is
	 * counted in neither total.
	 */
	public long getTotalSize(boolean isCamera) {
		long size = 0;
		ContentResolver resolver = ResolverSession.resolver;
		Uri filesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = null;
		if (isCamera) {
			cursor = resolver.query(
					filesUri,
					new String[] { MediaStore.Images.Media.SIZE },
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? or "
							+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? or "
							+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { "Camera", "camera", "100ANDRO" }, null);

			while (cursor.moveToNext()) {
				int sizeIndex = cursor
						.getColumnIndex(MediaStore.Images.Media.SIZE);
				size += cursor.getLong(sizeIndex);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} else {
			cursor = resolver.query(
					filesUri,
					new String[] { MediaStore.Images.Media.SIZE },
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ? and "
							+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ? and "
							+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ?",
					new String[] { "Camera", "camera", "100ANDRO" }, null);
			while (cursor.moveToNext()) {
				int sizeIndex = cursor
						.getColumnIndex(MediaStore.Images.Media.SIZE);
				size += cursor.getLong(sizeIndex);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		return size;
	}
	
	/**
	 * Looks the path up in external images first and falls back to internal images; returns 0 when
	 * neither table has a row for it.
	 */
	public int getMediaId(String filePath) {
		int id = 0;
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = ResolverSession.resolver;
		String [] projection = {MediaStore.Images.Media._ID};
		Cursor cursor = resolver.query(uri, projection, MediaStore.Images.Media.DATA + " = ? ", new String []{filePath}, null);
		if (cursor.moveToFirst()) {
			id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			cursor.close();
		} else {
			cursor.close();
			uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			cursor = ResolverSession.resolver.query(uri, new String [] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ? ", new String []{filePath}, null);
			if (cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Checked in order: an ALL_SUCCESS error code is echoed back, CANCEL aborts the open upload,
	 * then delete, delete-all, and finally the per-photo operations. Returns the send result, or 0
	 * for branches that answer themselves or not at all.
	 */
	public int handleMessage(SDMHeader msgHeader, byte[] buf) {
		SDMHeader resHeader = null;
		if (msgHeader.getNError() == ErrType.ALL_SUCCESS) {
			resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res, msgHeader.getNType(), msgHeader.getNOptType(), msgHeader.getNError(),
					0, 0, 0, msgHeader.getNParam2());
		} else if (msgHeader.getNError() == ErrType.CANCEL) {
			// Cancelling mid-upload closes the temp stream and deletes the partial ".tmp" file, so
			// no half-written file survives.
			if (outputStream != null) {
				try {
					outputStream.close();
					String ret = "del result " + deleteAndProcess(dstPath + ".tmp");
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
			}
			// Clears the global cancel flag so the next transfer does not start out cancelled.
			AppGlobals.transferCancelled = false;
			resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res, msgHeader.getNType(), msgHeader.getNOptType(), msgHeader.getNError(),
					0, 0, 0, msgHeader.getNParam2());
		} else if (msgHeader.getNOptType() == OptType.SDM_DELETE) {
			// nParam3 of 1 means the payload is an SDMItemUniqueInfo whose unique info is the
			// path. Any other value means an SDMPhoto, whose path field is used.
			if (msgHeader.getNParam3() != 1) {
				SDMPhoto photo = null;
				try {
					photo = SDMPhoto.parseFrom(buf);
					String ret = "del result " + deleteAndProcess(photo.getPath());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
					// An unparsable payload gets no reply at all.
					return 0;
				}
				resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res, msgHeader.getNType(), msgHeader.getNOptType(), msgHeader.getNError(),
						0, 0, 0, msgHeader.getNParam2());
				return session.sendMessage(resHeader, null);
			} else {
				SDMItemUniqueInfo itemInfo = null;
				try {
					itemInfo = SDMItemUniqueInfo.parseFrom(buf);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
				}
				if (itemInfo == null) {
					return 0;
				}
				String ret = "del result " + deleteAndProcess(itemInfo.getUniqueInfo());
				resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res, msgHeader.getNType(), msgHeader.getNOptType(), msgHeader.getNError(),
						0, 0, 0, msgHeader.getNParam2());
			}
		} else if (msgHeader.getNOptType() == OptType.SDM_DELETE_ALL) {
			ErrType error = ErrType.ALL_SUCCESS;
			// A negative result from deleteAllPhotos reports UNKNOWN_ERROR. A cancel seen
			// afterwards overrides it with CANCEL and consumes the flag.
			if (deleteAllPhotos(isCamera) < 0) {
				error = ErrType.UNKNOWN_ERROR;
			}
			if (AppGlobals.transferCancelled) {
				error = ErrType.CANCEL;
				AppGlobals.transferCancelled = false;
			}
			resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res, msgHeader.getNType(), msgHeader.getNOptType(), error, 0, 0, 0, msgHeader.getNParam2());
		} else {
			SDMPhoto photo = null;
			try {
				photo = SDMPhoto.parseFrom(buf);

				if (msgHeader.getNOptType() == OptType.SDM_DELETE) {
					return 0;
				} else if (msgHeader.getNOptType() == OptType.SDM_ADD) {
					return addPhoto(msgHeader, photo);
				} else if (msgHeader.getNOptType() == OptType.SDM_SET_REQUIRED_DATA_INFO) {
					// nParam1 of 0 marks the first entry of a new wanted list; later entries
					// append. Each entry is acknowledged with SUCCESS.
					if (msgHeader.getNParam1() == 0) {
						photos.clear();
					}
					photos.add(photo);
					resHeader = MessageFactory.buildHeader(MsgFlag.Res, msgHeader.getNType(),
							msgHeader.getNOptType(), ErrType.SUCCESS, 0, 0, 0, 0, 0);
					if (session != null) {
						session.sendMessage(resHeader, null);
					}
					return 0;
				} else if (msgHeader.getNOptType() == OptType.SDM_FIND) {
					// For a find, nParam3 carries the media id, narrowed to int.
					long id = msgHeader.getNParam3();
					int ret = sendFoundPhoto(photo.getPath(), (int) id);
				}
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				AppGlobals.logException(e, null);
			} catch (Exception e) {
				e.printStackTrace();
				AppGlobals.logException(e, null);
			}

			return 0;
		}
		return session.sendMessage(resHeader, null);
	}

	/**
	 * Runs a synchronous count-mode scan with no header, so the first-send limit never applies.
	 * The result includes camera videos when isCamera is true.
	 */
	public int scanPhotos(boolean isCamera) {
		photos.clear();
		photoCount = 0;
		startScan(null, isCamera, true);
		return photoCount;
	}

	/**
	 * Reports one imported file with SDM_GET_ONE. If the file is gone, an empty SUCCESS header is
	 * still sent so the peer is not left waiting, and -1 is returned.
	 */
	public int sendPhotoInfo(String path, boolean isCamera, boolean isPhotoDcimVideo, long takenTime, int orientation) {
		File file = new File(path);
		if (!file.exists()) {
			String msg = "file not exit when sendPhotoInfo(). " + path;
			AppGlobals.writeLog(msg);

			SDMHeader resHeader = MessageFactory.buildHeader(MsgFlag.Res, this.isCamera ? SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO
					: SDProtocol.SDMHeader.MsgType.SD_TYPE_PICTURE, SDProtocol.SDMHeader.OptType.SDM_GET_ONE, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, 0, 0, 0, 0);
			if (session != null) {
				session.sendMessage(resHeader, null);
			}
			return -1;
		}
		{
			// A non-positive taken time is replaced by getDateTaken, which can itself be 0 for
			// non-JPEG names.
			if (takenTime <= 0) {
				takenTime = getDateTaken(path);
			}
			String msg = "send photo info after imported. " + path + "takenDate: " + takenTime;
			AppGlobals.writeLog(msg);
		}
		String itemPath = file.getAbsolutePath();
		String itemTitle = file.getName();
		long fileSize = file.length();
		ByteString videoThumb = createThumbnail(itemPath);
		int countPhoto = 0;
		// The message type follows the field isCamera, while this count flag follows the
		// parameter, so the two can differ.
		if (isCamera) {
			countPhoto = 1;
		}
		SDMPhoto photo = MessageFactory.buildPhotoBuilder(false, isPhotoDcimVideo, itemTitle, 
				itemPath, file.lastModified(), 
				0, 0, null, 0, fileSize, videoThumb, getMediaId(itemPath), takenTime, orientation).build();
		SDMHeader header = MessageFactory.buildHeader(MsgFlag.Res,
				this.isCamera ? SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO : SDProtocol.SDMHeader.MsgType.SD_TYPE_PICTURE, SDProtocol.SDMHeader.OptType.SDM_GET_ONE, SDProtocol.SDMHeader.ErrType.SUCCESS, 0, photo.getSerializedSize(), 0, countPhoto, 0);
		if (session != null) {
			// Returns -1 only when the send itself fails; with no session, the message is built
			// and dropped and 0 is returned.
			if (session.sendMessage(header, photo.toByteArray()) == -1) {
				return -1;
			}
		}
		return 0;
	}
	
	@Override
	protected GeneratedMessage createStartMessage() {
		return photo;
	}

	@Override
	protected GeneratedMessage createEndMessage() {
		return photo;
	}

	/**
	 * Each data chunk message carries only the thumbnail and media id; the other photo fields are
	 * left empty.
	 */
	@Override
	protected GeneratedMessage createDataMessage(ByteString videoThumb, int mediaId) {
		SDMPhoto photo = MessageFactory.buildPhoto(isCamera, false, null, null,
				videoThumb, mediaId, 0, 0);
		return photo;
	}

	@Override
	protected String getDefaultSavePath() {
		return isCamera ? AppGlobals.getCameraPath() : AppGlobals.getPicturePath();
	}
	
	/**
	 * Removes the MediaStore row for the path from external images, and from external videos when
	 * no image row matched. Returns true if any row was deleted, and false when no resolver is
	 * set.
	 */
	@Override
	public boolean processFile(String path) {
		if (ResolverSession.resolver == null) {
			return false;
		}
		boolean ret = false;
		int	count = 0;
		String where = MediaStore.Images.Media.DATA + " = ?";
		String[] whereArgs = new String[] { path };
		count = ResolverSession.resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, whereArgs);
		// Logs every failed delete, but logs successes only in verbose mode.
		if (AppGlobals.verboseLog || count <= 0) {
			String msg = "del from images db: " + ResolverSession.resolver + " ok: " + count;
			AppGlobals.writeLog(msg);
		}
		if (count <= 0) {
			count = ResolverSession.resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, whereArgs);
		}
		if (count > 0) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Answers SDM_FIND for one path. If the media id and path resolve to a camera video, that
	 * video's stored thumbnail is sent and the item is flagged as a video; otherwise an image
	 * thumbnail is built from the file.
	 */
	public int sendFoundPhoto(String selPath, int mediaId) {
		File f;
		try {
			f = new File(selPath);

		} catch (Exception e) {
			e.printStackTrace();
			AppGlobals.logException(e, null);

			return 0;
		}
		String title = f.getAbsolutePath();
		String itemTitle = f.getName();
		long fileSize = f.length();
		long modifiedDate = f.lastModified();
		int orientation = 0;
		boolean	isVideo = false;
		SDMVideo dcimVideo = VideoTransferHandler.findVideoById(mediaId, title);
		ByteString	videoThumb;
		if (dcimVideo != null) {
			isVideo = true;
			videoThumb = dcimVideo.getVideoThumbnail();
			AppGlobals.writeLog("getted dcimVideo thumb. " + selPath);
		} else {
			videoThumb = createThumbnail(title);
		}
		long takenTime = 0;
		// Taken time and orientation are sent as 0 here; the header's last parameter echoes the
		// media id so the peer can match the reply.
		SDMPhoto photo =  MessageFactory.buildPhotoBuilder(false, isVideo,
				itemTitle,
				title,
				modifiedDate, 0,
				0, null, 0, fileSize,
				videoThumb, mediaId,
				takenTime, orientation).build();
		SDMHeader header = MessageFactory.buildHeader(MsgFlag.Res,
				isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE,
				SDMHeader.OptType.SDM_FIND, SDMHeader.ErrType.SUCCESS,
				0, photo.getSerializedSize(), 0, 0, mediaId);
		if (session != null) {
			if (session.sendMessage(header, photo.toByteArray()) == -1) {
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Upload state machine keyed by nParam1: 0 opens the target, 1 appends a chunk, and 2 or 3
	 * finishes, with 3 also sending the indexed photo info. Always returns 0; failures show only
	 * in logs or in the reply's error code.
	 */
	protected int addPhoto(SDMHeader msgHeader, SDMPhoto photo) {
		long nParam1 = msgHeader.getNParam1();
		long itemIndex = msgHeader.getNParam3();
		String msg = "addPhoto " + photo.getPath();
		AppGlobals.writeLog(msg);
        switch ((int) nParam1) {
            case 0: {
                dstPath = null;
                // Titles that are empty, "." or "..", or that contain a separator, are refused.
                // dstPath and the stream stay null, so later chunks are dropped.
                if (!isPlainFileName(photo.getTitle())) {
                    outputStream = null;
                    tempDocument = null;
                    AppGlobals.writeLog("invalid file name, break. " + photo.getTitle());
                    break;
                }
                String dir = getDstDir(msgHeader, photo);
                String path = dir + "/" + photo.getTitle();
                // itemIndex 1 asks to keep the existing name unless the existing file's size
                // differs. For example, if "a.jpg" exists at 500 bytes and the upload declares
                // 800, itemIndex becomes 0 and a unique name is chosen.
                if ( itemIndex == 1) {
                	File existFile = new File(path);
                	if (existFile.exists()) {
                		if (existFile.length() != photo.getFileSize()) {
                			itemIndex = 0;
                		}
                	}
                }
                // Indexes 0 and 2 always take a unique name via uniqueFileName, so an existing
                // file is never overwritten.
                if (itemIndex == 0 || itemIndex == 2) {
					path = uniqueFileName(path);
				}
                dstPath = path;
                if (AppGlobals.verboseLog) {
                    msg = "add dst file: " + path;
                    AppGlobals.writeLog(msg);
                }
                outputStream = null;
                tempDocument = null;
                title = photo.getTitle();
                fileSize = photo.getFileSize();

                {
					// Reached with an existing file only when itemIndex 1 matched by size. No
					// stream is opened, so the upload is received and discarded and the existing
					// file is kept.
					if (new File(path).exists()) {
						AppGlobals.writeLog("file exist, break. " + path);
						break;
					}
					File tmp = new File(path + ".tmp");
					// A stale temp file is removed first because the document branch opens in "wa"
					// append mode, which would otherwise add the new bytes after the old ones.
					if (tmp.exists()) {
						FileDeleter.deleteFile(tmp.getAbsolutePath());
					}
					// Paths that need Storage Access Framework access are written through a
					// DocumentFile URI; all others use a plain FileOutputStream.
					if (AppGlobals.isWritableDocPath(tmp.getAbsolutePath())) {
						DocumentFile docFile = AppGlobals.findDocumentFile(tmp, false);
						if (docFile != null) {
							tempDocument = docFile;
							try {
								outputStream = AppGlobals.appContext.getContentResolver().openOutputStream(docFile.getUri(), "wa");
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								AppGlobals.logException(e, tmp.getAbsolutePath());
							}
						}
					} else {
						try {
							outputStream = new FileOutputStream(tmp);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							AppGlobals.logException(e, null);
						}
					}
                }
                break;
            }
            case 1: {
                try {
					if (outputStream != null) {
						// Writes exactly dataLen bytes of the chunk and flushes. When no stream is
						// open, the bytes are skipped but dataLen is still recorded.
						outputStream.write(photo.getData().toByteArray(), 0,
								photo.getDataLen());
						outputStream.flush();
					}
                    dataLen = photo.getDataLen();
                    // nParam3 of 20 requests a PART_SUCCESS acknowledgement that echoes the chunk
                    // length and nParam2. Its last parameter is -1 once the receiver has stopped,
                    // else 0.
                    if (msgHeader.getNParam3() == 20) {
                        long mediaId = 0;
                        msgHeader = MessageFactory.buildHeader(MsgFlag.Res, msgHeader.getNType(),
                        		msgHeader.getNOptType(), ErrType.PART_SUCCESS, 0, 0,
                                photo.getDataLen(), msgHeader.getNParam2(), AppGlobals.receiverStopped ? -1 : mediaId);
                        session.sendMessage(msgHeader, null);
                    }
				} catch (IOException e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
					// A write failure closes the session socket as well as the file stream, ending
					// the whole connection rather than just this file.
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
                byte[] itemInfoData = null;
                
                SDMItemUniqueInfo itemInfo = null;
                SDMHeader resHeader = null;
				try {
					long dataSize = 0;
					// The reply carries dstPath as the item's unique info, so the peer learns the
					// final name, including any unique suffix.
					itemInfo = SDMItemUniqueInfo.newBuilder().setUniqueInfo(dstPath).build();
					if (itemInfo != null) {
						dataSize = itemInfo.getSerializedSize();
						itemInfoData = itemInfo.toByteArray();
					}
					// receiveResult is evaluated while the stream is still open, before the close
					// and rename below.
					resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res,
							msgHeader.getNType(), msgHeader.getNOptType(),
							receiveResult(outputStream, dstPath), 0, dataSize, 0, msgHeader.getNParam2());
				} catch (Exception e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
				}
				
				try {
                	if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}

					msg = "add end. rename " + dstPath;
                    File tmpFile = new File(dstPath + ".tmp");
                    if (tempDocument != null) {
                    	if (tempDocument.exists()) {
							String originName = tempDocument.getName();
							// Drops the last four characters, the ".tmp" suffix, so "a.jpg.tmp"
							// becomes "a.jpg".
							String destName = originName.substring(0, originName.length() - 4);
                    		if (!tempDocument.renameTo(destName)) {
								AppGlobals.writeLog("rename failed " + tmpFile.getAbsolutePath());
                    		}
						}
						tempDocument = null;
					} else {
						if (tmpFile.exists()) {
							if (!tmpFile.renameTo(new File(dstPath))) {
								msg = "rename failed. " + dstPath;
								AppGlobals.writeLog(msg);
							}
						} else {
							msg = "tmp file not exist. " + dstPath;
							AppGlobals.writeLog(msg);
						}
					}
                    // The media scan runs even when the rename failed; the reply is sent only
                    // after it.
                    MediaTransferHandler.scanMediaFile(dstPath);
                    msg = "add succeed " + dstPath;
					AppGlobals.writeLog(msg);

				} catch (IOException e) {
					e.printStackTrace();
					AppGlobals.logException(e, null);
				}
			
                session.sendMessage(resHeader, itemInfoData);

                // With nParam1 of 3, the date taken and orientation come from the MediaStore row
                // once the scanner has indexed dstPath. If no row appears, both stay 0 and
                // sendPhotoInfo falls back to EXIF or the file time.
                if (msgHeader.getNParam1() == 3) {
                    int orientation = 0;
                    long takenDate = 0;
                    Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Cursor cursor = null;
                    // wait up to five seconds for the media scanner to index the file
                    for (int i = 0; i < 5; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry closes the previous attempt's cursor before querying again,
                        // so at most one cursor is open.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                        cursor = ResolverSession.resolver.query(externalUri, null, MediaStore.Images.Media.DATA + " = ? ",
                                new String[] {dstPath}, null);
                        if (cursor == null || cursor.getCount() <= 0) {
                            continue;
                        }

                        try {
                            cursor.moveToFirst();
                            takenDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                            orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

                        } catch (Exception e) {
                            e.printStackTrace();
                            AppGlobals.logException(e, "get photo info FromCursor err.");
                        }
                        // Stops at the first attempt that finds a row, even if reading its columns
                        // threw, leaving the defaults in place.
                        break;
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    sendPhotoInfo(dstPath, isCamera, photo.getIsDCIMVideo(), takenDate, orientation);
                }
                break;
            }
        }
		return 0;
	}
	
	/**
	 * Accepts only a single non-empty path component, rejecting both '/' and the platform
	 * separator.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * An empty list means everything is pending. Otherwise an item is pending only if an entry has
	 * the same title and size. A matched entry is removed unless it is the last one, because an
	 * emptied list would mean every item is pending.
	 */
	protected boolean isPendingPhoto(String title, long fileSize) {
		if (photos.size() <= 0) {
			return true;
		}
		for (int i = 0; i < photos.size(); i ++) {
			SDMPhoto iterPhoto = photos.get(i);
			if (iterPhoto.getTitle().equals(title) && iterPhoto.getFileSize() == fileSize) {
				if (photos.size() > 1) {
					photos.remove(i);
				}
				return true;
			}
		}
		return false;
	}
	
	public int deleteAllPhotos(boolean isCamera) {
		// Checked once up front; when the document tree is usable, paths outside primary external
		// storage may be deleted too.
		boolean treeInitialized = AppGlobals.isDocumentTreeUsable(false);
		try {
			Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = ResolverSession.resolver.query(externalUri, new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
					null, null, null);
			if (cursor != null) {
				try {
				int i = cursor.getCount();
				// Walks rows from last to first and stops early once a transfer cancel is flagged;
				// handleMessage then reports CANCEL.
				while (i > 0 && !AppGlobals.transferCancelled) {
					cursor.moveToPosition(i - 1);
					String photoPath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					String photoBucketName = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					boolean feasibleFile = true;
					boolean feasibleCamera = false;
					// Here only a bucket named "camera", in any case, counts as camera, so the
					// "100ANDRO" bucket used by the scan queries falls on the non-camera side.
					if (photoBucketName != null && photoBucketName.length() > 0) {
						if (photoBucketName.compareToIgnoreCase("camera") == 0) {
							feasibleCamera = true;
						}
					}
					if (isCamera && !feasibleCamera) {
						feasibleFile = false;
					} else if (!isCamera && feasibleCamera){
						feasibleFile = false;
					}
					if (feasibleFile) {
						if (treeInitialized || photoPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
							String ret = "del result " + deleteAndProcess(photoPath);
							// Each deleted file is announced to the peer as an SDM_DELETE_ALL
							// SUCCESS message carrying its path.
							if (session != null) {
								SDMItemUniqueInfo itemInfo = SDMItemUniqueInfo.newBuilder()
										.setUniqueInfo(photoPath).build();
								long dataSize = itemInfo.getSerializedSize();
								byte[] itemInfoData = itemInfo.toByteArray();
								SDMHeader resHeader = MessageFactory.buildHeaderWithParams(MsgFlag.Res, isCamera ? SDProtocol.SDMHeader.MsgType.SD_TYPE_PHOTO
										: SDProtocol.SDMHeader.MsgType.SD_TYPE_PICTURE, SDProtocol.SDMHeader.OptType.SDM_DELETE_ALL, SDProtocol.SDMHeader.ErrType.SUCCESS,
										0, dataSize, 0, 0);
								session.sendMessage(resHeader, itemInfoData);
							}
						}
					}
					i--;
				}
				} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
				}
			}
			// Camera mode also removes every camera video, using a handler with no session so no
			// per-video messages are sent. A failure there, or any exception here, returns -1.
			if (isCamera) {
				VideoTransferHandler videoTransfer = new VideoTransferHandler(ResolverSession.resolver, null);
				if (videoTransfer.deleteAllVideos(true) < 0) {
					return -1;
				}
			}
		} catch (Exception e) {
			AppGlobals.logException(e, null);
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}

	/**
	 * Sets the mode fields, scans, then clears the wanted list, so a list set by
	 * SDM_SET_REQUIRED_DATA_INFO applies to one scan only.
	 */
	public int startScan(SDMHeader msgHeader, boolean isCamera, boolean countOnly) {
		this.isCamera = isCamera;
		this.countOnly = countOnly;
		scanCameraPhotos(msgHeader);
		photos.clear();
		
		return 0;
	}
	
	/**
	 * Sends every matching image and, in camera mode, every camera video through
	 * sendPhotoFromCursor. Camera images come newest-taken first and videos newest-modified first;
	 * non-camera images come unsorted and are limited to JPEG, PNG, BMP and GIF.
	 */
	public int scanCameraPhotos(SDMHeader msgHeader) {
		Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		if (isCamera) {
			cursor = ResolverSession.resolver.query(
					externalUri,
					null,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? or "
							+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? or "
							+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { "Camera", "camera", "100ANDRO" },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
		} else {
			cursor = ResolverSession.resolver
					.query(externalUri,
							null,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ? and "
									+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ? and "
									+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ? and ("
									+ MediaStore.Images.Media.MIME_TYPE + " = ? or "
									+ MediaStore.Images.Media.MIME_TYPE + " = ? or "
									+ MediaStore.Images.Media.MIME_TYPE + " = ? or "
									+ MediaStore.Images.Media.MIME_TYPE + " = ? or "
									+ MediaStore.Images.Media.MIME_TYPE + " = ?)",
									new String[] { "Camera", "camera", "100ANDRO", "image/jpeg", "image/png", "image/bmp", "image/x-ms-bmp", "image/gif" },
									null);
		}

		// A header nParam3 of 1 caps the number of items sent at AppGlobals.firstSendLimit.
		boolean limited = false;
		if (msgHeader != null
				&& msgHeader.getNParam3() == 1) {
			limited = true;
		}
		if (cursor == null) {
			return 0;
		}
		{
			String msg = "get Camera photo isCamera " + isCamera;
			AppGlobals.writeLog(msg);
		}
		int count = 0;
		while (cursor.moveToNext() && !AppGlobals.transferCancelled) {
			sendPhotoFromCursor(msgHeader, cursor, false);
			
			count ++;
			// With a limit of 20 and 30 camera photos, this loop stops after the twentieth, and
			// the video loop then sends nothing.
			if (limited && count >= AppGlobals.firstSendLimit) {
				break;
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		{
			String msg = "get Camera video isCamera " + isCamera;
			AppGlobals.writeLog(msg);
		}
		if (isCamera) {
			externalUri = Video.Media.EXTERNAL_CONTENT_URI;
			cursor = ResolverSession.resolver.query(
					externalUri,
					null,
					Video.Media.BUCKET_DISPLAY_NAME + " = ? or "
							+ Video.Media.BUCKET_DISPLAY_NAME + " = ? or "
							+ Video.Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { "Camera", "camera", "100ANDRO" },
					Video.Media.DATE_MODIFIED + " DESC");
			if (cursor == null) {
				AppGlobals.writeLog("getDcimVideos cursor is null");
				return 0;
			}
			// the limit counts photos and videos together
			while (cursor.moveToNext() && !AppGlobals.transferCancelled && (!limited || count < AppGlobals.firstSendLimit)) {
				sendPhotoFromCursor(msgHeader, cursor, true);
				count ++;
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * Reads the id and path with the image column names, which the video table shares. Images add
	 * date taken and orientation; videos add display name, date added and duration. A read error
	 * is logged, and the defaults are kept.
	 */
	public int sendPhotoFromCursor(SDMHeader msgHeader, Cursor cursor, boolean isVideo) {
		int mediaId = 0;
		long takenTime = 0;
		String path = "";
		long fileSize = 0;
		int orientation = 0;
		String videoDuration = "";
		long addTime = 0;
		String displayName = "";
		try {
			mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			
			String msg = "get Photo or Video path " + path;
			AppGlobals.writeLog(msg);
			if (!isVideo) {
				takenTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			} else {
				displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
				// DATE_ADDED is read as a string and parsed base 10; a non-numeric value throws
				// into the catch below.
				addTime = Long.valueOf(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)), 10);
				videoDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
			}
		} catch (Exception e) {
			e.printStackTrace();

			AppGlobals.logException(e, "getPhotoFromCursor err.");
		}
		{
		String msg = " id: " + mediaId + " path: " + path;
		}

		File f;
		try {
			f = new File(path);
			fileSize = f.length();
		} catch (Exception e) {
			e.printStackTrace();
			AppGlobals.logException(e, path);
			
			return 0;
		}
		String itemTitle = f.getName();
		String absolutePath = f.getAbsolutePath();
		final long modifiedDate = f.lastModified();
		// Videos, and images without a date taken, use the file's last-modified time in
		// milliseconds, the same unit as DATE_TAKEN.
		if (takenTime <= 0) {
			takenTime = modifiedDate;
		}
		
		// Count mode sends metadata without a thumbnail as SDM_GET_COUNT, with last parameter 1,
		// and returns before the pending check, so every row is counted.
		if (countOnly) {
			photoCount++;
			SDMPhoto.Builder builder = MessageFactory.buildPhotoBuilder(isCamera, isVideo,
					itemTitle, 
					absolutePath,
					modifiedDate, 0,
					0, null, 0, fileSize, null, mediaId, takenTime, orientation);
			SDMPhoto photo = builder.build();
			if (isVideo) {
				photo = MessageFactory.withDcimVideo(builder, 
						displayName, addTime, videoDuration);
			}
			SDMHeader header = MessageFactory.buildHeader(MsgFlag.Res,
					isCamera ? SDMHeader.MsgType.SD_TYPE_PHOTO : SDMHeader.MsgType.SD_TYPE_PICTURE, 
							SDMHeader.OptType.SDM_GET_COUNT, SDMHeader.ErrType.SUCCESS,
							0, photo.getSerializedSize(), 0, 0, 1);
			if (session != null
					&& session.sendMessage(header, photo.toByteArray()) == -1) {
				return -1;
			}
			return 0;
		}

		// Transfer mode skips items the peer did not ask for.
		if (!isPendingPhoto(itemTitle, fileSize)) {
			String msg = "no need trans, return. " + path;
			AppGlobals.writeLog(msg);
			return 0;
		}
		// Stores the built message in the field read by createStartMessage and createEndMessage,
		// then streams the file; only a failed send returns -1.
		photo = MessageFactory.buildPhotoWithTakenDate(isCamera, isVideo, itemTitle, 
				absolutePath,
				null, 0,
				fileSize, takenTime, orientation);
		if (sendFileByPath(msgHeader, absolutePath) < 0) {
			return -1;
		}
		return 0;
	}
	

	/**
	 * Parses a manifest of photo elements, each holding path and md5 children, into a path-to-md5
	 * map. A duplicate path keeps the last md5.
	 */
	public Map<String, String> parseManifest(String path) {
		Map<String, String> paths = new HashMap();
		LocalBackupService.FileRecord fileRecord = new LocalBackupService.FileRecord();
		Reader reader = null;
		try {
			reader = new FileReader(new File(path));
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xrp = factory.newPullParser();
			xrp.setInput(reader);
			int event = xrp.getEventType();
			// Stack of open element names, so text is assigned to the innermost element;
			// whitespace-only text is ignored.
			Stack<String> tags = new Stack();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					AppLogger.getInstance().d(TAG, " Start document");
					break;

				case XmlPullParser.START_TAG:
					String tag = xrp.getName();
					AppLogger.getInstance().d(TAG, "startTag " + tag);
					tags.push(tag);
					if (tag.equals("photo")) {
						// One FileRecord is reused, so it is reset at each photo start to keep
						// values from leaking between records.
						fileRecord.clear();
					}
					break;

				case XmlPullParser.END_TAG:
					tag = xrp.getName();
					AppLogger.getInstance().d(TAG, "endTag " + tag);
					if (tag.equals("photo")) {
						// A photo without a path ends parsing through the assertion error caught
						// below. Records completed before it are still returned.
						Assert.assertNotNull(fileRecord.path);
						paths.put(fileRecord.path, fileRecord.md5);
					}
					tags.pop();
					break;

				case XmlPullParser.TEXT:
					tag = tags.peek();
					String text = xrp.getText().trim();
					AppLogger.getInstance().d(TAG, "text: " + text);
					if (text.length() > 0) {
						if (tag.equals("path")) {
							fileRecord.path = text;
						} else if (tag.equals("md5")) {
							fileRecord.md5 = text;
						}
					}
					break;
				}
				event = xrp.next();
			}
			reader.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AppGlobals.logException(e, null);
		} catch (IOException e) {
			e.printStackTrace();
			AppGlobals.logException(e, null);
		} catch (AssertionFailedError e) {
			e.printStackTrace();
			AppGlobals.writeLog(path + ": " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return paths;
	}
	
	public String[] listPhotoPaths(boolean isCamera) {
		return queryPhotoPaths(isCamera);
	}

	/**
	 * Lists image paths larger than 1 KB with a supported extension, split by whether the path
	 * starts with any configured camera prefix. Returns an empty array when external storage is
	 * not mounted.
	 */
	public String[] queryPhotoPaths(boolean isCamera) {
		Vector<String> paths = new Vector<String>();
		if (!AppGlobals.isExternalMounted()) {
			return (paths).toArray(new String[paths.size()]);
		}
		ContentResolver resolver = ResolverSession.resolver;
		Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(externalUri, projection, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				File f = new File(path);
				long fileSize = f.length();
				// Files that no longer exist have length 0, so they are skipped by this size check
				// too.
				if (fileSize <= 1024) {
					continue;
				}
				// The suffix after the last '.' is upper-cased with the English locale, so "x.jpg"
				// gives "JPG" and matches; a path with no '.' yields the whole path and is
				// skipped.
				String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase(Locale.ENGLISH);
				if (!SUPPORTED_EXTENSIONS.contains(extension)) {
					continue;
				}
				// The camera prefixes are fetched for each row, and a path counts as camera if it
				// starts with any of them.
				List<String> cameraPaths = AppGlobals.getCameraPaths();
				List<Boolean> matches = new ArrayList();
				for (String p : cameraPaths) {
					matches.add(path.startsWith(p));
				}
				boolean isCameraPath = matches.contains(Boolean.TRUE);
				if (isCamera && !isCameraPath) {
					continue;
				} else if (!isCamera && isCameraPath){
					continue;
				}
				paths.add(path);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return (paths).toArray(new String[paths.size()]);
	}

}
