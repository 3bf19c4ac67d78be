package com.mivorio.dev679314.app844633;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP.
 */
public final class HttpFetcher {

    /**
     * Told the size and then, every chunk, how much has arrived.
     */
    public interface ProgressListener {
        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesReceived);

        /**
         * -1 when the server does not say.
         */
        void setTotalBytes(long totalBytes);

        int getChunkSize();
    }

    private HttpFetcher() {
    }

    /**
     * Writes the response to toFile. A response other than 200, or one whose MIME type is in
     * unacceptableMimeTypes, is refused with an IOException. Progress is reported each time
     * another chunk has arrived and once at the end; when the listener asks to stop, the partly
     * written file is deleted and the method returns.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            // Parameters such as the charset are cut off and the type is lower-cased, so
            // "Text/HTML; charset=utf-8" becomes "text/html". The refused types must therefore be
            // given in lower case. Locale.US keeps the case change independent of the device's
            // language.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : null;
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Refused " + mimeType + " from " + fromUri);
            // getContentLength() gives -1 when the server sends no length, and also when the
            // length does not fit in an int.
            listener.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            long received = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    received += count;
                    // The chunk size is asked for again on every read. With a chunk of 65536 and
                    // full 8192-byte reads, reports come at 65536, 131072 and so on.
                    if (received - reported >= listener.getChunkSize()) {
                        reported = received;
                        stopped = listener.onProgress(received);
                    }
                }
                // The last report is sent only for bytes not yet reported, so the total is never
                // reported twice.
                if (!stopped && received != reported)
                    stopped = listener.onProgress(received);
            } finally {
                // Both streams are closed before the partial file is deleted below.
                out.close();
                in.close();
            }
            if (stopped)
                toFile.delete();
        } finally {
            connection.disconnect();
        }
    }
}
