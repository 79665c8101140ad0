/*
 * Stand-in for the outside tweet service (its sign-in and status posting). Nothing leaves the
 * machine: signing in marks a local stand-in account as authorized, and each posted status is
 * recorded in memory (and logged) so it can be read back.
 */
package tweetservice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public final class TweetService {

    public static final int STATUS_LIMIT = 140;

    private static final Logger LOG = Logger.getLogger(TweetService.class.getName());
    private static final List<String> sPostedStatuses = Collections.synchronizedList(new ArrayList<String>());
    private static volatile boolean sAuthorized = false;

    private TweetService() {
    }

    public static boolean isAuthorized() {
        return sAuthorized;
    }

    public static void authorize() {
        sAuthorized = true;
    }

    public static void logout() {
        sAuthorized = false;
    }

    /**
     * Records the status as posted; refused when not signed in, empty or over the limit.
     */
    public static void post(String status) throws IOException {
        if (!sAuthorized) {
            throw new IOException("Not authorized");
        }
        if (status == null || status.trim().isEmpty() || status.length() > STATUS_LIMIT) {
            throw new IOException("Invalid status length");
        }
        sPostedStatuses.add(status);
        LOG.info("Status posted (stand-in): " + status);
    }

    public static List<String> getPostedStatuses() {
        synchronized (sPostedStatuses) {
            return new ArrayList<String>(sPostedStatuses);
        }
    }
}
