/*
 * Keeps the PIN policy XML in the app's private file storage and reads it back with the min and
 * max lengths taken from it by native methods. writePolicy removes any existing file before
 * writing. readPolicy falls back to a fixed 4–12 policy when the file cannot be read.
 */
package com.mideria.dialog;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PinPolicyFile 
{
  private static final String POLICY_FILE = "PinPolicy.xml";
  private final Context context;
  
  /**
   * Declared native; their results become PolicyData's minLength and maxLength.
   */
  private native int minPinLength(String policyXml);
  private native int maxPinLength(String policyXml);
  
  public static final class PolicyData
  { 
	public String xml;  
	public int minLength;
	public int maxLength;
  }
  
  public PinPolicyFile(final Context context)
  {
    this.context = context;
  }
  
  public PolicyData readPolicy()
  {
	PolicyData data = new PolicyData();
	
	try 
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		FileInputStream fis = context.openFileInput(POLICY_FILE);
        // Reads 100-byte chunks until read returns -1. It decodes as UTF-8 only after all bytes
        // are collected, so a multibyte character split across chunks still decodes correctly.
        byte[] buffer = new byte[100];
        int bytesRead;
        do
        {
   		    bytesRead = fis.read(buffer);
   		    if (bytesRead != -1)
   			    bos.write(buffer,0,bytesRead);
        }
        while (bytesRead != -1);
		fis.close();

	    data.xml = bos.toString("UTF-8");
        data.minLength = minPinLength(data.xml);	
        data.maxLength = maxPinLength(data.xml);
	} 
	catch (IOException e) 
	{
	   // Any IOException, including a missing file, yields this default policy with lengths 4 and
	   // 12.
	   data.xml = "<PinPolicy><Min>4</Min><Max>12</Max></PinPolicy>";
	   data.minLength = 4;	
       data.maxLength = 12;	
	}
	
    return data;	  
  }

  public boolean writePolicy(String policyXml)
  {
	boolean success = false;
	
	// Writes only after the delete succeeds. It returns false if either the delete or the write
	// fails.
	if (deletePolicy())
	{
		try
		{
			FileOutputStream fos = context.openFileOutput(POLICY_FILE, Context.MODE_PRIVATE);
			fos.write(policyXml.getBytes("UTF-8"));
			fos.close();
			success = true;
		}
		catch(IOException e)
		{

		}
	}
	
	return success;
  }

  public boolean deletePolicy()
  {
	boolean success = true;
	
	FileInputStream fis;
	try 
	{
		// Opening the file acts as an existence check; a missing file means nothing to delete and
		// counts as success.
		fis = context.openFileInput(POLICY_FILE);
	} 
	catch (FileNotFoundException e1) 
	{
		// nothing to delete
		return success;
	}

	try
	{
		fis.close();
	}
	catch(IOException e2)
	{
		success = false;
		return success;
	}

	success = context.deleteFile(POLICY_FILE);
	
	return success;
  }  
}
