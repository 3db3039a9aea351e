package com.mideria;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.webkit.URLUtil;

import com.mideria.card.CardRenderer;
import com.mideria.cardlayout.CardLayoutParser;
import com.mideria.logging.MCMLogAdapter;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.IntentUriParser;
import com.mideria.mcm.StartupRegistration;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.KSAccess;
import com.mideria.myIDSecurityLibrary.NotRunningOnBackgroundThreadException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary interface that allows host applications to either provision themselves or modify the state of their
 * runtime client environment
 * <P>
 * This class is intended to be utilised by client applications to perform high level operations such as provisioning,
 * updating the identity and unlocking the PIN and fingerprint.
 * <h4>Provisioning from a QR Code</h4>
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>If the application being provisioned will not allow export of the identities onto other devices then use
 *     {@link #provisionIdentityFromQRCode(Activity, ProvisionResponseCallback)}.  In order to allow export of the
 *     provisioned identities, use {@link #provisionIdentityFromQRCodeForExport(Activity, ProvisionResponseCallback)}</li>
 *     <li>Initialize an instance of the {@link ProvisionResponseCallback} class, which will receive the result of the
 *         provisioning workflow</li>
 * </ul>
 * <h4>Provisioning from a URL</h4>
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>If the application being provisioned will not allow export of the identities onto other devices then use
 *     {@link #provisionIdentityFromURL(Activity, String, ProvisionResponseCallback)}.  In order to allow export of the
 *     provisioned identities, use {@link #provisionIdentityFromURLForExport(Activity, String, ProvisionResponseCallback)}</li>
 *     <li>Initialize an instance of the {@link ProvisionResponseCallback} class, which will receive the result of the
 *     provisioning workflow</li>
 * </ul>
 * <h4>Exporting Identities</h4>
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>Get the provisioned keychain using {@link #exportKeychainContents(Context)}</li>
 * </ul>
 * <h4>Unlocking the PIN</h4>
 * <ul>
 *   <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *   <li>Initialize an instance of the {@link UnlockResponseCallback} class, which will receive the result of the
 *   unlocking workflow</li>
 *   <li>Unlocking can be started by using {@link #onlineUnlockPin(Context, UnlockResponseCallback)} or
 *   {@link #offlineUnlockPin(Context, UnlockResponseCallback)}</li>
 * </ul>
 *
 * <h4>Logging</h4>
 * <ul>
 *     <li>Optionally use the {@link #enumerateLogEntries(Context)} method to obtain a list of the available log files
 *     as {@link FrameworkLogEntry} objects</li>
 *     <li>Optionally use the {@link #prepareZipForLogEntry(Context, int)} method to zip up a particular log file,
 *     identified by its index, for transport to another location</li>
 * </ul>
 *
 * <h4>Deleting Identities</h4>
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>Use {@link #removeIdentity(Context)} to remove the installed credentials, or
 *     {@link #deleteSoftwareCertificates(Context)} to delete the installed certificates</li>
 * </ul>
 *
 * <h4>Modifying the runtime environment</h4>
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>Use {@link #renameCertificate(Context, byte[], String)} to rename a certificate</li>
 *     <li>Use {@link #setServerAddress(Context, String)} to set the address of your server</li>
 *     <li>Use {@link #getServerAddress(Context)} to obtain the server address that is currently stored</li>
 *     <li>Use {@link #getVersion()} to obtain the version of the current build.</li>
 * </ul>
 *
 * <h4>Fingerprint Authentication</h4>
 * The following methods allow fingerprint authentication to be enabled for users who have fingerprint
 * hardware available to them.
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>Use {@link #isFingerprintAuthenticationEnabled(Context)} to check whether the functionality is enabled</li>
 *     <li>Initialize an instance of the {@link EnableFingerprintResponseCallback} class, which will receive the result
 *     of the fingerprint enablement process</li>
 *     <li>Use {@link #enableFingerprintAuthentication(Context, EnableFingerprintResponseCallback)} to kick off the process</li>
 * </ul>
 *
 * <h4>Change PIN</h4>
 * The Change PIN method allows you to change the current PIN for your identity.
 * <ul>
 *     <li>(If required) use {@link StartupRegistration} to register your device application with your license</li>
 *     <li>Initialize an instance of the {@link ChangePinCallback} class, which will receive the result
 *     of the change PIN process</li>
 *     <li>Use {@link #changePin(Context, ChangePinCallback)} to kick off the process</li>
 * </ul>
 *
 */
@SuppressWarnings("WeakerAccess")
public class IdentityAgentInterface {

    /***********************
     ***  Native methods ***
     ***********************/
    private static native void populateKeychainList(List<KeychainEntry> keychain);

    private static native boolean performCertificateRename(byte[] certificate, String new_name);

    private static native String getVersionNumber();

    /** Obtain a text string that describes the overall version of the agent you are using
     *
     * @return A text string containing the release version for the framework as a whole
     */
    public static String getVersion() {
        // Ensure the underlying MCM library is initialised first if required
        HostThreadWrapper.getInstance();
        return getVersionNumber();
    }

    /**
     * Obtain the list of {@link KeychainEntry} elements
     * @return List
     */
    static List<KeychainEntry>getKeychainEntries()
    {
        // The native side fills a fresh list on each call. If it adds nothing, an empty list is
        // returned.
        List<KeychainEntry> keychain = new ArrayList<>();
        populateKeychainList(keychain);
        return keychain;
    }

    /**
     * Expand the card model associated with the user's stored identities out to a set of flat card entries
     * and redraw them all with the width and height specified
     * @param kioskWidthPixels - Requested view width
     * @param kioskHeightPixels - Requested view height
     * @return an empty array if no identities present or an array containing one or more BadgeData objects if
     * any identities are present.
     */
    static BadgeData[] buildBadgeData(int kioskWidthPixels, int kioskHeightPixels)
    {
        List<KSAccess.CardDataAndIdentity> ciddata_list = HostJavaSecureKeystore.getCardDataAndIdentities();

        // Convert all source Card data objects present in CardDataAndIdentity elements into several Flat
        // Card entries
        List<CardLayoutParser.LayoutEntry> flat_cardlist = new ArrayList<>();
        CardLayoutParser parser = new CardLayoutParser(flat_cardlist);
        for (KSAccess.CardDataAndIdentity cid : ciddata_list)
        {
            // One card data entry can yield several layout entries. The length of the returned
            // array follows the number of parsed entries, not the number of identities.
            parser.parse(cid.cardData);
        }
        // So using the height and width of the selected card, determine the final displayable card
        Pair<Integer,Integer> dims = computeBadgeSize(kioskWidthPixels, kioskHeightPixels);
        // Every badge is rendered at the same fitted size. With no identities the list is empty
        // and a zero-length array is returned.
        BadgeData cards[] = new BadgeData[flat_cardlist.size()];
        for (int i = 0; i < flat_cardlist.size(); i++)
        {
            cards[i] = new BadgeData();
            cards[i].Name = flat_cardlist.get(i).name;
            cards[i].Description = flat_cardlist.get(i).description;
            cards[i].Badge = CardRenderer.renderCard(flat_cardlist.get(i).card, dims.first, dims.second);
        }

        return cards;
    }

    /**
     * Perform aspect fit on the designed badge size
     * @param widthPixels - Width to be used in pixels
     * @param heightPixels - Height to be used in pixels
     * @return Pair of integers containing final dimensions fitted to the designed size
     */
    private static Pair<Integer,Integer> computeBadgeSize(int widthPixels, int heightPixels)
    {
        // Design size of the badge in pixels. For a valid request only the ratio of these two
        // values affects the result.
        final int BADGE_DESIGN_WIDTH = 536;
        final int BADGE_DESIGN_HEIGHT = 846;

        // Zero or negative dimensions cannot be fitted, so the unscaled 536 x 846 design size is
        // returned. getBadgeData passes caller sizes straight through, so any width or height
        // below 1 ends up here.
        if ((widthPixels < 1) || (heightPixels < 1))
        {
            return new Pair<>(BADGE_DESIGN_WIDTH, BADGE_DESIGN_HEIGHT);
        }

        // Outgoing parameters
        int width = widthPixels;
        int height = heightPixels;

        // Compute height proportional to width
        int new_height_abs = Math.round((float)widthPixels * (float)BADGE_DESIGN_HEIGHT / (float)BADGE_DESIGN_WIDTH);
        // Worked example for a 400 x 800 request: the height derived from the width is round(400 *
        // 846 / 536) = 631, so height_error is 631 - 800 = -169.
        int height_error = new_height_abs - heightPixels;

        // Compute width proportional to height
        int new_width_abs = Math.round((float)heightPixels * (float)BADGE_DESIGN_WIDTH / (float)BADGE_DESIGN_HEIGHT);
        // For the same 400 x 800 request, the width derived from the height is round(800 * 536 /
        // 846) = 507, so width_error is 107. That is positive, so the result becomes 400 x 631,
        // which keeps the design ratio inside the requested box.
        int width_error = new_width_abs - widthPixels;

        // The width test comes first, and when it is positive the supplied width is kept. For 800
        // x 800, width_error is 507 - 800 = -293 and height_error is 1263 - 800 = 463, so the
        // second branch gives 507 x 800. A request that already has the design ratio, such as 536
        // x 846, makes both errors zero and comes back unchanged.
        if (width_error > 0)
        {
            // The width matching the supplied height is too large, so derive the height from the width
            height = new_height_abs;
        }
        else if (height_error > 0)
        {
            // The height matching the supplied width is too large, so derive the width from the height
            width = new_width_abs;
        }

        return new Pair<>(width,height);
    }

    /**
     * Throws if the context (or the context it wraps) is an Application context
     */
    private static void requireActivityContext(@NonNull Context context) throws InvalidContextException {
        // A ContextWrapper, and an Activity is one, is judged by its base context one level down.
        // Any other context is tested as it stands. Only an Application found at that level is
        // rejected.
        if ((context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : context) instanceof Application) {
            throw new InvalidContextException("MyID Identity Agent Framework requires an Activity but an Application context was passed in");
        }
    }

    /**
     * We check if the main looper thread matches the current thread, if they do - throw
     */
    private static void requireBackgroundThread() throws NotRunningOnBackgroundThreadException{
        // This compares threads rather than loopers. Any thread other than the main one passes,
        // including a thread that has its own Looper.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            throw new NotRunningOnBackgroundThreadException("MyID Identity Agent Framework is not running on a background worker thread");
        }
    }

    /**
     * This method allows you to change the PIN of your installed credentials.
     *
     * @param context Non-null application or activity context
     * @param changePinCallback Optional callback object. This will contain the outcome of the change PIN process.
     * @throws PinNotSetException Thrown if there are no credentials on the device or the app has been provisioned
     * for export
     * @throws PinLockedException Thrown if the user PIN is currently locked.
     */
    public static void changePin(@NonNull Context context,
                          @Nullable ChangePinCallback changePinCallback)
            throws InvalidContextException, NotRunningOnBackgroundThreadException, UnlicencedException,
            PinNotSetException, PinLockedException {

        // Both guards run before initActivity is called, so a failed check happens before any
        // internal initialisation.
        try {
            // Check we can run properly
            requireActivityContext(context);
            requireBackgroundThread();
        } catch (InvalidContextException | NotRunningOnBackgroundThreadException container_ex) {
            // Report the failure through the callback as well as by throwing the exception
            if (changePinCallback != null) {
                // The callback is told of the failure and the exception is also thrown, so a
                // caller relying on either one sees it.
                changePinCallback.onComplete(ChangePinCallback.ResponseStatus.Failure);
            }
            // Rethrow for "real" outcome
            throw container_ex;
        }

        HostThreadWrapper hostWrapper = HostThreadWrapper.getInstance();

        // Ensure that our internal structure is ready
        try {
            // initActivity can throw UnlicencedException. It is caught here only to notify the
            // callback and is then rethrown unchanged.
            hostWrapper.initActivity(context, false);
        } catch (UnlicencedException license_ex) {
            // We will pass this upwards now so we can tidy up the delegate callback
            if (changePinCallback != null) {
                changePinCallback.onComplete(ChangePinCallback.ResponseStatus.Failure);
            }
            throw license_ex;
        }

        // We must have credentials in order to perform the PIN change
        if(!HostThreadWrapper.isSecureKeystoreReady()) {
            // With no credentials there is no PIN to change. This reports Failure and throws
            // PinNotSetException, the same pair used for the export case below.
            Log.w("IdentityAgentInterface", "Not attempting to change PIN because there are no credentials on " +
                    "the device");
            if (changePinCallback != null) {
                changePinCallback.onComplete(ChangePinCallback.ResponseStatus.Failure);
            }
            throw new PinNotSetException();
        }

        // If the app has been provisioned for Export only the auto-generated user PIN is in use,
        // in which case there is nothing to change
        if(HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            // An export-provisioned app also throws PinNotSetException, so callers cannot tell
            // this case from the no-credentials case by exception type.
            Log.w("IdentityAgentInterface", "Can not change PIN because the app has been provisioned for Export");
            if (changePinCallback != null) {
                changePinCallback.onComplete(ChangePinCallback.ResponseStatus.Failure);
            }
            throw new PinNotSetException();
        }

        // A locked user PIN can't be changed
        if (hostWrapper.isUserPinLocked())
        {
            Log.w("IdentityAgentInterface", "Can't change user PIN whilst it is locked");
            if (changePinCallback != null) {
                changePinCallback.onComplete(ChangePinCallback.ResponseStatus.PinLocked);
            }
            throw new PinLockedException();
        }

        // Record pin change callback object for resolution when workflow component completes
        hostWrapper.setChangePinCallback(changePinCallback);

        // Prepare to activate PIN change workflow hosted inside the WorkflowControlActivity
        Intent startIntent = new Intent(context,
                WorkflowControlActivity.class);
        // Give the intent some data
        startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionViaExitChangePin);
        // This returns once the activity start has been requested. The outcome of the PIN change
        // arrives later through the stored callback. On every earlier exit the callback is called
        // directly and never stored.
        context.startActivity(startIntent);
    }

    /**
     * Start the QR code provisioning workflow
     * @param context Non-null activity context
     * @param callback Optional {@link ProvisionResponseCallback} for recording completion status
     * @param forExport if set to true the identities will be allowed to be exported from the device.
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException Thrown if a GUI component is started with an Application context
     * instead of Activity
     */
    private static void startQRCodeProvisioning(Activity context,
                                         ProvisionResponseCallback callback,
                                         boolean forExport) throws InvalidContextException, UnlicencedException {
        // Check we have been provided with an activity context
        requireActivityContext(context);

        //Prepare to post intent to start a new activity (workflow component) in order to perform
        // Provisioning

        // Ensure that the internal MCM structure is ready
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        // initActivity runs before the callback is recorded. An UnlicencedException therefore
        // propagates without this callback being called or stored.
        hostThreadWrapper.initActivity(context,false);

        // Record provision callback object for resolution when workflow component completes
        hostThreadWrapper.setProvisionCallback(callback);

        // Construct intent with mode of starting
        Intent startIntent = new Intent(context,
                WorkflowControlActivity.class);
        // Give the intent some data
        startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionDeviceviaQRCode);
        // Each entry point in this class passes its own StartMode value (1, 6, 7, 8, 9, 10 or 11).
        // The QR and URL flows also pass the export flag alongside it.
        startIntent.putExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport",forExport);
        context.startActivity(startIntent);
    }

    /**
     * Parse the supplied <code>URL</code> and start the URL provisioning workflow with its parameters
     * @param context Non-null activity context
     * @param URL Non-null URL containing all of the parameters relevant to the provisioning workflow
     * @param callback Optional {@link ProvisionResponseCallback} for recording completion status
     * @param forExport if set to true the identities will be allowed to be exported from the device.
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException Thrown if a GUI component is started with an Application context
     * instead of Activity
     */
    private static void startUrlProvisioning(
            @NonNull Activity context,
            @NonNull String URL,
            @Nullable ProvisionResponseCallback callback, boolean forExport) throws InvalidContextException, UnlicencedException
    {
        // Check we have been provided with an activity context
        requireActivityContext(context);

        // Prepare to post intent to start a new activity (workflow component) in order to perform
        // Provisioning

        // Ensure that the internal MCM structure is ready
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        // As in QR provisioning, an UnlicencedException from here propagates without the callback
        // being called.
        hostThreadWrapper.initActivity(context,false);

        // We need to locate the individual parameters in order to provide them as extras
        IntentUriParser intent_parser;
        try{
            // Any exception from parsing is caught, unchecked ones included. The failure goes only
            // to the callback as Error, and the method returns normally. With a null callback the
            // failure shows up only in the log. The callback is recorded only after a successful
            // parse, so a failed parse leaves the stored provision callback as it was.
            intent_parser = new IntentUriParser(URL);
        }
        catch (Exception e) {
            Log.v("doURLProvision", "Unable to parse provided URL: " + URL);
            if (callback != null) {
                callback.OnProvisionFinished(ProvisionResponseCallback.ResponseStatus.Error);
            }

            return;
        }

        // Record provision callback object for resolution when workflow component completes
        hostThreadWrapper.setProvisionCallback(callback);

        // Construct intent with mode of starting
        Intent startIntent = new Intent(context,
                WorkflowControlActivity.class);
        // Give the intent some data
        startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionDeviceNoQRCode);
        startIntent.putExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport",forExport);
        // Now add these to the activity start intent
        intent_parser.putParametersInto(startIntent);
        context.startActivity(startIntent);
    }

    /**
     * Provision identities by means of a QR code.
     * @param context Non-null activity context
     * @param callback Optional {@link ProvisionResponseCallback} for recording completion status
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException Thrown if a GUI component is started with an Application context
     * instead of Activity
     */
    public static void provisionIdentityFromQRCode(
            @NonNull Activity context,
            @Nullable ProvisionResponseCallback callback) throws InvalidContextException, UnlicencedException {
        Log.v("provisionIdFromQRCode","Entered");
        // Non-export QR provisioning. The export variant differs only in passing true.
        startQRCodeProvisioning(context,callback,false);
        Log.v("provisionIdFromQRCode", "Exiting");
    }

    /**
     * Provision identities by means of a QR code, allowing them to be exported.
     * @param context Non-null activity context
     * @param callback Optional {@link ProvisionResponseCallback} for recording completion status
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException Thrown if a GUI component is started with an Application context
     * instead of Activity
     */
    public static void provisionIdentityFromQRCodeForExport(
            Activity context,
            ProvisionResponseCallback callback) throws InvalidContextException, UnlicencedException {
        Log.v("provIdQRCodeForExport","Entered");
        startQRCodeProvisioning(context,callback,true);
        Log.v("provIdQRCodeForExport", "Exiting");
    }

    /**
     * Provision identities using the parameters contained in the supplied <code>URL</code>
     * @param context Non-null activity context
     * @param URL Non-null URL containing all of the parameters relevant to the provisioning workflow
     * @param callback Optional {@link ProvisionResponseCallback} for recording completion status
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException Thrown if a GUI component is started with an Application context instead
     * of Activity
     */
    public static void provisionIdentityFromURL(
            @NonNull Activity context,
            @NonNull String URL,
            @Nullable ProvisionResponseCallback callback) throws InvalidContextException, UnlicencedException
    {
       // Shares the same path as the export variant and differs only in the forExport flag.
       startUrlProvisioning(context,URL,callback, false);
    }


    /**
     * Provision identities using the parameters contained in the supplied <code>URL</code>, allowing them
     * to be exported
     * @param context Non-null activity context
     * @param URL Non-null URL containing all of the parameters relevant to the provisioning workflow
     * @param callback Optional {@link ProvisionResponseCallback} for recording completion status
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException  Thrown if a GUI component is started with an Application context instead of Activity
     */
    public static void provisionIdentityFromURLForExport(
            @NonNull Activity context,
            @NonNull String URL,
            @Nullable ProvisionResponseCallback callback) throws InvalidContextException, UnlicencedException
    {
        startUrlProvisioning(context,URL,callback, true);
    }
    /**
     * Delete the installed software certificates.
     * @param context Non-null application or activity context
     * @return true if no credentials remain afterwards
     * @throws UnlicencedException Thrown if registration on the device license fails
     * @throws InvalidContextException Thrown if a GUI component is started with an Application context
     * instead of Activity
     */
    public static boolean deleteSoftwareCertificates(@NonNull Context context) throws InvalidContextException, UnlicencedException {
        Log.v("deleteAllCertificates","Entered");
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);
        HostJavaSecureKeystore.deleteCertificates();
        Log.v("deleteAllCertificates","Exiting");

        // The result reflects whether any credentials remain afterwards, not whether the delete
        // call itself succeeded.
        return !HostJavaSecureKeystore.hasCredentials();
    }
    /**
     * If credentials have been provisioned, this method allows you to enable fingerprint authentication once
     * the correct prerequisites are met
     * @param context Non-null application or activity context
     * @param callback Optional {@link EnableFingerprintResponseCallback} reference
     * @throws UnlicencedException Thrown if the application is unlicensed
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     */
    public static void enableFingerprintAuthentication(@NonNull Context context, @Nullable EnableFingerprintResponseCallback callback)
            throws InvalidContextException, UnlicencedException{
        Log.v("enableFingerprint","Entered");
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context, false);

        // The checks below run in a fixed order: no credentials, then a blocked PIN, then unmet
        // fingerprint conditions, then already enabled. The first one that fails decides the
        // reported status. Only when all pass is the callback stored and the workflow started.
        if(!HostThreadWrapper.isSecureKeystoreReady()){
            Log.v("enableFingerprint", "Not enabling fingerprint authentication as there are no " +
                    "credentials on the device");
            if (callback != null) {
                callback.OnEnableFingerprintFinished(EnableFingerprintResponseCallback.ResponseStatus.NoCredentialsPresent);
            }
            return;
        }

        if(HostJavaSecureKeystore.isPinBlocked()){
            Log.v("enableFingerprint", "Not enabling fingerprint authentication as the PIN is " +
                    "blocked");
            if (callback != null) {
                callback.OnEnableFingerprintFinished(EnableFingerprintResponseCallback.ResponseStatus.PinLocked);
            }
            return;
        }

        if(!HostJavaSecureKeystore.touchIDAllowed()){
            Log.v("enableFingerprint", "Not enabling fingerprint authentication as the fingerprint " +
                    "conditions have not been met");
            if (callback != null) {
                callback.OnEnableFingerprintFinished(EnableFingerprintResponseCallback.ResponseStatus.FingerprintConditionsNotMet);
            }
            return;
        }

        // An existing fingerprint key is reported as FingerprintEnabled straight away. A second
        // call therefore does not start another workflow.
        if(HostJavaSecureKeystore.hasTouchIDEncryptedKey()){
            Log.v("enableFingerprint", "Fingerprint authentication has already been enabled");
            if (callback != null) {
                callback.OnEnableFingerprintFinished(EnableFingerprintResponseCallback.ResponseStatus.FingerprintEnabled);
            }
            return;
        }

        // Start the fingerprint enablement workflow
        hostThreadWrapper.setEnableFingerprintCallback(callback);
        Intent startIntent = new Intent(context,
                WorkflowControlActivity.class);
        // Give the intent the fingerprint enablement start mode
        startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionViaExitEnableBio);
        context.startActivity(startIntent);
        Log.v("enableFingerprint","Exiting");
    }

    /**
     * Check whether fingerprint authentication is currently enabled
     * @param context Non-null application or activity context
     * @return Has a registered TouchID encrypted key been stored within the application's keystore?
     * @throws UnlicencedException Thrown if registration of the licence raises an exception
     * @throws InvalidContextException Thrown if an invalid context is passed in
     */
    public static boolean isFingerprintAuthenticationEnabled(@NonNull Context context) throws InvalidContextException, UnlicencedException {
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);
        // This only checks for the stored key. It does not check whether the PIN is blocked or
        // whether the fingerprint conditions still hold.
        return HostJavaSecureKeystore.hasTouchIDEncryptedKey();
    }

    /**
     * Get the PIN locked status from the user PIN. This requires that the user PIN is currently set,
     * for example the credentials are in an initialised state, and that the app is not provisioned for
     * export.
     * @param context Non-null application or activity context
     * @return boolean True if the user PIN is blocked, false if it is unblocked
     * @throws NotRunningOnBackgroundThreadException Thrown if the method was run on the main thread
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     * @throws UnlicencedException Thrown if the application has not been registered with a valid license
     * @throws PinNotSetException Thrown if there are no credentials provisioned, or the app is provisioned for export
     */
    public static boolean isPinLocked(@NonNull Context context)
            throws InvalidContextException, NotRunningOnBackgroundThreadException, UnlicencedException, PinNotSetException {
        requireActivityContext(context);
        // Unlike the fingerprint query above, this must be called off the main thread.
        requireBackgroundThread();
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);

        // We must have credentials in order to have a PIN
        if(!HostThreadWrapper.isSecureKeystoreReady()){
            Log.v("IdentityAgentInterface", "Not checking PIN locked status because there are no " +
                    "credentials on the device");
            // Missing credentials are reported by exception rather than by returning false. A
            // false result therefore means a real user PIN exists and isPinBlocked reported it
            // unblocked.
            throw new PinNotSetException();
        }

        // Ensure that we are not only the auto-generated user pin if the app has been provisioned for Export
        if(HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            throw new PinNotSetException();
        }

        // Get the pin blocked status
        return HostJavaSecureKeystore.isPinBlocked();
    }

    /**
     * Check whether updates are available for the currently provisioned identity.
     * @param context Non-null activity context
     * @return The outcome of the update check
     */
    public static CheckUpdatesStatus checkForUpdates(@NonNull Context context)
            throws NotRunningOnBackgroundThreadException, InvalidContextException, UnlicencedException
    {
        // The thread check runs before the context check, the reverse of the other methods. A
        // main-thread call with an Application context therefore reports the thread problem. This
        // method does not call initActivity itself; CredentialUpdates receives the context
        // directly.
        requireBackgroundThread();
        requireActivityContext(context);
        // A new CredentialUpdates is built on every call, so this class keeps no update state
        // between checks.
        CredentialUpdates upd = new CredentialUpdates(context);
        return upd.checkUpdates(context);
    }

    /**
     * Check to see if the device is ready to update other certs to a currently provisioned Identity,
     * and if so start the workflow to collect them.
     * @param context Non-null activity context
     * @param callback Optional {@link CollectUpdatesResponseCallback} for recording completion status
     */
    public static void collectUpdates(@NonNull Context context, @Nullable CollectUpdatesResponseCallback callback)
            throws InvalidContextException, UnlicencedException, NotRunningOnBackgroundThreadException
    {
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);

        if(!HostThreadWrapper.isSecureKeystoreReady()){
            Log.v("IdentityAgentInterface", "Not attempting to collect updates because there are no " +
                    "credentials on the device");
            if (callback != null) {
                callback.onCollectUpdatesComplete(CollectUpdatesResponseCallback.ResponseStatus.NoCredentialsInstalled);
            }
        }
        else {
            // checkForUpdates requires a background thread. So collectUpdates throws
            // NotRunningOnBackgroundThreadException from the main thread only when credentials are
            // present. With none, the callback receives NoCredentialsInstalled on any thread.
            CheckUpdatesStatus updatesStatus = checkForUpdates(context);
            if(updatesStatus == CheckUpdatesStatus.NoUpdates){
                Log.v("IdentityAgentInterface", "Not attempting to collect updates because there are no " +
                        "updates available");
                if (callback != null) {
                    callback.onCollectUpdatesComplete(CollectUpdatesResponseCallback.ResponseStatus.NoUpdatesAvailable);
                }
            }
            else if(updatesStatus == CheckUpdatesStatus.UpdatesPresent){
                if(hostThreadWrapper.isUserPinLocked() == true){
                    Log.v("IdentityAgentInterface","Not attempting to collect updates because the user PIN is locked");
                    if (callback != null) {
                        callback.onCollectUpdatesComplete(CollectUpdatesResponseCallback.ResponseStatus.PinLocked);
                    }
                }
                else {
                    // The callback is stored only on this path. Every other outcome calls it
                    // directly and returns.
                    hostThreadWrapper.setCollectUpdatesCallback(callback);
                    Intent startIntent = new Intent(context,
                            WorkflowControlActivity.class);
                    // Give the intent the collect updates start mode
                    startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartCollectUpdates);

                    startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1","viaIdentityAgentInterface");

                    context.startActivity(startIntent);
                }
            }
            else { //checkForUpdates returned an error status
                // Any status other than NoUpdates or UpdatesPresent lands here and is reported as
                // Error.
                Log.v("IdentityAgentInterface","Not attempting to collect updates because checkForUpdates returned an error code");
                if (callback != null) {
                    callback.onCollectUpdatesComplete(CollectUpdatesResponseCallback.ResponseStatus.Error);
                }
            }
        }
    }

    /**
     * Delete all installed credentials. Stopping further application use of the credentials for authentication
     * @param context Non-null application or activity context
     * @return Have all the credentials been removed successfully?
     * @throws UnlicencedException Thrown if the application does not have a valid registered license
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     */
    public static boolean removeIdentity(@NonNull Context context) throws InvalidContextException, UnlicencedException {
        Log.v("removeIdentity","Entered");
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);
        // This uses factoryReset, unlike deleteSoftwareCertificates, which calls
        // deleteCertificates. The result again reflects only whether any credentials remain.
        HostJavaSecureKeystore.factoryReset();
        Log.v("removeIdentity","Exiting");
        // Now query if there are any remaining
        return !HostJavaSecureKeystore.hasCredentials();
    }

    /**
     * Obtain the keychain entries, after checking that the application is registered
     * @param context Application or activity context
     * @return List of {@link KeychainEntry} elements
     * @throws UnlicencedException Thrown if registration fails
     */
    public static List<KeychainEntry> exportKeychainContents(Context context) throws InvalidContextException, UnlicencedException{


        // Unlike the other entry points, this calls neither requireActivityContext nor
        // initActivity. It registers using the application context instead, so any context is
        // accepted.
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        // Ensure that the registration is ready
        Context appContext = context.getApplicationContext();
        // A failed registration is reported as UnlicencedException. The keychain is read only
        // after registration succeeds.
        if (!StartupRegistration.doRegistrationWithOnlyApplicationContext(appContext,
                hostThreadWrapper.getSecurityLogging(appContext).getValue())) {
            throw new UnlicencedException("Identity Agent Framework is unlicenced");
        }

        return IdentityAgentInterface.getKeychainEntries();
    }


    /**
     * Rename a current installed certificate to that new name indicated
     * @param context Non-null application or activity context
     * @param thumbprint Non-null thumbprint of the certificate
     * @param new_name   Non-null name supplied for the certificate alias (for example My Certificate)
     * @return Has the alias been renamed successfully?
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     * @throws UnlicencedException Thrown if registration with a valid license fails
     */
    public static boolean renameCertificate(@NonNull Context context, @NonNull byte[] thumbprint, @NonNull String new_name) throws InvalidContextException, UnlicencedException {
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);
        return renameCertificateCommon(thumbprint, new_name);
    }


    /*
    Perform the actual rename behaviour
     */
    public static boolean renameCertificateCommon(@NonNull byte[] thumbprint, @NonNull String new_name){
        // This performs no context or licence checks of its own. renameCertificate runs them
        // before calling here.
        return performCertificateRename(thumbprint, new_name);
    }

    /**
     * Allow the server address to be set manually prior to provisioning.
     * @param context Non-null application or activity context
     * @param address The partial address, for example "http://203.0.113.10:8080/"
     * @return false if the <code>address</code> used is not a valid URL as per {@link URLUtil#isValidUrl(String)},
     * otherwise true
     * @throws InvalidContextException Thrown if an application context is used instead of an Activity.
     * @throws UnlicencedException Thrown if registration with a valid license fails
     */
    public static boolean setServerAddress(@NonNull Context context, @NonNull String address)
            throws InvalidContextException, UnlicencedException
    {

        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        // Initialisation runs before the address is validated, so an unlicensed app throws even
        // for a malformed address.
        hostThreadWrapper.initActivity(context,false);

        // Ensure URL is ok
        if (!URLUtil.isValidUrl(address))
        {
            return false;
        }

        // Store the address and reset the host thread
        hostThreadWrapper.getWorkflowProperties().setUrl(address);
        // The host thread is reset only after the new address has been stored. An invalid address
        // returns false and leaves both the stored address and the host thread as they were.
        hostThreadWrapper.resetHostThread();
        return true;
    }

    /**
     * Obtain the server address that is currently stored
     * @param context Non-null application or activity context
     * @return The server address
     * @throws InvalidContextException Thrown if an application context is used instead of an Activity.
     * @throws UnlicencedException Thrown if registration with a valid license fails
     */
    public static String getServerAddress(@NonNull Context context)
            throws InvalidContextException, UnlicencedException {
        requireActivityContext(context);
        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context,false);
        // The value is read straight from preferences. Nothing here ensures an address has ever
        // been stored.
        return Prefs.getString(context, "main_url");
    }

    /**
     * Start the workflow to unlock the PIN online.
     * @param context Non-null application or activity context
     * @param callback Optional {@link UnlockResponseCallback} for recording completion status
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     * @throws UnlicencedException If the application is not registered with a valid license
     */
    public static void onlineUnlockPin(@NonNull Context context, @Nullable UnlockResponseCallback callback) throws InvalidContextException, UnlicencedException {
        requireActivityContext(context);
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        wrapper.initActivity(context, false);

        if(!HostThreadWrapper.isSecureKeystoreReady()){
            Log.w("IdentityAgentInterface", "Not attempting to start unlock PIN workflow because there " +
                    "are no credentials on the device");
            if (callback != null) {
                // Missing credentials and an export-provisioned app both report Error.
                // PinNotLocked is used only when a real PIN exists and is not blocked.
                callback.OnUnlockFinished(UnlockResponseCallback.ResponseStatus.Error);
            }
            return;
        }

        // We require a real user PIN. If the auto generated one is in use our app must have been provisioned
        // under the "enable export" flow
        if(HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            Log.w("IdentityAgentInterface", "Can not unlock PIN as provisioned for Export");
            if (callback != null) {
                callback.OnUnlockFinished(UnlockResponseCallback.ResponseStatus.Error);
            }
            return;
        }

        // Let's only proceed if currently blocked
        if (HostJavaSecureKeystore.isPinBlocked() == false) {
            if (callback != null) {
                callback.OnUnlockFinished(UnlockResponseCallback.ResponseStatus.PinNotLocked);
            }
            return;
        }

        // Now start the unlock PIN workflow
        wrapper.setUnlockCallback(callback);

        Intent startIntent = new Intent(context,
                WorkflowControlActivity.class);
        // Give the intent some data
        startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartUnlockExit);
        // Online and offline unlock share identical guards and differ only in StartMode: 8 here
        // and 9 in offlineUnlockPin.
        context.startActivity(startIntent);
    }

    /**
     * Start the workflow to unlock the PIN offline.
     *
     * @param context Non-null application or activity context
     * @param callback Optional {@link UnlockResponseCallback} for recording completion status
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     * @throws UnlicencedException If the application is not registered with a valid license
     */
    public static void offlineUnlockPin(@NonNull Context context, @Nullable UnlockResponseCallback callback) throws InvalidContextException, UnlicencedException {
        requireActivityContext(context);
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        wrapper.initActivity(context, false);

        if(!HostThreadWrapper.isSecureKeystoreReady()){
            Log.w("IdentityAgentInterface", "Not attempting to start remote unlock PIN workflow " +
                    "because there are no credentials on the device");
            if (callback != null) {
                callback.OnUnlockFinished(UnlockResponseCallback.ResponseStatus.Error);
            }
            return;
        }

        // We require a real user PIN. If the auto generated one is in use our app must have been provisioned
        // under the "enable export" flow
        if(HostJavaSecureKeystore.isAutoGeneratedUserPinInUse()){
            Log.w("IdentityAgentInterface", "Can not unlock PIN as provisioned for Export");
            if (callback != null) {
                callback.OnUnlockFinished(UnlockResponseCallback.ResponseStatus.Error);
            }
            return;
        }

        // Let's only proceed if currently blocked
        if (HostJavaSecureKeystore.isPinBlocked() == false) {
            if (callback != null) {
                callback.OnUnlockFinished(UnlockResponseCallback.ResponseStatus.PinNotLocked);
            }
            return;
        }

        // Now start the unlock PIN workflow
        wrapper.setUnlockCallback(callback);

        Intent startIntent = new Intent(context,
                WorkflowControlActivity.class);
        // Give the intent some data
        startIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 9);
        context.startActivity(startIntent);
    }

    /**
     * Allows a client of the interface to obtain a list of the currently held log entries so we can show
     * them to the user
     * @param context Non-null application or activity context
     * @return List of all the {@link FrameworkLogEntry} elements present
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     * @throws UnlicencedException If the application is not registered with a valid license
     */
    public static List<FrameworkLogEntry> enumerateLogEntries(@NonNull Context context) throws InvalidContextException, UnlicencedException
    {
        requireActivityContext(context);
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        wrapper.initActivity(context, false);

        // A new MCMLogAdapter is built per call. The positions in this list are the indices that
        // prepareZipForLogEntry takes.
        return new MCMLogAdapter().getLogEntries();
    }

    /**
     * Get a path that can be used by the client to create a zipped version of the log for transmission
     * to another location
     * @param context Non-null application or activity context
     * @param index index position of the {@link FrameworkLogEntry} in the array of elements obtained
     *              by calling {@link #enumerateLogEntries(Context)}
     * @return A text string describing the full path to the log zip file
     * @throws InvalidContextException Thrown if an Application context is passed in instead of an Activity
     * @throws UnlicencedException If the application is not registered with a valid license
     */
    public static String prepareZipForLogEntry(@NonNull Context context, int index) throws InvalidContextException, UnlicencedException
    {

        requireActivityContext(context);
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        wrapper.initActivity(context, false);

        // The index is passed straight to the log adapter and is meant to match a position in the
        // list from enumerateLogEntries.
        return new MCMLogAdapter().getLogFilePath(index);
    }

    /**
     *Stop checking for updates requested by the user
     * @param context  Non-null application or activity context
     */
    public static void abortCheckingForUpdates(Context context) {

        Intent abortCheckForCertUpdatesIntent = new Intent("UserAbortedCheckForUpdates");
        // This is sent through LocalBroadcastManager, so only receivers in this process registered
        // for "UserAbortedCheckForUpdates" see it. The call does not wait for them and performs no
        // licence or context check.
        LocalBroadcastManager.getInstance(context).sendBroadcast(abortCheckForCertUpdatesIntent);
    }


    /**
     * Obtain a complete list of the active identities stored within the implementation of the Identity Agent,
     * with the card images scaled to fit the height and width provided.
     *
     * @param context Non-null application or activity context
     * @param widthPixels  maximum width of the card in pixels
     * @param heightPixels maximum height of the card in pixels
     * @return a non-null array containing zero or more copies of the stored badge information.
     * @throws NotRunningOnBackgroundThreadException If the method is not called from a background worker thread
     * @throws UnlicencedException If the application is not registered with a valid license
     */
    @NonNull
    public static BadgeData[] getBadgeData(@NonNull Context context, int widthPixels, int heightPixels)
            throws NotRunningOnBackgroundThreadException, UnlicencedException {

        // Only the thread is checked here; no Activity context is required. Sizes below 1 fall
        // back to the design size in computeBadgeSize.
        requireBackgroundThread();

        HostThreadWrapper hostThreadWrapper = HostThreadWrapper.getInstance();
        hostThreadWrapper.initActivity(context, false);
        return buildBadgeData(widthPixels, heightPixels);
    }
}
