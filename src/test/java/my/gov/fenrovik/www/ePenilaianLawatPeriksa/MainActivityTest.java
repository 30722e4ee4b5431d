/*
 * Checks how MainActivity routes the user. Without a session, it forwards to LoginActivity and
 * finishes itself. With a session, it shows KesActivity as the content fragment, swaps fragments
 * by menu item id, and on logout clears the session, withdraws the device token from the server
 * and returns to login. Both tests use assertStarted to check the target and flags of the login
 * intent.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LoginActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.ReportFragment;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.SettingFragment;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.UploadDataFragment;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /** The login screen, started on a new task over a cleared stack. */
    private static void assertStarted(Class<?> expected, Intent intent) {
        // The flags are masked so that extra flags on the intent do not fail the check; both
        // CLEAR_TOP and NEW_TASK must be present.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void sendsAUserWhoIsNotLoggedInToTheLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The redirect happens during setup, so the started intent is already queued when setup
        // returns.
        assertStarted(LoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void switchesScreensAndLogsOut() throws Exception {
        final MainActivity main = openMain();
        final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        final String token = session.getDeviceToken();
        assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof KesActivity);
        Class<?>[] screens = {UploadDataFragment.class, ReportFragment.class, SettingFragment.class, KesActivity.class};
        // Menu item ids 2, 3, 4 and 1 open the upload, report, setting and case list screens,
        // matching the order of screens; ending on 1 returns to the fragment the activity started
        // with.
        int[] items = {2, 3, 4, 1};
        for (int i = 0; i < items.length; i++) {
            assertTrue(screens[i].isInstance(show(main, items[i])));
        }

        // Earlier intents are cleared so that the next started activity read below is the one that
        // logout starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Item 5 is logout. It calls the server before finishing, so the test polls for the
        // activity to finish.
        shadowOf(main).clickMenuItem(5);
        waitFor(() -> main.isFinishing());
        assertFalse(server.deviceTokens().contains("AHMAD|" + token));
        assertFalse(session.isLoggedIn());
        // After logout the user ID reads as an empty string, not null.
        assertEquals("", session.getUserID());
        assertStarted(LoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
