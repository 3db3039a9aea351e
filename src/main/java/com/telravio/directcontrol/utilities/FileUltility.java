package com.telravio.directcontrol.utilities;

import android.content.Context;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.CertificateInfoSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.vpn.samsung.MyVPNConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.util.encoders.Base64;

/*
* Description: FileUtility provides utilities functions for file operation;
* 1. Create or save a file in the app's private files folder.
* 2. Read a file to a byte[]. It is used to read certificate file, PKCS#12 or AnyConnect P12 file to a byte[].
* 3. Install and remove certificates through the SAFE agent service.
**/

public final class FileUltility {
	
	public final static int ROOT_CERT = 0;
	public final static int CLIENT_CERT = 1;
	public final static String CERTRIFY_CERT_PREFIX = "telravio_";
	public final static String CERTIFICATE_ROOT_NAME = CERTRIFY_CERT_PREFIX + "cert_root";
	public final static String CERTIFICATE_ROOT_FILE_NAME = CERTIFICATE_ROOT_NAME + ".cer";
	
	public static final String TAG = "FileUltility";
	
	private FileUltility(){
		//avoid instance creation. Make constructor private
	}
	
	/**
	 * Create a file
	 * @param conten file's content
	 * @param path full file path
	 * @return True if create successfully
	 */
	public static boolean createFile(String conten, String path){
		// Writes the string to an absolute path, replacing any existing file. Null content returns
		// false before anything is deleted, so an existing file stays untouched.
		LogUtil.debug(TAG, "createFile start: " + path);
		boolean ok = false;
		if (conten == null) {
			LogUtil.debug(TAG, "createFile end: " + path);
			return ok ;
		}
		
		OutputStream contentOut = null ;
		File echofile = new File(path);
		// The old file is removed before the stream opens, so a failed open leaves nothing at the
		// path rather than the old content.
		if(echofile.exists()){
			echofile.delete();
		}				
		try{
			contentOut = new FileOutputStream(echofile);
	    	// getBytes() encodes with the platform default charset.
	    	byte[] bContent = conten.getBytes();
	    	contentOut.write(bContent);		    
	    	contentOut.flush();
	    	ok = true;
            }
            catch(FileNotFoundException fe){
                LogUtil.error(TAG, fe.getMessage());
            }
            catch(IOException e){		
                LogUtil.error(TAG, e.getMessage());
            }
            finally{
                // Runs on every path; contentOut is still null if the FileOutputStream constructor
                // threw, and closeSilently accepts null.
                IOUtils.closeSilently(contentOut);
            }	
		
		LogUtil.debug(TAG, "createFile end: " + path);
		return ok ;
	}
	
	/**
	 * Save certificate BASE64 data into file
	 * @param certData Certificate data in BASE64 encoding 
	 * @param fileName File name to save in file
	 * @return True if successful
	 */
	public static boolean saveFile(String certData, String fileName){
		// Base64-decodes certData and stores the bytes through the byte[] overload. A null input
		// returns false without touching any existing file, and input that decodes to zero bytes
		// also returns false.
		boolean result = false ;

		// try to get certificate data in bytes
		if (certData != null) {
			// decode the base64
			final byte[] bytes = Base64.decode(certData);
			result = saveFile(bytes, fileName);
		}

		LogUtil.debug(TAG, "saveFile-end. result:" + result);
		return result;
	}
	
