/*
 * Sends debug messages to logcat. When the static LOG_TO_FILE flag is set, both d and e also
 * append a timestamped line to log.txt in an app-named folder on external storage. e writes only
 * to the file, so it is silent unless file logging is on. setLogToFile changes the flag for the
 * whole process.
 */
package com.zenrivo.watchcontrol.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {
	
	public final static String FILEMANAGER_HIDEN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.zenrivo.watchcontrol";
    public final static String FILEMANAGER_HIDEN_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.zenrivo.watchcontrol" + File.separator + "log.txt";
	
	//调试时为true,输出时为false
	public static boolean LOG_TO_FILE = false;
	
	public static void d(String tag, String msg) {
		Log.d(tag,msg);
		if(LOG_TO_FILE) {
			writeLogtoFile("D", tag, msg);
		}
	}
	
	public static void e(String tag, String msg) {
		if(LOG_TO_FILE) {
			writeLogtoFile("E", tag, msg);
		}
	}
	
	/**
	 * On each call, creates the folder and file if they are missing, then writes one tab-like line
	 * of time, level, tag and text. Failures are only printed, so the caller's message is lost
	 * without any error reaching it.
	 */
	private static void writeLogtoFile(String mylogtype, String tag, String text) {
        Date nowtime = new Date();
        SimpleDateFormat needsdf = new SimpleDateFormat("yyyy-MM-dd");
        needsdf.format(nowtime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String needWriteMessage = sdf.format(nowtime) + "    " + mylogtype + "    " + tag  + "    " + text + "\n";     
        File dirs = new File(FILEMANAGER_HIDEN_PATH);
        if (!dirs.exists()) {
        	dirs.mkdirs();
        }
        File file =new File(FILEMANAGER_HIDEN_FILE);
        if (!file.exists()) {
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
        try {
	        // Opening in append mode keeps earlier lines. The writer is opened and closed for
	        // every single message.
	        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true),"UTF-8");
	     		osw.write(needWriteMessage);
	     		osw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}     
	}
	
	public static void setLogToFile(boolean isLogToFile) {
		LOG_TO_FILE = isLogToFile;
	}
}
