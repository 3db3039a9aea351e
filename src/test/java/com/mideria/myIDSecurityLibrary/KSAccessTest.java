/*
 * Tests KSAccess with the application as its static package context, which is set before and
 * cleared after each test so it never carries into the next. One test checks the PIN retry count
 * around a new unique ID and password. The other checks that installing a PKCS#12 certificate
 * returns null when its key cannot be stored.
 */
package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telravio.standin.StandInCa;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSAccessTest {

    @Before
    public void setUp() {
        KSAccess.setPackageContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        KSAccess.setPackageContext(null);
    }

    @Test
    public void aPinSetAfterANewUniqueIdHasItsFullRetryCount() {
        KSAccess ks = new KSAccess(null);
        // Its result is not checked; the assertion is on the read after it, before any unique ID
        // is set.
        ks.getPinRetryCount();
        assertEquals(5, ks.getPinRetryCount());

        ks.setUniqueID("device-1");
        // After a new unique ID, setting the PIN must leave the count at its full 5 and the PIN
        // not blocked.
        ks.setPassword("1234", false);

        assertEquals(5, ks.getPinRetryCount());
        assertFalse(ks.pinBlocked());
    }

    @Test
    public void aCertificateWhoseKeyIsNotStoredIsNotReturned() throws Exception {
        // The test JVM has no AndroidKeyStore, so storing the imported key fails.
        byte[] p12 = Base64.getDecoder().decode(new StandInCa().issueDeviceCert("alice", "pw".toCharArray()));

        // The failed key store step shows up as a null result, not as an exception out of the
        // call.
        assertNull(new KSAccess(null).doInstallCertificate(p12, "container", "pw", "alice"));
    }
}
