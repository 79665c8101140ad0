/*
 * Login-screen version of the activation scan. Breadcrumbs mark when the screen opens and closes,
 * and getNavDoc supplies a scan document made in code. The two scan callbacks leave this screen,
 * either for the sync screen or for the invitations list.
 */
package com.prirero.android.fragments;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.models.NavDocument;
import com.prirero.android.reporting.utils.CrittercismUtils;

/**
 * Activation scan opened from the login screen: a scanned activation code starts the activation of
 * its event, a scanned invitation link adds its e-mail account and lists its invitations.
 */
public class LoginScanFragment extends ActivateScanFragment {

    private static final String BREAD_CRUMB_NAME = "activation scan";

    @Override
    public void onStart() {
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStart();
    }

    /**
     * This screen is not described by an event nav document, so it gets a scan nav of its own.
     */
    @Override
    public NavDocument getNavDoc() {
        // A new document is made on every call, so nothing set on one returned instance is seen by
        // the next caller.
        return new ActivationScanNavDocument();
    }

    @Override
    public void onActivationCodeScanned(String code) {
        // The sync screen clears the back stack and replaces this screen; a failure returns to the
        // login screen.
        SyncFragment.startSyncFragmentWithActCode(code, false);
    }

    @Override
    public void onInvitationEmailScanned(String token, String email) {
        // The activity is taken before the back stack is cleared, as clearing it removes this
        // fragment.
        PrireRoActivity activity = getPrireRoActivity();
        FragmentHelper.clearFragmentsBackStack(activity.getFragmentManager(), BREAD_CRUMB_NAME);
        activity.openInvitations(email, token);
    }

    @Override
    public void onFragmentDestroy() {
        CrittercismUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);
    }

    private static class ActivationScanNavDocument extends NavDocument {

        /**
         * A fixed serial version, because nav documents are stored as Serializable in fragment
         * arguments.
         */
        private static final long serialVersionUID = -3794023189212561742L;

        @Override
        public NavFragmentType getNavType() {
            // Only the type is overridden. Every other field of the document keeps NavDocument's
            // defaults.
            return NavFragmentType.ScanNav;
        }
    }
}
