/*
 * Static wrappers that let the window draw behind the system bars, and make hidden bars reappear
 * for a short time when the user swipes from an edge.
 */
package app.fallback;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper
{
	public static void setEdgeToEdge(final Window window)
	{
		window.setDecorFitsSystemWindows(false);
	}

	public static void setBarsSwipeBehavior(final WindowInsetsController controller)
	{
		controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}
}
