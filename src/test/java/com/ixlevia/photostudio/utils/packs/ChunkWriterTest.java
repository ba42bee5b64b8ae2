/*
 * Feeds a 21-byte stream to ChunkWriter in three uneven buffers. It checks that the bytes are
 * split into files a, b and c of 3, 12 and 5 bytes in a temporary folder, so the split follows the
 * sizes given, not where each buffer ends.
 */
package com.ixlevia.photostudio.utils.packs;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkWriterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Reads a whole output file by name from the temporary folder that the writer's prefix points
     * at.
     */
    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(dir.getRoot(), name).toPath());
    }

    @Test
    public void splitsTheStreamIntoTheDescribedFilesWhateverTheBuffers() throws Exception {
        // Each byte holds its own index, so any shifted or dropped byte shows up in the
        // comparisons.
        byte[] data = new byte[21];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The sizes 3 + 12 + 5 make a 20-byte pack, so index 20, the stream's last byte, belongs
        // to no file.
        ChunkWriter writer = new ChunkWriter(dir.getRoot() + File.separator, new String[]{"a", "b", "c"}, new int[]{3, 12, 5}, null);
        // The second buffer ends a, fills b and starts c; the last holds one byte past the pack.
        writer.dataReceived(data, 0, 2);
        writer.dataReceived(data, 2, 16);
        writer.dataReceived(data, 18, 3);
        // The files are read only after closeFile, so the last file, c, has all its bytes.
        writer.closeFile();

        // Offsets follow from the sizes: a holds bytes 0 to 2, b holds 3 to 14 and c holds 15 to
        // 19.
        assertArrayEquals(Arrays.copyOfRange(data, 0, 3), read("a"));
        assertArrayEquals(Arrays.copyOfRange(data, 3, 15), read("b"));
        assertArrayEquals(Arrays.copyOfRange(data, 15, 20), read("c"));
    }
}
