package standin;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.android.JdbcSQLiteStorageEngineFactory;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

/**
 * Couchbase Lite context of the stand-in server: databases live in the server's work folder and
 * are stored through the JVM SQLite engine of stubs/com/couchbase/lite/android. A server is always
 * reachable, so the reachability manager never reports a change.
 */
public class StandInContext implements Context {

    private final File mFilesDir;
    private NetworkReachabilityManager mNetworkReachabilityManager;

    public StandInContext(File filesDir) {
        mFilesDir = filesDir;
        mFilesDir.mkdirs();
    }

    @Override
    public File getFilesDir() {
        return mFilesDir;
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        mNetworkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        if (mNetworkReachabilityManager == null) {
            mNetworkReachabilityManager = new NetworkReachabilityManager() {
                @Override
                public void startListening() {
                }

                @Override
                public void stopListening() {
                }
            };
        }
        return mNetworkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return new JdbcSQLiteStorageEngineFactory();
    }
}
