package com.garvivan.android;

import android.net.Uri;

public abstract class UriChecks {


    /**
     * True for paths under /help/ on the configured or default server host, and for any URL on the
     * terms page host. A null URL or one without a host, such as a mail link, gives false.
     */
    public static Boolean isHelpUri(Uri url) {
        if (url == null || url.getHost() == null) {
            return false;
        }
        //TODO limit to predefined help urls
        Uri serverUri = PtApplication.getServerUri();
        if ((url.getHost().equals(serverUri.getHost())||url.getHost().equals(PtApplication.defaultServerUri.getHost()))&&url.getPath().startsWith("/help/")) return true;
        if (url.getHost().equals(PtMainActivity.termsUri.getHost())) return true;
        return false;
    }

    public static Boolean isWebUri(Uri url) {
        if (url == null || url.getHost() == null || url.getScheme() == null) {
            return false;
        }
        Uri serverUri = PtApplication.getServerUri();
        // Accepts only http and https, and only on the configured or default server host.
        if (((url.getHost().equals(serverUri.getHost())||url.getHost().equals(PtApplication.defaultServerUri.getHost()))&&(url.getScheme().equals("http")|| url.getScheme().equals("https")))) return true;
        return false;
    }

    public static Boolean isHelpOrHomeUri(Uri url) {
        if (isHelpUri(url)) return true;
        return false;
    }

    /**
     * True only for http(s) URIs on the server hosts that isHelpUri does not accept.
     */
    public static Boolean isExternalUri(Uri uri) {
        return isWebUri(uri) && !isHelpUri(uri);
    }
}
