/*
 * Covers sending recorded visits and their photos to the server, by hand from the upload screen
 * (menu item 2) and automatically when the case list starts. Before each test, visits with two
 * gallery photos each are recorded through LawatanActivity for cases 1003 and 1005, with external
 * storage mounted and location off, so every test starts with two unsent visits. A visit's Sync
 * value becomes 1 once it and its photos are accepted, and 2 when a photo is refused; the next run
 * then resends it. The tests mix screen actions with polls on the database and the server's
 * records, because uploads finish on background tasks.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesDActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LawatanActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.UploadDataFragment;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncKesData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void twoVisits() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        locationOff();
        main = openMain();
        record("1003", 2);
        record("1005", 2);
    }

    /** Records a visit of the case with photos from the gallery. */
    private static void record(String vhid, int photos) throws Exception {
        // The case ID goes in as a string, and the "New" status opens the form for recording a
        // visit.
        final LawatanActivity lawatan = Robolectric.buildActivity(LawatanActivity.class,
                new Intent().putExtra("VHID", vhid).putExtra("Status", "New")).setup().get();
        // The spinner fills asynchronously, and waiting for it makes sure the form is ready before
        // photos are added and the form is submitted.
        waitFor(() -> ((android.widget.Spinner) lawatan.findViewById(R.id.spBersama1)).getCount() > 0);
        for (int i = 0; i < photos; i++)
            addPhoto(lawatan, 1);
        lawatan.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> lawatan.isFinishing());
    }

    private UploadDataFragment screen() {
        return (UploadDataFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(android.R.id.list);
    }

    private int rows() throws Exception {
        // The helper waits until the adapter is set and the loading pane is gone, then idles so
        // the rows are drawn. The count comes from the wrapped adapter, so header and footer rows
        // are left out.
        waitFor(() -> list().getAdapter() != null && screen().getView().findViewById(R.id.loadingPane).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount();
    }

    private void openUpload() throws Exception {
        show(main, 2);
    }

    /** Auto upload off through the setting screen. */
    private void manualUpload() {
        // Clicking the auto-upload row flips the choice, so this turns it off only because it
        // starts on after login; calling it twice would turn it back on.
        show(main, 4).getView().findViewById(R.id.rlAutoUpload).performClick();
    }

    /** Submits the chosen visits, counted in the question, or cancels. */
    private void send(int chosen, boolean yes) throws Exception {
        shadowOf(main).clickMenuItem(R.id.submit);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hantar lawatan ke server?", shadowOf(ask).getTitle().toString());
        assertEquals("Jumlah " + chosen + " kes telah dipilih.", shadowOf(ask).getMessage().toString());
        ask.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the work that the button posted on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(int row) {
        // The child index is an on-screen position, so this works only while every row is visible.
        return ((CheckBox) list().getChildAt(row).findViewById(R.id.chkKes)).isChecked();
    }

    private void redraw() {
        ((android.widget.BaseAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsTheChosenVisitWithItsPhotos() throws Exception {
        manualUpload();
        openUpload();
        assertEquals(2, rows());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.txtupLoadDataMode).getVisibility());

        // Select all, unselect, then one tap.
        shadowOf(main).clickMenuItem(R.id.selectAll);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(1));
        shadowOf(main).clickMenuItem(R.id.unSelect);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checked(1));
        // The row order is not fixed, so the row that shows case 1005 is looked up.
        int row = "1005".equals(((android.widget.TextView) list().getChildAt(0).findViewById(R.id.txtID)).getText().toString()) ? 0 : 1;
        list().performItemClick(list().getChildAt(row), row, 0);
        assertTrue(checked(row));

        // After select all, a tap on the other row unchecks it, and a redraw keeps that.
        shadowOf(main).clickMenuItem(R.id.selectAll);
        shadowOf(Looper.getMainLooper()).idle();
        // After select all, a tap on a checked row unchecks it.
        list().performItemClick(list().getChildAt(1 - row), 1 - row, 0);
        redraw();
        assertTrue(checked(row));
        assertFalse(checked(1 - row));

        // Only the 1005 visit is chosen, so the question counts 1.
        send(1, true);
        // What was sent is not offered again while it goes.
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.submit);
        // The latest dialog is still the same object, so the second submit opened no new question.
        assertSame(sent, ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1005 AND Sync = 1 AND LTLawatan <> ''") == 1);
        // Only the 1003 visit is left to offer.
        assertEquals(1, rows());
        list().performItemClick(list().getChildAt(0), 0, 0);
        redraw();
        assertTrue(checked(0));
        // Cancelling leaves 1003 unsent, with Sync still 0.
        send(1, false);
        // Every photo of 1005 must be both marked as synced and given a PhotoID.
        assertEquals(0, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1005 AND (PhotoSync <> 1 OR PhotoID = '')"));
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 0"));
        assertEquals(1, server.visits(1005).length());
        assertEquals(2, server.photos(1005).length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload notification, id 1, names the sent case by its registration number.
        assertEquals("Success Uploaded : NV02604", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());

        // A long press opens the case.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        assertEquals(KesDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedPhotoIsRetriedByTheNextRun() throws Exception {
        manualUpload();
        // PhotoPath is stored without its extension. Overwriting the file with bytes that are not
        // a JPEG makes the server refuse that photo.
        File photo = new File(DBHelper.ImagesStorageDir, first("SELECT PhotoPath FROM VHKesDPhoto WHERE PhotoVHID = 1003 LIMIT 1") + ".jpg");
        FileOutputStream os = new FileOutputStream(photo);
        os.write("not a picture".getBytes());
        os.close();

        openUpload();
        rows();
        shadowOf(main).clickMenuItem(R.id.selectAll);
        shadowOf(Looper.getMainLooper()).idle();
        send(2, true);
        // The visit is marked 2, the refused photo stays 0, and the other photo reached the
        // server.
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 2") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1003 AND PhotoSync = 0"));
        assertEquals(1, server.photos(1003).length());

        // The next run, here the case list's start, sends the photo again.
        jpeg(photo);
        // A visit with Sync 2 is not offered on the upload screen, so it can only be retried by a
        // run.
        assertEquals(0, rows());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 1") == 1);
        assertEquals(2, server.photos(1003).length());
        // The visit is not sent a second time; only the missing photo follows.
        assertEquals(1, server.visits(1003).length());
    }

    @Test
    public void aVisitTheServerRefusedIsSentAgain() throws Exception {
        // A case the server does not hold yet refuses the visit.
        DBHelper db = DBHelper.getInstance(app);
        db.openDB();
        // Case 1099 exists only locally, so the server cannot accept its visit yet.
        db.sqlCommand("INSERT INTO VHKes (VHID, VHNoDaftar, VHAlamat1, VHAlamat2, VHAlamat3, New) VALUES (1099, 'NV01099', 'Jalan Baru', '', '', 0)");
        db.closeDB();
        record("1099", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The test waits until the other visits are sent and the SyncKesData task is free, meaning
        // the run has ended and the 1099 visit was refused.
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1005 AND Sync = 1") == 1
                && SyncKesData.getInstance(app).isAsyncTaskAvailable());
        assertEquals(0, server.visits(1099).length());

        // Once the server knows the case, the next run sends its visit and its photo.
        server.addCase(newCase(1099));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1099 AND Sync = 1") == 1);
        assertEquals(1, server.visits(1099).length());
        assertEquals(1, server.photos(1099).length());
    }

    @Test
    public void autoUploadRunsFromTheCaseListUnderTheWifiRule() throws Exception {
        openUpload();
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.txtupLoadDataMode).getVisibility());
        // The menu is built directly so the fragment's item visibility can be read; with auto
        // upload on, the uploadData item is hidden.
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(main);
        screen().onCreateOptionsMenu(menu, main.getMenuInflater());
        assertFalse(menu.findItem(R.id.uploadData).isVisible());

        // Wi-Fi only is turned on, and the default network here is not Wi-Fi, so this start must
        // send nothing.
        show(main, 4).getView().findViewById(R.id.rlAutoUploadWifi).performClick();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check is that nothing happens, so a fixed pause and an idle stand in for polling.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID IN (1003, 1005) AND Sync = 0"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a Wi-Fi network active, the next start sends both visits and all four photos.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID IN (1003, 1005) AND Sync = 1 AND LTLawatan <> ''") == 2);
        assertEquals(4, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoSync = 1 AND PhotoVHID IN (1003, 1005)"));
    }
}
