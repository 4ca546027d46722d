package com.pridetia.britishradio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the server a live stream comes from. A server that answers
 * with no such page is reported through badHtml (the stream's address), so the screen can skip it
 * next time; a server that can't be reached at all is not.
 */
public class StreamMetadataTask extends TrackInfoTask<ShoutcastInfo> {

    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives the status page's values, or ShoutcastInfo.empty() when there are none; badHtml is
     * the stream's address when its server has no readable status page, else null.
     */
    public interface Listener {
        void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml);
    }

    private final Listener listener;
    private String badHtml;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... urls) {
        String streamUrl = (String) urls[0];
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(streamUrl);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            ShoutcastInfo info = null;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
            }

            if (info == null) {
                badHtml = streamUrl;
                return ShoutcastInfo.empty();
            }

            return info;
        } catch (MalformedURLException | ClassCastException e) {
            badHtml = streamUrl;
            return ShoutcastInfo.empty();
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The whole page. */
    private static String readPage(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, "ISO-8859-1")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;

            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }

            return page.toString();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        if (listener != null) {
            listener.onMetadataLoaded(shoutcastInfo, badHtml);
        }
    }
}
