package com.galnevan.android.mtk.api.mtksmartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A logical channel on a card reached through a genuine smart card service. */
@RunWith(RobolectricTestRunner.class)
public class MTKChannelTest {
    private final List<byte[]> sent = new ArrayList<>();

    @Test
    public void closeSendsManageChannelCloseToTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.smartcard";
        info.serviceInfo.name = "com.example.smartcard.SmartCardService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.galnevan.android.intent.SmartCardService"), info);
        for (String packageName : new String[] { "com.galnevan.android.mtk.manager", "com.example.smartcard" }) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.signatures = new Signature[] { new Signature("0102") };
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new CardService());
        MTKTerminals.initialize(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        MTKCard card = new MTKCard(new MTKTerminal("Reader 0"), "T=1");

        new MTKChannel(card, 1).close();

        assertEquals(1, sent.size());
        assertArrayEquals(new byte[] { 0x01, 0x70, (byte) 0x80, 0x01 }, sent.get(0));
    }

    /** A reader holding a T=1 card that answers every APDU with 90 00. */
    private class CardService extends ISmartCard.Stub {
        public long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError error) { return 1; }
        public long connect(long context, String readerName, int shareMode, int[] preferredProtocols, SmartCardError error) {
            preferredProtocols[0] = 2;
            return 5;
        }
        public byte[] status(long cardHandle, SmartCardError error) { return new byte[] { 0x3B, 0x00 }; }
        public byte[] transmit(long cardHandle, byte[] send, SmartCardError error) {
            sent.add(send);
            return new byte[] { (byte) 0x90, 0x00 };
        }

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
}
