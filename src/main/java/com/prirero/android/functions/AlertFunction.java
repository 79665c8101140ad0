/*
 * Shows an alert dialog described by the function's parameters. For a button press coming back
 * from a conversation screen, it triggers a replication flush instead. All of this waits until
 * AppHelper reports the app as visible and supplies the current FragmentManager.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.prirero.android.fragments.AlertDialogFragment;
import com.prirero.android.fragments.ConversationNavFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

class AlertFunction extends PrireRoFunction {

    protected static final String NAV_CONVERSATION = "nav_conversation";
    protected static final String TAG = AlertFunction.class.getSimpleName();

    @Override
    public void execute(final Fragment frg, final Activity activity) {
        // frg is needed both for the conversation check and as the dialog's parent, so nothing
        // runs without it.
        if(frg == null) {
            PrireRoLog.e(TAG, "No fragment manager to work with!");
            return;
        }

        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
          public void onAppVisible(FragmentManager currentFragmentManager) {
                Map<String, Object> queryParams = getParameters();
                if ( queryParams != null ) {
                   List<Map<String, Object>> buttons = (List<Map<String, Object>>) queryParams.get("buttons");

                   //filter 1st for button click from conversation
                   if (mUri.getQueryParams().contains(NAV_CONVERSATION) && frg.getTag().equals(NAV_CONVERSATION)) {
                      Map<String, Object> dsContext = ((ConversationNavFragment) frg).getNavDoc().getDsContext();
                      for (Map<String, Object> button : buttons) {
                         // A button matches when its target contains the conversation id, for
                         // example target "conv/42" with conversation_id "42". flushReplications
                         // runs once for each matching button.
                         if (button.get("target") != null && CouchTyper.toString(button.get("target"))
                                 .contains(CouchTyper.toString(dsContext.get("conversation_id")))) {
                            ServiceManager.getInstance().flushReplications();//update state in couch for button click from conversation
                         }
                      }
                   } else {
                      // Title and message are rendered as Mustache templates with an empty
                      // RenderValues.
                      String title = MustacheHelper.execute((String) queryParams.get("title"), new RenderValues());
                      String message = MustacheHelper.execute((String) queryParams.get("message"), new RenderValues());

                      if (!queryParams.isEmpty()) {
                         AlertDialogFragment adf = new AlertDialogFragment();
                         adf.setButtons(buttons);
                         adf.setTitle(title);
                         adf.setMessage(message);
                         adf.setBeforeStart(getUri().isBeforeStart());
                         adf.setParentNavFragment(frg);
                         // The dialog is shown on the FragmentManager handed to the callback,
                         // under the tag AlertDialogFragment.
                         adf.show(currentFragmentManager, "AlertDialogFragment");
                      }
                   }
                }
            }
        });
	}
}
