/*
 * Creates the shared background job queue when the app process starts and stores it in
 * MSAUtils.jobManager, which MSAManager.checkMSAUpdate uses to queue its network job.
 */
package com.selberio.msa;

import android.app.Application;
import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

/**
 * Bing IME Application Object
 */
public class IMEApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //init instance when application onCreate.
        MSAUtils.jobManager = createDefaultJobManager(getApplicationContext());
    }

    private static JobManager createDefaultJobManager(Context context) {
        // Keeps 4 to 6 consumer threads, adding one per 2 queued jobs, and lets an idle consumer
        // wait 120 seconds for work before stopping.
        Configuration.Builder builder = new Configuration
                .Builder(context)
                .minConsumerCount(4)
                .maxConsumerCount(6)
                .loadFactor(2)//2 jobs per consumer
                .consumerKeepAlive(120);//wait 2 minutes
        return new JobManager(builder.build());
    }
}
