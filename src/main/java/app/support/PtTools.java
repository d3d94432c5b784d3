/*
 * Static helpers shared by the app's activities: launching intents with missing-handler errors
 * turned into a toast and a log warning, writing bitmaps and text into the cache directory, a file
 * picker that also offers camera capture, a multi-attachment email intent, a device report as
 * text, error dialogs and an activity screenshot. The cache helpers, the camera temp file and the
 * email intent meet in the cache directory, where files are later addressed by name through the
 * app's file provider authority. PtApplication.instance must be set before this class is first
 * used, because the static date format is built from it during class initialization.
 */
package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.garvivan.android.PtApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import support.R;

import org.json.JSONArray;
import org.slf4j.Logger;

public abstract class PtTools
	{
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("PtTools");
    public static final java.text.DateFormat dateFormat = DateFormat.getDateFormat(PtApplication.instance);

	/**
	 * Null values are skipped, so the array holds only present strings.
	 */
	public static void addIfNotNull (JSONArray jsonParams, String value) {
		if (value != null) jsonParams.put(value);
		}

	/**
	 * Catches every exception from startActivity: a missing handler shows the localized message,
	 * any other error shows its own message, and both are logged with the intent data. With a null
	 * context startActivity throws, which lands in the general catch where the toast is skipped.
	 */
	public static void startIntentSafe(Intent intent, Context context)
		{
		try
			{
			context.startActivity(intent);
			}
		catch (ActivityNotFoundException e)
			{
			String message = PtApplication.instance.getResources().getString(R.string.noActivityFoundMessage);
			if (context != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			logger.warn("StartIntentSafe: " + message + ": " + intent.getDataString());
			}
		catch (Exception e)
			{
			if (context != null) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			logger.warn("StartIntentSafe unexpected: " + e.getMessage() + ": " + intent.getDataString());
			}
		}

	/**
	 * Cuts a string whose length reaches maxLength to maxLength - 4 characters plus " ...", so the
	 * result is exactly maxLength long; e.g. "abcdefghij" with 8 becomes "abcd ...". Shorter
	 * strings and null come back unchanged; maxLength must be at least 4 for the substring.
	 */
	public static String truncateWithEllipsis(String input, int maxLength) {
		String result = input;
		if (input != null && input.length() >= maxLength) {
			result = input.substring(0, maxLength - 4) + " ...";
			}
		return result;
		}
	
	/**
	 * Replaces any file of that name in the cache directory with the compressed bitmap. Delete,
	 * create and compress failures are only logged, while IOExceptions from opening or flushing
	 * the stream reach the caller; try-with-resources closes the stream.
	 */
	public static void saveBitmapToCache(String cachedFilename, Bitmap image, Bitmap.CompressFormat format, int quality) throws IOException 
		{
		logger.debug("createCachedFile: " + cachedFilename);

			File cachedFile = new File(PtApplication.instance.getCacheDir() + File.separator + cachedFilename);

			if (cachedFile.exists()) {
				logger.debug("deleting old file: " + cachedFile.getPath());
				if (!cachedFile.delete()) {
					logger.error("Could not delete file: " + cachedFile.getPath());
					}
				}
			
			if (!cachedFile.createNewFile()) {
				logger.error("Could not create new file: " + cachedFile.getPath());
				}
			
			try (FileOutputStream outputStream = new FileOutputStream(cachedFile)) {
				if (!image.compress(format, quality, outputStream)) {
					logger.error("Could not compress bitmap");
					}
				outputStream.flush();
				}
		}

	public static void writeTextToCache(String cachedFilename, String content) throws IOException
		{
		logger.debug("createCachedFile: " + cachedFilename);
		
		File cachedFile = new File(PtApplication.instance.getCacheDir() + File.separator + cachedFilename);
		
		// The result is not checked; FileOutputStream creates or truncates the file anyway, so old
		// content is replaced.
		cachedFile.createNewFile();
		
		// Text is written as UTF-8 and the writer is closed by try-with-resources.
		try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cachedFile), StandardCharsets.UTF_8))) {
			w.write(content);
			}
		}
	
	/**
	 * Builds a chooser for ACTION_GET_CONTENT limited to openable content of the given MIME type
	 * and starts it for a result under requestCode.
	 */
	public static void startFilePicker(Activity activity, int requestCode, String chooseMimeType) {
		Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
		fileChooserIntent.setType(chooseMimeType);
		Intent chooser = Intent.createChooser(fileChooserIntent, PtApplication.instance.getResources().getString(R.string.chooseFileTitle));
		
		// for any file type, camera image and video capture are offered in addition
		if (chooseMimeType != null && chooseMimeType.equals("*/*"))
			{
			Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String authority;
			try
				{
				// The photo is directed to the fixed temp file through the file provider; if that
				// file can't be created, image capture is still offered, but without an output
				// URI.
				final File imageFile = createTempImageFile();
				authority = PtApplication.instance.getString(R.string.fileProviderAuthority);
				final Uri photoURI = FileProvider.getUriForFile(PtApplication.instance, authority, imageFile);
				captureImage.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				}
			catch (IOException ex)
				{
				logger.error("could not create a temporary image file: " + ex.getMessage());
				}


			Intent captureVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			
			// EXTRA_INITIAL_INTENTS adds the two capture intents as extra entries beside the
			// picker targets.
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureImage, captureVideo });
			}
		
		startActivityForResultSafe(chooser, activity, requestCode);
		}
	
	/**
	 * Makes sure cacheDir/images is a directory, deleting a plain file in its place, and returns a
	 * new empty JPEG at a fixed name, so each call discards the previous photo. getTempImageFile
	 * builds the same path, so the two must change together.
	 */
	public static File createTempImageFile() throws IOException {
		File imagePath = new File(PtApplication.instance.getCacheDir() + File.separator + "images");
		if (imagePath.exists()) {
			if (!imagePath.isDirectory()) {
				imagePath.delete();
				}
			imagePath.mkdirs();
			}
		else {
			imagePath.mkdirs();
			}
		final File imageFile = new File(PtApplication.instance.getCacheDir() + File.separator + "images" + File.separator + "JPEG_garvivan.jpg");
		if (imageFile.exists())
			imageFile.delete();
		imageFile.createNewFile();
		return imageFile;
		}
	
	/**
	 * Addresses one recipient and attaches each cached file as a content URI made from the file
	 * provider authority and the bare file name, so the files must be where that provider serves
	 * them, as the cache helpers write them.
	 */
	public static Intent createSendEmailIntent(String emailAddress, String subject, String message, String[] cachedFileNames) {
		logger.debug("getSendEmailIntent");
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL,   new String[] { emailAddress });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		// An empty message is sent as no text at all.
		if (message == null || message.equals(""))
			message = null;
		email.putExtra(Intent.EXTRA_TEXT, message);
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String cachedFileName : cachedFileNames) {
			Uri cachedFileUri = Uri.parse("content://" + PtApplication.instance.getResources().getString(com.garvivan.android.PtFileProvider.authorityResId) + File.separator + cachedFileName);
			uris.add(cachedFileUri);
			logger.debug("getSendEmailIntent: cachedFileName: " + cachedFileName + " -> " + cachedFileUri.toString());
			}
		
		// Grants the receiving app read access to the attached content URIs.
		email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		
		return email;
		}
	
	/**
	 * Builds a plain-text report in sections: package, OS, build, UI, WebView and system
	 * properties. A failed package lookup just leaves those lines out, and screen size is added
	 * only when an activity is given. Any other exception ends the report early, appending its
	 * message and stack trace to the text built so far.
	 */
	public static String buildDeviceInfo(Context context, Activity activity) {
		String deviceInfoText = "";
		try {
			deviceInfoText += "== " + " PACKAGE " + " ==";
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				deviceInfoText += "\n " + "Package Name: " + info.packageName;
				deviceInfoText += "\n " + "versionCode: " + info.versionCode;
				deviceInfoText += "\n " + "versionName: " + info.versionName;
				deviceInfoText += "\n " + "firstInstallTime: " + new java.util.Date(info.firstInstallTime);
				deviceInfoText += "\n " + "lastUpdateTime: " + new java.util.Date(info.lastUpdateTime);
				}
			catch (PackageManager.NameNotFoundException e) {
				// ignored, package details are left out
				}
			deviceInfoText += "\n " + "isDebugBuild: " + PtApplication.isDebugBuild();
			deviceInfoText += "\n== " + " OS " + " ==";
			deviceInfoText += "\n " + "Version Release: " + Build.VERSION.RELEASE;
			deviceInfoText += "\n " + "Version SDK API Level: " + Build.VERSION.SDK_INT;
			deviceInfoText += "\n " + "Version Codename: " + Build.VERSION.CODENAME;
			deviceInfoText += "\n " + "Version Incremental: " + Build.VERSION.INCREMENTAL;
			deviceInfoText += "\n== " + " BUILD " + " ==";
			deviceInfoText += "\n " + "Build.DEVICE: " + Build.DEVICE;
			deviceInfoText += "\n " + "Build.MODEL (PRODUCT): " + Build.MODEL + " (" + Build.PRODUCT + ")";
			deviceInfoText += "\n " + "Build.BOARD: " + Build.BOARD;
			deviceInfoText += "\n " + "Build.BOOTLOADER: " + Build.BOOTLOADER;
			deviceInfoText += "\n " + "Build.BRAND: " + Build.BRAND;
			deviceInfoText += "\n " + "Build.FINGERPRINT: " + Build.FINGERPRINT;
			deviceInfoText += "\n " + "Build.HARDWARE: " + Build.HARDWARE;
			deviceInfoText += "\n " + "Build.HOST: " + Build.HOST;
			deviceInfoText += "\n " + "Build.ID: " + Build.ID;
			deviceInfoText += "\n " + "Build.MANUFACTURER: " + Build.MANUFACTURER;
			deviceInfoText += "\n " + "Build.TAGS: " + Build.TAGS;
			deviceInfoText += "\n " + "Build.USER: " + Build.USER;
			deviceInfoText += "\n== " + " UI " + " ==";

			if(activity != null) {
				Point sz = new Point();
				activity.getWindow().getWindowManager().getDefaultDisplay().getSize(sz);
				deviceInfoText += "\n " + "Screen Size.x: " + sz.x;
				deviceInfoText += "\n " + "Screen Size.y: " + sz.y;
				}

			// KEYBOARD_NOKEYS means no hardware keyboard; NAVIGATION_TRACKBALL marks a trackball
			// as the navigation device.
			deviceInfoText += "\n " + "Keyboard available: " + (context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
			deviceInfoText += "\n " + "Trackball available: " + (context.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL);
			deviceInfoText += "\n " + "SD Card state: " + Environment.getExternalStorageState();
			deviceInfoText += "\n== " + " WEBVIEW " + " ==";
			deviceInfoText += "\n " + "UserAgent: " + WebSettings.getDefaultUserAgent(context);
			deviceInfoText += "\n== " + " SYSTEM PROPERTIES " + " ==";
			Properties properties = System.getProperties();
			// Lists every system property as key: value.
			for (Enumeration keys = properties.keys(); keys.hasMoreElements();)
				{
				String key = (String) keys.nextElement();
				deviceInfoText += "\n " + key + ": " + properties.get(key);
				}
			}
		catch (Exception ex) {
			deviceInfoText += "Exception: " + ex.getMessage() + android.util.Log.getStackTraceString(ex);
			}
		
		return deviceInfoText;
		}
	
	/**
	 * Same path as createTempImageFile, but nothing is created or deleted; it only builds the
	 * path.
	 */
	public static File getTempImageFile()
		{
		return new File(PtApplication.instance.getCacheDir() + File.separator + "images" + File.separator + "JPEG_garvivan.jpg");
		}

	public static void showErrorDialog (final Activity  activity, final String title, final String errorMessage, final DialogInterface.OnClickListener listener) {
		// Posts the dialog onto the activity's UI thread, so this method can be called from any
		// thread; errors while building the dialog are logged, not thrown.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(activity)
							.setMessage(errorMessage)
							.setIcon(android.R.drawable.stat_notify_error)
							.setTitle(title)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The dialog is dismissed before the listener runs.
									dialog.dismiss();
									if (listener != null) {
										listener.onClick(dialog, whichButton);
									}
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									if (listener != null) {
										listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
									}
								}
							})
							.create().show();
				}
				catch (Exception e) {
					logger.error("showErrorDialog: " + e.getMessage(), e);
				}
			}
		});

	}

	/**
	 * Same handling as startIntentSafe, but the result returns to the activity under requestCode
	 * and every toast is shown on the activity.
	 */
	public static void startActivityForResultSafe (Intent intent, Activity activity, int requestCode)
		{
		try
			{
			activity.startActivityForResult(intent, requestCode);
			}
		catch (android.content.ActivityNotFoundException e)
			{
			String message = PtApplication.instance.getResources().getString(R.string.noActivityFoundMessage);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			logger.warn("StartIntentSafe: " + message + ": " + intent.getDataString());
			}
		catch (Exception e)
			{
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
			logger.warn("StartIntentSafe unexpected: " + e.getMessage() + ": " + intent.getDataString());
			}
		}
	
	public static Bitmap takeScreenshot(Activity activity)
		{
		logger.debug("takeScreenshot");
			
			// Uses the root of the activity's window, so the capture covers the whole window view
			// tree.
			View rootView = activity.findViewById(android.R.id.content).getRootView();

			rootView.setDrawingCacheEnabled(true);
			rootView.buildDrawingCache(true);
			// The bitmap is built from the cache before the cache is switched off again, since
			// disabling it drops the cached bitmap.
			Bitmap screenshot = Bitmap.createBitmap(rootView.getDrawingCache());
			rootView.setDrawingCacheEnabled(false);
			
			return screenshot;
		}
	
	static Logger getLogger() {
		return logger;
		}
	}
