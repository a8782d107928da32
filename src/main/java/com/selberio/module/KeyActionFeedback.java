/*
 * Gives key presses a short sound and a short vibration, and reports whether tip feedback is on,
 * all following values kept by SettingMgr. initialize builds one KeyActionFeedbackImpl and
 * registers it with SingletonManager under its own class, and getInstance looks it up, so
 * initialize must run before any getInstance call. The constructor reads the current settings and
 * adds listeners, so switching sound or vibration on or off later creates or drops the SoundPool
 * or the Vibrator while the app runs. playFeedbackSound and vibrate each check a flag and the
 * resource it needs, then do the work on a new thread.
 */
package com.selberio.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;

import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.io.IOException;

public class KeyActionFeedback {
    /**
     * Does nothing if an instance is already registered, so a later call's Context is ignored; the
     * first lookup finds nothing, and SingletonManager logs that as an error before the instance
     * is built.
     */
    public static void initialize(Context context) {
        KeyActionFeedbackImpl self = (KeyActionFeedbackImpl)SingletonManager.getInstance()
                .getSingletonInstance(KeyActionFeedbackImpl.class);
        if (self == null) {
            self = new KeyActionFeedbackImpl(context);
            SingletonManager.getInstance()
                    .registerSingletonInstance(KeyActionFeedbackImpl.class, self);
        }
    }

    /**
     * Fails fast with IllegalStateException instead of returning null, so callers need no null
     * check once initialize has run.
     */
    public static KeyActionFeedbackImpl getInstance() {
        KeyActionFeedbackImpl self = (KeyActionFeedbackImpl)SingletonManager.getInstance()
                .getSingletonInstance(KeyActionFeedbackImpl.class);
        if (self == null) {
            throw new IllegalStateException("Cannot access KeyActionFeedback before init");
        }
        return self;
    }

    public static class KeyActionFeedbackImpl implements SingletonManager.SingletonInterface {
        /**
         * Passed to SoundPool as maxStreams, so at most five feedback sounds can overlap; a sixth
         * play while five are still sounding makes the pool stop one of them.
         */
        private static final int MAX_STREAM = 5;
        private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
        private static long VIBRATE_FEEDBACK_DURATION = 30;  // 30 ms
        /**
         * Starting volume for both channels; the constructor replaces it with the stored
         * SOUND_FEEDBACK_VOLUME value before any sound can play.
         */
        private static final float SOUND_VOLUME = 0.2f;

        private SoundPool mSoundPool = null;
        private Vibrator mVibrator = null;
        /**
         * Stays true below Honeycomb, where hasVibrator cannot be queried, so vibrate() then
         * relies only on mVibrator being set.
         */
        private boolean mHasVibrator = true;
        /**
         * -1 means no sound is loaded; releaseSoundPool resets it, while a failed load leaves the
         * previous id in place.
         */
        private int mSoundFeedbackId = -1;   // The handle of sound feedback resource

        /**
         * These flags mirror the settings: the constructor sets them first and the listeners below
         * update them; playFeedbackSound, vibrate and the getters read them.
         */
        private boolean soundEnabled = false;
        private boolean vibrateEnabled = false;
        private boolean tipEnabled = false;
        private float soundVolume = SOUND_VOLUME;

