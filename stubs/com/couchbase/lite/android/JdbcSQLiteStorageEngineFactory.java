/*
 * Part of the stand-in for Couchbase Lite's Android module (see AndroidContext): hands Couchbase
 * Lite a storage engine over org.xerial's sqlite-jdbc. It needs nothing from android.*.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

public class JdbcSQLiteStorageEngineFactory implements SQLiteStorageEngineFactory {

    @Override
    public SQLiteStorageEngine createStorageEngine() {
        return new JdbcSQLiteStorageEngine();
    }
}
