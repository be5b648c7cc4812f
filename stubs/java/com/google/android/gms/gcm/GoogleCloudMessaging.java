package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' cloud messaging client (the device's Play services are a
 * host that isn't here): registering gives this install's id, made once and kept in the
 * preferences file "gcm_stub"; the message type is read from the received intent.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String registrationId = prefs.getString("registration_id", null);
        if (registrationId == null) {
            registrationId = "stub-" + UUID.randomUUID();
            prefs.edit().putString("registration_id", registrationId).commit();
        }
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }
}
