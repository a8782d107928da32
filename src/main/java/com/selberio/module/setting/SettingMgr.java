/*
 * Keeps every application setting as a string in memory, backed by the default SharedPreferences
 * and served through one instance held by SingletonManager. initialize() must run before
 * getInstance(). At construction each field gets its default value, then reload() replaces it with
 * the stored preference or writes the default back. A preference change listener keeps the
 * in-memory copy current and passes each change to the listeners registered for that key. Settings
 * marked for sync can be exported to a JSON file and imported from one, and a modification
 * timestamp is stored next to the values.
 */
package com.selberio.module.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import com.selberio.ime.SelbeRioWrapper;
import com.selberio.ime.R;
import com.selberio.module.SingletonManager;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.util.JsonHelper;
import com.selberio.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the manager of all application settings.
 *
 */
public final class SettingMgr {
    private static final String LOG_TAG = SettingMgr.class.getSimpleName();

    /**
     * Create the singleton instance and register it if it does not exist yet.
     *
     * @param context the context of this application
     */
    static public void initialize(Context context) {
        // A second call finds the registered instance and returns without building another, so
        // startup code may call this more than once.
        SettingMgrImpl singletonImpl = (SettingMgrImpl) SingletonManager.getInstance().getSingletonInstance(SettingMgrImpl.class);
        if (singletonImpl == null) {
            singletonImpl = new SettingMgrImpl(context);
            SingletonManager.getInstance().registerSingletonInstance(SettingMgrImpl.class, singletonImpl);
        }
    }

    /**
     * Get singleton instance of SettingMgr.
     */
    public static SettingMgrImpl getInstance() {
        // Throws instead of creating the instance lazily, because building it needs a Context that
        // only initialize() receives.
        SettingMgrImpl singletonImpl = (SettingMgrImpl) SingletonManager.getInstance().getSingletonInstance(SettingMgrImpl.class);
        if (singletonImpl == null) {
            throw new IllegalStateException("Cannot access SettingMgrImpl before init");
        }
        return singletonImpl;
    }

    /**
     * Implementation of SettingMgr. It is singleton.
     */
    public static class SettingMgrImpl implements SingletonManager.SingletonInterface {
        /**
         * Holds the application context rather than the caller's; releaseSingleton() sets it to
         * null, after which any method that resolves a key from a resource id will fail.
         */
        private Context mAppContext;
        private final SharedPreferences mPrefs;
        private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
        /**
         * Keyed by the resource string of each field's id, holding the field and its current value
         * as a string. Its key set is fixed in the constructor; later code only replaces values,
         * never adds or removes keys.
         */
        private final Map<String, Pair<SettingField, String>> mSettings;
        /**
         * Lists are created on the first addListener() for a key and removed once they become
         * empty, so a key that is present always has at least one listener.
         */
        private final Map<String, List<ValueChangedListener>> mListeners;
        /**
         * Milliseconds since the epoch of the last change made through the private setValue();
         * reload() restores it from preferences or sets it to the current time.
         */
        private long mLastSettingsModified = 0;
        /**
         * The preference key of the timestamp, which is not one of the fields in mSettings.
         */
        private final String mKeyLastSettingsModified;

