/*
 * Job service that JobScheduler runs about every 15 minutes with any network. Each run calls
 * Poll.run on a worker thread and then, if W.any and W.fetch both return true, hands W.updateAll
 * to W.main.
 */
package com.rentatia.magi;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class PollJob extends JobService {
    static final int ID = 7;

    /**
     * Returning true tells the system work continues off this thread; jobFinished with false ends
     * it without asking for a retry.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        // La red no puede ir en el hilo principal.
        new Thread(new Runnable() { public void run() {
            Context c = getApplicationContext();
            Poll.run(c);
            // Si hay widgets y llegaron datos nuevos, se repintan en el hilo principal.
            try {
                if (W.any(c) && W.fetch(c))
                    W.main(new Runnable() { public void run() { W.updateAll(c); } });
            } catch (Exception ignore) {}
            jobFinished(params, false);
        } }).start();
        return true;
    }
    /**
     * Returning true asks the system to reschedule a job stopped early.
     */
    @Override public boolean onStopJob(JobParameters p) { return true; }

    // El período mínimo que acepta Android es 15 min.
    static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job already pending under ID is left alone, so repeated calls never restart its
        // period.
        if (js == null || js.getPendingJob(ID) != null) return;
        JobInfo ji = new JobInfo.Builder(ID, new ComponentName(c, PollJob.class))
                .setPeriodic(15 * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        try { js.schedule(ji); } catch (Exception ignore) {}
    }
}
