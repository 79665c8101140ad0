/*
 * Downloads a zipped database snapshot over HTTP with an "Accept: application/zip" header. The
 * archive is either saved to a given file or extracted straight from the network stream into a
 * directory. The class can also delete an existing database through the application's device
 * server. Both download paths open a RemoteUrlLoader stream and log the elapsed milliseconds
 * through PrireRoLog, which prints only when console logs are enabled. Extraction stops with an
 * IOException on any entry whose canonical path falls outside the target directory, and it reports
 * progress to a CopyListener after each entry.
 */
package com.prirero.android.utils;

import com.couchbase.lite.CouchbaseLiteException;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.patched.RemoteBufferedInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utils class that is used for downloading and unzipping pre-calculated databases
 */
public class DbSnapshotUtils {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    private static final String TAG = DbSnapshotUtils.class.getSimpleName();

    /**
     * Copies the whole remote response into dbSnapshotFile through 32 KB buffers and returns that
     * same File. IoUtils.copyStream reports progress to copyListener. Once the try is entered,
     * both streams are closed in the finally block even if the copy throws.
     */
    public static File loadPreCalculatedDbZip(String url, File dbSnapshotFile, IoUtils.CopyListener copyListener) throws IOException {
        Date now = new Date();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/zip");
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(url, headers);
        RemoteBufferedInputStream remoteIs = remoteUrlLoader.getInputStream();
        OutputStream snapshotFileOs = new BufferedOutputStream(new FileOutputStream(dbSnapshotFile), 32768);
        try {
            IoUtils.copyStream(remoteIs, snapshotFileOs, copyListener, 32768);
        } finally {
            remoteIs.close();
            snapshotFileOs.close();
        }
        Date currentDate = new Date();
        PrireRoLog.i(TAG, "Load pre-calculated db's zip in " + (currentDate.getTime() - now.getTime()) +
                " ms");
        return dbSnapshotFile;
    }

    /**
     * Feeds the remote stream straight into unzip without a temporary file, so the progress total
     * is whatever the remote stream reports as available when extraction starts.
     */
    public static void loadPreCalculatedDb(String url, File dbsDir, IoUtils.CopyListener listener)
            throws IOException {
        Date now = new Date();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/zip");
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(url, headers);
        RemoteBufferedInputStream remoteInputStream = remoteUrlLoader.getInputStream();
        unzip(remoteInputStream, dbsDir, listener);
        Date currentDate = new Date();
        PrireRoLog.i(TAG, "Load pre-calculated db in " + (currentDate.getTime() - now.getTime()) +
                " ms");
    }

    /**
     * A CouchbaseLiteException is printed and swallowed. A NullPointerException is logged as the
     * database not existing yet. Callers never see either failure.
     */
    public static void removeOldDb(String databaseName) {
        try {
            mApp.getDeviceServer().deleteDatabase(databaseName);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        catch (NullPointerException ex) {
            PrireRoLog.i(TAG, "Db does not exist yet");
        }
    }


    public static void unzip(InputStream input, File dbsDir, IoUtils.CopyListener listener)
            throws IOException {
        // available() gives only the bytes readable without blocking at this moment, not the
        // archive size. The value is passed unchanged as the total to every progress callback.
        int totallyAvailable  = input.available();
        int currentlyLoaded = 0;
        ZipInputStream zipIn = new ZipInputStream(input);
        ZipEntry zipEntry;
        while ((zipEntry = zipIn.getNextEntry()) != null) {
            File entryFile = new File(dbsDir, zipEntry.getName());
            // Rejects names such as "../x" that would resolve outside dbsDir. Closing zipIn before
            // throwing closes the underlying input as well.
            if (!isInsideDir(dbsDir, entryFile)) {
                zipIn.close();
                throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
            }
            FileOutputStream fileOut;
            // Each file entry is written in full before the next getNextEntry call, since the
            // ZipInputStream only yields the current entry's bytes. Parent directories are
            // created first, so a file entry may come before its directory entry.
            if (!zipEntry.isDirectory()) {
                dirChecker(entryFile.getParentFile());
                fileOut = new FileOutputStream(entryFile);
                final int BUFFER = 32768;
                byte[] buffer = new byte[BUFFER];
                int size = 0;
                while ((size = zipIn.read(buffer, 0, buffer.length)) != -1) {
                    fileOut.write(buffer, 0, size);
                }

                zipIn.closeEntry();
                fileOut.flush();
                fileOut.close();
            } else {
                dirChecker(entryFile);
            }
            // Progress is the running sum of compressed entry sizes. After entries of 100 and 250
            // compressed bytes, the listener gets 350 against the fixed totallyAvailable. The
            // listener must not be null.
            currentlyLoaded += zipEntry.getCompressedSize();
            listener.onBytesCopied(currentlyLoaded, totallyAvailable);
        }
        zipIn.close();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The separator is
     * appended so that a sibling such as "/data/dbs2" does not pass for dir "/data/dbs". The
     * directory itself counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Creates the directory and any missing parents. The mkdirs result is ignored, so for a file
     * entry a failure shows up only when its FileOutputStream is opened.
     */
    private static void dirChecker(File entryFile) {
        if (!entryFile.isDirectory()) {
            entryFile.mkdirs();
        }
    }
}
