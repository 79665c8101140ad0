/*
 * Part of the stand-in for Couchbase Lite's Android module (see AndroidContext): the storage engine
 * that the Android module builds over android.database.sqlite, written here over org.xerial's
 * sqlite-jdbc so that it runs on a plain JVM. It needs nothing from android.*.
 */
package com.couchbase.lite.android;

import com.couchbase.lite.storage.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SQLite storage engine over a single JDBC connection. Transactions nest the way Android's
 * SQLiteDatabase nests them: only the outermost endTransaction commits, and it rolls back if any
 * level ended without setTransactionSuccessful. A thread inside a transaction holds the engine's
 * lock until the outermost endTransaction, so other threads wait, as they do on Android.
 */
public class JdbcSQLiteStorageEngine implements SQLiteStorageEngine {

    protected static final String TAG = "JdbcSQLiteStorageEngine";

    private static final String[] CONFLICT_VALUES = new String[] {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};

    protected Connection mConnection;

    protected final ReentrantLock mLock = new ReentrantLock();

    // Success flag of each open transaction level, innermost last.
    protected final List<Boolean> mTransactionStack = new ArrayList<Boolean>();

    protected boolean mInnerTransactionFailed;

    @Override
    public boolean open(String path) {
        try {
            Properties props = new Properties();
            // Couchbase Lite's schema relies on ON DELETE CASCADE.
            props.setProperty("foreign_keys", "true");
            // Not DriverManager: it is shared by every class loader of the process.
            mConnection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, props);
            JsonCollations.register(mConnection);
            return true;
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Unable to open database " + path, e);
            mConnection = null;
            return false;
        }
    }

    @Override
    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToNext() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    @Override
    public boolean isOpen() {
        try {
            return mConnection != null && !mConnection.isClosed();
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    @Override
    public void beginTransaction() {
        mLock.lock();
        try {
            if (mTransactionStack.isEmpty()) {
                mInnerTransactionFailed = false;
                // BEGIN IMMEDIATE still lets other connections read until commit, whereas
                // Android's beginTransaction starts an exclusive transaction.
                executeUpdate("BEGIN IMMEDIATE");
            }
        } catch (SQLException e) {
            mLock.unlock();
            throw e;
        }
        mTransactionStack.add(Boolean.FALSE);
    }

    @Override
    public void endTransaction() {
        if (!mLock.isHeldByCurrentThread() || mTransactionStack.isEmpty()) {
            throw new IllegalStateException("endTransaction without a transaction on this thread");
        }
        try {
            boolean success = mTransactionStack.remove(mTransactionStack.size() - 1);
            if (!success) {
                mInnerTransactionFailed = true;
            }
            if (mTransactionStack.isEmpty()) {
                executeUpdate(mInnerTransactionFailed ? "ROLLBACK" : "COMMIT");
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        if (!mLock.isHeldByCurrentThread() || mTransactionStack.isEmpty()) {
            throw new IllegalStateException("setTransactionSuccessful without a transaction on this thread");
        }
        mTransactionStack.set(mTransactionStack.size() - 1, Boolean.TRUE);
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        mLock.lock();
        try {
            // Runs every statement of a script, not just the first.
            executeUpdate(sql);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        mLock.lock();
        try {
            PreparedStatement statement = mConnection.prepareStatement(sql);
            try {
                bind(statement, 1, bindArgs);
                statement.execute();
            } finally {
                statement.close();
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException("Error executing " + sql, e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reads the whole result into memory, so the cursor stays valid whatever else runs on the
     * connection afterwards.
     */
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        mLock.lock();
        try {
            PreparedStatement statement = mConnection.prepareStatement(sql);
            try {
                bind(statement, 1, selectionArgs);
                List<Object[]> rows = new ArrayList<Object[]>();
                ResultSet resultSet = statement.executeQuery();
                try {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    int columns = meta.getColumnCount();
                    while (resultSet.next()) {
                        Object[] row = new Object[columns];
                        for (int i = 0; i < columns; i++) {
                            row[i] = resultSet.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                } finally {
                    resultSet.close();
                }
                return new JdbcCursor(rows);
            } finally {
                statement.close();
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException("Error querying " + sql, e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (SQLException e) {
            // Like Android's insert: a failed insert is logged and answered with -1.
            Log.e(TAG, "Error inserting into " + table, e);
            return -1;
        }
    }

    /**
     * Returns the new row id, or -1 when no row was inserted (e.g. ignored on conflict).
     */
    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_VALUES[conflictAlgorithm]).append(" INTO ").append(table).append(" (");
        List<Object> args = new ArrayList<Object>();
        if (initialValues != null && initialValues.size() > 0) {
            StringBuilder placeholders = new StringBuilder();
            for (Map.Entry<String, Object> entry : initialValues.valueSet()) {
                if (!args.isEmpty()) {
                    sql.append(',');
                    placeholders.append(',');
                }
                sql.append(entry.getKey());
                placeholders.append('?');
                args.add(entry.getValue());
            }
            sql.append(") VALUES (").append(placeholders).append(')');
        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL)");
        }

        mLock.lock();
        try {
            int changes = executeUpdate(sql.toString(), args.toArray());
            if (changes == 0) {
                return -1;
            }
            Statement statement = mConnection.createStatement();
            try {
                ResultSet rowId = statement.executeQuery("SELECT last_insert_rowid()");
                try {
                    return rowId.next() ? rowId.getLong(1) : -1;
                } finally {
                    rowId.close();
                }
            } finally {
                statement.close();
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException("Error inserting into " + table, e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        // An empty values set is not checked here, so the UPDATE with no columns fails in SQLite
        // as an SQLException; Android's update throws IllegalArgumentException for it.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            if (!args.isEmpty()) {
                sql.append(',');
            }
            sql.append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        if (whereClause != null && !whereClause.isEmpty()) {
            sql.append(" WHERE ").append(whereClause);
        }
        if (whereArgs != null) {
            for (String arg : whereArgs) {
                args.add(arg);
            }
        }
        mLock.lock();
        try {
            return executeUpdate(sql.toString(), args.toArray());
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table + (whereClause != null && !whereClause.isEmpty() ? " WHERE " + whereClause : "");
        mLock.lock();
        try {
            return executeUpdate(sql, whereArgs);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void close() {
        mLock.lock();
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (java.sql.SQLException e) {
            Log.e(TAG, "Error closing database", e);
        } finally {
            mConnection = null;
            mLock.unlock();
        }
    }

    protected int executeUpdate(String sql) {
        try {
            Statement statement = mConnection.createStatement();
            try {
                return statement.executeUpdate(sql);
            } finally {
                statement.close();
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException("Error executing " + sql, e);
        }
    }

    protected int executeUpdate(String sql, Object[] args) {
        try {
            PreparedStatement statement = mConnection.prepareStatement(sql);
            try {
                bind(statement, 1, args);
                return statement.executeUpdate();
            } finally {
                statement.close();
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException("Error executing " + sql, e);
        }
    }

    protected static void bind(PreparedStatement statement, int first, Object[] args) throws java.sql.SQLException {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            int index = first + i;
            if (arg == null) {
                statement.setNull(index, java.sql.Types.NULL);
            } else if (arg instanceof byte[]) {
                statement.setBytes(index, (byte[]) arg);
            } else if (arg instanceof Boolean) {
                statement.setLong(index, ((Boolean) arg) ? 1 : 0);
            } else if (arg instanceof Float || arg instanceof Double) {
                statement.setDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                statement.setLong(index, ((Number) arg).longValue());
            } else {
                statement.setString(index, arg.toString());
            }
        }
    }

    /**
     * Cursor over rows read into memory; positions and conversions follow Android's cursor.
     */
    public static class JdbcCursor implements Cursor {

        protected final List<Object[]> mRows;

        protected int mPosition = -1;

        public JdbcCursor(List<Object[]> rows) {
            mRows = rows;
        }

        @Override
        public boolean moveToNext() {
            if (mPosition < mRows.size()) {
                mPosition++;
            }
            return mPosition < mRows.size();
        }

        @Override
        public boolean isAfterLast() {
            return mRows.isEmpty() || mPosition >= mRows.size();
        }

        @Override
        public String getString(int columnIndex) {
            Object value = get(columnIndex);
            if (value == null) {
                return null;
            } else if (value instanceof byte[]) {
                // A BLOB is decoded as UTF-8 text here, where Android's cursor throws an
                // SQLiteException for a blob read as a string.
                return new String((byte[]) value, java.nio.charset.Charset.forName("UTF-8"));
            }
            return value.toString();
        }

        @Override
        public int getInt(int columnIndex) {
            return (int) getLong(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            Object value = get(columnIndex);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else if (value instanceof String) {
                try {
                    return (long) Double.parseDouble((String) value);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            // A BLOB gives 0 here, where Android's cursor throws an SQLiteException for a blob
            // read as a number.
            return 0;
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            Object value = get(columnIndex);
            if (value == null || value instanceof byte[]) {
                return (byte[]) value;
            }
            return value.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));
        }

        @Override
        public void close() {
            mRows.clear();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return get(columnIndex) == null;
        }

        protected Object get(int columnIndex) {
            return mRows.get(mPosition)[columnIndex];
        }
    }
}
