/*
 * Checks DropboxManager's failure paths: calls on an unlinked manager, uploads and downloads
 * stopped by their listeners, and a download of a file that was never stored. setUp points the
 * dropbox.stub.root and dropbox.stub.quota properties at a fresh temporary folder named account
 * and a quota of 1000000. tearDown unlinks and clears both properties so nothing carries into the
 * next test. Local files are written into a separate temporary folder.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DropboxManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File local;

    @Before
    public void setUp() throws Exception {
        System.setProperty("dropbox.stub.root", tmp.newFolder("account").getPath());
        System.setProperty("dropbox.stub.quota", "1000000");
        local = tmp.newFolder("local");
    }

    @After
    public void tearDown() {
        new DropboxManager().unlink();
        System.clearProperty("dropbox.stub.root");
        System.clearProperty("dropbox.stub.quota");
    }

    /**
     * Writes the text as UTF-8 into the local folder and returns the file's path for uploading.
     */
    private String write(String name, String text) throws Exception {
        File f = new File(local, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /**
     * Records each progress value that the download reports and answers with go; answering false
     * is expected to stop the download.
     */
    private static DownloadProgressListener downloads(final boolean go, final List<Long> seen) {
        return new DownloadProgressListener() {
            @Override
            public boolean onDownloadProgress(long progress, long total) {
                seen.add(progress);
                return go;
            }
        };
    }

    /**
     * Builds and starts an activity so that startAuthentication has a screen, then completeAuth
     * finishes linking.
     */
    private DropboxManager linked() {
        DropboxManager dropbox = new DropboxManager();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        dropbox.startAuthentication(screen);
        dropbox.completeAuth();
        return dropbox;
    }

    @Test
    public void listenersCancelTransfersAndUnlinkedCallsFail() throws Exception {
        // Appends ten characters at a time until the length reaches 20000, so the file is exactly
        // 20000 bytes.
        StringBuilder big = new StringBuilder();
        while (big.length() < 20000)
            big.append("0123456789");
        String src = write("big.xml", big.toString());

        DropboxManager unlinked = new DropboxManager();
        // Without linking, both upload and package download return false.
        assertFalse(unlinked.uploadFile(src, "/Dropbox/b1/backupinfo.xml", null));
        assertFalse(unlinked.downloadPackages(new BooleanHolder(false), null));

        DropboxManager dropbox = linked();
        // A progress listener that answers false stops the upload, so it reports false and no
        // remote file is made, which the download that follows confirms by failing.
        assertFalse(dropbox.uploadFile(src, "/Dropbox/b1/backupinfo.xml", new ProgressListener() {
            @Override
            public boolean onProgress(long x, long y) {
                return false;
            }
        }));
        String dst = new File(local, "partial.xml").getPath();
        assertFalse(dropbox.downloadWithListener("/Dropbox/b1/backupinfo.xml", dst, null));

        assertTrue(dropbox.uploadFile(src, "/Dropbox/b1/backupinfo.xml", null));
        // On the linked manager, downloadPackages still returns false when given a holder set to
        // true.
        assertFalse(dropbox.downloadPackages(new BooleanHolder(true), null));
        List<Long> progress = new ArrayList<Long>();
        // The listener refuses at its first report, so exactly one progress value is recorded and
        // no partial file is left at dst.
        assertFalse(dropbox.downloadWithListener("/Dropbox/b1/backupinfo.xml", dst, downloads(false, progress)));
        assertEquals(1, progress.size());
        assertFalse(new File(dst).exists());
    }
}
