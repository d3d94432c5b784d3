/*
 * Keeps the three values that describe one download request and derives the file name from them.
 * It writes them into a Bundle, or reads them back, under keys prefixed by a name the caller
 * picks, so several instances can share one Bundle.
 */
package support;

import android.os.Bundle;
import android.webkit.URLUtil;

/**
 * A file that the web page asked to download.
 */
public class DownloadInfo {
    public String url;
    public String contentDisposition;
    public String mimeType;

    public DownloadInfo(String url, String contentDisposition, String mimeType) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }

    /**
     * The name from the Content-Disposition or the URL; "downloadfile…" when neither gives one.
     */
    public String getFileName() {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * Reads the keys that saveToBundle wrote under the same name; a missing key gives null. For
     * example, name "pending" reads "pending.mUrl".
     */
    public void restoreFromBundle(String name, Bundle savedInstanceState) {
        url = savedInstanceState.getString(name + ".mUrl", null);
        contentDisposition = savedInstanceState.getString(name + ".mContentDisposition", null);
        mimeType = savedInstanceState.getString(name + ".mMimeType", null);
    }

    public void saveToBundle(String name, Bundle outState) {
        outState.putString(name + ".mUrl", url);
        outState.putString(name + ".mContentDisposition", contentDisposition);
        outState.putString(name + ".mMimeType", mimeType);
    }
}
