/*
 * Static wrapper that turns on the platform's Safe Browsing check for a WebView's settings.
 */
package app.fallback;

import android.webkit.WebSettings;

public abstract class WebSettingsHelper
{
	public static void enableSafeBrowsing(final WebSettings settings)
	{
		settings.setSafeBrowsingEnabled(true);
	}
}
