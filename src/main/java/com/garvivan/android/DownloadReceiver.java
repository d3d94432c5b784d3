/*
 * Reacts to two system broadcasts. Connectivity changes update the shared NetworkState.connected
 * flag. Download completions are handled only for ids registered earlier through addDownloadId.
 * For a registered, successful download the row is read from DownloadManager: an HTML file is
 * copied into the app cache and opened in the main activity's help web view, while any other type
 * opens the system downloads list. Registration must happen before the completion broadcast
 * arrives, and each id is handled at most once because it is removed from the set as soon as its
 * broadcast is received.
 */
package com.garvivan.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger("PtBroadcastReceiver");

    private final PtMainActivity mainActivity;

    private final DownloadManager downloadManager;

    /**
     * Holds the ids awaiting completion. An id leaves the set when its broadcast arrives, whatever
     * the download's outcome.
     */
    private final HashSet<Long> downloadIds = new HashSet<Long>();

    public DownloadReceiver(DownloadManager downloadManager, PtMainActivity mainActivity) {
        this.downloadManager = downloadManager;
        this.mainActivity = mainActivity;
    }

    /**
     * Registers a download id whose completion is handled by this receiver
     */
    public void addDownloadId(Long downloadId) {
        downloadIds.add(downloadId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        logger.debug("onReceive: " + action);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A missing active network counts as disconnected, as does one that exists but is not
            // connected.
            if (networkInfo != null && networkInfo.isConnected()) {
                NetworkState.connected = true;
                logger.debug("onReceive connectivity change: connected");
            }else {
                NetworkState.connected = false;
                logger.debug("onReceive connectivity change: disconnected");
            }

        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            // A broadcast without the extra yields 0, which is handled only if 0 was registered.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            logger.debug("onReceive downloadId: " + id);
            if (!downloadIds.contains(id)) {
                logger.warn("onReceive got unexpected downloadId: " + id);
                return;
            } else {
                // The id is removed before the query, so a repeated broadcast for the same id is
                // ignored as unexpected.
                downloadIds.remove(id);
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor c = downloadManager.query(query);
            try {
                // If the download row no longer exists, the cursor is empty and nothing happens
                // beyond closing it in the finally block.
                if (c.moveToFirst()) {
                    String local_uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if(local_uri==null)
                        logger.warn("onReceive got unexpected LOCAL_URI: null");

                    logger.debug("onReceive URI: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
                    logger.debug("onReceive LOCAL_URI: " + local_uri);
                    logger.debug("onReceive MEDIAPROVIDER_URI: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIAPROVIDER_URI)));
                    logger.debug("onReceive TITLE: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                    logger.debug("onReceive MEDIA_TYPE: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    logger.debug("onReceive REASON: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    logger.debug("onReceive DESCRIPTION: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
                    logger.debug("onReceive STATUS: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                    logger.debug("onReceive TOTAL_SIZE_BYTES: " +  c.getString(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));

                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {


                        
                        String mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                        // Only an exact text/html media type takes the in-app path; a type with
                        // parameters, such as a charset suffix, falls through to the downloads
                        // list.
                        if(mimeType!=null && mimeType.equals("text/html")){
                            logger.info("Downloaded HTML file - show it in the app");

                            // Temporary save the file in the cache
                            try (InputStream in = PtApplication.instance.getContentResolver().openInputStream(Uri.parse(local_uri))) {
                                // The cache file name is fixed, so each HTML download overwrites
                                // the previous one; FileOutputStream truncates any older, longer
                                // content.
                                File targetFile = new File(PtApplication.instance.getCacheDir() + File.separator + "HTML_fieldapp" + ".html");
                                targetFile.createNewFile();
                                FileOutputStream out = new FileOutputStream(targetFile);
                                // The copy buffer holds 16384 bytes.
                                byte[] buffer = new byte[1 << 14];
                                int len;
                                try {
                                    while ((len = in.read(buffer)) != -1) {
                                        out.write(buffer, 0, len);
                                    }
                                } catch (IOException e) {
                                    // a partly copied file is not shown
                                    logger.error(e.getMessage(),e);
                                    // Rethrowing lands in the outer IOException handler below, so
                                    // loadUrlInWebViewHelp is skipped.
                                    throw e;
                                } finally {
                                    // Closed in finally so the file handle is released even when
                                    // the copy fails; the input stream is closed by the
                                    // try-with-resources.
                                    out.close();
                                }

                                // Hands over a file URI of the cached copy, only after the copy
                                // has finished and the output stream is closed.
                                mainActivity.loadUrlInWebViewHelp(Uri.fromFile(targetFile).toString());
                            } catch (FileNotFoundException e) {
                                logger.error(e.getMessage());
                            } catch (IOException e) {
                                logger.error(e.getMessage());
                            }
                        }else{
                            // Show the list of downloads
                            context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                        }
                    } else {
                        logger.warn("DownloadManager: Status NOT SUCCESSFULL");
                    }
                }
            } finally {
                // The cursor is closed on every path, including when no row is found.
                c.close();
            }

        }
    }


}
