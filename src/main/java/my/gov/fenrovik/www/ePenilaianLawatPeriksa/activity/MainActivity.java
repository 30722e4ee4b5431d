/*
 * Checks the session first, then shows one screen at a time as a fragment that fills the
 * activity's content area. Each options-menu choice replaces that fragment and takes its title
 * from the chosen item. Menu item ids are built from MENU_TITLES positions, so the switch in
 * onOptionsItemSelected and the array must stay in step. Logout runs as an AsyncLogout task: it
 * calls the web service in the background and clears the session on the UI thread afterwards.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

/**
 * The launcher screen. It sends a user who is not logged in to LoginActivity, shows the case
 * list first and switches between the case list, upload, report and setting screens through its
 * options menu, which also logs out.
 */
public class MainActivity extends ActionBarActivity {

    private static final String TAG = "MainActivity";
    /**
     * Ids start at 1 and equal the MENU_TITLES index plus one, because onCreateOptionsMenu assigns
     * them that way; inserting a title shifts every id after it.
     */
    private static final int MENU_KES = 1, MENU_UPLOAD = 2, MENU_REPORT = 3, MENU_SETTING = 4, MENU_LOGOUT = 5;
    /** Titles of the menu items, in the order of their ids. */
    private static final String[] MENU_TITLES = {"Senarai Kes", "Upload Data", "Laporan", "Tetapan", "Log Keluar"};
    private SessionManager mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = new SessionManager(this);
        mSession.checkLogin();
        // Returns right after finish, so no fragment is added to an activity that is closing.
        if (!mSession.isLoggedIn()) {
            finish();
            return;
        }
        // On recreation the fragment manager restores the screen that was shown, so the case list
        // is added only on first creation.
        if (savedInstanceState == null)
            showScreen(new KesActivity(), MENU_TITLES[MENU_KES - 1]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order values of 100 + i keep the items in array order, and SHOW_AS_ACTION_NEVER puts
        // them all in the overflow menu.
        for (int i = 0; i < MENU_TITLES.length; i++)
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, i + 1, 100 + i, MENU_TITLES[i]), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_KES:
                showScreen(new KesActivity(), item.getTitle());
                return true;
            case MENU_UPLOAD:
                showScreen(new UploadDataFragment(), item.getTitle());
                return true;
            case MENU_REPORT:
                showScreen(new ReportFragment(), item.getTitle());
                return true;
            case MENU_SETTING:
                showScreen(new SettingFragment(), item.getTitle());
                return true;
            case MENU_LOGOUT:
                // THREAD_POOL_EXECUTOR lets the logout run beside other AsyncTasks instead of
                // queuing behind them on the serial executor.
                new AsyncLogout().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showScreen(Fragment fragment, CharSequence lsTitle) {
        setTitle(lsTitle);
        // replace drops whatever screen is in the content area; commit is carried out later on the
        // main thread, not at once.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Unregisters the device token stored at login off the UI thread, then clears the session
     * and shows LoginActivity.
     */
    private class AsyncLogout extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The token is read here, before onPostExecute calls logoutUser.
            new WebServicesCall(MainActivity.this).UnregisterDeviceToken(mSession.getDeviceToken());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mSession.logoutUser();
            finish();
        }
    }
}
