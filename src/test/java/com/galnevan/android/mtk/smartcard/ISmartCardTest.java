/*
 * Checks that a connect call made through the ISmartCard proxy reaches the service and comes back
 * intact. The stub hides its local interface, so asInterface returns a proxy that marshals the
 * call into transact. That lands in the same stub's connect, and the arguments, the long result,
 * the written-back protocol array and the error object all cross the parcel.
 */
package com.galnevan.android.mtk.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.IInterface;

import com.galnevan.android.mtk.biometrics.IPBClientAlive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A client calling a smart card service in another process, through the proxy. */
@RunWith(RobolectricTestRunner.class)
public class ISmartCardTest {

    @Test
    public void connectReachesTheServiceAndReturnsItsResult() throws Exception {
        int[] protocols = { 3 };
        SmartCardError error = new SmartCardError();
        // Handle 7042 shows that context 7, the reader name and share mode 2 all arrived
        // unchanged; any difference makes connect return 0.
        long handle = ISmartCard.Stub.asInterface(new CardService()).connect(7, "Reader 0", 2, protocols, error);
        assertEquals(7042, handle);
        // The service's write of 2 reaches the caller's array, replacing the 3 passed in.
        assertArrayEquals(new int[] { 2 }, protocols);
        // Code 0, since the service never sets an error.
        assertEquals(0, error.getCode());
    }

    /** Answers connect on context 7 to "Reader 0" with handle 7042 and protocol T=1. */
    private static class CardService extends ISmartCard.Stub {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null; // as from another process: calls go through transact
        }

        @Override
        public long connect(long context, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) {
            // Replaces whatever protocol the caller offered, so the test can see the array travel
            // back.
            preferredProtocols[0] = 2;
            return context == 7 && "Reader 0".equals(readerName) && shareMode == 2 ? 7042 : 0;
        }

        /**
         * The other methods return 0 or null, or do nothing; connect is the only call the test
         * makes.
         */
        public long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) { return 0; }
        public void releaseContext(long context, SmartCardError error) { }
        public void cancel(long context, SmartCardError error) { }
        public String[] listReaders(long context, SmartCardError error) { return null; }
        public int[] getStatusChange(long context, long timeout, int[] readerStates, String[] readerNames, SmartCardError error) { return null; }
        public long reconnect(long cardHandle, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) { return 0; }
        public void disconnect(long cardHandle, int disposition, SmartCardError error) { }
        public void beginTransaction(long cardHandle, SmartCardError error) { }
        public void endTransaction(long cardHandle, int disposition, SmartCardError error) { }
        public byte[] status(long cardHandle, SmartCardError error) { return null; }
        public byte[] transmit(long cardHandle, byte[] send, SmartCardError error) { return null; }
        public byte[] control(long cardHandle, int controlCode, byte[] send, SmartCardError error) { return null; }
        public byte[] getAttribute(long cardHandle, int attrId, SmartCardError error) { return null; }
        public void setAttribute(long cardHandle, int attrId, byte[] data, SmartCardError error) { }
    }
}
