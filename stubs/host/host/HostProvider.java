// Test stand-in for Android's own content providers, which Robolectric lacks (sms, contacts, call
// log, browser bookmarks, media store); not those providers. It keeps rows per URI path in an
// in-memory SQLite database, with the columns the app reads and writes, and answers query, insert,
// update and delete (bulkInsert and applyBatch come from ContentProvider). Like Android's providers it
// aggregates each raw contact into a contact, drops a deleted raw contact's data rows and files each
// new message under its address's thread. Tests register it with HostProvider.install().
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostProvider extends ContentProvider {
    public static final String[] AUTHORITIES = {"sms", "com.android.contacts", "call_log", "browser", "media"};

    private static final String MEDIA = "_data TEXT, _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT,"
            + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
            + " orientation INTEGER, width INTEGER, height INTEGER, duration INTEGER, album TEXT, album_id INTEGER,"
            + " artist TEXT";
    private static final String ACCOUNT = "account_name TEXT, account_type TEXT";
    private static final Map<String, String> COLUMNS = new HashMap<>();

    static {
        COLUMNS.put("sms/", "address TEXT, person INTEGER, body TEXT, date INTEGER, type INTEGER, read INTEGER,"
                + " seen INTEGER, status INTEGER, thread_id INTEGER");
        COLUMNS.put("call_log/calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER, is_read INTEGER");
        COLUMNS.put("browser/bookmarks", "title TEXT, url TEXT, bookmark INTEGER, folder INTEGER");
        StringBuilder data = new StringBuilder("raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        COLUMNS.put("com.android.contacts/data", data.toString());
        COLUMNS.put("com.android.contacts/raw_contacts", ACCOUNT + ", contact_id INTEGER, deleted INTEGER DEFAULT 0");
        COLUMNS.put("com.android.contacts/groups", ACCOUNT + ", title TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER");
        COLUMNS.put("com.android.contacts/settings", ACCOUNT);
        COLUMNS.put("com.android.contacts/syncstate", ACCOUNT);
    }

    private static final Uri RAW_CONTACTS = Uri.parse("content://com.android.contacts/raw_contacts");
    private static final Uri DATA = Uri.parse("content://com.android.contacts/data");
    private static final Uri SMS = Uri.parse("content://sms/");

    private SQLiteDatabase db;
    private final Set<String> created = new HashSet<>();

    /** Registers a provider for each authority the app uses. */
    public static void install() {
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(HostProvider.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE VIEW t_com_android_contacts_contacts AS SELECT _id FROM " + table(RAW_CONTACTS)
                + " WHERE deleted = 0");
        table(DATA);
        return true;
    }

    /** The authority and the path without row ids, e.g. "sms/". */
    private static String key(Uri uri) {
        List<String> parts = new ArrayList<>();
        for (String segment : uri.getPathSegments()) {
            if (!TextUtils.isDigitsOnly(segment)) {
                parts.add(segment);
            }
        }
        return uri.getAuthority() + "/" + TextUtils.join("/", parts);
    }

    /** The key names the table, made on first use; media tables all take the media columns. */
    private String table(Uri uri) {
        String key = key(uri);
        String name = "t_" + key.replaceAll("[^A-Za-z0-9]", "_");
        String columns = uri.getAuthority().equals("media") ? MEDIA : COLUMNS.get(key);
        if (created.add(name)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + (columns == null ? "" : ", " + columns) + ")");
        }
        return name;
    }

    /** Adds the columns of values that the table lacks, so rows keep every value written. */
    private void addColumns(String table, ContentValues values) {
        List<String> known = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            known.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        for (String key : values.keySet()) {
            if (!known.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    /** A row id at the end of the URI narrows the selection to that row. */
    private String[] where(Uri uri, String selection, String[] args, StringBuilder out) {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) {
            out.append(selection == null ? "" : selection);
            return args;
        }
        out.append(selection == null ? "_id=?" : "(" + selection + ") AND _id=?");
        List<String> all = new ArrayList<>(args == null ? new ArrayList<String>() : Arrays.asList(args));
        all.add(last);
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder sel = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, sel);
        return db.query(table(uri), projection, sel.length() == 0 ? null : sel.toString(), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (key(uri).equals(key(SMS)) && values.containsKey("address") && !values.containsKey("thread_id")) {
            values = new ContentValues(values);
            values.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM " + table
                    + " WHERE address = ? LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM " + table + "))",
                    new String[]{values.getAsString("address")}));
        }
        addColumns(table, values);
        long id = db.insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        addColumns(table, values);
        StringBuilder sel = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, sel);
        return db.update(table, values, sel.length() == 0 ? null : sel.toString(), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder sel = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, sel);
        String table = table(uri);
        String whereClause = sel.length() == 0 ? "1" : sel.toString();
        if (key(uri).equals(key(RAW_CONTACTS))) {
            db.delete(table(DATA), "raw_contact_id IN (SELECT _id FROM " + table + " WHERE " + whereClause + ")", args);
        }
        return db.delete(table, whereClause, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