	/**
	 * Save certificate data into file
	 * @param certData Certificate data in bytes 
	 * @param fileName File name to save in file
	 * @return True if successful
	 */
	public static boolean saveFile(byte[] certData, String fileName){
		// Null or empty data returns false and leaves any existing file in place. Otherwise the
		// old file is removed first, so a failure leaves no file under the name rather than stale
		// content.
		LogUtil.debug(TAG, "saveFile-start certData bytes: ");
		boolean result = false;
		if (certData != null && certData.length > 0) {
			// delete the file if it is existing firstly
			FileUltility.deleteFile(fileName);
			OutputStream output = null ;			
			try{
				// all cert files are stored in the app's private files folder
				// use openFileOutput to make sure the file owner is Telravio. Then we could access it later.
				output = TelravioApplication.getAppInstance().openFileOutput(fileName, Context.MODE_PRIVATE);			
				output.write(certData);
				result = true;
	        }
	        catch(FileNotFoundException fe){
	            LogUtil.error(TAG, fe.getMessage());
	        }
	        catch(IOException e){		
	            LogUtil.error(TAG, e.getMessage());
	        }
	        catch (IllegalArgumentException e1) {
				LogUtil.error(TAG, e1.getMessage());
			} 
	        finally{
	            IOUtils.closeSilently(output);
	        }
			
			// A write that failed midway can leave a partial file; removing it keeps
			// isFileExisting from reporting a half-written cert.
			if (!result) {
				// delete it since we failed to save it
				FileUltility.deleteFile(fileName);
			}
		}

		LogUtil.debug(TAG, "saveFile-end certdata bytes. result:" + result);
		return result;
	}
	
	/**
	 * Check if a file is existing. Assume it is stored in app's file folder for vpn cert
	 * @param fileName
	 * @return true if the file exists
	 */
	public static boolean isFileExisting(String fileName){
		//the vpnclient cert should be stored in private path of Telravio agent
		Context context = TelravioApplication.getAppInstance();
		// Resolves under the same folder that openFileOutput and Context.deleteFile use, so
		// fileName must be a bare name.
		File file = new File (context.getFilesDir() + "/" + fileName);
		return file.exists();
		
	}
	
	// Delete a given file
	public static synchronized boolean deleteFile(String fileName) {
		// Returns false both when the file is absent and when the delete fails.
		boolean res = false;

		if (isFileExisting(fileName)) {
			LogUtil.debug(TAG, "file exists, delete it:" + fileName);
			Context context = TelravioApplication.getAppInstance();
			// the file is deleted from the app's private files folder
			res = context.deleteFile(fileName);
		}
		
		return res;
	}	
	
	/**
	 * Read content of a file in the app's private files folder to byte[].
	 * @param fileName
	 * @return file content, or null if the name is null or the file is not found
	 * @throws IOException 
	 */
	public static byte[] read2array(String fileName) throws IOException {
		// Returns null for a null name or a missing file, which is logged, not thrown. Other read
		// failures and files over Integer.MAX_VALUE bytes throw IOException.
		if (fileName == null)
			return null;
		final Context context = TelravioApplication.getAppInstance();
		//The client cert is stored in Telravio agent's private files folder
		final File file = new File (context.getFilesDir() + "/" + fileName); 
		
		byte[] buf = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
			final long fileSize = file.length();

			// A byte[] is indexed by int, so a larger file cannot fit in one array.
			if (fileSize > Integer.MAX_VALUE) {
				throw new IOException("The file is too big");
			}

			buf = new byte[(int) fileSize];

			// be ready to handle partial read of the file!
			int offset = 0;

			// read the content into the buffer. may need several passes to complete.
			int numRead = fs.read(buf, offset, buf.length - offset);
			// read() may return fewer bytes than asked for, so it is called until the buffer is
			// full or it returns -1. For a 0-byte file the loop is skipped and an empty array is
			// returned.
			while (offset < buf.length && numRead >= 0) {
				offset += numRead;
				numRead = fs.read(buf, offset, buf.length - offset);
			}

			// Reaching end of stream before the buffer is full means the file shrank after its
			// length was taken.
			if (offset < buf.length) {
				throw new IOException("The file was not completely read: " + file.getName());
			}
		} catch (final FileNotFoundException e) {
			LogUtil.warning(TAG, e);
		} finally {
			// close the file stream!
			IOUtils.closeSilently(fs);
		}

