/*
 * Drives FragmentMusic and FragmentPicture inside ActivityOption over rows inserted into
 * Robolectric's MediaStore. Tracks are rows whose path lies under the app's files folder, with or
 * without a file on disk, and all of them point at the one album row that setUp inserts. Images
 * are rows that hold only a path. show starts the activity for a fragment and waits for its
 * background load. The tests then read rows, tick checkboxes and press the delete bar's buttons,
 * checking both the adapter and the provider afterward.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostProvider;

import java.io.File;

/** FragmentMusic and FragmentPicture over MediaStore rows, hosted as the app hosts its screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaFragmentsTest {

    private static final Uri TRACKS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private ContentResolver resolver;
    private File dir;

    @Before
    public void setUp() {
        HostProvider.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        ContentValues album = new ContentValues();
        // Album 7 is the album that every track added by addTrack refers to through album_id.
        album.put("_id", 7);
        album.put("album_art", "/sdcard/art/7.jpg");
        resolver.insert(Uri.parse("content://media/external/audio/albums"), album);
    }

    private void addTrack(String name, boolean onDisk) throws Exception {
        File file = new File(dir, "Music/" + name);
        file.getParentFile().mkdirs();
        // With onDisk false only the row is inserted, giving a track whose file does not exist.
        if (onDisk) file.createNewFile();
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("_data", file.getPath());
        row.put("title", name);
        // The artist is derived from the name, so one.mp3 gets Artist of one.mp3 and each row's
        // second line is predictable.
        row.put("artist", "Artist of " + name);
        row.put("album_id", 7);
        resolver.insert(TRACKS, row);
    }

    /**
     * Counts rows in the provider directly, independent of what the fragment's adapter holds.
     */
    private int rows(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void addImage(String path) {
        ContentValues row = new ContentValues();
        row.put("_data", path);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Starts ActivityOption with the fragmentType extra naming the fragment, then polls: each
     * round sleeps 20 ms and idles the main looper to deliver the load's result, stopping once the
     * list has the wanted number of children or after 1000 rounds, about 20 seconds. The exact
     * count is asserted afterward, so extra rows fail too.
     */
    private ListView show(String fragmentType, int listId, int rows) throws Exception {
        ActivityOption activity = Robolectric.buildActivity(ActivityOption.class,
                new Intent().putExtra("fragmentType", fragmentType)).setup().get();
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < 1000 && list.getChildCount() < rows; i++) {
            Thread.sleep(20); // the list loads on an AsyncTask
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getChildCount());
        return list;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Music rows reuse the picture row's checkbox and text ids, so one helper serves both
     * fragments.
     */
    private static void tick(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.picture_checkbox).performClick();
    }

    @Test
    public void musicListsTracksAndDeletesTheSelectedOnes() throws Exception {
        addTrack("one.mp3", true);
        addTrack("two.mp3", true);
        addTrack("three.mp3", true);
        ListView list = show("FragmentMusic", R.id.music_ExpandableListView, 3);
        // Rows keep insertion order here, so row 1 is two.mp3, and its artist shows in the view
        // that the picture list uses for its count.
        assertEquals("two.mp3", text(list, 1, R.id.textview_title_picture));
        assertEquals("Artist of two.mp3", text(list, 1, R.id.textview_count_picture));

        // Ticking rows 0 and 2 selects one.mp3 and three.mp3 for deletion.
        tick(list, 0);
        tick(list, 2);
        list.getRootView().findViewById(R.id.button_delete_confirm).performClick();

        // Confirming removes the ticked tracks from the adapter, the provider and the disk,
        // leaving only two.mp3.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, rows(TRACKS));
        assertFalse(new File(dir, "Music/one.mp3").exists());
        assertTrue(new File(dir, "Music/two.mp3").exists());
        assertFalse(new File(dir, "Music/three.mp3").exists());
    }

    @Test
    public void deleteBarShowsWhileATrackIsTickedAndKeepsTracksWhoseFileIsGone() throws Exception {
        addTrack("gone.mp3", false);
        addTrack("here.mp3", true);
        ListView list = show("FragmentMusic", R.id.music_ExpandableListView, 2);
        View bar = list.getRootView().findViewById(R.id.delete_music);
        // Ticking the first row shows the delete bar; unticking it, or ticking it again and
        // cancelling, hides the bar.
        tick(list, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tick(list, 0);
        assertEquals(View.GONE, bar.getVisibility());
        tick(list, 0);
        list.getRootView().findViewById(R.id.button_delete_cancel).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        // Row 0 is gone.mp3, whose file was never created; confirming leaves both tracks in the
        // adapter and in the provider.
        tick(list, 0);
        list.getRootView().findViewById(R.id.button_delete_confirm).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, rows(TRACKS));
    }

    @Test
    public void pictureListsImageFoldersWithTheirCounts() throws Exception {
        // Images are grouped by their parent folder: two files in Camera and one in Screens give
        // two rows.
        addImage("/sdcard/DCIM/Camera/a.jpg");
        addImage("/sdcard/Pictures/Screens/b.png");
        addImage("/sdcard/DCIM/Camera/c.jpg");
        ListView list = show("FragmentPicture", R.id.list_tools, 2);
        // A folder's title is its last path segment and its count is the number of images it
        // holds, shown as text; Camera is listed first.
        assertEquals("Camera", text(list, 0, R.id.textview_title_picture));
        assertEquals("2", text(list, 0, R.id.textview_count_picture));
        assertEquals("Screens", text(list, 1, R.id.textview_title_picture));
        assertEquals("1", text(list, 1, R.id.textview_count_picture));
    }
}
