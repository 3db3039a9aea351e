// Stand-in for the SIM Open Mobile API classes (obfuscated org.a.a, not served): over android.se.omapi.
package org.a.a;

import android.content.Context;
import android.se.omapi.Reader;
import android.se.omapi.SEService;

import java.util.concurrent.Executor;

/**
 * The connection to the secure element service.
 */
public class d {
    /**
     * Told when the connection to the service is established.
     */
    public interface a {
        void a(d service);
    }

    private final SEService service;

    /**
     * Connects to the service; the listener is called on the given executor once connected.
     */
    public d(Context context, Executor executor, final a listener) {
        final d self = this;
        service = new SEService(context, executor, new SEService.OnConnectedListener() {
            @Override
            public void onConnected() {
                listener.a(self);
            }
        });
    }

    /**
     * @return the readers of the UICC, named "SIM..."
     */
    public b[] a() {
        Reader[] readers = service.getReaders();
        int count = 0;
        for (Reader reader : readers) {
            if (reader.getName().startsWith("SIM")) {
                count++;
            }
        }
        b[] result = new b[count];
        int i = 0;
        for (Reader reader : readers) {
            if (reader.getName().startsWith("SIM")) {
                result[i++] = new b(reader);
            }
        }
        return result;
    }

    /**
     * @return whether the service is connected
     */
    public boolean b() {
        return service.isConnected();
    }

    /**
     * Releases the service connection.
     */
    public void c() {
        service.shutdown();
    }
}
