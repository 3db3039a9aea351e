package com.telravio.directcontrol.testing;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;

/**
 * The app with its server stand-in started first: before TelravioApplication starts (and its start
 * reads LOGINURL and, with pinning on, fetches the server certificate), a {@link StandInDevice} is
 * started and the app's settings point at it, so the app never turns to the address it ships with.
 * It is every test's app (robolectric.properties); get the device with {@link StandInDevice#current()}. The stand-in's account is -Dstandin.user / -Dstandin.password
 * (default StandInDevice.USER / PASSWORD); what the server holds for it comes from the data file
 * -Dstandin.data=FILE when given (see StandInDevice#loadData).
 */
public class StandInApplication extends TelravioApplication {
    private static StandInDevice sDevice;

    @Override
    public void onCreate() {
        TelravioPreferenceUtils.init(this);
        sDevice = new StandInDevice(System.getProperty("standin.user", StandInDevice.USER),
                System.getProperty("standin.password", StandInDevice.PASSWORD));
        try {
            if (System.getProperty("standin.data") != null) {
                sDevice.loadData(new java.io.File(System.getProperty("standin.data")));
            }
            sDevice.start(this);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the server stand-in", e);
        }
        super.onCreate();
    }

    static StandInDevice device() {
        return sDevice;
    }

    /** Stops the server of an earlier test's app (the test may have left it running). */
    static void stopDevice() {
        if (sDevice != null) {
            sDevice.server().stop();
            sDevice = null;
        }
    }
}
