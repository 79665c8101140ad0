/*
 * Opens the system share chooser for scripts. On a worker thread it builds an ACTION_SEND intent
 * from the params' data map. Text and url become plain text, and a binary_url is downloaded into a
 * cache subdirectory and attached as a stream. An optional metadata mime type overrides the type.
 * The chooser is then started, and the callback gets (null, {exported: "true"}), or an error
 * object on an IOException.
 */
package com.prirero.android.appscripts.context;

import android.content.Intent;
import android.net.Uri;

import com.prirero.android.api.UrlLoader;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;

public class AsSharing extends AsScriptableObject {

    private static final long serialVersionUID = 2947403194577852962L;

    private static final String EXPORTED_FILES_DIR = "exported_files";

    protected static final String TAG = AsSharing.class.getSimpleName();

    @SuppressWarnings("unused")
    @JSFunction
    public void systemExport(final NativeObject params, final Function callBackFunction) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Object[] functionParams = new Object[2];

                // The data map drives what is shared. Its keys text, url and binary_url are each
                // optional.
                Map<?, ?> dataToShare = CouchTyper.toMap(params.get("data"));

                if (dataToShare.containsKey("text") || dataToShare.containsKey("url")) {
                    // Text and url are joined with a newline even when only one of the two keys is
                    // present.
                    String textToShare = CouchTyper.toString(dataToShare.get("text")) + "\n" + CouchTyper.toString(dataToShare.get("url"));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    shareIntent.setType("text/plain");
                }

                try {
                    if (dataToShare.containsKey("binary_url")) {
                        String binaryUri = CouchTyper.toString(dataToShare.get("binary_url"));
                        InputStream fileInDbStream = new UrlLoader(binaryUri).getInputStream();
                        // The cached file takes the URL's last path segment as its name, e.g.
                        // .../files/report.pdf gives report.pdf.
                        String pdfFileName = Uri.parse(binaryUri).getLastPathSegment();

                        Uri cachedFileUri = Uri.fromFile(FileHelper.createCacheSubDirFile(fileInDbStream, EXPORTED_FILES_DIR, pdfFileName, AsSharing.this.mApp));

                        shareIntent.putExtra(Intent.EXTRA_STREAM, cachedFileUri);
                        shareIntent.setType("image/*");
                    }

                    Map<?, ?> metadata = CouchTyper.toMap(params.get("metadata"));
                    String mimeType = CouchTyper.toString(metadata.get("intent_mime_type"));
                    // An empty mime type leaves the type chosen above.
                    if (!mimeType.isEmpty()) shareIntent.setType(mimeType);

                    String appChooserTitle = CouchTyper.toString(params.get("export_dialog_title"));

                    Intent intentWithChooser = Intent.createChooser(shareIntent, appChooserTitle);
                    // NEW_TASK is set so the chooser can be started from a context that is not an
                    // activity.
                    intentWithChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    AsSharing.this.mApp.startActivity(intentWithChooser);

                    functionParams[0] = null;
                    functionParams[1] = wrapToJs(Collections.singletonMap("exported", "true"));
                } catch (IOException e) {
                    PrireRoLog.e(TAG, "Unable to share " + dataToShare.get("binary_url"), e);

                    // On failure the second callback argument stays null and the chooser is not
                    // shown.
                    functionParams[0] = wrapToJs(Collections.singletonMap("message", e.getMessage()));
                }

                // Runs on the event loop with (error, result) in the same order that AsNode uses.
                executeFunctionOnEventLoop(callBackFunction, functionParams);
            }
        };

        // systemExport returns at once; the worker does the download and launches the chooser.
        AsExecutor.executeAppScriptsWorkers(runnable);
    }
}
