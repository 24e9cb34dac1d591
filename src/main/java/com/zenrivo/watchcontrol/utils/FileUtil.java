/*
 * Manages an update folder under external storage and checks whether a downloaded APK there is
 * complete. createFile and isDownloadedApk store the File objects they build in shared static
 * fields, updateDir, updateFile and apkFile. Those fields stay null until a call runs with storage
 * mounted, and later calls overwrite them. When storage is not mounted, createFile does nothing
 * and isDownloadedApk returns false.
 */
package com.zenrivo.watchcontrol.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {

	public static File updateDir = null;
	public static File updateFile = null;
	public static File apkFile = null;

	public static String downloadDir = "BabyGuard/";

	/**
	 * An existing directory or file is left as it is, so the file is never truncated. A failure
	 * from createNewFile is only printed, and updateFile still points at the path.
	 */
	public static void createFile(String fileName) {
		// 判断是否有sdcard并可以进行读写操作
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory()
					+ "/" + downloadDir);
			updateFile = new File(updateDir + "/" + fileName);

			// 判断文件目录是否存在
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Completeness is judged only by comparing lengths. A 524288-byte local file against a server
	 * size of 1048576 gives false, while equal sizes give true. An empty existing file also counts
	 * as complete when the server size is 0.
	 */
	public static boolean isDownloadedApk(String apkName, long serverApkSize) {
		long localApkSize = 0;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (null == apkName) {
				WCLog.d("UpdateAPKManager", "[FileUtil][isDownloadedApk]fileName is null");
				return false;
			}

			apkFile = new File(Environment.getExternalStorageDirectory() + "/" + downloadDir + "/" + apkName);
			
			WCLog.d("UpdateAPKManager", "[FileUtil][isDownloadedApk]apkFile:"+apkFile);
			// 判断文件是否存在
			if (!apkFile.exists()) {
				WCLog.d("UpdateAPKManager", "[FileUtil][isDownloadedApk]apkFilae isnot exist");
				return false;
			}

			// 判断apk文件是否下载完全
			localApkSize = apkFile.length();
			WCLog.d("UpdateAPKManager", "[FileUtil][isDownloadedApk]localApkSize="+localApkSize+" serverApkSize="+serverApkSize);
			if (localApkSize != serverApkSize) {
				return false;
			} else {
				WCLog.d("UpdateAPKManager", "[FileUtil][isDownloadedApk]localApkSize==totalSize");
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * The size comes from available(), which returns an int cast to long. If the file cannot be
	 * opened or read, the method returns 0.
	 */
	public static long getFileSize(File f) {
		long size = 0;
		try (FileInputStream fis = new FileInputStream(f)) {
			size = (long) fis.available(); //返回的是字节大小
		} catch (FileNotFoundException e) {
			WCLog.d("UpdateAPKManager", "[FileUtil][getFileSize][FileNotFoundException]"+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			WCLog.d("UpdateAPKManager", "[FileUtil][getFileSize][IOException]"+e.getMessage());
			e.printStackTrace();
		}
		
		return size;
	}
}
