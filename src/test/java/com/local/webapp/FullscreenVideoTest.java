/*
 * Fullscreen video through MainActivity as Robolectric starts it, driven through the WebView's
 * chrome client as the platform would call it.
 */
package com.local.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public final class FullscreenVideoTest
{
	/**
	 * Counts notifications, so each test can check that a callback was told exactly once or not at
	 * all.
	 */
	static final class Callback implements WebChromeClient.CustomViewCallback
	{
		final AtomicInteger hidden = new AtomicInteger();

		@Override
		public void onCustomViewHidden()
		{
			hidden.incrementAndGet();
		}
	}

	@Test
	public void videoCoversTheWindowLocksToItsShapeAndRestoresOnExit()
	{
		// setup() drives the activity through onCreate, so the chrome client read below is the one
		// the app installed.
		final MainActivity activity        = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebChromeClient chrome       = shadowOf(activity.webView).getWebChromeClient();
		final View video                   = new View(activity);
		final Callback callback            = new Callback();
		// The two-argument call carries no orientation hint, so the app probes the page for the
		// video's shape.
		chrome.onShowCustomView(video, callback);
		assertSame(activity.getWindow().getDecorView(), video.getParent());
		assertEquals(View.GONE, activity.webView.getVisibility());
		assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("videoWidth"));

		// The probe's answer is passed as a JSON string, the form evaluateJavascript delivers.
		// Portrait locks sensor portrait and leaves the bars hidden with swipe-to-reveal.
		shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"portrait\"");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());

		// Hiding must undo all of it: the view detached, the WebView visible, one notification and
		// free orientation.
		chrome.onHideCustomView();
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
		assertEquals(1, callback.hidden.get());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void hintsRetriesStaleResultsAndASecondRequest()
	{
		final MainActivity activity  = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
		// 给出横屏提示：立即锁定，不探测
		final View first             = new View(activity);
		final Callback firstCallback = new Callback();
		// With a hint no script is evaluated, so the shadow records no callback at all.
		chrome.onShowCustomView(first, 2, firstCallback);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertNull(shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());

		// 已在全屏中：新的请求立即结束
		final Callback second = new Callback();
		chrome.onShowCustomView(new View(activity), second);
		assertEquals(1, second.hidden.get());
		assertSame(first, activity.customView);
		chrome.onHideCustomView();

		// 未识别到视频：重试至第六次后保持自由旋转
		chrome.onShowCustomView(new View(activity), new Callback());
		// Kept so it can be replayed later as a result from a session that has ended.
		final ValueCallback<String> stale = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
		ValueCallback<String> probe       = stale;
		// Five unknown answers in the loop plus one after it make six. Each of the first five
		// leaves the orientation free, and after 350 ms of looper time a new probe callback has
		// replaced the old one.
		for (int tries = 1; tries < 6; tries++)
		{
			probe.onReceiveValue("\"unknown\"");
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
			ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
			probe = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
		}
		probe.onReceiveValue("\"unknown\"");
		ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
		// After the sixth answer no further script is evaluated, so the last callback is unchanged
		// and the orientation is set to SENSOR.
		assertSame(probe, shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		chrome.onHideCustomView();

		// 旧一轮全屏的结果不再生效
		chrome.onShowCustomView(new View(activity), new Callback());
		// stale was made under the previous session's number, so its portrait answer must not lock
		// the new session.
		stale.onReceiveValue("\"portrait\"");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}
}