		return buf;
	}


	/**
	 * Read content of a file given by absolute path to byte[].
	 * @param filePath
	 * @return file content
	 * @throws IOException
	 */
	public static byte[] read2ArrayAbsolutePath(String filePath) throws IOException {
		// Same read loop as read2array, but it takes an absolute path and every failure, including
		// a missing file, throws IOException. A null, empty or whitespace-only path is rejected up
		// front.
		if (StringUtils.isBlank(filePath))
		{
			throw new IOException("path is empty");
		}

		final File file = new File (filePath);

		byte[] buf = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
			final long fileSize = file.length();

			if (fileSize > Integer.MAX_VALUE) {
				throw new IOException("The file is too big");
			}

			buf = new byte[(int) fileSize];

			// be ready to handle partial read of the file!
			int offset = 0;

			// read the content into the buffer. may need several passes to complete.
			int numRead = fs.read(buf, offset, buf.length - offset);
			while (offset < buf.length && numRead >= 0) {
				offset += numRead;
				numRead = fs.read(buf, offset, buf.length - offset);
			}

			if (offset < buf.length) {
				throw new IOException("The file was not completely read: " + file.getName());
			}
		} finally {
			// close the file stream!
			IOUtils.closeSilently(fs);
		}

		return buf;
	}

	// Install cert to Samsung keystore through remote service (Should be called asynchronously)
	// certType 0 - root cert, 1 - client cert(pair).
	public static boolean installCertificate(
			final ISAFEAgentService service, final int certType,
			final String certName, final String fileName, final String password,
			int asType) {
		// Blocks on a remote call. Returns false if the service is null, the file cannot be read
		// or the call throws; otherwise it returns the service's result. fileName is read from the
		// app's private files folder.
		boolean ok = false;
		LogUtil.debug(TAG, "installCertificate-Begin");

		if (service == null) {
			LogUtil.debug(TAG, "service is null");
		} else {
			try {
				// Read filename to bytes
				final byte[] bytes = FileUltility.read2array(fileName);
				// read2array returns null for a missing file; in that case nothing is sent to the
				// service.
				if (bytes != null) {
					// Install certificate
					ok = service.installCertificate(certType, bytes, certName,
							password, asType);
				}
			} catch (final RemoteException re) {
				LogUtil.error(TAG, "installCertificate", re);
			} catch (final IOException ioe) {
				LogUtil.error(TAG, "installCertificate", ioe);
			} 

			LogUtil.debug(TAG, "installCertificate-End result: " + ok);
		}

		return ok;
	}
	
	// Read defalt cert pfx file and install to samsung certificate manager
	public static boolean installClientCertificateAnyConnect(final MyVPNConfiguration vpnInDB, final ISAFEAgentService service){
		// Skips the install when the cert stored as telravio_cert_vpn_client is already among the
		// anyconnect client certs. Otherwise it installs telravio_cert_vpn_client.pfx from the
		// private files folder with the password from vpnInDB.
		boolean ok = false;
		if (service == null) {
			LogUtil.debug(TAG, "service is null");
		}
		else{
			try {
				List<CertificateInfoSAFE> list =
						service.getClientCertificates("anyconnect");
				CertificateInfoSAFE oldCert =
						service.getInstalledCertificate("telravio_cert_vpn_client", 4);
				// Without both the installed cert and the list there is nothing to compare, so the
				// file is installed whenever it can be read.
				if (oldCert != null && list != null) {
					for (CertificateInfoSAFE info : list) {
						// Matching compares mCertificate only.
						if (info.mCertificate.equals(oldCert.mCertificate)) {
							//it means the installed cert is the new generated cert
							ok = true;
							break;
						}
					}

					if(!ok){
						// Read filename to bytes
						final byte[] bytes = FileUltility.read2array("telravio_cert_vpn_client.pfx");
						if (bytes != null) {
							// Install certificate
							ok = service.installClientCertificate("anyconnect",
									bytes, vpnInDB.mClientCertPassword);
						}
					}
				} else {
					// Read filename to bytes
					final byte[] bytes = FileUltility.read2array("telravio_cert_vpn_client.pfx");
					if (bytes != null) {
						// Install certificate
						ok = service.installClientCertificate("anyconnect",
								bytes, vpnInDB.mClientCertPassword);
					}
				}
					    	
			}catch(final RemoteException re){
				LogUtil.error(TAG, "installClientCertificateAnyConnect", re);
			} catch (final IOException ioe) {
				LogUtil.error(TAG, "installClientCertificateAnyConnect", ioe);
			}
			
			LogUtil.debug(TAG, "installTelravioCert-End");
		}
		
		return ok;
	}
	
	// Remove Telravio certificates from Samsung keystore through remote service (Should be called asynchronously)
	public static boolean removeTelravioCert(final ISAFEAgentService service, final String certName,
			final int certificateType, final int asType) {		
		// The result defaults to true, so a certificate that doesn't exist, or a RemoteException,
		// counts as success. Only a null service or a remove reported as failed returns false.
		LogUtil.debug(TAG, "removeTelravioCert:" + certName + " type: "+ certificateType);
		boolean ok = true;

		if (service == null) {
			ok = false;
		} else {
			try {
				// Check if the certificate is existing
				boolean isExist = isCertExist(service, certificateType, certName, asType);
				if (isExist) {
					ok = service.removeCertificate(certName, certificateType, asType);

					LogUtil.debug(TAG, "remove vpn client cert: " + ok);
				}
			} catch (RemoteException e) {
				LogUtil.debug(TAG, e.getMessage());
			}

			LogUtil.debug(TAG, "removeAllVPNCertificate-end");
		}

		return ok;
	}

	/**
	 * Remove all Telravio certificates
	 * @param service
	 */
	public static void removeAllTelravioCerts(
			final ISAFEAgentService service) {
		// Removes certificates by the CERTRIFY_CERT_PREFIX name prefix; a failure is only logged.
		LogUtil.debug(TAG, "removeAllTelravioCerts-Begin");

		if (service == null) {
			LogUtil.debug(TAG, "service is null");
		} else {
			try {
				// Remove the certificates
				service.removeAllTelravioCertificate(CERTRIFY_CERT_PREFIX);
			} catch (RemoteException e) {
				LogUtil.error(TAG, e);
			}

			LogUtil.debug(TAG, "removeAllTelravioCerts-End");
		}
	}

	/**
	 * Remove all Telravio certificate files
	 */
	public static void removeAllTelravioCertFiles() {
		// Deletes every file in the private files folder that ends in .key, .cer or .pfx, whatever
		// its prefix. The suffix match is case-sensitive and subfolders are not entered.
		LogUtil.debug(TAG, "removeAllTelravioCertFiles-Begin");

		String fileNamePrivateKey = ".key";
		String fileNameRootCert = ".cer";
		String fileNameClientCert = ".pfx";

		// find out all files and delete them
		Context context = TelravioApplication.getAppInstance();
		File appPrivateFolder = new File(context.getFilesDir() + "/");

		File[] files = appPrivateFolder.listFiles();
		for (File file : files) {
			String fileName = file.getName();
			LogUtil.debug(TAG, "fileName: " + fileName);

			// deleteFile resolves the bare name in this same folder, so it removes exactly this
			// file.
			if (file.getName().endsWith(fileNamePrivateKey) || file.getName().endsWith(fileNameRootCert)
					|| file.getName().endsWith(fileNameClientCert)) {
				// it is a Telravio file
				deleteFile(fileName);
			}
		}

		LogUtil.debug(TAG, "removeAllTelravioCertFiles-End");
	}

	/**
	 * Check if a cert exist with given the cert name and type
	 * @param service - ISAFEAgentService
	 * @param certType - type 0 (Root cert), 1 (Client cert)
	 * @param certName
	 * @param asType - keystore type
	 * @return true if the certificate exists
	 */
	public static boolean isCertExist(final ISAFEAgentService service, final int certType,
									  final String certName, final int asType) {
		// Returns false on RemoteException, so an unreachable service reads as "not installed".
		// service must not be null.
		LogUtil.debug(TAG, "isCertExist-begin certType: " + certType + " certName: " + certName);
		boolean result = false;
		try {
			// ask the service whether the certificate is existing
			result = service.doesCertificateExist(certName, certType, asType);

		} catch (RemoteException e1) {
			LogUtil.error(TAG, "isCertExist", e1);
		}

		LogUtil.debug(TAG, "isCertExist-end found: " + result);

		return result;
	}	
	
	/**
	 * Deletes depth-first, contents before the folder, because File.delete fails on a non-empty
	 * directory. Failures are ignored, and a path that is not a directory (listFiles returns null)
	 * is simply deleted.
	 */
	public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                	deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }
}
