package com.selberio.module;

import com.selberio.util.JsonHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BehaviourStatistics is used to calculate the number of several behaviours,
 * Such as how many the user stay in the input method, how many characters the
 * user input ...
 */
public class BehaviourStatistics implements SingletonManager.SingletonInterface {

    // How many seconds the user stay in the input method today.
    private AtomicLong mDailyUserDuringTimeCounter = new AtomicLong(0);

    // How many times the input method started today.
    private AtomicInteger mDailyInputViewDisplayCounter = new AtomicInteger(0);

    // The count of user typing today.
    private AtomicInteger mDailyUserTypingCounter = new AtomicInteger(0);

    // Indicate how many characters the user input today.
    private AtomicInteger mDailyUserInputCharacterCounter = new AtomicInteger(
            0);

    /**
     * Start of the current display in milliseconds; 0 means no display is being timed.
     */
    private long mStartAt;

    // Creates and registers the instance on first use, so it never returns null.
    public static BehaviourStatistics getInstance() {
        BehaviourStatistics ret = (BehaviourStatistics) SingletonManager
                .getInstance().getSingletonInstance(
                        BehaviourStatistics.class);
        if (ret == null) {
            ret = new BehaviourStatistics();
            SingletonManager.getInstance().registerSingletonInstance(
                    BehaviourStatistics.class, ret);
        }
        return ret;
    }
    
    private BehaviourStatistics() {
        // Empty.
    }

    @Override
    public void releaseSingleton() {
        // Empty.
    }

    public void resetCounters() {
        mDailyUserDuringTimeCounter.set(0);
        mDailyInputViewDisplayCounter.set(0);
        mDailyUserTypingCounter.set(0);
        mDailyUserInputCharacterCounter.set(0);
    }

    /**
     * Collect how many times (of times) the user open the input method today,
     * and start to count how many seconds The user stayed in the input method
     * today.
     */
    public void onStartInputView() {
        mDailyInputViewDisplayCounter.incrementAndGet();
        // A second start before a finish replaces the start time, so the earlier span is lost.
        mStartAt = System.currentTimeMillis();
    }

    /**
     * Calculate and aggregate the time period(it will be seconds) between
     * showing and hiding the input window.
     */
    public void onFinishInputView() {
        // A finish with no start before it is ignored, so a single display is never counted twice.
        if (mStartAt > 0) {
            // Whole seconds, rounded down: a display of 2500 ms adds 2.
            long during = (System.currentTimeMillis() - mStartAt) / 1000;
            mDailyUserDuringTimeCounter.addAndGet(during);
            // Reset so a second finish without a new start adds nothing.
            mStartAt = 0;
        }
    }

    /**
     * Indicate that user is typing.
     */
    public void onTyping() {
        mDailyUserTypingCounter.getAndIncrement();
    }

    /**
     * Collect how may characters were input by the user today, such as english
     * letter, Chinese character ...
     */
    public void onCommitText(int length) {
        // Length is added unchecked, so a negative length lowers the count.
        mDailyUserInputCharacterCounter.getAndAdd(length);
    }

    /**
     * With reset true, the value is read and cleared in one atomic step, so increments from other
     * threads are not lost between them.
     */
    public long getDailyUserDuringTimeCounter(boolean reset) {
        return reset ? mDailyUserDuringTimeCounter.getAndSet(0)
                : mDailyUserDuringTimeCounter.get();
    }

    public int getDailyInputViewDisplayCounter(boolean reset) {
        return reset ? mDailyInputViewDisplayCounter.getAndSet(0)
                : mDailyInputViewDisplayCounter.get();
    }

    public int getDailyUserTypingCounter(boolean reset) {
        return reset ? mDailyUserTypingCounter.getAndSet(0)
                : mDailyUserTypingCounter.get();
    }

    public int getDailyUserInputCharacterCounter(boolean reset) {
        return reset ? mDailyUserInputCharacterCounter.getAndSet(0)
                : mDailyUserInputCharacterCounter.get();
    }

    /**
     * Return a JSON summary of the user's input behaviours and reset the
     * counters; an empty string if the JSON could not be built.
     */
    public String getReport() {
        // Each counter is read with reset, so every call starts a new reporting period even if the
        // JSON build fails and the counts are dropped.
        Map<String, Long> data = new HashMap<String, Long>();
        data.put("launchtime", 
                (long) getDailyInputViewDisplayCounter(true));
        data.put("typingcount", 
                (long) getDailyUserTypingCounter(true));
        data.put("totalinputcount", 
                (long) getDailyUserInputCharacterCounter(true));
        data.put("duringtime", 
                (long) getDailyUserDuringTimeCounter(true));

        // Stays empty when the conversion throws.
        String dataJson = "";
        try {
            JSONObject jo = (JSONObject) JsonHelper.toJSON(data);
            dataJson = jo.toString();
        } catch (JSONException e) {
            // Ignore
        }
        return dataJson;
    }
}
