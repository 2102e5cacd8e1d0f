/*
 * Timer runnable posted on the monitor's mainHandler. Mode 0 polls every 2 s. Once a load has gone
 * 12 s without progress or a result, it starts a background RetryTask probe from the current
 * index. Mode 1 clears pending and reloads candidate 0.
 */
package app.fallback;

// mode 0：加载超时检查，超时后在后台另找可用地址；mode 1：重新加载首个地址
public final class PageTimerTask  implements Runnable
{
	public final int mode;
	public final UrlFallback monitor;

	public PageTimerTask(final UrlFallback monitor, final int mode)
	{
		this.mode = mode;
		this.monitor = monitor;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0 ->
			{
				if (monitor.done)
				{
					return;
				}
				final long elapsed = System.currentTimeMillis() - monitor.startTime;
				// For example, if progress reset startTime at 10 s, the probe starts no earlier
				// than 22 s. When retryRound is above 2, no probe is started but polling goes on.
				if (!monitor.pending && monitor.retryRound <= 2 && elapsed >= 12000L)
				{
					// 只有一个地址时不再检查
					if (monitor.pending || monitor.done || monitor.urls.size() < 2)
					{
						return;
					}
					monitor.pending = true;
					new Thread(new RetryTask(monitor, monitor.index, 1)).start();
					return;
				}
				// Re-posts itself, so the chain runs until done is set or a probe is launched.
				// RetryTask re-posts timeoutTask afterwards if needed.
				monitor.mainHandler.postDelayed(this, 2000L);
			}
			default ->
			{
				monitor.pending = false;
				monitor.loadCandidate(0);
			}
		}
	}
}
