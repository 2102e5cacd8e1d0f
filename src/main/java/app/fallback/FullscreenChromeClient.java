/*
 * Forwards WebView fullscreen video requests to the activity's enterFullscreen and exitFullscreen.
 * It also treats load progress as a keep-alive for the URL fallback timer.
 */
package app.fallback;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.local.webapp.MainActivity;

// 处理网页视频全屏与加载进度
public final class FullscreenChromeClient extends WebChromeClient
{
	public final MainActivity activity;

	public FullscreenChromeClient(final MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void onShowCustomView(final View view, final CustomViewCallback callback)
	{
		// Passes 0 as the requested orientation, the same value the three-argument form uses for
		// hints it does not recognise.
		MainActivity.enterFullscreen(activity, view, 0, callback);
	}

	@Override
	public final void onShowCustomView(final View view, final int orientation, final CustomViewCallback callback)
	{
		// Hint 1 maps to sensor portrait, hint 2 to sensor landscape, and anything else to 0.
		final int requested = orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : orientation == 2 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : 0;
		MainActivity.enterFullscreen(activity, view, requested, callback);
	}

	@Override
	public final void onHideCustomView()
	{
		activity.exitFullscreen();
	}

	@Override
	public final void onProgressChanged(final WebView view, int progress)
	{
		super.onProgressChanged(view, progress);
		// Each progress tick moves startTime forward, so PageTimerTask's 12 s limit counts from
		// the last progress, not from the start of the load. Once done is set, progress is no
		// longer tracked.
		if (activity.urlFallback != null && !activity.urlFallback.done)
		{
			// 页面仍在加载，重置超时计时
			activity.urlFallback.startTime = System.currentTimeMillis();
		}
	}
}
