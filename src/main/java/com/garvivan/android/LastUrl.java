/*
 * Tracks two URLs, a regular one and a help one, plus a flag saying which was set most recently;
 * getCurrentState picks the matching slot from that flag. saveState and restoreState copy both
 * URLs and the flag to and from a Bundle under fixed keys, which must stay identical between the
 * two methods.
 */
package com.garvivan.android;

import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last url and the last help url.
 */
public class LastUrl
  {
  public final static Logger logger = LoggerFactory.getLogger("PtLastUrl");

  static public class UrlState
    {
    /**
     * Null until set or restored.
     */
    String url = null;
    final Boolean isHelpUrl;

    public UrlState(Boolean isHelpUrl)
    {
      this.isHelpUrl = isHelpUrl;
    }
  }

  private final UrlState urlState = new UrlState(false);
  private final UrlState helpUrlState = new UrlState(true);

  /**
   * The choice follows whichever of setUrl or setHelpUrl ran last, or the flag restored from a
   * Bundle.
   */
  synchronized public UrlState getCurrentState()
  /**
   * @return the url state object for the current Url.
   */
  {
    if (this.wasHelpUrl)
      return this.helpUrlState;
    else
      return this.urlState;
  }

  /**
   * Starts false, so the regular slot is current until setHelpUrl is called.
   */
  private Boolean wasHelpUrl = false;

  /**
   * Returns the regular URL even while the help URL is current.
   */
  synchronized public String getUrl()
  {
    return this.urlState.url;
  }


  public void restoreState(Bundle savedInstanceState)
  {
    logger.debug("restoreState");
    // A missing flag key keeps the current value, while missing URL keys reset the URLs to null.
    this.wasHelpUrl = savedInstanceState.getBoolean("GlobalPtLastUrl.mWasHelpUrl", this.wasHelpUrl);
    this.urlState.url = savedInstanceState.getString("GlobalPtLastUrl.mUrl.mUrl", null);
    this.helpUrlState.url = savedInstanceState.getString("GlobalPtLastUrl.mHelpUrl.mUrl", null);
    logger.debug("restored: " + this.toString());
  }

  public void saveState(Bundle outState)
  {
    logger.debug("saveState: " + this.toString());
    outState.putBoolean("GlobalPtLastUrl.mWasHelpUrl", this.wasHelpUrl);
    outState.putString("GlobalPtLastUrl.mUrl.mUrl", this.urlState.url);
    outState.putString("GlobalPtLastUrl.mHelpUrl.mUrl", this.helpUrlState.url);
  }

  synchronized public void setHelpUrl(String url)
  {
    logger.debug("setHelpUrl: " + url);
    this.helpUrlState.url = url;
    this.wasHelpUrl = true;
  }

  synchronized public void setUrl(String url)
  {
    logger.debug("setUrl: "+url);
    this.urlState.url = url;
    this.wasHelpUrl = false;
  }

  @Override
  public String toString()
  {
    return "mWasHelpUrl: " + this.wasHelpUrl + "; mUrl: " + this.urlState.url + "; mHelpUrl: " + this.helpUrlState.url;
  }

}
