/*
 * Registers one conversion: a legacy container-creation status broadcast becomes the
 * CONTAINER_CREATION_STATUS action. The code and requestId values are copied from the legacy
 * "intent" bundle extra into a new bundle stored under the same key.
 */
package com.telravio.agent.samsung;

import android.content.Intent;
import android.os.Bundle;

/**
 * This class converts 2.0- to 3.0 intent,
 * so that our app can handle the intents based on Knox 3.0 samsung apis
 */
public class TelravioKnoxIntentConverterReceiver extends AbstractIntentConverter {

    @Override
    protected void obtainConverters() {
        addConverter("com.samsung.knox.container.creation.status",
                intent -> {
                    Intent rtIntent = new Intent("com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS");
                    Bundle legacyBundle = intent.getBundleExtra("intent");
                    Bundle rtBundle = new Bundle();
                    // A missing legacy bundle still yields a broadcast carrying an empty bundle,
                    // and keys absent from a present bundle are copied as 0 by getInt.
                    if (legacyBundle != null) {
                        rtBundle.putInt("code", legacyBundle.getInt("code"));
                        rtBundle.putInt("requestId", legacyBundle.getInt("requestId"));
                    }
                    rtIntent.putExtra("intent", rtBundle);
                    return rtIntent;
                });

    }
}
