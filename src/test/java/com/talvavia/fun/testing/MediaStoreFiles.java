package com.talvavia.fun.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store, for a test: it answers the scan_file call with which the framework
 * turns a file:// camera output (MediaStore.EXTRA_OUTPUT, apps targeting below API 30) into a
 * content:// item, and tells which file such an item is, for the camera app of a test to write.
 */
public class MediaStoreFiles extends ContentProvider {

    private static final List<String> files = new ArrayList<String>();

    public static void install() {
        files.clear();
        Robolectric.setupContentProvider(MediaStoreFiles.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            files.add(arg);
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
        }
        return out;
    }

    /** The file behind an item this store handed out. */
    public static File fileOf(Uri uri) {
        return new File(files.get(Integer.parseInt(uri.getLastPathSegment())));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
