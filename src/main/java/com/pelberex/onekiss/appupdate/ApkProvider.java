package com.pelberex.onekiss.appupdate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a downloaded APK in the cache folder to the package installer. From Android 7 a file URI
 * may not leave the app, so the installer reads the APK through this provider, by a content URI
 * that the intent grants it; before that it is given the file URI of a world-readable APK.
 */
public class ApkProvider extends ContentProvider {
	/** The URI that the installer's intent carries for an APK in the cache folder. */
	public static Uri installUri(Context context, File apk) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			apk.setReadable(true, false);
			return Uri.fromFile(apk);
		}
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.getPackageName() + ".apk")
				.appendPath(apk.getName()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the name is taken from the URI, so the file stays inside the cache folder.
		File apk = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
		return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
