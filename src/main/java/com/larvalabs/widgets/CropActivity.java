/*
 * Lets the user crop an image to a fixed output size and returns the result through the
 * activity-result mechanism. start packs the output size, circle flag, output Uri and source Uri
 * into an intent and launches this activity for REQUEST_CROP. onCreate inflates the layout, then
 * setupFromIntent decodes the source, shrinks it to at most MAX_IMAGE_SIZE per side and hands it
 * to the CropView; on any failure it sets RESULT_ERROR and finishes. The crop button runs doCrop,
 * which asks the view where the whole image lands in output coordinates, renders into a sizeX by
 * sizeY bitmap and saves it as JPEG to the output Uri. The EXIF and media-Uri helpers are
 * standalone statics that share no state with the crop flow.
 */
package com.larvalabs.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Standard provided Activity for cropping an image down to a particular aspect ratio.
 */
public class CropActivity extends Activity {

	public static final int MAX_IMAGE_SIZE = 2048;
	public static final String EXTRA_CIRCLE = "circle";
	public static final String EXTRA_SIZE_X = "sizeX";
	public static final String EXTRA_SIZE_Y = "sizeY";
	public static final String EXTRA_ERROR = "error";
	/**
	 * Non-standard result code. The Intent it is sent with carries the cause under EXTRA_ERROR.
	 */
	public static final int RESULT_ERROR = 404;

	/**
	 * Request code passed to startActivityForResult in start, so the caller can match the reply.
	 */
	public static final int REQUEST_CROP = 6709;

	private static final String SCHEME_CONTENT = "content";
	private static final String SCHEME_FILE = "file";

	private boolean circle = false;
	private int sizeX;
	private int sizeY;
	private Uri sourceUri;
	private Uri saveUri;
	private CropView cropView;
	private Bitmap sourceImage;

	public static void start(Activity context, Uri imageUri, int sizeX, int sizeY, boolean circle, Uri outputUri) {
		Intent intent = new Intent();
		intent.setClass(context, CropActivity.class);
		intent.putExtra(EXTRA_SIZE_X, sizeX);
		intent.putExtra(EXTRA_SIZE_Y, sizeY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra(EXTRA_CIRCLE, circle);
		intent.setData(imageUri);
		context.startActivityForResult(intent, REQUEST_CROP);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cropper);
		cropView = (CropView) findViewById(R.id.crop_view);
		cropView.reset();

		// These defaults survive only when the intent has no extras at all. With extras, a missing
		// size key reads as 0 from getInt.
		sizeX = 200;
		sizeY = 200;

		setupFromIntent();
	}

