/*
 * Holds a single File under the external storage root and offers whole-file read and write, line
 * writes, delete and rename. Each constructor first records whether the media is mounted for
 * reading and writing, then builds the path, creating the directory if it is absent; the
 * availability flags are only reported to callers and do not gate any read or write. Reads and
 * writes open a new stream per call, and the append flag chosen at construction decides whether
 * writeData and writeLine replace or extend the file. Failures are logged, not thrown.
 */
package com.mideria.myIDSecurityLibrary;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Reads and writes one file in a directory under the external storage root. With the default
 * constructor the path is <root>/data/data/com.mideria.settings/user_specified_settingsV2.txt.
 */
public final  class ExternalStorage
{
    private File mFile;
    /**
     * The leading slash separates this location from the storage root path it is appended to.
     */
    private String mFileLocation  = "/data/data/com.mideria.settings";

    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;

    /**
     * Fixed per instance: true adds to the existing file, false truncates it on each write.
     */
    private boolean mAppendToFile = false;
    private String mFileName = "user_specified_settingsV2.txt";

    public ExternalStorage(String theFileName, boolean append)
    {
        mFile = null;
        mAppendToFile = append;
        mFileName = theFileName;
        checkExternalMedia();
        initialiseFile();
    }

    public ExternalStorage()
    {
        // Keeps the default file name and an append flag of false, so every write replaces the
        // file.
        mFile = null;
        checkExternalMedia();
        initialiseFile();
    }

    // Methods for checking and using external storage
    private void checkExternalMedia()
    {
        // Both flags are reset first so any state other than mounted or mounted read-only leaves
        // them false.
        mExternalStorageAvailable = mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        Log.d("MainActivity", "\n\nExternal Media: readable=" + mExternalStorageAvailable + " writable=" + mExternalStorageWriteable);
    }

    private FileInputStream getInputStream()
    {
        FileInputStream fIn = null;

        try
        {
            // Returns null instead of throwing when the file is missing or cannot be opened;
            // readData checks for that null.
            fIn = new FileInputStream(mFile);
        }
        catch (Exception e)
        {
            Log.e("Exception", "Get Input Stream failed: " + e.toString());
        }

        return fIn;
    }

    private FileOutputStream getOutputStream()
    {
        FileOutputStream fOut = null;

        try
        {
            fOut = new FileOutputStream(mFile, mAppendToFile);
        }
        catch (Exception e)
        {
            Log.e("Exception", "Get Output Stream failed: " + e.toString());
        }

        return fOut;
    }

    // Private methods for reading and writing to a file on the user domain
    private void initialiseFile()
    {
        File sdCard = Environment.getExternalStorageDirectory();

        Log.i("MainActivity", "\nExternal file system root: " + sdCard);

        File dir = new File (sdCard.getAbsolutePath() + mFileLocation);
        // Only the directory is created here; the file itself appears when a write first opens it.
        if(!dir.exists()) {
            dir.mkdirs();
        }

        mFile = new File(dir, mFileName);
    }

    private void writeLineToSDFile(String data)
    {
        if(mFile != null)
        {
            try
            {
                // Opens its own stream rather than using getOutputStream, so a file that cannot be
                // opened raises FileNotFoundException, which is logged below.
                FileOutputStream fOut = new FileOutputStream(mFile, mAppendToFile);
                PrintWriter pw = new PrintWriter(fOut);
                // println adds the platform line separator, so successive appended calls leave one
                // entry per line.
                pw.println(data);
                pw.flush();
                pw.close();
                fOut.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                Log.e("MainActivity", "******* File not found. Did you" +	" add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Log.i("MainActivity", "\n\nFile written to " + mFile);
        }
    }

     public void deleteFile()
     {
         if(mFile != null)
         {
             // A file that does not exist is skipped; the File object is kept, so a later write
             // recreates the file at the same path.
             if(mFile.exists())
                 mFile.delete();
         }
     }

    public boolean isAvailableForRead()
    {
        return mExternalStorageAvailable;
    }

    public boolean isAvailableForWrite()
    {
        return mExternalStorageWriteable;
    }

    public void moveFile(String inputPath, String outputPath)
    {

        File sdCard = Environment.getExternalStorageDirectory();
        // Both paths are relative to the settings directory, not to this instance's file; for
        // example moveFile("a.txt", "b.txt") renames <root>/data/data/com.mideria.settings/a.txt
        // to b.txt in the same directory.
        File dir = new File (sdCard.getAbsolutePath() + mFileLocation + "/" + inputPath);
        if (dir.exists())
        {
            dir.renameTo(new File(sdCard.getAbsolutePath() + mFileLocation + "/" + outputPath));
        }
    }

    public String readData()
    {
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            FileInputStream inputStream = getInputStream();

            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                // readLine drops line terminators and lines are joined with no separator, so a
                // file with lines "a" and "b" yields "ab".
                while ( (receiveString = bufferedReader.readLine()) != null )
                {
                    stringBuilder.append(receiveString);
                }

                inputStreamReader.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch(Exception ex)
        {
            Log.e("Exception", ex.getMessage());
        }

        // An empty string comes back both for an empty file and when the file could not be opened.
        return stringBuilder.toString();
    }

    public void writeData(String stringData)
    {
        try
        {
            FileOutputStream outputStream = getOutputStream();
            // The stream is null when the file could not be opened
            if (outputStream != null)
            {
                // Text is encoded as UTF-8, the same encoding readData decodes with.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                outputStreamWriter.write(stringData);
                outputStreamWriter.close();
            }
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void writeLine(String stringData)
    {
        writeLineToSDFile(stringData);
    }
}
