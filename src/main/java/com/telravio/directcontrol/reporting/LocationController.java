/*
 * Singleton that drives location reporting through LocationManager and PendingIntent broadcasts to
 * LocationChangedReceiver. Every PendingIntent shares request code 0 and is told apart only by its
 * action, so one action string names the registration, its cancel path and its existence check.
 * One-shot GPS and network requests also arm a 3-minute alarm whose cancel action makes the
 * receiver call cancelLocationUpdate; a fix that arrives first goes through the same cancel, which
 * also clears the alarm. Requests and last-known lookups first check that reporting is enabled and
 * permission is granted, while reports instead need reporting enabled and a logged-in status.
 */
package com.telravio.directcontrol.reporting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.PermissionUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Controller for location report
 */
public final class LocationController {
    private static final String TAG = "LocationController";
    /**
     * Map key for the fix time, stored as a decimal string of epoch milliseconds; isLocationFresh
     * parses it back to a long.
     */
    public static final String KEY_LOCATION_TIME = "LocationTime";

    private static final String KEY_LATITUDE = "Latitude";
    private static final String KEY_LONGITUDE = "Longitude";
    private static final String KEY_LOCATION_ACCURACY = "LocationAccuracy";

    /**
     * Single-shot request actions. Each one also identifies the PendingIntent that carries the
     * fix, so its value must stay distinct from every other action here.
     */
    public static final String ACTION_GPS_LOCATION_UPDATE = "com.telravio.directcontrol.action.GPS_LOCATION";
    public static final String ACTION_NETWORK_LOCATION_UPDATE = "com.telravio.directcontrol.action.NETWORK_LOCATION";
    /**
     * Continuous request actions for network and passive updates at most every 30 minutes and 1500
     * metres, with no timeout alarm.
     */
    public static final String ACTION_NETWORK_LOCATION_CONTINUS_UPDATE = "com.telravio.directcontrol.action.NETWORK_LOCATION_CONTINUS_UPDATE";
    public static final String ACTION_PASSIVE_LOCATION_CONTINUS_UPDATE = "com.telravio.directcontrol.action.PASSIVE_LOCATION_CONTINUS_UPDATE";
    /**
     * Broadcast by the 3-minute alarm. The receiver maps each one back to the matching single-shot
     * action and cancels it.
     */
    public static final String ACTION_CANCEL_GPS_LOCATION_UPDATE = "com.telravio.directcontrol.action.CANCEL_GPS_UPDATE";
    public static final String ACTION_CANCEL_NW_LOCATION_UPDATE = "com.telravio.directcontrol.action.CANCEL_NW_UPDATE";
    /**
     * Shared request code for every PendingIntent created here. Since it never varies, the intent
     * action alone decides which PendingIntent is matched, reused or cancelled.
     */
    private static final int REQUEST_TYPE = 0;
    private static final int ALARM_TIMEOUT = 3; // in minutes
    /**
     * Minimum distance in metres between continuous updates, passed to requestLocationUpdates as a
     * float.
     */
    private static final long UPDATE_DISTANCE = 1500; // 1.5km
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the minimum time between continuous updates.
     */
    private static final long UPDATE_INTERVAL = 30 * 60 * 1000; // 30 min
    /**
     * 10 * 60 * 1000 = 600,000 ms; a last-known fix older than this is not fresh.
     */
    private static final long FRESHNESS_INTERVAL = 10 * 60 * 1000; // 10mins
    private Context mApplicationContext;
    private LocationManager mLocationManager;
    private static LocationController mInstance = null;

    /**
     * Get instance of LocationController
     * @return instance of LocationController.
     */
    public static LocationController getInstance() {
        // Created lazily on first use. The constructor needs TelravioApplication.getAppInstance()
        // to already return the application context.
        if (mInstance == null) {
            mInstance = new LocationController();
        }
        return mInstance;
    }

