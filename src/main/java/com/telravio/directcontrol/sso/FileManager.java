/*
 * Bridges file requests from other apps to a cloud REST file store. Each of the write, read and
 * delete methods builds a storage path scoped to the calling package and this device's UDID, then
 * makes one REST call. The outcome comes back as a response object, and none of the three throws.
 * Success or a server-reported failure is taken from the result's success flag and message, while
 * transport and HTTP errors are mapped to separate response codes by a fixed order of catch
 * clauses. The class keeps no per-request state, so the single lazily created instance can serve
 * calls in any order.
 */
package com.telravio.directcontrol.sso;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.ReadFileResult;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.sso.aidl.FileReadResponse;
import com.telravio.android.sso.aidl.ServiceResponseBase;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;

import java.io.IOException;
import java.net.UnknownHostException;

public final class FileManager {
	private static final String TAG = "FileManager";
	/**
	 * Prefix of every path built by getFilePath; the per-package and per-device segments follow
	 * it.
	 */
	private static final String ROOT_PATH = "~/SDKApps/";
	//web service will return this message id when file not found.
	private static final String MESSAGE_ID_FILE_NOT_FOUND_EXCEPTION = "_I18N_Telravio.Cloud.Core.Data.NotFoundException";
	private static FileManager mInstance = null;

