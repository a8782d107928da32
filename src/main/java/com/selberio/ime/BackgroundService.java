/*
 * Handles background intents for synchronization, contact import and log sending, choosing the
 * work by the intent action in onHandleIntent. Every intent is dropped while the static sEnable
 * flag is false, so setEnable gates all work. Synchronization uses a supplied access token
 * directly. Without one, it asks Authenticator for a token when an account exists, and disables
 * the synchronization task when no token can be had. Synchronization and contact import each run
 * as a FutureTask on a new thread, and the handler blocks on get() until the task ends, then logs
 * the elapsed milliseconds the task returns.
 */
package com.selberio.ime;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selberio.module.DataManager;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.Authenticator;
import com.selberio.roaming.SynchronizationTask;
import com.selberio.util.AwakeIntentService;
import com.selberio.util.IntentActions;
import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;
import com.selberio.wizard.ContactOperator;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A service runs as daemon to do some background task not related with interaction.
 */
public class BackgroundService extends AwakeIntentService {
    private static final String LOG_TAG = BackgroundService.class.getSimpleName();

    /**
     * Returns the elapsed milliseconds of one contact import so the caller can log it. An
     * exception thrown by importContactsData comes back through FutureTask.get as an
     * ExecutionException.
     */
    private class ImportContactTask implements Callable<Long> {
        @Override
        public Long call() throws Exception {
            long time = System.currentTimeMillis();
            ContactOperator co = new ContactOperator(getApplicationContext());
            co.importContactsData();
            return System.currentTimeMillis() - time;
        }
    }

    public BackgroundService() {
        super(BackgroundService.class.getSimpleName());
    }
    
    
    /**
     * Static so SelbeRio can turn it on in initializeService and off in releaseService; intents
     * that arrive while it is false are dropped.
     */
    private static boolean sEnable = false;

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checked before the action is read, so an intent that arrives while disabled logs no
        // unknown-intent warning either.
        if (!sEnable) {
            return;
        }
        
        String intentName = intent.getAction();
        if (IntentActions.RUN_SYNCHRONIZATION_TASK.ACTION.equals(intentName)) {

            // Stays null when the extra is absent, and a null or empty token makes
            // runSynchronizationTask fetch one instead.
            String accessToken = null;
            if (intent.hasExtra(IntentActions.RUN_SYNCHRONIZATION_TASK.ACCESS_TOKEN)) {
                accessToken = intent.getStringExtra(IntentActions.RUN_SYNCHRONIZATION_TASK.ACCESS_TOKEN);
            }

            runSynchronizationTask(accessToken);

        } else if (IntentActions.RUN_IMPORT_CONTACT_TASK.ACTION.equals(intentName)) {

            runImportContactsTask();

        } else if (IntentActions.SEND_LOG.ACTION.equals(intentName)) {

            // A SEND_LOG intent without the type extra is ignored.
            if (intent.hasExtra(IntentActions.SEND_LOG.EXT_TYPE)) {
                String ext = intent.getStringExtra(IntentActions.SEND_LOG.EXT_TYPE);
                sendPendingLogs(ext);
            }

        } else {
            
            // Reached for a null action too, since each equals check is made on the constant.
            Logger.w(LOG_TAG, "Got unknown intent. Please check the filters about this "
                    + "service in manifest file. intent = " + intentName);
            
        }
    }
    
    private void runSynchronizationTask(String accessToken) {
        // Used only when a token must be fetched. A successful fetch runs synchronization with
        // automatic set to true, while a failed or canceled fetch disables the synchronization
        // task.
        Authenticator.AccessTokenCallback callback = new Authenticator.AccessTokenCallback() {
            @Override
            public void onCompleted(boolean result, String accessToken) {
                if (result) {
                    runSynchronizationTask(BackgroundService.this, accessToken, true);
                } else {
                    SynchronizationTask.disableSynchronizationTask(getApplicationContext());
                }
            }

            @Override
            public void onCanceled() {
                SynchronizationTask.disableSynchronizationTask(getApplicationContext());
            }
        };
        
        // A caller-supplied token takes priority: synchronization runs at once with automatic
        // false, and no account check is made.
        if (!TextUtils.isEmpty(accessToken)) {
            runSynchronizationTask(BackgroundService.this, accessToken, false);
            return;
        }

        if (AccountHelper.accountExists(getApplicationContext())) {
            Authenticator.getAccessToken(BackgroundService.this, callback);
        } else {
            Logger.w(LOG_TAG, "OneDrive account is not available.");
            SynchronizationTask.disableSynchronizationTask(getApplicationContext());
        }
    }
    
    /**
     * task.get() blocks the calling thread until SynchronizationTask finishes, so the intent
     * counts as handled only after synchronization ends. Interrupts and failures inside the task
     * are logged, not rethrown.
     */
    private void runSynchronizationTask(Context context, String accessToken, boolean automatic) {
        Logger.i(LOG_TAG, "Synchronization task startup.");

        SynchronizationTask synchronization =
                new SynchronizationTask(context, accessToken, automatic);
        FutureTask<Long> task = new FutureTask<Long>(synchronization);
        new Thread(task).start();
        try {
            Logger.i(LOG_TAG , "Synchronization task costed: "
                    + String.valueOf(task.get()) + "ms");
        } catch (InterruptedException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        } catch (ExecutionException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        } finally {
            Logger.i(LOG_TAG, "Import contacts task finished.");
        }
    }

    /**
     * The RELOAD_DATA broadcast naming the contact data is sent only after get() returns normally.
     * A failed or interrupted import therefore triggers no reload.
     */
    private void runImportContactsTask() {
        Logger.i(LOG_TAG, "Import contacts task startup.");

        ImportContactTask importContactTask = new ImportContactTask();
        FutureTask<Long> task = new FutureTask<Long>(importContactTask);
        new Thread(task).start();
        try {
            Logger.i(LOG_TAG, "Import contacts task costed: "
                    + String.valueOf(task.get()) + "ms");

            final Intent intent = new Intent(IntentActions.RELOAD_DATA.ACTION);
            intent.putExtra(IntentActions.RELOAD_DATA.NAME, DataManager.CONTACT_NAME);
            sendBroadcast(intent);
        } catch (InterruptedException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        } catch (ExecutionException e) {
            Logger.e(LOG_TAG, LoggerInfo.getMethodName() + "->", e);
        } finally {
            Logger.i(LOG_TAG, "Import contacts task finished.");
        }

    }

    private void sendPendingLogs(final String ext) {
    }
}
