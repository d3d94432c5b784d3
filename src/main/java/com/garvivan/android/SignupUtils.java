/*
 * Decides which URL the app opens first, and builds a signup URL pre-filled from device profile
 * data on a background thread. resolveUri chooses between a caller's override, the signup page in
 * "request" mode, and the user's home page on the server, based on the stored username and the
 * suppress flag. SignupUriTask runs buildSignupUrl off the main thread and reports back through
 * SignupListener. onProgress(true) is sent before profile collection starts, and onResult gets the
 * finished URL.
 */
package com.garvivan.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.garvivan.android.UserProfileUtils.UserProfile;

import app.support.PtPreferences;

public abstract class  SignupUtils {
    /**
     * Both methods are called on the main thread through the task's progress and post-execute
     * hooks.
     */
    public interface SignupListener {
        public void onResult(String signupUrl);
        public void onProgress(Boolean indeterminate);
    }

    static private final Logger logger = LoggerFactory.getLogger("PtSignupUtils");

    static Logger getLogger() {
        return logger;
    }

    /**
     * Order of choice: an explicit override wins; otherwise, with no username stored and the
     * signup page not suppressed, the signup page is opened; otherwise the server URI is used with
     * the username appended as a raw suffix.
     */
    public static String resolveUri(final Uri overrideUri) {
        if (overrideUri != null) {
            // explicitly expressed override for the url to open
            getLogger().debug("Returning overrideUri: " + overrideUri.toString());
            return overrideUri.toString();
        } else if (!PtPreferences.suppressSignupPage && (PtPreferences.garvivanUsername == null || PtPreferences.garvivanUsername.isEmpty())) {
            // signup page should be loaded, since we have no user configured and the signup page was not 'permanently' suppressed the resulting url should be the signup page with withSignupData=request in order to read the result from web
            Uri.Builder uriBuilder = PtApplication.getSignupServerUri().buildUpon();
            uriBuilder.appendQueryParameter("withSignupData", "request");
            getLogger().debug("Returning getURI_SIGNUP");
            return uriBuilder.build().toString();
        } else {
            // no override, no signup => home/main page
            getLogger().debug("Returning getURI_HOME");
            // With a username "abc", the server URI string followed by "abc" is returned. When the
            // suppress flag led here with no username, nothing is appended.
            return PtApplication.getServerUri().toString() + (PtPreferences.garvivanUsername == null ? "" : PtPreferences.garvivanUsername);
        }
    }

    /**
     * Started with execute(context). The first Context is what the profile lookup uses.
     */
    public static class SignupUriTask extends AsyncTask<Context, Boolean, String> {
        private final SignupListener listener;

        public SignupUriTask(SignupListener listener) {
            this.listener = listener;
        }

        /**
         * Always returns at least the signup URI with withSignupData=fill, unless the task was
         * already cancelled, in which case it returns null.
         */
        protected String buildSignupUrl(Context... context){
            if(isCancelled()) return null;
            // Sends onProgress(true) to the listener on the main thread through onProgressUpdate,
            // before the profile lookup that may take time.
            super.publishProgress(true);
            Uri.Builder uriBuilder = PtApplication.getSignupServerUri().buildUpon();
            uriBuilder.appendQueryParameter("withSignupData", "fill");
            UserProfile userProfile=null;
            // A failure to build the profile, including an empty context array, is only logged;
            // the URL then carries no profile fields.
            try{
                userProfile = UserProfileUtils.getUserProfile(context[0]);
            } catch (Exception e){
                getLogger().error("PtSignupUtils.doInBackground: Exception caught in PtUserProfileUtils.getPtUserProfile: " + e.getMessage(), e);
            }
            // A separate try keeps the parameters already appended when a later getter throws, so
            // the URL still comes back with part of the profile data.
            try {
                // Each field is added only when present. The query names (nameprefix, firstname,
                // lastname, address1_country, emailaddress1) are what the signup page reads.
                if (userProfile != null) {
                    // otherwise we can add some user profile data to the signup url...
                    UserProfile.NameEntry ne = userProfile.getName();
                    if (ne != null) {
                        if (ne.namePrefix != null) {
                            uriBuilder.appendQueryParameter("nameprefix", ne.namePrefix);
                        }
                        if (ne.nameGiven != null) {
                            uriBuilder.appendQueryParameter("firstname", ne.nameGiven);
                        }
                        if (ne.nameFamily != null) {
                            uriBuilder.appendQueryParameter("lastname", ne.nameFamily);
                        }
                    }
                    String chosenCountry = userProfile.getCountry();
                    if (chosenCountry != null) {
                        uriBuilder.appendQueryParameter("address1_country", chosenCountry);
                    }
                    String email = userProfile.getEmail();
                    if (email != null) {
                        uriBuilder.appendQueryParameter("emailaddress1", email);
                    }
                }
            } catch (Exception e){
                getLogger().error("PTSignupUtils.doInBackground: exception caught while appending of params to the signup URL: " + e.getMessage(), e);
            }
            getLogger().debug("Returning calculated uri");
            return uriBuilder.build().toString();
        }

        protected void notifyResult(String signupURL){
            // Forwards the result to the listener. AsyncTask calls onCancelled rather than
            // onPostExecute for a cancelled task, so a cancelled task does not report here.
            super.onPostExecute(signupURL);
            listener.onResult(signupURL);
        }

        protected void notifyProgress(Boolean... indeterminate){
            super.onProgressUpdate(indeterminate);
            // Only the first value is passed on; publishProgress here always sends a single true.
            listener.onProgress(indeterminate[0]);
        }

        protected String doInBackground(Context ... context ){
            return buildSignupUrl(context);
        }

        protected void onPostExecute(String signupURL){
            notifyResult(signupURL);
        }

        protected void onProgressUpdate(Boolean... progress) {
            notifyProgress(progress);
        }
    }
}
