package com.beldavex.mobile;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for BeldavexIntentService's jobs: Robolectric's job scheduler (named in
 * robolectric.properties) keeping the work enqueued for a job, which its own drops, and running it
 * as Android's scheduler would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobSchedulerWithWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(item.getIntent());
        }
        return super.enqueue(job, item);
    }

    /** The work enqueued since it was last taken. */
    public static List<Intent> takeWork() {
        synchronized (work) {
            List<Intent> all = new ArrayList<>(work);
            work.clear();
            return all;
        }
    }

    /** Runs the work enqueued since it was last taken through BeldavexIntentService, the app's one job service. */
    public static void runJobs() throws Exception {
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : takeWork()) {
            handle.invoke(Robolectric.buildService(BeldavexIntentService.class).create().get(), intent);
        }
    }
}
