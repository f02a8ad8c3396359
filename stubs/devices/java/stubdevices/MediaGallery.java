// Stand-in for the phone's media provider (MediaStore), which Robolectric does not have: a content
// provider that the tests install.
package stubdevices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's media store for a test (authority media), images only, in memory: rows the app
 * inserts, screenshots the system saves into the Screenshots bucket, and files scanned in. A query
 * with selection arguments keeps the rows whose bucket is one of them (the app asks by bucket name
 * only). It answers the scan_file call with which the framework turns a file:// camera output
 * (MediaStore.EXTRA_OUTPUT, apps targeting below API 30) into a content:// item, and tells which
 * file such an item is, for the camera app of a test to write.
 */
public class MediaGallery extends ContentProvider {

    private static final List<ContentValues> images = new ArrayList<ContentValues>();

    /** An empty gallery, answering on the media authority. */
    public static void install() {
        synchronized (images) {
            images.clear();
        }
        Robolectric.setupContentProvider(MediaGallery.class, MediaStore.AUTHORITY);
    }

    /** The system saves a screenshot, as it does when the user presses the keys. */
    public static void screenshot() {
        ContentValues v = new ContentValues();
        String name = "Screenshot_" + System.nanoTime() + ".png";
        v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        v.put(MediaStore.Images.ImageColumns.TITLE, name);
        v.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Screenshots");
        v.put(MediaStore.Images.ImageColumns.DATA, "/sdcard/Pictures/Screenshots/" + name);
        add(v);
    }

    private static long add(ContentValues v) {
        synchronized (images) {
            long id = images.size() + 1;
            v.put(MediaStore.Images.ImageColumns._ID, id);
            v.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            images.add(v);
            return id;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.ImageColumns.DATA, arg);
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + add(v)));
        }
        return out;
    }

    /** The file behind an item this store handed out. */
    public static File fileOf(Uri uri) {
        synchronized (images) {
            return new File(images.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.Images.ImageColumns.DATA));
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized (images) {
            for (int i = images.size() - 1; i >= 0; i--) {
                ContentValues v = images.get(i);
                if (args != null && !Arrays.asList(args).contains(v.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = v.get(columns[c]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, add(new ContentValues(values)));
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