	private void setupFromIntent() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			sizeX = extras.getInt(EXTRA_SIZE_X);
			sizeY = extras.getInt(EXTRA_SIZE_Y);
			circle = extras.containsKey(EXTRA_CIRCLE) ? extras.getBoolean(EXTRA_CIRCLE) : false;
			// May be null. saveOutput then writes nothing, sets no result and just finishes.
			saveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		}

		sourceUri = intent.getData();
		InputStream inputStream = null;
		Bitmap pickedImage = null;
		if (sourceUri != null) {
			try {
				inputStream = getContentResolver().openInputStream(sourceUri);
				pickedImage = BitmapFactory.decodeStream(inputStream);
				// decodeStream gives null for data it cannot decode. pickedImage then stays null,
				// so the activity finishes below with the error result already set.
				if (pickedImage == null) {
					setResultException(new RuntimeException(getString(R.string.image_load_failure)));
				} else {
					Util.log("[GL] About to call texture limit.");
					pickedImage = limitBitmap(pickedImage);
				}
			} catch (IOException e) {
				Util.error("Error reading picture: " + e.getMessage(), e);
				setResultException(e);
			} catch (OutOfMemoryError e) {
				Util.error("OOM while reading picture: " + e.getMessage(), e);
				setResultException(e);
			} catch (Exception e) {
				Util.error("Exception while reading picture: " + e.getMessage(), e);
				setResultException(e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		// Reached with null both on failure and when the intent has no data Uri. In the latter
		// case no result was set, so the caller sees the platform default of RESULT_CANCELED.
		if (pickedImage == null) {
			finish();
		} else {
			sourceImage = pickedImage;
			cropView.setImage(sourceImage);
			cropView.setCircleCrop(circle);
			// The crop window takes the output's proportions. For example, sizeX 400 and sizeY 300
			// give a ratio of 1.333, a landscape window.
			cropView.setAspectRatio((float) sizeX / (float) sizeY);
		}
	}

	/**
	 * Uniform downscale so that neither side exceeds the limit. A 4000x3000 image gives scale
	 * min(0.512, 0.683) = 0.512 and becomes 2048x1536. Images already within the limit are
	 * returned as the same object.
	 */
	private Bitmap limitBitmap(Bitmap image) {
		int maxX = MAX_IMAGE_SIZE;
		int maxY = MAX_IMAGE_SIZE;
		if (image.getWidth() > maxX || image.getHeight() > maxY) {
			// Scale down
			float scale = Math.min((float) maxX / (float) image.getWidth(), (float) maxY / (float) image.getHeight());
			int scaledWidth = (int) ((float) image.getWidth() * scale);
			int scaledHeight = (int) ((float) image.getHeight() * scale);
			image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
		}
		return image;
	}

	/**
	 * Returns 0, 90, 180 or 270 degrees. Any other orientation value, including mirrored ones, a
	 * null file or an IOException reading the file gives 0.
	 */
	public static int getExifRotation(File imgFile){
		int rotate = 0;
		try
		{
			if (imgFile != null)
			{
				ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());

				// We only recognize a subset of orientation tag values
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;

					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;

					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					default:
						break;
				}
			}
		}
		catch (IOException e)
		{
			// ignore
		}
		return rotate;
	}

	/**
	 * Copies only the orientation tag and writes it into the new file. Returns true only when both
	 * files are non-null and reading and saving raise no IOException.
	 */
	public static boolean copyExifRotation(File origFile, File newFile)
	{
		boolean modified = false;
		try
		{
			if ((origFile != null) && (newFile != null))
			{
				ExifInterface exifOriginal = new ExifInterface(origFile.getAbsolutePath());
				ExifInterface exifNew = new ExifInterface(newFile.getAbsolutePath());
				exifNew.setAttribute(ExifInterface.TAG_ORIENTATION, exifOriginal.getAttribute(ExifInterface.TAG_ORIENTATION));
				exifNew.saveAttributes();
				modified = true;
			}
		}
		catch (IOException e)
		{
			// ignore
		}
		return modified;
	}

	/**
	 * Resolves a Uri to a File. A file scheme maps straight to its path. A content scheme is
	 * queried for the DATA column, or DISPLAY_NAME for the gallery3d provider. Null comes back for
	 * other schemes, an empty result, a missing column, an empty path or any exception, and the
	 * cursor is always closed.
	 */
	public static File getFromMediaUri(ContentResolver resolver, Uri uri) {
		if (uri == null) {
			return null;
		}

		if (SCHEME_FILE.equals(uri.getScheme())) {
			return new File(uri.getPath());
		} else if (SCHEME_CONTENT.equals(uri.getScheme())) {
			final String[] filePathColumn = { MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.DISPLAY_NAME };
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, filePathColumn, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					final int columnIndex = (uri.toString().startsWith("content://com.google.android.gallery3d")) ?
							cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) :
							cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (columnIndex != -1) {
						final String filePath = cursor.getString(columnIndex);
						if (!TextUtils.isEmpty(filePath)) {
							return new File(filePath);
						}
					}
				}
			} catch (Exception e) {
				// Do nothing
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	public void cropPressed(View v) {
		doCrop();
	}

	public void backPressed(View v) {
		onBackPressed();
	}

	/**
	 * getDrawRect places the whole source image in output coordinates, so drawing the full
	 * sourceRect into it leaves only the part under the crop window inside the bitmap's bounds.
	 * The circle flag plays no part here, and RGB_565 has no alpha, so the output is always the
	 * full rectangle.
	 */
	private void doCrop() {
		RectF drawRect = cropView.getDrawRect(sizeX, sizeY);
		Bitmap cropBitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.RGB_565);
		Canvas render = new Canvas(cropBitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		Rect sourceRect = new Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight());
		render.drawBitmap(sourceImage, sourceRect, drawRect, paint);
		saveOutput(cropBitmap);
	}

	/**
	 * JPEG at quality 90. finish runs whether or not anything was written, so the result set here,
	 * or the error set in the catch, is what the caller receives.
	 */
	private void saveOutput(Bitmap croppedImage) {
		if (saveUri != null) {
			OutputStream outputStream = null;
			try {
				outputStream = getContentResolver().openOutputStream(saveUri);
				if (outputStream != null) {
					croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
				}
				// Not reached when the output can't be opened, which sets an error result instead;
				// without saveUri no result is set.
				setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, saveUri));
			} catch (IOException ex) {
				Util.error("Cannot open file: " + saveUri, ex);
				setResultException(ex);
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						// A failed close is only printed. The result chosen above stands.
						e.printStackTrace();
					}
				}
			}
		}
		finish();
	}

	/**
	 * Throwable is Serializable, so the cause travels in the result Intent for the caller to read
	 * under EXTRA_ERROR.
	 */
	private void setResultException(Throwable throwable) {
		setResult(RESULT_ERROR, new Intent().putExtra(EXTRA_ERROR, throwable));
	}
}
