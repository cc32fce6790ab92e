/*
 * Checks the file helpers on real files in a JUnit temporary folder: copying and moving into
 * directories that do not exist yet, copying streams through FileUtils and through Utils, and
 * firing events through ListenerList. The 200000-byte input holds the pattern 0 to 255 repeated,
 * so a lost, repeated or shifted chunk changes the compared arrays.
 */
package com.bribetor.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.example.androidhive.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyMoveAndStreamCopy() throws Exception {
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        File source = folder.newFile("source.bin");
        Files.write(source.toPath(), data);

        // Neither a nor b exists yet, so copy has to create the target's parent directories.
        File copy = new File(folder.getRoot(), "a/b/copy.bin");
        FileUtils.copy(source, copy);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

        File moved = new File(folder.getRoot(), "c/moved.bin");
        FileUtils.move(source, moved);
        assertFalse(source.exists());
        assertArrayEquals(data, Files.readAllBytes(moved.toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a 1000-byte buffer the 200000 bytes take 200 full reads.
        FileUtils.copyStream(new ByteArrayInputStream(data), out, 1000, false);
        assertArrayEquals(data, out.toByteArray());

        ByteArrayOutputStream hive = new ByteArrayOutputStream();
        Utils.CopyStream(new ByteArrayInputStream(data), hive);
        assertArrayEquals(data, hive.toByteArray());
        // A read that fails partway is not taken for the end of the data.
        InputStream dropped = new SequenceInputStream(new ByteArrayInputStream(data), new InputStream() {
            @Override public int read() throws IOException { throw new IOException("connection reset"); }
        });
        // SequenceInputStream hands out all of data first and then reads the second stream, which
        // throws; CopyStream must surface that as UncheckedIOException instead of returning a copy
        // cut short.
        assertThrows(UncheckedIOException.class, () -> Utils.CopyStream(dropped, new ByteArrayOutputStream()));
    }

    @Test
    public void listenersFireToASnapshot() {
        ListenerList<Runnable> listeners = new ListenerList<>();
        List<String> fired = new ArrayList<>();
        Runnable late = () -> fired.add("late");
        // This listener registers late while an event is being fired, which is what the snapshot
        // check relies on.
        Runnable first = () -> {
            fired.add("first");
            listeners.add(late);
        };
        listeners.add(first);
        // fireEvent walks a copy of the listeners taken before the pass, so late, added during
        // this pass, runs only in the next one.
        listeners.fireEvent(Runnable::run);
        assertEquals(List.of("first"), fired);
        listeners.remove(first);
        listeners.fireEvent(Runnable::run);
        assertEquals(List.of("first", "late"), fired);
        assertTrue(listeners.getListenerList().contains(late));
    }
}
