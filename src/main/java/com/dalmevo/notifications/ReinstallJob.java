/*
 * Forwards the scheduler's "urls" and "cachePath" extras, plus the JobParameters, to
 * DownloadService, and returns true so the job stays active until that service cancels it.
 */
package com.dalmevo.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.dalmevo.android.DownloadService;

public class ReinstallJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        Log.v("ReinstallJob", "ReinstallJob onStartJob" );
        String urls[] = jobParams.getExtras().getStringArray("urls");
        String cachePath = jobParams.getExtras().getString("cachePath");

        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("urls", urls);
        intent.putExtra("cachePath", cachePath);
        intent.putExtra("jobParameters", jobParams);
        startService(intent);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log.v("ReinstallJob", "ReinstallJob onStopJob" );
        // Returning true asks the scheduler to reschedule the job when it is stopped early.
        return true;
    }
}
