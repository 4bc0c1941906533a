package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page of a live stream: 7.html on the stream's host and port, whose
 * body is one line of seven comma-separated values (current listeners, status, peak, max, unique
 * listeners, bitrate, song title).
 */
class HtmlMetadataTask extends MetadataTask {

    /** The page could not be had: network failure or an HTTP status other than 200. */
    static final int ERROR_NETWORK = -1;
    /** The page came but does not hold the seven values. */
    static final int ERROR_PARSE = -3;

    interface TrackListener {

        /** info is null when the status page failed (onHtmlResult is called first). */
        void onShoutcastInfo(ShoutcastInfo info);

        /** The stream URL whose status page failed, with a negative code. */
        void onHtmlResult(String url, int code);
    }

    private final TrackListener listener;
    private String url;
    private int errorCode;

    HtmlMetadataTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // SHOUTcast servers send the status line only to browser user agents.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NETWORK;
                    return null;
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                } finally {
                    reader.close();
                }
                page = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_PARSE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onHtmlResult(url, errorCode);
        }
        listener.onShoutcastInfo((ShoutcastInfo) result);
    }

    /** The values inside the page's body, or null if they are not all there. */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body");
        int start = body < 0 ? -1 : lower.indexOf('>', body);
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] values = page.substring(start + 1, end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = values[6].trim();
        return info;
    }
}
