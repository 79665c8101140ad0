/*
 * Opens a nav screen on top of the current content, built from a parameter map. The map's "_id"
 * picks one of three paths. With no id, the parameters alone become the nav document. An id found
 * among the app's cached navs merges the cached document with the parameters. Any other id loads
 * the document from the active event's device database on a background task. Every path ends in
 * loadNavDocument, which converts the map to a NavDocument, builds its fragment and adds it on
 * top.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.models.NavDocument;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Launches a Nav. Doesn't replace any current content.
 */
class OpenNavFunction extends UIPrireRoFunction {

	protected static final String TAG = OpenNavFunction.class.getSimpleName();
	PrireRoApplication mApp = PrireRoApplication.getInstance();

	@Override
	public void execute(Fragment root, Activity activity) {
		if (activity == null) {
			return;
		}

		final FragmentManager fmgr = activity.getFragmentManager();
		// Animation is skipped while the nav drawer is open; the cast requires the activity to be
		// a PrireRoActivity.
		boolean animate = !((PrireRoActivity)activity).isNavDrawerOpen();

		final Map<String, Object> queryParams = getParameters();
		if (queryParams == null) {
			return;
		}
		String navDocId = (String) queryParams.get("_id");

		Map<String, Map<String, Object>> allNavs = mApp.getAllNavs();
		// Without an id there is nothing to look up, so the query parameters are treated as the
		// complete nav document.
		if(Strings.isNullOrEmpty(navDocId)){
			loadNavDocument(fmgr, queryParams, animate, activity);
		}else if(allNavs.containsKey(navDocId)) {
			Map<String, Object> cachedNavDoc = allNavs.get(navDocId);
			// A fresh map is built so the cached entry itself is never changed, and parameters are
			// put second so they win. For example, cached key "x" = 1 plus parameter "x" = 2 gives
			// 2.
			final Map<String, Object> navDoc = new HashMap<>();
			navDoc.putAll(cachedNavDoc);
			navDoc.putAll(queryParams);
			loadNavDocument(fmgr, navDoc, animate, activity);
		}else {
			final boolean animateNav = animate;
			new AsyncTask<Void, Void, Map<String, Object>>() {

				@Override
				protected Map<String, Object> doInBackground(Void... params) throws Exception {
					PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
					// load nav doc from database
					Map<String, Object> doc;
					try {
						// Parameters are merged after the read, so a stored document's values are
						// overridden the same way as in the cached path.
						doc = (Map<String, Object>) db.get(Map.class, navDocId);
						// Allows dynamic params to override default screen params
						doc.putAll(queryParams);
					} catch (Exception e) {
						// If the read fails for any reason, the screen still opens using only what
						// the URI supplied.
						doc = queryParams;
					}
					return doc;
				}

				@Override
				protected void onError(Throwable t) {
					// Only logs; no screen is opened in this case.
					PrireRoLog.e(TAG, "Unable to load fragment with the id: " + navDocId);
				}

				@Override
				protected void onSuccess(Map<String, Object> result) {
					OpenNavFunction.this.loadNavDocument(fmgr, result, animateNav, activity);
				}
			}.execute();
		}
	}

	/**
	 * Converts the map to a NavDocument, leaves a crash-report breadcrumb, creates the fragment
	 * and hands it to addTopFragment under the document's id.
	 */
	protected void loadNavDocument(final FragmentManager fmgr, Map<String, Object> info, boolean animate, Activity activity) {
		try {
			ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
			final NavDocument navDocument = mapper.convertValue(info, NavDocument.class);
			CrittercismSentry.leaveBreadcrumb("opening screen " + navDocument.getBreadcrumbName());

			NavFragment<?> frg = null;
			try {
				// mUri is inherited state. A creation failure is logged and nothing is added.
				frg = NavFragment.createNavFragment(navDocument, mUri.isBeforeStart(), true);
			} catch (IllegalStateException e) {
				PrireRoLog.e(TAG, "Unable to create fragment", e);
				return;
			}

			// Full-screen only takes effect on tablets; on phones the document's flag is ignored.
			final boolean fullscreen = mApp.isTablet() && navDocument.isFullscreen();

			addTopFragment(frg, navDocument.getId(), fullscreen, activity);
		} catch (Exception e) {
			// Conversion or transaction failures end here and are only logged.
			PrireRoLog.e(TAG, "Unable to execute fragment transaction!", e);
		}
	}
}
