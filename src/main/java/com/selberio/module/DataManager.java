/*
 * Maps data-set names to reload listeners and invokes the matching listener when a RELOAD_DATA
 * broadcast names it. initialize creates the singleton, which registers the receiver on the
 * application context. Listeners then register under a name, and the receiver reaches them through
 * getInstance and callListener. getInstance throws until initialize has run.
 */
package com.selberio.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.selberio.util.IntentActions;

import java.util.HashMap;
import java.util.Map;

public final class DataManager {

    public static final String URL_NAME = "EmailUrlUserLexicon";
    public static final String UDP_NAME = "UserDefinedPhrase";
    public static final String UDX_NAME = "UserPhrase";
    public static final String CONTACT_NAME = "UserContact";
    public static final String HAP_NAME = "HotAndPopular";

    public interface IDataChangedListener {
        void reload();
    }

    // Handle Intent "com.selberio.engines.RELOAD_DATA"
    private static class ReloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    IntentActions.RELOAD_DATA.ACTION)) {
                // A broadcast without the name extra is ignored, and a name with no listener is
                // ignored in callListener.
                if (intent.hasExtra(IntentActions.RELOAD_DATA.NAME)) {
                    String name = intent.getStringExtra(IntentActions.RELOAD_DATA.NAME);
                    DataManager.getInstance().callListener(name);
                }
            }
        }
    }

    /**
     * Singleton holding the reload receiver and the data listeners.
     */
    public static class DataManagerImpl implements SingletonManager.SingletonInterface {

        // From instance to release.
        private ReloadReceiver mReceiver;

        private Context mAppContext;

        /**
         * Holds at most one listener per name.
         */
        private Map<String, IDataChangedListener> mListeners;

        private DataManagerImpl(Context context) {
            mAppContext = context.getApplicationContext();
            mReceiver = new ReloadReceiver();
            mListeners = new HashMap<String, IDataChangedListener>();
            IntentFilter filter = new IntentFilter();
            filter.addAction(IntentActions.RELOAD_DATA.ACTION);
            mAppContext.registerReceiver(mReceiver, filter);
        }

        @Override
        public void releaseSingleton() {
            // This pairs with the registerReceiver call in the constructor; the listener map is
            // kept.
            mAppContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            mAppContext = null;
        }

        /**
         * Register listener.
         */
        public void registerReloadListener(String name,
                IDataChangedListener listener) {
            // The first registration wins: a later listener under an existing name is ignored
            // until that name is unregistered.
            if (!mListeners.containsKey(name)) {
                mListeners.put(name, listener);
            }
        }

        /**
         * Unregister listener.
         */
        public void unregisterReloadListener(String name,
                IDataChangedListener listener) {
            // Removes whatever listener is stored under this name.
            if (mListeners.containsKey(name)) {
                mListeners.remove(name);
            }
        }

        void callListener(String name) {
            // Null or empty names and names with no listener do nothing. reload runs synchronously
            // on the thread that delivers the broadcast.
            if (!TextUtils.isEmpty(name)) {
                if (mListeners.containsKey(name)) {
                    IDataChangedListener listener = mListeners.get(name);
                    listener.reload();
                }
            }
        }
    }

    /**
     * This is idempotent: later calls keep the first instance and ignore their context.
     */
    public static void initialize(Context context) {
        DataManagerImpl impl = (DataManagerImpl) SingletonManager
                .getInstance().getSingletonInstance(
                        DataManagerImpl.class);
        if (impl == null) {
            impl = new DataManagerImpl(context);
            SingletonManager.getInstance().registerSingletonInstance(
                    DataManagerImpl.class, impl);
        }
    }

    /**
     * Throws IllegalStateException instead of creating the instance, since creation needs a
     * context.
     */
    public static DataManagerImpl getInstance() {
        DataManagerImpl impl = (DataManagerImpl) SingletonManager
                .getInstance().getSingletonInstance(
                        DataManagerImpl.class);
        if (impl == null) {
            throw new IllegalStateException(
                    "Cannot access DataManagerHolder before init");
        }
        return impl;
    }
}
