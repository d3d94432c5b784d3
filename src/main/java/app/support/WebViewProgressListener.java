/*
 * Receives page loading progress as a percentage value.
 */
package app.support;

public interface WebViewProgressListener
	{
  public void setWebViewProgress(int percentage);
	}
