/*
 * Last step of the script lookup. evaluateJavascript delivers the value JSON-encoded, and
 * decodeJsonString turns it back into a plain URL string.
 */
package app.fallback;

import android.webkit.ValueCallback;

import com.local.webapp.MainActivity;

// 取得长按点下的图片地址后开始识别，否则解除加载状态
public final class ImageUrlCallback implements ValueCallback<String>
{
	public final MainActivity activity;

	public ImageUrlCallback(final MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceiveValue(final String result)
	{
		final String imageUrl       = MainActivity.decodeJsonString(result);
		// Only http(s) and data: URLs are accepted, which are the same two kinds
		// ImageLongClickListener sends straight to fetchImage.
		if (imageUrl != null && (MainActivity.isHttpUrl(imageUrl) || imageUrl.startsWith("data:")))
		{
			activity.fetchImage(imageUrl);
		}
		else
		{
			// The flag must be cleared here, because no decode task will run to clear it. If it
			// stayed set, every later long press would be swallowed.
			activity.imageLoading.set(false);
		}
	}
}
