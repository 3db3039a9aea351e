/*
 * Collects a diagnostic bundle for the device and starts log uploads through LogUploadService.
 * generateDeviceLogFile empties a LOG folder under the log directory and dumps logcat output into
 * it. It then adds a database copy, the preferences as JSON, a build-info JSON, the app's own log
 * files and any agent logs, zips the folder and returns the zip's path. The two send methods only
 * build or rewrite a JSON request with LogType 0 and start the upload service, and
 * clearDeviceLogFiles removes the LOG folder. Generation and clearing both take their base path
 * from getLogDirectoryPath, so they act on the same folder.
 */
package com.telravio.directcontrol.utilities;

import android.os.Environment;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.IOUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.PermissionUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.LogUploadService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DataExporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceLogUtils {
	private static final String TAG = "DeviceLogUtils";
	private static final String LOG_DIR_NAME = "LOG";
	private static final String LOG_NAME = "systemlog.txt";
	private static final String KEY_TOADDRESSES = "ToAddresses";
	
	private DeviceLogUtils(){

	}

	/**
	 * send the device log to the given email address(es).
	 * 
	 * @param emailAddress
	 */
	public static void sendDeviceLogViaCloudForUserManually(String emailAddress) {
		// Only the request JSON is built here; the bundle itself is not generated in this method.
		String uploadObject = generateDeviceLogUploadObject(emailAddress);
		LogUploadService.startLogUploadService(uploadObject);
		// The toast appears as soon as the service is started, not after the upload ends.
		Toast.makeText(
				TelravioApplication.getAppInstance(),
				R.string.the_email_address_the_log_will_be_sent_to,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * send the generated log file to the cloud as requested by a push
	 * message
	 */
	public static void sendDeviceLogViaCloudForPushMessage(final String script) {
		LogUtil.debug(TAG, "pushMessageValue = " + script);
		if (script != null) {
			try {
				// script must be a JSON object; on a parse error the error is logged and no upload
				// is started.
				JSONObject logMessage = new JSONObject(script);
				// overwrite LogType to "0" since it's for upload service
				logMessage.put("LogType", 0);
				LogUploadService.startLogUploadService(logMessage.toString());
			} catch (JSONException e) {
				LogUtil.error(TAG, "sendDeviceLogViaCloudForPushMessage: ", e);
			}
		}
		// The notification is shown whether or not an upload was started, including when script is
		// null.
		TelravioNotificationManager.getInstance().showNotification(1005);
	}

	/**
	 * generate log file and return the log path for zip process
	 */
	public static String generateDeviceLogFile() {
		TelravioApplication appContext = TelravioApplication.getAppInstance();

		String strSdPath = getLogDirectoryPath();

		String zipName = null;
		// logPath ends with a separator, so file names below are appended directly.
		String logPath = strSdPath + File.separator + LOG_DIR_NAME
				+ File.separator;
		File logFile = new File(logPath);
		boolean mkdirFlag = false;
		// An existing folder is emptied but kept, which counts as success; otherwise the mkdirs
		// result decides, and on failure null is returned.
		if (logFile.isDirectory()) {
			// clear all old log and folder
			File[] oldLogs = logFile.listFiles();
			for(File file: oldLogs){
				if (file.isDirectory()) {
					deleteFolder(file.getPath());
				} else {
					file.delete();
				}
			}
			mkdirFlag = true;
		} else {
			mkdirFlag = logFile.mkdirs();
		}
		if (!mkdirFlag) {
			return zipName;
		}
		
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			// dump the system log
			zipName = logPath + LOG_NAME;
			File logDir = new File(zipName);	
			logDir.delete();
			List<String> cmdList = new ArrayList<String>();			
			// "-d" makes logcat print the current buffer and exit, "-v time" adds timestamps, and
			// "-s *:V" selects every tag at verbose level.
			cmdList.add("logcat");
			cmdList.add("-v");
			cmdList.add("time");
			cmdList.add("-d");
			cmdList.add("-s");
			cmdList.add("*:V");
			String cmdStr[] = cmdList.toArray(new String[cmdList.size()]) ;
			Process process = Runtime.getRuntime().exec(cmdStr);
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line;
			// The whole dump is held in memory before it is written; readLine strips line endings,
			// so '\n' is appended back.
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			writer = new BufferedWriter(new FileWriter(logDir));
			writer.write(log.toString());
		} catch (IOException e) {
			LogUtil.error(TAG, "Failed to obtain system logs:", e);
		} finally {
			IOUtils.closeSilently(writer);
			IOUtils.closeSilently(reader);
		}	
		
		SimpleDateFormat sdf = null;
		// The database profiles file, please refer to DataExporter
		try {			
			// Save the database
			String srcDB = appContext.getFilesDir() + "/logs/";
			String dstDB = logPath + "profiles";
			exportDBFile(dstDB);
						
			// save user's preference data there
			String preferencePath = logPath + "preference.txt";
			exportSharedPreference(preferencePath);
			
			String buildInfoPath = logPath + "buildinfo.json";
			exportBuildInfo(buildInfoPath);
			
			// Save the logs
			copyFolder(srcDB, logPath);
			
			// Swaps the app's package name in the files directory path for the agent's package
			// name to find its folder.
			String agentDir = getAgentDir(appContext.getFilesDir().toString(), appContext.getPackageName());
			if (new File(agentDir).exists()) {
				copyAgentLogs(agentDir, logPath + "agent_log");
			}
		
			// zip the folder
			sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String fileName = sdf.format(new Date());
			// The zip is first written beside the LOG folder rather than inside it, so
			// zipDirectory never reads its own output while writing.
			String zipSdName = strSdPath + File.separator + LOG_DIR_NAME + fileName
					+ ".zip";
			File zipDestFileSD = new File(zipSdName);// for move destination
			zipDirectory(new File(logPath), zipDestFileSD);

			String zipDestName = logPath + File.separator + LOG_DIR_NAME + fileName
					+ ".zip";
			// moveFileTo keeps only one of the two files, so the checks below return whichever
			// copy survived.
			moveFileTo(zipDestFileSD.getAbsolutePath(), zipDestName);
			File movedZip = new File(zipDestName);
			if (movedZip.exists()) {
				zipName = movedZip.getAbsolutePath();
			} else if (zipDestFileSD.exists()) {
				zipName = zipDestFileSD.getAbsolutePath();
			}
		} catch (IOException e) {
			LogUtil.error(TAG, e);
		}
		return zipName;
	}

	/**
	 * clear the log file
	 */

	public static void clearDeviceLogFiles() {
		String strSdPath = getLogDirectoryPath();
		String logPath = strSdPath + File.separator + LOG_DIR_NAME
				+ File.separator;
		File logFile = new File(logPath);
		if (logFile.exists()) {
			FileUltility.deleteFolder(logFile);
		}
	}

	private static void deleteFile(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * copyFile reports no failure, so the source is deleted only when the copy matches its length.
	 */
	private static void moveFileTo(String sourceFile, String destFile) {
		copyFile(sourceFile, destFile);
		// File.length() is 0 for a missing file, so a copy that never happened leaves the source
		// in place and removes the empty destination.
		if (new File(destFile).length() == new File(sourceFile).length()) {
			deleteFile(sourceFile);
		} else {
			deleteFile(destFile);
		}
	}
	
	/**
	 * return the package path of Telravio agent
	 */
	private static String getAgentDir(String packageDir, String packageName){
		// replace substitutes every occurrence of packageName in the path, not just the last path
		// segment.
		return packageDir.replace(packageName, "com.telravio.agent.samsung");
	}
	
	private static void copyAgentLogs(String srcdir, String destdir){
		File srcFolder = new File(srcdir);
		File destFolder = new File(destdir);
		// check if the log files exist
		if (srcFolder.isDirectory()) {
			if (!destFolder.exists()) {
				destFolder.mkdir();
			}
			String logSrc = srcdir + File.separator + "log.txt";
			String logDest = destdir + File.separator + "log.txt";
			File logSrcFile = new File(logSrc);
			// Copies log.txt, then log_1.txt, log_2.txt and so on, stopping at the first missing
			// name; with no log.txt nothing is copied, even if numbered files exist.
			for (int i = 0; logSrcFile.exists(); ++i) {
				copyFile(logSrc, logDest);
				logSrc = srcdir + File.separator + "log_" + (i+1) + ".txt";
				logDest = destdir + File.separator + "log_" + (i+1) + ".txt";
				logSrcFile = new File(logSrc);
			}
		}
	}
	
	/**
	 * Overwrites destFile; a missing source is skipped without a message, and an I/O error is
	 * logged, which may leave a partial destination file.
	 */
	private static void copyFile(String sourceFile, String destFile){
		File source = new File(sourceFile);
		if (source.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				File destLogFile = new File(destFile);
				if (!destLogFile.exists()) {
					destLogFile.createNewFile();
				}

				in = new FileInputStream(source);
				out = new FileOutputStream(destLogFile);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

			} catch (IOException e) {
				LogUtil.error(TAG, e);
			} finally {
				IOUtils.closeSilently(in);
				IOUtils.closeSilently(out);
			}
		}
	}

	/**
	 * telravioLogFile is a folder path; each entry is copied flat into dstPath under the same
	 * name.
	 */
	private static void copyFolder(String telravioLogFile, String dstPath) {
		File copySrcFolder = new File(telravioLogFile);
		File destFolder = new File(dstPath);
		// step into the folder
		if (copySrcFolder.isDirectory()) {
			if (!destFolder.exists()) {
				destFolder.mkdir();
			}
			for (File file : copySrcFolder.listFiles()) {
				copyFile(telravioLogFile + File.separator + file.getName(),
						destFolder + File.separator + file.getName());
			}
		}
	}

	private static void zipDirectory(File directory, File zip)
			throws IOException {
		ZipOutputStream zos = null;
		// Removes an earlier zip so the stream starts a fresh archive.
		if (zip.exists()) {
			zip.delete();
		}
		try {
			zos = new ZipOutputStream(new FileOutputStream(zip));
			zip(directory, directory, zos);
		} finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	/**
	 * Recursive walk in which entry names are made relative to base, e.g. base /d/LOG and file
	 * /d/LOG/agent_log/log.txt give "agent_log/log.txt"; folders get no entries of their own, so
	 * empty ones are left out.
	 */
	private static void zip(File directory, File base, ZipOutputStream zos)
			throws IOException {
		File[] files = directory.listFiles();
		byte[] buffer = new byte[8192];
		int read = 0;
		FileInputStream in = null;
		try {
			for (int i = 0, n = files.length; i < n; i++) {
				if (files[i].isDirectory()) {
					zip(files[i], base, zos);
				} else {
					in = new FileInputStream(files[i]);
					ZipEntry entry = new ZipEntry(files[i].getPath().substring(
							base.getPath().length() + 1));
					zos.putNextEntry(entry);
					while (-1 != (read = in.read(buffer))) {
						zos.write(buffer, 0, read);
					}
					in.close();
				}
			}
		} finally {
			// Closes the stream still open when a read or write threw partway through a file.
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Depth-first: children are removed before the folder itself, since File.delete cannot remove
	 * a non-empty directory.
	 */
	private static void deleteFolder(String path) {
		File delLogFile = new File(path);
		if (delLogFile.isDirectory()) {
			for (File file : delLogFile.listFiles()) {
				if (file.isDirectory()) {
					deleteFolder(path + File.separator + file.getName());
				} else {
					file.delete();
				}
			}
			delLogFile.delete();
		}
	}
	
	private static void exportDBFile(String dstDB){
		// Need to copy the DB files as well
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		// The raw database file is copied to the "profiles" path before DataExporter works on that
		// copy.
		String srcDB = dbAdapter.getDBFilePath();
		copyFile(srcDB, dstDB);
		if (!ReleaseManager.isBraveBuild()) {
			// export the copied database in readable form
			DataExporter.exportDatabase(dstDB);
		}
	}
	
	private static void exportSharedPreference(String preferencePath){
		FileOutputStream output = null;
		Map<String, ?> preferencesMap = TelravioPreferenceUtils.getAll();
		// With no preferences, no preference.txt is written at all.
		if (preferencesMap != null && !preferencesMap.isEmpty()) {
			try {
				JSONObject preferenceJson = new JSONObject(preferencesMap);
				// DataExporter receives the JSON object before it is serialised, so any changes it
				// makes end up in the file.
				DataExporter.convertSharedPreference(preferenceJson);

				File preferenceFile = new File(preferencePath);
				if (preferenceFile.exists()) {
					preferenceFile.delete();
				}
				output = new FileOutputStream(preferenceFile);
				// Indented by two spaces per level.
				String jsonStr = preferenceJson.toString(2);
				output.write(jsonStr.getBytes());
			} catch (JSONException ex) {
				LogUtil.error(TAG, "exportSharedPreference", ex);
			} catch (IOException ex) {
				LogUtil.error(TAG, "exportSharedPreference", ex);
			} finally {
				IOUtils.closeSilently(output);
			}
		}		
	}
	
	private static void exportBuildInfo(String buildInfoPath){
		FileOutputStream output = null;
		// All fields are fixed literals, not read from the installed package at run time.
		JSONObject buildJSONObject = new JSONObject();
		try {
			buildJSONObject.put("appId", "com.samsung.knoxemm.mdm");
			buildJSONObject.put("brand", "samsung");
			buildJSONObject.put("audience", "dev");
			buildJSONObject.put("versionNumber", "19.5");
			buildJSONObject.put("buildNumber", "115");
			buildJSONObject.put("buildSuffix", "");
			buildJSONObject.put("buildType", "bare");
			
			File buildJsonFile = new File(buildInfoPath);
			if (buildJsonFile.exists()) {
				buildJsonFile.delete();
			}
			output = new FileOutputStream(buildJsonFile);
			String json = buildJSONObject.toString();
			output.write(json.getBytes());
		} catch (JSONException ex) {
			LogUtil.error(TAG, "Failed to generate build information", ex);
		} catch (IOException ex) {
			LogUtil.error(TAG, "Failed to write build information to file", ex);
		} finally {
			IOUtils.closeSilently(output);
		}
	}
	
	private static String generateDeviceLogUploadObject(String emailAddress) {
		JSONObject payload = new JSONObject();
		try {
			Map<String, String> toMap = new HashMap<String, String>();
			// Splits on commas or semicolons, e.g. "a,b;c" becomes "[a, b, c]"; emailAddress must
			// not be null.
			String addresses = Arrays.toString(emailAddress.split(",|;"));
			toMap.put(KEY_TOADDRESSES, addresses);
			// The map's toString gives {ToAddresses=[a, b, c]}, which the lenient org.json parser
			// accepts, reading '=' as the key separator.
			JSONObject emailPackage = new JSONObject(toMap.toString());
			payload.put("LogType", 0);
			payload.put("MailPayload", emailPackage.toString());
			payload.put("WifiOnly", false);
		} catch (JSONException e) {
			LogUtil.error(TAG, "generateDeviceLogUploadObject: ", e);
		}
		return payload.toString();
	}
	
	/**
	 * Get the path to the log directory. This directory is used to collect device logs.
	 * 
	 * @return The path to the directory where device logs will be placed, using external
	 * storage when it is permitted and writable, otherwise the internal files directory.
	 */
	private static String getLogDirectoryPath() {
		TelravioApplication appContext = TelravioApplication.getAppInstance();
		boolean canUseExternalStorage = false;
		// External storage is used only with storage permission and when the state is exactly
		// MEDIA_MOUNTED, which excludes read-only mounts.
		if (PermissionUtils.hasStoragePermission(appContext)) {
			String state = Environment.getExternalStorageState();
			canUseExternalStorage = !(Environment.MEDIA_MOUNTED_READ_ONLY
					.equals(state) || !Environment.MEDIA_MOUNTED.equals(state));
		}
		
		String path;
		if (canUseExternalStorage) {
			path = appContext.getExternalFilesDir(null).toString();
		} else {
			path = appContext.getFilesDir().toString();
		}
		
		LogUtil.debug(TAG, "getLogPath: " + path);
		return path;
	}
	
}
