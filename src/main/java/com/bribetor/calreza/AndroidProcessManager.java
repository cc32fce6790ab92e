/*
 * Runs a chess engine binary that ships as an app asset. startProcess first copies the asset named
 * filename into the app's files directory when no file exists there, marks it executable, then
 * executes it. The UCI wrapper talks to the running process through getInputStream and
 * getOutputStream. destroyProcess ends the process and drops the reference, so the stream getters
 * and destroyProcess need a started process.
 */
package com.bribetor.calreza;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import calreza.uci.ProcessManager;

public abstract class AndroidProcessManager implements ProcessManager {

    private final String filename;

    protected final Context context;
    private final String name;
    private final String executableFilePath;
    private Process process;

    public AndroidProcessManager(String filename, String name, Context context) {
        this.filename = filename;
        this.name = name;
        this.context = context;
        // The asset name is reused as the file name inside the app's private files directory, so
        // each subclass with its own filename gets its own copy.
        executableFilePath = context.getFilesDir().getPath() + "/" + filename;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void startProcess() throws IOException {
        Log.i("Medita", "Starting new " + name + " engine");
        ensureExecutableFileExists();
        Log.i("Medita", "Starting process for " + name + " engine");

        // exec starts the binary with no arguments; the stream getters then read from and write to
        // this process.
        process = Runtime.getRuntime().exec(executableFilePath);
    }

    protected void ensureExecutableFileExists() throws IOException {
        File executableFile = new File(executableFilePath);
        // The copy happens only when the file is missing; a failed copy leaves none. An existing
        // file at that path is reused as it is.
        if (!executableFile.exists()) {
            Log.i("Medita", "Copying asset file " + executableFile);
            copyAssetFile(executableFile);
            executableFile.setExecutable(true);
        }
    }

    private void copyAssetFile(File executableFile) throws IOException {
        try (InputStream in = context.getAssets().open(filename);
             OutputStream out = new FileOutputStream(executableFile)) {
            // One buffer is reused for each chunk, and only the len bytes read into it are
            // written.
            byte[] buf = new byte[65535];
            int len;
            // read returns -1 at end of stream, which ends the loop; a 0 return ends it as well.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // A partial copy is removed, so the next start copies the asset again.
            executableFile.delete();
            throw e;
        }
        Log.d("Medita", "Copy success: " + filename);
    }

    @Override
    public void destroyProcess() {
        Log.i("Medita", "Destroying process");
        process.destroy();
        // destroyForcibly exists only from API level 26 (Android O), so older devices get only the
        // plain destroy above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            process.destroyForcibly();
        }
        // Once cleared, the stream getters and another destroyProcess need a new startProcess
        // first.
        process = null;
    }

    @Override
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

}
