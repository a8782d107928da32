/*
 * Keeps a user phrase dictionary as one little-endian byte buffer: a 1024-byte header, an index
 * table of INDEX_NUMBER eight-byte slots, then a data section whose records are grouped by slot in
 * slot order. The constructor either loads an existing file whole into memory or builds an empty
 * buffer. Lookups call begin and then next repeatedly on an Iterator, and each step decodes one
 * record at the iterator's data position. addUserPhrase either refreshes a matching record's score
 * or inserts a new record at the front of its slot's group, shifting later data and later slot
 * offsets. Header counters live in mHeader and reach the buffer only when saveFile writes it back.
 */
package com.selberio.engines;

import android.content.Context;

import com.selberio.util.Logger;
import com.selberio.util.LoggerInfo;
import com.selberio.util.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class UserDict extends DictBase {

	@Deprecated
	private static String USER_PHRASE_FILE_NAME = "userPhrase.bin"; // 词库文件名称。

	/**
	 * The index table starts right after the header and the data section after the index, so data
	 * offset p lies at byte HEADER_SIZE + INDEX_BUFFER_LENGTH + p.
	 */
	protected static final int HEADER_SIZE = 1024;

	protected static final int PAGE_SIZE = 1024;

	/**
	 * Multiplied by PAGE_SIZE, each growth adds 10240 bytes to the buffer and to
	 * mDataSectionTotalSize.
	 */
	protected static final int INCREASE_PAGE_NUMBER = 10; // 每次增长的页数

	private static final int CURRENT_VERSION = 0x00010001;

	private static final int HEADER_HEAD_GUARD = 0xAFAFAFAF;

	private static final int HEADER_TAIL_GUARD = 0xFAFAFAFA;

	private static final int INDEX_NUMBER = 19683;

	/**
	 * The first int is the slot group's offset within the data section, the second its record
	 * count.
	 */
	protected static final int INDEX_ITEM_SIZE = 8; // 每一项有两个int 总长度为8.

	protected static final int INDEX_BUFFER_LENGTH = INDEX_NUMBER * INDEX_ITEM_SIZE; // 在内存中维护前3字的索引buffer。

	/**
	 * addUserPhrase divides this by the square of the key length, giving 300 for one char, 75 for
	 * two and 33 for three.
	 */
	protected static final int MAX_NUMBER_FOREACH_INDEX = 300; // 前3键的相同记录最多个数

	/**
	 * Replaced by a new object whenever it grows or is reloaded.
	 */
	protected ByteBuffer udxByteBuffer;

	protected UdxHeader mHeader;

	@Deprecated
	Context context;

	private final File mFilePath;

	/**
	 * Mirrors the header region: five ints at the front, the tail guard in its last four bytes,
	 * zeros between.
	 */
	static class UdxHeader {
		int mHeadGuard;

		/**
		 * The total word cound in the user dict file.
		 */
		int mWordCount;

		/**
		 * The version of the file.
		 */
		int mVersion;

		/**
		 * The total size of the data section in this file.
		 */
		int mDataSectionTotalSize;

		/**
		 * The size of the whole data has been used.
		 */
		int mDataSectionUsedSize;

		int mTailGuard;

		/**
		 * Setting position and limit to HEADER_SIZE before flip makes the result span all 1024
		 * bytes from position 0, not just the 20 written at the front.
		 */
		public ByteBuffer getBuffer() {
			final ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(mHeadGuard);
			bb.putInt(mWordCount);
			bb.putInt(mVersion);
			bb.putInt(mDataSectionTotalSize);
			bb.putInt(mDataSectionUsedSize);
			bb.putInt(HEADER_SIZE - 4, mTailGuard);
			bb.position(HEADER_SIZE);
			bb.limit(HEADER_SIZE);
			bb.flip();
			return bb;
		}

		public static UdxHeader create() {
			UdxHeader header = new UdxHeader();
			header.mHeadGuard = HEADER_HEAD_GUARD;
			header.mWordCount = 0;
			header.mVersion = CURRENT_VERSION;
			header.mDataSectionTotalSize = 0;
			header.mDataSectionUsedSize = 0;
			header.mTailGuard = HEADER_TAIL_GUARD;
			return header;
		}

		/**
		 * Forces little-endian order on bb itself and leaves bb's position just past the header.
		 */
		public static UdxHeader create(ByteBuffer bb) {
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.position(0);
			UdxHeader hdr = new UdxHeader();
			hdr.mHeadGuard = bb.getInt();
			hdr.mWordCount = bb.getInt();
			hdr.mVersion = bb.getInt();
			hdr.mDataSectionTotalSize = bb.getInt();
			hdr.mDataSectionUsedSize = bb.getInt();
			hdr.mTailGuard = bb.getInt(HEADER_SIZE - 4);
			bb.position(HEADER_SIZE);
			return hdr;
		}
	}

	/**
	 * 构造函数。
	 * 
	 * @throws DictionaryException
	 */
	public UserDict(Context context) throws DictionaryException {
		this.context = context;
		// getFilename is dispatched to the subclass here, so UserHistory gets its own file in the
		// data directory.
		mFilePath = new File(StorageUtils.getDataPath(context), getFilename());
		// With no file, the dictionary starts empty in memory and nothing is written until
		// saveFile.
		if (!mFilePath.isFile()) {
			createBuffer();
		} else {
			reloadData();
		}
	}

	/**
	 * @return the lexicon file name to be override.
	 */
	@Deprecated
	public String getLexiconFileName() {
		return USER_PHRASE_FILE_NAME;
	}

	/**
	 * Empty
	 */
	@Override
	public void decodeEntry(final Iterator it) {
	}

	/**
	 * Fails when the buffer is too small, the key hashes to no slot, or the slot is empty. Null
	 * keys with keyLen 0 instead walk every record from the start of the data section, using the
	 * total word count as the remaining count.
	 */
	@Override
	public boolean begin(final Iterator it, final char keys[], final int keyLen) {
		boolean bRet = false;
		do {
			if (!isValidDict()) {
				break;
			}

			if (null == keys && 0 == keyLen) {
				if (mHeader.mWordCount > 0) {
					it.entryRemain = mHeader.mWordCount;
					// The User dict's first word's offset is 0.
					it.dataPosition = HEADER_SIZE
							+ INDEX_NUMBER * INDEX_ITEM_SIZE;
					fillUserIterator(it);
					bRet = true;
				}
				break;
			}

			final int hashIndex = getHashIndex(keys, keyLen, 3); // 查哈希表分配第一索引
			if (hashIndex < 0) {
				break;
			}

			int ptr = udxByteBuffer.getInt(INDEX_ITEM_SIZE * hashIndex
					+ HEADER_SIZE);
			if (ptr < 0) {
				break;
			}

			it.entryRemain = udxByteBuffer.getInt(INDEX_ITEM_SIZE * hashIndex
					+ HEADER_SIZE + 4);
			if (0 == it.entryRemain) {
				break;
			}

			// Example: ptr 24 gives 157464 + 1024 + 24 = 158512.
			it.dataPosition = (int) (INDEX_NUMBER * INDEX_ITEM_SIZE
					+ HEADER_SIZE + ptr);
			if (it.dataPosition >= udxByteBuffer.limit()) {
				break;
			}

			fillUserIterator(it);

			bRet = true;

		} while (false);

		return bRet;
	}

	/**
	 * entryRemain counts records left including the current one, so it is decremented first and
	 * the walk ends at zero.
	 */
	@Override
	public boolean next(final Iterator it) {
		boolean bRet = false;
		do {
			if (!isValidDict()) {
				break;
			}

			it.entryRemain--;
			if (it.entryRemain <= 0) {
				break;
			}

			// Example: a three-char record is 3 * 4 + 4 = 16 bytes.
			it.dataPosition += (it.charCount * 4) + 4; // FindMethod
														// &&
														// WordCount
														// the total
														// is 4
														// bytes,
														// word and
														// fre
														// Description
														// reading
														// takes 4
														// bytes
			fillUserIterator(it);
			bRet = true;
		} while (false);
		return bRet;

	}

	/**
	 * key and reading must hold at least word.length() entries. Words over 15 chars are ignored
	 * because the record meta keeps the char count in four bits.
	 */
	public void addUserPhrase(String word, short[] reading, char[] key) {
		final int wordCount = word.length();
		if (wordCount <= 0 || wordCount > 0xF) {
			return;
		}

		final int keyLen = wordCount;
		final int hashIndex = getHashIndex(key, keyLen, 3); // 查哈希表分配第一索引
		if (hashIndex < 0) {
			// Key invalidate.
			return;
		}
		final int indexItemOffset = INDEX_ITEM_SIZE * hashIndex + HEADER_SIZE;

		int ptr = udxByteBuffer.getInt(indexItemOffset);
		if (ptr < 0) {
			return;
		}

		final int curEntryRemain = udxByteBuffer
				.getInt(indexItemOffset + 4);
		// Example: a two-char key allows 300 / 4 = 75, so insertion stops once the slot already
		// holds more than 75 records.
		if (curEntryRemain > MAX_NUMBER_FOREACH_INDEX / (keyLen * keyLen)) {
			// 该索引区内的短语个数太多，加上新的短语后，无法保证整个词库的其他索引区所剩的区间不足容纳这个索引区域内的短语。
			return;
		}

		// 把当前与将要插入的同音短语（长度、字符）比较，如果完全相同则更新该短语的时间。
		int checkDupElementCount = curEntryRemain;
		Iterator candidate = null;
		boolean checkResult = true;
		// Reads at most curEntryRemain records of the slot. A record counts as a duplicate only
		// when both its length and its text are equal.
		while (checkDupElementCount > 0 && checkResult) {
			checkDupElementCount--;
			if (null == candidate) {
				// Init.
				candidate = new Iterator();
				checkResult = begin(candidate, key, keyLen);
			} else {
				checkResult = next(candidate);
			}
			if (checkResult) {
				if (keyLen == candidate.charCount
						&& word.equals(String.valueOf(candidate.word, 0,
								candidate.charCount))) {
					// 更新时间。
					final int score = (int) ((System.currentTimeMillis() >>> 10) & 0x7FFFFFF);
					candidate.score = score;
					// Meta layout is bit 31 flag, bits 27-30 char count and bits 0-26 score;
					// rewriting only this int keeps the record's place and size.
					final int meta = ((candidate.flag & 0x1) << 31)
							| ((candidate.charCount & 0xF) << 27)
							| (candidate.score & 0x7FFFFFF);
					udxByteBuffer.putInt(candidate.dataPosition, meta);
					// 更新完成，直接返回。
					return;
				}
			}
		}

		Iterator it = new Iterator();
		it.flag = 1;
		it.charCount = keyLen;
		final int score = (int) ((System.currentTimeMillis() >>> 10) & 0x7FFFFFF);
		it.score = score;
		it.word = word.toCharArray();
		it.reading = reading;

		final int meta = ((it.flag & 0x1) << 31)
				| ((it.charCount & 0xF) << 27) | (it.score & 0x7FFFFFF);

		// Each char takes 2 bytes and its reading another 2, so a two-char word is 12 bytes.
		final int newPhraseSize = keyLen * 4 + 4;
		// Build the new phrase record.
		ByteBuffer newPhraseBuff = ByteBuffer.allocate(newPhraseSize);
		newPhraseBuff.order(ByteOrder.LITTLE_ENDIAN);

		newPhraseBuff.putInt(meta);
		for (int end = 0; end < keyLen; end++) {
			newPhraseBuff.putChar(it.word[end]);
			newPhraseBuff.putShort(it.reading[end]);
		}

		// Update current record index info.
		udxByteBuffer.putInt(indexItemOffset, ptr);
		udxByteBuffer.putInt(indexItemOffset + 4, curEntryRemain + 1);

		// Update subsequent indexes.
		for (int index = hashIndex + 1; index < INDEX_NUMBER; index++) {
			final int curIndexItemOffset = INDEX_ITEM_SIZE * index + HEADER_SIZE;

			int curOffset = udxByteBuffer.getInt(curIndexItemOffset);
			curOffset += newPhraseSize;
			udxByteBuffer.putInt(curIndexItemOffset, curOffset);
		}

		// Insure data section has enough capacity
		final int remaingDataSize = mHeader.mDataSectionTotalSize
				- mHeader.mDataSectionUsedSize;
		// Example: total 10240 and used 10232 leave 8 bytes, so a 12-byte record grows the section
		// to 20480. One step is enough, since a record is at most 64 bytes.
		if (remaingDataSize <= newPhraseBuff.capacity()) {
			// The file's data section do not have enough space to hold the
			// new added phrase.
			// also preinstalled 10k additional space.
			udxByteBuffer = increaseCapacity(udxByteBuffer, INCREASE_PAGE_NUMBER * PAGE_SIZE);
			mHeader.mDataSectionTotalSize += INCREASE_PAGE_NUMBER * PAGE_SIZE;
			udxByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}

		// Move subsequent data backward.
		final int moveDirtyPos = ptr + INDEX_NUMBER * INDEX_ITEM_SIZE
				+ HEADER_SIZE;
		final int movePostion = moveDirtyPos + newPhraseBuff.capacity();
		final int moveDataSize = mHeader.mDataSectionUsedSize - ptr;
		// Zero when the group starts at the end of the used data, as for the first word ever
		// added.
		if (moveDataSize > 0) {
			// There is some data need to be move.
			moveDataDownward(movePostion, moveDirtyPos, moveDataSize);
		}

		udxByteBuffer.position(moveDirtyPos);
		newPhraseBuff.flip();
		udxByteBuffer.put(newPhraseBuff);

		// Updates its header.
		mHeader.mWordCount++;
		mHeader.mDataSectionUsedSize += newPhraseBuff.capacity();
	}

	/**
	 * Open exist Udx type file
	 * 
	 * @throws IOException
	 */
	@Deprecated
	private void openUdxFile() throws IOException {
		// Copies the mapped file byte by byte into a heap array that becomes the dictionary
		// buffer.
		FileInputStream fis = context.openFileInput(getLexiconFileName());

		FileChannel channel = fis.getChannel();
		int bufSize = (int) channel.size();
		MappedByteBuffer mapBuf = channel.map(
				FileChannel.MapMode.READ_ONLY, 0, bufSize);
		mapBuf.order(ByteOrder.LITTLE_ENDIAN);

		byte[] buff = new byte[bufSize];
		for (int i = 0; i < bufSize; i++) {
			buff[i] = mapBuf.get(i);
		}

		channel.close();
		fis.close();

		initUdxByteBuffer(buff);
	}

	/**
	 * Create udx Buff
	 */
	@Deprecated
	private void createUdxBuff() {
		// Sized for the index table plus 8 bytes, with no header region.
		byte[] buff = new byte[INDEX_BUFFER_LENGTH + 8];
		initUdxByteBuffer(buff);
	}

	/**
	 * @param buff
	 *            according buff value to set udxByteBuffer
	 */
	@Deprecated
	private void initUdxByteBuffer(byte[] buff) {
		// The buffer is backed by buff, so writes through it land in that array.
		udxByteBuffer = ByteBuffer.wrap(buff);
		udxByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Copies the header into the buffer's first HEADER_SIZE bytes and then writes the whole
	 * backing array over the file. I/O failures are logged and rethrown as DictionaryException.
	 */
	public void saveFile() throws DictionaryException {
		FileOutputStream out = null;
		try {
			// The target file not exist.
			if (!mFilePath.isFile()) {
				mFilePath.createNewFile();
			}
			// Save data into external storage.
			out = new FileOutputStream(mFilePath);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			udxByteBuffer.position(0);
			udxByteBuffer.put(mHeader.getBuffer());
			udxByteBuffer.position(udxByteBuffer.limit());
			udxByteBuffer.flip();
			// Writing capacity bytes includes the spare data space, so a reloaded buffer again has
			// room for mDataSectionTotalSize bytes of data.
			bos.write(udxByteBuffer.array(), 0, udxByteBuffer.capacity());
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			Logger.e(getFilename(), LoggerInfo.getMethodName() + "->", e);
			throw new DictionaryException(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(getFilename(), LoggerInfo.getMethodName() + "->", e);
			throw new DictionaryException(e.getMessage(), e);
		} finally {
			// Closes the stream on failure paths where bos.close was not reached; errors from this
			// close are ignored.
			if (null != out) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * A buffer no larger than header plus index has no room for records.
	 */
	private boolean isValidDict() {
		return null != udxByteBuffer
				&& udxByteBuffer.capacity() > HEADER_SIZE + INDEX_BUFFER_LENGTH;
	}

	/**
	 * Leaves the buffer's position just past the record. It fills it.word and it.reading in place,
	 * so those arrays must already hold charCount entries; the score is set to -20000 instead of
	 * the stored value.
	 */
	private void fillUserIterator(final Iterator it) {
		udxByteBuffer.position(it.dataPosition);
		final int meta = udxByteBuffer.getInt();
		it.flag = (meta >>> 31) & 1;
		it.charCount = (meta >>> 27) & 15;
		it.score = -20000; // TODO can set default.
		for (int i = 0; i < it.charCount; i++) {
			it.word[i] = udxByteBuffer.getChar();
			it.reading[i] = udxByteBuffer.getShort();
		}
	}

	/**
	 * Clear all PhraseDict context.
	 */
	public void clearDict() {
		// Resets only the memory copy; the file keeps its old data until saveFile runs.
		createBuffer();
	}

	@Deprecated
	private boolean ifUdxFileExist() {
		File priFileDir = context.getFilesDir();
		StringBuilder fileName = new StringBuilder(
				priFileDir.getAbsolutePath());
		fileName.append("/").append(getLexiconFileName());
		File udxFile = new File(fileName.toString());
		return udxFile.exists();
	}

	@Deprecated
	private void oldVersionFileUpdater() throws DictionaryException {
		// A file without valid header guards is an old version file.
		if (mHeader.mTailGuard != HEADER_TAIL_GUARD
				|| mHeader.mHeadGuard != HEADER_HEAD_GUARD) {
			int dataSectionSize = udxByteBuffer.capacity() - INDEX_BUFFER_LENGTH;
			int wordCount = 0;
			// The word count is the sum of all slot counts, read from offset 0 since there is no
			// header.
			for (int i = 0; i < INDEX_NUMBER; ++i) {
				final int entryNumber = udxByteBuffer
						.getInt(i * INDEX_ITEM_SIZE + 4);
				wordCount += entryNumber;
			}
			// Example: 4000 used bytes give a 10240-byte data section, 15000 give 25240.
			int dateSectionTotalSize = (dataSectionSize > 10 * 1024) ? (dataSectionSize + 10 * 1024)
					: (10 * 1024);

			mHeader = UdxHeader.create();
			mHeader.mWordCount = wordCount;
			mHeader.mDataSectionUsedSize = dataSectionSize;
			mHeader.mDataSectionTotalSize = dateSectionTotalSize;

			ByteBuffer newBuffer = ByteBuffer.allocate(HEADER_SIZE + INDEX_BUFFER_LENGTH
					+ mHeader.mDataSectionTotalSize);
			newBuffer.order(ByteOrder.LITTLE_ENDIAN);

			newBuffer.rewind();
			newBuffer.put(mHeader.getBuffer());
			// Limit at capacity followed by flip copies the whole old buffer, index and data,
			// right after the new header.
			udxByteBuffer.limit(udxByteBuffer.capacity());
			udxByteBuffer.flip();
			newBuffer.put(udxByteBuffer);
			udxByteBuffer = newBuffer;
			saveFile();
		}
	}

	/**
	 * A missing file only logs a warning and keeps the current data. A failed load throws before
	 * the buffer is replaced.
	 */
	protected void reloadData() throws DictionaryException {
		if (mFilePath.isFile()) {
			ByteBuffer bb = loadFileToBuffer(mFilePath);
			if (null == bb) {
				Logger.e(getFilename(), LoggerInfo.getMethodName()
						+ "->loadFileToBuffer return null without exception.");
				throw new DictionaryException(
						"loadFileToBuffer return null without exception.");
			}
			udxByteBuffer = bb;
			udxByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			mHeader = UdxHeader.create(udxByteBuffer);
		} else {
			Logger.w(getFilename(), LoggerInfo.getMethodName()
					+ "->file not found. " + mFilePath.getAbsolutePath());
		}
	}

	/**
	 * The zeroed index gives every slot offset 0 and count 0. Putting the header leaves the
	 * position at HEADER_SIZE.
	 */
	private void createBuffer() {
		mHeader = UdxHeader.create();
		mHeader.mDataSectionTotalSize = 10 * 1024;
		udxByteBuffer = ByteBuffer.allocate(HEADER_SIZE + INDEX_BUFFER_LENGTH
				+ mHeader.mDataSectionTotalSize);
		udxByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		udxByteBuffer.position(0);
		udxByteBuffer.limit(udxByteBuffer.capacity());
		udxByteBuffer.put(mHeader.getBuffer());
	}

	/**
	 * Returns a heap buffer of exactly the file's size with position 0. Every failure is logged
	 * and rethrown as DictionaryException.
	 */
	private ByteBuffer loadFileToBuffer(File file) throws DictionaryException {
		FileInputStream fis = null;
		FileChannel channel = null;
		ByteBuffer result = null;
		try {
			fis = new FileInputStream(file);
			channel = fis.getChannel();
			int allocateSize = (int) channel.size();
			result = ByteBuffer.allocate(allocateSize);
			if (null == result) {
				Logger.e(getFilename(), LoggerInfo.getMethodName()
						+ "->Allocate for byte buffer failed");
				throw new DictionaryException(
						"Allocate for byte buffer failed.");
			}
			try {
				// read returns 0 once the buffer is full and -1 at end of file, and either ends
				// the loop.
				while (channel.read(result) > 0) {
				}
			} catch (IOException e) {
				Logger.e(getFilename(), LoggerInfo.getMethodName() + "->", e);
				throw new DictionaryException(e.getMessage(), e);
			}
			result.position(0);
		} catch (FileNotFoundException e) {
			Logger.e(getFilename(), LoggerInfo.getMethodName() + "->", e);
			throw new DictionaryException(e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(getFilename(), LoggerInfo.getMethodName() + "->", e);
			throw new DictionaryException(e.getMessage(), e);
		} finally {
			if (null != channel) {
				try {
					channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * The new buffer holds all of source's bytes with a zeroed tail, limit at its capacity and
	 * source's old position; source is left with its position at its end.
	 */
	private ByteBuffer increaseCapacity(ByteBuffer source, int amount) {
		final int newCapacity = source.capacity() + amount;
		ByteBuffer result = ByteBuffer.allocate(newCapacity);
		result.order(ByteOrder.LITTLE_ENDIAN);
		int originalPosition = source.position();
		source.position(source.capacity());
		source.flip();
		result.put(source);
		result.flip();
		result.limit(result.capacity());
		result.position(originalPosition);
		return result;
	}

	/**
	 * Uses a scratch array of at most PAGE_SIZE bytes. Example: 2500 bytes move as chunks of 1024,
	 * 1024 and 452 starting at offsets 1476, 452 and 0.
	 */
	private void moveDataDownward(final int movePostion,
			final int moveDirtyPos, final int moveDataSize) {
		int bufferSize = Math.min(moveDataSize, PAGE_SIZE);
		byte[] dataBuffer = new byte[bufferSize];
		// Because the data is move backward, but the overlapping between
		// original data region and backwarded data region, so move downward
		// should move from data's end to data's start.
		int copySize;
		for (int remaining = moveDataSize; remaining > 0; remaining -= copySize) {
			copySize = Math.min(remaining, bufferSize);
			udxByteBuffer.position(moveDirtyPos + remaining - copySize);
			udxByteBuffer.get(dataBuffer, 0, copySize);
			udxByteBuffer.position(movePostion + remaining - copySize);
			udxByteBuffer.put(dataBuffer, 0, copySize);
		}
	}

	/**
	 * UserHistory overrides this to keep a separate file.
	 */
	@Override
	public String getFilename() {
		return "selberio.v1.udx";
	}

	/**
	 * Converts the headerless file named by getLexiconFileName the same way oldVersionFileUpdater
	 * does and saves it to mFilePath. It returns false, changing nothing, when that file is
	 * absent.
	 */
	@Deprecated
	private boolean importOldVersionData(final Context context) throws DictionaryException {
		boolean result = false;
		final File old = new File(
				context.getApplicationContext().getFilesDir(),
				getLexiconFileName());
		if (old.isFile()) {
			ByteBuffer oldDataBuffer = loadFileToBuffer(old);
			oldDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// Limit at capacity followed by flip leaves the whole old file remaining, so the later
			// put copies index and data after the new header.
			oldDataBuffer.limit(oldDataBuffer.capacity());
			oldDataBuffer.flip();
			int dataSectionSize = oldDataBuffer.capacity() - INDEX_BUFFER_LENGTH;
			int wordCount = 0;
			for (int i = 0; i < INDEX_NUMBER; ++i) {
				final int entryNumber = oldDataBuffer
						.getInt((i * INDEX_ITEM_SIZE) + 4);
				wordCount += entryNumber;
			}
			int dateSectionTotalSize = (dataSectionSize > 10 * 1024) ? (dataSectionSize + 10 * 1024)
					: (10 * 1024);

			mHeader = UdxHeader.create();
			mHeader.mWordCount = wordCount;
			mHeader.mDataSectionUsedSize = dataSectionSize;
			mHeader.mDataSectionTotalSize = dateSectionTotalSize;

			udxByteBuffer = ByteBuffer.allocate(HEADER_SIZE + INDEX_BUFFER_LENGTH
					+ mHeader.mDataSectionTotalSize);
			udxByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			udxByteBuffer.limit(udxByteBuffer.capacity());
			udxByteBuffer.rewind();
			udxByteBuffer.put(mHeader.getBuffer());
			udxByteBuffer.put(oldDataBuffer);
			saveFile();
			result = true;
		}
		return result;
	}

}
