/*
 * Gathers diagnostic files and opens an email chooser so the user can send them to support.
 * persistFeedbackInformation writes the log text, a device summary and, optionally, a screenshot
 * through PtTools. The start methods then build a send-email intent whose attachment list names
 * those files, wrapped in a chooser titled from resources. Every public method catches its own
 * exceptions and only logs them, so a failure never reaches the caller. In
 * persistFeedbackInformation each file has its own try block, so one failed file does not stop the
 * others.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.garvivan.android.PtApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import support.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FeedbackSender {
    private static final Logger log = LoggerFactory.getLogger("PtFeedback");
    /**
     * Screenshots are saved in this format at quality 90.
     */
    private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Writes Log.txt and Sysinfo.txt, then writes the screenshot only when both activity and
     * screenshotFileName are non-null; passing a null name skips the screenshot.
     */
    public static void persistFeedbackInformation(Context context, Activity activity, String screenshotFileName) {
        log.debug("persistFeedbackInformation");

        try {
            // The text is the recent in-memory log replayed from the cyclic buffer, not the
            // rolling log files.
            String logContent = LogManager.getLogContents();
            PtTools.writeTextToCache("Log.txt", logContent);
        } catch (Exception exception) {
            log.error("Persisting of Log.txt failed: " + exception.getMessage(), exception);
        }

        try {
            String sysInfo = PtTools.buildDeviceInfo(context, activity);
            PtTools.writeTextToCache("Sysinfo.txt", sysInfo);
        } catch (Exception exception) {
            log.error("Persisting of Sysinfo.txt failed: " + exception.getMessage(), exception);
        }

        if (activity != null && screenshotFileName != null) {
            try {
                Bitmap image = PtTools.takeScreenshot(activity);
                // A null bitmap is only logged as a warning and nothing is saved.
                if (image == null) {
                    log.warn("Screenhot could not be taken. Null returned.");
                } else {
                    PtTools.saveBitmapToCache(screenshotFileName, image, imageFormat, 90);
                }
            } catch (Exception exception) {
                log.error("Persisting of " + screenshotFileName + " failed: " + exception.getMessage(), exception);
            }
        }

    }

    public static void startFeedback(Activity activity) {
        try {
            log.debug("startFeedback");

            persistFeedbackInformation(activity, activity, "Screenshot.jpg");

            File[] logFiles = LogManager.listLogFiles();
            // Capacity covers the three cached files plus one entry per log file.
            ArrayList<String> fileNames = new ArrayList<String>(logFiles.length + 3);
            // Each attachment path is prefixed with its folder name: the three cache files come
            // first, then each non-empty Log.*.txt file returned by listLogFiles.
            fileNames.addAll(Arrays.asList(
                    new String[]{"cache/Log.txt", "cache/Sysinfo.txt", "cache/Screenshot.jpg"}));

            for (File logFile : logFiles)
                fileNames.add("logs/" + logFile.getName());

            Intent sendIntent = PtTools.createSendEmailIntent(
                    "support@feedback.example",
                    "garvivan for Android feedback",
                    null,
                    fileNames.toArray(new String[fileNames.size()]));

            // The chooser lets the user pick which email app handles the send intent.
            Intent emailIntent = Intent.createChooser(sendIntent, PtApplication.instance.getResources().getString(R.string.chooserTitle));

            PtTools.startIntentSafe(emailIntent, activity);
        } catch (Exception exception) {
            log.error("startFeedback: " + exception.getMessage(), exception);
        }
    }

    public static void startFeedbackWithSysinfo(Activity activity, String subject) {
        try {
            log.debug("startFeedbackWithSysinfo");

            // A null screenshot name writes only the log and device info, and only Sysinfo.txt is
            // attached below.
            persistFeedbackInformation(activity, activity, null);

            Intent sendIntent = PtTools.createSendEmailIntent(
                    "support@feedback.example",
                    subject,
                    null,
                    new String[]{"cache/Sysinfo.txt"});

            Intent emailIntent = Intent.createChooser(sendIntent, PtApplication.instance.getResources().getString(R.string.chooserTitle));

            PtTools.startIntentSafe(emailIntent, activity);
        } catch (Exception exception) {
            log.error("startFeedbackWithSysinfo: " + exception.getMessage(), exception);
        }
    }

    /**
     * Writes nothing itself: it attaches the cached Log.txt and Sysinfo.txt as they stand, so they
     * hold whatever the last persistFeedbackInformation call wrote.
     */
    public static void startUnhandledExceptionReport(Activity activity) {
        try {
            log.debug("startUnhandledExceptionReport");

            Intent sendIntent = PtTools.createSendEmailIntent(
                    "support@feedback.example",
                    "garvivan for Android error",
                    null,
                    new String[]{"cache/Log.txt", "cache/Sysinfo.txt"});

            Intent emailIntent = Intent.createChooser(sendIntent, PtApplication.instance.getResources().getString(R.string.chooserTitle));

            PtTools.startIntentSafe(emailIntent, activity);
        } catch (Exception exception) {
            log.error("startUnhandledExceptionReport: " + exception.getMessage(), exception);
        }
    }
}
