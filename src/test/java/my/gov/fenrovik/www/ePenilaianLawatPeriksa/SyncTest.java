/*
 * Covers the background sync paths: those run when the case list starts, on a push message, or by
 * a direct SyncService call. They cover server status changes and deletions, fetching new cases
 * with their visits, logging out on a timed-out session, and the launcher badge. Most steps finish
 * on AsyncTasks, so the tests poll database counts or task status with waitFor instead of
 * asserting right after the trigger. Starting MainActivity again through startCaseList is what
 * sets off the status sync and the session check.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.GcmMessageHandler;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the main screen again, as the launcher does for a logged-in user. */
    private void startCaseList() {
        // Each call builds a fresh MainActivity; earlier instances are left as they are.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void appliesStatusChangesAndDeletionsFromTheServer() throws Exception {
        openMain();
        // Photo 1 belongs to case 1001 in the fixtures. A real file behind its PhotoPath, which is
        // stored without the .jpg extension, lets the test check that deleting the case also
        // removes the file.
        File photo = new File(DBHelper.ImagesStorageDir, "20261201/IMG_202612010001.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        DBHelper db = DBHelper.getInstance(app);
        db.openDB();
        db.sqlCommand("UPDATE VHKesDPhoto SET PhotoPath = '20261201/IMG_202612010001' WHERE PhotoID = 1");
        db.closeDB();

        // Statuses X and S remove the case locally. The lowercase 'r' must be stored as 'R', so
        // status letters are upper-cased on the way in.
        server.setStatus(1001, "X");
        server.setStatus(1009, "S");
        server.setStatus(1002, "r");
        startCaseList();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKes WHERE VHID = 1002 AND VHStatus = 'R'") == 1);
        waitFor(() -> count("SELECT COUNT(*) FROM VHKes WHERE VHID IN (1001, 1009)") == 0);
        assertEquals(0, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1001"));
        assertEquals(0, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1001"));
        assertFalse(photo.exists());
        // Of the two synced fixture visits, only the one outside case 1001 remains.
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat"));
    }

    @Test
    public void aPushFetchesNewCasesAndE3LogsOut() throws Exception {
        final android.widget.ListView list = openMain().getFragmentManager().findFragmentById(android.R.id.content)
                .getView().findViewById(android.R.id.list);
        server.addCase(newCase(1020));

        // The broadcast reaches the app's receiver, which starts GcmMessageHandler; idling the
        // main looper lets that happen before the started service is read.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "new case"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), service.getComponent().getClassName());
        // The IntentService is run directly with handleIntent on the test thread.
        Robolectric.buildIntentService(GcmMessageHandler.class, service).create().handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 carries the new-case count; UploadTest reads upload results under id
        // 1.
        waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("You have 1 new case!", shadowOf(notification).getContentText().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM VHKes WHERE VHID = 1020 AND New = 1"));
        // More than the two earlier rows must be listed, with the pushed case 1020 first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2
                && "1020".equals(((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtID)).getText().toString()));

        SessionManager session = new SessionManager(app);
        // Overwriting the session with a value the server did not issue makes the next case-list
        // start get the timeout answer and log out.
        session.createSession("AHMAD", "lama", "Ahmad bin Ali", "");
        startCaseList();
        waitFor(() -> "User session timeout.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void aNewCaseWhoseVisitsFailToLoadIsFetchedByTheNextSync() throws Exception {
        openMain();
        SessionManager session = new SessionManager(app);
        String lastSync = session.getLastSyncNewPICSDate();
        server.addCase(newCase(1021));
        // A visit of case 1001 taken from the server's data is pointed at case 1021 and given a
        // value that is not a date, so the server's visits for the new case cannot be loaded.
        org.json.JSONObject visit = server.visits(1001).getJSONObject(0);
        String date = visit.getString("LTLawatan");
        visit.put("LVHID", 1021).put("LTLawatan", "rosak");
        // The pause puts case 1021 after the last sync date, so the sync treats it as new.
        Thread.sleep(1000);

        // The server fails on the visits; the case is not kept and the sync date stays.
        SyncService sync = SyncService.getInstance(app);
        // The task is a private field, reached by reflection so that the test can wait for its
        // status; the field name must match the one in SyncService.
        java.lang.reflect.Field task = SyncService.class.getDeclaredField("syncNewKesToSQLite");
        task.setAccessible(true);
        sync.SyncNewKesToSQLite();
        // The field is read inside the lambda, after SyncNewKesToSQLite has replaced it with the
        // new task.
        waitFor(() -> ((android.os.AsyncTask<?, ?, ?>) task.get(sync)).getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(0, count("SELECT COUNT(*) FROM VHKes WHERE VHID = 1021"));
        assertEquals(lastSync, session.getLastSyncNewPICSDate());

        // The server hands out this same JSONObject, so restoring the date changes what the next
        // sync receives.
        visit.put("LTLawatan", date);
        sync.SyncNewKesToSQLite();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1021") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM VHKes WHERE VHID = 1021"));
    }

    @Test
    public void showsACountOnTheLauncherIcon() {
        // A home launcher that resolves both HOME and the badge action lets showBadger find a
        // launcher that takes the generic badge broadcast.
        android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        pm.addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);

        SyncService.getInstance(app).showBadger(3);
        // The badge is the last broadcast the app sent.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        // The badge is aimed at MainActivity as the launcher's target class.
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
