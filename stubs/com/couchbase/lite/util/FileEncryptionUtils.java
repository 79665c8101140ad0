/*
 * Stand-in for the fork-only com.couchbase.lite.util.FileEncryptionUtils (EventAdapter reads
 * attachment blobs through it). The served Couchbase Lite 1.1.0 has no database encryption, so
 * every database and blob file stays unencrypted and is read as it is, whatever key is given.
 */
package com.couchbase.lite.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileEncryptionUtils {

    public static InputStream readFile(File file, String password) throws IOException {
        // No encryption in the served release: the password is not needed to read the file.
        return new FileInputStream(file);
    }
}
