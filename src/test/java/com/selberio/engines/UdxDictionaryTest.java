/*
 * Round-trips roamed phrases through UdxDictionary: one instance builds and saves them, and a
 * second instance dumps them.
 */
package com.selberio.engines;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UdxDictionaryTest {
	@Test
	public void roamedPhrasesAreRebuiltAndDumpedAgain() throws Exception {
		Map<String, Long> roamed = new HashMap<String, Long>();
		// build stores the time shifted right by ten bits and dump shifts it back, so only
		// multiples of 1024 survive; for example, 5<<10 is stored as 5 and dumped as 5<<10.
		roamed.put("中国 zhong guo", 5L << 10);
		roamed.put("绿色 lv se", 7L << 10);
		// One syllable for two characters fails the count check and is skipped; the next entry's
		// xxx is expected to be an unknown syllable, which leaves two entries.
		roamed.put("错误 cuo", 3L);
		roamed.put("错误 cuo xxx", 4L);
		new UdxDictionary(RuntimeEnvironment.getApplication()).build(roamed);

		Map<String, Long> dumped = new UdxDictionary(RuntimeEnvironment.getApplication()).dump();
		assertEquals(2, dumped.size());
		// each keeps the time it was roamed with
		assertEquals(Long.valueOf(5L << 10), dumped.get("中国 zhong guo"));
		assertEquals(Long.valueOf(7L << 10), dumped.get("绿色 lv se"));
	}
}
