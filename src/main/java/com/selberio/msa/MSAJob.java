/*
 * Fetches a JSON notice over HTTP on a job-queue thread, parses it into an MSAData and posts it on
 * the default EventBus as an MSAMessage, which MSAManager receives on the main thread. A cancelled
 * job posts a message with null data instead. Fields other than status are read only when status
 * is positive.
 */
package com.selberio.msa;

import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MSAJob extends Job {

    private String mUrl;

    public MSAJob(String url) {
        // Priority 20 for the job queue; the URL is kept in a field so every run, retries
        // included, requests the same address.
        super(new Params(20));
        mUrl = url;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if (!MSAUtils.isStringNullOrEmpty(mUrl)) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Only a 200 response is read; any other code ends the run without posting
                // anything.
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    StringBuilder builder = new StringBuilder();
                    // Lines are rejoined with the platform separator because readLine strips line
                    // endings.
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append(newLine);
                    }
                    String msaData = builder.toString();
                    if (!MSAUtils.isStringNullOrEmpty(msaData)) {
                        try {
                            MSAData data = new MSAData();
                            JSONObject jsonObject = new JSONObject(msaData);
                            data.setStatus(jsonObject.getString("status"));
                            int status = Integer.valueOf(data.getStatus());
                            // A status of zero or below posts data holding only the status; for
                            // example "0" leaves content, button labels, url and id unset.
                            if (status > 0) {
                                data.setContent(jsonObject.getString("content"));
                                data.setPrimary(jsonObject.getString("primary"));
                                data.setSecondary(jsonObject.getString("secondary"));
                                data.setUrl(jsonObject.getString("url"));
                                data.setId(jsonObject.getString("id"));
                            }
                            EventBus.getDefault().post(new MSAMessage(data));
                        } catch (JSONException jex) {
                        }
                    }
                }
            } catch (IOException ex) {
            } finally {
                // Runs whether reading succeeded or an IOException ended it, since the connection
                // was already opened.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // Null data tells the subscriber there is nothing to show.
        EventBus.getDefault().post(new MSAMessage(null));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@Nullable Throwable throwable, int runCount, int maxRunCount) {
        // Retries after a delay that grows with runCount from a base of 5.
        return RetryConstraint.createExponentialBackoff(runCount, 5);
    }
}
