/*
 * Runs UpdateManager against an HttpServer on loopback that serves a version file and an apk, and
 * records the codes it posts to a main-looper handler. Each download test checks the version
 * first, then calls downloadApk on the same manager: an archive whose signature matches the
 * installed package's leads to an ACTION_VIEW installer intent on the activity, a different one to
 * code 4 and a deleted file. A last test has AppGlobals.execCommand run a shell command with a
 * large output.
 */
package com.galvador.syncdroid.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvador.syncdroid.AppGlobals;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The update check and download against apk_version.xml served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private static final byte[] APK = "not really an apk".getBytes();
    private HttpServer server;
    private String base;
    private Activity activity;
    private final List<Integer> codes = new ArrayList<Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add(msg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free ephemeral port and backlog 0 the system default; base is built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/SyncDroid.apk", APK);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UpdateManager reads its context from this static field, so the installer intent is
        // recorded on this activity.
        UpdateManager.context = activity;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        });
    }

    private void serveVersion(int version) {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>" + version + "</version><url>"
                + base + "/SyncDroid.apk</url><description>fixes</description></info>").getBytes();
        serve("/apk_version.xml", xml);
        // Points the app's check at this server; the file's url sends the download back to the
        // same server.
        AppGlobals.apkVersionUrl = base + "/apk_version.xml";
    }

    private int awaitCode() throws InterruptedException {
        // Idles the main looper every 25 ms for up to 600 rounds, about 15 s, then takes the
        // oldest code, so a second call waits for the next one.
        for (int i = 0; i < 600 && codes.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no answer from UpdateManager", codes.isEmpty());
        return codes.remove(0);
    }

    private String apkPath() {
        StringBuffer dir = new StringBuffer();
        AppGlobals.buildBaseDir(dir, true);
        // The download's expected location: the base directory buildBaseDir fills in, with
        // SyncDroid.apk appended.
        return dir + "SyncDroid.apk";
    }

    private void signInstalledAndArchive(String archiveSignature) throws Exception {
        PackageManager pm = activity.getPackageManager();
        String name = activity.getPackageName();
        // The installed package gets one signature and the archive at apkPath the one the caller
        // gives; equal strings make them match.
        shadowOf(pm).getInternalMutablePackageInfo(name).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = name;
        archive.signatures = new Signature[] {new Signature(archiveSignature)};
        shadowOf(pm).setPackageArchiveInfo(apkPath(), archive);
    }

    @Test
    public void newerVersionAsksToUpdateAndDownloadsTheApkForTheInstaller() throws Exception {
        serveVersion(2); // the manifest's versionCode is 1
        UpdateManager manager = new UpdateManager(handler, 1);
        // Code 1 is the answer when the server has a newer version.
        assertEquals(1, awaitCode());

        signInstalledAndArchive("0a0b");
        manager.downloadApk();
        Intent install = null;
        // The download runs off the main thread; the loop polls the activity for a started intent
        // for up to about 15 s.
        for (int i = 0; i < 600 && install == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("installer not started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void sameVersionReportsNoneAndUnreachableUrlReportsFailure() throws Exception {
        serveVersion(1);
        new UpdateManager(handler, 1);
        assertEquals(0, awaitCode());

        int freePort;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // check's connection fails and code 2 follows.
        try (ServerSocket s = new ServerSocket(0)) { freePort = s.getLocalPort(); }
        AppGlobals.apkVersionUrl = "http://127.0.0.1:" + freePort + "/apk_version.xml";
        new UpdateManager(handler, 1);
        assertEquals(2, awaitCode());
    }

    @Test
    public void apkSignedByAnotherKeyIsDeletedAndReportsDownloadFailure() throws Exception {
        serveVersion(2);
        UpdateManager manager = new UpdateManager(handler, 1);
        assertEquals(1, awaitCode());

        signInstalledAndArchive("0c0d");
        manager.downloadApk();
        assertEquals(4, awaitCode());
        assertFalse(new File(apkPath()).exists());
    }

    /** The installer's chmod runs through AppGlobals.execCommand, which must read out a long output. */
    @Test
    public void aCommandWithMoreOutputThanAPipeHoldsEnds() throws Exception {
        final String[] out = new String[1];
        Thread command = new Thread() {
            @Override
            public void run() {
                // 300000 x's on stdout are far more than a pipe buffer holds, so a reader that
                // waited for the process to exit before draining would block it; "done" goes to
                // stderr.
                out[0] = AppGlobals.execCommand(new String[] {"sh", "-c", "head -c 300000 /dev/zero | tr '\\0' x; echo done >&2"});
            }
        };
        // A daemon thread cannot keep the test JVM alive if the call never returns; join gives up
        // after 20 s, out[0] stays null and the check sees -1.
        command.setDaemon(true);
        command.start();
        command.join(20000);
        // The expected length is 6 + 300000 = 300006 characters.
        assertEquals("done\nn".length() + 300000, out[0] == null ? -1 : out[0].length());
    }
}
