/*
 * REST result that carries file content as a single string, fileData.
 */
package com.telravio.android.rest.data;

public class ReadFileResult extends RestResult {
	public String fileData;
}
