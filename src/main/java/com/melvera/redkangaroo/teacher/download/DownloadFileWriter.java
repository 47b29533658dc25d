/*
 * Writes downloaded bytes into a local file starting at a fixed position, so a resumed download is
 * appended after the part already on disk; write and close are synchronized on the writer.
 */
package com.melvera.redkangaroo.teacher.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public final class DownloadFileWriter implements Serializable {

    private static final long serialVersionUID = 3109313622520121108L;

    private final RandomAccessFile file;

    public DownloadFileWriter(File file, long offset) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        this.file.seek(offset);
    }

    /**
     * Returns size on success or -1 when the underlying write throws; the file pointer advances by
     * size, so consecutive calls append in call order.
     */
    public synchronized int write(byte[] buffer, int offset, int size) {
        int resultCode = 0;
        try {
            file.write(buffer, offset, size);
        } catch (IOException e) {
            Log.e("rk", "can not write file: " + e.getMessage());
            resultCode = -1;
        }

        return resultCode < 0 ? resultCode : size;
    }

    public final synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

}
