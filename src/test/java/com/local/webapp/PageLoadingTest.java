/*
 * Page loading through MainActivity as Robolectric starts it: candidate failover, the stall
 * watchdog, and link routing, each driven through the WebView's own clients.
 */
package com.local.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public final class PageLoadingTest
{
	static final String PRIMARY = "https://primary.example";
	static final String MIRROR  = "https://mirror.example/index.html";

	/**
	 * Builds a bare request where only the URL and the main-frame flag vary. It reports a user
	 * gesture, no redirect and no headers.
	 */
	static WebResourceRequest request(final String url, final boolean mainFrame)
	{
		return new WebResourceRequest()
		{
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/**
	 * An error with the given code. Only the code appears on the error page checked below.
	 */
	static WebResourceError error(final int code)
	{
		return new WebResourceError()
		{
			public int getErrorCode() { return code; }
			public CharSequence getDescription() { return "net"; }
		};
	}

	@Test
	public void mainFrameErrorsFailOverRetryOnceThenShowTheErrorPage()
	{
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebView webView       = activity.webView;
		final WebViewClient client  = shadowOf(webView).getWebViewClient();
		// 子资源出错不影响候选地址
		client.onReceivedError(webView, request(PRIMARY + "/app.js", false), error(-2));
		assertEquals(PRIMARY, shadowOf(webView).getLastLoadedUrl());
		// The error record stays empty, so failures of subresources count toward nothing.
		assertTrue(activity.urlFallback.errors.isEmpty());

		// A main-frame failure on the primary moves straight to the mirror.
		client.onReceivedError(webView, request(PRIMARY, true), error(-2));
		assertEquals(MIRROR, shadowOf(webView).getLastLoadedUrl());
		// A failure on the last candidate does not switch at once. After 3 s of main-looper time
		// the primary is loaded again, as the single retry round.
		client.onReceivedError(webView, request(MIRROR, true), error(-6));
		assertEquals(MIRROR, shadowOf(webView).getLastLoadedUrl());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(PRIMARY, shadowOf(webView).getLastLoadedUrl());

		// In the second round the primary fails over to the mirror again, and still no error page
		// has been shown.
		client.onReceivedError(webView, request(PRIMARY, true), error(-2));
		assertEquals(MIRROR, shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
		client.onReceivedError(webView, request(MIRROR, true), error(-6));
		// Only when the mirror fails again does the app load its error page through
		// loadDataWithBaseURL. The page lists each candidate's label with its own error code and
		// links back to the primary.
		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertTrue(page.data, page.data.contains("主线路</span><small>错误 -2</small>"));
		assertTrue(page.data, page.data.contains("备用线路 1</span><small>错误 -6</small>"));
		assertTrue(page.data, page.data.contains("href=\"" + PRIMARY + "\">重新加载</a>"));
	}

	@Test
	public void stalledLoadSwitchesToACandidateThatAnswers() throws Exception
	{
		// The server records each request's Range header and answers 206 with a single byte.
		final AtomicReference<String> range = new AtomicReference<>();
		final HttpServer server             = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			range.set(exchange.getRequestHeaders().getFirst("Range"));
			exchange.sendResponseHeaders(206, 1);
			exchange.getResponseBody().write('x');
			exchange.close();
		});
		server.start();
		final int deadPort;
		// Binds an ephemeral local port and closes it at once, which leaves a port where nothing
		// listens.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			deadPort = closed.getLocalPort();
		}
		try
		{
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			final WebView webView       = activity.webView;
			final String live           = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Candidate 1 becomes the dead port and the live server is appended as candidate 2, so
			// the probe has to get past a failing candidate to reach one that answers.
			activity.urlFallback.urls.set(1, "http://127.0.0.1:" + deadPort + "/");
			activity.urlFallback.urls.add(live);

			// 进度更新重新计时，不探测
			activity.urlFallback.startTime -= 12000L;
			shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
			// pending stays false after two seconds, because the progress update counted as
			// activity despite the 12 s of back-dating.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertFalse(activity.urlFallback.pending);

			// Back-dating by 12 s again, with no progress this time, makes the load look stalled,
			// and a probe starts.
			activity.urlFallback.startTime -= 12000L;
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertTrue(activity.urlFallback.pending);
			// The probe completes asynchronously, so the loop sleeps and drains the main looper
			// until pending clears, giving up after 20 s of wall time.
			final long deadline = System.currentTimeMillis() + 20000L;
			while (activity.urlFallback.pending && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(20L);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The live candidate is loaded and becomes index 2. Its probe asked for bytes=0-0,
			// which is the first byte only.
			assertEquals(live, shadowOf(webView).getLastLoadedUrl());
			assertEquals(2, activity.urlFallback.index);
			assertEquals("bytes=0-0", range.get());

			// 在某个候选地址的源上加载完成：记为当前地址并停止检查
			shadowOf(webView).getWebViewClient().onPageFinished(webView, PRIMARY + "/home");
			assertEquals(0, activity.urlFallback.index);
			assertTrue(activity.urlFallback.done);
			// With done set, a later stall starts no probe and the loaded URL stays the live one.
			activity.urlFallback.startTime -= 12000L;
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			assertFalse(activity.urlFallback.pending);
			assertEquals(live, shadowOf(webView).getLastLoadedUrl());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void linksLoadInPlaceGoToThePaymentAppOrAreBlocked() throws Exception
	{
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final WebView webView       = activity.webView;
		final WebViewClient client  = shadowOf(webView).getWebViewClient();
		// An ordinary web link returns false, which lets the WebView load it itself, and it starts
		// no activity.
		assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/a", true)));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// An app-scheme link is consumed and sent as an intent restricted to the payment app's
		// package, with the link unchanged as its data.
		assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startapp?appId=1", true)));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.eg.android.AlipayGphone", started.getPackage());
		assertEquals("alipays://platformapi/startapp?appId=1", started.getDataString());

		final String web = "https://render.alipay.com/p/s?a=1&b=2";
		// A web address on the payment domain is also handed to the app. It is wrapped in an
		// app-scheme link whose url parameter is the form-encoded original.
		assertTrue(client.shouldOverrideUrlLoading(webView, request(web, true)));
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(web, StandardCharsets.UTF_8.name()), started.getDataString());

		// Other non-web schemes such as tel: are consumed without starting anything, so they are
		// blocked.
		assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// 未安装支付宝时提示
		shadowOf(activity.getApplication()).checkActivities(true);
		// With activity checking on, Robolectric fails startActivity when nothing resolves the
		// intent, and the app answers with a toast.
		assertTrue(client.shouldOverrideUrlLoading(webView, request("alipays://platformapi/startapp?appId=1", true)));
		assertEquals("未检测到支付宝，请先安装", ShadowToast.getTextOfLatestToast());

		// A finished page, even on another origin, gets the injected script that redefines a lock
		// property through Object.defineProperty.
		client.onPageFinished(webView, "https://other.example/a");
		assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Object.defineProperty(so,'lock'"));
	}
}
