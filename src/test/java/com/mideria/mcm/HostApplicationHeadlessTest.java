/*
 * Checks that HostApplicationHeadless prompts return an answer the status listener supplies
 * synchronously. setUp builds the app with a null first argument and a logger proxy. It then
 * installs a listener proxy that, on any call, sets the answer and the selected option and
 * unlocks. The test calls four prompt methods and expects that answer or option back.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertEquals;

import com.mideria.smartcard.ILogger;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostApplicationHeadlessTest {

    private HostApplicationHeadless app;

    @Before
    public void setUp() {
        // Answers every ILogger call with false and does nothing else, so a boolean result always
        // reads false.
        ILogger noLog = (ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(),
                new Class<?>[] {ILogger.class}, (proxy, method, args) -> false);
        app = new HostApplicationHeadless(null, noLog, RuntimeEnvironment.getApplication());
        // A listener that answers each prompt at once, before the prompt's own call returns.
        HostThreadWrapper.getInstance().setStatusListener((StatusListener) Proxy.newProxyInstance(
                StatusListener.class.getClassLoader(), new Class<?>[] {StatusListener.class},
                (proxy, method, args) -> {
                    // Runs for any listener method, since the handler ignores which one was
                    // called; app is already set, because the listener is installed after it.
                    app.setAnswer("4711");
                    app.setSelectedOption(1);
                    app.unlock();
                    return null;
                }));
    }

    @Test
    public void anAnswerGivenAtOnceIsReturned() {
        assertEquals("4711", app.getAnswerToQuestion("question", "source", "card"));
        assertEquals("4711", app.promptForNewUserPinWithConfirmAndPolicy("title", "pin", "confirm", "policy", "rules", 4, 0, "card"));
        assertEquals("4711", app.promptForRetryOTP(1));
        // The option index 1 set by the listener comes back, not the answer string.
        assertEquals(1, app.promptForSelectOption("message", "key", "caption",
                new String[] {"one", "two"}, new String[] {"", ""}, new String[] {"a", "b"}));
    }
}
