/*
 * Receives a video shape from VideoOrientationProbe, locks the fullscreen orientation to match,
 * then hides the system bars. A result is dropped if fullscreen has ended, or if it belongs to an
 * older fullscreen session whose requestId no longer equals fullscreenSeq. An unknown result
 * schedules another probe instead of locking.
 */
package app.fallback;

import android.content.pm.ActivityInfo;
import android.webkit.ValueCallback;

import com.local.webapp.MainActivity;

// 按视频宽高比设置全屏方向；未识别到视频时最多重试 6 次
public final class OrientationCallback implements ValueCallback<String>
{
	public final MainActivity activity;
	public final int requestId;
	public final int retries;

	public OrientationCallback(final MainActivity activity, final int requestId, final int retries)
	{
		this.activity = activity;
		this.requestId = requestId;
		this.retries = retries;
	}

	@Override
	public final void onReceiveValue(final String result)
	{
		if (activity.isDestroyed() || activity.customView == null)
		{
			return;
		}
		// A stale chain from an earlier fullscreen must not change the orientation of the current
		// one.
		if (requestId != activity.fullscreenSeq)
		{
			return;
		}
		final String orientation     = MainActivity.decodeJsonString(result);
		final String actualOrientation = orientation == null ? "unknown" : orientation;
		// Both "square" and "unknown" with no retries left keep free sensor rotation.
		int orientationMode          = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		if ("portrait".equals(actualOrientation))
		{
			orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		else if ("landscape".equals(actualOrientation))
		{
			orientationMode = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		else
		{
			if ("unknown".equals(actualOrientation) && retries < 6)
			{
				// 视频可能尚未加载出尺寸，稍后再查
				activity.webView.postDelayed(new VideoOrientationProbe(activity, requestId, retries), retries == 0 ? 150 : 350);
				return;
			}
		}
		// The orientation is requested only when it differs from the current one, which avoids a
		// needless request.
		if (activity.getRequestedOrientation() != orientationMode)
		{
			activity.setRequestedOrientation(orientationMode);
		}
		activity.hideSystemBars();
	}
}
