/*
 * Exercises PCSC, the client that binds a smart card service found by intent action, under
 * Robolectric. setUp registers a service component whose bind yields no binder. Idling the main
 * looper then delivers a connection that the tests expect PCSC to reject. The first tests check
 * that a thread blocked in waitConnected wakes with PCSCException in three cases: when that
 * rejection arrives, when close comes first, or when the wait starts only afterwards. Other tests
 * give the service package and the manager package matching signatures and bind real binders. They
 * check the order of listener callbacks and the APDU that closing a logical channel sends.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A client of a smart card service, signed like the Tactivo Manager or not. */
@RunWith(RobolectricTestRunner.class)
public class PCSCTest {
    /**
     * Replaced in connectToGenuineService; the listeners there close whatever this field holds
     * when they run, which by then is the new client.
     */
    private PCSC pcsc;
    /**
     * Each APDU the CardService stub receives through transmit, in arrival order; JUnit makes a
     * new test instance per test, so the list starts empty each time.
     */
    private final List<byte[]> sent = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // A resolve entry for the service intent action, so a lookup by that action finds this
        // package and class.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.smartcard";
        info.serviceInfo.name = "com.example.smartcard.SmartCardService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.galnevan.android.intent.SmartCardService"), info);
        // Binding that component succeeds but hands the connection a null binder, and the
        // connection is delivered only when the main looper is idled.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), null);
        // As the system does for a bound connection: unbinding neither throws nor calls back.
        pcsc = new PCSC(new ContextWrapper(app) {
            @Override
            public void unbindService(ServiceConnection connection) {
            }
        }, PCSC.SCOPE_SYSTEM);
    }

    @Test
    public void waiterWakesWhenTheServiceFailsTheCheck() throws Exception {
        AtomicReference<Exception> thrown = new AtomicReference<>();
        Thread waiter = waitConnected(thrown);
        // Delivers the queued connection on the main looper while the waiter blocks; rejecting it
        // has to wake the waiter.
        shadowOf(Looper.getMainLooper()).idle();
        // Bounded at 5000 ms, so a waiter that never wakes fails the isAlive check instead of
        // hanging the run.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(thrown.get() instanceof PCSCException);
    }

    @Test
    public void waiterWakesWhenClosedWhileConnecting() throws Exception {
        AtomicReference<Exception> thrown = new AtomicReference<>();
        Thread waiter = waitConnected(thrown);
        // Closed before the main looper has run, so the connection is still pending when close
        // must release the waiter.
        pcsc.close();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(thrown.get() instanceof PCSCException);
    }

    @Test
    public void waitAfterTheServiceFailedTheCheckThrows() throws Exception {
        // The rejection is recorded before anyone waits, so waitConnected must throw at once
        // rather than block.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicReference<Exception> thrown = new AtomicReference<>();
        Thread waiter = waitConnected(thrown);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(thrown.get() instanceof PCSCException);
    }

    @Test
    public void listenersHearWhenTheGenuineServiceEstablishesNoContext() {
        // The service answers establishContext with code 0x8010001d; the listener hears the
        // failure, closes, and then hears uninitialized from that close.
        assertEquals(Arrays.asList("initializationFailed", "uninitialized"), connectToGenuineService(0x8010001d));
    }

    @Test
    public void listenerMayCloseWhenInitialized() {
        // With error code 0 the listener hears initialized, and its close inside that callback
        // still yields uninitialized.
        assertEquals(Arrays.asList("initialized", "uninitialized"), connectToGenuineService(0));
    }

    @Test
    public void closingALogicalChannelSendsManageChannelCloseToTheCard() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the connection setUp made fails the check first
        Application app = RuntimeEnvironment.getApplication();
        // Both packages now share a signature, so this binding passes the check that the setUp
        // binding failed.
        signLikeTheManager(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.example.smartcard", "com.example.smartcard.SmartCardService"), new CardService());
        // Starts the terminals' bind with a null second argument; the idle that follows delivers
        // it.
        MTKTerminals.initialize(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        // CardService answers connect with handle 5 and protocol value 2, and status with 3B 00.
        MTKCard card = new MTKCard(new MTKTerminal("Reader 0"), "T=1");

        new MTKChannel(card, 1).close();

        // Exactly one APDU, so creating the card and channel transmitted nothing; it is MANAGE
        // CHANNEL (INS 0x70) with P1 0x80 to close, sent on and naming channel 1.
        assertEquals(1, sent.size());
        assertArrayEquals(new byte[] { 0x01, 0x70, (byte) 0x80, 0x01 }, sent.get(0));
    }

    /**
     * Binds a service signed like the Tactivo Manager that answers establishContext with the given
     * error code, and returns what a listener heard; like TactivoMonitor, the listener closes the
     * connection when told initialized or initializationFailed.
     */
    private List<String> connectToGenuineService(int contextError) {
        shadowOf(Looper.getMainLooper()).idle(); // the connection setUp made fails the check first
        Application app = RuntimeEnvironment.getApplication();
        signLikeTheManager(app);
        // A raw binder that answers every transaction code the same way, whatever the client
        // calls.
        IBinder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The no-exception marker, which the generated proxy reads first from any reply.
                reply.writeNoException();
                // Only the first method code gets a leading long, 1, returned as the context
                // handle.
                if (code == IBinder.FIRST_CALL_TRANSACTION) {
                    reply.writeLong(1);
                }
                // A non-null marker, the error code and a null message: the layout read back into
                // the call's out SmartCardError, so contextError reaches the client.
                reply.writeInt(1);
                reply.writeInt(contextError);
                reply.writeString(null);
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.example.smartcard", "com.example.smartcard.SmartCardService"), service);
        List<String> heard = new ArrayList<>();
        // These callbacks run only during the idle below, by which time the field refers to this
        // new client.
        pcsc = new PCSC(app, PCSC.SCOPE_SYSTEM, new PBInitializedCallback() {
            @Override
            public void initialized() {
                heard.add("initialized");
                pcsc.close();
            }

            @Override
            public void initializationFailed() {
                heard.add("initializationFailed");
                pcsc.close();
            }

            @Override
            public void uninitialized() {
                heard.add("uninitialized");
            }
        });
        // Delivers the connection and the callbacks it triggers; heard keeps them in arrival
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** Signs the Tactivo Manager and the smart card service with the same key. */
    private static void signLikeTheManager(Application app) {
        // Both packages get the same one-entry signature array, so comparing their signatures
        // finds a match.
        for (String packageName : new String[] { "com.galnevan.android.mtk.manager", "com.example.smartcard" }) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.signatures = new Signature[] { new Signature("0102") };
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
        }
    }

    /** A reader holding a T=1 card that answers every APDU with 90 00. */
    private class CardService extends ISmartCard.Stub {
        /**
         * Returns context 1 for any scope and sets no error.
         */
        public long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) { return 1; }
        public long connect(long context, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) {
            // Overwrites the caller's first protocol entry with 2 as the chosen protocol, then
            // hands out card handle 5.
            preferredProtocols[0] = 2;
            return 5;
        }
        public byte[] status(long cardHandle, SmartCardError error) { return new byte[] { 0x3B, 0x00 }; }
        public byte[] transmit(long cardHandle, byte[] send, SmartCardError error) {
            // Records every command and answers 90 00, whatever the command was.
            sent.add(send);
            return new byte[] { (byte) 0x90, 0x00 };
        }

        /**
         * The rest return 0 or null, or do nothing.
         */
        public void releaseContext(long context, SmartCardError error) { }
        public void cancel(long context, SmartCardError error) { }
        public String[] listReaders(long context, SmartCardError error) { return null; }
        public int[] getStatusChange(long context, long timeout, int[] readerStates, String[] readerNames, SmartCardError error) { return null; }
        public long reconnect(long cardHandle, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) { return 0; }
        public void disconnect(long cardHandle, int disposition, SmartCardError error) { }
        public void beginTransaction(long cardHandle, SmartCardError error) { }
        public void endTransaction(long cardHandle, int disposition, SmartCardError error) { }
        public byte[] control(long cardHandle, int controlCode, byte[] send, SmartCardError error) { return null; }
        public byte[] getAttribute(long cardHandle, int attrId, SmartCardError error) { return null; }
        public void setAttribute(long cardHandle, int attrId, byte[] data, SmartCardError error) { }
    }

    /** Starts a thread in waitConnected() and returns once it waits or has finished. */
    private Thread waitConnected(AtomicReference<Exception> thrown) throws InterruptedException {
        Thread waiter = new Thread(() -> {
            try {
                pcsc.waitConnected();
            } catch (Exception e) {
                thrown.set(e);
            }
        });
        // Daemon, so a waiter that never wakes does not keep the test JVM from exiting.
        waiter.setDaemon(true);
        waiter.start();
        // Polls at most 500 times at 10 ms, about 5 s, until the thread is WAITING or has ended; a
        // timed wait shows TIMED_WAITING and would not end the loop early.
        for (int i = 0; i < 500 && waiter.isAlive() && waiter.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
        return waiter;
    }
}
