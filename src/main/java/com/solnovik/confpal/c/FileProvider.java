package com.solnovik.confpal.c;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files the app downloads (slides, attachments, in its files folder) read-only, as
 * content://com.solnovik.confpal.c.files/<file name>, to the viewer it hands them to with a read
 * grant (the platform's own classes; not exported).
 */
public class FileProvider extends ContentProvider {
	public static final String AUTHORITY = "com.solnovik.confpal.c.files";

	/** The content:// address of a downloaded file. */
	public static Uri uriFor(File file) {
		// Only the file's name goes into the address, so the file must lie directly in the app's
		// files dir.
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The last path segment is taken as the file name inside the files dir.
		return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every file is reported as a PDF, whatever it holds.
		return "application/pdf";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No metadata is offered: a query always answers null.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
