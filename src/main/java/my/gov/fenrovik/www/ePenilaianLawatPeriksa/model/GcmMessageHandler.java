package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the sync below
 * may block here.
 */
public class GcmMessageHandler extends IntentService{

    private static final String TAG = "GcmMessageHandler";
    private SessionManager mSession;
    private SyncService mSyncService;
    private DBHelper mDBHelper;
    private ContentValues values;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new SessionManager(this);
        // Shares the app-wide DBHelper instance rather than opening a separate one.
        mDBHelper = DBHelper.getInstance(this);
        mSyncService = SyncService.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        Log.d(TAG, "messageType = " + messageType);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types
             * other than a regular GCM message are ignored.
             */
            // If it's a regular GCM message, do some work.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){

                // Exceptions are swallowed so that a failed sync still reaches
                // completeWakefulIntent below and the wake lock is released.
                try {
                    mSession.createSyncKesSession("0");

                    // Execute the SyncService task
                    mSyncService.SyncNewKesToSQLite();
                } catch (Exception ex) {

                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
