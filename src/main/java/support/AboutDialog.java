/*
 * Builds an AlertDialog titled with the version name, whose list items come from the aboutPages
 * string array. The tapped index picks the Uri at the same position in pages, which is then loaded
 * in the activity's help view.
 */
package support;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.garvivan.android.PtApplication;
import com.garvivan.android.PtMainActivity;

/**
 * Shows the version name and offers the about, FAQ, privacy, terms, imprint and feedback pages;
 * the chosen page opens in the help drawer.
 */
public class AboutDialog {
    /**
     * Must match R.array.aboutPages item for item. The click's index reads this array directly, so
     * a string array with more items than this one would index past its end.
     */
    private static final Uri[] pages = new Uri[]{PtMainActivity.aboutUri, PtMainActivity.faqUri, PtMainActivity.privacyUri,
            PtMainActivity.termsUri, PtMainActivity.imprintUri, PtMainActivity.feedbackUri};

    private final PtMainActivity activity;

    public AboutDialog(PtMainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.aboutTitle, PtApplication.getVersionName()))
                .setItems(R.array.aboutPages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.loadUrlInWebViewHelp(pages[which].toString());
                        // Dismissed only after the load has been handed to the activity.
                        dialog.dismiss();
                    }
                })
                .create().show();
    }
}
