package cn.com.welnelio.merchant.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picking a picture from the album and preparing it for sending in the chat.
 */
public class FileUtils {

	/** Request code of the album picker; ChatActivity.onActivityResult matches it. */
	public static final int SELECT_PICTURE = 1001;

	/**
	 * Opens the album; the picked picture comes back to {@code activity}'s onActivityResult with
	 * request code 1001 and its Uri in the result's data.
	 */
	public static void selectPicture(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, SELECT_PICTURE);
	}

	/**
	 * The file behind a picked or photographed picture: {@code {path, rotation}}, rotation being
	 * the degrees (as text) the picture must be turned to stand upright. Null when the Uri names
	 * no file.
	 */
	public static String[] getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String path = null;
		String rotation = null;
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else if ("content".equals(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
						if (dataColumn >= 0) {
							path = cursor.getString(dataColumn);
						}
						if (orientationColumn >= 0) {
							rotation = cursor.getString(orientationColumn);
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
		if (path == null) {
			return null;
		}
		if (rotation == null) {
			rotation = String.valueOf(exifRotation(path));
		}
		return new String[] { path, rotation };
	}

	/**
	 * Writes a copy of the picture at {@code srcPath}, turned upright by {@code rotation} degrees,
	 * as JPEG of {@code quality}, under the name {@code newFileName} in the app's cache folder.
	 * Returns the copy's absolute path.
	 */
	public static String processPicture(Context context, String srcPath, String newFileName,
			String rotation, int quality) throws FileNotFoundException, IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
		if (bitmap == null) {
			throw new FileNotFoundException(srcPath);
		}
		int degrees = rotation == null ? 0 : Integer.parseInt(rotation);
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
				bitmap = rotated;
			}
		}
		File file = new File(context.getCacheDir(), newFileName);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
		return file.getAbsolutePath();
	}

	private static int exifRotation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
