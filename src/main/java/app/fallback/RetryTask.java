/*
 * A probe with two stages. Mode 1 runs on a worker thread, tests candidates with
 * UrlFallback.probe, and posts a mode 0 task carrying the index it found, or -1, to mainHandler.
 * In mode 0, owner is that mode 1 task, whose own owner is the monitor. Mode 0 clears pending,
 * then either switches the load or restarts the timeout chain.
 */
package app.fallback;

// mode 1：在后台探测候选地址；mode 0：回到主线程切换到可用地址或继续等待
public final class RetryTask implements Runnable
{
	public final int mode;
	public final Object owner;
	public final int index;

	public RetryTask(final Object owner, final int index, final int mode)
	{
		this.mode = mode;
		this.owner = owner;
		this.index = index;
	}

	@Override
	public final void run()
	{
		switch (mode)
		{
			case 0 ->
			{
				final RetryTask retryTask = (RetryTask)owner;
				final UrlFallback monitor = (UrlFallback)retryTask.owner;
				monitor.pending         = false;
				// The switch is skipped if a page finished in the meantime (done), or if the index
				// found is already the current one.
				if (index >= 0 && !monitor.done && index != monitor.index)
				{
					monitor.loadCandidate(index);
				}
				else
				{
					// 没有更好的地址，重新计时并继续检查
					monitor.startTime = System.currentTimeMillis();
					monitor.mainHandler.postDelayed(monitor.timeoutTask, 2000L);
				}
			}
			default ->
			{
				final UrlFallback monitor = (UrlFallback)owner;
				final int base = this.index;
				int candidate = -1;
				// 当前不是首个地址时先探测首个地址
				if (base != 0 && UrlFallback.probe(monitor, monitor.urls.get(0)))
				{
					candidate = 0;
				}
				// 再从当前地址之后依次探测其余地址
				if (candidate < 0)
				{
					for (int i = 1; i < monitor.urls.size(); i++)
					{
						// Order example with 4 candidates and base 2: index 0 is probed first,
						// then j takes 3, 0 (skipped) and 1. The base itself is never probed.
						final int j = (base + i) % monitor.urls.size();
						if (j != base && j != 0 && UrlFallback.probe(monitor, monitor.urls.get(j)))
						{
							candidate = j;
							break;
						}
					}
				}
				// 切回主线程
				monitor.mainHandler.post(new RetryTask(this, candidate, 0));
			}
		}
	}
}
