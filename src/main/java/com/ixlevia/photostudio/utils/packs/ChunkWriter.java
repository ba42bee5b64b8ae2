/*
 * Splits one incoming byte stream across an ordered list of files under basePath, writing sizes[i]
 * bytes into names[i] before moving to the next file. Each dataReceived call first hands the raw
 * bytes to an optional ByteSink, then writes them into the current file, closing it and opening
 * the next one when its size is reached. The constructor opens the first file, so names must be
 * non-empty.
 */
package com.ixlevia.photostudio.utils.packs;

import com.ixlevia.photostudio.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ChunkWriter {
    public interface FileWrittenListener {
        void onFileClosed(int index);
    }

    private FileWrittenListener listener;

    private FileOutputStream stream;
    private FileChannel channel;

    private String basePath;
    private String[] names;
    private int[] sizes;

    private int fileIndex;
    private int bytesWritten;
    private boolean errorReported;

    private ByteSink dataListener;

    /**
     * sublengths must line up with names by index. An I/O error while opening the first file is
     * thrown from here.
     */
    public ChunkWriter(String basePath, String[] names, int[] sublengths, ByteSink listener) throws IOException {
        this.basePath = basePath;
        this.names = names;
        sizes = sublengths;
        dataListener = listener;
        openFile();
    }

    /**
     * basePath and the name are joined with no separator, so basePath must end with one to name a
     * directory. FileOutputStream truncates an existing file, and the per-file byte count restarts
     * at zero.
     */
    private void openFile() throws IOException {
        String name = names[fileIndex];
        String path = basePath + name;

        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }

        stream = new FileOutputStream(file);
        channel = stream.getChannel();
        bytesWritten = 0;
    }

    // Spreads the incoming bytes over the files in order, each up to its own size
    private void writeChunk(byte[] buffer, int pos, int len) throws IOException {
        // Writes that arrive after the last file are skipped. The first such call logs the state,
        // and errorReported keeps it from logging again.
        if (len <= 0 || fileIndex >= sizes.length) {
            if (fileIndex == sizes.length && !errorReported) {
                Logger.log("curr", fileIndex);
                Logger.log("sizes_len", sizes.length);
                Logger.logException(new Exception("Wrong parameters in dataReceived"));
                errorReported = true;
            }

            return;
        }

        int sectionSize = sizes[fileIndex];
        // Example: sizes {10, 5}, 4 bytes already in file 0, len 8. writeSize is min(6, 8) = 6,
        // file 0 reaches 10 and closes, file 1 opens, and the recursive call writes the last 2
        // bytes from pos + 6.
        int writeSize = (sectionSize - bytesWritten < len) ? (sectionSize - bytesWritten) : len;

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, pos, writeSize);
        channel.write(byteBuffer);

        len -= writeSize;
        bytesWritten += writeSize;

        if (bytesWritten == sectionSize) {
            closeFile();

            fileIndex++;
            // After the last file is closed no new one opens, so any bytes still left in this call
            // are dropped without logging.
            if (fileIndex < sizes.length) {
                openFile();

                if (len > 0) {
                    writeChunk(buffer, pos + writeSize, len);
                }
            }
        }
    }

    /**
     * The isOpen check makes a second call do nothing. Errors while closing are logged, not
     * thrown.
     */
    public void closeFile() {
        if (channel != null && channel.isOpen()) {
            try {
                stream.close();
                channel.close();

                if (listener != null) {
                    listener.onFileClosed(fileIndex);
                }
            } catch (Exception e) {
                Logger.logException(new Exception("CloseFileError#6767"));
            }
        }
    }

    /**
     * The sink gets every byte, including the ones the file split drops.
     */
    public void dataReceived(byte[] buffer, int pos, int len) throws IOException {
        if (dataListener != null) {
            dataListener.write(buffer, pos, len);
        }

        writeChunk(buffer, pos, len);
    }
}
