/*
 * Long-press QR recognition through MainActivity as Robolectric starts it, calling the long-click
 * listener that the app set on its WebView, with QR images made here.
 */
package com.local.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public final class QrLongPressTest
{
	static final String PAGE = "https://primary.example";

	// 生成二维码 PNG；text 为 null 时是一张空白图片
	static byte[] png(final String text) throws Exception
	{
		// Null text gives no matrix, and the loop then paints every pixel white. Otherwise each of
		// the 240 x 240 pixels copies one matrix bit, black where the bit is set.
		final BitMatrix matrix = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		final Bitmap bitmap    = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++)
		{
			for (int x = 0; x < 240; x++)
			{
				bitmap.setPixel(x, y, matrix != null && matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the modules come through compression exactly; the quality value is
		// ignored for PNG.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static String dataUrl(final String text) throws Exception
	{
		// NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
		return "data:image/png;base64," + Base64.encodeToString(png(text), Base64.NO_WRAP);
	}

	static boolean longPress(final MainActivity activity, final int type, final String extra)
	{
		// Sets the hit-test result that the listener will read, then calls the listener the app
		// installed. The boolean tells whether the press was consumed.
		shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		return shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView);
	}

	static void awaitScan(final MainActivity activity) throws InterruptedException
	{
		// The scan finishes asynchronously and its results reach the main looper, so the loop
		// sleeps and drains it until imageLoading clears or 20 s pass. The assert then shows that
		// the path taken released the flag.
		final long deadline = System.currentTimeMillis() + 20000L;
		while (activity.imageLoading.get() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20L);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(activity.imageLoading.get());
	}

	@Test
	public void qrTextOffersTheWholeTextToCopyAndQrUrlLoads() throws Exception
	{
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Appends 11-character pieces to the 5-character prefix until the text reaches at least
		// 200 characters: 5 + 18 x 11 = 203.
		final StringBuilder text    = new StringBuilder("note:");
		while (text.length() < 200)
		{
			text.append(" plain text");
		}
		assertTrue(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, dataUrl(text.toString())));
		awaitScan(activity);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("图片中识别到二维码", shadowOf(dialog).getTitle());
		// The neutral button copies, and the clipboard must hold all 203 characters.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ClipboardManager clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text.toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());

		// A QR code holding a web URL is loaded in the WebView instead of being shown in a dialog.
		assertTrue(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, dataUrl("https://pay.example/order?id=7")));
		awaitScan(activity);
		assertEquals("https://pay.example/order?id=7", shadowOf(activity.webView).getLastLoadedUrl());

		// 支付宝链接交给支付宝
		assertTrue(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, dataUrl("alipayqr://platformapi/startapp?saId=10000007")));
		awaitScan(activity);
		// The intent is restricted to the payment app's package, as in the link routing test.
		assertEquals("com.eg.android.AlipayGphone", shadowOf(activity).getNextStartedActivity().getPackage());
	}

	@Test
	public void httpImageIsDownloadedWithThePageHintsAndScanned() throws Exception
	{
		// The served image encodes a URL, so a successful download and scan shows up as that URL
		// being loaded.
		final byte[] image               = png("https://pay.example/from-download");
		final AtomicReference<Headers> seen = new AtomicReference<>();
		final HttpServer server          = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			seen.set(exchange.getRequestHeaders());
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		try
		{
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			final String url            = "http://127.0.0.1:" + server.getAddress().getPort() + "/qr.png";
			// A cookie set for the image URL must reach the server, which shows that fetchImage
			// looked it up by the image's address.
			CookieManager.getInstance().setCookie(url, "session=abc");
			assertTrue(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, url));
			awaitScan(activity);
			assertEquals("https://pay.example/from-download", shadowOf(activity.webView).getLastLoadedUrl());
			// The Referer is the page the WebView last loaded, the primary address.
			assertEquals(PAGE, seen.get().getFirst("Referer"));
			assertEquals("session=abc", seen.get().getFirst("Cookie"));
			assertEquals(activity.webView.getSettings().getUserAgentString(), seen.get().getFirst("User-Agent"));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void pageScriptFindsTheImageOrReleasesTheFlag() throws Exception
	{
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 图片链接：由页面脚本按长按点查找图片
		assertTrue(longPress(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, PAGE + "/link"));
		assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("elementFromPoint"));
		shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(dataUrl("https://pay.example/from-script")));
		awaitScan(activity);
		assertEquals("https://pay.example/from-script", shadowOf(activity.webView).getLastLoadedUrl());

		// A blob: URL also goes through the page script, and the flag stays set until the script
		// answers.
		assertTrue(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, "blob:" + PAGE + "/1"));
		assertTrue(activity.imageLoading.get());
		// A JSON null reply decodes to no string, which ends the lookup and clears the flag
		// without a scan.
		shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertFalse(activity.imageLoading.get());
	}

	@Test
	public void pressesThatFindNothingEndCleanly() throws Exception
	{
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 图片中没有二维码：无对话框，标志已清除
		assertTrue(longPress(activity, WebView.HitTestResult.IMAGE_TYPE, dataUrl(null)));
		awaitScan(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The page URL is unchanged, so the empty scan loaded nothing.
		assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());

		// 识别进行中的长按被吞掉
		activity.imageLoading.set(true);
		assertTrue(longPress(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, PAGE + "/link"));
		// No script ran, so the swallowed press started nothing. The flag is then reset by hand so
		// the next press is handled normally.
		assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
		activity.imageLoading.set(false);

		// 不是图片：交回默认处理
		assertFalse(longPress(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE + "/page"));
		// A declined press must not set the flag either.
		assertFalse(activity.imageLoading.get());
	}
}
