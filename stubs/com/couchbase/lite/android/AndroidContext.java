/*
 * Stand-in for com.couchbase.lite.android.AndroidContext of Couchbase Lite's Android module, which
 * is not usable on the JVM (it stores through Android-only native collators). It implements
 * Couchbase Lite 1.1.0's Context for an android.content.Context, storing through
 * JdbcSQLiteStorageEngine (sqlite-jdbc, collations in Java).
 */
package com.couchbase.lite.android;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidContext implements Context {

    private final android.content.Context mWrappedContext;

    private NetworkReachabilityManager mNetworkReachabilityManager;

    private SQLiteStorageEngineFactory mStorageEngineFactory;

    public AndroidContext(android.content.Context wrappedContext) {
        mWrappedContext = wrappedContext;
    }

    /**
     * The manager's directory. The app keeps its databases in the external files folder "db": it
     * unzips database snapshots there (ActivateByCodeTask) and reads event images from there
     * (EventAdapter).
     */
    @Override
    public File getFilesDir() {
        // Couchbase Lite's AndroidContext answers with the wrapped context's internal files
        // folder; this stub uses the external files folder instead, which getExternalFilesDir
        // gives as null while external storage is unavailable.
        return mWrappedContext.getExternalFilesDir("db");
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        mNetworkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public synchronized NetworkReachabilityManager getNetworkReachabilityManager() {
        if (mNetworkReachabilityManager == null) {
            mNetworkReachabilityManager = new AndroidNetworkReachabilityManager(mWrappedContext);
        }
        return mNetworkReachabilityManager;
    }

    @Override
    public synchronized SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        if (mStorageEngineFactory == null) {
            mStorageEngineFactory = new JdbcSQLiteStorageEngineFactory();
        }
        return mStorageEngineFactory;
    }

    /**
     * Tells replications when the network comes and goes, from the connectivity broadcasts.
     */
    public static class AndroidNetworkReachabilityManager extends NetworkReachabilityManager {

        private final android.content.Context mContext;

        private boolean mListening;

        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    notifyListenersNetworkReachable();
                } else {
                    notifyListenersNetworkUneachable();
                }
            }
        };

        public AndroidNetworkReachabilityManager(android.content.Context context) {
            mContext = context;
        }

        @Override
        public synchronized void startListening() {
            if (!mListening) {
                mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                mListening = true;
            }
        }

        @Override
        public synchronized void stopListening() {
            if (mListening) {
                mContext.unregisterReceiver(mReceiver);
                mListening = false;
            }
        }
    }
}
