/*
 * Button handler for the scan result dialog, with one instance per button. Mode 0 puts the full
 * text on the clipboard and shows a toast. Any other mode passes the text to
 * UrlSchemeUtils.handlePaymentUri to open it. The which argument is ignored; the mode fixed at
 * construction decides.
 */
package app.fallback;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.local.webapp.MainActivity;

// 二维码结果对话框：复制 (mode 0) 或打开 (mode 1)
public final class QrDialogClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final MainActivity activity;
	public final String content;

	public QrDialogClickListener(final MainActivity activity, final String content, final int mode)
	{
		this.mode = mode;
		this.activity = activity;
		this.content = content;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		switch (mode)
		{
			case 0 ->
			{
				final ClipboardManager clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// If no clipboard service is returned, nothing is copied and no toast appears.
				if (clip != null)
				{
					clip.setPrimaryClip(ClipData.newPlainText("二维码内容", content));
					Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
				}
			}
			default ->
			{
				// This uses the full content, not the shortened text shown in the dialog.
				UrlSchemeUtils.handlePaymentUri(activity, activity.webView, content);
			}
		}
	}
}
