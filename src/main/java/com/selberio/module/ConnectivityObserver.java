/*
 * Tracks whether a network connection usable for transfers exists, in static flags read by
 * isConnectionOkay() and isWifiReady(). initialize creates a singleton that registers a receiver
 * for connectivity changes and computes the first answer. Each broadcast then recomputes the
 * answer through the private isConnectionOkay check. That check needs a connected network,
 * background data allowed and, when Wi-Fi only is set, a Wi-Fi network. getInstance throws until
 * initialize has run, and releaseSingleton unregisters the receiver and resets all three flags to
 * false.
 */
package com.selberio.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.selberio.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Check network connection available or not.
 */
public final class ConnectivityObserver {

    private static final String LOG_TAG = ConnectivityObserver.class
            .getSimpleName();
    /**
     * This flag is read only inside the private check, so a change through setOnlySendViaWifi
     * takes effect at the next broadcast or initialization, not at once.
     */
    private static boolean onlySendViaWifi = false;
    private static boolean connectionOkay = false;
    private static boolean isWifiReady = false;

    /**
     * Singleton holding the registered connectivity receiver.
     */
    public static class ConnectivityObserverImpl implements SingletonManager.SingletonInterface {

        // From instance to release.
        private ConnectivityReceiver mConnectivityReceiver;

        // From static method "initialize".
        private Context mAppContext;

        /**
         * Registers on the application context, the same context releaseSingleton later
         * unregisters from, so the receiver does not depend on the lifetime of the context passed
         * in.
         */
        ConnectivityObserverImpl(Context context) {
            mAppContext = context.getApplicationContext();
            mConnectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mAppContext.registerReceiver(mConnectivityReceiver, filter);

            // Passing null makes the check query the active network, which gives a value before
            // the first broadcast arrives.
            connectionOkay = isConnectionOkay(mAppContext, null);
        }

        @Override
        public void releaseSingleton() {
            // Also resets the shared flags, so isConnectionOkay() reads false until a new instance
            // computes it again.
            mAppContext.unregisterReceiver(mConnectivityReceiver);
            mConnectivityReceiver = null;
            mAppContext = null;
            onlySendViaWifi = false;
            connectionOkay = false;
            isWifiReady = false;
        }
    }

    /**
     * This is idempotent: a later call finds the registered instance and keeps it, and the context
     * passed then is not used.
     */
    public static void initialize(Context context) {
        ConnectivityObserverImpl impl = (ConnectivityObserverImpl) SingletonManager
                .getInstance().getSingletonInstance(
                        ConnectivityObserverImpl.class);
        if (impl == null) {
            impl = new ConnectivityObserverImpl(context);
            SingletonManager.getInstance().registerSingletonInstance(
                    ConnectivityObserverImpl.class, impl);
        }
    }

    /**
     * Throws IllegalStateException instead of creating the instance, since creation needs a
     * context.
     */
    public static ConnectivityObserverImpl getInstance() {
        ConnectivityObserverImpl impl = (ConnectivityObserverImpl) SingletonManager
                .getInstance().getSingletonInstance(
                        ConnectivityObserverImpl.class);
        if (impl == null) {
            throw new IllegalStateException(
                    "Cannot access ConnectivityObserver before init");
        }
        return impl;
    }

    private static class ConnectivityReceiver extends BroadcastReceiver {

        private boolean isWifiReady;

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the broadcast carries no network info, the null makes the check fall back to the
            // active network.
            NetworkInfo netInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            connectionOkay = isConnectionOkay(context, netInfo);
            if (connectionOkay) {
                Logger.i(LOG_TAG, "A available connection is ready");
            } else {
                Logger.i(LOG_TAG, "Connection is not available.");
            }
        }
    }

    /**
     * Check the network type is WIFI or not.
     */
    private static boolean isWifiAvailable(NetworkInfo netInfo) {
        // A null network gives false, as does a connected mobile network; only a TYPE_WIFI network
        // gives true.
        boolean result = true;
        if (netInfo != null) {
            if (netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private static boolean allowBackgroundData(ConnectivityManager connManager) {

        boolean result = true;
        // From Ice Cream Sandwich on, this block is skipped and true is returned. Below it,
        // reflection reads the older setting, and a missing method, a failed call or a non-Boolean
        // reply all leave the result true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Use the older getBackgroundDataSetting method
            Method funcGetBackgroundDataSetting = null;
            try {
                funcGetBackgroundDataSetting = ConnectivityManager.class
                        .getMethod("getBackgroundDataSetting");
            } catch (NoSuchMethodException e) {
                // Continue
            }

            if (null != funcGetBackgroundDataSetting) {
                Object response = null;
                try {
                    response = funcGetBackgroundDataSetting
                            .invoke(connManager);
                } catch (IllegalAccessException e) {
                    // Continue
                } catch (IllegalArgumentException e) {
                    // Continue
                } catch (InvocationTargetException e) {
                    // Continue
                }

                if (response != null
                        && response instanceof Boolean) {
                    Boolean backgroungDataSetting = (Boolean) response;
                    result = backgroungDataSetting;
                }
            }
        }

        return result;
    }

    /**
     * Determines if a connection suitable for file upload/download is available taking
     * the Wi-Fi only setting into account.
     * 
     * @param netInfo
     *            The currently active network information or null to retrieve
     *            the active network information from the connectivity manager
     *            managed by the passed in context.
     * @return true if a connection is available, false otherwise.
     */
    private static boolean isConnectionOkay(Context context,
            NetworkInfo netInfo) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when called from the constructor or for a broadcast without network info.
        if (netInfo == null) {
            netInfo = connManager.getActiveNetworkInfo();
        }

        boolean result = false;
        // The loop runs once, and each break leaves result false. For example, with Wi-Fi only set
        // and a connected mobile network, isWifiReady becomes false and the third break returns
        // false.
        do {
            if (netInfo == null || !netInfo.isConnected()) {
                break;
            }
            if (!allowBackgroundData(connManager)) {
                break;
            }
            // isWifiReady changes only after the first two checks pass, so after a disconnect it
            // keeps its last value.
            isWifiReady = isWifiAvailable(netInfo);
            if (onlySendViaWifi && !isWifiReady) {
                break;
            }
            Logger.i(LOG_TAG, "A available connection is ready");
            result = true;
        } while (false);

        return result;
    }

    public static boolean isConnectionOkay() {
        return connectionOkay;
    }

    /**
     * Sets whether to only send files via Wi-Fi.
     * 
     * @param onlySendViaWifi
     *            if true, files are only uploaded via Wi-Fi. If false, uploads
     *            may use mobile data or Wi-Fi.
     */
    public static void setOnlySendViaWifi(boolean onlySendViaWifi) {
        ConnectivityObserver.onlySendViaWifi = onlySendViaWifi;
    }

    public static boolean isWifiReady() {
        return isWifiReady;
    }
}
