/*
 * Keeps one registered instance per SingletonInterface class in a map held by a lazily created,
 * process-wide manager. Modules register an instance once and then look it up by class.
 * releaseInstance calls releaseSingleton on every registered instance and drops the manager, so
 * the next getInstance starts with an empty map and each module must be initialized again.
 */
package com.selberio.module;

import com.selberio.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SingletonManager {
    private static final String LOG_TAG = SingletonManager.class.getSimpleName();
    private static SingletonManager sInstance = null;

    public interface SingletonInterface {
        void releaseSingleton();
    }

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * creating a manager.
     */
    public static SingletonManager getInstance() {
        if (sInstance == null) {
            synchronized (SingletonManager.class) {
                if (sInstance == null) {
                    sInstance = new SingletonManager();
                    Logger.i(LOG_TAG, "New SingletonManager instance: " + sInstance.toString());
                }
            }
        }
        return sInstance;
    }

    /**
     * Releases every registered singleton before clearing sInstance, so later lookups find nothing
     * until the modules register again.
     */
    public static void releaseInstance() {
        if (sInstance != null) {
            String tmpString = sInstance.toString();
            sInstance.releaseAllSingletons();
            sInstance = null;
            Logger.i(LOG_TAG, "Release SingletonManager : " + tmpString);
        }
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    private final Map<Class<? extends SingletonInterface>, SingletonInterface> mInstanceMap =
            new HashMap<>();

    private SingletonManager() {
    }

    /**
     * Returns null, and logs an error, when the class has not been registered; the initialize and
     * getInstance wrappers rely on that null.
     */
    public synchronized <E extends SingletonInterface>
    SingletonInterface getSingletonInstance(Class<E> instanceClass) {
        SingletonInterface result = null;
        if (mInstanceMap.containsKey(instanceClass)) {
            result = mInstanceMap.get(instanceClass);
        } else {
            Logger.e(LOG_TAG, "Not found instance for " + instanceClass.getSimpleName());
        }
        return result;
    }

    /**
     * Map.put replaces any instance already registered for the class without releasing it.
     */
    public synchronized <E extends SingletonInterface> void
    registerSingletonInstance(Class<E> instanceClass, SingletonInterface instance) {
        Logger.i(LOG_TAG, "Register instance: " + instance.toString());
        mInstanceMap.put(instanceClass, instance);
    }

    /**
     * HashMap iteration order is unspecified, so singletons are released in no set order and none
     * may depend on another being released first.
     */
    private synchronized <E extends SingletonInterface> void releaseAllSingletons() {
        for (Class<? extends SingletonInterface> instanceClass : mInstanceMap.keySet()) {
            E instance = (E)mInstanceMap.get(instanceClass);
            Logger.i(LOG_TAG, "Release instance: " + instance.toString());
            instance.releaseSingleton();
            Logger.i(LOG_TAG, instance.toString() + " released.");
        }
    }
}
