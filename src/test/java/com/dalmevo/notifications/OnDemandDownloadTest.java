/*
 * Tests the on-demand download flow that follows an app update. The first test expects
 * ReinstallReceiver, on ACTION_MY_PACKAGE_REPLACED, to create a folder for the new version, delete
 * the previous version's folder and schedule a job whose extras carry that folder and the URLs to
 * fetch, and to do this only once per version. The second checks the receiver's manifest walk
 * directly. The third runs ReinstallJob against a local server: the job starts DownloadService,
 * which fetches each URL and reports every outcome as a local broadcast.
 */
package com.dalmevo.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydero.notification.ImageServer;
import com.cydero.unity.TestHost;
import com.dalmevo.android.DownloadService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class OnDemandDownloadTest {
    /**
     * String.hashCode is fixed for a given string, so this recomputes the same id the receiver
     * schedules under and getPendingJob can find the job.
     */
    private static final int JOB_ID = ReinstallTask.TASK_TAG_DOWNLOAD_WADS.hashCode();

    private Application app;
    private JobScheduler scheduler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
    }

    @Test
    public void aReinstallSchedulesTheDownloadJobOncePerVersion() throws Exception {
        // 1233 is one below the expected version 1234, so this folder stands in the previous
        // version's place; the file inside makes the delete check prove that a non-empty folder is
        // removed.
        File previous = new File(app.getExternalFilesDir(null), "odr/1233/");
        previous.mkdirs();
        new File(previous, "old.pak").createNewFile();
        new ReinstallReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        JobInfo job = scheduler.getPendingJob(JOB_ID);
        File folder = new File(app.getExternalFilesDir(null), "odr/1234/");
        assertTrue(folder.isDirectory());
        assertFalse("the previous version's folder is removed", previous.exists());
        assertEquals(folder.getAbsolutePath(), job.getExtras().getString("cachePath"));
        assertArrayEquals(new String[]{"https://cdn.example/first.pak", "https://cdn.example/second.pak"},
                job.getExtras().getStringArray("urls"));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // Clearing the queue first means a second schedule would show up as a pending job, so the
        // null below proves the receiver skipped a version it had already handled.
        scheduler.cancelAll();
        new ReinstallReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull("the version was fetched already", scheduler.getPendingJob(JOB_ID));
    }

    @Test
    public void theManifestWalkFindsNestedUrlsAndTheLastVersion() throws Exception {
        ReinstallReceiver receiver = new ReinstallReceiver();
        ReinstallReceiver.ManifestInfo info = receiver.new ManifestInfo();
        // The walk must pass through objects, arrays and the bare number 3. It should pick up the
        // nested "7" and then the top-level "9", and the assertion expects the later "9" to win.
        // The only public_url, "u1", sits two levels inside the manifest.
        receiver.parseJson(new JSONObject("{\"a\":[{\"b\":{\"cl\":\"7\",\"platform\":\"android\",\"manifest\":"
                + "{\"x\":{\"public_url\":\"u1\"}}}},3],\"cl\":\"9\"}"), info);
        assertEquals("9", info.version);
        assertEquals(List.of("u1"), info.urls);
    }

    @Test
    public void theJobDownloadsEachUrlRetriesAndBroadcastsTheResults() throws Exception {
        // The server records each requested path, which the retry count below relies on. The three
        // URLs cover a file that is served, a missing file, and a transfer that fails partway.
        try (ImageServer server = new ImageServer()) {
            File cache = new File(app.getCacheDir(), "odr");
            cache.mkdirs();
            String good = server.url("/10x10.png");
            String bad = server.url("/gone.pak");
            String cut = server.url("/cut.pak");
            android.os.PersistableBundle extras = new android.os.PersistableBundle();
            extras.putStringArray("urls", new String[]{good, bad, cut});
            extras.putString("cachePath", cache.getAbsolutePath());
            // The job is scheduled for real so that the last await can see it leave the scheduler
            // once the downloads finish.
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new android.content.ComponentName(app, ReinstallJob.class))
                    .setExtras(extras).build());

            // Broadcasts may arrive on another thread while TestHost.await polls the size, hence
            // the thread-safe list.
            List<Intent> results = new CopyOnWriteArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
            }, new IntentFilter(DownloadService.ACTION));

            // The host runs the job, which starts the download service.
            JobParameters params = new JobParameters(null, null, JOB_ID, extras, null, null, 0, false, false, false, null, null, null);
            // Returning true means the job is still running. The shadow only records the service
            // start, so the next two lines fetch that intent and run the service by hand.
            assertTrue(Robolectric.buildService(ReinstallJob.class).create().get().onStartJob(params));
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
            TestHost.await(() -> results.size() == 3);

            assertEquals(good, results.get(0).getStringExtra("url"));
            // The file is expected under the cache folder, named after the URL's last path
            // segment.
            assertEquals(Uri.fromFile(new File(cache, "10x10.png")).toString(), results.get(0).getStringExtra("file"));
            assertTrue(new File(cache, "10x10.png").length() > 0);
            assertEquals(bad, results.get(1).getStringExtra("url"));
            assertTrue(results.get(1).getStringExtra("err").startsWith("DownloadService failed: "));
            assertNull(results.get(1).getStringExtra("file"));
            // Five requests for the missing file mean one first try plus four retries before the
            // error broadcast.
            assertEquals("five tries in all", 5, server.requests.stream().filter("/gone.pak"::equals).count());
            assertTrue(results.get(2).getStringExtra("err").startsWith("DownloadService failed: "));
            assertEquals("no attempt leaves the file open", 0, openHandles(new File(cache, "cut.pak")));
            TestHost.await(() -> scheduler.getPendingJob(JOB_ID) == null);
        }
    }

    /**
     * Counts this process's file descriptors that point at the file, by reading each link under
     * /proc/self/fd, so it needs a Linux host. A descriptor that closes between listing and
     * reading, such as the listing's own, throws and is simply not counted.
     */
    private static long openHandles(File file) throws Exception {
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(file.toPath());
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
    }
}
