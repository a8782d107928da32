/*
 * Top-level settings screen that first checks whether SelbeRio is the system's default input
 * method. If it is not, the screen hands off to the setup wizard and closes. Otherwise it
 * initializes the settings, instrumentation, task scheduling and HAP update modules with the
 * application context. Preference taps are routed by key: several open a sub-settings activity,
 * the restore entry asks for confirmation before resetting settings, the about entry shows the
 * package version name, and the share entry shares a bundled image. Every tap is still passed on
 * to the superclass handler.
 */
package com.selberio.preferences;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;

import com.selberio.ime.SelbeRio;
import com.selberio.ime.R;
import com.selberio.module.TaskScheduler;
import com.selberio.module.hap.HAPUpdater;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingMgr;
import com.selberio.util.CandidateUtils;
import com.selberio.util.Logger;
import com.selberio.wizard.SetupWizardActivity;

import java.io.File;
import java.io.InputStream;

public class MainSettingsActivity extends SettingsBaseActivity {
	private static final String LOG_TAG = MainSettingsActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 检测bingime是否是默认输入法，若不是，先跳转到引导页面引导用户设置输入法
		if (!isImeDefault()) {
			Logger.d(LOG_TAG, "forward to SetupWizardActivity.");
			Intent intent = new Intent(this, SetupWizardActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Each module receives the application context rather than the activity, in the order
			// settings, instrumentation, task scheduler, HAP updater.
			Context appContext = getApplicationContext();
			// 初始化设置信息
			SettingMgr.initialize(appContext);
			// 初始化埋点配置功能
			Instrumentation.initialize(appContext);
			// 初始化任务调度
			TaskScheduler.initialize(appContext);
			HAPUpdater.initialize(appContext);
		}
	}

	@Override
	protected void setPreferenceXml() {
		addPreferencesFromResource(R.layout.settings_main);
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.prefs_text_bing_ime_settings);
	}

	@Override
	protected View.OnClickListener getActionBarHomeBtnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		};
	}

	/**
	 * Compares the short component names of the current default input method and SelbeRio.
	 */
	private boolean isImeDefault() {
		// The secure setting holds the default input method as a flattened component name of the
		// form package/class. Unflattening it and comparing short strings with a ComponentName
		// built for SelbeRio therefore matches both the package and the class.
		final String defaultInputId = Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		final ComponentName inputName = ComponentName
				.unflattenFromString(defaultInputId);

		final ComponentName myInputName = new ComponentName(
				getApplicationContext(), SelbeRio.class);

		return inputName.toShortString().equals(myInputName.toShortString());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();
		if (key.equals(getString(R.string.prefs_id_input_settings))) {
			Intent t = new Intent(this, InputSettingsActivity.class);
			startActivity(t);
		} else if (key.equals(getString(R.string.prefs_id_advance_settings))) {
			Intent t = new Intent(this, AdvanceSettingsActivity.class);
			startActivity(t);
		} else if (key.equals(getString(R.string.prefs_id_default_settings))) {
			// Defaults are restored only from the positive button, which also records a
			// DefaultSetting/Set instrumentation action; the negative button just dismisses the
			// dialog.
			new AlertDialog.Builder(MainSettingsActivity.this)
					.setTitle(R.string.prefs_text_default_settings)
					.setMessage(R.string.prefs_text_restore_message)
					.setNegativeButton(R.string.prefs_text_restore_cancle,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.prefs_text_restore_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Instrumentation.getInstance().sendActionInstr("DefaultSetting", "Set");
									// 恢复默认设置
									SettingMgr.getInstance().resetDefaultValues();
								}
							}).create().show();

		} else if (key.equals(getString(R.string.prefs_id_about))) {
			try {
				PackageManager manager = this.getPackageManager();
				// Flag 0 asks for basic package info, which is enough for versionName. If the
				// lookup fails, only the stack trace is printed and no dialog appears.
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				String version = info.versionName;
				
				Instrumentation.getInstance().sendActionInstr("AboutPage", "Enter");
				AlertDialog alertDialog = new AlertDialog.Builder(
						MainSettingsActivity.this)
						.setTitle(R.string.ime_name)
						.setMessage("当前版本号为:" + version)
						.setNegativeButton(null, null)
						.setPositiveButton(null, null).create();

				alertDialog.show();

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		} else if (key.equals(getString(R.string.prefs_id_share))) {
			try {
				// The bundled image is copied into the files directory only when no copy exists
				// yet, and the copy is what gets shared. Any exception while opening, copying or
				// sharing falls back to sharing with no image.
				InputStream inputStream = getAssets().open("share/share.png");
				String fileName = getFilesDir().getAbsolutePath() + "share.png";

				File shareImg = new File(fileName);
				
				if (!shareImg.exists()) {
					CandidateUtils.copySmallFile(inputStream, fileName);
				}
				
				Instrumentation.getInstance().sendActionInstr("Share", "Enter");
				CandidateUtils.doShare(this, shareImg,
						getString(R.string.share));
			} catch (Exception e) {
				e.printStackTrace();
				CandidateUtils.doShare(this, null,
						getString(R.string.share));
			}
		} else if (key.equals(getString(R.string.prefs_id_keyboard))) {
			Intent t = new Intent(this, KeyboardSettingsActivity.class);
			startActivity(t);
		}else if (key.equals(getString(R.string.prefs_id_help_feedback))) {
			Intent t = new Intent(this, HelpAndFeedBackSettingsActivity.class);
			startActivity(t);
		}

		// The superclass handler runs for every key, including those already handled above.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
