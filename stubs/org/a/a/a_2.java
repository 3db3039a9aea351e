// Stand-in for the SIM Open Mobile API classes (obfuscated org.a.a, not served): over android.se.omapi.
package org.a.a;

import android.se.omapi.Channel;

import java.io.IOException;

/**
 * A logical channel to an applet of the secure element.
 */
public class a_2 {
    private final Channel channel;

    a_2(Channel channel) {
        this.channel = channel;
    }

    /**
     * @return the response to the SELECT that opened this channel, or null
     */
    public byte[] a() {
        return channel.getSelectResponse();
    }

    /**
     * Transmits an APDU on this channel.
     */
    public byte[] a(byte[] command) throws IOException {
        return channel.transmit(command);
    }
}
