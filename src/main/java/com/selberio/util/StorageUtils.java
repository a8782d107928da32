/*
 * Resolves where the app keeps its folders and data files on Android, and also offers file
 * copying, storage-space queries and size formatting. Every folder path goes through
 * composeFolderPath. It prefers the app's external files directory when the folder's flag asks for
 * it and external storage is mounted, and otherwise falls back to the internal files directory.
 * The data-file getters create the data folder before returning a file inside it, while the
 * roaming, report and log getters only compute the path. The two copy methods share one
 * channel-based copy helper, and the space queries share version-dependent StatFs helpers.
 */
package com.selberio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class StorageUtils {

	private static final String LOG_TAG = StorageUtils.class.getSimpleName();

	// in case the folder for log, report, roaming is different
	private static final boolean ROAMING_SAVE_TO_EXTERNAL = true;
	/**
	 * These flags are passed straight to composeFolderPath, so a true value only asks for external
	 * storage; the folder still lands in internal storage whenever external storage is not
	 * mounted.
	 */
	private static final boolean LOG_SAVE_TO_EXTERNAL = true;
	private static final boolean REPORT_SAVE_TO_EXTERNAL = true;

	// 输入法文件不放至外存
	private static final boolean IME_DATA_SAVE_TO_EXTERNAL = false;

	private static final String ROAMING_FOLDER = "roaming";
	private static final String REPORT_FOLDER = "errors";
	private static final String LOG_FOLDER = "logs";

	/**
	 * Every data-file getter pairs this folder with IME_DATA_SAVE_TO_EXTERNAL, so all of the file
	 * names declared next resolve inside the internal files directory.
	 */
	private static final String IME_DATA_FOLDER = "data";

	// 用户自定义List文件名
	public static final String UDP_FILENAME = "selberio.v1.udp";
	// 用户自定义Disjoint List文件名
	public static final String Duplex_FILENAME = "selberio.v1.duplex";
	// 联系人文件名
	public static final String CONTACT_FILENAME = "selberio.v1.cntt";
	// 用户自定义URL List文件名
	public static final String URL_FILENAME = "selberio.v1.eudx";
	public static final String UDX_FILENAME = "selberio.v1.udx";
	// 用户代码集
	public static final String HAP_FILENAME = "selberio.v1.hap";
	// 历史词表
	public static final String HST_FILENAME = "selberio.v1.hst";

	/**
	 * Throwing from the private constructor keeps the class static-only, even if the constructor
	 * is reached by reflection.
	 */
	private StorageUtils() {
		// Hide constructor
		throw new AssertionError(
				"Unable to create PersisterProfile object.");
	}

	/**
	 * Returns a File naming the folder inside the chosen base directory without creating it; for
	 * example getLogPath yields the logs folder under the external files directory when external
	 * storage is mounted, and under the internal files directory otherwise.
	 */
	public static File composeFolderPath(Context context, String folder,
			boolean external) {
		File path = null;

		if (external && externalMemoryAvailable()) {
			File externalDir = context.getApplicationContext()
					.getExternalFilesDir(null);
			// getExternalFilesDir may return null, in which case path stays null and the internal
			// fallback below is used.
			if (externalDir != null) {
				path = new File(externalDir, File.separator + folder);
			}
		}

		if (path == null) {
			path = new File(context.getApplicationContext().getFilesDir(),
					File.separator + folder);
		}
		return path;
	}

	/**
	 * Roaming, report and log paths are not created here, so a caller that writes into one needs
	 * to create the directory if it is absent.
	 */
	public static File getRoamingPath(Context context) {
		return composeFolderPath(context, ROAMING_FOLDER,
				ROAMING_SAVE_TO_EXTERNAL);
	}

	public static File getReportPath(Context context) {
		return composeFolderPath(context, REPORT_FOLDER,
				REPORT_SAVE_TO_EXTERNAL);
	}

	public static File getLogPath(Context context) {
		return composeFolderPath(context, LOG_FOLDER, LOG_SAVE_TO_EXTERNAL);
	}

	/**
	 * Each data-file getter creates the shared data folder when it is missing before returning a
	 * file inside it; the file itself is not created.
	 */
	public static File getUdpFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, UDP_FILENAME);
	}

	public static File getCustomDuplexFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, Duplex_FILENAME);
	}

	/**
	 * Returns the data folder itself, created if missing, rather than a file inside it.
	 */
	public static File getDataPath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return dir;
	}

	public static File getUrlFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, URL_FILENAME);
	}
	public static File getUdxFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, UDX_FILENAME);
	}
	public static File getHapFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, HAP_FILENAME);
	}
	
	public static File getHstFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, HST_FILENAME);
	}
	
	public static File getContactDataFilePath(Context context) {
		File dir = composeFolderPath(context, IME_DATA_FOLDER,
				IME_DATA_SAVE_TO_EXTERNAL);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		return new File(dir, CONTACT_FILENAME);
	}

	/**
	 * Copies src to dest through a file-channel transfer of src.length() bytes; exceptions from
	 * opening or copying reach the caller, while failures when closing are only logged.
	 */
	public static void copyFile(File src, File dest, boolean overwriteExisting)
			throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// This return happens before any stream is opened, so the finally block finds both
			// streams null and closes nothing.
			if (!overwriteExisting && dest.exists())
				return;
			fis = new FileInputStream(src);
			// An existing dest is left untouched unless overwriteExisting is set, in which case it
			// is replaced.
			fos = new FileOutputStream(dest);
			copy(fis, fos, src.length());
		} finally {
			// Each stream is closed in its own try, so a failing close of the input still lets the
			// output be closed, and a close error never replaces an exception thrown by the copy.
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
		}
	}

	/**
	 * Same flow as the File overload, but the input comes from the asset descriptor's
	 * createInputStream and the byte count from its getLength rather than from a file length.
	 */
	public static void copyFile(AssetFileDescriptor src, File dest,
			boolean overwriteExisting) throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (!overwriteExisting && dest.exists())
				return;
			fis = src.createInputStream();
			fos = new FileOutputStream(dest);
			copy(fis, fos, src.getLength());
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
		}
	}

	/**
	 * Performs one transferFrom into dest starting at position 0, asking for size bytes read from
	 * the input channel's current position; both channels are then closed, and close errors are
	 * logged.
	 */
	private static void copy(FileInputStream is, FileOutputStream os, long size)
			throws IOException {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = is.getChannel();
			outputChannel = os.getChannel();
			outputChannel.transferFrom(inputChannel, 0, size);
		} finally {
			if (inputChannel != null)
				try {
					inputChannel.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
			if (outputChannel != null)
				try {
					outputChannel.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
		}
	}

	/**
	 * check if external storage is available
	 * 
	 * @return
	 */
	public static boolean externalMemoryAvailable() {
		// Only the fully mounted state counts, so a read-only mount or any other state yields
		// false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * get available internal memory size
	 * @return
	 */
	public static long getAvailableInternalMemorySize() {
		// Free space of the internal data partition in bytes, found as available blocks times
		// block size; for example 1000 available blocks of 4096 bytes give 4,096,000.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = getStatFsBlockSize(stat);
		long availableBlocks = getStatFsAvailableBlocks(stat);
		return availableBlocks * blockSize;
	}

	/**
	 * get total internal memory size
	 * 
	 * @return
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = getStatFsBlockSize(stat);
		long totalBlocks = getStatFsBlockCount(stat);
		return totalBlocks * blockSize;
	}

	/**
	 * get available external memory size
	 * 
	 * @return
	 */
	public static long getAvailableExternalMemorySize() {
		// Returns -1 instead of a size when external storage is not mounted, so -1 marks
		// unavailable storage rather than a byte count.
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = getStatFsBlockSize(stat);
			long availableBlocks = getStatFsAvailableBlocks(stat);
			return availableBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * get total external memory size
	 * 
	 * @return
	 */
	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = getStatFsBlockSize(stat);
			long totalBlocks = getStatFsBlockCount(stat);
			return totalBlocks * blockSize;
		} else {
			return -1;
		}
	}

	/**
	 * Convert size to KB, MB, with thousands separators
	 * 
	 * @param size
	 * @return
	 */
	public static String formatSize(long size) {
		// Divides by 1024 at most twice, so the largest unit is MB and the result is truncated:
		// 1500 gives 1KB, 1,000,000 gives 976KB, 5,000,000 gives 4MB, and values under 1024 get no
		// suffix.
		String suffix = null;

		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		// Commas go in from the right every three digits; for 1907348 the offsets are 4 then 1,
		// giving 1,907,348, and the loop stops once the offset reaches 0 or below so no leading
		// comma appears.
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	/**
	 * To map the different version technical issue
	 * 
	 * @param stat
	 * @return
	 */
	private static final long getStatFsBlockSize(StatFs stat) {
		// Below API level 18 only the int-returning StatFs getters exist, so each of the three
		// dispatchers branches on SDK_INT the same way, and the int results widen to long.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? getStatFsBlockSize18down(stat)
				: getStatFsBlockSize18up(stat);
	}

	/**
	 * StatFs-block-size in old version
	 */
	@SuppressWarnings("deprecation")
	private static final long getStatFsBlockSize18down(StatFs stat) {
		return stat.getBlockSize();
	}

	/**
	 * StatFs-block-size in new version
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static final long getStatFsBlockSize18up(StatFs stat) {
		return stat.getBlockSizeLong();
	}

	/**
	 * To map the different version technical issue
	 * 
	 * @param stat
	 * @return
	 */
	private static final long getStatFsBlockCount(StatFs stat) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? getStatFsBlockCount18down(stat)
				: getStatFsBlockCount18up(stat);
	}

	/**
	 * StatFs-block-count in old version
	 */
	@SuppressWarnings("deprecation")
	private static final long getStatFsBlockCount18down(StatFs stat) {
		return stat.getBlockCount();
	}

	/**
	 * StatFs-block-count in new version
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static final long getStatFsBlockCount18up(StatFs stat) {
		return stat.getBlockCountLong();
	}

	/**
	 * To map the different version technical issue
	 * 
	 * @param stat
	 * @return
	 */
	private static final long getStatFsAvailableBlocks(StatFs stat) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ? getStatFsAvailableBlocks18down(stat)
				: getStatFsAvailableBlocks18up(stat);
	}

	/**
	 * StatFs-available-block in old version
	 */
	@SuppressWarnings("deprecation")
	private static final long getStatFsAvailableBlocks18down(StatFs stat) {
		/* how many blocks can be used by hand user */
		return stat.getAvailableBlocks();
	}

	/**
	 * StatFs-available-block in new version
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static final long getStatFsAvailableBlocks18up(StatFs stat) {
		return stat.getAvailableBlocksLong();
	}
}
