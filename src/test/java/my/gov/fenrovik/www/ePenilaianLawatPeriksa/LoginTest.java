/*
 * Drives the login screen under Robolectric against the test server set up by AppTestSupport, and
 * checks what a login leaves behind: the next activity, the toast, the rows pulled into the local
 * tables and the SessionManager values. Each test logs in through logIn and then polls with
 * waitFor until the activity finishes, because the login work completes off the test thread and
 * the database is not yet written when logIn returns. The second test chains three logins with
 * logoutUser between them, and their order matters: the first fills the tables, the middle one
 * records the incremental sync date, and the last sees only a newer case.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LoginActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void loginPullsTheOfficersCasesVisitsAndPhotosAndOpensTheMainScreen() throws Exception {
        // The ID is typed in lower case here, yet the User row is later found as 'AHMAD', so the
        // login path stores the ID upper-cased.
        final LoginActivity login = logIn("ahmad", "rahsia1");
        waitFor(() -> login.isFinishing());

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Berjaya Log masuk!", ShadowToast.getTextOfLatestToast());
        // The expected counts follow the server's fixture data: 3 officers, 12 cases flagged new,
        // and 2 visits and 2 photos already marked as synced.
        assertEquals(3, count("SELECT COUNT(*) FROM PIC"));
        assertEquals(12, count("SELECT COUNT(*) FROM VHKes WHERE New = 1"));
        assertEquals(2, count("SELECT COUNT(*) FROM VHKesDLawat WHERE Sync = 1"));
        assertEquals(2, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoSync = 1"));
        // A first login stores the auto-upload choice as '1'.
        assertEquals(1, count("SELECT COUNT(*) FROM User WHERE UserID = 'AHMAD' AND isAutoUpload = '1'"));

        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("1", session.getSyncKes());
        assertTrue(session.getDeviceToken().startsWith("APA91"));
        // The server must hold the token paired with the upper-cased user ID, joined by '|'; the
        // logout test in MainActivityTest checks that this pair is removed.
        assertTrue(server.deviceTokens().contains("AHMAD|" + session.getDeviceToken()));
        // After a first, full sync the general sync date and the new-cases date are the same
        // value.
        assertEquals(session.getLastSyncDate(), session.getLastSyncNewPICSDate());
    }

    @Test
    public void aSecondLoginFetchesOnlyNewerCasesAndKeepsTheUploadChoice() throws Exception {
        final LoginActivity first = logIn("AHMAD", "rahsia1");
        waitFor(() -> first.isFinishing());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Logging out before each further login means every logIn here starts from a logged-out
        // session, as the first test does.
        session.logoutUser();

        // A login with no newer cases keeps a sync date, so the next one is not a full sync.
        final LoginActivity nothingNew = logIn("AHMAD", "rahsia1");
        waitFor(() -> nothingNew.isFinishing());
        // Even when no case is newer, the date is kept in both the User table and the session, and
        // this is what keeps the following login from doing a full sync.
        assertFalse(first("SELECT LastSyncNew FROM User").isEmpty());
        assertFalse(session.getLastSyncNewPICSDate().isEmpty());
        session.logoutUser();

        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openDB();
        // Turning the upload choice off and deleting case 1001 only locally sets up two checks:
        // the later login must keep the stored '0', and it must not bring 1001 back, because only
        // cases newer than the kept date are fetched.
        db.sqlCommand("UPDATE User SET isAutoUpload = '0', isAutoUploadWifi = '0'");
        db.sqlCommand("DELETE FROM VHKes WHERE VHID = 1001");
        db.closeDB();
        // The one-second pause puts case 1030 strictly after the sync date that the previous login
        // recorded, so the date comparison treats it as newer.
        Thread.sleep(1000);
        server.addCase(newCase(1030));

        final LoginActivity second = logIn("AHMAD", "rahsia1");
        waitFor(() -> second.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM VHKes WHERE VHID = 1001"));
        assertEquals(1, count("SELECT COUNT(*) FROM VHKes WHERE VHID = 1030"));
        assertEquals("0", session.getIsAutoUpLoad());
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void aDatabaseFromAnOlderVersionGainsTheVisitNote() throws Exception {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openDB();
        // Dropping the visit note column and setting user_version to 3 makes the next open of the
        // database look like an older schema, which sends it through the upgrade path.
        db.sqlCommand("ALTER TABLE VHKesDLawat DROP COLUMN LCatitan");
        db.sqlCommand("PRAGMA user_version = 3");
        db.closeDB();

        final LoginActivity login = logIn("AHMAD", "rahsia1");
        waitFor(() -> login.isFinishing());
        // The upgrade runs through to version 5, and the re-added LCatitan column is filled again
        // for both synced visits.
        assertEquals(5, (int) db.getVersion());
        assertEquals(2, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LCatitan <> ''"));
    }

    @Test
    public void eachWrongInputGivesItsMessage() throws Exception {
        // Empty fields are rejected before any request is made, so the toast can be read at once
        // without waiting.
        logIn("", "rahsia1");
        assertEquals("Sila masukkan ID.", ShadowToast.getTextOfLatestToast());
        logIn("AHMAD", "");
        assertEquals("Sila masukkan Kata Laluan.", ShadowToast.getTextOfLatestToast());

        // A wrong password and an inactive user are answered by the server, so these two cases
        // poll until their toast appears.
        logIn("AHMAD", "salah");
        waitFor(() -> "Kesalahan nama pengguna atau kata laluan. Sila cuba sekali lagi.".equals(ShadowToast.getTextOfLatestToast()));
        logIn("LIM", "rahsia4");
        waitFor(() -> "Nama pengguna belum aktif.".equals(ShadowToast.getTextOfLatestToast()));

        Application app = RuntimeEnvironment.getApplication();
        // With no active network, the check fails before any request, and the message is shown
        // synchronously.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn("AHMAD", "rahsia1");
        assertEquals("Tiada internet.", ShadowToast.getTextOfLatestToast());
    }
}
