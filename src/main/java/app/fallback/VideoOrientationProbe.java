/*
 * Runs a page script that picks one video and sorts its natural aspect ratio into a shape. The
 * answer goes to OrientationCallback with the attempt count raised by one. The script prefers a
 * video inside the fullscreen element. Failing that, it takes a playing video, and among equals it
 * takes the one with the largest on-screen area. Videos with no dimensions yet are skipped.
 */
package app.fallback;

import com.local.webapp.MainActivity;

// 找出全屏中或正在播放的视频，按宽高比判断横竖
public final class VideoOrientationProbe implements Runnable
{
	public final MainActivity activity;
	public final int requestId;
	public final int attempt;

	public VideoOrientationProbe(final MainActivity activity, final int requestId, final int attempt)
	{
		this.activity = activity;
		this.requestId = requestId;
		this.attempt = attempt;
	}

	@Override
	public final void run()
	{
		// Counting up here is what bounds the retry loop in OrientationCallback.
		final int attempt         = this.attempt + 1;
		// Ratios from 0.95 to 1.05 count as "square". For example, 1920x1080 gives 1.78, which is
		// landscape, and 1080x1920 gives 0.56, which is portrait.
		activity.webView.evaluateJavascript("(function(){try{var best=null;var fs=document.fullscreenElement||document.webkitFullscreenElement;if(fs){var fv=fs.tagName==='VIDEO'?fs:fs.querySelector('video');if(fv&&fv.videoWidth&&fv.videoHeight)best=fv;}if(!best){var list=document.querySelectorAll('video');for(var i=0;i<list.length;i++){var v=list[i];if(!v.videoWidth||!v.videoHeight)continue;if(!best){best=v;continue;}var bp=best.paused!==false,vp=v.paused!==false;if(bp&&!vp){best=v;continue;}if(bp===vp){var br=best.getBoundingClientRect(),vr=v.getBoundingClientRect();if(vr.width*vr.height>br.width*br.height)best=v;}}}if(!best)return 'unknown';var r=best.videoWidth/best.videoHeight;if(r<0.95)return 'portrait';if(r>1.05)return 'landscape';return 'square';}catch(e){return 'unknown';}})()", new OrientationCallback(activity, requestId, attempt));
	}
}
