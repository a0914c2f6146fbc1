package com.beldavex.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for BeldavexIntentService (a JobIntentService): Robolectric's JobScheduler keeps a job
 * but drops its work, so this takes the work as it is enqueued, and runWork hands each item to the
 * service as Android's job host would (robolectric.properties names it).
 */
@Implements(JobIntentService.class)
public class JobHost extends ShadowService {

    /** Each item with the app that enqueued it: work of an earlier test's app, still running, is not this one's. */
    private static final List<Object[]> work = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent intent) {
        synchronized (work) {
            work.add(new Object[] {context.getApplicationContext(), new Intent(intent).setComponent(component)});
        }
    }

    /** Runs the work this test's app enqueued so far, in order, on a started service; returns how many items ran. */
    public static int runWork() {
        List<Intent> items = new ArrayList<>();
        synchronized (work) {
            for (Object[] item : work) {
                if (item[0] == RuntimeEnvironment.getApplication()) items.add((Intent) item[1]);
            }
            work.clear();
        }
        if (items.isEmpty()) return 0;
        ServiceController<BeldavexIntentService> service = Robolectric.buildService(BeldavexIntentService.class).create();
        for (Intent item : items) service.get().onHandleWork(item);
        service.destroy();
        return items.size();
    }
}
