/*
 * Downloads one file with HttpURLConnection into the app's storage directory for a task type,
 * resuming from a byte offset already on disk. The constructor checks the target path and opens a
 * DownloadFileWriter positioned at that offset. run streams the response into the writer and
 * records the outcome in completed, stopped and errorCode. cancel only sets a flag, which the read
 * loop checks between reads.
 */
package com.melvera.redkangaroo.teacher.download;

import android.content.Context;
import android.util.Log;

import com.melvera.redkangaroo.teacher.util.AppInfoUtil;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadTask extends Thread {

    private final String fileName;

    private final String url;

    private final DownloadFileWriter fileWriter;

    private final long fileSize;

    private final File file;

    /**
     * Starts at offset and grows with each successful write, so it counts the bytes present in the
     * file rather than the bytes fetched in this run.
     */
    long downloadedBytes;

    boolean completed = false;

    private volatile boolean stopped = false;

    private final long offset;

    /**
     * Stays -1 until a failure: 0 when the file write fails, 1 when the connection throws or the
     * stream ends short of fileSize.
     */
    private int errorCode = -1;

    public DownloadTask(Context context, int taskType, String url,
                        String fileName, long fileSize, long offset) throws IOException {
        String API = "http://downloads.example";
        // A relative URL gets a fixed server prefix; anything already starting with http is used
        // as is.
        this.url = url.startsWith("http") ? url : API + url;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.offset = offset;
        this.downloadedBytes = offset;
        File downloadDir = JsonUtils.getStorageDir(context, taskType);
        this.file = new File(downloadDir, fileName);
        // Rejects a fileName, such as one with .. segments, that would resolve outside the storage
        // directory; with a null directory the check is skipped.
        if (downloadDir != null && !isInsideDir(downloadDir, file)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        this.fileWriter = new DownloadFileWriter(file, offset);
        Log.e("rk", "DownloadTask file: " + file.getAbsolutePath() + "filesize =" + fileSize);
    }

    @Override
    public void run() {
        super.run();

        // When offset already reaches fileSize there is nothing to request, and the else branch
        // marks the task completed.
        if (fileSize > offset) {
            HttpURLConnection connection = null;
            BufferedInputStream stream = null;

            try {
                URL actualUrl = new URL(url);
                connection = (HttpURLConnection) actualUrl.openConnection();

                // 设置请求信息的内容
                String range = "bytes=" + offset + "-";
                connection.setRequestProperty("RANGE", range);
                connection.setRequestProperty(
                        "User-Agent",
                        AppInfoUtil.getUserAgent()
                                + " Range:" + range
                );
                connection.connect();

                // buffered stream
                stream = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[8 * 1024];
                int bytesRead = 0;
                // Reading and dropping the first offset bytes keeps writing at the right place.
                // For example, offset 10000 with the 8192-byte buffer reads 8192 bytes, then 1808.
                if (offset > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // range not honoured: discard the part already on disk
                    long toSkip = offset;
                    while (toSkip > 0) {
                        int n = stream.read(buffer, 0, (int) Math.min(buffer.length, toSkip));
                        if (n <= 0) throw new IOException("Stream ended before offset " + offset);
                        toSkip -= n;
                    }
                }
                do {
                    bytesRead = stream.read(buffer, 0, buffer.length);
                    // End of stream or a cancel ends the loop; stopped is only seen after the
                    // current read returns.
                    if (bytesRead <= 0 || stopped) break;

                    int written = fileWriter.write(buffer, 0, bytesRead);
                    if (written == -1) {
                        stopped = true;
                        errorCode = 0;
                        break;
                    }
                    downloadedBytes += written;
                } while (true);

                // A stream that ends early without a cancel counts as a failure: 900000 of 1000000
                // bytes gives errorCode 1 and completed stays false.
                if (!stopped && downloadedBytes < fileSize) {
                    stopped = true;
                    errorCode = 1;
                    Log.e("rk", "DownloadTask incomplete: [" + fileName + "] " + downloadedBytes + "/" + fileSize);
                }
                if (!stopped) completed = true;

            } catch (IOException e) {
                stopped = true;
                errorCode = 1;
                Log.e("rk", "DownloadTask Exception: [" + fileName + "] " + e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }

                fileWriter.close();

            }
        } else {
            completed = true;
        }

        if (completed) {
            // make the file readable by everyone
            file.setReadable(true, false);

        }

    }

    public final void cancel() {
        stopped = true;
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * Appends a separator to the canonical base so that a sibling directory such as dir2 does not
     * pass as inside dir; unlike the manager's version, an I/O error propagates to the
     * constructor.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

}
