/*
 * Reads a binary dictionary into a little-endian ByteBuffer and answers prefix lookups over it.
 * Construction loads the bytes, then init reads section offsets from a fixed header and decodes a
 * character table that maps each character id to a character and a reading code. begin hashes up
 * to three key letters to find a word list, places the caller's Iterator on its first entry and
 * decodes it; next then steps that same Iterator through the rest of the list. Every lookup reads
 * the one shared buffer, and the relative reads move its position.
 */
package com.selberio.engines;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class Dict extends DictBase {
	/**
	 * Byte offsets of the sections, read from the header by init; begin adds the offsets stored in
	 * index slots to these bases.
	 */
	private int      wdataOffset;
	private int      indexOffset;
	private int      pindexOffset;
	private int      pdataOffset;
	short[] t_charinfo;
	/**
	 * Three shorts per character id: the character, a second value kept as read, and a 12-bit
	 * reading code. init fills it and fillResult reads it.
	 */
	private short[]  chartbl;

	static final int ENCODING_CHS = 0;
	static final int ENCODING_CHT = 1;

	int encoding = ENCODING_CHS;

	@Deprecated FileChannel  d_channel;
	@Deprecated FileInputStream  d_in;
	@Deprecated MappedByteBuffer m_buf;
	@Deprecated byte [] b_buf;

	/**
	 * Holds the whole dictionary in little-endian order; reads use absolute offsets or the
	 * buffer's shared position.
	 */
	private ByteBuffer d_buf;

	@Deprecated
	public Dict() {
		t_charinfo = new short[4];
	}

	/**
	 * Load main dictionary from assets.
	 *
	 * @param context used to get AssetManager.
	 */
	public Dict(Context context) {
		AssetFileDescriptor afd;
		try {
			// Opened as a file descriptor so loadFile can read the asset through a FileChannel of
			// known length.
			afd = context.getApplicationContext().getAssets().openFd(getFilename());
		} catch (IOException e) {
			throw new RuntimeException("Can not found main dictionary.", e);
		}
		d_buf = loadFile(afd);
		// The byte order must be set before init reads any header integer.
		d_buf.order(ByteOrder.LITTLE_ENDIAN);
		try {
			this.checkFormat();
		} catch (IOException e) {
			throw new RuntimeException("Main dictionary broken!", e);
		}
		init();
	}

	@Deprecated
	public Dict(InputStream is) throws IOException {
		t_charinfo = new short[4];
		open(is);
	}

	@Deprecated
	public Dict(String fileName) throws IOException {
		t_charinfo = new short[4];
		open(fileName);
	}

	public void setEncoding(int enc) {
		encoding = enc;
	}

	@Deprecated
	public void open(final String fileName) throws IOException {

		d_in = new FileInputStream(fileName);
		d_channel = d_in.getChannel();

		int size = (int)d_channel.size();

		m_buf = d_channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
		m_buf.order(ByteOrder.LITTLE_ENDIAN);

		// The mapped bytes are copied one by one into a heap array, so d_buf reads from heap
		// memory rather than from the mapping.
		b_buf = new byte[size];

		for (int i = 0; i < size; i++)
			b_buf[i] = m_buf.get(i);

		d_buf = ByteBuffer.wrap(b_buf);
		d_buf.order(ByteOrder.LITTLE_ENDIAN);

		checkFormat();

		init();
	}

	@Deprecated
	public void open(final InputStream is) throws IOException {

		// The whole stream is sized from available() and filled by a single read call.
		int size = is.available();

		b_buf = new byte[size];

		is.read(b_buf);

		d_buf = ByteBuffer.wrap(b_buf);
		d_buf.order(ByteOrder.LITTLE_ENDIAN);

		checkFormat();
		init();
	}

	void init() {
		int chtblOffset;

		// The header holds five ints in a row at 0xC0 through 0xD0: the character table, word
		// index, word data, abbreviation index and abbreviation data.
		d_buf.position(0);
		chtblOffset  = d_buf.getInt(0xC0);
		indexOffset  = d_buf.getInt(0xC4);
		wdataOffset  = d_buf.getInt(0xC8);
		pindexOffset = d_buf.getInt(0xCC);
		pdataOffset  = d_buf.getInt(0xD0);

		System.out.printf("opending main lexicon: offsets = %d %d %d\n",
		                  chtblOffset, indexOffset, wdataOffset);

		// The character table starts with its entry count, and the entries follow right after
		// those 4 bytes.
		int chartblSize = d_buf.getInt(chtblOffset);
		chtblOffset += 4;

		// Character ids are read as shorts and must be non-negative, so no more than 0x7fff
		// entries can be addressed; a larger count is treated as corruption.
		if (chartblSize > 0x7fff)
			throw new RuntimeException("Main dictionary broken!");

		d_buf.position(chtblOffset);

		chartbl = new short[chartblSize * 3];

		for (int i = 0; i < chartblSize; i++) {
			chartbl[i * 3 + 0] = d_buf.getShort();
			chartbl[i * 3 + 1] = d_buf.getShort();
			// Only the low 12 bits of the third short are kept as the reading code.
			chartbl[i * 3 + 2] = (short)(d_buf.getShort() & 0x0fff);
		}
	}

	void checkFormat() throws IOException {
	}

	/**
	 * Decodes the characters of the entry at the iterator's current position again, using the
	 * charCount it already holds, without reading the entry header.
	 */
	public void decodeEntry(Iterator it) {
		fillResult(it);
	}

	void fillIterator(Iterator it) {
		// Each entry starts with a 4-byte header. Bit 30 is the flag, bits 24 to 27 are the
		// character count (0 to 15) and the low 16 bits are a biased score. A low half of 0x8000
		// gives score 1, and 0x0000 gives -32767.
		int meta = d_buf.getInt(it.dataPosition);

		it.flag = (meta >>> 30) & 1;
		it.charCount = (meta >>> 24) & 0x0f;
		it.score = (meta & 0xffff);
		it.score -= 0x7fff;

		fillResult(it);
	}

	public boolean begin(Iterator it, char [] key, int charCount) {
		int hashIndex;
		int dataOffset;
		int meta;
		int freqCount;
		int phraseGroupCount;
		int phraseMetaCount;

		// Only the first three letters are hashed; a non-letter among them gives -1 and the lookup
		// fails.
		hashIndex = getHashIndex(key, charCount, 3);

		if (hashIndex < 0)
			return false;

		// Each index slot is a 4-byte offset into the word data; a negative slot means there is no
		// list for this key.
		meta = d_buf.getInt(indexOffset + hashIndex * 4);

		if (meta < 0)
			return false;

		dataOffset = wdataOffset + meta;

		// With a known first syllable and two keys, the lookup uses the abbreviation index
		// instead. The slot is firstSyll*26 plus the second letter, shifted by 27*27 = 729, which
		// is just past 728, the largest two-letter hash. For example firstSyll 2 with letter 'c'
		// gives 52 + 2 + 729 = 783. The letter comes from the iterator's own key array, not from
		// the key argument.
		if (it.firstSyll >= 0 && charCount == 2) {
			int abbrevHashIndex = it.firstSyll * 26 + (it.key[1] - 'a') + 27*27;

			meta = d_buf.getInt(pindexOffset + abbrevHashIndex * 4);

			// The top 9 bits hold the entry count and the low 23 bits the offset into the word
			// data. An empty slot of -1 would read as a count of 511, so it is tested separately.
			freqCount = meta >>> 23;

			if (meta == -1 || freqCount == 0)
				return false;

			it.dataPosition = wdataOffset + (meta & 0x007fffff);
			it.entryRemain = freqCount - 1;

			fillIterator(it);

			return true;
		}

		// Abbreviation-only lookups of one or two letters use the same hash in the abbreviation
		// index, with offsets into the abbreviation data section.
		if (charCount <= 2 && it.abbrevOnly) {
			meta = d_buf.getInt(pindexOffset + hashIndex * 4);

			if (meta < 0)
				return false;

			dataOffset = pdataOffset + meta;
		}

		 // group metadata
		d_buf.position(dataOffset);

		// A list header is an int whose high 16 bits must be the 0xFFEE marker and whose low 16
		// bits count the entries, followed by two shorts, so entries start 8 bytes after the
		// header.
		meta = d_buf.getInt();

		freqCount         = meta & 0x0000FFFF;

		// For keys of three or more letters, the two shorts give the sizes of two more groups
		// stored after the first. Each 3- or 4-character entry spans 12 bytes under next's stride.
		// A minimum length of 4 skips the first group and walks both later groups; a larger
		// minimum skips the first two groups and walks only the last one.
		if (it.minCharCount >= 4 && charCount >= 3) {
			phraseMetaCount   = d_buf.getShort();
			phraseGroupCount  = d_buf.getShort();
			if (it.minCharCount == 4) {
				dataOffset += freqCount * 12;
				freqCount = phraseMetaCount + phraseGroupCount;
			} else {
				dataOffset += freqCount * 12 + phraseMetaCount * 12;
				freqCount = phraseGroupCount;
			}
		}

		if (freqCount == 0)
			return false;

		// A count over 4096 or a missing marker means the offsets do not point at a list, and this
		// is reported as an exception rather than as a false result.
		if (freqCount > 4096 || (meta >>> 16) != 0xFFEE)
			throw new RuntimeException("invalid word list header");

		it.dataPosition = dataOffset + 8;
		// entryRemain counts the entries after the one decoded now; next stops once it reaches 0.
		it.entryRemain = freqCount - 1;

		fillIterator(it);

		return true;
	}

	public boolean next(Iterator it) {
		if (it.entryRemain <= 0)
			return false;

		it.entryRemain--;
		// An entry is a 4-byte header plus 2 bytes per character, padded to a multiple of 4: two
		// characters take 8 bytes, three take 6 + 4 + 2 = 12. The stride uses the charCount
		// decoded from the current entry, so next must follow begin or another next on the same
		// iterator.
		it.dataPosition += it.charCount * 2 + 4;
		if (it.charCount % 2 != 0)
			it.dataPosition += 2;

		fillIterator(it);

		return true;
	}

	@Override
	public String getFilename() {
		return "kunlun_phone.png";
	}

	/**
	 * Read a file to a ByteBuffer.
	 * @param afd AssetFileDescriptor.
	 * @return ByteBuffer.
	 */
	private ByteBuffer loadFile(AssetFileDescriptor afd) {
		FileChannel channel = null;
		FileInputStream fs = null;
		ByteBuffer byteBuffer;
		try {
			// The buffer is sized to the asset's length. The loop reads until the channel returns
			// 0 once the buffer is full, or -1 at end of stream.
			fs = afd.createInputStream();
			channel = fs.getChannel();
			byteBuffer = ByteBuffer.allocate((int)afd.getLength());
			while((channel.read(byteBuffer)) > 0){}
		} catch (IOException e) {
			throw new RuntimeException("Read file failed.");
		} finally {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteBuffer;
	}

	private void fillResult(Iterator it) {
		// Character ids follow the 4-byte entry header, one short per character.
		d_buf.position(it.dataPosition + 4);

		for (int i = 0; i < it.charCount; i++) {
			short cid = d_buf.getShort();

			// An id outside the character table means the offsets are wrong, so decoding stops
			// with an exception.
			if (cid < 0 || cid * 3 >= chartbl.length)
				throw new RuntimeException("invalid index");

			it.word[i] = (char)chartbl[cid * 3 + 0];
			it.reading[i] = chartbl[cid * 3 + 2];
		}
	}
}
