/*
 * Keeps the received intent and its extras but sets its component to GcmMessageHandler, so the
 * push arrives at that service exactly as it was broadcast.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push message and hands it, with a wake lock held, to GcmMessageHandler, which
 * releases the lock through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandler.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // RESULT_OK is the result code reported back when the broadcast is an ordered one.
        setResultCode(Activity.RESULT_OK);
    }
}
