/*
 * Translation key strings held as constants of nested interfaces, one interface per feature area.
 * Interface fields are implicitly public static final, so the explicit modifiers change nothing,
 * and nested member interfaces are implicitly public and static. Each value is a dotted key whose
 * first segment marks its area.
 */
package com.prirero.android.prirero.android.metadata;

public interface TranslationKeys {

    interface Activation {

        /**
         * Has the same constant name as General.ServerNotReachable but a different key, so
         * references must be qualified by the enclosing interface.
         */
        public static final String ServerNotReachable = "instantiation.activation_connectivity_problem";

        /**
         * ActivationFailed and ActivationFailedNoRetry are two separate keys that differ only by
         * the _noretry ending.
         */
        public static final String ActivationFailed = "instantiation.activation_assistance";
        public static final String ActivationFailedNoRetry = "instantiation.activation_assistance_noretry";

        public static final String UpdateYourApp = "instantiation.manifest_incompatibility";

        public static final String InstantiationAlreadyActivated = "instantiation.already_activated";
        public static final String InvalidCode = "instantiation.invalid_activation_code";

        public static final String QrCodeActivationTitle = "instantiation.scan.title";
        public static final String QrCodeActivationText = "instantiation.scan.text";

        public static final String InstantiationButtonOk = "instantiation.button.ok";
        public static final String InstantiationButtonCancel = "instantiation.button.cancel";

        public static final String NoEventsForMailFound = "instantiation.email_not_found";

    }

    /**
     * Email keys sit under account.email and TPL keys under account.tpl. The three Dialog keys
     * share the account.refresh prefix, as title, text and button.
     */
    interface Account {
        public static final String EmailInvitationsFailed = "account.email.invitations_failed";
        public static final String EmailTokenFailed = "account.email.token_failed";

        public static final String TPLInvitationsFailed = "account.tpl.invitations_failed";
        public static final String TPLInvitationsLoginFailedError = "account.tpl.login_failed";
        public static final String TPLInvitationsUnauthorizedError = "account.tpl.unauthorized";

        public static final String DialogRefreshTitle ="account.refresh.title";
        public static final String DialogRefreshText ="account.refresh.text";
        public static final String DialogRefreshButton ="account.refresh.button";

    }

    /**
     * Apart from the title, keys come in title, subtitle and button triples. There is one triple
     * for each of four empty-list states: installed with no events, and invitations with no
     * internet, no events or no accounts.
     */
    interface EventList {
        public static final String EventListTitle = "eventslist.title";

        public static final String InstalledNoEventTitle = "eventslist.installed.noevents.title";
        public static final String InstalledNoEventSubtitle = "eventslist.installed.noevents.subtitle";
        public static final String InstalledNoEventButton = "eventslist.installed.noevents.button";

        public static final String InvitationNoInternetTitle = "eventslist.invitations.nointernet.title";
        public static final String InvitationNoInternetSubtitle = "eventslist.invitations.nointernet.subtitle";
        public static final String InvitationNoInternetButton = "eventslist.invitations.nointernet.button";

        public static final String InvitationNoEventTitle = "eventslist.invitations.noevents.title";
        public static final String InvitationNoEventSubtitle = "eventslist.invitations.noevents.subtitle";
        public static final String InvitationNoEventButton = "eventslist.invitations.noevents.button";

        public static final String InvitationNoAccountTitle = "eventslist.invitations.noaccounts.title";
        public static final String InvitationNoAccountSubtitle = "eventslist.invitations.noaccounts.subtitle";
        public static final String InvitationNoAccountButton = "eventslist.invitations.noaccounts.button";
    }

    /**
     * ServerNotReachable here maps to general.network_expired, whose wording differs from the
     * constant name.
     */
    interface General {
        public static final String LaunchFailed = "general.startup_failed";
        public static final String ServerNotReachable = "general.network_expired";
        public static final String OperationFailed = "general.operation_failed";
        public static final String DeletionFailed = "general.deletion_failed";
    }

    /**
     * This key begins with activation., unlike the instantiation. prefix used by the Activation
     * interface.
     */
    interface LoginConf {
        public static final String LoginConfFailed = "activation.login_conf_failed";

    }

    /**
     * Keys in this and the following interfaces have a _nav ending on their first segment, such as
     * conversation_nav and camera_nav.
     */
    interface Conversation {
        public static final String LoadMessagesFailed = "conversation_nav.load_messages_failed";
        public static final String SendMessageFailed = "conversation_nav.send_message_failed";
        public static final String StartConversationFailed = "conversation_nav.start_conversation_failed";
    }

    interface NewMeeting {
        public static final String CreationFailed = "newmeeting_nav.create.error";
    }

    interface Camera {
        public static final String TakePhotoFailed = "camera_nav.take_photo_failed";
    }

    interface Vote {
        public static final String FetchVoteFailed = "votecomment_nav.fetch_vote_failed";
    }
}
