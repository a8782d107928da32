/*
 * Reads a zip stream in one of two ways. unzip writes to disk every entry whose path stays inside
 * a target directory, while extract keeps in memory only the entries whose names start with one of
 * the given prefixes. Both read each entry fully into a byte buffer before using it. Both also
 * close the ZipInputStream when done, and with it the caller's stream.
 */
package com.selberio.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {
	private static final String LOG_TAG = ZipUtils.class.getSimpleName();

	/**
	 * Open and write failures are logged rather than thrown, so unzip goes on to the next entry
	 * even when one file cannot be written.
	 */
	private static void writeToFile(ByteArrayOutputStream baos, File target) {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(target);
			baos.writeTo(fileOut);
			fileOut.flush();
		} catch (FileNotFoundException e) {
			Logger.e(LOG_TAG, "[Fatal Error] the file should be created before extracting:"
					+ e.getMessage(), e);
		} catch (IOException e) {
			Logger.e(LOG_TAG, "Write extracted data to file failed:" + e.getMessage(), e);
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
			}
		}
	}

	// 检查解压目标是否位于destDir之内
	private static boolean isInsideDir(File dir, File file) {
		// Appending the separator keeps a sibling such as /data/outX from passing as inside
		// /data/out, and an entry named ../x resolves to /data/x and is rejected; if
		// canonicalization fails, the entry is treated as outside.
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

  /**
   * 解压到 destDir
   * @param is
   * @param destDir
   */
	public static void unzip(InputStream is, File destDir) {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry currentZipEntry;
		if (!destDir.isDirectory())
		  destDir.mkdirs();
		try {
			// Unlike in extract, a read failure here is logged and swallowed, which ends
			// extraction early without telling the caller.
			while ((currentZipEntry = zis.getNextEntry()) != null) {
				String fileName = currentZipEntry.getName();
				if (!isInsideDir(destDir, new File(destDir, fileName))) {
					Logger.w(LOG_TAG, "Skip entry outside target directory.");
					continue;
				}
				if (currentZipEntry.isDirectory()) {
				  // 创建目录
				  File mkdir=new File(destDir,fileName);
				  mkdir.mkdirs();
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte buffer[] = new byte[1024];
					int count;
					while ((count = zis.read(buffer)) != -1) {
						baos.write(buffer, 0, count);
					}

					File file = new File(destDir, fileName);
					// createNewFile() needs the parent directory to exist
					if (!file.getParentFile().isDirectory()) {
                        file.getParentFile().mkdirs();
					}
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							Logger.e(LOG_TAG, "Create file failed:" + e.getMessage(), e);
						}
					}
					// If the path is a directory or the file could not be created, the entry's
					// bytes are dropped without being written.
					if (file.isFile()) {
						writeToFile(baos, file);
					}
				}
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG, "ZipInputStream getNextEntry failed:" + e.getMessage(), e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
			}
		}
	}

	/**
	 * Extracts the entries whose names start with one of the given prefixes,
	 * keyed by the matching prefix.
	 * 
	 * @param is
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public static Map<String, byte[]> extract(InputStream is,
			List<String> files) throws IOException {
		// Exceptions from reading reach the caller. The map is keyed by prefix, so when several
		// entries match the same prefix the later one overwrites the earlier; with prefixes
		// ["dict/"], both dict/a and dict/b map to "dict/" and only dict/b's bytes remain.
		Map<String, byte[]> data = new HashMap<String, byte[]>(files.size());

		ZipEntry currentZipEntry;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		try {
			while ((currentZipEntry = zis.getNextEntry()) != null) {
				String fileName = currentZipEntry.getName();
				if (currentZipEntry.isDirectory()) {
					// log as warn no supports for sub-folder
					Logger.w(LOG_TAG, "Unsupport sub-dictionary.");
					continue;
				} else {
					String targetName = isInFilter(files, fileName);
					if (!TextUtils.isEmpty(targetName)) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte buffer[] = new byte[1024];
						int count;
						while ((count = zis.read(buffer)) != -1) {
							baos.write(buffer, 0, count);
						}

						data.put(targetName, baos.toByteArray());
					}
				}
			}
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					Logger.w(LOG_TAG, LoggerInfo.getMethodName()
							+ "->", e);
				}
			}
		}

		return data;
	}

	/**
	 * if target start with filter, return filter; otherwise return null
	 * 
	 * @param filter
	 * @param target
	 * @return
	 */
	private static String isInFilter(List<String> filter, String target) {
		// The first matching prefix in list order wins, so with ["a", "ab"] the entry abc is filed
		// under "a".
		for (String s : filter) {
			if (target.startsWith(s)) {
				return s;
			}
		}
		return null;
	}
}