	private FileManager() {

	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; the instance is
	 * created on first use and then kept.
	 */
	public static synchronized FileManager getInstance() {
		if (mInstance == null) {
			mInstance = new FileManager();
		}
		return mInstance;
	}

	/**
	 * Uploads fileData to the path derived from callerPackage and fileName. Every failure becomes
	 * one of the FAILURE codes on the returned response instead of an exception.
	 */
	public ServiceResponseBase writeFileToCloud(String fileName,
			byte[] fileData, int fileScope, String callerPackage) {
		LogUtil.info(TAG, "Enter writeFileToCloud");
		ServiceResponseBase rsp = new ServiceResponseBase();
		TelravioApplication app = TelravioApplication.getAppInstance();
		TelravioRestService restService = RestServiceFactory
				.createRestService(app);
		String filePath = getFilePath(fileName, callerPackage, app);
		LogUtil.debug(TAG, "writeFileToCloud:" + filePath);
		try {
			RestResult result = restService.writeFile(filePath, fileData);
			// A request the server accepted but marked unsuccessful keeps the server's own
			// message, so callers see its reason text.
			if (result.success) {
				rsp.setResponseCode(ServiceResponseBase.SUCCESS);
				rsp.setMessage("Write File to cloud successful");
			} else {
				String msg = result.message;

				rsp.setResponseCode(ServiceResponseBase.FAILURE);
				rsp.setMessage(msg);
			}
		} catch (UnknownHostException ex) {
			// Detect the network is not connected.
			LogUtil.warning(TAG,
					"Failed to resolve host due to network errors");
			// UnknownHostException is a subclass of IOException, so its handler must stay ahead of
			// the IOException one. Both map to FAILURE_NETWORK_ERROR; this branch only adds its
			// own log line.
			rsp.setResponseCode(ServiceResponseBase.FAILURE_NETWORK_ERROR);
			rsp.setMessage(ex.getMessage());
		} catch (TelravioHttpException ex) {
			// Detect the server response code.
			LogUtil.debug(TAG, "writeFileToCloud response code from server :"
					+ ex.getStatusCode());
			// Every HTTP error status becomes FAILURE_INTERNAL_SERVER_ERROR, and the status
			// appears only in the message text. For example, a 404 gives a message ending in
			// "status404", since no space is inserted.
			rsp.setResponseCode(ServiceResponseBase.FAILURE_INTERNAL_SERVER_ERROR);
			rsp.setMessage("writeFileToCloud response code from server failed with status"
					+ ex.getStatusCode());
		} catch (IOException ex) {
			LogUtil.warning(TAG,
					"Failed with ioexception due to network errors");
			rsp.setResponseCode(ServiceResponseBase.FAILURE_NETWORK_ERROR);
			rsp.setMessage(ex.getMessage());
		} catch (Exception ex) {
			LogUtil.warning(TAG, "Failed to write filer:" + ex);
			// Last-resort handler: anything not caught above, including runtime exceptions,
			// becomes a plain FAILURE carrying the exception's message, which may be null.
			rsp.setResponseCode(ServiceResponseBase.FAILURE);
			rsp.setMessage(ex.getMessage());
		}
		return rsp;
	}

	/**
	 * Downloads the file at the caller's path. On success the content arrives as a string and is
	 * returned as its UTF-8 bytes.
	 */
	public FileReadResponse readFileFromCloud(String fileName,
			String callerPackage) {
		LogUtil.info(TAG, "Enter readFileFromCloud");
		FileReadResponse rsp = new FileReadResponse();
		TelravioApplication app = TelravioApplication.getAppInstance();
		TelravioRestService restService = RestServiceFactory
				.createRestService(app);
		String filePath = getFilePath(fileName, callerPackage, app);
		LogUtil.debug(TAG, "readFileFromCloud:" + filePath);
		try {
			ReadFileResult result = restService.readFile(filePath);
			if (result.success) {
				rsp.setResponseCode(ServiceResponseBase.SUCCESS);
				String fileData = result.fileData;
				// Starts as an empty array, so a success without content still returns non-null
				// data of length zero.
				byte[] fileBytes = new byte[0];
				if (fileData != null) {
					// The string is encoded as UTF-8, so a character such as é comes back as two
					// bytes.
					fileBytes = fileData.getBytes("UTF-8");
					rsp.setFileData(fileBytes);
				} else {
					rsp.setFileData(fileBytes);
				}
				rsp.setMessage("Read File to cloud successful");
			} else {
				String msg = result.message;
				String msgId = result.messageId;
				// FAILURE is set first and is refined only when the server's message id marks a
				// missing file, compared ignoring case. A null messageId makes the comparison
				// throw, and the final catch turns that back into FAILURE.
				rsp.setResponseCode(ServiceResponseBase.FAILURE);
				if (msgId
						.equalsIgnoreCase(MESSAGE_ID_FILE_NOT_FOUND_EXCEPTION)) {
					rsp.setResponseCode(ServiceResponseBase.FAILURE_FILE_NOT_FOUND_EXCEPTION);
				}
				rsp.setMessage(msg);
			}
		} catch (UnknownHostException ex) {
			// Detect the network is not connected.
			LogUtil.warning(TAG,
					"Failed to resolve host due to network errors");
			rsp.setResponseCode(ServiceResponseBase.FAILURE_NETWORK_ERROR);
			rsp.setMessage(ex.getMessage());
		} catch (TelravioHttpException ex) {
			// Detect the server response code.
			LogUtil.debug(TAG, "readFileFromCloud response code from server :"
					+ ex.getStatusCode());
			rsp.setResponseCode(ServiceResponseBase.FAILURE_INTERNAL_SERVER_ERROR);
			rsp.setMessage("readFileFromCloud response code from server failed with status"
					+ ex.getStatusCode());
		} catch (IOException ex) {
			LogUtil.warning(TAG,
					"Failed with ioexception due to network errors");
			rsp.setResponseCode(ServiceResponseBase.FAILURE_NETWORK_ERROR);
			rsp.setMessage(ex.getMessage());
		} catch (Exception ex) {
			LogUtil.warning(TAG, "Failed to write filer:" + ex);
			rsp.setResponseCode(ServiceResponseBase.FAILURE);
			rsp.setMessage(ex.getMessage());
		}
		return rsp;
	}

	/**
	 * Deletes the file at the same caller-scoped path that write and read use, with the same
	 * mapping of results and exceptions as write.
	 */
	public ServiceResponseBase deleteFileFromCloud(String fileName,
			String callerPackage) {
		LogUtil.info(TAG, "Enter deleteFileFromCloud");
		ServiceResponseBase rsp = new ServiceResponseBase();
		TelravioApplication app = TelravioApplication.getAppInstance();
		TelravioRestService restService = RestServiceFactory
				.createRestService(app);
		String filePath = getFilePath(fileName, callerPackage, app);
		LogUtil.debug(TAG, "deleteFileFromCloud:" + filePath);
		try {
			RestResult result = restService.deleteFile(filePath);
			if (result.success) {
				rsp.setResponseCode(ServiceResponseBase.SUCCESS);
				rsp.setMessage("Delete File to cloud successful");
			} else {
				String msg = result.message;
				rsp.setResponseCode(ServiceResponseBase.FAILURE);
				rsp.setMessage(msg);
			}
		} catch (UnknownHostException ex) {
			// Detect the network is not connected.
			LogUtil.warning(TAG,
					"Failed to resolve host due to network errors");
			rsp.setResponseCode(ServiceResponseBase.FAILURE_NETWORK_ERROR);
			rsp.setMessage(ex.getMessage());
		} catch (TelravioHttpException ex) {
			// Detect the server response code.
			LogUtil.debug(TAG,
					"deleteFileFromCloud response code from server :"
							+ ex.getStatusCode());
			rsp.setResponseCode(ServiceResponseBase.FAILURE_INTERNAL_SERVER_ERROR);
			rsp.setMessage("deleteFileFromCloud response code from server failed with status"
					+ ex.getStatusCode());
		} catch (IOException ex) {
			LogUtil.warning(TAG,
					"Failed with ioexception due to network errors");
			rsp.setResponseCode(ServiceResponseBase.FAILURE_NETWORK_ERROR);
			rsp.setMessage(ex.getMessage());
		} catch (Exception ex) {
			LogUtil.warning(TAG, "Failed to write filer:" + ex);
			rsp.setResponseCode(ServiceResponseBase.FAILURE);
			rsp.setMessage(ex.getMessage());
		}
		return rsp;
	}

	/**
	 * Builds ROOT_PATH/callerPackage/UDID/fileName. For example, package com.example.app, UDID abc
	 * and file notes.txt give ~/SDKApps/com.example.app/abc/notes.txt, so two apps or two devices
	 * using the same file name reach different paths. fileName is appended as given, so any
	 * slashes in it add further directory levels.
	 */
	private String getFilePath(String fileName, String callerPackage,
			TelravioApplication app) {
		return ROOT_PATH
				+ callerPackage
				+ "/"
				+ BaseComponentHolder.getBaseComponent().getDeviceProfile()
						.getDeviceUDID() + "/" + fileName;
	}
}
