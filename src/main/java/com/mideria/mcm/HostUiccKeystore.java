/*
 * Reports the applet type as the ordinal of the card type from its resolver, alongside a native
 * init.
 */
package com.mideria.mcm;

import com.mideria.smartcard.CardTypeResolver;

public class HostUiccKeystore implements ActivityMarker
{
    private CardTypeResolver cardService;

    public final native boolean init();

    public HostUiccKeystore()
    {
    }

    public int getAppletType() {
        return cardService.getCardType().ordinal();
    }
}
