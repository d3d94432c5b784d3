/*
 * Serves files from two directories to other apps through content URIs: paths under cache map to
 * the app cache directory, and paths under logs map to the logging directory. Each request
 * resolves the URI's last path segment inside the matching directory and checks with
 * isInsideDirectory that the canonical file stays there. query then answers with the name and
 * size, openFile with a read-only descriptor, and getType with a MIME type from the extension. The
 * URI matcher is built on first use from the authority resource, and insert, update and delete
 * change nothing.
 */
package com.garvivan.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.LogManager;
import support.R;

public class PtFileProvider extends ContentProvider
  {
  public final static int authorityResId = R.string.file_provider_authority;
  private final static Logger logger = LoggerFactory.getLogger("PtFileProvider");
  private UriMatcher uriMatcher = null;

  @Override
  public boolean onCreate()
  {
    logger.debug("onCreate "+System.identityHashCode(this));
    return true;
  }

  /**
   * Compares canonical paths, which resolve dot-dot segments and symbolic links. The trailing
   * separator matters: with base /a/cache, the file /a/cache2/x shares the text prefix but fails
   * the check against /a/cache/. Any IOException counts as outside.
   */
  private static boolean isInsideDirectory(String baseDir, File file)
  {
    try
    {
      String base = new File(baseDir).getCanonicalPath();
      String path = file.getCanonicalPath();
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
    catch (IOException e)
    {
      logger.error("isInsideDirectory: " + e.getMessage());
      return false;
    }
  }

  private synchronized UriMatcher getUriMatcher(Context context)
  {
    // Built lazily under the method's lock, so concurrent first requests create a single matcher.
    if(this.uriMatcher == null)
    {
      this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      // 1: files in the cache directory, 2: log files
      this.uriMatcher.addURI(context.getResources().getString(authorityResId), "cache" + File.separator + "*", 1);
      this.uriMatcher.addURI(context.getResources().getString(authorityResId), "logs" + File.separator + "*", 2);
    }
    return this.uriMatcher;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // called by the client to get the display name and size of a file
    logger.info("query: Called with uri: '" + uri + "; selection: " + selection + "; sortOrder: " + sortOrder);
    int match = this.getUriMatcher(this.getContext()).match(uri);
    MatrixCursor result = null;
    File theFile;
    // Returns null both for unknown URIs and for files that are missing or outside the directory.
    // Otherwise the cursor has one row, with the segment as display name and the length in bytes.
    switch (match)
    {
    case 1:
      theFile = new File(this.getContext().getCacheDir() + File.separator + uri.getLastPathSegment());
      if(theFile.exists() && isInsideDirectory(String.valueOf(this.getContext().getCacheDir()), theFile))
      {
        result = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        result.addRow(new Object[] { uri.getLastPathSegment(), theFile.length() });
      }
      return result;

    case 2:
      theFile = new File(LogManager.logsDirectory + File.separator + uri.getLastPathSegment());
      if(theFile.exists() && isInsideDirectory(LogManager.logsDirectory, theFile))
      {
        result = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        result.addRow(new Object[] { uri.getLastPathSegment(), theFile.length() });
      }
      return result;

    default:
      return null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
  // return a read-only ParcelFileDescriptor for a cache or log file
  {
    logger.info("openFile: Called with uri: '" + uri + "': " + uri.getLastPathSegment());
    // The mode argument is not consulted, so a write request still gets a read-only descriptor.
    ParcelFileDescriptor result = null;
    UriMatcher uriMatcher = this.getUriMatcher(this.getContext());
    try
    {
      File theFile;
      switch (uriMatcher.match(uri))
      {
        case 1:
          theFile = new File(this.getContext().getCacheDir() + File.separator + uri.getLastPathSegment());
          if(!isInsideDirectory(String.valueOf(this.getContext().getCacheDir()), theFile))
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
          // Unlike query, there is no exists check here; a missing file makes
          // ParcelFileDescriptor.open throw FileNotFoundException.
          result = ParcelFileDescriptor.open(theFile, ParcelFileDescriptor.MODE_READ_ONLY);
          break;

        case 2:
          theFile = new File(LogManager.logsDirectory + File.separator + uri.getLastPathSegment());
          if(!isInsideDirectory(LogManager.logsDirectory, theFile))
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
          result = ParcelFileDescriptor.open(theFile, ParcelFileDescriptor.MODE_READ_ONLY);
          break;

        default:
          logger.error("openFile: Unsupported uri: '" + uri + "'.");
          throw new FileNotFoundException("Unsupported uri: " + uri.toString());
      }
    } catch (Exception e)
    {
      logger.error("openFile: " + e.getMessage());
      // Every failure is logged and passed on unchanged, so callers see the original exception.
      throw e;
    }
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    logger.warn("update: not supported: " + uri.toString());
    // Reports zero affected rows, as delete does below.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    logger.warn("delete: not supported: " + uri.toString());
    return 0;
  }

  @Override
  public String getType(Uri uri)
  {
    logger.info("getType: Called with uri: '" + uri);
    String mimeType = null;
    switch (this.getUriMatcher(this.getContext()).match(uri))
    {
    case 1:
    case 2:
      // Takes the text after the last dot, lowercased: Trace.LOG gives log and text/plain. For a
      // name without a dot, lastIndexOf gives -1, so the whole lowercased name is used and usually
      // lands on application/octet-stream.
      String extension = uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf(".") + 1).toLowerCase();
      switch (extension)
      {
      case "log":
      case "txt":
        mimeType = "text/plain";
        break;

      case "png":
        mimeType = "image/png";
        break;

      case "jpg":
      case "jpeg":
        mimeType = "image/jpeg";
        break;

      case "json":
        mimeType = "application/json";
        break;

      default:
        mimeType = "application/octet-stream";
      }
      break;
    }
    // Unmatched URIs return null.
    return mimeType;
  }

  @Override
  public void shutdown()
  {
    logger.debug("shutdown: "+System.identityHashCode(this));
    super.shutdown();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    logger.warn("insert: not supported: " + uri.toString());
    return null;
  }

}