    /**
     * Constructor
     */
    private LocationController() {
        // The application context is kept, not a caller's context, so the long-lived singleton
        // holds no Activity or receiver.
        mApplicationContext = TelravioApplication.getAppInstance();
        mLocationManager = (LocationManager)mApplicationContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * get current Location Information form any available providers.
     *
     * @return map of latitude and longitude location info
     */
    public Map<String, Object> getLastKnownLocation() {
        Map<String, Object> data = new HashMap<>();
        boolean locationEnabled = AppUtils.isUserDevLocationReportingEnabled();
        boolean hasLocationPermission = PermissionUtils.hasLocationPermission(mApplicationContext);
        if (locationEnabled && hasLocationPermission) {
            Location bestLoc = null;
            // Starts below any real timestamp, so the first non-null fix always becomes the best
            // one. Later fixes win only if strictly newer, so on a tie the earlier provider in the
            // list is kept.
            long bestTime = Long.MIN_VALUE;

            List<String> matchingProviders = mLocationManager.getAllProviders();
            // An exception ends the whole loop, but a best fix found before it is still returned.
            try {
                for (String provider : matchingProviders) {
                    Location loc = mLocationManager.getLastKnownLocation(provider);

                    // If location is available and its most recent.
                    if (loc != null) {
                        long time = loc.getTime();
                        if (time > bestTime) {
                            bestLoc = loc;
                            bestTime = time;
                        }
                    }
                }
            }
            catch (IllegalArgumentException e) {
                LogUtil.warning(TAG, "getLastKnownLocation", e);
            }
            catch (SecurityException e) {
                LogUtil.warning(TAG, "getLastKnownLocation", e);
            }

            // If a valid location was found.
            if (bestLoc != null) {
                // From here the fix is copied into the map as strings; for example, latitude 51.5
                // is stored as "51.5".
                LogUtil.debug(TAG, "get best location from provider :" + bestLoc.getProvider());
                // Add location info to data object.
                data.put(KEY_LATITUDE, Double.toString(bestLoc.getLatitude()));
                data.put(KEY_LONGITUDE, Double.toString(bestLoc.getLongitude()));
                data.put(KEY_LOCATION_ACCURACY, Double.toString(bestLoc.getAccuracy()));
                data.put(KEY_LOCATION_TIME, Long.toString(bestLoc.getTime()));
            }
        }
        // This is an empty map, never null, when reporting is disabled, permission is missing or
        // no provider had a fix.
        return data;
    }

    /**
     * Schedule an alarm that broadcasts the given action after 3 mins.
     */
    private void createAlarm(String action) {
        LogUtil.debug(TAG, "recreateAlarm-begin");

        // Only the cancel action tells this PendingIntent apart from the location one, since both
        // target the same receiver with request code 0.
        Intent intent = new Intent(mApplicationContext, LocationChangedReceiver.class);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same action, so scheduling
        // again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, REQUEST_TYPE, intent, 
        		PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar timeInMillis = Calendar.getInstance();
        // For example, a request at 10:00:00 arms the cancel for 10:03:00.
        timeInMillis.add(Calendar.MINUTE, ALARM_TIMEOUT); // in 3 min.
        AlarmManager alarmManager = (AlarmManager)mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        
        // RTC_WAKEUP wakes the device, so the timeout still fires while it sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis.getTimeInMillis(), pendingIntent);

        LogUtil.debug(TAG, "recreateAlarm-end");
    }

    /**
     * Cancel the alarm for the given action.
     */
    private void cancelAlarm(String action) {
        LogUtil.debug(TAG, "cancelAlarm-begin");

        Intent intent = new Intent(mApplicationContext, LocationChangedReceiver.class);
        intent.setAction(action);
        // FLAG_NO_CREATE returns null when no alarm PendingIntent exists for this action, so
        // cancelling an alarm that was never armed does nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, REQUEST_TYPE, intent, 
        		PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarmManager = (AlarmManager)mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            LogUtil.debug(TAG, "cancelAlarm");
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not just the alarm, makes later FLAG_NO_CREATE
            // lookups for this action return null.
            pendingIntent.cancel();
        }
        LogUtil.debug(TAG, "cancelAlarm-end");
    }

    /**
     * Called to request location update.
     *
     * @return pending intent to send the location update.
     */
    private PendingIntent createLocationUpdate(String action) {
        Intent intent = new Intent(mApplicationContext, LocationChangedReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, REQUEST_TYPE, intent, 
        		PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the two single-shot actions get a timeout alarm; continuous ones run until
        // cancelled.
        if (action.equals(ACTION_GPS_LOCATION_UPDATE)) {
            createAlarm(ACTION_CANCEL_GPS_LOCATION_UPDATE);
        } else if (action.equals(ACTION_NETWORK_LOCATION_UPDATE)) {
            createAlarm(ACTION_CANCEL_NW_LOCATION_UPDATE);
        }
        return pendingIntent;
    }

    /**
     * Called to cancel location update.
     */
    public void cancelLocationUpdate(String action) {
        LogUtil.debug(TAG, "Cacel action: " + action);

        Intent intent = new Intent(mApplicationContext, LocationChangedReceiver.class);
        intent.setAction(action);
        // Looked up with FLAG_NO_CREATE, so cancelling an action that was never requested creates
        // nothing and only clears its alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, REQUEST_TYPE, intent, 
        		PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            LogUtil.debug(TAG, "Cacel intent");
            mLocationManager.removeUpdates(pendingIntent);
            // Without this cancel, the PendingIntent would stay with the system, and
            // isLocationUpdateExist would keep returning true and block every later request for
            // this action.
            pendingIntent.cancel();
        }

        // Only single-shot actions have a timeout alarm to clear; for continuous actions nothing
        // more is done.
        if (action.equals(ACTION_GPS_LOCATION_UPDATE)) {
            cancelAlarm(ACTION_CANCEL_GPS_LOCATION_UPDATE);
        } else if (action.equals(ACTION_NETWORK_LOCATION_UPDATE)) {
            cancelAlarm(ACTION_CANCEL_NW_LOCATION_UPDATE);
        }
    }

