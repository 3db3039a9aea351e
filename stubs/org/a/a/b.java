// Stand-in for the SIM Open Mobile API classes (obfuscated org.a.a, not served): over android.se.omapi.
package org.a.a;

import android.se.omapi.Reader;

import java.io.IOException;

/**
 * A secure element reader, e.g. the UICC.
 */
public class b {
    private final Reader reader;

    b(Reader reader) {
        this.reader = reader;
    }

    /**
     * @return the reader name, e.g. "SIM1"
     */
    public String a() {
        return reader.getName();
    }

    /**
     * Opens a session with the secure element.
     */
    public c b() throws IOException {
        return new c(reader.openSession());
    }

    /**
     * @return whether a secure element is present
     */
    public boolean c() {
        return reader.isSecureElementPresent();
    }

    /**
     * Closes all sessions of this reader.
     */
    public void d() {
        reader.closeSessions();
    }
}
