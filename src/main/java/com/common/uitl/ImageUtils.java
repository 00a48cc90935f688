/*
 * Starts the gallery, camera and crop screens with startActivityForResult. Each screen gets its
 * own request code, so the caller's onActivityResult can tell which one returned. Camera and crop
 * output go to new JPEG files under the app's external Pictures directory. The Uri of each file is
 * kept in a static field, which the caller reads back when the result arrives. uri2File then turns
 * a returned Uri into a file path.
 */
package com.common.uitl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 相册选图、拍照、裁剪
 */
public class ImageUtils {

	public static final int GET_IMAGE_BY_CAMERA = 5001;
	public static final int GET_IMAGE_FROM_PHONE = 5002;
	public static final int CROP_IMAGE = 5003;

	/**
	 * Every openCameraImage call overwrites this field; read it in onActivityResult before
	 * starting another capture.
	 */
	public static Uri imageUriFromCamera;
	/**
	 * Every cropImage call overwrites this field, the same way as imageUriFromCamera.
	 */
	public static Uri cropImageUri;

	/**
	 * 打开本地相册
	 */
	public static void openLocalImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, GET_IMAGE_FROM_PHONE);
	}

	/**
	 * 打开相机拍照,照片存到 imageUriFromCamera
	 */
	public static void openCameraImage(Activity activity) {
		imageUriFromCamera = createImageUri(activity, "camera_");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT given, the camera app writes the full-size photo to this Uri instead
		// of returning a small bitmap in the result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
		activity.startActivityForResult(intent, GET_IMAGE_BY_CAMERA);
	}

	/**
	 * 裁剪图片,结果存到 cropImageUri
	 */
	public static void cropImage(Activity activity, Uri srcUri) {
		cropImageUri = createImageUri(activity, "crop_");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(srcUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		// return-data false together with EXTRA_OUTPUT asks the crop screen to write the result to
		// cropImageUri instead of putting a bitmap into the Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, CROP_IMAGE);
	}

	/**
	 * Uri 转文件路径
	 */
	public static String uri2File(Activity activity, Uri uri) {
		// A file Uri already holds the path. Other Uris are looked up in the media store DATA
		// column, which gives null when the cursor is null or has no rows.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	private static Uri createImageUri(Activity activity, String prefix) {
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// The name is the prefix, then the current milliseconds, then .jpg, so each call makes a
		// new file name.
		return Uri.fromFile(new File(dir, prefix + System.currentTimeMillis() + ".jpg"));
	}
}
