/*
 * Has MSAManager fetch a terms notice from a local stub server and show it as a dialog over a
 * started activity. The test subscribes itself to the default EventBus for MSAMessage events on
 * the main thread, and each one received tells it a check has finished; setUp and tearDown pair
 * the registration with the server's start and stop. After the first dialog is dismissed with the
 * negative button, a second check still delivers a notice but no further dialog is shown.
 */
package com.selberio.msa;

import static com.selberio.module.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class MSANoticeTest {
    private NoticeServer mServer;
    private final List<MSAMessage> mDelivered = new ArrayList<MSAMessage>();

    @Before
    public void setUp() throws Exception {
        mServer = NoticeServer.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        mServer.stop();
    }

    /** Tells the test when a notice reached the main thread. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotice(MSAMessage message) {
        mDelivered.add(message);
    }

    @Test
    public void noticeIsShownUntilDismissed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSAManager.getInstance().checkMSAUpdate(activity);
        // The event is posted to the main thread, so it is waitFor's idling of the main looper
        // that delivers it.
        waitFor(() -> mDelivered.size() == 1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("服务条款已更新，请查看新的条款。", shadowOf(dialog).getMessage().toString());
        assertEquals("查看", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button dismisses the dialog; idling the looper lets that run before the
        // second check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        MSAManager.getInstance().checkMSAUpdate(activity);
        waitFor(() -> mDelivered.size() == 2);
        // Still one shown dialog in all: the notice dismissed with the negative button is not
        // shown again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
