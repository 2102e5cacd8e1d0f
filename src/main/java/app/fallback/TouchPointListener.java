/*
 * Saves each touch-down point on the activity, so the long-press image lookup can read it later.
 */
package app.fallback;

import android.view.MotionEvent;
import android.view.View;

import com.local.webapp.MainActivity;

// 记录按下位置，供长按时定位图片
public final class TouchPointListener implements View.OnTouchListener
{
	public final MainActivity activity;

	public TouchPointListener(final MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN ->
			{
				activity.touchStartX = event.getX();
				activity.touchStartY = event.getY();
			}
		}
		// Returning false leaves the event unconsumed, so the WebView still scrolls and still
		// raises its own long-click.
		return false;
	}
}
