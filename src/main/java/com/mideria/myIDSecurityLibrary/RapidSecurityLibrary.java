package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import com.mideria.myIDSecurityLibrary.models.HttpResponse;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class provides a way to interact with the security library
 */
public final class RapidSecurityLibrary {

    /**
     * This enum allows the outside world to specify the logging level
     */
    public enum RapidSecurityLibraryLogging
    {
        /**
         * The integers are passed to the native library as they stand, so their order and values
         * must not change.
         */
        fatalLogging(0), errorLogging(1), warningLogging(2), infoLogging(3), debugLogging(4), noLogging(5);

        /**
         * This is the integer associated with this enum
         */
        private final int intValue;

        /**
         * Constructor
         *
         * @param value integer to apply
         */
        RapidSecurityLibraryLogging(int value) {
            intValue = value;
        }

        /**
         * Get function to the hidden private integer value to the logging level
         *
         * @return the associated integer value for the logging level
         */
        public int getValue() {
            return intValue;
        }
    };

    static {
        // Runs once when the class is first loaded; every native method below fails if the library
        // cannot be loaded.
        System.loadLibrary("RapidSecurityLibrary");
    }

    /**
     * The singleton instance object
     */
    private static volatile RapidSecurityLibrary instance = null;

    /**
     * The application context that the security library exists within
     */
    private Context context;

    /**
     * Used for a little synchronisation
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Guards creating and clearing the instance. It is not the class object, which the static
     * synchronized natives lock while they run, so onStop never waits behind one of them.
     */
    private static final Object instanceLock = new Object();

    /**
     * Private constructor
     *
     * @param context in which the security library exists
     */
    private RapidSecurityLibrary(Context context) {
        this.context = context;
        securityLibraryOnStart( context );
    }

    /**
     * Method to get the singleton instance to the myID security library
     *
     * @param context in which the security library is to exist
     *
     * @return the singleton instance to the library
     */
    private static RapidSecurityLibrary getInstance(Context context) {
        if (instance == null) {
            // Locks on instanceLock, the same monitor clearInstance uses, so creation and
            // clearing exclude each other.
            synchronized (instanceLock) {
                if (instance == null) {
                    // The constructor runs the native onStart before the instance is published, so
                    // a second caller cannot get an object whose native side has not started.
                    // The constructor also stores the context; only the first caller's context is
                    // kept, and a later onStart with a different context returns the existing
                    // instance unchanged.
                    instance = new RapidSecurityLibrary(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clear the instance static variables
     */
    private void clearInstance(){
        // The instance is cleared before the native onStop runs, under the same lock as creation,
        // so a concurrent onStart never gets an instance whose native side is already stopped.
        synchronized (instanceLock) {
            if(instance != null) {
                lock.lock();
                // Once this is null, the next onStart builds a fresh instance and calls the native
                // onStart again.
                instance = null;
                lock.unlock();
            }
            securityLibraryOnStop();
        }
    }

    /**
     * Native to fetch in other web pages
     *
     * @param url to use
     * @param data to use
     * @return the byte buffer of data
     */
    private static synchronized native byte[] securityLibraryFetchURL(StringBuilder url, String data);

    /**
     * Native to fetch in other web pages
     *
     * @param url to use
     * @param data to use
     * @param headers to use
     * @return the response object
     */
    private synchronized native Object securityLibraryFetchURLWithBody(StringBuilder url, StringBuilder data, StringBuilder headers, StringBuilder data1);

    /**
     * Native to return the current version number
     *
     * @return the current version
     */
    private static native String securityLibraryGetVersion();

    /**
     * Is this device registered to this host?
     *
     * @return true if the device is registered
     */
    private static synchronized native boolean securityLibraryIsRegistered();

    /**
     * Native to set the logging level
     *
     * @param level for logging
     */
    private static synchronized native void securityLibraryLoggingLevel(int level);

    /**
     * Native to perform a logout
     *
     * @return true if successful
     */
    private static synchronized native boolean securityLibraryLogout();

    /**
     * Native to call onStart
     *
     * @param context to apply
     */
    private static native void securityLibraryOnStart(Context context);

    /**
     * Native to call onStop
     */
    private static native void securityLibraryOnStop();

    /**
     * Native to register this device to this backend
     *
     * @param registerData to use
     */
    private static synchronized native void securityLibraryRegisterDevice(String registerData);

    /**
     * Native to unregister this device
     *
     * @return true if successful
     */
    private static synchronized native boolean securityLibraryunRegisterDevice();

    /**
     * This is a special method to call onStart with a context.
     *
     * @param context to apply
     * @return The RapidSecurityLibrary object for method calls
     */
    public static RapidSecurityLibrary onStart(Context context)
    {
        // The keystore location is set on every onStart, even when an existing instance is
        // returned, so it is in place before the native start runs.
        KeystoreLocation.setContext(context);
        KeystoreLocation.setPackageNameKeystoreLocation();
        // Sets the shared logging state to 5, the same value as noLogging, before the native
        // library starts.
        AndroidUI.g_current_logging_state = 5;
        return getInstance( context );
    }


    /**
     * Method to onStop
     */
    public void onStop()
    {
        clearInstance();
    }

    /**
     * Method to call the securityLibraryLoggingLevel()
     *
     * @param level for logging
     */
    public void loggingLevel(RapidSecurityLibraryLogging level)
    {
        // Sends the enum's integer, from 0 for fatal up to 5 for none.
        securityLibraryLoggingLevel( level.getValue() );
    }

    /**
     * Method to fetch a specific URL and return a byte buffer of data
     *
     * @param url to fetch
     * @return the byte buffer of data
     */
    public byte[] fetchUrl(StringBuilder url)
    {
        // A null data argument is passed to the native fetch when no data is given.
        return securityLibraryFetchURL( url, null );
    }

    /**
     * Method to fetch a specific URL and return an object of data which in fact is HttpResponse
     *
     * @param url to fetch
     * @return the HttpResponse object containing all of the data
     */
    public HttpResponse fetchUrlWithBody(StringBuilder url, StringBuilder data, StringBuilder headers, StringBuilder body)
    {
        // The native call returns a plain Object; this cast throws ClassCastException if it is not
        // an HttpResponse.
        return (HttpResponse) securityLibraryFetchURLWithBody( url, data, headers, body );
    }

    /**
     * Method to return whether the device has been registered
     *
     * @return true if the device has been registered
     */
    public boolean isDeviceRegistered()
    {
        return securityLibraryIsRegistered();
    }

    /**
     * Method to perform a logout
     */
    public void logout()
    {
        // The boolean result of the native logout is dropped, so callers cannot tell whether it
        // succeeded.
        securityLibraryLogout();
    }

    /**
     * Method to perform a registration of this device
     *
     * @param registerData to use
     */
    public void registerDevice(String registerData)
    {
        securityLibraryRegisterDevice( registerData );
    }

    /**
     * Method to unregister this device
     */
    public void unregisterDevice()
    {
        // The boolean result of the native unregister is dropped.
        securityLibraryunRegisterDevice();
    }

    /**
     * Method to return the version number
     *
     * @return the version number
     */
    public String versionNumber()
    {
        return securityLibraryGetVersion();
    }

    /**
     * Method to return the Rapid white listed URLS
     *
     * @return the Rapid white listed URLs
     */
    public String relyingPartyUrls() {
        // Uses the context saved by the first onStart, not the context of any later call.
        MyIDSecurityLibraryPreferences preferences = new MyIDSecurityLibraryPreferences( this.context );
        return preferences.namedSetting( "RapidWhiteList" );
    }
}
