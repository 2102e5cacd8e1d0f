/*
 * WebViewClient that reports page outcomes to the UrlFallback monitor held in the activity's
 * urlFallback field. A finished page whose origin matches a candidate makes that candidate current
 * and stops the timeout chain. Main-frame errors go to onLoadError. Every finished page also gets
 * a script that disables screen orientation locking, and cookies are flushed. Navigation decisions
 * are handed to UrlSchemeUtils.shouldOpenExternal.
 */
package app.fallback;

import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.local.webapp.MainActivity;

// 页面加载客户端
public final class PageLoadClient extends WebViewClient
{
	public final MainActivity activity;

	public PageLoadClient(final MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url)
	{
		super.onPageFinished(view, url);
		final UrlFallback monitor = activity.urlFallback;
		if (monitor != null && url != null)
		{
			final String lowerUrl = url.toLowerCase();
			// Only http(s) pages count. A finish for the URL recorded in failedUrl, compared
			// without case, is not taken as success; an empty failedUrl means no failure is on
			// record.
			if ((lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) && (monitor.failedUrl.length() <= 0 || !monitor.failedUrl.equalsIgnoreCase(url)))
			{
				// 找出已加载页面所属的候选地址
				final String origin = UrlFallback.originOf(url);
				int matched         = -1;
				if (origin != null)
				{
					for (int i = 0; i < monitor.urls.size(); i++)
					{
						final String candidateOrigin = UrlFallback.originOf(monitor.urls.get(i));
						if (candidateOrigin != null && candidateOrigin.equalsIgnoreCase(origin))
						{
							matched = i;
							break;
						}
					}
				}
				if (matched >= 0)
				{
					// 加载成功，停止超时检查
					monitor.index   = matched;
					monitor.done    = true;
					monitor.pending = false;
					// removeCallbacks drops the pending timeout check, and done makes any check
					// that still runs return at once.
					monitor.mainHandler.removeCallbacks(monitor.timeoutTask);
				}
			}
		}
		// 让网页的 screen.orientation.lock/unlock 失效
		final String script = "(function(){try{var so=window.screen&&screen.orientation;if(!so)return;var noop=function(){return Promise.resolve();};try{Object.defineProperty(so,'lock',{configurable:true,writable:true,value:noop});}catch(e){try{so.lock=noop;}catch(e2){}}try{Object.defineProperty(so,'unlock',{configurable:true,writable:true,value:function(){}});}catch(e){try{so.unlock=function(){};}catch(e2){}}}catch(e){}})()";
		// The script runs on every finished page, because each new document starts with the page's
		// own screen.orientation methods.
		view.evaluateJavascript(script, null);
		// Writes cookies to persistent storage, so they survive the process being killed.
		CookieManager.getInstance().flush();
	}

	@Override
	public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
	{
		// No super call: its default forwards main-frame errors to the deprecated overload below,
		// which would report the same error twice and skip a candidate.
		// Subresource errors are ignored; only main-frame failures can lead to a fallback.
		if (activity.urlFallback == null || request == null || !request.isForMainFrame())
		{
			return;
		}
		// A null URL or null error is replaced with an empty string or -1, so onLoadError always
		// receives values.
		activity.urlFallback.onLoadError(request.getUrl() == null ? "" : request.getUrl().toString(), error == null ? -1 : error.getErrorCode(), error == null || error.getDescription() == null ? "" : error.getDescription().toString());
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
	{
		final String url = request.getUrl().toString();
		// Returning true cancels the WebView's own load. shouldOpenExternal returns false only for
		// http(s) URLs outside the payment domain, and those load in place.
		return UrlSchemeUtils.shouldOpenExternal(activity, url);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		// This String overload is deprecated on the platform and makes the same decision.
		return UrlSchemeUtils.shouldOpenExternal(activity, url);
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
	{
		super.onReceivedError(view, errorCode, description, failingUrl);
		if (activity.urlFallback != null)
		{
			// This overload has no request object, so it forwards without any main-frame check.
			activity.urlFallback.onLoadError(failingUrl, errorCode, description);
		}
	}
}
