package com.mivorio.dev679314.app844633;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "/7.html" on the stream's host and
 * port. The page holds one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and song title, separated by commas.
 */
public class Bad7HtmlTask extends InfoTask<String, ResolvedStream> {

    /**
     * Told how the status request ended. On an error the text is the stream's address.
     */
    public interface ResolveListener {
        void onResolved(ResolvedStream stream);

        void onResolveError(String text, int errorCode);
    }

    /** The server did not answer. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered with a page that is not a status line. */
    static final int ERROR_BAD_PAGE = -3;

    /** When set, a status that was read goes here instead of to the result listener. */
    ResolveListener resolveListener;
    private String url;
    private int error;

    Bad7HtmlTask(InfoTaskResultListener listener) {
        super(listener);
    }

    @Override
    protected ResolvedStream doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream's address are kept, and its path and
            // query give way to "/7.html". getPort() is -1 when the address names no port, and URL
            // then uses the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A response other than 200 is handled like a page that does not parse, and both
                // give ERROR_BAD_PAGE. An IOException at any step, including reading the page,
                // gives ERROR_NO_ANSWER.
                ResolvedStream status = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? parse(Playlist.readText(connection.getInputStream())) : null;
                if (status == null)
                    error = ERROR_BAD_PAGE;
                return status;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_ANSWER;
            return null;
        }
    }

    /**
     * The page's text without its tags must hold six numbers and the song title, which may itself
     * contain commas; null for anything else.
     */
    static ResolvedStream parse(String page) {
        // The tags are stripped first because the status line comes wrapped in HTML. The limit of
        // 7 keeps any commas of the title in the last field, so "12,1,40,100,9,128,A, B" gives the
        // title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ResolvedStream stream = new ResolvedStream();
        try {
            stream.currentListeners = Integer.parseInt(fields[0].trim());
            stream.status = Integer.parseInt(fields[1].trim());
            stream.peakListeners = Integer.parseInt(fields[2].trim());
            stream.maxListeners = Integer.parseInt(fields[3].trim());
            stream.uniqueListeners = Integer.parseInt(fields[4].trim());
            stream.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is set only after all six numbers have parsed; a bad number returns null
        // before this point.
        stream.setSongTitle(fields[6].trim());
        return stream;
    }

    /**
     * On an error the dialog still opens, with no stream info.
     */
    @Override
    protected void onPostExecute(ResolvedStream stream) {
        if (stream == null) {
            // On an error both listeners may be told: the status listener gets the error, and the
            // result listener still gets an empty stream.
            if (resolveListener != null)
                resolveListener.onResolveError(url, error);
            if (listener != null)
                listener.taskInvoked(ResolvedStream.empty());
        } else if (resolveListener != null) {
            resolveListener.onResolved(stream);
        } else if (listener != null) {
            listener.taskInvoked(stream);
        }
    }
}
