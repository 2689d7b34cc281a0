/*
 * Streams an HTTP response body into a sibling .part file and moves it onto the target name only
 * after the last byte, so the target never holds a partial download. The callback first gets the
 * total size, then is asked after roughly every chunk whether to stop; a true answer ends the copy
 * and removes the part file. A non-200 status, a refused content type or a failed rename ends in
 * IOException, and the connection is disconnected in every case.
 */
package com.mivorio.dev616728.app618328;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP, reporting progress in chunks. A cancelled download leaves no file.
 */
public final class Downloader {

    public interface ProgressCallback {
        /** Returns true when the download is to stop. */
        boolean publishProgress(long totalBytesTransferred);

        void setTotalBytes(long totalBytes);

        /** How many bytes go between two progress reports. */
        int getChunkSize();
    }

    private Downloader() {
    }

    public static void download(String uri, File toFile, String acceptContentType, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();

        if (acceptContentType != null) {
            connection.setRequestProperty("Accept", acceptContentType);
        }

        try {
            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + uri);
            }

            String contentType = connection.getContentType();
            // Only the text before the first semicolon is compared, so "text/html; charset=UTF-8"
            // is checked as "text/html".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";

            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }

            // getContentLengthLong gives -1 when the server sends no length, and the callback
            // receives that value as is.
            callback.setTotalBytes(connection.getContentLengthLong());
            File partFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // A report goes out once total reaches nextReport, and the mark then moves one
                // chunk past the actual total; with full 8192-byte reads and a 100000 chunk, the
                // first report comes at 106496 bytes and the next mark is 206496.
                long nextReport = callback.getChunkSize();

                for (int count = in.read(buffer); (count != -1) && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    total += count;

                    if (total >= nextReport) {
                        cancelled = callback.publishProgress(total);
                        nextReport = total + callback.getChunkSize();
                    }
                }

                // A last report with the full count is made unless the loop already stopped on a
                // cancel, and the callback may still cancel here.
                if (!cancelled) {
                    cancelled = callback.publishProgress(total);
                }
            } catch (IOException e) {
                partFile.delete();
                throw e;
            }

            if (cancelled) {
                partFile.delete();
            } else if (!partFile.renameTo(toFile)) {
                partFile.delete();
                throw new IOException("Unable to store " + toFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
