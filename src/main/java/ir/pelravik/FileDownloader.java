/*
 * Downloads a URL into a local file on a background thread and reports progress, completion and
 * errors to a DownloadListener. The caller sets url, filePath, handler and listener, then calls
 * start, which returns at once. The worker writes the byte counters and percent as fields, and
 * runnables posted to the handler read them later. Progress and completion go through the handler;
 * errors are delivered directly on the worker thread.
 */
package ir.pelravik;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class FileDownloader {
    /**
     * start never resets these counters, so a second start on the same object keeps counting from
     * the previous total.
     */
    int downloadedBytes, totalBytes, percent;
    int bufferSize = 8192;
    String url;
    String filePath;
    DownloadListener listener;
    Handler handler;

    interface DownloadListener {
        void onComplete(String filePath, int percent);

        void onProgress(String filePath, int percent);

        void onError(String filePath);
    }


    final FileDownloader start() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();

                    // The length is -1 when the server gives none.
                    totalBytes = c.getContentLength();
                    File file = new File(filePath);
                    if (file.exists()) file.delete();

                    FileOutputStream fos = new FileOutputStream(filePath);
                    InputStream is = c.getInputStream();

                    byte[] buffer = new byte[bufferSize];
                    int count;
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                        downloadedBytes += count;
                        // Example: 4096 of 16384 bytes gives 409600 / 16384 = 25. The float
                        // product avoids int overflow of downloadedBytes * 100. With an unknown
                        // length of -1, 8192 bytes gives -819200.
                        percent = (int) ((downloadedBytes * 100f) / totalBytes);
                        // The posted runnable reads percent when it runs, not when it is posted,
                        // so it may report a later value.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                listener.onProgress(filePath, percent);
                            }
                        });

                        // Completion is posted from inside the loop once the declared length is
                        // fully counted, that is when percent reaches exactly 100.
                        if (listener != null && percent == 100)
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    listener.onComplete(filePath, percent);
                                }
                            });
                    }
                    fos.close();
                    is.close();
                    c.disconnect();
                    // With no length given (a streamed answer) the file is whole once the stream ends.
                    if (listener != null && totalBytes < 0) {
                        percent = 100;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                listener.onComplete(filePath, percent);
                            }
                        });
                    }
                } catch (IOException e) {
                    // onError runs on the worker thread, not through the handler, so the listener
                    // is called off the handler's thread here.
                    if (listener != null) listener.onError(filePath);
                }
            }
        }).start();

        return this;
    }
}
