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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        for (String vhid : new String[]{"1003", "1005"}) {
            final LawatanActivity lawatan = Robolectric.buildActivity(LawatanActivity.class,
                    new Intent().putExtra("VHID", vhid).putExtra("Status", "New")).setup().get();
            waitFor(() -> ((android.widget.Spinner) lawatan.findViewById(R.id.spBersama1)).getCount() > 0);
            addPhoto(lawatan, 1);
            addPhoto(lawatan, 1);
            lawatan.findViewById(R.id.btnSubmit).performClick();
            waitFor(() -> lawatan.isFinishing());
        }
    }

    private UploadDataFragment screen() {
        return (UploadDataFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private ListView list() {
        return (ListView) screen().getView().findViewById(android.R.id.list);
    }

    private int rows() throws Exception {
        waitFor(() -> list().getAdapter() != null && screen().getView().findViewById(R.id.loadingPane).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount();
    }

    private void openUpload() throws Exception {
        show(main, 2);
    }

    /** Auto upload off through the setting screen. */
    private void manualUpload() {
        show(main, 4).getView().findViewById(R.id.rlAutoUpload).performClick();
    }

    private void send() throws Exception {
        shadowOf(main).clickMenuItem(R.id.submit);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hantar lawatan ke server?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        assertTrue(((CheckBox) list().getChildAt(1).findViewById(R.id.chkKes)).isChecked());
        shadowOf(main).clickMenuItem(R.id.unSelect);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) list().getChildAt(1).findViewById(R.id.chkKes)).isChecked());
        int row = "1005".equals(((android.widget.TextView) list().getChildAt(0).findViewById(R.id.txtID)).getText().toString()) ? 0 : 1;
        list().performItemClick(list().getChildAt(row), row, 0);
        assertTrue(((CheckBox) list().getChildAt(row).findViewById(R.id.chkKes)).isChecked());

        send();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1005 AND Sync = 1 AND LTLawatan <> ''") == 1);
        assertEquals(1, rows());
        assertEquals(0, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1005 AND (PhotoSync <> 1 OR PhotoID = '')"));
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 0"));
        assertEquals(1, server.visits(1005).length());
        assertEquals(2, server.photos(1005).length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Success Uploaded : NV02604", shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString());

        // A long press opens the case.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        assertEquals(KesDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedPhotoIsRetriedByTheNextRun() throws Exception {
        manualUpload();
        File photo = new File(DBHelper.ImagesStorageDir, first("SELECT PhotoPath FROM VHKesDPhoto WHERE PhotoVHID = 1003 LIMIT 1") + ".jpg");
        FileOutputStream os = new FileOutputStream(photo);
        os.write("not a picture".getBytes());
        os.close();

        openUpload();
        rows();
        shadowOf(main).clickMenuItem(R.id.selectAll);
        shadowOf(Looper.getMainLooper()).idle();
        send();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 2") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1003 AND PhotoSync = 0"));
        assertEquals(1, server.photos(1003).length());

        // The next run, here the case list's start, sends the photo again.
        jpeg(photo);
        assertEquals(0, rows());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 1") == 1);
        assertEquals(2, server.photos(1003).length());
        assertEquals(1, server.visits(1003).length());
    }

    @Test
    public void autoUploadRunsFromTheCaseListUnderTheWifiRule() throws Exception {
        openUpload();
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.txtupLoadDataMode).getVisibility());
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(main);
        screen().onCreateOptionsMenu(menu, main.getMenuInflater());
        assertFalse(menu.findItem(R.id.uploadData).isVisible());

        show(main, 4).getView().findViewById(R.id.rlAutoUploadWifi).performClick();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID IN (1003, 1005) AND Sync = 0"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID IN (1003, 1005) AND Sync = 1 AND LTLawatan <> ''") == 2);
        assertEquals(4, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoSync = 1 AND PhotoVHID IN (1003, 1005)"));
    }
}
