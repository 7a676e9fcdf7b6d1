/*
 * File-system helpers over path strings: existence check, single delete, recursive delete, and the
 * byte size of a file or the summed size of a directory tree. Blank paths, as judged by
 * StringUtil.isEmpty after trimming, return early. Sizes are read as FileInputStream.available on
 * a fresh stream, and any failure counts as zero.
 */
package com.common.commontool.util;

import java.io.File;
import java.io.FileInputStream;

public final class FileUtil {

	public static boolean deleteFile(final String filePath) {
		if (StringUtil.isEmpty(filePath)) {
			// A blank path counts as nothing to delete and reports success; an existing path
			// reports what File.delete returns.
			return true;
		}

		File mFile = new File(filePath);
		if (!mFile.exists()) {
			return false;
		} else {
			return mFile.delete();
		}
	}

	public static boolean exists(final String path) {
		final boolean ret = false;
		if (StringUtil.isEmpty(path)) {
			return ret;
		}
		try {
			File f = new File(path);
			boolean exists = f.exists();
			if (!exists) {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public static void deleteRecursively(final String path) {
		if (StringUtil.isEmpty(path)) {
			return;
		}
		try {
			File mPathFile = new File(path);
			if (mPathFile.isDirectory()) {
				File mChildFiles[] = mPathFile.listFiles();
				// Children are removed depth-first so that a directory is empty by the time its
				// own delete is tried.
				for (int i = 0; i < mChildFiles.length; ++i) {
					deleteRecursively(mChildFiles[i].getAbsolutePath());
				}
			}

			if (!mPathFile.isDirectory()) {
				mPathFile.delete();
			} else if (mPathFile.listFiles().length == 0) {
				mPathFile.delete();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static long getDirSize(final File dir) throws Exception {
		long size = 0;
		File lFileList[] = dir.listFiles();

		for (int i = 0; i < lFileList.length; ++i) {
			if (lFileList[i].isDirectory()) {
				size += getDirSize(lFileList[i]);
			} else {
				size += getFileSize(lFileList[i]);
			}
		}
		return size;
	}

	private static long getFileSize(final File file) throws Exception {
		long size = 0;
		try {
			if (file.exists()) {
				FileInputStream fis = null;
				fis = new FileInputStream(file);
				// For a file just opened, available gives the bytes left to read, which is the
				// whole file length.
				size = fis.available();
				fis.close();
			}
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * A missing path gives 0, and so does any exception while walking a directory, which discards
	 * partial totals.
	 */
	public static long getSize(final String localPath) {
		long sLcoalSize = 0;
		File file = new File(localPath);
		if (!file.exists()) {
			// 文件不存在，则认为是 0 byte
			return sLcoalSize;
		} else {
			try {
				if (file.isDirectory()) {
					sLcoalSize = getDirSize(file);
				} else {
					sLcoalSize = getFileSize(file);
				}
			} catch (Exception ex) {
				sLcoalSize = 0;
			}
		}
		return sLcoalSize;
	}
}
