/*
 * Downloads one file per request on the service's worker thread. onHandleIntent decides whether to
 * fetch at all and hands the transfer to download. download streams the HTTP response into a
 * sibling .part file and returns an error message or null, after which the part is renamed into
 * place. Every step is sent through broadcast and send as a local broadcast that echoes FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. The volatile destroyed flag, set by onDestroy, stops the copy
 * loop and turns the result into CANCELLED.
 */
package com.cydevia.lagubts;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * IntentService that downloads FROM_URI into TO_PATH over HTTP, one intent at a time, and reports
 * each step as a local broadcast carrying FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.cydevia.lagubts.extra.";
    private static final String BROADCAST = "com.cydevia.lagubts.FileDownloader.broadcast.";

    /** Set by onDestroy on the main thread, read by the download loop on the worker thread. */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file is kept unless OVERWRITE is set; in that case no DOWNLOADING is sent
        // and control falls straight through to DOWNLOADED.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
            send(broadcast(intent, "DOWNLOADING"));
            // Fetched beside the file and renamed at the end, so TO_PATH never holds a part
            File part = new File(file.getPath() + ".part");
            String error = download(intent, part);
            // The rename is skipped once destroyed, because the loop may have stopped early and
            // left a partial copy.
            if (error == null && !destroyed && !part.renameTo(file)) {
                error = "Unable to write " + file;
            }
            // An error outranks cancellation: if both hold, ERROR with its message is sent, and in
            // either case the part file is removed.
            if (error != null || destroyed) {
                part.delete();
                send((error != null) ? broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error)
                        : broadcast(intent, "CANCELLED"));
                return;
            }
        }
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        send(broadcast(intent, "DOWNLOADED")
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
    }

    /** Copies the response into file; gives the error message, or null when nothing failed. */
    private String download(Intent intent, File file) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status fails before the body is read; for example, a 404 gives "HTTP
            // 404 Not Found: " followed by the uri.
            if (code >= 400) {
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
            }
            String contentType = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=UTF-8" is checked as "audio/mpeg"; a
            // missing Content-Type header is checked as the empty string.
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                return "Unacceptable content type " + mimeType + ": " + uri;
            }
            // getContentLengthLong gives -1 when the length is unknown, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while (!destroyed && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS goes out per read, each read at most 65,536 bytes, with
                    // PROGRESS_BYTES the running total so far.
                    send(broadcast(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // This is also reached when the loop stopped on destroyed; the caller tells that case
            // apart by checking the flag.
            return null;
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL, becomes the exception's toString as the
            // error message.
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The broadcast of that name, with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private static Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
