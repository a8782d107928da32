/*
 * A process-wide singleton caching the two-stroke and error-correction boolean settings from
 * SettingMgr. Both flags stay false until loadValuesAndAddChangedListeners runs. That method reads
 * the current values and registers listeners that keep the flags updated. The query methods
 * combine a cached flag with whether the current keyboard is the Chinese QWERTY layout. The duplex
 * setting is read fresh on every call and, when true, turns two-stroke off.
 */
package com.selberio.ime;

import com.selberio.module.SingletonManager;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.track.TrackDecoder;
import com.selberio.util.KeyboardParams;

public class TwoStroke implements SingletonManager.SingletonInterface {
	private boolean mTwoStrokeEnabled;
	private boolean mAutoCrorectionEnabled;

	/**
	 * Looks up the instance in SingletonManager and creates and registers one on first use.
	 */
	public static TwoStroke getInstance() {
		TwoStroke instance = (TwoStroke) SingletonManager.getInstance()
				.getSingletonInstance(TwoStroke.class);
		if (instance == null) {
			instance = new TwoStroke();
			SingletonManager.getInstance().registerSingletonInstance(
					TwoStroke.class, instance);
		}
		return instance;
	}

	private TwoStroke() {
	}

	public void releaseSingleton() {
	}

	public final void loadValuesAndAddChangedListeners() {
		SettingMgr.SettingMgrImpl settingMgr = SettingMgr.getInstance();
		// Registers each listener before reading the stored value, then parses the value with
		// Boolean.parseBoolean, so anything but "true" counts as false.
		settingMgr.addListener(SettingField.TWO_STROKE_ENABLE,
				mTwoStrokeListener);
		String valueStr = settingMgr.getValue(SettingField.TWO_STROKE_ENABLE);
		mTwoStrokeEnabled = Boolean.parseBoolean(valueStr);

		settingMgr.addListener(SettingField.ERROR_CORRECTION,
				mAutoCorrectionListener);
		mAutoCrorectionEnabled = Boolean.parseBoolean(settingMgr
				.getValue(SettingField.ERROR_CORRECTION));
	}

	private final boolean isUsingQwertyZh() {
		return ImeContext.getInstance().getCurrentKeyboardId() == KeyboardParams.ID_QWERTY_ZH;
	}

	public final boolean isTwoStrokeEnable() {
		// Example: if duplex is "true", this returns false even with two-stroke enabled on the
		// Chinese QWERTY keyboard.
		return !isDuplexEnable() && (mTwoStrokeEnabled) && (isUsingQwertyZh());
	}

	public final boolean isDuplexEnable() {
		SettingMgr.SettingMgrImpl settingMgr = SettingMgr.getInstance();
		return Boolean.parseBoolean(settingMgr
				.getValue(SettingField.DUPLEX_ENABLE));
	}

	public void resetTrackDecoder() {
		// Calls getKeyAll on the track decoder and ignores its return value.
		TrackDecoder.getInstance().getKeyAll();
	}

	public final boolean isErrorCorrectionEnable() {
		return mAutoCrorectionEnabled && isUsingQwertyZh();
	}

	private SettingMgr.ValueChangedListener mTwoStrokeListener
			= new SettingMgr.ValueChangedListener() {
		public void onValueChanged(Class<?> type, String oldValue,
				String newValue) {
			// Both listeners accept only boolean-typed settings and throw AssertionError for any
			// other type.
			if (type != Boolean.TYPE) {
				throw new AssertionError("Value type should be boolean.");
			}
			mTwoStrokeEnabled = Boolean.parseBoolean(newValue);
		}
	};

	private SettingMgr.ValueChangedListener mAutoCorrectionListener
			= new SettingMgr.ValueChangedListener() {
		public void onValueChanged(Class<?> type, String oldValue,
				String newValue) {
			if (type != Boolean.TYPE) {
				throw new AssertionError("Value type should be boolean.");
			}
			mAutoCrorectionEnabled = Boolean.parseBoolean(newValue);
		}
	};
}
