package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        ks.getPinRetryCount();
        assertEquals(5, ks.getPinRetryCount());

        ks.setUniqueID("device-1");
        ks.setPassword("1234", false);

        assertEquals(5, ks.getPinRetryCount());
        assertFalse(ks.pinBlocked());
    }
}
