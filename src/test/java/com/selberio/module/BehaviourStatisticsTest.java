/*
 * Feeds one input session through the statistics singleton and reads its JSON report twice: the
 * first report carries the counts, and reading it starts a new period, so the second one reports
 * zeros.
 */
package com.selberio.module;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BehaviourStatisticsTest
{
	@Test
	public void dailyReportCountsAndStartsANewPeriod() throws Exception
	{
		BehaviourStatistics statistics = BehaviourStatistics.getInstance();
		statistics.resetCounters();
		statistics.onStartInputView();
		statistics.onTyping();
		statistics.onTyping();
		// totalinputcount adds the committed length, 3 here, while typingcount counts the two
		// typing calls.
		statistics.onCommitText(3);
		statistics.onFinishInputView();

		JSONObject report = new JSONObject(statistics.getReport());
		assertEquals(1, report.getLong("launchtime"));
		assertEquals(2, report.getLong("typingcount"));
		assertEquals(3, report.getLong("totalinputcount"));
		assertEquals(0, report.getLong("duringtime"));

		report = new JSONObject(statistics.getReport());
		assertEquals(0, report.getLong("launchtime"));
		assertEquals(0, report.getLong("typingcount"));
	}
}
