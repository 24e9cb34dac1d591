/*
 * Appends each crash report as plain key=value lines to a crash.log file in a fixed folder on
 * external storage. send resolves the file, creates its folder and discards the log once it passes
 * 1 MB. It then appends the text that buildBody builds from the configured report fields, or from
 * a default set when none are configured. Write errors are logged rather than thrown, and the
 * writer is closed in a finally block.
 */
package org.acra.sender;

import static org.acra.ReportField.*;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;

public class StorageSender implements ReportSender {

	private static final String TAG = StorageSender.class.getSimpleName();
	private static final String FILEMANAGER_HIDEN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
																	+ File.separator + "com.zenrivo.watchcontrol";
	
	/**
	 * Fallback field list, used only when the ACRA configuration lists no custom report content.
	 */
	public static final ReportField[] DEFAULT_REPORT_FIELDS = {
			REPORT_ID, APP_VERSION_CODE, APP_VERSION_NAME, PACKAGE_NAME,
			FILE_PATH, PHONE_MODEL, BRAND, PRODUCT,
			TOTAL_MEM_SIZE, AVAILABLE_MEM_SIZE, CUSTOM_DATA,
			IS_SILENT, STACK_TRACE };
			
	private final Context mContext;
	
	public StorageSender(Context context) {
		this.mContext = context;
	}
	
	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {		
		File mLogFile = new File(FILEMANAGER_HIDEN_PATH, "crash.log");
		// The mkdirs result is not checked, so a missing folder surfaces only when the writer
		// fails to open.
		mLogFile.getParentFile().mkdirs();
		// start a new log once the current one exceeds 1 MB
		if (mLogFile.length() > (1024*1024)) {
			mLogFile.delete();
		}
		FileWriter fwriter = null;
		try {
			// Append mode keeps earlier reports, and after the size check has deleted the file
			// this starts a new one.
			fwriter = new FileWriter(mLogFile, true);
			String body = buildBody(errorContent);
			fwriter.append(body);
			fwriter.flush();
		} catch (Exception e) {
			Log.e(TAG, "Write crash.log failure");
		} finally {
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private String buildBody(CrashReportData errorContent) {
		ReportField[] fields = ACRA.getConfig().customReportContent();
		if (fields.length == 0) {
			fields = DEFAULT_REPORT_FIELDS;
		}
		
		final StringBuilder result = new StringBuilder();
		// Each entry starts with the local time at which it is written, followed by one
		// FIELD=value line per field.
		result.append("CRASH TIME").append("=");
		// format date string
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		result.append(sdf.format(new Date()));
		result.append('\n');
		
		for (ReportField field : fields) {
			result.append(field.toString()).append("=");
			result.append(errorContent.get(field));
			result.append('\n');
		}

		return result.toString();
	}
	
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Writable only when fully mounted, while the readable check below also accepts read-only
	    // mounts.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
}