        /**
         * Uses the application context, which the listeners keep for loading assets and getting
         * the vibrator, so no Activity stays referenced by them.
         */
        KeyActionFeedbackImpl(Context context) {
            final Context appContext = context.getApplicationContext();

            // Listen to sound feedback settings
            SettingMgr.getInstance().addListener(SettingField.SOUND_FEEDBACK_ENABLE,
                    new SettingMgr.ValueChangedListener() {
                        @Override
                        public void onValueChanged(Class<?> type,
                                                   String oldValue,
                                                   String newValue) {
                            // Value type should be boolean
                            if (type != boolean.class)
                                throw new AssertionError("Value type should be boolean.");
                            // Turning sound on builds a new pool and loads the sound file
                            // currently chosen; turning it off releases the pool and clears the
                            // id, so playFeedbackSound finds a null pool and does nothing.
                            soundEnabled = Boolean.parseBoolean(newValue);
                            if (soundEnabled) {
                                createSoundPool();
                                loadFeedbackSound(appContext.getAssets());
                            } else
                                releaseSoundPool();
                        }
                    });

            // Listen to vibrate feedback settings
            SettingMgr.getInstance().addListener(SettingField.VIBRATE_FEEDBACK_ENABLE,
                    new SettingMgr.ValueChangedListener() {
                        @Override
                        public void onValueChanged(Class<?> type,
                                                   String oldValue,
                                                   String newValue) {
                            // Value type should be boolean
                            if (type != boolean.class)
                                throw new AssertionError("Value type should be boolean.");

                            // Turning vibration on fetches the system vibrator again; turning it
                            // off drops the reference, which makes vibrate() a no-op.
                            vibrateEnabled = Boolean.parseBoolean(newValue);
                            if (vibrateEnabled)
                                createVibrator(appContext);
                            else
                                releaseVibrator();
                        }
                    });

            // Listen to tip feedback settings
            SettingMgr.getInstance().addListener(SettingField.TIP_FEEDBACK_ENABLE,
                    new SettingMgr.ValueChangedListener() {
                        @Override
                        public void onValueChanged(Class<?> type,
                                                   String oldValue,
                                                   String newValue) {
                            // Value type should be boolean
                            if (type != boolean.class)
                                throw new AssertionError("Value type should be boolean.");

                            tipEnabled = Boolean.parseBoolean(newValue);
                        }
                    });
            
            // Listen to SOUND_FEEDBACK_VOLUME settings
            SettingMgr.getInstance().addListener(SettingField.SOUND_FEEDBACK_VOLUME, 
                    new SettingMgr.ValueChangedListener() {
                @Override
                public void onValueChanged(Class<?> type,
                                           String oldValue,
                                           String newValue) {
                    // Value type should be float
                    if (type != float.class) 
                        throw new AssertionError("Value type should be float.");
                    
                    soundVolume = Float.parseFloat(newValue);
                }                   
            });
            // Float.parseFloat throws if the stored value is not a number, so construction would
            // fail there.
            soundVolume = Float.parseFloat(SettingMgr.getInstance()
                    .getValue(SettingField.SOUND_FEEDBACK_VOLUME));
            
            // See if settings for key action feedback have been set
            soundEnabled = Boolean.parseBoolean(SettingMgr.getInstance().
                    getValue(SettingField.SOUND_FEEDBACK_ENABLE));                 
            // On a change of sound type, loads the newly chosen file and plays it once as a
            // preview; with sound off the pool is null, so both the load and the play are skipped.
            SettingMgr.getInstance().addListener(SettingField.SOUND_FEEDBACK_TYPE,
               new SettingMgr.ValueChangedListener() {
                    @Override
                    public void onValueChanged(Class<?> type, String oldValue, String newValue) {
                        loadFeedbackSound(appContext.getAssets());
                        if (mSoundPool != null) {
                            mSoundPool.play(mSoundFeedbackId, soundVolume, soundVolume, 1, 0, 1.0f);
                        }
                    }
                });

            vibrateEnabled = Boolean.parseBoolean(
                    SettingMgr.getInstance().getValue(SettingField.VIBRATE_FEEDBACK_ENABLE));
            tipEnabled = Boolean.parseBoolean(
                    SettingMgr.getInstance().getValue(SettingField.TIP_FEEDBACK_ENABLE));

            // Create sound pool and load sound feedback resource if enabled
            if (soundEnabled) {
                // The pool must exist before loadFeedbackSound, which returns at once on a null
                // pool.
                createSoundPool();
                loadFeedbackSound(appContext.getAssets());
            }

            // Create vibrator if enabled
            if (vibrateEnabled) {
                createVibrator(appContext);
            }
        }

        @Override
        public void releaseSingleton() {
            releaseAll();
        }

        /**
         * Releasing an existing pool first means a repeated enable never leaves an older pool
         * still holding its loaded sounds.
         */
        private void createSoundPool() {
            if (mSoundPool != null)
                mSoundPool.release();
            mSoundPool = new SoundPool(MAX_STREAM, STREAM_TYPE, 0);
        }

        /**
         * The file path is "sound/" plus the SOUND_FEEDBACK_TYPE value plus ".ogg", so a value of
         * x opens sound/x.ogg from the assets; a missing file throws IOException, which is dropped
         * here, and the id is then left unchanged.
         */
        private void loadFeedbackSound(AssetManager am) {
            if (null == mSoundPool) {
                return;
            }

            try {
                String soundFile = "sound/" + SettingMgr.getInstance()
                        .getValue(SettingField.SOUND_FEEDBACK_TYPE) + ".ogg";
                mSoundFeedbackId =
                        mSoundPool.load(am.openFd(soundFile), 1);
            } catch (IOException ignored) {
            }
        }

        /**
         * The id is reset even when no pool existed, so it is never left pointing into a released
         * pool.
         */
        private void releaseSoundPool() {
            if (null != mSoundPool) {
                mSoundPool.release();
                mSoundPool = null;
            }
            mSoundFeedbackId = -1;
        }

        /**
         * hasVibrator needs Honeycomb, and the SDK check below guards that call, hence the lint
         * suppression.
         */
        @SuppressLint("NewApi")
        private void createVibrator(Context context) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mHasVibrator = mVibrator.hasVibrator();
        }

        private void releaseVibrator() {
            mVibrator = null;
        }

        /**
         * Each press starts a fresh thread for play, so the caller returns at once; the sound
         * plays at priority 1, without looping, at normal rate, with soundVolume on both channels.
         */
        public void playFeedbackSound() {
            if (soundEnabled && (null != mSoundPool)) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mSoundPool.play(mSoundFeedbackId, soundVolume, soundVolume, 1, 0, 1.0f);
                    }
                });
                t.start();
            }
        }

        /**
         * All three conditions must hold: vibration switched on, hardware reported present (or not
         * queryable), and a vibrator fetched.
         */
        public void vibrate() {
            if (vibrateEnabled && mHasVibrator && null != mVibrator) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mVibrator.vibrate(VIBRATE_FEEDBACK_DURATION);
                    }
                });
                t.start();
            }
        }

        /**
         * Releases the pool and drops the vibrator but leaves the enabled flags as they were.
         */
        private void releaseAll() {
            if (null != mSoundPool) {
                mSoundPool.release();
            }
            mVibrator = null;
        }

        public boolean isSoundEnabled() {
            return soundEnabled;
        }

        public boolean isVibrateEnabled() {
            return vibrateEnabled;
        }

        public boolean isTipEnabled() {
            return tipEnabled;
        }
    }
}
