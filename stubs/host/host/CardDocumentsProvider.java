// Test stand-in for Android's external-storage documents provider
// (com.android.externalstorage.documents), which Robolectric lacks; not that provider. It serves one
// removable card: a document id is "<volume id>:<path under the card>" and names that file under the
// card's folder. It answers what DocumentFile calls here: the query of a document and of its
// children, creating a document or a directory, and opening a file to read or write. It is a plain
// ContentProvider that reads the documents URIs itself, because Robolectric's resolver hands
// providers the query form that DocumentsProvider refuses. Tests register it with
// CardDocumentsProvider.install.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CardDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static String volume;
    private static File card;

    /** Serves the card's folder as the volume; returns the tree URI that the picker gives for its root. */
    public static Uri install(String volumeId, File folder) {
        volume = volumeId;
        card = folder;
        Robolectric.setupContentProvider(CardDocumentsProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeId + ":");
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = documentId.startsWith(volume + ":") ? new File(card, documentId.substring(volume.length() + 1)) : null;
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private static String id(File file) {
        String path = file.getPath().substring(card.getPath().length());
        return volume + ":" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static void addRow(MatrixCursor cursor, File file) {
        boolean dir = file.isDirectory();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document (tree/<root>/document/<id>) or its children (.../children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            if ("children".equals(uri.getLastPathSegment())) {
                for (File child : file.listFiles()) {
                    addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    /** DocumentsContract.createDocument: a directory for the directory type, else an empty file. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        try {
            File file = new File(file(DocumentsContract.getDocumentId(parent)), extras.getString(Document.COLUMN_DISPLAY_NAME));
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? file.mkdir() : file.createNewFile();
            if (made) {
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(file)));
            }
        } catch (IOException e) {
            // Nothing made: the answer holds no URI, so createDocument gives null.
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
