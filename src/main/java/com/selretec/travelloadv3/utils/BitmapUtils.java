package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap and image file helpers. Event images are kept in the app's external files directory
 * "images" (internal files directory when no external storage is present).
 */
public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();

	private static final String IMAGE_DIR = "images";

	/** Longest side of an image decoded for display; larger images are subsampled. */
	private static final int MAX_IMAGE_SIZE = 2048;

	/**
	 * Decodes a bitmap. Returns null when the stream holds no decodable image.
	 */
	public static Bitmap loadBitmapFromInputStream(InputStream is) {
		try {
			return BitmapFactory.decodeStream(is);
		} catch (Exception | OutOfMemoryError e) {
			Log.e(TAG, "loadBitmapFromInputStream", e);
			return null;
		}
	}

	/**
	 * Decodes the image file at path for display, subsampled to at most MAX_IMAGE_SIZE pixels a
	 * side. Returns null when the file is missing or not an image.
	 */
	public static Drawable loadDrawableFromPath(String path) {
		if (!existsImage(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "loadDrawableFromPath: " + path, e);
			bitmap = null;
		}
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(TLApplication.getAppContext().getResources(), bitmap);
	}

	/**
	 * Deletes the image file at path, if present.
	 */
	public static void deleteImage(String path) {
		if (path != null && !new File(path).delete()) {
			Log.w(TAG, "deleteImage: not deleted " + path);
		}
	}

	/**
	 * True when a file exists at path.
	 */
	public static boolean existsImage(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * Copies the image at srcPath into the app's image directory under the file name name (a
	 * number is put in front when that name is taken).
	 *
	 * @return path of the copy, or null when the copy failed
	 */
	public static String copyImageToExternalFilesDir(String srcPath, String name) {
		Context ctx = TLApplication.getAppContext();
		File dir = ctx.getExternalFilesDir(IMAGE_DIR);
		if (dir == null) {
			dir = new File(ctx.getFilesDir(), IMAGE_DIR);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "copyImageToExternalFilesDir: no directory " + dir);
			return null;
		}
		String fileName = new File(name).getName();
		File dst = new File(dir, fileName);
		for (int i = 1; dst.exists(); i++) {
			dst = new File(dir, i + "_" + fileName);
		}
		try {
			Utils.copyFile(new FileInputStream(srcPath), dst);
			return dst.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "copyImageToExternalFilesDir: " + srcPath, e);
			dst.delete();
			return null;
		}
	}

	/**
	 * Deletes the directory with everything in it. A null or missing directory is left alone.
	 */
	public static void deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else if (!child.delete()) {
					Log.w(TAG, "deleteDirectory: not deleted " + child);
				}
			}
		}
		if (!dir.delete()) {
			Log.w(TAG, "deleteDirectory: not deleted " + dir);
		}
	}
}
