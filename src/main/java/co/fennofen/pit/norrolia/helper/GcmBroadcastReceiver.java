/*
 * Forwards each incoming push intent to GcmIntentService in this package, starting it as a wakeful
 * service so the device stays awake until that service completes the intent, and reports RESULT_OK
 * to the broadcast.
 */
package co.fennofen.pit.norrolia.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // GcmIntentService handles the message and completes this wakeful intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
