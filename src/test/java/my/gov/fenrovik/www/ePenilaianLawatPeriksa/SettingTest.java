/*
 * Covers the setting screen, menu item 4. It shows the app and database versions, toggles the
 * auto-upload and Wi-Fi-only choices, and hides a development mode switch behind repeated taps on
 * the version row. Each toggle is written both to SessionManager and to the User table, and the
 * tests check both so that the two stay in step. Turning development mode on wipes the local
 * tables and photos, logs out, and restarts at login with a development user and a dev image
 * address.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LoginActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(app);
    private MainActivity main;
    private View screen;

    @Before
    public void openSettings() throws Exception {
        main = openMain();
        screen = show(main, 4).getView();
    }

    private boolean checked(int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void switchesAutoUploadAndWifiOnly() {
        assertEquals("App Version: 1.0\nDataBase Version: 5", ((TextView) screen.findViewById(R.id.txtVersion)).getText().toString());
        // Auto upload starts on, because the first login stored it as '1'.
        assertTrue(checked(R.id.chkAutoUpload));

        // The Wi-Fi-only row can be reached only while auto upload is on.
        screen.findViewById(R.id.rlAutoUploadWifi).performClick();
        assertTrue(checked(R.id.chkAutoUploadWifi));
        assertEquals("1", session.getIsAutoUpLoadWifi());
        assertEquals(1, count("SELECT COUNT(*) FROM User WHERE isAutoUploadWifi = '1'"));

        // Turning auto upload off also clears Wi-Fi only and hides its row, so both values are '0'
        // in the session and in the table.
        screen.findViewById(R.id.rlAutoUpload).performClick();
        assertFalse(checked(R.id.chkAutoUpload));
        assertFalse(checked(R.id.chkAutoUploadWifi));
        assertEquals(View.GONE, screen.findViewById(R.id.rlAutoUploadWifi).getVisibility());
        assertEquals("0", session.getIsAutoUpLoad());
        assertEquals("0", session.getIsAutoUpLoadWifi());
        assertEquals(1, count("SELECT COUNT(*) FROM User WHERE isAutoUpload = '0' AND isAutoUploadWifi = '0'"));

        // Turning it back on shows the Wi-Fi row again and writes '1' to the table.
        screen.findViewById(R.id.rlAutoUpload).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlAutoUploadWifi).getVisibility());
        assertEquals(1, count("SELECT COUNT(*) FROM User WHERE isAutoUpload = '1'"));
    }

    @Test
    public void sixteenTapsRevealDevelopmentModeWhichWipesTheData() throws Exception {
        View versionRow = screen.findViewById(R.id.llEnableDevelopmentMode);
        // Fifteen taps leave the switch hidden; the sixteenth reveals it.
        for (int tap = 1; tap <= 15; tap++)
            versionRow.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.rlDevelopmentMode).getVisibility());
        versionRow.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlDevelopmentMode).getVisibility());
        // On the seventeenth tap the latest toast is still the one from login, so this tap shows
        // nothing new; only the eighteenth tap gives the already-on message.
        versionRow.performClick();
        assertEquals("Berjaya Log masuk!", ShadowToast.getTextOfLatestToast());
        versionRow.performClick();
        assertEquals("Developer mode has already been turn on.", ShadowToast.getTextOfLatestToast());

        // A real photo file under the images directory lets the test check that the wipe deletes
        // files and not just rows.
        File photo = new File(DBHelper.ImagesStorageDir, "20261215/IMG_202612150001.jpg");
        jpeg(photo);
        screen.findViewById(R.id.rlDevelopmentMode).performClick();
        // The wipe starts only after the confirmation dialog's positive button and completes
        // later, hence the wait for its toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Development mode has switch on.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(photo.exists());
        // The sum is zero only when all three tables are empty.
        assertEquals(0, count("SELECT COUNT(*) FROM VHKes") + count("SELECT COUNT(*) FROM User") + count("SELECT COUNT(*) FROM VHKesDLawat"));
        assertEquals("1", session.getDevelopmentMode());
        assertFalse(session.isLoggedIn());

        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Started in development mode, LoginActivity shows its toast and fills in DEVUSER, and the
        // image address now points under the server's dev/ path.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("Development Mode.", ShadowToast.getTextOfLatestToast());
        assertEquals("DEVUSER", ((EditText) screen.findViewById(R.id.etUserID)).getText().toString());
        assertTrue(WebServicesCall.LOAD_IMAGE_URL.startsWith(server.address() + "dev/"));
    }
}
