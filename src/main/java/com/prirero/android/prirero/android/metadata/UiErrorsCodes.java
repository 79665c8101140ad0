/*
 * Integer error codes grouped into nested interfaces by subsystem, with each group using its own
 * numeric band. Every value across the groups is distinct, so a code alone identifies its group
 * and constant. The constants are compile-time ints inlined into any class that reads them, so
 * renumbering reaches callers only after they are recompiled.
 */
package com.prirero.android.prirero.android.metadata;

public interface UiErrorsCodes {

    /**
     * Interpreter codes sit in the 2000s, above every other group, which stay between 1100 and
     * 1721. Ds and Node here share names with the top-level Ds and Node interfaces but hold
     * different values, so qualify references with Interpreter.
     */
    public interface Interpreter {
        interface Ds {
            public static final int EventCollision = 2000;
            public static final int NoEvent = 2001;
            public static final int EmailNotFound = 2002;
            public static final int EventInactive = 2003;
        }

        /**
         * Numbered 2100 to 2104, one hundred above the Ds codes of this interface.
         */
        interface Node {
            public static final int InvalidIdentifier = 2100;
            public static final int InvalidActCode = 2101;
            public static final int InconsistentAccountState = 2102;
            public static final int ManifestIncompatibility = 2103;
            public static final int UserCanceled = 2104;
        }
    }

    /**
     * AccountUnknownError is 1706, the highest of the group, though it is listed first; the others
     * run from 1700 to 1705.
     */
    public interface AccountError {
        public static final int AccountUnknownError = 1706;
        public static final int EmailExpiredError = 1700;
        public static final int EmailInvitationsFailedError = 1701;
        public static final int EmailTokenRequestFailedError = 1702;
        public static final int TPLInvitationsFailedError = 1703;
        public static final int TPLInvitationsUnauthorizedError = 1704;
        public static final int TPLInvitationsLoginFailedError = 1705;
    }

    public interface UnknownError {
        public static final int UnknownError = 1600;
        public static final int ActivationError = 1601;
    }

    /**
     * Codes 1720 and 1721 follow the AccountError band of 1700 to 1706.
     */
    public interface ActivationConfError {
        public static final int LoginConfFailedError = 1720;
        public static final int LoginConfFallBackFailedError = 1721;
    }

    /**
     * Has no public modifier, yet as a member of an interface it is still public and static.
     */
    interface SpotMan {
        public static final int MalformedRowData = 1580;
    }

    /**
     * Six codes, 1540 to 1545, pairing a raw and a typed variant for each of loading, processing
     * and error handling.
     */
    public interface DataSource {
        public static final int RawSourceLoadingError = 1540;
        public static final int TypedSourceLoadingError = 1541;
        public static final int RawSourceProcessingError = 1542;
        public static final int TypedSourceProcessingError = 1543;
        public static final int RawSourceErrorHandlingError = 1544;
        public static final int TypedSourceErrorHandlingError = 1545;
    }

    public interface EventsList {
        public static final int ReActivateEventError = 1480;
        public static final int ReActivateEventAccessDbError = 1481;
        public static final int OpenEventDbError = 1482;
    }

    public interface Comment {
        public static final int SaveFailed = 1460;
    }

    /**
     * Values are not in declaration order: 1400 and 1404 are listed after 1500 to 1521, so check
     * the whole group before picking a new number.
     */
    public interface Network {

        public static final int InternalServerError = 1500;
        public static final int ServerDown = 1502;
        public static final int HTTPTimeOut = 1504;
        public static final int RequestExpired = 1520;
        public static final int RequestErrorDomain = 1521;
        public static final int BadRequest = 1400;
        public static final int FileNotFound = 1404;
    }

    public interface Storage {
        public static final int OperationFailed = 1380;
        public static final int CachingFailed = 1381;
    }

    public interface Theme {
        public static final int DeserializationFailed = 1340;
        public static final int LoadingFailed = 1341;
    }

    /**
     * Vote, Note, Conversation, Meeting and Camera start at 1320, 1300, 1280, 1260 and 1240,
     * twenty apart in declaration order.
     */
    public interface Vote {
        public static final int FetchVoteDocFailed = 1320;
    }

    public interface Note {
        public static final int DeletingFailed = 1300;
    }

    public interface Conversation {
        public static final int FetchNewMessageFailed = 1280;
        public static final int CreateConversationFailed = 1281;
        public static final int CreateNewMessageFailed = 1282;
    }

    public interface Meeting {
        public static final int CreationFailed = 1260;
    }

    public interface Camera {
        public static final int CapturingImageFailed = 1240;
        public static final int LoadingLibraryFailed = 1241;
    }

