package com.selberio.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the CPU awake while intents are queued, so work started by a wakeup
 * alarm finishes before the device sleeps again. The wake lock is taken with the first start and
 * released when the queue is empty and the service stops.
 */
public abstract class AwakeIntentService extends IntentService {
    private PowerManager.WakeLock mWakeLock;

    public AwakeIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start after the service is created takes the lock. Later starts queue
        // behind the same lock.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The lock is not reference counted, so the one release in onDestroy frees it fully.
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps onDestroy from releasing twice or releasing a lock that was never taken.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
