/*
 * Hosts the advanced preferences screen: contact import, HAP dictionary updates with an optional
 * completion notification, synchronization on/off and "sync now", and sign-out. Clicks go through
 * onPreferenceClick to handlers that start BackgroundService intents, add or remove the scheduled
 * HAP check, or run the Authenticator sign-in and access-token flow before a sync starts. Sync
 * progress and results come back as broadcasts to an inner receiver, and HAP results are passed to
 * a Handler. Static flags and cached summary text let a new instance of the screen restore the
 * in-progress state in onResume.
 */
package com.selberio.preferences;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.Toast;

import com.selberio.ime.BackgroundService;
import com.selberio.ime.R;
import com.selberio.module.TaskScheduler;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.Authenticator;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.roaming.SynchronizationTask;
import com.selberio.util.IntentActions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdvanceSettingsActivity extends SettingsBaseActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private CheckBoxPreference mUseContact;
	private CheckBoxPreference mHAPEnable;
	private CheckBoxPreference mUpdateNotification;
	private CheckBoxPreference mSyncEnable;
	private Preference mSyncNow;
	private Preference mSignOut;
	
	//Synchronization 
	private static boolean sSynchronizing = false;
	private static String sSummary = null;
	private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
	
	private SynchronizationReceiver mReceiver;
	/**
	 * Message code the HAP updater listener uses and mHandler checks to recognise an update
	 * result.
	 */
	private static final int HAP_RESULT = 10222;
	/**
	 * When true, onResume shows sHAPSummary and keeps the HAP checkbox disabled instead of showing
	 * the last-version text.
	 */
	private static boolean sHAPUpdating = false;
	private static String sHAPSummary = null;
	
	/**
	 * The Handler is built during field initialisation, so it runs on the thread that constructed
	 * the activity. HAP results are routed here before any preference is touched. It returns true
	 * only for HAP_RESULT, so other message codes are left unhandled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean result = false;
			if (msg.what == HAP_RESULT) {
				// Re-enables the checkbox that was disabled when the check began, and resets the
				// summary to the last stored version.
				mHAPEnable.setEnabled(true);
				updateHAPSummary(null);
				boolean isSuccess = msg.getData().getBoolean("success");
				// A notification needs three things: success, a "sample" entry (added only for
				// non-empty samples) and the notification checkbox ticked.
				if (isSuccess && msg.getData().containsKey("sample")) {
					String samples = msg.getData().getString("sample");
					if(mUpdateNotification.isChecked())
						displayUpdateNotification(samples);
				}
				result = true;
			}
			return result;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so progress and result broadcasts are
		// only received while the activity exists.
		mReceiver = new SynchronizationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentActions.SYNCHRONIZATION_RESULT.ACTION);
		filter.addAction(IntentActions.SYNCHRONIZATION_PROGRESS.ACTION);
		registerReceiver(mReceiver, filter);
		// Each key must exist in the preference resource loaded by setPreferenceXml, because the
		// listener calls below use the results directly.
		mUseContact = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_use_contact));
		mHAPEnable = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_dict_update));
		mUpdateNotification = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_dict_update_notification));
		mSyncEnable = (CheckBoxPreference) findPreference(getString(R.string.prefs_id_sync_enable));
		mSyncNow = findPreference(getString(R.string.prefs_id_sync_now));
		mSignOut = findPreference(getString(R.string.prefs_id_sign_out));
    
		mUseContact.setOnPreferenceClickListener(this);
		mHAPEnable.setOnPreferenceClickListener(this);
		mUpdateNotification.setOnPreferenceClickListener(this);
		// The sync checkbox gets both listeners. The change listener rejects the toggle, so only
		// the click handler decides its checked state.
		mSyncEnable.setOnPreferenceChangeListener(this);
		mSyncEnable.setOnPreferenceClickListener(this);
		mSyncNow.setOnPreferenceClickListener(this);
		mSignOut.setOnPreferenceClickListener(this);
		// Paired with the removal in onDestroy so the settings manager does not keep calling back
		// into a destroyed activity.
		SettingMgr.getInstance().addListener(SettingField.SYNC_ENABLE,
				mSyncEnableStateListener);
	}

	@Override
	protected void onDestroy() {
		SettingMgr.getInstance().removeListener(SettingField.SYNC_ENABLE,
				mSyncEnableStateListener);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Without an account, sync is switched off on every start, so a checked box can't outlive
		// a removed account.
		if (!AccountHelper.accountExists(getApplicationContext())) {
			mSyncEnable.setChecked(false);
			SynchronizationTask.disableSynchronizationTask(getApplicationContext());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (AccountHelper.accountExists(getApplicationContext())) {
			mSignOut.setEnabled(true);
			String username = AccountHelper.getUserData(getApplicationContext(), "name");
			if (!TextUtils.isEmpty(username)) {
				mSignOut.setSummary(getString(R.string.prefs_summary_current_account) + username);
			}
		} else {
			mSignOut.setEnabled(false);
			mSignOut.setSummary(getString(R.string.prefs_summary_no_account));
		}
		
		// sSynchronizing and sSummary are static, so a sync started by an earlier instance still
		// disables the sync and sign-out controls here.
		if (sSynchronizing) {
			updateSyncProgress(sSummary);
			mSyncEnable.setEnabled(false);
			mSyncNow.setEnabled(false);
			mSignOut.setEnabled(false);
		} else {
			updateSyncProgress(null);
		}
		
		if(sHAPUpdating){
			updateHAPSummary(sHAPSummary);
			mHAPEnable.setEnabled(false);
		} else {
			updateHAPSummary(null);
		}
	}
	
	@Override
	protected void setPreferenceXml() {
		addPreferencesFromResource(R.layout.settings_advance);
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.prefs_text_advance_settings);
	}

	@Override
	protected View.OnClickListener getActionBarHomeBtnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false for the sync checkbox stops the framework from toggling it.
		// handleClickEnableSync sets the checked state itself once sign-in or token retrieval
		// succeeds. Every other preference accepts its new value.
		if (preference instanceof CheckBoxPreference) {
			CheckBoxPreference cbp = (CheckBoxPreference) preference;
			if (cbp.getKey()
					.equals(getString(R.string.prefs_id_sync_enable))) {
				return false;
			}
		} 
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// For ordinary checkboxes, isChecked already holds the new value when this runs. For the
		// sync checkbox it still holds the old value, because its change was rejected.
		String key = preference.getKey();
		if (preference instanceof CheckBoxPreference) {
			CheckBoxPreference cbp = (CheckBoxPreference) preference;
			if (cbp.getKey().equals(getString(R.string.prefs_id_sync_enable))) {
				handleClickEnableSync(cbp);
			} else if (cbp.getKey().equals(
					getString(R.string.prefs_id_use_contact))) {
				if (cbp.isChecked()){
					Intent t = new Intent(this.getApplicationContext(), BackgroundService.class);
					t.setAction(IntentActions.RUN_IMPORT_CONTACT_TASK.ACTION);
					startService(t);
				}
			} else  if (cbp.getKey().equals(getString(R.string.prefs_id_dict_update))) {
				if (cbp.isChecked()) {
					mHAPEnable.setEnabled(false);
					updateHAPSummary(getString(R.string.hap_updating));
					// Passes 10800000 ms (three hours) to the scheduler under the HAP check task
					// id, then starts an immediate check whose result arrives through
					// mHAPUpdaterListener.
					TaskScheduler.getInstance().setupTask(IntentActions.RUN_SCHEDULE_TASK.TASK_CHECK_HAP, 10800000L);
					HAPUpdater.getInstance().checkHAPUpdate(mHAPUpdaterListener);
				} else {
					TaskScheduler.getInstance().removeTask(IntentActions.RUN_SCHEDULE_TASK.TASK_CHECK_HAP);
				}
			} else if(cbp.getKey().equals(getString(R.string.prefs_id_dict_update_notification))) {
				//Do nothing, just display notification when update completed.
			}
		} else if (preference instanceof Preference) {
			// "Sync now" only acts when the sync checkbox is ticked; otherwise the click is
			// ignored.
			if (key.equals(getString(R.string.prefs_id_sync_now))) {
				if (mSyncEnable.isChecked()
						&& key.equals(getString(R.string.prefs_id_sync_now))) {
					startupSynchronizationTask();
				}
			} else if (key.equals(getString(R.string.prefs_id_sign_out))) {
				// Sign-out deletes the account, then disables sync and its controls, matching the
				// no-account state that onResume and onStart set up.
				if (AccountHelper.accountExists(getApplicationContext()))	{
					AccountHelper.deleteAccount(getApplicationContext());
					mSignOut.setEnabled(false);
					mSignOut.setSummary(R.string.prefs_summary_no_account);
					mSyncNow.setEnabled(false);
					mSyncEnable.setChecked(false);
					SynchronizationTask.disableSynchronizationTask(getApplicationContext());
				}
			} 
		}
		// Returning false for every click leaves the framework's default handling in place, which
		// still toggles checkboxes whose change was accepted.
		return false;
	}
	
	private HAPUpdater.HAPUpdaterListener mHAPUpdaterListener = new HAPUpdater.HAPUpdaterListener() {
		
		@Override
		public void onResult(boolean isSuccess, String version, String samples) {
			// Packs the result into a Bundle and sends it to mHandler. Version and samples are
			// added only for a successful result with non-empty samples.
			Message message = new Message();
			message.what = HAP_RESULT;
			Bundle data = new Bundle();
			data.putBoolean("success", isSuccess);
			if (isSuccess && !TextUtils.isEmpty(samples)) {
				data.putString("sample", samples);
				data.putString("version", version);
			}
			message.setData(data);
			mHandler.sendMessage(message);
		}
	};
	
	/**
	 * Auto-cancel removes the notification when tapped. Fixed id 0 means each new update
	 * notification replaces the previous one.
	 */
	private void displayUpdateNotification(String sample) {
		Resources res = getResources();
		Context context = getApplicationContext();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true).setContentText(sample);
		builder.setContentTitle(res.getText(R.string.hap_updated)).setSmallIcon(R.drawable.logo);
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		builder.setContentIntent(intent);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, builder.build());
	}

	private String loadHAPLastVersion(){
		return SettingMgr.getInstance().getValue(SettingField.HOT_WORDS_VERSION);
	}
	
	/**
	 * An empty msg means no update is running. The summary is then built from the stored hot-words
	 * version: split on "_", and a third part such as the yyyyMMdd in "a_b_yyyyMMdd" is re-printed
	 * with dashes. A parse failure, or a version with no underscore, shows the "not updated" text.
	 * Any non-empty msg is shown verbatim.
	 */
	private void updateHAPSummary(String msg){
		if (TextUtils.isEmpty(msg)) {
			String ver = loadHAPLastVersion();
			if (ver.contains("_")) {
				String params[] = ver.split("_");
				SimpleDateFormat isdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
				SimpleDateFormat osdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				try {
					Date date = isdf.parse(params[2]);
					mHAPEnable.setSummary(getString(R.string.hap_last_update_time) + osdf.format(date));
				} catch (ParseException e) {
					mHAPEnable.setSummary(R.string.hap_not_update);
				}
			} else {
				mHAPEnable.setSummary(R.string.hap_not_update);
			}
		} else {
			mHAPEnable.setSummary(msg);
		}
	}

	private void updateSyncNowState(boolean enable) {
		mSyncNow.setEnabled(enable);
	}

	private void updateSyncEnableState(boolean enable) {
		mSyncEnable.setChecked(enable);
	}

	/**
	 * An empty msg shows the stored last sync time in local time to the minute. A stored value of
	 * 0 means no sync has finished yet, and the "not synced" text is shown instead.
	 */
	private void updateSyncProgress(String msg) {
        if (TextUtils.isEmpty(msg)){
            long lastSyncTime = getLastSyncTime();
            if (lastSyncTime == 0) {
                mSyncEnable.setSummary(R.string.sync_not_sync_now);
            } else {
                Time tt = new Time();
                tt.set(lastSyncTime);
                mSyncEnable.setSummary(getString(R.string.sync_last_sync_time) + tt.format("%Y-%m-%d %H:%M"));
            }
        } else {
            mSyncEnable.setSummary(msg);
        }
    }

    /**
     * Sets the static flag and cached summary so onResume can restore them. It also disables
     * sync-now, the sync checkbox and sign-out so no second sync or sign-out can start mid-sync.
     */
    private void onPreSync() {
        setSynchronizingFlag(true);
        updateSyncNowState(false);
        mSyncEnable.setEnabled(false);
        mSignOut.setEnabled(false);
        updateSyncProgress(getString(R.string.sync_data_synchroning));
        sSummary = getString(R.string.sync_data_synchroning);
    }

    /**
     * Reverses onPreSync. Passing null makes the summary show the last sync time that the receiver
     * may just have saved.
     */
    private void onPostSync() {
        setSynchronizingFlag(false);
        updateSyncProgress(null);
        updateSyncNowState(true);
        mSyncEnable.setEnabled(true);
        mSignOut.setEnabled(true);
        sSummary = null;
    }
	
	/**
	 * A token is requested first. On success it is passed in the BackgroundService intent and the
	 * screen enters the syncing state. On failure, data is shown as the error text and the
	 * scheduled task is disabled. Cancelling unticks the checkbox. Without an account, only the
	 * task is disabled.
	 */
	private void startupSynchronizationTask() {
		Authenticator.AccessTokenCallback callback = new Authenticator.AccessTokenCallback() {

			@Override
			public void onCompleted(boolean success, String data) {
				if (success) {
					Intent t = new Intent(getApplicationContext(), BackgroundService.class);
					t.setAction(IntentActions.RUN_SYNCHRONIZATION_TASK.ACTION);
					t.putExtra(IntentActions.RUN_SYNCHRONIZATION_TASK.ACCESS_TOKEN, data);
					Instrumentation.getInstance().sendActionInstr("SyncTask", "Enable");
					startService(t);
					onPreSync();
				} else {
					Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
					SynchronizationTask.disableSynchronizationTask(getApplicationContext());
					Instrumentation.getInstance().sendActionInstr("SyncTask", "Disable");
				}
			}

			@Override
			public void onCanceled() {
				mSyncEnable.setChecked(false);
				SynchronizationTask.disableSynchronizationTask(getApplicationContext());
			}

		};
		if (AccountHelper.accountExists(getApplicationContext())) {
			Authenticator.getAccessToken(this, callback);
		} else {
			SynchronizationTask.disableSynchronizationTask(getApplicationContext());
		}
	}

	/**
	 * Stored as a decimal string in the settings manager; getLastSyncTime parses it back.
	 */
	private void setLastSyncTime(long lastSyncTime) {
		SettingMgr.getInstance().setValue(SettingField.LAST_SYNC_TIME,
				Long.toString(lastSyncTime));
	}

	private long getLastSyncTime() {
		String val = SettingMgr.getInstance().getValue(
				SettingField.LAST_SYNC_TIME);
		return Long.parseLong(val);
	}

	/**
	 * Since the rejected change leaves isChecked at its old value, false here means the user is
	 * turning sync on. Without an account, sign-in runs first, and its success path enables the
	 * task and starts a sync.
	 */
	private void handleClickEnableSync(CheckBoxPreference cbp) {
		if (!cbp.isChecked()) {
			if (!AccountHelper.accountExists(getApplicationContext())) {
				startSignIn();
			} else {
				mSyncEnable.setChecked(true);
				SynchronizationTask
						.enableSynchronizationTask(getApplicationContext());
				startupSynchronizationTask();
				Instrumentation.getInstance().sendActionInstr(
						"Sync", "Trigger");
			}
		} else {
			mSyncEnable.setChecked(false);
			SynchronizationTask
					.disableSynchronizationTask(getApplicationContext());
			Instrumentation.getInstance().sendActionInstr(
					"DisSync", "Trigger");
		}
	}

	/**
	 * On success, the checkbox is ticked, the sync task is enabled and a first sync starts
	 * immediately. On failure, a toast appears only when an error message is given. Cancelling
	 * only unticks the box.
	 */
	private void startSignIn() {
		Authenticator.AuthenticateCallback callback = new Authenticator.AuthenticateCallback() {

			@Override
			public void onCompleted(boolean success, String errorMsg) {
				if (!success) {
					Instrumentation
							.getInstance()
							.sendActionInstr(
									"Failed",
									"SignIn");
					if (!TextUtils.isEmpty(errorMsg)) {
						Toast.makeText(getApplicationContext(), errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Instrumentation
							.getInstance()
							.sendActionInstr(
									"SyncAccount",
									"SignIn");
					mSyncEnable.setChecked(true);
					SynchronizationTask
							.enableSynchronizationTask(getApplicationContext());
					startupSynchronizationTask();
				}
			}

			@Override
			public void onCanceled() {
				mSyncEnable.setChecked(false);
			}
		};
		Authenticator.authenticate(this, callback);
	}
    
	/**
	 * Boolean.parseBoolean treats any value other than "true" (ignoring case), including null, as
	 * false. The checkbox and the sync-now button then follow the stored setting together.
	 */
	private SettingMgr.ValueChangedListener mSyncEnableStateListener = new SettingMgr.ValueChangedListener() {

		@Override
		public void onValueChanged(Class<?> type, String oldValue,
				String newValue) {
			boolean val = Boolean.parseBoolean(newValue);
			updateSyncEnableState(val);
			updateSyncNowState(val);
		}
	};
	
	/**
	 * Progress broadcasts only replace the summary text. A result broadcast always ends the
	 * syncing state through onPostSync. On success, the current time is saved first so the
	 * refreshed summary shows it. On failure, a toast shows the given message or a generic one.
	 */
	private class SynchronizationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(IntentActions.SYNCHRONIZATION_PROGRESS.ACTION)) {
				final String msg = intent.getStringExtra(IntentActions.SYNCHRONIZATION_PROGRESS.MESSAGE);
				updateSyncProgress(msg);
			} else if (action
					.equals(IntentActions.SYNCHRONIZATION_RESULT.ACTION)) {
				final boolean success = intent.getBooleanExtra(IntentActions.SYNCHRONIZATION_RESULT.SUCCESS, false);
				if (!success) {
					String msg = intent.getStringExtra(IntentActions.SYNCHRONIZATION_RESULT.MESSAGE);
					if (TextUtils.isEmpty(msg)) {
						msg = getString(R.string.sync_failed_msg_unknown);
					}
					Toast.makeText(AdvanceSettingsActivity.this, msg,
							Toast.LENGTH_LONG).show();
				} else {
					setLastSyncTime(System.currentTimeMillis());
				}
				onPostSync();
			}
		}
	}
    
	/**
	 * Public and static, so code outside this activity can check whether a sync started here is
	 * still marked as running.
	 */
	public static boolean isSynchronizing() {
		return sSynchronizing;
	}

	private static void setSynchronizingFlag(boolean isSynchronizing) {
		sSynchronizing = isSynchronizing;
	}   
	
}
