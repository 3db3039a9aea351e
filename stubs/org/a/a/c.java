// Stand-in for the SIM Open Mobile API classes (obfuscated org.a.a, not served): over android.se.omapi.
package org.a.a;

import android.se.omapi.Channel;
import android.se.omapi.Session;

import java.io.IOException;

/**
 * A session with the secure element.
 */
public class c {
    private final Session session;

    c(Session session) {
        this.session = session;
    }

    /**
     * Opens a logical channel to the applet with the given AID.
     *
     * @return the channel, or null when none is available
     */
    public a_2 a(byte[] aid) throws IOException {
        Channel channel = session.openLogicalChannel(aid);
        return (channel != null) ? new a_2(channel) : null;
    }

    /**
     * @return the ATR of the secure element, or null
     */
    public byte[] b() {
        return session.getATR();
    }

    /**
     * Closes the session and its channels.
     */
    public void c() {
        session.close();
    }

    /**
     * @return whether the session is closed
     */
    public boolean d() {
        return session.isClosed();
    }

    /**
     * Closes all channels of the session.
     */
    public void e() {
        session.closeChannels();
    }
}
