/*
 * Splits each reload intent into two callbacks: an intent without a changed document id goes to
 * onNotify, and any other intent passes its extracted document map to onDocumentChanged.
 */
package com.prirero.android.appreload.receivers;

import android.content.Intent;

import com.prirero.android.appreload.BaseAppReloadReceiver;

import java.util.HashMap;

public abstract class AppReloadReceiver extends BaseAppReloadReceiver {
	@Override
	public void handleReloadIntent(Intent reloadIntent) {
		if (!isDocumentChanged(reloadIntent)) {
			onNotify();
		} else {
			onDocumentChanged(getChangedDocument(reloadIntent));
		}
	}

	protected abstract void onNotify();

	protected abstract void onDocumentChanged(HashMap<String, Object> changedDocProps);
}
