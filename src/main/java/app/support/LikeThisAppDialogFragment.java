/*
 * Shows a rating prompt asking whether the user likes the app and routes the answer to a follow-up
 * dialog. The fragment's own dialog cannot be cancelled by back or an outside touch, and its
 * content comes from onCreateView. The like and dislike buttons disable future prompts and open an
 * AlertDialog that either opens the store listing or starts a feedback email. The optional cancel
 * button postpones the prompt through LikeThisAppManager.askMeLater. The activity stored in
 * onAttach is the context for these follow-up dialogs.
 */
package app.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.garvivan.android.PtApplication;

import support.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LikeThisAppDialogFragment extends androidx.appcompat.app.AppCompatDialogFragment {
    private static final Logger log = LoggerFactory.getLogger("PtLikeThisAppDialogFragment");
    /**
     * Set in onAttach; used to build the follow-up dialogs and as the target for intents started
     * from their buttons.
     */
    Activity activity = null;

    public static LikeThisAppDialogFragment newInstance() {
        log.debug("newInstance");
        return new LikeThisAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.debug("onCreateDialog");

        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.dialogTheme);
        dialog.setTitle(R.string.dialogTitle);
        // Back and outside taps are blocked, so the prompt closes only through its own buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        log.debug("onAttach");

        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Dialog shown after the dislike button: its positive button opens a feedback email with
     * device info attached, its negative button only closes it.
     */
    private Dialog buildDontLikeDialog() {
        log.debug("getDontLikeDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.setCancelable(true)
                .setMessage(R.string.dontLikeMessage)
                .setPositiveButton(R.string.sendFeedbackButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A null activity is only logged; the feedback call still runs with it.
                        if (activity == null)
                            log.warn("mActivity is null in DontLikeDialog PositiveButton!");
                        FeedbackSender.startFeedbackWithSysinfo(activity, "garvivan for Android feedback: Don't like");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This cancels only the AlertDialog, which is separate from the fragment's
                        // dialog, so the fragment's onCancel and askMeLater are not triggered.
                        dialog.cancel();
                    }
                })
                .create();
    }

    private Dialog buildLikeDialog() {
        log.debug("getLikeDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.setCancelable(true)
                .setMessage(R.string.likeMessage)
                .setPositiveButton(R.string.rateButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity == null)
                            log.warn("mActivity is null in LikeDialog PositiveButton!");

                        // Tries the store app's market scheme first.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PtApplication.instance.getPackageName()));

                        try {
                            activity.startActivity(intent);

                        } catch (Exception e) {
                            // If startActivity throws, for example because no app handles the
                            // market URI, the same listing is opened as a web page through
                            // startIntentSafe.
                            PtTools.startIntentSafe(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PtApplication.instance.getPackageName())),
                                    activity
                            );
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        log.debug("onCancel");

        super.onCancel(dialogInterface);

        // Cancelling resets the running-day count to 1, so the prompt returns only after the count
        // climbs back to the threshold checked in LikeThisAppManager.shouldShow.
        LikeThisAppManager.askMeLater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log.debug("onCreateView");

        View v = inflater.inflate(R.layout.like_this_app_dialog, container);

        Button positiveButton = v.findViewById(R.id.likeButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling before the follow-up means the prompt is not shown again, whatever the
                // user picks there.
                PtPreferences.setLikeThisAppDisabled();
                buildLikeDialog().show();
                // dismiss rather than cancel, so onCancel does not run and the askMeLater reset is
                // skipped.
                getDialog().dismiss();
            }
        });

        Button negativeButton = v.findViewById(R.id.dontLikeButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PtPreferences.setLikeThisAppDisabled();
                buildDontLikeDialog().show();
                getDialog().dismiss();
            }
        });

        Button cancelButton = v.findViewById(R.id.cancelButton);
        // The cancel button is optional in the layout; without it the prompt closes only through
        // like or dislike.
        if (cancelButton != null)
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                }
            });

        return v;
    }

    @Override
    public void onDetach() {
        log.debug("onDetach");

        super.onDetach();
    }
}
