/*
 * Fetches a SHOUTcast server's /7.html page and parses the seven comma-separated fields of its
 * body into a StreamMetadata. The background step stores the stream URL and an error code in
 * fields, which onPostExecute then reads. The code is -1 for an I/O failure or a non-200 response,
 * and -3 for a page that does not parse.
 */
package com.calvelor.axc;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's SHOUTcast server from its /7.html page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadListener.Callback callback;
    private String url;
    private int error;

    StreamMetadataTask(LoadListener.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // SHOUTcast v1 sends the audio stream instead of the page to non-browser agents.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Connecting and reading are each given up after ten seconds, which surfaces as an
                // IOException and error -1.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return null;
                }
                Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[4096];
                int length = 0;
                int count;
                // Reads at most 4096 characters. A longer page is cut, so a body ending past that
                // point finds no match and yields -3.
                while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                    length += count;
                }
                page = new String(buffer, 0, length);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas inside the song title; for example, 5,1,10,100,4,128,A, B
        // gives the title A, B. A page without a body gives no fields.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        try {
            if (fields.length == 7) {
                return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                        Html.fromHtml(fields[6]).toString());
            }
        } catch (NumberFormatException e) {
            // Not a 7.html page.
        }
        error = -3;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // On failure, onError gets the URL and code, and onLoaded is then called with null as
        // well.
        if (result == null) {
            callback.onError(url, error);
        }
        callback.onLoaded(result);
    }
}
