package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvador.syncdroid.backuppath.DropboxCachePath;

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
        new DropboxManager().unlink2();
        System.clearProperty("dropbox.stub.root");
        System.clearProperty("dropbox.stub.quota");
    }

    private String write(String name, String text) throws Exception {
        File f = new File(local, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static DownloadProgressListener downloads(final boolean go, final List<Long> seen) {
        return new DownloadProgressListener() {
            @Override
            public boolean onDownloadProgress(long progress, long total) {
                seen.add(progress);
                return go;
            }
        };
    }

    private DropboxManager linked() {
        DropboxManager dropbox = new DropboxManager();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        dropbox.startAuthentication2(screen);
        dropbox.completeAuth();
        return dropbox;
    }

    @Test
    public void linksBacksUpListsRestoresDeletesAndUnlinks() throws Exception {
        DropboxManager dropbox = new DropboxManager();
        assertFalse(dropbox.isLinked2());
        final int[] authenticated = {0};
        dropbox.setAuthListener(new DropboxManager.AuthCallback() {
            @Override
            public void onAuthenticated() {
                authenticated[0]++;
            }
        });
        dropbox.startAuthentication2(Robolectric.buildActivity(Activity.class).setup().get());
        dropbox.completeAuth();
        assertTrue(dropbox.isLinked2());
        assertEquals(1, authenticated[0]);
        // the stored tokens make the next screen's manager start linked
        assertTrue(new DropboxManager().isLinked2());

        String info = "<backup name=\"b1\"/>";
        String sms = "<sms count=\"2\"/>";
        assertTrue(dropbox.uploadFile(write("info.xml", info), "/Dropbox/b1/backupinfo.xml", null));
        assertTrue(dropbox.uploadFile(write("sms.xml", sms), "/Dropbox/b1/Sms/backupinfo.xml", null));
        // a folder without its info file is no backup
        assertTrue(dropbox.uploadFile(write("part.xml", sms), "/Dropbox/b2/Sms/backupinfo.xml", null));

        final List<String> found = new ArrayList<String>();
        assertTrue(dropbox.downloadPackages(new BooleanHolder(false), new DropboxManager.DropboxFileListener() {
            @Override
            public void onPackageDownloaded(String jsonPath) {
                found.add(jsonPath);
            }
        }));
        DropboxCachePath cache = new DropboxCachePath();
        assertEquals(1, found.size());
        assertEquals(cache.getInfoPath("b1"), found.get(0));
        assertEquals(info, read(found.get(0)));
        assertEquals(sms, read(cache.getSmsInfoPath("b1")));
        assertFalse(new File(cache.getPackagePath("b2")).exists());

        String restored = new File(local, "restored.xml").getPath();
        List<Long> progress = new ArrayList<Long>();
        assertTrue(dropbox.downloadWithListener("/Dropbox/b1/Sms/backupinfo.xml", restored, downloads(true, progress)));
        assertEquals(sms, read(restored));
        assertEquals(Long.valueOf(sms.length()), progress.get(progress.size() - 1));

        assertTrue(dropbox.getDisplayName().length() > 0);
        assertEquals(1000000 - info.length() - 2 * sms.length(), dropbox.getFreeQuota());

        dropbox.delete2("/Dropbox/b1");
        String gone = new File(local, "gone.xml").getPath();
        assertFalse(dropbox.downloadWithListener("/Dropbox/b1/Sms/backupinfo.xml", gone, null));
        assertFalse(new File(gone).exists());

        dropbox.unlink2();
        assertFalse(dropbox.isLinked2());
        assertFalse(new DropboxManager().isLinked2());
        assertEquals("", dropbox.getDisplayName());
        assertEquals(0, dropbox.getFreeQuota());
    }

    @Test
    public void listenersCancelTransfersAndUnlinkedCallsFail() throws Exception {
        StringBuilder big = new StringBuilder();
        while (big.length() < 20000)
            big.append("0123456789");
        String src = write("big.xml", big.toString());

        DropboxManager unlinked = new DropboxManager();
        assertFalse(unlinked.uploadFile(src, "/Dropbox/b1/backupinfo.xml", null));
        assertFalse(unlinked.downloadPackages(new BooleanHolder(false), null));

        DropboxManager dropbox = linked();
        assertFalse(dropbox.uploadFile(src, "/Dropbox/b1/backupinfo.xml", new ProgressListener() {
            @Override
            public boolean onProgress(long x, long y) {
                return false;
            }
        }));
        String dst = new File(local, "partial.xml").getPath();
        assertFalse(dropbox.downloadWithListener("/Dropbox/b1/backupinfo.xml", dst, null));

        assertTrue(dropbox.uploadFile(src, "/Dropbox/b1/backupinfo.xml", null));
        assertFalse(dropbox.downloadPackages(new BooleanHolder(true), null));
        List<Long> progress = new ArrayList<Long>();
        assertFalse(dropbox.downloadWithListener("/Dropbox/b1/backupinfo.xml", dst, downloads(false, progress)));
        assertEquals(1, progress.size());
        assertFalse(new File(dst).exists());
    }
}
