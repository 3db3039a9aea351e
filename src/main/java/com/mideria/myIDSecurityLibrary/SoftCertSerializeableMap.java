/*
 * Holds one arbitrary object and turns it into Java serialization bytes, or rebuilds it from such
 * bytes, using ObjectOutputStream and ObjectInputStream over in-memory buffers. A failure is
 * logged and reported through the return value: null bytes from getSerializedData, or false from
 * initWithSerializedData.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SoftCertSerializeableMap
{
    /**
     * The object that getSerializedData writes and initWithSerializedData replaces; it is null
     * after a failed read.
     */
    Object mSerializeableMap;

    public byte[] getSerializedData()
    {
        byte[] serializedData = null;

        // 2048 is only the starting capacity; the buffer grows for larger objects.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( 2048 );
        try
        {
            ObjectOutputStream objectStream = new ObjectOutputStream( bytes );
            objectStream.writeObject(mSerializeableMap);
            serializedData = bytes.toByteArray();
        }
        catch ( Exception exception )
        {
            MyIDSecurityLibraryPrivate.log( Log.ERROR, "getSerializedData throws exception: " + exception.toString() );
            // A failed write, for example a held object that is not Serializable, gives null
            // rather than a partial byte array.
            serializedData = null;
        }

        return serializedData;
    }


    public  Boolean initWithSerializedData( byte serializedData[] )
    {
        // Starts true, so null or empty input returns true and leaves the held object as it was.
        boolean readSuccessful = true;

        if ( serializedData != null && serializedData.length != 0 )
        {
            // Read and store
            try
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream( serializedData );
                ObjectInputStream objectStream = new ObjectInputStream( bytes );
                mSerializeableMap = objectStream.readObject();
            }
            catch (Exception exception)
            {
                // Matches the exact class only; other exception types fall to the general message.
                if ( exception.getClass() == ClassNotFoundException.class)
                {
                    MyIDSecurityLibraryPrivate.log( Log.ERROR, "initWithSerializedData throws ClassNotFoundException" );
                }
                else
                {
                    MyIDSecurityLibraryPrivate.log( Log.ERROR, "initWithSerializedData throws exception: " + exception.toString() );
                }
                readSuccessful = false;
                // A failed read also discards whatever object was held before.
                mSerializeableMap = null;
            }
        }
        return readSuccessful;
    }
}
