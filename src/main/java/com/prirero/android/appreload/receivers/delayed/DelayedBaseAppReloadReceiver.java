/*
 * Records the uptime of the last delivered update and keeps at most one pending handler message
 * that ends the current delay window. Subclasses check shouldDelayUpdate, call issueUpdateDelay
 * while inside the window, and call markUpdateAsDone after delivering.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.os.Handler;
import android.os.SystemClock;

import com.prirero.android.appreload.BaseAppReloadReceiver;

public abstract class DelayedBaseAppReloadReceiver extends BaseAppReloadReceiver implements UpdateDelayIssuer {
	private long lastUpdateTime;
	private Handler delayHandler;

	@Override
	public void issueUpdateDelay() {
		// If message 0 is already pending, nothing more is scheduled, so several intents in one
		// window share one delayed delivery.
		if (!getDelayHandler().hasMessages(0)) {
			getDelayHandler().sendEmptyMessageDelayed(0, getDelayFromNow());
		}
	}

	protected boolean shouldDelayUpdate() {
		// True while uptime is at or before lastUpdateTime plus UI_UPDATING_DELAY; lastUpdateTime
		// starts at 0, so before any update the window is measured from boot.
		return SystemClock.uptimeMillis() <= getEndOfDelayInterval();
	}

	protected void markUpdateAsDone() {
		lastUpdateTime = SystemClock.uptimeMillis();
	}

	private long getDelayFromNow() {
		return getEndOfDelayInterval() - SystemClock.uptimeMillis();
	}

	private long getEndOfDelayInterval() {
		return lastUpdateTime + DelayedUpdateHandler.UI_UPDATING_DELAY;
	}

	private Handler getDelayHandler() {
		if (delayHandler == null) {
			delayHandler = new DelayedUpdateHandler(this);
		}

		return delayHandler;
	}
}
