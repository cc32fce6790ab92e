package com.bribetor.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    // Copy a file
    public static void copy(File pSrc, File pDest) throws IOException {
        // Creates missing parent directories. A pDest with no parent component makes
        // getParentFile() return null and throws here.
        pDest.getParentFile().mkdirs();

        try (InputStream in = new FileInputStream(pSrc); OutputStream out = new FileOutputStream(pDest)) {
            // Uses a 64 KB buffer; true makes copyStream close both streams after the copy, and
            // the try closes them when it fails.
            copyStream(in, out, 65535, true);
        }
    }

    // Move a file
    public static void move(File pSrc, File pDest) throws IOException {
        // Copy the file
        copy(pSrc, pDest);

        // Delete the old file
        if (!pSrc.delete()) {
            // pDest already holds a full copy here, so a failed delete leaves the file in both
            // places.
            throw new IOException("Unable to delete old file");
        }

    }

    // Utility method that reads data from an inputstream and writes it to an outputstream
    public static void copyStream(final InputStream pInputStream, final OutputStream pOutputStream, final int pBufferSize, final boolean pCloseStreams) throws IOException {
        byte[] bytes = new byte[pBufferSize];
        int cnt;

        // read returns -1 at end of stream. With a pBufferSize of 0 it returns 0 at once and
        // nothing is copied.
        while ((cnt = pInputStream.read(bytes)) > 0) {
            pOutputStream.write(bytes, 0, cnt);
        }

        if (pCloseStreams) {
            pInputStream.close();
            pOutputStream.close();
        }
    }
}
