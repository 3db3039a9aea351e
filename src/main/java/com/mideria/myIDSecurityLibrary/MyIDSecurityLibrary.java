/*
 * Wraps a native security library in a single process-wide instance that an Android activity
 * starts with onStart and releases with onStop. The static initializer loads the native code.
 * onStart checks that the context is an Activity, builds a package context, and createLibrary
 * hands both to the native start-up once per instance lifetime. Most crypto calls refuse the main
 * thread and forward straight to synchronized native statics, which all lock the class object and
 * so serialize with each other and with creation and teardown. Card presence changes reach the
 * registered observer through a background task, and headless signing reports through a callback.
 */
package com.mideria.myIDSecurityLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.ClientCertRequest;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class MyIDSecurityLibrary
{
    public final static String IdentityAgentPackageName = "com.mideria.mcm";

    /**
     * Volatile so the first unlocked check in createLibrary sees a fully built instance.
     * destroyLibrary resets it to null, and a later onStart then builds a fresh one.
     */
    private volatile static MyIDSecurityLibrary _libraryInstance = null;

    /**
     * Guards the instance reference and its observer field between cardStateChange and the create
     * and destroy paths.
     */
    private static Lock _observerLock;

    static
    {
        // Tries the first native library name and falls back to the second on
        // UnsatisfiedLinkError. If the fallback also fails, the error leaves the initializer and
        // the class cannot be used.
        try
        {
            System.loadLibrary("MCMAppNativeLibrary");
        }
        catch (final UnsatisfiedLinkError e)
        {
            System.loadLibrary("MyIDSecurityLibrary");
        }

        // Created in the same static block, so the lock exists before any static method can run.
        _observerLock = new ReentrantLock();
    }

    /**
     * Target for card state callbacks; createLibrary sets it and cardStateChange reads it under
     * _observerLock.
     */
    public MyIDSecurityLibraryCardObserver _observer;

    private MyIDSecurityLibrary(final Context applicationContext, final Context packageContext)
    {
        securityLibraryOnStart(applicationContext, packageContext);
    }

    private native static void securityLibraryOnStart(Context applicationContext, Context packageContext);

    private native static void securityLibraryOnStop();

    private native static String securityLibraryGetVersion();

    private native static Object securityLibraryGetClientCredentialFromMideriaKeyStore(int credentialWanted);

    private native static Object securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint(final byte[] thumbprint);

    /**
     * Each synchronized native static locks MyIDSecurityLibrary.class, the same monitor that
     * createLibrary and destroyLibrary use. These calls therefore serialize with each other and
     * with those blocks.
     */
    private synchronized native static boolean securityLibraryIsCardPresent();

    private synchronized native static byte[] securityLibrarySignData(byte[] data, int desiredCredential);

    /**
     * Returns nothing: the outcome goes to signingResult, and pinCallback goes to the native side
     * along with the prompt settings.
     */
    private synchronized native static void securityLibrarySignDataHeadless(final byte[] input, final String accountId, final String applicationIdentifier, final SigningAlgorithm algorithm, final String prompt, final String cancelButtonText, final IPinCallback pinCallback, final int permittedAuthentication, ISigningResult signingResult);

    private synchronized native static byte[] securityLibraryEncryptData(byte[] data, int desiredCredential);

    private synchronized native static byte[] securityLibraryEncryptDataWithCertifcate(byte[] data, byte[] certificate);

    private synchronized native static boolean securityLibraryVerifyData(final byte[] signedData);

    private synchronized native static String securityLibrarySignMail(final String mail);

    private synchronized native static String securityLibraryEncryptMail(final String mail);

    private synchronized native static boolean securityLibraryVerifyMail(final String mail);

    private synchronized native static String securityLibraryDecryptMail(final String mail);

    private synchronized native static byte[] securityLibraryDecryptData(final byte[] data);

    private synchronized native static int securityLibraryNumberOfCertificates();

    private synchronized native static CertificateData[] securityLibraryEnumerateCertificates();

    private synchronized native static void securityLibraryLoggingLevel(int logLevel);

    private synchronized native static void securityLibraryAuthenticationTypePreference(int type);

    private synchronized native static void securityLibraryIdentitySourcePreference(int logLevel);

    /**
     * Throws only on the thread that owns the main Looper, so blocking native work is refused on
     * the UI thread. Any other thread, including AsyncTask workers, passes.
     */
    private void backgroundThreadCheck() throws NotRunningOnBackgroundThreadException
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            final String errorMessage = "Security Library is not running on a background worker thread";

            MyIDSecurityLibraryPrivate.log(Log.ERROR, errorMessage);

            throw new NotRunningOnBackgroundThreadException(errorMessage);
        }
    }

    /**
     * Copies the observer while holding the lock and unlocks before starting the task, so observer
     * code never runs with the lock held; each branch unlocks once. With no instance or no
     * observer, the change is dropped.
     */
    private static void cardStateChange(final boolean present)
    {
        _observerLock.lock();

        if (null != _libraryInstance && null != _libraryInstance._observer)
        {
            final MyIDSecurityLibraryCardObserver observer = _libraryInstance._observer;
            _observerLock.unlock();
            new CardStateChangeTask().execute(present, observer);
        }
        else
        {
            _observerLock.unlock();
        }
    }

    /**
     * Only Activity instances pass. Any other context is logged with its toString and rejected
     * with InvalidContextException.
     */
    private static void checkContextType(Context context) throws InvalidContextException
    {
        if (!(context instanceof Activity))
        {
            final String errorMessage = "MyID Security Library requires an Activity but a different context type was passed in";

            MyIDSecurityLibraryPrivate.log(Log.ERROR, errorMessage + ": " + context.toString());

            throw new InvalidContextException(errorMessage);
        }
    }

    private static MyIDSecurityLibrary createLibrary(final Context activityContext, final Context packageContext)
    {
        return createLibrary(activityContext, packageContext, null);
    }

    /**
     * Double-checked creation: only a caller that finds _libraryInstance null runs the native
     * start-up. When an instance already exists, the outer check skips the whole block, so the
     * observer argument is not applied and the existing instance is returned. The two-argument
     * overload passes a null observer.
     */
    private static MyIDSecurityLibrary createLibrary(final Context activityContext, final Context packageContext, MyIDSecurityLibraryCardObserver observer)
    {
        if (null == _libraryInstance)
        {
            synchronized (MyIDSecurityLibrary.class)
            {
                if (null == _libraryInstance)
                {
                    _libraryInstance = new MyIDSecurityLibrary(activityContext, packageContext);
                }
                // Taken inside the class monitor. cardStateChange takes only this lock, never the
                // class monitor, so the two paths never wait on each other in opposite order.
                _observerLock.lock();
                _libraryInstance._observer = observer;
                _observerLock.unlock();
            }
        }

        return _libraryInstance;
    }

    /**
     * Native shutdown runs first and outside the class monitor. The static reference is then
     * cleared under _observerLock whichever object this is called on, so a concurrent
     * cardStateChange reads either the old instance or null.
     */
    private void destroyLibrary()
    {
        securityLibraryOnStop();

        synchronized (MyIDSecurityLibrary.class)
        {
            if (null != _libraryInstance)
            {
                _observerLock.lock();
                _libraryInstance = null;
                _observerLock.unlock();
            }
        }
    }

    /**
     * Uses the activity's own package name, so the package context belongs to the calling app; the
     * overloads taking packageName let a caller pick another package.
     */
    public static MyIDSecurityLibrary onStart(final Context activityContext) throws InvalidContextException, PackageManager.NameNotFoundException
    {
        return onStart(activityContext, activityContext.getPackageName());
    }

    public static MyIDSecurityLibrary onStart(final Context activityContext, final MyIDSecurityLibraryCardObserver observer) throws InvalidContextException, PackageManager.NameNotFoundException
    {
        return onStart(activityContext, observer, activityContext.getPackageName());
    }

    @SuppressWarnings("WeakerAccess")
    public static MyIDSecurityLibrary onStart(final Context activityContext, final MyIDSecurityLibraryCardObserver observer, final String packageName) throws InvalidContextException, PackageManager.NameNotFoundException
    {
        checkContextType(activityContext);
        // The context check runs first, so a non-Activity fails even for a valid package. With
        // flags 0, createPackageContext throws NameNotFoundException for an unknown package before
        // any library state is touched.
        return createLibrary(activityContext, activityContext.createPackageContext(packageName, 0), observer);
    }

    @SuppressWarnings({"WeakerAccess"})
    public static MyIDSecurityLibrary onStart(final Context activityContext, final String packageName) throws InvalidContextException, PackageManager.NameNotFoundException
    {
        checkContextType(activityContext);
        return createLibrary(activityContext, activityContext.createPackageContext(packageName, 0));
    }

    /**
     * Unlike the crypto methods, this method and the count and preference setters below skip
     * backgroundThreadCheck. They still block on the class monitor while another native call runs.
     */
    public boolean isCardPresent()
    {
        return securityLibraryIsCardPresent();
    }

    public String versionNumber()
    {
        return securityLibraryGetVersion();
    }

    public void onStop()
    {
        destroyLibrary();
    }

    public byte[] signData(final byte[] input) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        // Credential.DesiredCredential.get turns the single SIGN flag into the int the native call
        // takes. signDataWithAuthCertificate does the same with CLIENT_AUTH, and encryptData with
        // ENCRYPT.
        return securityLibrarySignData(input, Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.SIGN)));
    }

    /**
     * No thread check, because the work runs in an AsyncTask: the method returns at once and the
     * result arrives through sResult. The inputs are bundled because execute takes one parameter
     * type.
     */
    public void signData(final byte[] data, final MyIdSigningParameters signing, final MyIdAuthenticationParameters auth, final ISigningResult sResult)
    {
        SignDataHeadlessParameters params = new SignDataHeadlessParameters(data, signing, auth, sResult);
        new SignDataHeadlessTask().execute(params);
    }

    public byte[] signDataWithAuthCertificate(final byte[] input) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibrarySignData(input, Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.CLIENT_AUTH)));
    }

    public byte[] encryptData(final byte[] data) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibraryEncryptData(data, Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.ENCRYPT)));
    }

    public @Nullable
    byte[] encryptDataWithCertificate(final byte[] data, final byte[] certificate) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        // Null or empty data or certificate returns null without calling native code. The thread
        // check runs before this, so a main-thread call still throws first.
        if (data == null || data.length == 0 || certificate == null || certificate.length == 0)
        {
            return null;
        }
        return securityLibraryEncryptDataWithCertifcate(data, certificate);
    }

    public boolean verifyData(final byte[] data) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibraryVerifyData(data);
    }

    public String signMail(final String mail) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibrarySignMail(mail);
    }

    public String encryptMail(final String mail) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibraryEncryptMail(mail);
    }

    public boolean verifyMail(final String signedMail) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibraryVerifyMail(signedMail);
    }

    public String decryptMail(final String encodedCMSMail) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibraryDecryptMail(encodedCMSMail);
    }

    public byte[] decryptData(final byte[] cmsData) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        return securityLibraryDecryptData(cmsData);
    }

    /**
     * Passes the enum's number to the native side only. The Java-side filter used by
     * MyIDSecurityLibraryPrivate.log is not changed here.
     */
    public void loggingLevel(SecurityLibraryLogging level)
    {
        securityLibraryLoggingLevel(level.getValue());
    }

    public int numberOfCertificates()
    {
        return securityLibraryNumberOfCertificates();
    }

    public @Nullable CertificateData[] enumerateCertificates() throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        // The native result may be null, so the @Nullable annotation is carried through to
        // callers.
        @Nullable CertificateData[] data = securityLibraryEnumerateCertificates();

        return data;
    }

    public void authenticationType(SecurityLibraryAuthenticationPreference type)
    {
        securityLibraryAuthenticationTypePreference(type.getValue());
    }

    public void identitySource(SecurityLibraryIdentitySourcePreference source)
    {
        securityLibraryIdentitySourcePreference(source.getValue());
    }

    public @Nullable
    ClientCredentialData getClientCredential(final @Nullable ClientCertRequest request) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        // The native call returns Object and is cast here, so a non-null result of another type
        // throws ClassCastException. The credential is selected by the CLIENT_AUTH flag.
        return (ClientCredentialData) securityLibraryGetClientCredentialFromMideriaKeyStore(Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.CLIENT_AUTH)));
    }

    public @Nullable
    ClientCredentialData getClientCredentialWithThumbprint(final @Nullable ClientCertRequest request, final byte[] thumbprint) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        // Looks the credential up by certificate thumbprint rather than by usage flag, with the
        // same cast as getClientCredential.
        return (ClientCredentialData) securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint(thumbprint);
    }

    /**
     * Calls the observer on an AsyncTask worker thread, not the main thread. The boxed boolean is
     * at index 0 and the observer at index 1, matching the order used in cardStateChange.
     */
    private static class CardStateChangeTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(final Object... objects)
        {
            boolean present = (boolean) objects[0];
            MyIDSecurityLibraryCardObserver observer = (MyIDSecurityLibraryCardObserver) objects[1];
            if (present)
            {
                observer.cardPresent();
            }
            else
            {
                observer.cardNotPresent();
            }

            return null;
        }
    }

    /**
     * Bundles the four headless-sign inputs into the single parameter type the task accepts. It is
     * a non-static inner class, so it can only be created from an instance method.
     */
    private class SignDataHeadlessParameters
    {
        byte[] data;
        MyIdSigningParameters signing;
        MyIdAuthenticationParameters auth;
        ISigningResult signRes;

        SignDataHeadlessParameters(final byte[] data, final MyIdSigningParameters signing, final MyIdAuthenticationParameters auth, final ISigningResult sRes)
        {
            this.data = data;
            this.signing = signing;
            this.auth = auth;
            this.signRes = sRes;
        }
    }

    /**
     * Maps the fields onto the native argument order: signing.container becomes accountId,
     * signing.identity becomes applicationIdentifier, and permittedAuthentication is reduced to
     * its int value. Only the first varargs element is used.
     */
    private static class SignDataHeadlessTask extends AsyncTask<SignDataHeadlessParameters, Void, Void>
    {
        private SignDataHeadlessParameters params;

        @Override
        protected Void doInBackground(final SignDataHeadlessParameters... i_params)
        {
            params = i_params[0];
            securityLibrarySignDataHeadless(params.data, params.signing.container, params.signing.identity, params.signing.algorithm, params.auth.prompt, params.auth.cancelText, params.auth.pinCallback, params.auth.permittedAuthentication.getValue(), params.signRes);
            return null;
        }
    }

    /**
     * Holder for each entry of the array the native enumeration returns, with public mutable
     * fields.
     */
    public static class CertificateData
    {
        public byte[] serialNumber;
        public String subject;
        public String issuer;
        public Date validFrom;
        public Date validTo;
        public byte[] certificate;
        public byte[] thumbprint;
        public String displayName;
    }

    /**
     * Pairs a private key with the certificate array exactly as passed in; both references are
     * final.
     */
    public static class ClientCredentialData
    {
        public final PrivateKey privateKey;
        public final X509Certificate[] certificates;

        public ClientCredentialData(PrivateKey privateKey, X509Certificate[] certificates)
        {
            this.privateKey = privateKey;
            this.certificates = certificates;
        }
    }

    /**
     * authenticationType passes only the explicit int to native code, never the ordinal.
     */
    public enum SecurityLibraryAuthenticationPreference
    {
// @formatter:off
        undefined   (0),
        keyboardPin (1),
        fingerprint (2);
// @formatter:on

        private final int intValue;

        SecurityLibraryAuthenticationPreference(int intValue)
        {
            this.intValue = intValue;
        }

        public int getValue()
        {
            return intValue;
        }
    }

    /**
     * The values skip 5, so from galneVanTactivo on the value differs from the ordinal by more
     * than one: its ordinal is 4 and its value is 6.
     */
    public enum SecurityLibraryIdentitySourcePreference
    {
// @formatter:off
        softwareKeystore(1),
        UICC(2),
        anyCardReader(3),
        advancedCardSystemsACR38(4),
        galneVanTactivo(6);
// @formatter:on

        private final int intValue;

        SecurityLibraryIdentitySourcePreference(int intValue)
        {
            this.intValue = intValue;
        }

        public int getValue()
        {
            return intValue;
        }
    }

    /**
     * Values run from 0 to 5. MyIDSecurityLibraryPrivate.sdkLoggingLevelToAndroidLoggingLevel maps
     * 0 and 1 to ERROR and 4 to DEBUG, while 5 (noLogging) falls to its ASSERT default.
     */
    public enum SecurityLibraryLogging
    {
// @formatter:off
        fatalLogging(0),
        errorLogging(1),
        warningLogging(2),
        infoLogging(3),
        debugLogging(4),
        noLogging(5);
// @formatter:on

        private final int intValue;

        SecurityLibraryLogging(int intValue)
        {
            this.intValue = intValue;
        }

        public int getValue()
        {
            return intValue;
        }
    }
}
