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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of the rating prompt. The like and don't-like buttons turn off further prompts and
 * open a follow-up dialog.
 */
public class LikeThisAppDialogFragment extends androidx.appcompat.app.AppCompatDialogFragment {
    private static final Logger log = LoggerFactory.getLogger("PtLikeThisAppDialogFragment");
    Activity activity = null;

    public static LikeThisAppDialogFragment newInstance() {
        log.debug("newInstance");
        return new LikeThisAppDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.debug("onCreateDialog");

        // Neither back nor an outside touch closes it, so only the buttons in the layout end it.
        AppCompatDialog dialog = new AppCompatDialog(m(), StyleResources.dialogTheme);
        dialog.setTitle(StringResources.dialogTitle);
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
     * Follow-up for an unhappy user: offers to send feedback with only the system info attached.
     */
    private Dialog buildDontLikeDialog() {
        log.debug("getDontLikeDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.d(true)
                .i(StringResources.dontLikeMessage)
                .q(StringResources.sendFeedbackButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity == null)
                            log.warn("mActivity is null in DontLikeDialog PositiveButton!");
                        // A null activity only logs a warning; startFeedbackWithSysinfo catches
                        // its own exceptions.
                        FeedbackSender.startFeedbackWithSysinfo(activity, "garvivan for Android feedback: Don't like");
                        dialog.dismiss();
                    }
                })
                .m(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .a();
    }

    /**
     * Follow-up for a happy user: opens the store listing for this package.
     */
    private Dialog buildLikeDialog() {
        log.debug("getLikeDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.d(true)
                .i(StringResources.likeMessage)
                .q(StringResources.rateButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (activity == null)
                            log.warn("mActivity is null in LikeDialog PositiveButton!");

                        // The market: scheme needs a store app. If starting it throws, the web
                        // listing over https is opened instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PtApplication.instance.getPackageName()));

                        try {
                            activity.startActivity(intent);
                            PtTools.startIntentSafe(intent, activity);

                        } catch (Exception e) {
                            PtTools.startIntentSafe(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PtApplication.instance.getPackageName())),
                                    activity
                            );
                        }

                        dialog.dismiss();
                    }
                })
                .m(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .a();
    }

    /**
     * Cancelling means "not now": the day counter is reset rather than disabled, so the prompt
     * returns later.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        log.debug("onCancel");

        super.onCancel(dialogInterface);

        LikeThisAppManager.askMeLater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log.debug("onCreateView");

        View v = inflater.inflate(LayoutResources.likeThisAppDialog, container);

        Button positiveButton = (Button) v.findViewById(IdResources.likeButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the follow-up is shown, so the prompt never returns whatever the
                // user does next.
                PtPreferences.setLikeThisAppDisabled();
                buildLikeDialog().show();
                N1().dismiss();
            }
        });

        Button negativeButton = (Button) v.findViewById(IdResources.dontLikeButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the like button: prompts are switched off before the follow-up
                // appears.
                PtPreferences.setLikeThisAppDisabled();
                buildDontLikeDialog().show();
                N1().dismiss();
            }
        });

        Button cancelButton = (Button) v.findViewById(IdResources.cancelButton);
        // The cancel button is optional in the layout, hence the null check.
        if (cancelButton != null)
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    N1().cancel();
                }
            });

        return v;
    }

    @Override
    public void x0() {
        log.debug("onDetach");

        super.x0();
    }
}
