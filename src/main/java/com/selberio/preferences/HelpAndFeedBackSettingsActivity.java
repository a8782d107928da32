/*
 * Settings screen with two clickable preferences, both handled by onPreferenceClick and told apart
 * by key. Help unzips the bundled help package into a help folder and opens its HTML page. The
 * page opens in an external viewer, or in WebViewActivity when no installed app can view it.
 * Feedback opens the feedback web address with build, version and guid query parameters taken from
 * SelbeRioWrapper.
 */
package com.selberio.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.selberio.ime.SelbeRioWrapper;
import com.selberio.ime.R;
import com.selberio.util.Logger;
import com.selberio.util.StorageUtils;
import com.selberio.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Help and Feedback information prefs module.
 */
public class HelpAndFeedBackSettingsActivity extends SettingsBaseActivity implements Preference.OnPreferenceClickListener {

    /**
     * Asset name of the zipped help pages.
     */
    private final String sHelpPagePackageName = "help.zip";
    private final String LOG_TAG = HelpAndFeedBackSettingsActivity.class.getSimpleName();
    private final String sFeedbackUrl = "https://pinyin.feedback.example:8999/";
    private Preference mHelp;
    private Preference mFeedBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelp = findPreference(getString(R.string.prefs_id_help));
        mFeedBack = findPreference(getString(R.string.prefs_id_feedback));
        mHelp.setOnPreferenceClickListener(this);
        mFeedBack.setOnPreferenceClickListener(this);
    }

    @Override
    protected void setPreferenceXml() {
        addPreferencesFromResource(R.layout.settings_help_and_feadback);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.prefs_text_help_and_feedback);
    }

    @Override
    protected View.OnClickListener getActionBarHomeBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpAndFeedBackSettingsActivity.this.finish();
            }
        };
    }

    /**
     * Folder that holds the extracted help pages.
     */
    private File getHelpPageDirPath(Context context) {
        return StorageUtils.composeFolderPath(context, "help", true);
    }

    /**
     * Runs on every help click, so the pages are unzipped again each time. If the asset cannot be
     * read, the error is logged and the page may be missing when it is opened.
     */
    private void extractHelpPage(Context context, File path) {
        if (!path.isDirectory()) {
            path.mkdir();
        }

        InputStream in;
        try {
            in = context.getResources().getAssets().open(sHelpPagePackageName);
            ZipUtils.unzip(in, path);
        } catch (IOException e) {
            Logger.e(LOG_TAG, "[Fatal Error] Get file from assets failed:" + e.getMessage(), e);
        }

    }

    /**
     * Returns false in every case, so the click is not marked as handled and default preference
     * handling still runs.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = null;
        if (preference.getKey().equals(this.getString(R.string.prefs_id_help))) {
            File path = this.getHelpPageDirPath(this);
            this.extractHelpPage(this, path);
            File helpPage = new File(path, "bingimehelp.html");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(helpPage), "text/html");

            // Asks the package manager for activities that can view this HTML file. When the list
            // is empty, the in-app WebViewActivity is started instead.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            boolean hasExternalApp = list.size() == 0 ? false : true;
            if (!hasExternalApp) {
                // The page's absolute path is carried as the intent's action string for
                // WebViewActivity.
                Intent startWVActivityIntent = new Intent(helpPage.getAbsolutePath());
                startWVActivityIntent.setClass(this, WebViewActivity.class);
                startActivity(startWVActivityIntent);
            } else {
                // A resolvable intent starts directly; otherwise it goes through a chooser with an
                // empty title.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    this.startActivity(intent);
                } else {
                    startActivity(Intent.createChooser(intent, ""));
                }
            }
        }

        if (preference.getKey().equals(this.getString(R.string.prefs_id_feedback))) {
            // Builds the base address followed by "?build=B&version=V&guid=G". The values are
            // appended as returned, with no encoding.
            StringBuilder sbFeedbackInfoUrl = new StringBuilder(sFeedbackUrl);
            sbFeedbackInfoUrl.append("?build=").append(SelbeRioWrapper.getInstance().getBuildNumber());
            sbFeedbackInfoUrl.append("&version=").append(SelbeRioWrapper.getInstance().getVersion());
            sbFeedbackInfoUrl.append("&guid=").append(SelbeRioWrapper.getInstance().getGuid());

            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(sbFeedbackInfoUrl.toString()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                startActivity(Intent.createChooser(intent, ""));
            }
        }

        return false;
    }
}
