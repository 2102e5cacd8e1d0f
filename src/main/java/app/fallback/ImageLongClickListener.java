/*
 * Handles a long press on the WebView by finding an image URL. A direct image source goes straight
 * to the activity's fetchImage. Otherwise a page script looks for the image, and ImageUrlCallback
 * receives its result. The shared imageLoading flag lets only one lookup run at a time: it is set
 * here, and it is cleared by the callback or by the later decode stages.
 */
package app.fallback;

import android.view.View;
import android.webkit.WebView;

import com.local.webapp.MainActivity;

// 长按图片：直接取图片地址，或用脚本查找长按点下的图片，再识别其中的二维码
public final class ImageLongClickListener implements View.OnLongClickListener
{
	public final MainActivity activity;

	public ImageLongClickListener(final MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(final View view)
	{
		final WebView.HitTestResult hit = activity.webView.getHitTestResult();
		if (hit == null)
		{
			return false;
		}
		final int type = hit.getType();
		// Only image hits and image-link hits go further. Returning false lets every other long
		// press keep its default handling.
		if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
		{
			return false;
		}
		final String extra = hit.getExtra();
		// The flag is claimed only after the hit checks pass, so a rejected press never leaves it
		// set. While a scan is running, further presses are consumed and ignored.
		if (!activity.imageLoading.compareAndSet(false, true))
		{
			// 上一张图片仍在识别中
			return true;
		}
		// The script is also used for image links, and for extras that are neither http(s) nor
		// data: URLs, because in those cases the extra cannot be fetched directly.
		if (type != WebView.HitTestResult.IMAGE_TYPE || extra == null || (!MainActivity.isHttpUrl(extra) && !extra.startsWith("data:")))
		{
			// 按长按点在页面中的相对位置查找图片或背景图
			final float x = activity.webView.getWidth() > 0 ? activity.touchStartX / activity.webView.getWidth() : 0.5f;
			final float y = activity.webView.getHeight() > 0 ? activity.touchStartY / activity.webView.getHeight() : 0.5f;
			final String getImage =
			"(function(){try{var x=window.innerWidth*" + Float.toString(x) + ";var y=window.innerHeight*" + Float.toString(y) + ";var el=document.elementFromPoint(x,y);while(el){var tag=el.tagName;if(tag==='IMG'){return el.currentSrc||el.src||null;}if(tag==='VIDEO'||tag==='BODY'||tag==='HTML'){return null;}var bg=window.getComputedStyle(el).backgroundImage;if(bg&&bg!=='none'&&bg.indexOf('url(')===0){return bg.slice(5,bg.length-2);}el=el.parentElement;}return null;}catch(e){return null;}})()";
			activity.webView.evaluateJavascript(getImage, new ImageUrlCallback(activity));
		}
		else
		{
			activity.fetchImage(extra);
		}
		return true;
	}
}