    /**
     * Check if the location update is already registered.
     *
     * @return true is already exist.
     */
    private boolean isLocationUpdateExist(String action) {
        boolean exist = false;
        Intent intent = new Intent(mApplicationContext, LocationChangedReceiver.class);
        intent.setAction(action);
        // Existence is judged from the PendingIntent alone, which stays until cancelLocationUpdate
        // cancels it, not from whether LocationManager still delivers updates.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mApplicationContext, REQUEST_TYPE, intent, 
        		PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            exist = true;
        }
        LogUtil.debug(TAG, "action: " + action + " exist: " + exist);
        return exist;
    }

    /**
     * Cancel requesting agent for all location updates.
     */
    public void cancelLocationUpdate() {
        // Covers all four request actions, and the two single-shot ones also clear their timeout
        // alarms.
        cancelLocationUpdate(ACTION_GPS_LOCATION_UPDATE);
        cancelLocationUpdate(ACTION_NETWORK_LOCATION_UPDATE);
        cancelLocationUpdate(ACTION_NETWORK_LOCATION_CONTINUS_UPDATE);
        cancelLocationUpdate(ACTION_PASSIVE_LOCATION_CONTINUS_UPDATE);
    }

    /**
     * Request for All available location providers are updated for any changes.
     */
    public void requestLocationUpdates() {
        // Each request is checked on its own, so actions already registered are skipped and the
        // rest are added.
        requestLocationUpdate(ACTION_GPS_LOCATION_UPDATE);
        requestLocationUpdate(ACTION_NETWORK_LOCATION_UPDATE);
        requestLocationUpdate(ACTION_NETWORK_LOCATION_CONTINUS_UPDATE);
        requestLocationUpdate(ACTION_PASSIVE_LOCATION_CONTINUS_UPDATE);
    }

    /**
     * Request continuous updates from the network and passive providers.
     */
    public void requestContinuousLocationUpdates() {
        requestLocationUpdate(ACTION_NETWORK_LOCATION_CONTINUS_UPDATE);
        requestLocationUpdate(ACTION_PASSIVE_LOCATION_CONTINUS_UPDATE);
    }

    /**
     * Request the provider to posts location updates.
     *
     * @param action to use to get the location.
     */
    public void requestLocationUpdate(String action) {
        LogUtil.info(TAG, "requestLocationUpdate-begin provider: " + action);
        // Empty until a provider is chosen. If neither candidate is enabled it stays empty, and
        // then nothing is requested.
        String provider = "";
        boolean locationEnabled = AppUtils.isUserDevLocationReportingEnabled();
        boolean hasLocationPermission = PermissionUtils.hasLocationPermission(mApplicationContext);
        if (locationEnabled && hasLocationPermission) {
            // Skipped if a PendingIntent for this action already exists, so repeated calls do not
            // stack registrations or re-arm the timeout.
            if (isLocationUpdateExist(action)) {
                LogUtil.info(TAG, "LocationUpdate intent already exist");
            } else {
                // Only the GPS action can pick GPS; every other action, and GPS when the GPS
                // provider is off, falls back to the network provider. For example,
                // ACTION_GPS_LOCATION_UPDATE with GPS off and network on requests a single network
                // fix.
                if (action.equals(ACTION_GPS_LOCATION_UPDATE) && verifyProviderIsEnabled(LocationManager.GPS_PROVIDER)) {  
                    provider = LocationManager.GPS_PROVIDER;
                } else if (verifyProviderIsEnabled(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                }
                if (!TextUtils.isEmpty(provider)) {
                    // Created before the request so that a single-shot action's timeout alarm is
                    // armed along with it.
                    PendingIntent locationListenerPendingIntent = createLocationUpdate(action);
                    try {
                        // The continuous actions ignore the chosen provider and name their own.
                        // The choice above only decides whether they run, so the passive request,
                        // like the network one, runs only when the network provider is enabled.
                        if (action.equals(ACTION_NETWORK_LOCATION_CONTINUS_UPDATE)) {
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, UPDATE_DISTANCE, locationListenerPendingIntent);
                        } else if (action.equals(ACTION_PASSIVE_LOCATION_CONTINUS_UPDATE)) {
                            mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, UPDATE_INTERVAL, UPDATE_DISTANCE, locationListenerPendingIntent);
                        } else {
                            // Asks for one fix, delivered as a broadcast with the action set
                            // above.
                            mLocationManager.requestSingleUpdate(provider, locationListenerPendingIntent);
                        }
                    }
                    // If we do not have an appropriate permission we do not
                    // perform the upload.
                    catch (IllegalArgumentException e) {
                        LogUtil.warning(TAG, "exception msg :" + e);
                    } catch (SecurityException e) {
                        LogUtil.warning(TAG, "exception msg :" + e);
                    }

                    LogUtil.debug(TAG, "requestLocationUpdate-end");
                } else {
                    LogUtil.info(TAG, "network or gps providers are not enabled");
                }
            }
        } else {
            LogUtil.info(TAG, "requestLocationUpdate Cancelled as: " + " locationDisabled: " + locationEnabled + " hasLocationPermission: " + hasLocationPermission);
            // Turning reporting off or losing permission also tears down this action's existing
            // registration.
            cancelLocationUpdate(action);
        }
    }

    /**
     * check if given provider exist and enabled.
     */
    private boolean verifyProviderIsEnabled(String value) {
        boolean providerEnabled = mLocationManager.isProviderEnabled(value);
        LogUtil.info(TAG, "provider: " + value + " is enabled: " + providerEnabled);
        return providerEnabled;
    }

    /**
     * Called to send location.
     *
     * @param intent broadcast carrying the location update
     */
    public void sendLocationUpdate(Intent intent) {
        boolean locationEnabled = AppUtils.isUserDevLocationReportingEnabled();
        // Reports go out only once the stored STATUS preference reads exactly "LOGGED IN
        // SETTINGS"; with no stored value, the default "" fails the check.
        boolean loginDone = TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS");
        LogUtil.debug(TAG, "LocationEnabled: " + locationEnabled + " isLogin: " + loginDone);

        if (locationEnabled && loginDone) {
            // LocationManager puts the fix under KEY_LOCATION_CHANGED, and broadcasts without it
            // send no report.
            String key = LocationManager.KEY_LOCATION_CHANGED;
            if (intent.hasExtra(key)) {
                LogUtil.debug(TAG, "intent has extra parameter");
                Location location = (Location)intent.getExtras().get(key);
                if (location != null) {
                    LogUtil.info(TAG, "location change received from provider :" + location.getProvider());
                    // Only the event type is passed on, not this Location.
                    ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.LOCATION_ONLY);
                }
            }
        } else {
            // Disabled reporting or no login cancels all four request actions, not just the one
            // that fired.
            cancelLocationUpdate();
        }
    }


    public boolean isLocationDisabled() {
        // Device-level check: getProviders(true) lists only enabled providers, so an empty or null
        // list counts as location switched off.
        List<String> availableProviders = mLocationManager.getProviders(true); // get list of the providers that are currently enabled
        boolean deviceLocationDisabled = true;
        boolean portalLocationDisabled = false;
        boolean locationPermissionDisabled = false;
        boolean isLocationDisabled = false;
        
        // check device level location setting
        if ((availableProviders != null) && (!availableProviders.isEmpty())) {
            deviceLocationDisabled = false;
        }
        
        // check if portal location reporting is enabled
        if (!AppUtils.isUserDevLocationReportingEnabled()) {
            portalLocationDisabled = true;
        }
        
        // check location permission
        if (!PermissionUtils.hasLocationPermission(mApplicationContext)) {
            locationPermissionDisabled = true;
        }
        
        // Any one of the three conditions makes location count as disabled.
        isLocationDisabled = deviceLocationDisabled || portalLocationDisabled || locationPermissionDisabled;
        
        LogUtil.info(TAG, "Location current state: " +
                " deviceLocationDisabled: " + deviceLocationDisabled +
                " portalLocationDisabled: " + portalLocationDisabled +
                " locationPermissionDisabled: " + locationPermissionDisabled +
                " isLocationDisabled " + isLocationDisabled);

        return isLocationDisabled;
    }
    
    public boolean isLocationFresh() {
        boolean isFresh = false;
        
        Map<String, Object> locationMap = getLastKnownLocation();
        if (locationMap != null && locationMap.containsKey(KEY_LOCATION_TIME)) {
            // Parses the string written by getLastKnownLocation; a missing key, as in an empty
            // map, leaves the result false. With now = 1,000,000,000 ms the cutoff is 999,400,000,
            // so a fix at 999,500,000 is fresh and one at 999,300,000 is not.
            long lastLocation = Long.valueOf(locationMap.get(KEY_LOCATION_TIME).toString());
            // returns true if the updated fix does not exceed more than 10 min.
            if (lastLocation >=  (System.currentTimeMillis() - FRESHNESS_INTERVAL)) {
                isFresh = true;
            } else {
                isFresh = false;
            }
        }
        
        return isFresh;
    }

}
