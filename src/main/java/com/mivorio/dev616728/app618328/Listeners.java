/*
 * Fetches the /7.html page from the stream's own host and port, parses it into an Entry and, on
 * the main thread, hands the listener either that entry or the stream url with one of three
 * failure codes. doInBackground records the url and the code in fields that onPostExecute reads
 * afterwards.
 */
package com.mivorio.dev616728.app618328;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live Shoutcast stream's statistics from its server's /7.html page.
 */
public class Listeners extends InfoLoadTask<String, Entry> {
    static final int NO_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int MALFORMED = -3;

    private String url;
    private int errorCode;

    public Listeners(GetRemoteMetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected Entry doInBackground(String... streamUrls) {
        // At least one url must be passed; only the first is read.
        url = streamUrls[0];
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NO_PAGE;
                return null;
            }

            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    body.write(buffer, 0, count);
                }

                return Entry.parse(body.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (IllegalArgumentException e) {
            errorCode = MALFORMED;
        } catch (IOException e) {
            errorCode = UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Entry entry) {
        if (entry != null) {
            listener.getEntry_Complete(entry);
        } else {
            listener.getEntry_Failed(url, errorCode);
        }
    }
}
