package c.b.a.a.d;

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
public class a_2 {

    private static a_2 instance;
    private final SharedPreferences prefs;

    private a_2(Context context) {
        prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String a(String... senderIds) throws IOException {
        String registrationId = prefs.getString("registration_id", null);
        if (registrationId == null) {
            registrationId = "stub-" + UUID.randomUUID();
            prefs.edit().putString("registration_id", registrationId).commit();
        }
        return registrationId;
    }

    public String a(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }
}
