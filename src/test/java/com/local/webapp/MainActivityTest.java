/*
 * Launch test: Robolectric starts MainActivity as Android would, under the app's own manifest.
 */
package com.local.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.fallback.FullscreenChromeClient;
import app.fallback.PageLoadClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest
{
	@Test
	public void startsOnPrimaryWithTheAppClients()
	{
		// setup() runs onCreate under the app manifest, and the package name check confirms that
		// manifest was the one used.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("com.local.webapp", activity.getPackageName());
		// The first load is candidate 0, the primary address that the other tests share.
		assertEquals("https://primary.example", shadowOf(activity.webView).getLastLoadedUrl());
		assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof PageLoadClient);
		assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof FullscreenChromeClient);
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
	}
}
