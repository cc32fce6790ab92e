/*
 * Stand-in for the engine-apps library's ChessEngine, which no registry serves here: one engine
 * that an installed app offers, copied out of that app's content provider.
 */
package com.kalab.chess.enginesupport;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChessEngine {
    private final String name;
    private final String fileName;
    private final String authority;

    public ChessEngine(String name, String fileName, String authority) {
        this.name = name;
        this.fileName = fileName;
        this.authority = authority;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    /** Copies content://authority/fileName into the folder, under the same name, and makes it executable. */
    public File copyToFiles(ContentResolver contentResolver, File destination) throws IOException {
        File target = new File(destination, fileName);
        Uri uri = Uri.parse("content://" + authority + "/" + fileName);
        try (InputStream in = contentResolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("No engine file at " + uri);
            }
            byte[] buffer = new byte[65536];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        if (!target.setExecutable(true)) {
            throw new IOException("Cannot make " + target + " executable");
        }
        return target;
    }
}
