package com.melnoza.dream;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Test-only media store (Robolectric has none; register it with
 * {@code Robolectric.setupContentProvider(TestMediaStore.class, "media")}):
 * a query answers one row whose _data is the uri's "path" parameter; a scan of a file (what the
 * framework asks when an old app hands a camera a file uri) answers such a uri.
 */
public class TestMediaStore extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(projection);
		c.addRow(new Object[] { uri.getQueryParameter("path") });
		return c;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1?path=" + Uri.encode(arg)));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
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
