/*
 * A runnable with two stages. Mode 0 decodes a data: URL and scans it off the main thread, then
 * posts a mode 1 copy of itself to the UI thread. Mode 1 clears imageLoading and then either opens
 * the scanned text or shows a dialog that offers to copy it. ImageDecodeTask posts mode 1 directly
 * with its own result.
 */
package app.fallback;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.local.webapp.MainActivity;

// mode 0：后台识别 data: 图片中的二维码；mode 1：在主线程处理识别结果
public final class QrScanTask implements Runnable
{
	public final int mode;
	public final MainActivity activity;
	public final String content;

	public QrScanTask(final MainActivity activity, final String content, final int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.content = content;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0 ->
			{
				// The bitmap is declared outside the try, so the finally block can recycle
				// whatever was decoded, even if scanning throws.
				Bitmap bitmap      = null;
				String decoded;
				try
				{
					bitmap = UrlSchemeUtils.decodeDataUrl(content);
					decoded = UrlSchemeUtils.scanQrCode(bitmap);
				}
				catch (Exception e)
				{
					// Any decode or scan failure becomes a null result, which mode 1 treats as
					// nothing found.
					decoded = null;
				}
				finally
				{
					MainActivity.recycleBitmap(bitmap);
				}
				// This is always posted, even on failure, because mode 1 is the step that clears
				// imageLoading.
				activity.runOnUiThread(new QrScanTask(activity, decoded, 1));
			}
			default ->
			{
				// On a destroyed activity the task returns before touching the flag or showing any
				// dialog.
				if (activity.isDestroyed())
				{
					return;
				}
				activity.imageLoading.set(false);
				// Empty or whitespace-only text ends silently, after the flag has already been
				// cleared.
				if (content == null || content.trim().isEmpty())
				{
					return;
				}
				final String trimmed = content.trim();
				// 支付宝链接或网址直接打开
				if (MainActivity.isAlipayUrl(trimmed) || MainActivity.isHttpUrl(trimmed))
				{
					UrlSchemeUtils.handlePaymentUri(activity, activity.webView, trimmed);
					return;
				}
				// 其余内容弹框，供用户复制
				final boolean actionable = MainActivity.isAlipayUrl(trimmed) || MainActivity.isHttpUrl(trimmed);
				final int openMode = actionable ? 1 : 0;
				final boolean isAlipay = MainActivity.isAlipayUrl(trimmed);
				// Text longer than 160 characters is cut and given an ellipsis for display only.
				// The copy button still gets the full trimmed text.
				final String val = trimmed.length() > 160 ? trimmed.substring(0, 160) + "…" : trimmed;
				final String msg = actionable ? val : val + "\n\n这段内容不是网址，只能复制。";
				final var builder = new AlertDialog.Builder(activity).setTitle(isAlipay ? "图片中识别到支付宝链接" : "图片中识别到二维码").setMessage(msg).setNegativeButton("取消", null).setNeutralButton("复制", new QrDialogClickListener(activity, trimmed, 0));
				if (openMode != 0)
				{
					builder.setPositiveButton(isAlipay ? "打开支付宝" : "打开", new QrDialogClickListener(activity, trimmed, 1));
				}
				builder.show();
			}
		}
	}
}
