/*
 * Static helpers for the QR path and for link routing. decodeDataUrl and decodeSampledBitmap turn
 * base64 data: URLs into bitmaps with a size cap. scanQrCode scales a bitmap down and runs the
 * reader twice, with two different wrappers. handlePaymentUri and shouldOpenExternal send
 * payment-app schemes and hosts to that app, load other http(s) URLs in the WebView, and turn away
 * everything else.
 */
package app.fallback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public abstract class UrlSchemeUtils
{
	// 先读尺寸，按 2 的幂缩小到边长不超过 3200 再解码
	public static Bitmap decodeSampledBitmap(byte[] bytes)
	{
		if (bytes == null || bytes.length == 0)
		{
			return null;
		}
		// The first pass reads only the width and height and allocates no pixels.
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		// Bytes that cannot be decoded leave the dimensions unset, which ends the method here.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
		{
			return null;
		}
		int sampleSize = 1;
		final int maxSide = 3200;
		// For example, with 8000x6000: 8000/2 = 4000 is still too large, while 8000/4 = 2000 fits.
		// A sampleSize of 4 then gives about 2000x1500.
		while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide)
		{
			sampleSize *= 2;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	public static Bitmap decodeDataUrl(String url)
	{
		// Everything before the first comma is the header, and it must contain ";base64". Data
		// URLs that are not base64 return null.
		int comma = url.indexOf(',');
		if (comma < 0 || !url.substring(0, comma).toLowerCase(Locale.ROOT).contains(";base64"))
		{
			return null;
		}
		try
		{
			String b64 = url.substring(comma + 1);
			// Caps the encoded text before decoding. 16777224 base64 characters decode to at most
			// 12582918 bytes, which lines up with the 12 MB byte cap below.
			if (b64.length() > 16777224)
			{
				return null;
			}
			byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
			if (bytes.length > 12 * 1024 * 1024)
			{
				return null;
			}
			return decodeSampledBitmap(bytes);
		}
		catch (IllegalArgumentException bad)
		{
			return null;
		}
	}

	public static String scanQrCode(Bitmap bitmap)
	{
		if (bitmap == null || bitmap.isRecycled())
		{
			return null;
		}
		Bitmap input = null;
		try
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int largest = Math.max(width, height);
			final int maxDimension = 1600;
			Bitmap source = bitmap;
			// For example, 3200x2400 scales by 0.5 to 1600x1200. Math.max(1, …) keeps very thin
			// images from rounding down to a zero side.
			if (largest > maxDimension)
			{
				float scale = (float)maxDimension / largest;
				input = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
				source = input;
				width = source.getWidth();
				height = source.getHeight();
			}
			// Holds ARGB ints for the whole image, scaled or not. The most it can hold is
			// 1600x1600, which is 2.56 million entries.
			int[] pixels = new int[width * height];
			source.getPixels(pixels, 0, width, 0, 0, width, height);
			RGBLuminanceSource luminance = new RGBLuminanceSource(width, height, pixels);
			Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			QRCodeReader reader = new QRCodeReader();
			String text = null;
			try
			{
				// A ReaderException from this attempt is swallowed, so the GlobalHistogramBinarizer
				// attempt below still runs with the same reader and hints.
				text = reader.decode(new BinaryBitmap(new HybridBinarizer(luminance)), hints).getText();
			}
			catch (ReaderException none)
			{
			}
			// 未识别到时换另一种二值化再试
			if (text == null)
			{
				try
				{
					text = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(luminance)), hints).getText();
				}
				catch (ReaderException none)
				{
					text = null;
				}
			}
			return text;
		}
		catch (RuntimeException fail)
		{
			return null;
		}
		finally
		{
			// Only the scaled copy is recycled. createScaledBitmap can return the source itself,
			// which is why input is also checked against bitmap.
			if (input != null && input != bitmap && !input.isRecycled())
			{
				input.recycle();
			}
		}
	}

	// 打开识别到的链接：支付宝链接交给支付宝，其余网址在 WebView 中加载
	public static void handlePaymentUri(Activity activity, WebView webView, String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// Scheme checks ignore case. A null scheme fails every check and reaches the toast.
		if ("alipays".equalsIgnoreCase(scheme) || "alipay".equalsIgnoreCase(scheme) || "alipayqr".equalsIgnoreCase(scheme))
		{
			launchAlipay(activity, url);
			return;
		}
		if (isHttpScheme(scheme))
		{
			String host = uri.getHost();
			if (host != null)
			{
				host = host.toLowerCase(Locale.ROOT);
				// Matches the bare domain and any subdomain. A host that only ends in the same
				// letters without a dot, such as xalipay.com, does not match.
				if ("alipay.com".equals(host) || host.endsWith(".alipay.com"))
				{
					launchAlipayWebApp(activity, url);
					return;
				}
			}
			webView.loadUrl(url);
		}
		else
		{
			Toast.makeText(activity, "识别成功，但内容不是可打开的网址", Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean shouldOpenExternal(Activity activity, String url)
	{
		// True means the WebView must not load the URL itself, so a null URL is blocked.
		if (url == null)
		{
			return true;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if ("alipays".equalsIgnoreCase(scheme) || "alipay".equalsIgnoreCase(scheme) || "alipayqr".equalsIgnoreCase(scheme))
		{
			launchAlipay(activity, url);
			return true;
		}
		if (isHttpScheme(scheme))
		{
			String host = uri.getHost();
			if (host != null)
			{
				host = host.toLowerCase(Locale.ROOT);
				if ("alipay.com".equals(host) || host.endsWith(".alipay.com"))
				{
					launchAlipayWebApp(activity, url);
					return true;
				}
			}
		}
		// This line is reached for http(s) on other hosts, which returns false so the WebView
		// loads it. Every other scheme returns true, so it is blocked here without being opened.
		return !isHttpScheme(scheme);
	}

	public static boolean isHttpScheme(String scheme)
	{
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public static void launchAlipay(Activity activity, String schemeUrl)
	{
		try
		{
			// The intent targets the payment app's package directly. If that app is missing,
			// startActivity throws and a toast is shown instead.
			Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl));
			launch.setPackage("com.eg.android.AlipayGphone");
			activity.startActivity(launch);
		}
		catch (ActivityNotFoundException | SecurityException noAlipay)
		{
			Toast.makeText(activity, "未检测到支付宝，请先安装", Toast.LENGTH_LONG).show();
		}
	}

	public static void launchAlipayWebApp(Activity activity, String webUrl)
	{
		try
		{
			// The whole web URL is form-encoded into the url parameter of a payment-app scheme
			// link, which is then opened through launchAlipay.
			String encoded = URLEncoder.encode(webUrl, StandardCharsets.UTF_8.name());
			launchAlipay(activity, "alipays://platformapi/startapp?appId=20000067&url=" + encoded);
		}
		catch (Exception failed)
		{
			Toast.makeText(activity, "无法打开支付宝", Toast.LENGTH_SHORT).show();
		}
	}
}
