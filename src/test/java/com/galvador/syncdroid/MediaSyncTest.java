/*
 * Drives the phone side of the sync protocol through SyncClient for photos, other pictures, audio,
 * video and the device database file, checking the protocol replies, the bytes on disk and the
 * MediaStore rows. Each media test keeps one order: add sends a start message, one data chunk and
 * an end request, then calls sync so the rename and media scan finish; count, list and getOne then
 * read the file back; a delete or folder delete removes it. The helpers assert the exact reply
 * shapes they rely on, so a changed reply count fails inside the helper rather than later. BYTES
 * and DATA are the one payload the tests write, so every content check compares against them.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import SyncDroid.SDProtocol.SDMAudio;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMPhoto;
import SyncDroid.SDProtocol.SDMVideo;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvador.syncdroid.database.DatabasePaths;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {
    /**
     * Payload of every added file; its length also fills the file-size and data-length fields, so
     * the start message announces exactly what the single chunk delivers.
     */
    private static final byte[] BYTES = "a few bytes of media".getBytes();
    /**
     * The same bytes as a protobuf ByteString, used to send chunks and to compare the data fields
     * of listed messages, which ByteString compares by content.
     */
    private static final ByteString DATA = ByteString.copyFrom(BYTES);

    /** Sends a file as the PC does (start, one chunk, end) and returns where it landed. */
    static String add(SyncClient c, MsgType type, Message start, Message chunk) throws Exception {
        // Start, chunk and end carry 0, 1 and 2 as the first number; only the end goes through
        // request, so only its reply is read and checked.
        c.send(type, OptType.SDM_ADD, 0, 0, 0, start);
        c.send(type, OptType.SDM_ADD, 1, 0, 0, chunk);
        SyncClient.Msg end = c.request(type, OptType.SDM_ADD, 2, 0, 0, null);
        assertEquals(ErrType.SUCCESS, end.header.getNError());
        c.sync(); // the file is renamed and the media scanner has run
        // The end reply's body holds the final device path of the stored file, which every later
        // step in the tests uses to address it.
        String path = SDMItemUniqueInfo.parseFrom(end.body).getUniqueInfo();
        // Reading back the whole file shows the single chunk was written in full at that path.
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
        return path;
    }

    /** Lists with data: the one file's start message, its chunk, its end, the closing header. */
    static List<SyncClient.Msg> list(SyncClient c, MsgType type) throws Exception {
        // A GET with no body asks for every stored item of the type; transfer gathers the reply
        // sequence that follows.
        c.send(type, OptType.SDM_GET, 0, 0, 0, null);
        List<SyncClient.Msg> list = c.transfer();
        // Four replies mean exactly one stored item, so this helper only works while a test holds
        // one file of the type.
        assertEquals(4, list.size());
        assertEquals(ErrType.ALL_SUCCESS, list.get(3).header.getNError());
        return list;
    }

    /**
     * Fetches one file by device path with SDM_GET_ONE and returns its bytes; the reply has the
     * same four-message shape as a list, and index 1 is the chunk, read as an SDMGeneralFile
     * whatever the media type.
     */
    static byte[] getOne(SyncClient c, MsgType type, String path) throws Exception {
        c.send(type, OptType.SDM_GET_ONE, 0, 0, 0, SDMGeneralFile.newBuilder().setFilePathName(path).build());
        List<SyncClient.Msg> file = c.transfer();
        assertEquals(4, file.size());
        return SDMGeneralFile.parseFrom(file.get(1).body).getBtData().toByteArray();
    }

    /**
     * Counts rows in the given MediaStore table whose _data column equals the path; 1 after add
     * shows the scan reached the database, 0 after delete shows the row went with the file. The
     * cursor is closed before returning the count.
     */
    static int rows(SyncClient c, Uri table, String path) {
        Cursor cursor = c.app.getContentResolver().query(table, null, "_data = ?", new String[]{path}, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void cameraPhotoIsAddedCountedListedFetchedAndDeleted() throws Exception {
        MsgType type = MsgType.SD_TYPE_PHOTO;
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (SyncClient c = new SyncClient()) {
            String path = add(c, type, SDMPhoto.newBuilder().setTitle("a.jpg").setPath("/pc/a.jpg")
                    .setFileSize(BYTES.length).setBCamera(true).build(),
                    SDMPhoto.newBuilder().setData(DATA).setDataLen(BYTES.length).build());
            assertEquals(AppGlobals.getCameraPath() + "/a.jpg", path);
            assertEquals(1, rows(c, images, path));
            // The count reply carries the item total in its second parameter.
            assertEquals(1, c.count(type).getNParam2());

            List<SyncClient.Msg> list = list(c, type);
            // The listed start message reports the device path, not the PC path sent at add.
            assertEquals(path, SDMPhoto.parseFrom(list.get(0).body).getPath());
            assertEquals(DATA, SDMPhoto.parseFrom(list.get(1).body).getData());
            assertArrayEquals(BYTES, getOne(c, type, path));

            // Delete names the photo by its device path in the path field.
            c.request(type, OptType.SDM_DELETE, 0, 0, 0, SDMPhoto.newBuilder().setPath(path).build());
            assertFalse(new File(path).exists());
            assertEquals(0, rows(c, images, path));

            // a file that is not there: only the closing header comes
            c.send(type, OptType.SDM_GET_ONE, 0, 0, 0, SDMGeneralFile.newBuilder().setFilePathName(path).build());
            assertEquals(1, c.transfer().size());
            // a folder is there but cannot be read as a file
            c.send(type, OptType.SDM_GET_ONE, 0, 0, 0, SDMGeneralFile.newBuilder().setFilePathName(new File(path).getParent()).build());
            assertEquals(ErrType.UNKNOWN_ERROR, c.transfer().get(0).header.getNError());
        }
    }

    @Test
    public void otherPicturesFolderIsDeletedWithItsMediaRows() throws Exception {
        MsgType type = MsgType.SD_TYPE_OTHER_FILE;
        try (SyncClient c = new SyncClient()) {
            String path = add(c, type, SDMPhoto.newBuilder().setTitle("b.jpg").setPath("/pc/b.jpg")
                    .setFileSize(BYTES.length).build(),
                    SDMPhoto.newBuilder().setData(DATA).setDataLen(BYTES.length).build());
            // The folder comes from the returned path rather than a fixed location, so the test
            // follows wherever the service put the file.
            File folder = new File(path).getParentFile();
            SyncClient.Msg res = c.request(type, OptType.SDM_DELETE_FOLDER, 0, 0, 0,
                    SDMGeneralFile.newBuilder().setFilePathName(folder.getPath()).build());
            assertEquals(ErrType.ALL_SUCCESS, res.header.getNError());
            assertFalse(folder.exists());
            assertEquals(0, rows(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path));
        }
    }

    @Test
    public void audioIsAddedCountedListedFetchedAndDeleted() throws Exception {
        MsgType type = MsgType.SD_TYPE_AUDIO;
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (SyncClient c = new SyncClient()) {
            String path = add(c, type, SDMAudio.newBuilder().setTitle("song.mp3").setPathName("/pc/song.mp3")
                    .setFileSize(BYTES.length).build(), SDMAudio.newBuilder().setData(DATA).setDataLen(BYTES.length).build());
            assertEquals(AppGlobals.getAudioPath() + "/song.mp3", path);
            assertEquals(1, rows(c, audio, path));
            assertEquals(1, c.count(type).getNParam2());

            List<SyncClient.Msg> list = list(c, type);
            assertEquals(path, SDMAudio.parseFrom(list.get(0).body).getPathName());
            assertEquals(DATA, SDMAudio.parseFrom(list.get(1).body).getData());
            assertArrayEquals(BYTES, getOne(c, type, path));

            c.request(type, OptType.SDM_DELETE, 0, 0, 0, SDMAudio.newBuilder().setPathName(path).build());
            assertFalse(new File(path).exists());
            assertEquals(0, rows(c, audio, path));
        }
    }

    @Test
    public void videoIsAddedCountedListedFetchedAndDeleted() throws Exception {
        MsgType type = MsgType.SD_TYPE_VIDEO;
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (SyncClient c = new SyncClient()) {
            String path = add(c, type, SDMVideo.newBuilder().setVideoTitle("clip.mp4").setVideoPath("/pc/clip.mp4")
                    .setVideoFileSize(BYTES.length).build(),
                    SDMVideo.newBuilder().setVideoData(DATA).setVideoDataLen(BYTES.length).build());
            assertEquals(AppGlobals.getVideoPath() + "/clip.mp4", path);
            assertEquals(1, rows(c, video, path));
            assertEquals(1, c.count(type).getNParam2());

            List<SyncClient.Msg> list = list(c, type);
            assertEquals(path, SDMVideo.parseFrom(list.get(0).body).getVideoPath());
            assertEquals(DATA, SDMVideo.parseFrom(list.get(1).body).getVideoData());
            assertArrayEquals(BYTES, getOne(c, type, path));

            c.request(type, OptType.SDM_DELETE, 0, 0, 0, SDMVideo.newBuilder().setVideoPath(path).build());
            assertFalse(new File(path).exists());
            assertEquals(0, rows(c, video, path));
        }
    }

    @Test
    public void databaseFileIsNamedThenFetchedAndAMissingOneRefused() throws Exception {
        File db = new File(new DatabasePaths().getDeviceInfoDbPath());
        // The parent folder may not exist in a fresh sandbox, so it is created before the database
        // file is written.
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), BYTES);
        try (SyncClient c = new SyncClient()) {
            SyncClient.Msg r = c.request(MsgType.SD_TYPE_VIDEO, OptType.SDM_COPY_DB_FILE, 15, 0, 0, null);
            assertEquals(ErrType.ALL_SUCCESS, r.header.getNError());
            // The reply body is an SDMGeneralFile naming the database path on the device.
            String path = SDMGeneralFile.parseFrom(r.body).getFilePathName();
            assertArrayEquals(BYTES, getOne(c, MsgType.SD_TYPE_VIDEO, path));

            db.delete();
            r = c.request(MsgType.SD_TYPE_VIDEO, OptType.SDM_COPY_DB_FILE, 15, 0, 0, null);
            assertEquals(ErrType.UNKNOWN_ERROR, r.header.getNError());
        }
    }
}
