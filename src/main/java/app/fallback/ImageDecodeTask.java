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
	public final String encoding;
	public final String extraData;
	public final String path;
	public final String mimeType;

	public ImageDecodeTask(final MainActivity activity, final String path, final String mimeType, final String encoding, final String extraData)
	{
		this.activity = activity;
		this.path = path;
		this.mimeType = mimeType;
		this.encoding = encoding;
		this.extraData = extraData;
	}

	@Override
	public final void run()
	{
		final String path          = this.path;
		final String mimeType      = this.mimeType;
		final String encoding      = this.encoding;
		final String extraData     = this.extraData;
		final MainActivity activity = this.activity;
		// The bitmap is held outside the try, so finally recycles it whether the download or the
		// scan throws.
		Bitmap bitmap              = null;
		String decoded;
		try
		{
			bitmap  = MainActivity.downloadImage(path, mimeType, encoding, extraData);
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
