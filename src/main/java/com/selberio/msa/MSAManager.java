/*
 * Starts the notice check from an activity and shows the result as a dialog. checkMSAUpdate
 * remembers the activity weakly and queues an MSAJob; the job's MSAMessage returns through
 * EventBus to onMSADataReady on the main thread, which uses that activity's private preferences to
 * keep showing a notice id until one of its buttons is pressed.
 */
package com.selberio.msa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The manager for MSA update
 */
public class MSAManager {

    private static MSAManager instance = null;
    /**
     * Weak so a queued job does not keep a finished activity alive; each check replaces it with
     * the latest caller.
     */
    private WeakReference<Activity> mActivity = null;

    /**
     * Instance of MSA Manager
     *
     * @return Instance
     */
    public static MSAManager getInstance() {
        if (instance == null) {
            synchronized (MSAManager.class) {
                instance = new MSAManager();
            }
        }
        return instance;
    }

    private MSAManager() {
        // The check avoids registering the same subscriber twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Async check MSA Update
     **/
    public void checkMSAUpdate(Activity activity) {
        mActivity = new WeakReference<>(activity);
        MSAUtils.jobManager.addJobInBackground(new MSAJob(
                System.getProperty("selberio.url.msa", MSAConstants.MSAUrlFormat)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMSADataReady(MSAMessage message) {
        // Drops null data from a cancelled job and messages arriving after the activity has been
        // collected.
        if (message != null && message.Data != null && mActivity != null && mActivity.get() != null) {
            SharedPreferences preferences = mActivity.get().getPreferences(Context.MODE_PRIVATE);
            final MSAData data = message.Data;
            if (data != null) {
                // The MD5 hex of the notice id is the preference key, so each id has its own seen
                // flag.
                final String termFlag = MSAUtils.getMD5Hash(data.getId());
                // A missing key defaults to true, so a new id shows; status "2" gets its fields
                // filled by the job but shows nothing here, as only "1" passes.
                if ("1".equals(data.getStatus()) && preferences.getBoolean(termFlag, true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
                    builder.setMessage(data.getContent());
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    // Either button stores the flag as false, so the same id is not shown again
                    // for this activity.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, data.getSecondary(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveTermFlag(termFlag);
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, data.getPrimary(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(data.getUrl());
                            intent.setData(content_url);
                            mActivity.get().startActivity(intent);
                            saveTermFlag(termFlag);
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    private void saveTermFlag(String flag) {
        // apply writes asynchronously; if the activity was collected the flag stays unset and the
        // notice can show again.
        if (mActivity != null && mActivity.get() != null) {
            SharedPreferences preferences = mActivity.get().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(flag, false);
            editor.apply();
        }
    }
}
