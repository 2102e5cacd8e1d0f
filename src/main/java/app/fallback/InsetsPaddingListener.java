/*
 * Turns window insets into view padding, so content stays clear of the system bars, the display
 * cutout and the on-screen keyboard. The insets are then passed on unchanged.
 */
package app.fallback;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

// 以系统栏、刘海和输入法的尺寸作为视图内边距
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener
{
	@Override
	public final WindowInsets onApplyWindowInsets(final View view, final WindowInsets insets)
	{
		// 系统栏与刘海
		final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
		// 输入法占用的底部高度
		final int   ime  = insets.getInsets(WindowInsets.Type.ime()).bottom;
		// 底部取两者较大值
		view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime));
		// The insets are returned as they are, so child views still receive the same values.
		return insets;
	}
}
