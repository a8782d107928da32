/*
 * A slider preference for a volume level between 0 and 1, persisted as a float with 0.3 as the
 * default. Slider levels map to volume as level divided by getMax(), and back by rounding. While
 * the dialog is open, each drag by the user updates the percent label and plays a key click at the
 * chosen volume as a preview. The value is persisted, and the summary set to a percent, only when
 * the dialog closes positively and the change listener accepts it, and also on initial value
 * setup.
 */
package com.selberio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class VolumePreference extends SliderPreference {

	private AudioManager mAudioMgr;

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public VolumePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	private void setup(Context context) {
		mAudioMgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags get feedback, so setting the level in code plays no sound.
				if (fromUser) {
					setCurrentValue(progress);
					// For example, with getMax() of 20, progress 7 gives 0.35, shown as "35%", and
					// the click plays at volume 0.35.
					float fVal = (Float) getProgressValue(progress);
					String v = String.valueOf(Math.round(fVal * 100));
					mSeekBarTopText.setText(v + "%");
					mAudioMgr.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, fVal);
				}
			}
		});

		// Each time the dialog opens, it starts at the stored value, or at 0.3 if none has been
		// stored.
		float defaultVolume = getPersistedFloat(0.3f);
		int defaultLevel = getProgressLevel(defaultVolume);
		setCurrentValue(defaultLevel);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// The slider value is always read but only saved on OK, and only if the listener returns
		// true, so Cancel leaves the stored float untouched.
		float value = (Float) getProgressValue(getCurrentValue());
		if (positiveResult && callChangeListener(value)) {
			saveValue(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0.3f);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		float val = 0f;
		if (restore) {
			val = getPersistedFloat(0.3f);
		} else {
			val = (Float) defaultValue;
		}
		// Both branches persist the value, so a default from XML is written to storage and the
		// summary shows it right away.
		saveValue(val);
		setCurrentValue(getProgressLevel(val));
	}

	private void saveValue(float value) {
		persistFloat(value);
		String v = String.valueOf(Math.round(value * 100));
		setSummary(v + "%");
	}

	/**
	 * Rounds to the nearest level. For example, 0.3 with getMax() of 20 gives level 6.
	 */
	private int getProgressLevel(Object value) {
		float val = (Float) value;
		float max = getMax();
		return Math.round(val * max);
	}
	
	@Override
	protected Object getProgressValue(int val) {
		float v = (float)val;
		float max = getMax();
		return v / max;
	}

	@Override
	public String getDisplayValue(int lvl) {
		// Integer division truncates. For example, level 1 of max 3 shows "33%". A getMax() of 0
		// would throw ArithmeticException.
		return String.valueOf(lvl * 100 / getMax()) + "%";
	}
}
