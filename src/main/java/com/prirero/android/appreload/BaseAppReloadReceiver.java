/*
 * Passes every received broadcast to the subclass's handleReloadIntent and offers helpers over the
 * intent's extras: a non-null "changed_doc_id" string marks a document change, and "changed_doc"
 * holds the changed document as a serializable map.
 */
package com.prirero.android.appreload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public abstract class BaseAppReloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent reloadIntent) {
		handleReloadIntent(reloadIntent);
	}

	public abstract void handleReloadIntent(Intent reloadIntent);

	protected boolean isDocumentChanged(Intent reloadIntent) {
		return reloadIntent.getStringExtra("changed_doc_id") != null;
	}

	@SuppressWarnings("unchecked")
	protected HashMap<String, Object> getChangedDocument(Intent reloadIntent) {
		return (HashMap<String, Object>) reloadIntent.getSerializableExtra("changed_doc");
	}
}