    /**
     * RequestUnknownAppError is 1227 although it is declared third. The group spans 1220 to 1227
     * with no gaps.
     */
    public interface MeDoc {
        public static final int DeserializationFailed = 1220;
        public static final int RequestFailed = 1221;
        public static final int RequestUnknownAppError = 1227;
        public static final int UpdaterFetchDeserializationFailed = 1222;
        public static final int UpdaterFetchRequestFailed = 1223;
        public static final int UpdaterSaveErrorSerializing = 1224;
        public static final int UpdaterSaveDeserializationFailed = 1225;
        public static final int UpdaterSaveRequestFailed = 1226;
    }

    /**
     * Numbers 1205 and 1206 are unused, and OperationFailed takes 1207.
     */
    public interface Db {
        public static final int DeleteEventDbRequestFailed = 1200;
        public static final int StartCouchDBFailed = 1201;
        public static final int InitializeCouchDbFailed = 1202;
        public static final int CreatePrireRoDbFailed = 1203;
        public static final int CreateEventDbFailed = 1204;
        public static final int OperationFailed = 1207;
    }

    /**
     * Two sub-bands: 1180 to 1184 for local and serialization failures, and 1190 to 1195 for
     * loading-request failures, where the unknown server failure is 1190 though declared last.
     */
    public interface Kickback {
        public static final int ResponseDeserializationFailed = 1180;
        public static final int LocalFetchingFailed = 1181;
        public static final int SaveFailed = 1182;
        public static final int SerializationFailed = 1183;
        public static final int LoadingRequestUnknownAppFailure = 1184;
        public static final int LoadingRequestNodeDown = 1191;
        public static final int LoadingRequestInternalServerError = 1192;
        public static final int LoadingRequestTimeOut = 1193;
        public static final int LoadingRequestRequestExpired = 1194;
        public static final int LoadingRequestErrorDomain = 1195;
        public static final int LoadingRequestUnknownServerFailure = 1190;
    }

    /**
     * Activation codes fill 1150 to 1159. The unknown app failure sits below at 1140, and the
     * error domain, user cancel and SSL codes sit at 1170 to 1172.
     */
    public interface Node {
        public static final int ActivationInvalidActCode = 1150;
        public static final int ActivationResponseManifestError = 1151;
        public static final int ActivationFailedWithInvalidIdentifier = 1152;
        public static final int ActivationFailedWithInconsistentAccountState = 1153;
        public static final int ActivationFailedWithUnknownServerFailure = 1154;
        public static final int ActivationDeserializationFailed = 1155;
        public static final int ActivationTimeOut = 1156;
        public static final int ActivationServerDown = 1157;
        public static final int ActivationInternalServerError = 1158;
        public static final int ActivationRequestExpired = 1159;
        public static final int ActivationFailedWithUnknownAppFailure = 1140;
        public static final int ActivationInvalidSSLError = 1172;
        public static final int ActivationUserCanceledError = 1171;
        public static final int ActivationErrorDomain = 1170;
    }

    /**
     * Sub-bands by step: 1100 to 1105 for code checks and activation data, 1110 to 1119 for
     * short-code lookup, and 1120 plus 1130 to 1137 for requests of codes by email. 1101 is
     * unused.
     */
    public interface Ds {
        public static final int ActCodeTooShort = 1100;
        public static final int ShortCodeLookupUnknownAppFailure = 1105;
        public static final int RequestActivationSerializationFailed = 1102;
        public static final int ResponseActivationDeserializationFailed = 1103;
        public static final int ResponseActivationInvalidData = 1104;
        public static final int ShortCodeLookupUnknownServerFailure = 1110;
        public static final int ShortCodeLookupTimeOut = 1111;
        public static final int ShortCodeLookupServerDown = 1112;
        public static final int ShortCodeLookupInternalServerError = 1113;
        public static final int ShortCodeLookupEventCollision = 1114;
        public static final int ShortCodeLookupWrongActivationCode = 1115;
        public static final int ShortCodeLookupRequestExpired = 1116;
        public static final int ShortCodeLookupErrorDomain = 1117;
        public static final int ShortCodeLookupNoEvent = 1118;
        public static final int ShortCodeLookupEventInactive = 1119;
        public static final int RequestActCodesByEmailUnknownAppError = 1120;
        public static final int RequestActCodesByEmailTimeOut = 1130;
        public static final int RequestActCodesByEmailUnknownServerError = 1132;
        public static final int RequestActCodesByEmailServerDown = 1133;
        /**
         * Declared after 1133 but numbered 1131; the email band 1130 to 1137 has no gaps.
         */
        public static final int RequestActCodesByEmailInternalServerError = 1131;
        public static final int RequestActCodesByEmailNotFound = 1134;
        public static final int RequestActCodesByEmailIncorrectEmail = 1135;
        public static final int RequestActCodesByEmailRequestExpired = 1136;
        public static final int RequestActCodesByEmailErrorDomain = 1137;
    }

}
