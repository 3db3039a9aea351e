/*
 * Wraps a file name that is resolved against one shared storage directory, set by
 * setApplicationContext, and offers append, overwrite, read, length and delete on it, plus static
 * helpers that zip, list and rename files by name. Each method builds a fresh File from
 * storageDirectory and fileName, so nothing is held open between calls. Across the helpers a
 * length of zero means "absent", so empty and missing files are treated alike. getAbsolutePath
 * creates an empty file when none exists, so asking for a path has a side effect on disk.
 */
package com.mideria.logging;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides methods to perform file operations
 */
public class ApplicationFile
{
	/**
	 * Name relative to storageDirectory; it is resolved again on every call, so a later
	 * setApplicationContext changes where it points.
	 */
	private String fileName;

    /**
     * Static state shared by every instance; until setApplicationContext runs, storageDirectory is
     * null and File(null, name) resolves the bare name on its own.
     */
    private static Context appContext = null;
    private static File storageDirectory = null;

	/**
	 * Creates a new application file object with the given file name
	 * @param fileName
	 */
	public ApplicationFile(String fileName)
	{
		this.fileName = fileName;

        // The constructor only logs the directory; it neither checks nor creates the file.
        if(storageDirectory != null)
            Log.v("com.mideria.mcm", "External Storage directory: " + storageDirectory.getAbsolutePath());
        else
            Log.e("com.mideria.mcm", "Failed to get External Storage directory");
	}

    /**
     * Stores the file under its bare name rather than its full path, copying in 1 KB chunks until
     * read returns -1; the input stream is closed in the finally block even if a write fails.
     */
    private static void addFileToZip(ApplicationFile appFile, ZipOutputStream zos)
            throws FileNotFoundException, IOException {

        String filePath = appFile.getAbsolutePath();
        Log.d("com.mideria.mcm", "Writing '" + filePath + "' to zip file");

        File file = new File(filePath);
        FileInputStream inputStream = new FileInputStream(file);
        try {
        ZipEntry entry = new ZipEntry(appFile.getFileName());
        zos.putNextEntry(entry);

        byte[] buffer = new byte[1024];

        for(;;){

            int read;

            if((read = inputStream.read(buffer))<0){
                break;}

            zos.write(buffer, 0, read);

        }

        zos.closeEntry();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Skips names whose file is missing or empty, so for [a (10 bytes), b (missing)] the zip holds
     * only a, and when every file is skipped no zip is created and false is returned. Any
     * exception is logged and gives false, and because deletion comes after zipping, source files
     * are then left in place.
     */
    public static boolean createZipFile(String zipFilePath, List<String> files, boolean deleteSourceFiles) {
        try {
            List<String> fList = new ArrayList<String>();

            for(String filePath : files) {
                if(new ApplicationFile(filePath).getLength() != 0)
                    fList.add(filePath);
            }

            if(!fList.isEmpty()) {
                ApplicationFile zipFile = new ApplicationFile(zipFilePath);
                // getAbsolutePath creates an empty zip file first; if that fails it returns "",
                // and opening "" throws FileNotFoundException, which the outer catch turns into
                // false.
                FileOutputStream fos = new FileOutputStream(zipFile.getAbsolutePath());
                ZipOutputStream zos = new ZipOutputStream(fos);
                try {

                for(String filePath : fList) {
                    ApplicationFile file = new ApplicationFile(filePath);
                    addFileToZip(file, zos);
                }
                } finally {
                // Closing the zip stream writes the zip's directory, which must happen before the
                // source files are deleted.
                zos.close();
                fos.close();
                }

                if(deleteSourceFiles){
                    // Walks the original list, including the skipped names; deleteFile simply
                    // returns false for those that do not exist.
                    for(String file : files)
                    {
                     new ApplicationFile(file).deleteFile();
                    }


                }
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.e("com.mideria.mcm", "Error creating zip file: " + ex.getMessage());
        }

        return false;
    }

    public static List<String> listZipFiles() {
        // Returns an empty list while no storage directory is set. listFiles returns null on an
        // I/O error, which the loop treats as no files.
        if(storageDirectory == null)
            return new ArrayList<String>();
        File[] files = storageDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Case-sensitive suffix match; only bare names are returned, not paths.
                return filename.endsWith(".zip");

            }
        });

        ArrayList<String> fileList = new ArrayList<String>();

        for(int i = 0; files != null && i <= files.length-1; i++) {
            fileList.add(files[i].getName());
        }

        return fileList;
    }

