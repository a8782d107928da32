/*
 * Checks how user phrase entries are saved and loaded, and which entries count as the same.
 */
package com.selberio.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UdpEntryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void entriesSurviveTheFileWithLineBreaksAndSeparators() throws Exception {
		// A file that does not exist loads as an empty map that still accepts put.
		Map<String, ArrayList<UdpEntry>> entries = UdpEntry.loadUdpEntries(new File(folder.getRoot(), "missing.udp"));
		assertTrue(entries.isEmpty());
		ArrayList<UdpEntry> list = new ArrayList<UdpEntry>();
		// The phrase holds a line break, a backslash, a space and % and = signs; each must come
		// back unchanged after the save and load.
		list.add(new UdpEntry("Xi'an", "西安\n陕西 \\ %yyyy%=", 3, false));
		entries.put(list.get(0).getKey(), list);
		File file = folder.newFile("user.udp");
		UdpEntry.saveUdpEntries(file, entries);

		// Found under xian while getPinyin still gives Xi'an, so the map key differs from the
		// stored pinyin.
		UdpEntry read = UdpEntry.loadUdpEntries(file).get("xian").get(0);
		assertEquals("Xi'an", read.getPinyin());
		assertEquals("西安\n陕西 \\ %yyyy%=", read.getPhrase());
		assertEquals(3, read.getPosition());
		assertFalse(read.isPredefined());
	}

	@Test
	public void sameEntryNeedsSameKeyPhraseAndPosition() {
		UdpEntry entry = new UdpEntry("ni'hao", "你好", 2, false);
		// Different case, an apostrophe and the predefined flag do not stop two entries from
		// counting as the same.
		assertTrue(UdpEntry.isSame(entry, new UdpEntry("NiHao", "你好", 2, true)));
		assertFalse(UdpEntry.isSame(entry, new UdpEntry("nihao", "你好", 3, false)));
		assertFalse(UdpEntry.isSame(entry, new UdpEntry("nihao", "您好", 2, false)));
	}
}
