/*
 * The app's only activity: one full-screen WebView that draws edge to edge and loads its site
 * through UrlFallback. The classes in app.fallback do the work; this class wires them to the
 * WebView and holds the state and helpers they share: the long-press QR lookup (imageLoading, the
 * touch point, fetchImage, downloadImage) and the fullscreen video (customView, fullscreenSeq).
 */
package com.local.webapp;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.fallback.FullscreenChromeClient;
import app.fallback.ImageDecodeTask;
import app.fallback.ImageLongClickListener;
import app.fallback.InsetsPaddingListener;
import app.fallback.PageLoadClient;
import app.fallback.QrScanTask;
import app.fallback.TouchPointListener;
import app.fallback.UrlFallback;
import app.fallback.UrlSchemeUtils;
import app.fallback.VideoOrientationProbe;
import app.fallback.WebSettingsHelper;
import app.fallback.WindowInsetsHelper;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app.fallback classes get this activity and read or write its public fields directly, so
 * these fields are their shared state. imageLoading is an AtomicBoolean because fetchImage hands
 * this activity to background threads.
 */
public final class MainActivity extends Activity
{
	/**
	 * Created once in onCreate and not replaced. The tests reach the WebView's shadow through this
	 * field.
	 */
	public WebView webView;
	/**
	 * Built at the end of onCreate, and its first load starts there. The tests read and change its
	 * candidate list and load state through this field.
	 */
	public UrlFallback urlFallback;
	/**
	 * True while a long-press image lookup is running. fetchImage expects it to be set already,
	 * and the tests show that image long presses made while it is set are consumed and start
	 * nothing.
	 */
	public final AtomicBoolean imageLoading = new AtomicBoolean(false);
	/**
	 * Start of the last touch, kept for the long-press lookup together with touchStartY.
	 */
	public float touchStartX;
	public float touchStartY;
	/**
	 * Non-null exactly from an accepted enterFullscreen until the next exitFullscreen. Both
	 * methods use it as the is-fullscreen flag.
	 */
	public View customView;
	/**
	 * Counts fullscreen sessions. It is raised once for each accepted enterFullscreen and is never
	 * reset here, so each session gets its own number to hand to VideoOrientationProbe.
	 */
	public int fullscreenSeq;
	/**
	 * Callback of the current or most recent session. exitFullscreen notifies it, and it is not
	 * cleared afterwards.
	 */
	public WebChromeClient.CustomViewCallback customViewCallback;

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Called before setContentView. The space the bars and keyboard take is then given back as
		// padding by the root's insets listener.
		WindowInsetsHelper.setEdgeToEdge(getWindow());
		// 根布局把系统栏与输入法的尺寸转为内边距
		final FrameLayout root = new FrameLayout(this);
		root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
		webView                = new WebView(this);
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
		// 页面自身的脚本需要 JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		WebSettingsHelper.enableSafeBrowsing(webView.getSettings());
		// Both clients and both listeners are attached before the first load below, so callbacks
		// from that load already reach them.
		webView.setWebViewClient(new PageLoadClient(this));
		webView.setWebChromeClient(new FullscreenChromeClient(this));
		webView.setOnTouchListener(new TouchPointListener(this));
		webView.setOnLongClickListener(new ImageLongClickListener(this));
		// 从首个候选地址开始加载
		urlFallback = new UrlFallback(this, webView);
		urlFallback.loadCandidate(0);
	}

	// 在后台取得图片并识别二维码；调用前 imageLoading 已置位
	public final void fetchImage(final String url)
	{
		// A data URL already carries the image bytes, so it goes straight to the QR scan with no
		// network request, as for data:image/png;base64,... from an inline image.
		if (url.startsWith("data:"))
		{
			new Thread(new QrScanTask(this, url, 0)).start();
		}
		else
		{
			// 带上浏览器标识、Cookie 与当前页面作为来源
			new Thread(new ImageDecodeTask(this, url, webView.getSettings().getUserAgentString(), CookieManager.getInstance().getCookie(url), webView.getUrl())).start();
		}
	}

	// GET 下载图片并解码；失败时抛出异常
	public static Bitmap downloadImage(final String path, final String userAgent, final String cookie, final String referer) throws IOException
	{
		// path must be an http or https URL, since the connection is cast to HttpURLConnection.
		final HttpURLConnection connection = (HttpURLConnection)new URL(path).openConnection();
		try
		{
			// Both timeouts are in milliseconds: up to 3 s to connect and 3.5 s between reads. A
			// dead host therefore fails within seconds instead of blocking the scan thread with no
			// limit.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3500);
			connection.setRequestMethod("GET");
			if (userAgent != null)
			{
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if (cookie != null)
			{
				connection.setRequestProperty("Cookie", cookie);
			}
			if (referer != null)
			{
				connection.setRequestProperty("Referer", referer);
			}
			// The whole body is buffered in memory first because decodeSampledBitmap takes a byte
			// array. It is read in 8 KB chunks until read returns -1 at the end of the stream.
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer              = new byte[8192];
			// For HTTP error statuses getInputStream throws IOException, so such responses reach
			// the caller as a failure and are never decoded.
			try (InputStream in = connection.getInputStream())
			{
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					body.write(buffer, 0, read);
				}
			}
			return UrlSchemeUtils.decodeSampledBitmap(body.toByteArray());
		}
		finally
		{
			// Runs on success and on every exception, so the connection is released either way.
			connection.disconnect();
		}
	}

	public static void recycleBitmap(final Bitmap bitmap)
	{
		// Accepts null and already recycled bitmaps, so a second call on the same bitmap does
		// nothing.
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
	}

	public static boolean isHttpUrl(final String url)
	{
		return url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8);
	}

	// 支付宝的 scheme，或 alipay.com 及其子域名下的网址
	public static boolean isAlipayUrl(final String url)
	{
		final Uri uri       = Uri.parse(url);
		final String scheme = uri.getScheme();
		// The comparison ignores case, and a null scheme, as for a relative string, matches none
		// of the three.
		if ("alipays".equalsIgnoreCase(scheme) || "alipay".equalsIgnoreCase(scheme) || "alipayqr".equalsIgnoreCase(scheme))
		{
			return true;
		}
		final String host   = uri.getHost();
		// The host must be alipay.com itself or end in .alipay.com. So render.alipay.com passes,
		// while notalipay.com fails because the dot is required. URIs without a host, such as
		// mailto:, give null and return false.
		return UrlSchemeUtils.isHttpScheme(scheme) && host != null && ("alipay.com".equalsIgnoreCase(host) || host.toLowerCase(Locale.ROOT).endsWith(".alipay.com"));
	}

	// evaluateJavascript 的结果是 JSON 编码的值；只接受字符串
	public static String decodeJsonString(final String json)
	{
		// A null input gives null.
		if (json == null)
		{
			return null;
		}
		try
		{
			// nextValue reads only the first JSON value. "\"portrait\"" yields portrait, while
			// "null" gives JSONObject.NULL and "42" an Integer, and both of those map to null
			// below.
			final Object value = new JSONTokener(json).nextValue();
			return value instanceof String ? (String)value : null;
		}
		catch (final JSONException bad)
		{
			// Malformed JSON also gives null, so callers have a single failure value to test.
			return null;
		}
	}

	/**
	 * Static, with the activity passed in explicitly. A refused request leaves every field
	 * untouched, while an accepted one holds the window until exitFullscreen.
	 */
	public static void enterFullscreen(final MainActivity activity, final View view, final int orientation, final WebChromeClient.CustomViewCallback callback)
	{
		// 已在全屏中，立即结束新的请求
		if (activity.customView != null)
		{
			// The shown view and its callback stay in place; only the new caller is told that its
			// view was hidden.
			callback.onCustomViewHidden();
			return;
		}
		activity.customView         = view;
		activity.customViewCallback = callback;
		// Raised before the probe below is created, so the probe receives this session's number
		// and results tied to an earlier number can be told apart.
		activity.fullscreenSeq++;
		((ViewGroup)activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The video now sits on the decor view, above the root and its inset padding, and the
		// WebView is hidden behind it.
		activity.webView.setVisibility(View.GONE);
		// A nonzero orientation is applied at once and the bars are hidden here. With 0,
		// hideSystemBars is not called in this method, and the probe's path decides both.
		if (orientation != 0)
		{
			activity.setRequestedOrientation(orientation);
			activity.hideSystemBars();
		}
		else
		{
			// 未给出方向时按视频宽高比判断
			new VideoOrientationProbe(activity, activity.fullscreenSeq, 0).run();
		}
	}

	public final void exitFullscreen()
	{
		// Returns when nothing is shown, so repeated or unmatched hide requests do nothing.
		if (customView == null)
		{
			return;
		}
		((ViewGroup)getWindow().getDecorView()).removeView(customView);
		// Cleared before the callback runs, so an exitFullscreen reached again while
		// onCustomViewHidden executes stops at the null check above.
		customView = null;
		webView.setVisibility(View.VISIBLE);
		customViewCallback.onCustomViewHidden();
		// 恢复方向与系统栏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
	}

	public final void hideSystemBars()
	{
		final WindowInsetsController controller = getWindow().getInsetsController();
		controller.hide(WindowInsets.Type.systemBars());
		// The swipe behaviour is set after hiding. The fullscreen test expects
		// BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE once a probed video is locked.
		WindowInsetsHelper.setBarsSwipeBehavior(controller);
	}
}
