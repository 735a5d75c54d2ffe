/*
 * Runs each intent on the IntentService worker thread. For every URL in the "urls" extra, it
 * downloads the body into a file named after the URL's last path segment under "cachePath",
 * retrying on IOException up to maxAttempts times. It then sends a local broadcast carrying either
 * the file URI or an error message. After the last URL, it cancels the job whose JobParameters
 * came in the intent, if any.
 */
package com.dalmevo.android;

import android.app.IntentService;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

@Instrumented
public class DownloadService extends IntentService {

    public static final String ACTION = "com.dalmevo.android.DownloadService";
    /**
     * Counts failed attempts: with 5, the fifth IOException in a row ends the retry loop and its
     * message becomes the result.
     */
    private short maxAttempts = 5;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * The receiver can tell the outcome by which extra is present: "url" is always set, while
     * "file" is set only on success and "err" only on failure.
     */
    void broadcastResult(String url, String file, String error) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("url", url);
        if (error == null) {
            intent.putExtra("file", file);
        } else {
            intent.putExtra("err", "DownloadService failed: " + error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called once per intent, after every URL has been handled, so the job started by ReinstallJob
     * ends only when all downloads are over.
     */
    void cancelJob(int jobId) {
        JobScheduler jobScheduler = getSystemService(JobScheduler.class);
        jobScheduler.cancel(jobId);
        Log.w("DownloadService", "DownloadService cancel jobId: " + jobId);
    }

    /**
     * Returns null on success or the message of the last IOException after maxAttempts failures.
     * Each attempt opens a new connection and a new FileOutputStream, so cacheFile is rewritten
     * from the start rather than resumed. For example, two failures then a success return null.
     */
    String downloadFile(String url, File cacheFile) {
        boolean complete = false;
        int attempts = 0;
        String error = null;

        while (!complete) {
            // Reset on every attempt, so the size logged in finally is the byte count of that
            // attempt alone.
            long size = 0;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL uri = new URL(url);
                URLConnection connection = URLConnectionInstrumentation.openConnection(uri.openConnection());
                String contentEncoding = connection.getContentEncoding();
                Log.w("DownloadService", "DownloadTask: content-type: " + connection.getContentType() +
                        " content-encoding: " + contentEncoding +
                        " content-length: " + connection.getContentLength());
                input = connection.getInputStream();
                output = new FileOutputStream(cacheFile);
                final byte data[] = new byte[54 * 1024];
                int count;
                // read returns -1 at end of stream, and only count bytes are written because a
                // read may fill just part of the buffer.
                while ((count = input.read(data)) != -1) {
                    size += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // Set only after both streams closed without error, so a failure while closing
                // also counts as a failed attempt and is retried.
                complete = true;
            } catch (IOException e) {
                attempts++;
                Log.e("DownloadService", "DownloadService:DownloadFile error: " + e.getMessage() + " attempt #: " + attempts);
                if (attempts >= maxAttempts) {
                    complete = true;
                    error = e.getMessage();
                }
            } finally {
                // Closes what a failed attempt left open; after a success both are closed already.
                closeQuietly(output);
                closeQuietly(input);
                // Runs after every attempt, failed or not, so one URL can log several sizes.
                Log.i("DownloadService", "DownloadService:DownloadFile size: " + size);
            }
        }
        return error;
    }

    /**
     * Skips null streams, and swallows close errors so the finally block does not throw over the
     * exception already being handled.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Nothing more to do with a stream that fails to close.
            }
        }
    }

    /**
     * If cachePath is an existing directory, the file goes inside it: "/x/cache" with "a.bin"
     * gives "/x/cache/a.bin". Otherwise cachePath itself is the target, so every URL writes to the
     * same path.
     */
    File getCacheFile(String cachePath, String fileName) {
        File cacheFile = new File(cachePath);
        if (cacheFile.isDirectory()) {
            String filePath = cacheFile.getAbsolutePath() + "/" + fileName;
            cacheFile = new File(filePath);
        }
        Log.w("DownloadService", "DownloadService:GetCacheFile cacheFile: " + cacheFile.getAbsolutePath());
        return cacheFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing "urls" extra leaves this null and the loop below throws.
        String urls[] = intent.getStringArrayExtra("urls");
        String cachePath = intent.getStringExtra("cachePath");

        for (String url : urls) {
            Log.w("DownloadService", "DownloadService:onHandleIntent url: " + url);
            File cacheFile = getCacheFile(cachePath, url.substring(url.lastIndexOf('/') + 1));
            String error = downloadFile(url, cacheFile);
            String cacheUri = Uri.fromFile(cacheFile).toString();
            broadcastResult(url, cacheUri, error);
        }

        // Present only when the intent came from ReinstallJob; a direct start skips the cancel.
        JobParameters jobParams = intent.getParcelableExtra("jobParameters");
        if (jobParams != null) {
            cancelJob(jobParams.getJobId());
        }
    }
}
