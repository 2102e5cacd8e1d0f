/*
 * Background runnable for fetched images. It gets a bitmap from the activity's downloadImage using
 * the given hints, scans it for a QR code, and always posts a mode 1 QrScanTask to the UI thread
 * with the text or null.
 */
package app.fallback;

import android.graphics.Bitmap;

import com.local.webapp.MainActivity;

// 在后台取得图片并识别二维码，结果交回主线程
public final class ImageDecodeTask implements Runnable
{
	public final MainActivity activity;
	public final String cookie;
	public final String referer;
	public final String path;
	public final String userAgent;

	public ImageDecodeTask(final MainActivity activity, final String path, final String userAgent, final String cookie, final String referer)
	{
		this.activity = activity;
		this.path = path;
		this.userAgent = userAgent;
		this.cookie = cookie;
		this.referer = referer;
	}

	@Override
	public final void run()
	{
		// The bitmap is held outside the try, so finally recycles it whether the download or the
		// scan throws.
		Bitmap bitmap = null;
		String decoded;
		try
		{
			bitmap  = MainActivity.downloadImage(path, userAgent, cookie, referer);
			decoded = UrlSchemeUtils.scanQrCode(bitmap);
		}
		catch (final Exception ignored)
		{
			// Failures become null, so the UI step still runs and clears the loading flag.
			decoded = null;
		}
		finally
		{
			MainActivity.recycleBitmap(bitmap);
		}
		activity.runOnUiThread(new QrScanTask(activity, decoded, 1));
	}
}
