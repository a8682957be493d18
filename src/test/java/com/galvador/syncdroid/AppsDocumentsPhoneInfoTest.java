/*
 * Tests the SyncDroid protocol's app, document and phone-info message types through SyncClient.
 * Each test opens SyncClient with try-with-resources, so the session closes even when an assertion
 * fails. Device state is set through Robolectric shadows before the requests that read it: an
 * installed package with an icon, MediaStore rows, a sticky battery broadcast and the default SMS
 * package. Messages go out with send, and replies are read with request, receive or transfer.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import SyncDroid.SDProtocol.SDMApp;
import SyncDroid.SDProtocol.SDMGeneralFile;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMItemUniqueInfo;
import SyncDroid.SDProtocol.SDMPHONEINFO;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsDocumentsPhoneInfoTest {
    /**
     * The same bytes serve as the APK and as the document, so sent and received data can be
     * compared exactly.
     */
    private static final byte[] BYTES = "a few bytes of a file".getBytes();

    @Test
    public void appsAreSentWithTheirApkAndAnApkIsReceived() throws Exception {
        MsgType type = MsgType.SD_TYPE_APP;
        try (SyncClient c = new SyncClient()) {
            // Both source dirs of the package point at this file, so the app list can carry its
            // bytes as the APK data.
            File apk = new File(c.app.getCacheDir(), "notes.apk");
            Files.write(apk.toPath(), BYTES);
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.notes";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.publicSourceDir = apk.getPath();
            info.applicationInfo.sourceDir = apk.getPath();
            shadowOf(c.app.getPackageManager()).installPackage(info);
            // Gives the package an 8x8 icon bitmap, so the app list has an icon to send for it.
            shadowOf(c.app.getPackageManager()).setApplicationIcon(info.packageName,
                    new BitmapDrawable(c.app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

            // SDM_GET on the app type, after which transfer collects the reply. Four messages are
            // expected: the first names the package and the second carries the APK bytes.
            c.send(type, OptType.SDM_GET, 0, 0, 0, null);
            List<SyncClient.Msg> list = c.transfer();
            assertEquals(4, list.size());
            assertEquals(info.packageName, SDMApp.parseFrom(list.get(0).body).getAppPackageName());
            assertArrayEquals(BYTES, SDMApp.parseFrom(list.get(1).body).getAppData().toByteArray());

            // An upload is a run of SDM_ADD messages told apart by the third argument: 0 with the
            // label and size, 1 with a data chunk, 2 to end it. Only the end is awaited, and its
            // reply holds the saved path.
            c.send(type, OptType.SDM_ADD, 0, 1, 0, SDMApp.newBuilder().setAppLabel("Game").setAppFileSize(BYTES.length).build());
            c.send(type, OptType.SDM_ADD, 1, 1, 0, SDMApp.newBuilder().setAppData(ByteString.copyFrom(BYTES))
                    .setAppDataLen(BYTES.length).build());
            SyncClient.Msg end = c.request(type, OptType.SDM_ADD, 2, 1, 0, null);
            c.sync();
            String path = SDMItemUniqueInfo.parseFrom(end.body).getUniqueInfo();
            // The label becomes the file name under the app folder's App directory, with .apk
            // added: "Game" gives .../App/Game.apk.
            assertEquals(Environment.getExternalStorageDirectory() + "/" + AppGlobals.appFolderName + "/App/Game.apk", path);
            assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));

            // a label that would leave the app folder
            SyncClient.Msg refused = c.request(type, OptType.SDM_ADD, 0, 1, 0,
                    SDMApp.newBuilder().setAppLabel("../Game").build());
            // A label containing ../ is answered with UNKNOWN_ERROR.
            assertEquals(ErrType.UNKNOWN_ERROR, refused.header.getNError());

            // a body that is not an app message is refused, and the session goes on
            c.send(SyncDroid.SDProtocol.SDMHeader.MsgFlag.Req, type, OptType.SDM_ADD, ErrType.SUCCESS, 0, 1, 0, new byte[] {(byte) 0xFF});
            // The long form of send above sets the flag and error itself and sends a raw one-byte
            // body; receive then reads the single error reply.
            assertEquals(ErrType.UNKNOWN_ERROR, c.receive().header.getNError());

            // an upload broken off before its end: the next one's chunk does not go into its file
            c.send(type, OptType.SDM_ADD, 0, 1, 0, SDMApp.newBuilder().setAppLabel("Old").build());
            c.send(type, OptType.SDM_ADD, 1, 1, 0, SDMApp.newBuilder().setAppData(ByteString.copyFrom(BYTES))
                    .setAppDataLen(BYTES.length).build());
            c.send(type, OptType.SDM_ADD, 0, 1, 0, SDMApp.newBuilder().setAppLabel("Game").build());
            c.send(type, OptType.SDM_ADD, 1, 1, 0, SDMApp.newBuilder().setAppData(ByteString.copyFrom(BYTES))
                    .setAppDataLen(BYTES.length).build());
            // Ending "Game" still succeeds even though "Old" was never ended.
            assertEquals(ErrType.SUCCESS, c.request(type, OptType.SDM_ADD, 2, 1, 0, null).header.getNError());
            // Old's .tmp holds exactly one chunk's length, so Game's chunk did not go into it.
            // path.replace turns .../Game.apk into .../Old.apk before ".tmp" is added.
            assertEquals(BYTES.length, new File(path.replace("Game", "Old") + ".tmp").length());

            // an app named with a slash has no folder to go in: the upload ends with an error
            c.send(type, OptType.SDM_ADD, 0, 1, 0, SDMApp.newBuilder().setAppLabel("AC/DC").build());
            // The start is followed directly by the end, with no data step, and the end carries
            // the error.
            assertEquals(ErrType.UNKNOWN_ERROR, c.request(type, OptType.SDM_ADD, 2, 1, 0, null).header.getNError());
        }
    }

    @Test
    public void documentsAreCountedAndListed() throws Exception {
        MsgType type = MsgType.SD_TYPE_DOCUMENT;
        try (SyncClient c = new SyncClient()) {
            // The same file goes into MediaStore twice, once as PDF and once as JPEG; the count
            // reply's nParam2 must be 1, so only the PDF row is counted.
            File doc = new File(Environment.getExternalStorageDirectory(), "report.pdf");
            Files.write(doc.toPath(), BYTES);
            for (String mime : new String[]{"application/pdf", "image/jpeg"}) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DATA, doc.getPath());
                v.put(MediaStore.MediaColumns.SIZE, BYTES.length);
                v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                c.app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
            }
            assertEquals(1, c.count(type).getNParam2());

            // A document GET also replies with four messages: the first holds the file name and
            // the second the file bytes.
            c.send(type, OptType.SDM_GET, 0, 0, 0, null);
            List<SyncClient.Msg> list = c.transfer();
            assertEquals(4, list.size());
            assertEquals("report.pdf", SDMGeneralFile.parseFrom(list.get(0).body).getFileName());
            assertArrayEquals(BYTES, SDMGeneralFile.parseFrom(list.get(1).body).getBtData().toByteArray());

            // a document that is not there
            SyncClient.Msg r = c.request(type, OptType.SDM_DELETE, 0, 0, 0,
                    SDMGeneralFile.newBuilder().setFilePathName(doc.getPath() + ".old").build());
            assertEquals(ErrType.UNKNOWN_ERROR, r.header.getNError());
        }
    }

    @Test
    public void phoneInfoIsSentAndTheDefaultSmsAppAskedFor() throws Exception {
        MsgType type = MsgType.SD_TYPE_FILE_INFO;
        try (SyncClient c = new SyncClient()) {
            // Level 45 on a scale of 50 must come back as battery 90, a percentage: 45 * 100 / 50.
            c.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
            SDMPHONEINFO phone = SDMPHONEINFO.parseFrom(c.request(type, OptType.SDM_GET, 0, 0, 0, null).body);
            assertEquals(90, phone.getBattery());
            assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), phone.getInternalCardPath());
            // The reported internal card size must match AppGlobals.getTotalSizeMb exactly.
            assertEquals(AppGlobals.getTotalSizeMb(), phone.getInternalCardSizeMB());

            // With another package as the default SMS app, a GET with step 1 answers nParam2 0. It
            // also starts the system prompt that asks to make this app's package the default.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
            assertEquals(0, c.request(type, OptType.SDM_GET, 1, 0, 0, null).header.getNParam2()); // not the default
            Intent prompt = shadowOf(c.app).getNextStartedActivity();
            assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
            assertEquals(c.app.getPackageName(), prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        }
    }
}
