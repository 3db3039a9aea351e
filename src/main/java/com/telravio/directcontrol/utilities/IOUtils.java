package com.telravio.directcontrol.utilities;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
* Description: Provides utility helper functions that related with IO stream
**/

public final class IOUtils {

	private static final String TAG = "IOUtils";
	private IOUtils(){
		//avoid instance creation. Make constructor private
	}
	
	/**
	 * Call close without throws exception. It is used to close IO stream silently under exception scenarios. 
	 * @param closeable to close
	 */
	public static void closeSilently(final Closeable closeable) {
		// Null is accepted so finally blocks can pass a stream whose constructor threw.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final IOException e) {
				LogUtil.warning(TAG, e.getMessage());
			}
		}
	}

	public static byte[] readBytes(File inputFile) {
		// Reads the whole file in 1024-byte chunks without needing its length first. Returns null
		// if the file is missing or any read fails, never a partial array.
		byte[] result = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteBuffer = null;
		try {
			inputStream = new FileInputStream(inputFile);
			int buffersize = 1024;
			byteBuffer = new ByteArrayOutputStream();
			int read = -1;
			byte[] tempBuffer = new byte[buffersize];
			while ((read = inputStream.read(tempBuffer)) != -1) {
				byteBuffer.write(tempBuffer, 0, read);
			}
			result = byteBuffer.toByteArray();
		} catch (FileNotFoundException e) {
			LogUtil.warning(TAG, e.getMessage());
		} catch (IOException e) {
			LogUtil.warning(TAG, e.getMessage());
		} finally {
			closeSilently(inputStream);
			closeSilently(byteBuffer);
		}
		
		return result;
	}
}
