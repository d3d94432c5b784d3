/*
 * Decides when to show the rating prompt by counting distinct days on which checkAndShow runs. The
 * count and the time of its last update live in PtPreferences. checkAndShow bumps the count once
 * per new day and shows LikeThisAppDialogFragment once the count reaches 5, unless the prompt was
 * disabled or is already on screen.
 */
package app.support;

import android.text.format.DateUtils;

import com.garvivan.android.PtMainActivity;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LikeThisAppManager {
    private static final Logger log = LoggerFactory.getLogger("PtLikeThisApp");
    private final PtMainActivity activity;

    public LikeThisAppManager(PtMainActivity mainActivity) {
        activity = mainActivity;
    }

    public static void askMeLater() {
        log.debug("AskMeLater");

        // Resets the count to 1 with the current time, so the count must rise on four more new
        // days before the prompt appears again.
        PtPreferences.saveAppRunningDays(1, (new Date()).getTime());
    }

    static boolean shouldShow() {
        if (PtPreferences.likeThisAppDisabled)
            return false;
        return PtPreferences.appRunningDaysCount >= 5;
    }

    public void checkAndShow() {
        log.debug("check");

        if (PtPreferences.likeThisAppDisabled)
            return;

        // Compares whole days since the epoch, e.g. a stored time in day 19000 and a current time
        // in day 19001 differ, so the count grows by one; further calls during day 19001 change
        // nothing. Day boundaries fall at UTC midnight, not local midnight.
        if ((PtPreferences.appRunningDaysCountTime / DateUtils.DAY_IN_MILLIS) != ((new Date()).getTime() / DateUtils.DAY_IN_MILLIS)) {
            log.debug("Current AppRunningDaysCountTime: " + new Date(PtPreferences.appRunningDaysCountTime).toString());

            log.debug("Updating AppRunningDaysCount to " + (PtPreferences.appRunningDaysCount+1));
            PtPreferences.saveAppRunningDays(PtPreferences.appRunningDaysCount + 1, (new Date()).getTime());
        }

        if (shouldShow()) {
            // The class name is the fragment tag, the same one show uses, so a prompt already
            // added is not shown twice.
            if (activity.getSupportFragmentManager().findFragmentByTag(LikeThisAppDialogFragment.class.toString()) == null) {
                log.debug("Showing LikeThisApp");
                this.show();
            } else
                log.debug("Not showing LikeThisApp - already visible");
        }
    }

    public void show() {
        log.debug("show");

        LikeThisAppDialogFragment newFragment = LikeThisAppDialogFragment.newInstance();
        newFragment.show(activity.getSupportFragmentManager(), LikeThisAppDialogFragment.class.toString());
    }
}
