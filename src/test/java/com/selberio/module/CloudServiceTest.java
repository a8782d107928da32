/*
 * Sends cloud candidate requests through CloudService to a local stub server and checks the order
 * of status and result events its observer gets. setUp marks a connected Wi-Fi network as active,
 * initialises settings, connectivity observation and the service, then starts the stub; tearDown
 * releases the singletons and stops the server. Every callback is recorded as a string in mEvents,
 * so each test compares a whole sequence at once.
 */
package com.selberio.module;

import static com.selberio.module.ServicesTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selberio.module.cloud.CloudService;
import com.selberio.module.cloud.CloudService.CloudRequestParameter;
import com.selberio.module.cloud.CloudService.CloudResult;
import com.selberio.module.cloud.CloudService.CloudStatus;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private CloudServer mServer;
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * Statuses are recorded by name, and results as request id, word and pinyin joined by colons.
     */
    private final CloudService.CloudStatusObserver mObserver = new CloudService.CloudStatusObserver() {
        @Override
        public void onStatusChanged(CloudStatus status) {
            mEvents.add(status.name());
        }

        @Override
        public void onResult(CloudResult result) {
            mEvents.add(result.getRequestId() + ":" + result.getWordSC() + ":" + result.getPinyin());
        }
    };

    @Before
    public void setUp() throws Exception {
        ServicesTestSupport.freshSingletons();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        SettingMgr.initialize(context);
        ConnectivityObserver.initialize(context);
        CloudService.initialize(context);
        mServer = CloudServer.start();
    }

    @After
    public void tearDown() {
        SingletonManager.releaseInstance();
        mServer.stop();
    }

    private CloudRequestParameter ask(String pinyin) {
        CloudRequestParameter request = new CloudRequestParameter("com_example_app", pinyin,
                "中华人", "", null);
        // invokeCloudTask returns before any reply, so the tests wait on the main looper for the
        // observer's events.
        CloudService.getInstance().invokeCloudTask(request, mObserver);
        return request;
    }

    @Test
    public void knownPinyinGivesLoadingResultFinished() throws Exception {
        CloudRequestParameter request = ask("zhonghuarenmingongheguo");
        // Three events: loading, then the result carrying this request's id, then finished.
        waitFor(() -> mEvents.size() == 3);
        assertEquals(Arrays.asList("CC_LOADING",
                request.getRequestId() + ":中华人民共和国:zhonghuarenmingongheguo", "CC_FINISHED"),
                mEvents);
    }

    @Test
    public void unknownPinyinOrSettingOffHides() throws Exception {
        ask("zhangsanlisiwangwu");
        waitFor(() -> mEvents.size() == 2);
        // A pinyin the server does not know ends in a hide status with no result.
        assertEquals(Arrays.asList("CC_LOADING", "CC_HIDE"), mEvents);

        mEvents.clear();
        // With the cloud candidate setting at "0" the request only hides, and the event is already
        // recorded without any waiting.
        SettingMgr.getInstance().setValue(SettingField.CLOUD_CANDIDATE, "0");
        ask("zhonghuarenmingongheguo");
        assertEquals(Arrays.asList("CC_HIDE"), mEvents);
    }

    @Test
    public void replyToACancelledRequestIsDropped() throws Exception {
        ask("zhonghuarenmingongheguo");
        CloudService.getInstance().cancelCloudTask();
        // No condition ends this wait early: the main looper runs for a full second, and any reply
        // delivered after the cancel would add an event.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList("CC_LOADING"), mEvents);
    }
}
