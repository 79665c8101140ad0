package com.prirero.android.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper to work with download to cache stuff
 */
public final class FileHelper {

    /**
     * 1 kb in bytes
     */
    private static int kiloByteLength = 1024;

    /**
     * Default size of the buffer
     */
    public static int readBufferDefaultSize = kiloByteLength * 100;

    private FileHelper() {
    }

    /**
     * Delete all folder content including inner folders
     *
     * @param folderFile folder file descriptor
     */
    public static void deleteFolder(File folderFile) {
        if (folderFile == null || !folderFile.exists())
            return;
        if (folderFile.isDirectory()) {
            // Recurses depth first so children are removed before their parent, because a
            // directory is only deleted once it is empty.
            for (File child : folderFile.listFiles())
                deleteFolder(child);
        }

        // A failed delete is ignored, so the folder may still exist after this returns.
        folderFile.delete();
    }

    /**
     * Create file in app cache subfolder
     *
     * @param inputStream   stream to download to file
     * @param dirName       subfolder name
     * @param fileName      name of file to create
     * @param applicationCtx context for create dir
     * @return reference to the created file
     * @throws IOException for disk, create cache dir, closing stream operations
     */
    public static File createCacheSubDirFile(InputStream inputStream, String dirName, String fileName, Context applicationCtx) throws IOException {
        File cacheDir = ExternalStorageHelper.getCacheDir(applicationCtx);

        File subDirectory = new File(cacheDir, dirName);
        // An existing subfolder is reused; only a failed mkdirs on a missing one raises
        // IOException.
        if (!subDirectory.exists() && !subDirectory.mkdirs())
            throw new IOException("Unable to create dir: " + dirName);

        return createFile(inputStream, fileName, subDirectory);
    }

    /**
     * Create file in app cache dir
     *
     * @param inputStream   stream to download to file
     * @param fileName      name of file to create
     * @param applicationCtx context for create dir
     * @return reference to the created file
     * @throws IOException for disk, create cache dir, closing stream operations
     */
    public static File createCacheDirFile(InputStream inputStream, String fileName, Context applicationCtx) throws IOException {
        File cacheDir = ExternalStorageHelper.getCacheDir(applicationCtx);

        return createFile(inputStream, fileName, cacheDir);
    }
    
    /**
     * Create file in a directory
     *
     * @param inputStream   stream to download to file
     * @param fileName      name of file to create
     * @param dir           the directory where file will be created
     * @return reference to the created file
     * @throws IOException for disk, closing stream operations
     */
    public static File createFile(InputStream inputStream, String fileName, File dir) throws IOException {
        File videoFile = new File(dir, fileName);
        // Any existing file with this name is replaced by the new download.
        if (videoFile.exists())
            videoFile.delete();

        FileOutputStream out = new FileOutputStream(videoFile);

        byte[] buf = new byte[readBufferDefaultSize];

        int len;
        // Reads until read returns 0 or -1, so a stream that returns 0 without reaching its end
        // also stops the copy early.
        while ((len = inputStream.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        // The input stream is closed here, so callers hand over ownership of it. On a read or
        // write error neither stream is closed.
        inputStream.close();
        out.flush();
        out.close();
        return videoFile;
    }

    /**
     * Used to check if local file has correct state, if file doesn't exist or
     * cant be read from - throws {@link FileNotFoundException}
     *
     * @param file - file to check
     * @throws FileNotFoundException if file doesn't meet requirements
     */
    public static void validate(File file) throws FileNotFoundException {

        // A null file is treated the same as a missing or unreadable one.
        if (file == null || !file.exists() || !file.canRead())
            throw new FileNotFoundException("File not found or unable to read from file");
    }
}
