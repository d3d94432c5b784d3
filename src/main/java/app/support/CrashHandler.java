/*
 * Process-wide handler for uncaught exceptions: it builds a text report from the exception, the
 * app's package details and the full stack trace, and flags a missing WebView package anywhere in
 * the cause chain. It then logs the report, persists feedback data, opens the crash activity in a
 * new task and ends the process. All steps run on the crashing thread before System.exit, so the
 * report is logged before the activity is started.
 */
package app.support;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garvivan.android.PtApplication;
import com.garvivan.android.PtUncaughtExceptionActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler
    {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("PtUncaughtExceptionHandler");
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
        {
        StringBuffer buffer = new StringBuffer(ex.toString());
        buffer.append("\n\n");
        buffer.append("--------- Stack trace ---------\n\n");


        PackageInfo info;
        try {
            // Package details come from the running application's own package; if the lookup
            // fails, a note with the lookup error takes their place and the report goes on.
            info = PtApplication.instance.getPackageManager().getPackageInfo(PtApplication.instance.getPackageName(), PackageManager.GET_META_DATA);
            buffer.append("\n");
            buffer.append(" Package Name: ");
            buffer.append(info.packageName);
            buffer.append("\n");
            buffer.append(" versionCode: ");
            buffer.append(info.versionCode);
            buffer.append("\n");
            buffer.append(" versionName: ");
            buffer.append(info.versionName);
            buffer.append("\n");
            buffer.append(" firstInstallTime: ");
            buffer.append(new java.util.Date(info.firstInstallTime));
            buffer.append("\n");
            buffer.append(" lastUpdateTime: ");
            buffer.append(new java.util.Date(info.lastUpdateTime));
            buffer.append("\n\n");
        }
        catch (PackageManager.NameNotFoundException ex1) {
            buffer.append("\n");
            buffer.append("could not retrieve PackageInfo: ");
            buffer.append(ex1.getMessage());
            buffer.append("\n");
        }

        // Log.getStackTraceString gives the whole trace, including its Caused by sections, so the
        // headers added below carry no cause text of their own.
        buffer.append(android.util.Log.getStackTraceString(ex));
        
        // Becomes true when the exception itself or any cause is a NameNotFoundException whose
        // message mentions the WebView package; it is later handed to the crash activity.
        boolean tombstoneExceptionCaused = false;
        // search for "com.google.android.webview" NameNotFoundException
        Throwable cause = ex;
        if (ex instanceof PackageManager.NameNotFoundException && ex.getMessage().contains("com.google.android.webview"))
            tombstoneExceptionCaused = true;
        else {
            // search all causes
            do {
                // Walks down the cause chain, adding one Cause header per cause, and stops at the
                // first match. Example: for the chain A -> B (matching) -> C it stops with cause
                // at B after one header, and the loop below adds the header for C.
                cause = cause.getCause();
                if (cause != null) {
                    buffer.append("\n");
                    buffer.append("--------- Cause ---------\n");
                    if (tombstoneExceptionCaused || (cause instanceof PackageManager.NameNotFoundException && cause.getMessage().contains("com.google.android.webview")))
                        tombstoneExceptionCaused = true;
                }
            }
            while (cause != null && !tombstoneExceptionCaused);
        }
        
        // the remaining causes still get a header
        while (cause != null) {
            // Continues from where the search stopped, so each remaining cause still gets a
            // header; if the search ran to the end, cause is already null and nothing is added.
            cause = cause.getCause();
            if (cause != null) {
            buffer.append("\n");
            buffer.append("--------- Cause ---------\n");
            }
        }
    
        buffer.append("-------------------------------\n\n");
    
        if (tombstoneExceptionCaused)
            {
            buffer.append("\n");
            buffer.append("com.google.android.webview was not found!\n");
            buffer.append("-------------------------------\n\n");
            }
        
        logger.error(buffer.toString());
        
        try {
            FeedbackSender.persistFeedbackInformation(PtApplication.instance, null, null);
            }
        catch (Exception e) {
            // A failure here is only logged, so the crash activity is still started.
            logger.error("Could not persist Feedback information" + e.toString());
            }
        
        Intent intent = new Intent(PtApplication.instance, PtUncaughtExceptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the crash activity whether the missing WebView package was found in the chain.
        intent.putExtra("WebviewNotFound", tombstoneExceptionCaused);
        PtTools.startIntentSafe(intent, PtApplication.instance);
        // Ends the process with status 1 once the crash activity has been requested, so the app
        // does not carry on in the state that threw.
        System.exit(1);
        }
    }
