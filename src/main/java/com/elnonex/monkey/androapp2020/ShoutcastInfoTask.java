package com.elnonex.monkey.androapp2020;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's server. Its body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and the song title, comma separated (the title may hold commas of its own).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        try {
            String statusUrl = Uri.parse(params[0]).buildUpon()
                    .path("/7.html").query(null).fragment(null).build().toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            // A SHOUTcast v1 server answers with the stream itself unless the client looks like a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamInfo.empty();
                }
                return parse(readBody(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status line inside the page's body; StreamInfo.empty() when it has fewer than six
     * numbers.
     */
    @SuppressWarnings("deprecation")
    static StreamInfo parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body != -1) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = page.substring(start, end != -1 ? end : page.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        if (fields.length == 7) {
            info.setSongTitle(Html.fromHtml(fields[6]).toString().trim());
        }
        return info;
    }
}
