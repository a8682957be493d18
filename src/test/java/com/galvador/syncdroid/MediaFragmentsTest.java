package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FragmentMusic and FragmentPicture over MediaStore rows, hosted as the app hosts its screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentsTest {

    /** MediaStore's tables as rows in memory: audio/media, audio/albums, images/media. */
    public static class MediaRows extends ContentProvider {
        static final String[] AUDIO = {"_id", "_display_name", "_data", "title", "album", "artist", "album_id"};
        final Map<String, List<Object[]>> tables = new HashMap<String, List<Object[]>>();

        List<Object[]> table(Uri uri) {
            List<String> s = uri.getPathSegments();
            String key = s.get(1) + "/" + s.get(2);
            if (!tables.containsKey(key)) tables.put(key, new ArrayList<Object[]>());
            return tables.get(key);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> s = uri.getPathSegments();
            String[] columns = s.get(2).equals("albums") ? new String[] {"album_art"}
                    : s.get(1).equals("audio") ? AUDIO : new String[] {"_id", "_data"};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : table(uri)) cursor.addRow(row);
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = table(uri).size();
            for (int i = before - 1; i >= 0; i--) {
                if (selection.equals("_id=?") && table(uri).get(i)[0].equals(args[0])) table(uri).remove(i);
            }
            return before - table(uri).size();
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MediaRows media;
    private File dir;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    private void addTrack(String id, String name, boolean onDisk) throws Exception {
        File file = new File(dir, "Music/" + name);
        file.getParentFile().mkdirs();
        if (onDisk) file.createNewFile();
        media.table(Uri.parse("content://media/external/audio/media")).add(
                new Object[] {id, name, file.getPath(), name, "Album", "Artist " + id, "7"});
    }

    private ListView show(String fragmentType, int listId, int rows) throws Exception {
        ActivityOption activity = Robolectric.buildActivity(ActivityOption.class,
                new Intent().putExtra("fragmentType", fragmentType)).setup().get();
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < 200 && list.getChildCount() < rows; i++) {
            Thread.sleep(20); // the list loads on an AsyncTask
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void tick(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.picture_checkbox).performClick();
    }

    @Test
    public void musicListsTracksAndDeletesTheSelectedOnes() throws Exception {
        addTrack("1", "one.mp3", true);
        addTrack("2", "two.mp3", true);
        addTrack("3", "three.mp3", true);
        ListView list = show("FragmentMusic", R.id.music_ExpandableListView, 3);
        assertEquals("two.mp3", text(list, 1, R.id.textview_title_picture));
        assertEquals("Artist 2", text(list, 1, R.id.textview_count_picture));

        tick(list, 0);
        tick(list, 2);
        list.getRootView().findViewById(R.id.button_delete_confirm).performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, media.table(Uri.parse("content://media/external/audio/media")).size());
        assertFalse(new File(dir, "Music/one.mp3").exists());
        assertTrue(new File(dir, "Music/two.mp3").exists());
        assertFalse(new File(dir, "Music/three.mp3").exists());
    }

    @Test
    public void deleteBarShowsWhileATrackIsTickedAndKeepsTracksWhoseFileIsGone() throws Exception {
        addTrack("1", "gone.mp3", false);
        addTrack("2", "here.mp3", true);
        ListView list = show("FragmentMusic", R.id.music_ExpandableListView, 2);
        View bar = list.getRootView().findViewById(R.id.delete_music);
        tick(list, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tick(list, 0);
        assertEquals(View.GONE, bar.getVisibility());

        tick(list, 0);
        list.getRootView().findViewById(R.id.button_delete_confirm).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, media.table(Uri.parse("content://media/external/audio/media")).size());
    }

    @Test
    public void pictureListsImageFoldersWithTheirCounts() throws Exception {
        List<Object[]> images = media.table(Uri.parse("content://media/external/images/media"));
        images.add(new Object[] {"1", "/sdcard/DCIM/Camera/a.jpg"});
        images.add(new Object[] {"2", "/sdcard/Pictures/Screens/b.png"});
        images.add(new Object[] {"3", "/sdcard/DCIM/Camera/c.jpg"});
        ListView list = show("FragmentPicture", R.id.list_tools, 2);
        assertEquals("Camera", text(list, 0, R.id.textview_title_picture));
        assertEquals("2", text(list, 0, R.id.textview_count_picture));
        assertEquals("Screens", text(list, 1, R.id.textview_title_picture));
        assertEquals("1", text(list, 1, R.id.textview_count_picture));
    }
}