    /**
     * Returns true without renaming when the old file is missing or empty, and returns false when
     * the target already has content. For example, with a 5-byte old file and a missing target,
     * renameTo runs; with a 3-byte target, the result is false.
     */
    public static boolean renameFile(String oldName, String newName)
    {
        boolean result = false;
        ApplicationFile oldfile = new ApplicationFile(oldName);
        if(oldfile.getLength()==0){
            result = true;
        }
        else
            {
            ApplicationFile newfile = new ApplicationFile(newName);
            if(newfile.getLength()==0)
            {
                // getAbsolutePath on newfile (375) creates an empty file at the target name before
                // renameTo runs.
                File file = new File(oldfile.getAbsolutePath());
                if(file.renameTo(new File(newfile.getAbsolutePath())))
                    result = true;
            }
        }
        return result;
    }



    /**
     * Sets the context for the default application file storage directory
     * @param context
     */
    public static void setApplicationContext(Context context)
    {
        // getExternalFilesDir can return null when external storage is unavailable; the
        // constructor then logs an error.
        appContext = context;
        storageDirectory =  appContext.getExternalFilesDir(null);
    }


	
	/**
	 * Deletes the file managed by this object
	 * @return true, if the delete was successful
	 */
	public boolean deleteFile()
	{
		File file = new File(storageDirectory, fileName);
		if(file.exists())
			return file.delete();
		else
			return false;
	}
	
	/**
	 * Creates the file if it is missing and appends the text as UTF-8; returns false only when
	 * creation fails or an IOException is logged.
	 */
	public boolean appendText(String text)
	{
		boolean result = false;
		
		File file = new File(storageDirectory, fileName);
		
		try 
		{
			if(file.exists() || file.createNewFile())
			{
				OutputStreamWriter appendingOutputStream = new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"));
	            
				try {
				appendingOutputStream.write(text);
				} finally {
				appendingOutputStream.close();
				}
	            
				result = true;
			}
		} 
		catch (IOException e) 
		{
			Log.e("com.mideria.mcm", "Error appending to log file: " + e.getMessage()); 
		}
		
		return result;
	}
	
	/**
	 * Gets the length of the file managed by this object
	 */
	public long getLength()
	{
		// Returns 0 both for a missing file and for an empty one, so callers cannot tell the two
		// apart.
		File file = new File(storageDirectory, fileName);
		long length = 0;
		
		if(file.exists())
		{
			length = file.length();
		}
		
		return length;
	}
	
	/**
	 * Gets the absolute path of the file
	 * @return path
	 */
	public String getAbsolutePath()
	{
		// Returns "" when the file cannot be created, and callers pass that value on as a path.
		File file = new File(storageDirectory, fileName);
		String absolutePath = "";

		// Can't access the log file if we don't create it first...
		if(!file.exists())
		{
			try
			{
				if(!file.createNewFile())
					return absolutePath;
			}
			catch(IOException e)
			{
				Log.e("com.mideria.mcm", "Error creating log file: " + e.getMessage());
				return absolutePath;
			}
		}
		
		absolutePath = file.getAbsolutePath();
		
		return absolutePath;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * Reads the contents of the file and returns as a string
	 */
	public String readFromFile()
	{
		String returnString = "";
		StringBuilder stringBuilder = new StringBuilder();

		try
		{
			File file = new File(storageDirectory, fileName);
			
			if(file.exists())
			{		
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
				
				// readLine drops line terminators and the lines are joined with nothing between
				// them, so a file holding "a\nb" reads as "ab".
				while ((returnString  = reader.readLine()) != null) 
			    {
			        stringBuilder.append(returnString );
			    }
				
				} finally {
				reader.close();
				}
			    returnString = stringBuilder.toString();
			}

		}
		catch(IOException e)
		{
			Log.e("com.mideria.mcm", "Error reading log file: " + e.getMessage()); 
			returnString = "";
		}
		
		return returnString;
	}
	
	
	/**
	 * Writes the given string to the file managed by this object
	 * @param text the text to write
	 * @return true, if the text was written
	 */
	public boolean writeToFile(String text)
	{
        // Replaces the content by deleting any existing file, creating an empty one and then
        // appending to it. A false result from createNewFile returns false at once, but an
        // IOException from it is only logged and the write is still attempted.
        boolean result = false;

        File file = new File(storageDirectory, fileName);
        if(file.exists())
        {
        	deleteFile();
        }
            
        try 
        {
        	if(!file.createNewFile())
        	{
        		return result;
        	}
        } catch (IOException e) 
        {
        	Log.e("com.mideria.mcm", "Error creating log file in writeToFile: " + e.getMessage());
        }

        try 
        {
        	OutputStreamWriter appendingOutputStream = new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"));
                
        	try {
        	appendingOutputStream.write(text);
        	} finally {
        	appendingOutputStream.close();
        	}
                
        	result = true;
        } catch (IOException e) 
        {
        	e.printStackTrace();
        }
        
        return result;
	}
}