        /**
         * This contructor is used by initialize(), it is "package private".
         */
        SettingMgrImpl(Context context) {
            // Field keys are resolved through this context, so it must be set before mSettings is
            // filled below.
            mAppContext = context.getApplicationContext();
            mKeyLastSettingsModified = mAppContext.getString(R.string.rec_last_settings_modified);
            // initial settings first
            mSettings = new HashMap<String, Pair<SettingField, String>>(SettingField.class.getEnumConstants().length);
            for (SettingField setting : SettingField.class.getEnumConstants()) {
                String id = mAppContext.getString(setting.getId());
                mSettings.put(id, new Pair<SettingField, String>(setting, setting.getDefaultValue()));
            }
            mListeners = new HashMap<String, List<ValueChangedListener>>();

            mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Changes to keys outside the fields, such as the timestamp key, are ignored
                    // here.
                    if (!mSettings.containsKey(key)) {
                        return;
                    }

                    SettingField setting = mSettings.get(key).first;
                    Class<?> valueType = setting.getValueType();
                    String oldValue = mSettings.get(key).second;
                    // The private getValue() throws if the field's default is empty, and it writes
                    // the default back when the key is no longer stored.
                    String newValue = getValue(valueType, key, setting.getDefaultValue());
                    mSettings.put(key, new Pair<SettingField, String>(setting, newValue));
                    if (mListeners.containsKey(key)) {
                        List<ValueChangedListener> listeners = mListeners.get(key);
                        for (ValueChangedListener listener : listeners) {
                            // Listeners run in the order they were added; one added twice is
                            // called twice. The value type is passed along so that receivers can
                            // parse the two strings.
                            listener.onValueChanged(setting.getValueType(), oldValue, newValue);
                        }
                    }
                }
            };
            // Registered before reload() so that defaults written during reload reach the
            // in-memory copy through this listener as well.
            mPrefs.registerOnSharedPreferenceChangeListener(mPrefListener);
            reload();
        }

        /**
         * Implement SingletonInterface.
         */
        @Override
        public void releaseSingleton() {
            mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefListener);
            mAppContext = null;
        }

        /**
         * Listen to value change event of the setting field id.
         */
        public void addListener(SettingField field, ValueChangedListener listener) {
            addListener(field.getId(), listener);
        }

        /**
         * Validates the listener and the key before storing anything, so a failed call leaves
         * mListeners unchanged. Adding the same listener again is not prevented.
         */
        private void addListener(int id, ValueChangedListener listener) {
            if (listener == null) {
                throw new InvalidParameterException("\"listener\" should not be null.");
            }
            String key = mAppContext.getString(id);
            if (TextUtils.isEmpty(key)) {
                throw new InvalidParameterException("Invalid id.");
            }
            if (!mSettings.containsKey(key)) {
                throw new InvalidParameterException("Invalid id, it is not a key of settings.");
            }

            List<ValueChangedListener> listeners = mListeners.get(key);
            if (listeners == null) {
                listeners = new ArrayList<ValueChangedListener>(1);
                mListeners.put(key, listeners);
            }
            listeners.add(listener);
        }

        /**
         * Remove listener for the setting field id.
         */
        public void removeListener(SettingField field, ValueChangedListener listener) {
            removeListener(field.getId(), listener);
        }

        /**
         * Removes only the first matching entry from the key's list. A listener that was never
         * added is ignored, but an unknown id still throws.
         */
        private void removeListener(int id, ValueChangedListener listener) {
            if (listener == null) {
                throw new InvalidParameterException("\"listener\" should not be null.");
            }
            String key = mAppContext.getString(id);
            if (TextUtils.isEmpty(key)) {
                throw new InvalidParameterException("Invalid id.");
            }
            if (!mSettings.containsKey(key)) {
                throw new InvalidParameterException("Invalid id, it is not a key of settings.");
            }

            if (mListeners.containsKey(key)) {
                List<ValueChangedListener> listeners = mListeners.get(key);
                listeners.remove(listener);
                if (listeners.size() == 0) {
                    mListeners.remove(key);
                }
            }
        }

        /**
         * Writes all items in one editor and applies them together, with each string parsed
         * according to its field's type. A NumberFormatException from a bad int, long or float is
         * thrown before editor.apply(), so no item is saved, although the in-memory values of
         * earlier entries have already been replaced. Booleans never fail: any text other than
         * "true", in any letter case, is stored as false. mSettings receives the raw string, so
         * "TRUE" is cached as "TRUE" while the preference holds true. The timestamp is not touched
         * here.
         */
        private void apply(Map<String, Pair<SettingField, String>> items) {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<String, Pair<SettingField, String>> item : items.entrySet()) {
                String val = item.getValue().second;
                Class<?> type = item.getValue().first.getValueType();
                if (type == boolean.class) {
                    editor.putBoolean(item.getKey(), Boolean.parseBoolean(val));
                } else if (type == int.class) {
                    editor.putInt(item.getKey(), Integer.parseInt(val));
                } else if (type == long.class) {
                    editor.putLong(item.getKey(), Long.parseLong(val));
                } else if (type == String.class) {
                    editor.putString(item.getKey(), val);
                } else if (type == float.class) {
                    editor.putFloat(item.getKey(), Float.parseFloat(val));
                } else {
                    throw new InvalidParameterException("Unknown type = " + type.toString());
                }
                mSettings.put(item.getKey(), new Pair<SettingField, String>(item.getValue().first, val));
            }
            editor.apply();
        }

        /**
         * Brings mSettings in line with what is stored, collects the fields with no stored value,
         * and saves their defaults through apply().
         */
        private void reload() {
            Map<String, ?> vs = mPrefs.getAll();

            Map<String, Pair<SettingField, String>> resetItems = new HashMap<String, Pair<SettingField, String>>();
            // Only existing keys are replaced during this loop, which does not change the map's
            // structure, so the iteration is not disturbed.
            for (String key : mSettings.keySet()) {
                SettingField setting = mSettings.get(key).first;
                if (vs.containsKey(key)) {
                    Class<?> valueType = setting.getValueType();
                    // Normalises the stored value to text; for example a stored float 2 becomes
                    // "2.0".
                    String val = transformValueToString(valueType, vs.get(key));
                    mSettings.put(key, new Pair<SettingField, String>(setting, val));
                } else {
                    resetItems.put(key, new Pair<>(setting, setting.getDefaultValue()));
                }
            }

            if (resetItems.size() > 0) {
                apply(resetItems);
            }

            // The timestamp is stored as a long, so toString() yields its digits. When the key is
            // missing or empty, the current time is used instead and nothing is saved.
            if (vs.containsKey(mKeyLastSettingsModified)) {
                String lastModified = vs.get(mKeyLastSettingsModified).toString();
                if (TextUtils.isEmpty(lastModified)) {
                    mLastSettingsModified = new Date().getTime();
                } else {
                    mLastSettingsModified = Long.parseLong(lastModified);
                }
            } else {
                mLastSettingsModified = new Date().getTime();
            }
        }

        /**
         * Reset all values to their default value.
         */
        public void resetDefaultValues() {
            // After clear() nothing is stored, so reload() writes every default again and sets the
            // timestamp to the current time.
            mPrefs.edit().clear().apply();
            reload();
        }

        /**
         * Load values from a file.
         */
        public boolean importFromFile(File file) {
            // Returns true once the file has been read and parsed, even when no key matched. A
            // type mismatch leaves every setting unchanged; any other runtime exception thrown
            // inside propagates to the caller.
            RandomAccessFile rf = null;
            boolean successful = false;
            try {
                rf = new RandomAccessFile(file, "r");
                // Reads the whole file in one go; the length is cast to int and the bytes are
                // decoded with the platform's default charset.
                byte[] source = new byte[(int) rf.length()];
                rf.readFully(source);
                String buffer = new String(source);
                JSONObject jsonTree = new JSONObject(buffer);
                Map<String, Object> result = JsonHelper.toMap(jsonTree);
                Map<String, Pair<SettingField, String>> importItems = new HashMap<String, Pair<SettingField, String>>();
                // Keys in the file that are not fields, and fields without isNeedSync(), are
                // ignored.
                for (String key : mSettings.keySet()) {
                    if (result.containsKey(key)) {
                        SettingField sf = mSettings.get(key).first;
                        if (sf.isNeedSync()) {
                            // Each value is taken as text, so a JSON number 5 becomes "5" and true
                            // becomes "true".
                            String value = result.get(key).toString();
                            // Parsing here rejects a value that does not match the field's type
                            // before anything is written.
                            transformValueToString(sf.getValueType(), value);
                            importItems.put(key, new Pair<SettingField, String>(sf, value));
                        }
                    }
                }
                if (importItems.size() > 0) {
                    // Values were checked against their field types above, so a type mismatch in
                    // the file fails the import before apply() is reached.
                    apply(importItems);
                }
                successful = true;
            } catch (FileNotFoundException err) {
                Logger.e(LOG_TAG, "importFromFile:Destination file is not found : " + err.getMessage(), err);
            } catch (IOException err) {
                Logger.e(LOG_TAG, "importFromFile: IO exception: " + err.getMessage(), err);
            } catch (JSONException err) {
                Logger.e(LOG_TAG, "importFromFile:Create json object from string failed: " + err.getMessage(), err);
            } catch (NumberFormatException err) {
                Logger.e(LOG_TAG, "importFromFile:Value does not match setting type: " + err.getMessage(), err);
            } finally {
                if (rf != null) {
                    try {
                        rf.close();
                    } catch (IOException closeError) {
                        Logger.w(LOG_TAG, "importFromFile:Close file failed : " + closeError.getMessage(), closeError);
                    }
                }
            }
            return successful;
        }

        /**
         * Save current value into a file.
         */
        public boolean exportToFile(File file) {
            // Writes the synced fields as one JSON object of string values to the file, replacing
            // its contents. Returns false if the object cannot be built, in which case the file is
            // not opened, or if writing fails.
            boolean successful = false;
            Map<String, String> exportItems = new HashMap<String, String>();
            for (String key : mSettings.keySet()) {
                SettingField sf = mSettings.get(key).first;
                if (sf.isNeedSync()) {
                    exportItems.put(key, mSettings.get(key).second);
                }
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject) JsonHelper.toJSON(exportItems);
            } catch (JSONException err) {
                Logger.e(LOG_TAG, "exportToFile:Create json object from map failed:" + err.getMessage(), err);
            }

            if (jsonObject != null) {
                String content = jsonObject.toString();

                FileOutputStream fw = null;
                try {
                    fw = new FileOutputStream(file);
                    fw.write(content.getBytes("UTF-8"));
                    successful = true;
                } catch (FileNotFoundException err) {
                    Logger.e(LOG_TAG, "exportToFile:Destination file is not found:" + err.getMessage(), err);
                } catch (IOException err) {
                    Logger.e(LOG_TAG, "exportToFile:Write file failed : " + err.getMessage(), err);
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException closeError) {
                            Logger.w(LOG_TAG, "exportToFile:Close file failed : " + closeError.getMessage(), closeError);
                        }
                    }
                }
            }
            return successful;
        }

        /**
         * Set value to the setting field.
         */
        public void setValue(SettingField field, String value) {
            // The preference is written first and the cache updated only afterwards, so a value
            // that fails to parse throws and leaves both unchanged. The raw string is cached as
            // given, without normalisation.
            String key = mAppContext.getString(field.getId());
            if (mSettings.containsKey(key)) {
                setValue(field.getValueType(), key, value);
                mSettings.put(key, new Pair<SettingField, String>(field, value));
            } else {
                throw new InvalidParameterException(field.name() + "is not in settings list.");
            }
        }

        /**
         * Get value of the setting field.
         */
        public String getValue(SettingField field) {
            // Returns the cached string without reading preferences; it is kept current by
            // reload() and the preference change listener.
            String key = mAppContext.getString(field.getId());
            if (mSettings.containsKey(key)) {
                return mSettings.get(key).second;
            } else {
                throw new InvalidParameterException(field.name() + "is not in settings list.");
            }
        }

        /**
         * Writes one typed value together with the current time under the timestamp key, in a
         * single apply(). Parsing happens before any write, so a NumberFormatException leaves both
         * the preference and mLastSettingsModified unchanged.
         */
        private void setValue(Class<?> valueType, String key, String newValue) {
            SharedPreferences.Editor editor = mPrefs.edit();
            if (valueType == boolean.class) {
                editor.putBoolean(key, Boolean.parseBoolean(newValue));
            } else if (valueType == int.class) {
                editor.putInt(key, Integer.parseInt(newValue));
            } else if (valueType == long.class) {
                editor.putLong(key, Long.parseLong(newValue));
            } else if (valueType == String.class) {
                editor.putString(key, newValue);
            } else if (valueType == float.class) {
                editor.putFloat(key, Float.parseFloat(newValue));
            } else {
                throw new InvalidParameterException("Unknown type = " + valueType.toString());
            }
            mLastSettingsModified = (new Date()).getTime();
            editor.putLong(mKeyLastSettingsModified, mLastSettingsModified);
            editor.apply();
        }

        /**
         * Reads a stored value and returns it as text, or saves the default and returns it when
         * the key is absent. For example, an int field with default "3" and a stored 7 returns
         * "7", while with nothing stored it writes 3 and returns "3". The default is parsed even
         * when a value is stored, so it must be valid for the type.
         */
        private String getValue(Class<?> valueType, String key, String defaultValue) {
            if (TextUtils.isEmpty(defaultValue)) {
                throw new InvalidParameterException("Default value should be a string.");
            }
            if (mPrefs.contains(key)) {
                if (valueType == boolean.class) {
                    boolean defVal = Boolean.parseBoolean(defaultValue);
                    boolean val = mPrefs.getBoolean(key, defVal);
                    defaultValue = Boolean.toString(val);
                } else if (valueType == int.class) {
                    int defVal = Integer.parseInt(defaultValue);
                    int val = mPrefs.getInt(key, defVal);
                    defaultValue = Integer.toString(val);
                } else if (valueType == long.class) {
                    long defVal = Long.parseLong(defaultValue);
                    long val = mPrefs.getLong(key, defVal);
                    defaultValue = Long.toString(val);
                } else if (valueType == String.class) {
                    defaultValue = mPrefs.getString(key, defaultValue);
                } else if (valueType == float.class) {
                    float defVal = Float.parseFloat(defaultValue);
                    float val = mPrefs.getFloat(key, defVal);
                    defaultValue = Float.toString(val);
                } else {
                    throw new InvalidParameterException("Unknown type = " + valueType.toString());
                }
            } else {
                setValue(valueType, key, defaultValue);
            }
            return defaultValue;
        }

        /**
         * Checks a value against a type and returns it in canonical form: "007" as a long becomes
         * "7", "1" as a float becomes "1.0", and "yes" as a boolean becomes "false". Malformed
         * numbers throw NumberFormatException, which the import relies on to reject a value.
         */
        private String transformValueToString(Class<?> valueType, Object oriVal) {
            String newVal;
            if (valueType == boolean.class) {
                boolean v = Boolean.parseBoolean(oriVal.toString());
                newVal = Boolean.toString(v);
            } else if (valueType == int.class) {
                int v = Integer.parseInt(oriVal.toString());
                newVal = Integer.toString(v);
            } else if (valueType == long.class) {
                long v = Long.parseLong(oriVal.toString());
                newVal = Long.toString(v);
            } else if (valueType == String.class) {
                newVal = oriVal.toString();
            } else if (valueType == float.class) {
                float v = Float.parseFloat(oriVal.toString());
                newVal = Float.toString(v);
            } else {
                throw new InvalidParameterException("Unknown type = " + valueType.toString());
            }
            return newVal;
        }

        /**
         * "n/a" marks that no version has been recorded. When the recorded version differs from
         * the running one, an update event is sent with the previous version before the new one is
         * stored, so the event fires once per change of version.
         */
        public void versionChecker() {
            String lastversion = getValue(SettingField.LAST_VERSION);
            if (lastversion.equals("n/a")) {
                // first launch new edition application
                setValue(SettingField.LAST_VERSION, SelbeRioWrapper.getInstance().getVersion());
            } else if (!lastversion.equals(SelbeRioWrapper.getInstance().getVersion())) {
                // after upgrade, first launch up to new edition application
                Instrumentation.getInstance().sendUpdateApkEvent(lastversion);
                setValue(SettingField.LAST_VERSION, SelbeRioWrapper.getInstance().getVersion());
            }
        }
    }

    /**
     * Value changed listener interface. A listener is called when the value changed.
     */
    public static interface ValueChangedListener {
        /**
         * Both values are strings in the form that was stored or set; valueType tells the receiver
         * how to parse them.
         */
        public void onValueChanged(Class<?> valueType, String oldValue, String newValue);
    }
}
