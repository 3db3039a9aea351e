/*
 * Maps the legacy Knox attestation result broadcast action onto its newer-namespace equivalent,
 * using the converter mechanism of AbstractIntentConverter. The new intent copies three extras
 * from the old one: the result code, the attestation data bytes and the error message.
 */
package com.telravio.agent.samsung.knox.attestation;

import android.content.Intent;

import com.telravio.agent.samsung.AbstractIntentConverter;

/**
 * * This receiver use to receive knox attestation intent receiver
 */

public class KnoxAttestationReceiver extends AbstractIntentConverter {
    @Override
    protected void obtainConverters() {
        // The result falls back to -4 when the old intent has no result extra. Missing data or
        // message extras are copied across as null.
        addConverter("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT",
                oldIntent -> new Intent("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT")
                        .putExtra("com.samsung.android.knox.intent.extra.RESULT",
                                oldIntent.getIntExtra("com.sec.enterprise.knox.intent.extra.RESULT", -4))
                        .putExtra("com.samsung.android.knox.intent.extra.ATTESTATION_DATA",
                                oldIntent.getByteArrayExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA"))
                        .putExtra("com.samsung.android.knox.intent.extra.ERROR_MSG",
                                oldIntent.getStringExtra("com.sec.enterprise.knox.intent.extra.ERROR_MSG")));
    }
}
