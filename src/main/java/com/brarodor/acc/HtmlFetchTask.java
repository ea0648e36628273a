package com.brarodor.acc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's server and parses it into TrackMetadata.
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** Told on the UI thread: onError first when the fetch failed, then always onResult. */
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    /** The server answered with something that is not a status page: not worth asking again. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or did not answer: worth asking again later. */
    static final int ERROR_IO = -2;
    /** The stream's uri is not an http or https URL: not worth asking again. */
    static final int ERROR_BAD_URL = -3;

    private static final int TIMEOUT = 10000;
    private static final int MAX_PAGE = 16 * 1024;

    private final ResultListener listener;
    private String url;
    private int code;

    HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        url = uris[0];
        URL status;
        try {
            URL u = new URL(url);
            if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
                code = ERROR_BAD_URL;
                return null;
            }
            status = new URL(u.getProtocol(), u.getHost(), u.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            code = ERROR_BAD_URL;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) status.openConnection();
            // A SHOUTcast v1 server sends the stream itself to agents that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while (page.size() < MAX_PAGE
                        && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE - page.size()))) != -1) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            TrackMetadata metadata = TrackMetadata.parse(page.toString(charset(connection.getContentType())));
            if (metadata == null) {
                code = ERROR_NOT_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            code = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String charset(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    return param.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "UTF-8";
    }

    @Override
    protected void onPostExecute(TrackMetadata m) {
        if (m == null) {
            listener.onError(url, code);
        }
        listener.onResult(m);
    }
}
