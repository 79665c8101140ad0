/*
 * Throttles reload intents. Outside the delay window an intent is delivered at once and the window
 * restarts. Inside the window, changed documents are queued and one delayed onDelayFinished call
 * later delivers them all together, or a plain notify if none were queued.
 */
package com.prirero.android.appreload.receivers.delayed;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class DelayedAppReloadReceiver extends DelayedBaseAppReloadReceiver implements UpdateDelayIssuer {
	/**
	 * Documents received during the delay window, in arrival order; emptied after each delayed
	 * delivery.
	 */
	LinkedList<HashMap<String, Object>> receivedDelayedChanges = new LinkedList<HashMap<String, Object>>();

	@Override
	public void handleReloadIntent(Intent reloadIntent) {
		boolean documentChanged = isDocumentChanged(reloadIntent);
		if (!shouldDelayUpdate()) {
			if (documentChanged) {
				onDocumentChanged(Collections.singletonList(getChangedDocument(reloadIntent)));
			} else {
				onNotify();
			}

			markUpdateAsDone();
		} else {
			if (documentChanged) {
				receivedDelayedChanges.add(getChangedDocument(reloadIntent));
			}

			issueUpdateDelay();
		}
	}

	@Override
	public void onDelayFinished() {
		if (!receivedDelayedChanges.isEmpty()) {
			// A copy is passed on so the list the subclass gets is unaffected by the clear below.
			onDocumentChanged(new ArrayList<HashMap<String, Object>>(receivedDelayedChanges));
		} else {
			onNotify();
		}

		receivedDelayedChanges.clear();
		markUpdateAsDone();
	}

	protected abstract void onNotify();

	protected abstract void onDocumentChanged(List<HashMap<String, Object>> changedDocs);
}
