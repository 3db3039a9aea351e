package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;

/**
 * Factory for {@link CardTerminals}. The default factory uses the smart card service
 * ({@link MTKTerminals}); call MTKTerminals.initialize() before using it.
 */
public final class TerminalFactory {

    private static final TerminalFactory defaultFactory = new TerminalFactory(MTKTerminals.getFactory());

    private final TerminalFactorySpi spi;

    private TerminalFactory(TerminalFactorySpi spi) {
        this.spi = spi;
    }

    public static TerminalFactory getDefault() {
        return defaultFactory;
    }

    /**
     * @return the terminals of this factory
     */
    public CardTerminals terminals() {
        return spi.engineTerminals();
    }
}
