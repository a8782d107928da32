/*
 * Keeps one shared array of KEY_CENTER_NUMBER key center points, filled from a KeyboardManager and
 * refilled lazily. invalidateKeyCenter marks it stale, and the next get(int) or addAllCenters asks
 * the keyboard manager to write fresh points into the same array. updateKeyboardManager must be
 * called before the first refill, since the refill dereferences mKeyboardManager.
 */
package com.selberio.track;

import android.graphics.Point;

import com.selberio.ime.KeyboardManager;
import com.selberio.module.SingletonManager;

public class KeyCenterManager implements SingletonManager.SingletonInterface
{
    public static final int KEY_CENTER_NUMBER = 26;
    private Point mkeyCenters[];
    /**
     * True means the array may not match the current keyboard; it starts true so the first
     * get(int) fills it.
     */
    private boolean mKeyCenterInvalid;
    private KeyboardManager mKeyboardManager;

    /**
     * Returns the instance registered with SingletonManager, creating and registering one on the
     * first call.
     */
    public static KeyCenterManager getInstance()
    {
        KeyCenterManager keyCenterManager = (KeyCenterManager) SingletonManager.getInstance()
            .getSingletonInstance(KeyCenterManager.class);

        if (keyCenterManager == null)
        {
            keyCenterManager = new KeyCenterManager();
            SingletonManager.getInstance()
                .registerSingletonInstance(KeyCenterManager.class, keyCenterManager);
        }
        return keyCenterManager;
    }

    private KeyCenterManager()
    {
        mkeyCenters = new Point[KEY_CENTER_NUMBER];

        mKeyCenterInvalid = true;
        return;
    }

    @Override
    public void releaseSingleton()
    {
        mkeyCenters = null;

        return;
    }

    public void invalidateKeyCenter()
    {
         mKeyCenterInvalid = true;
        return;
    }

    public void updateKeyboardManager(KeyboardManager iKeyboardManager)
    {
        mKeyboardManager = iKeyboardManager;
        return;
    }

    public void addAllCenters()
    {
        if(mKeyCenterInvalid){
            // The keyboard manager writes into the existing array, so the array object itself is
            // kept.
            mKeyboardManager.getAllKeyCenters(mkeyCenters);
            mKeyCenterInvalid = false;
        }
        return;
    }
    
    public Point get(int index)
    {
        if(mKeyCenterInvalid){
            addAllCenters();
            mKeyCenterInvalid = false;
        }
        if (0 <= index && index < KEY_CENTER_NUMBER)
        {
            return mkeyCenters[index];
        }
        else
        {
            return null;
        }
    }

    /**
     * Does not check the stale flag or refill, and ignores firstLetter and rcMode, so it returns
     * whatever the last fill left (null slots before any fill).
     */
    public Point get(int index, String firstLetter, TrackDecoder.RecognitionMode rcMode)
    {
        if (0 <= index && index < KEY_CENTER_NUMBER)
        {
            return mkeyCenters[index];
        }
        else
        {
            return null;
        }
    }
}
