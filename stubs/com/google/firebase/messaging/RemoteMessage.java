// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served): the data payload of a delivered message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Reserved keys carry delivery metadata, not the sender's data.
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !"from".equals(key) && !"collapse_key".equals(key)
                        && !"message_type".equals(key)) {
                    mData.put(key, (String) value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(mData);
    }
}
