/*
 * Robolectric tests for KesDActivity on case 1001. The @Before method stores one unsent visit
 * directly in the local database, then opens the case and waits for its body to appear. The tests
 * cover the case header, the visit list, and the photos that are downloaded and kept with their
 * PhotoPath. They also cover section toggles, starting new and edit visits, refresh, a case the
 * server does not hold, and photo description changes and deletion through long-press dialogs.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.ImageViewerActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesDActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LawatanActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KesDetailTest extends AppTestSupport {

    /**
     * The screen under test, rebuilt before each test by openCase.
     */
    private KesDActivity detail;

    @Before
    public void openCase() throws Exception {
        // With external storage mounted, the tests can expect downloaded photos as files under
        // DBHelper.ImagesStorageDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openMain();
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openDB();
        // Sync 0 marks this visit as not yet sent. Its LLocalID is the id the long-press and
        // refresh checks below look for.
        db.sqlCommand("INSERT INTO VHKesDLawat (LLocalID, LVHID, LTLawatan, LLawatanMasa, LPegawai, LCatitan, LLawatanBersama,"
                + " LPegawaiLain1, LPegawaiLain2, Sync, LUserID) VALUES ('202612150001', 1001, '', '', 'AHMAD', 'Belum hantar', 'N', '', '', 0, 'AHMAD')");
        db.closeDB();
        detail = Robolectric.buildActivity(KesDActivity.class,
                new Intent().putExtra("VHID", "1001").putExtra("DataType", "1")).setup().get();
        // The case loads in the background, so the tests only start once llKesD is shown.
        waitFor(() -> detail.findViewById(R.id.llKesD).getVisibility() == View.VISIBLE);
    }

    private LinearLayout photos() {
        return (LinearLayout) detail.findViewById(R.id.llShowMedia);
    }

    /**
     * Each photo row is a LinearLayout: child 0 is the description text and child 2 is the
     * ImageView, whose tag holds the kept path.
     */
    private ImageView photo(int i) {
        return (ImageView) ((LinearLayout) photos().getChildAt(i)).getChildAt(2);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCaseWithItsVisitsAndKeptPhotos() throws Exception {
        assertEquals("NV02600", text(R.id.txtNoDaftar));
        assertEquals("Penilaian Harta Baru", text(R.id.txtLawatan));
        assertEquals("Kes Baru", text(R.id.txtLawatanMasa));
        ListView visits = (ListView) detail.findViewById(android.R.id.list);
        // The two visits are the unsent one inserted in openCase and one sent visit that the case
        // brings with it.
        assertEquals(2, visits.getAdapter().getCount());

        // Photos without a file are downloaded, kept and their PhotoPath stored.
        assertEquals(2, photos().getChildCount());
        // The LIKE pattern needs eight characters, a slash and then IMG_, which is the folder/name
        // form that local photos use.
        waitFor(() -> count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1001 AND PhotoPath LIKE '________/IMG_%'") == 2);
        waitFor(() -> photo(0).getVisibility() == View.VISIBLE && photo(0).getTag() != null);
        // The tag has no suffix, so the file on disk is the tag plus .jpg, and the viewer receives
        // the bare tag.
        String path = photo(0).getTag().toString();
        assertTrue(new File(DBHelper.ImagesStorageDir, path + ".jpg").exists());

        photo(0).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(path, viewer.getStringExtra("imagePath"));

        detail.findViewById(R.id.rlKesDetail).setVisibility(View.GONE);
        // showDetail is called with a null View, so it must not depend on the view that was
        // clicked; the same holds for the two calls after it.
        detail.showDetail(null);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlKesDetail).getVisibility());
        detail.showLawatan(null);
        // Both sections start visible, so one call to showLawatan or showMedia leaves its section
        // hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.llLawatan).getVisibility());
        detail.showMedia(null);
        assertEquals(View.GONE, detail.findViewById(R.id.llMedia).getVisibility());

        detail.findViewById(R.id.btnLawatan).performClick();
        Intent visit = shadowOf(detail).getNextStartedActivity();
        assertEquals(LawatanActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals("New", visit.getStringExtra("Status"));

        // A long press on the unsent visit opens it for editing.
        visits.measure(0, 0);
        visits.layout(0, 0, 480, 2000);
        int unsent = "202612150001".equals(((TextView) visits.getChildAt(0).findViewById(R.id.txtID)).getText().toString()) ? 0 : 1;
        // The listener is called directly because Robolectric does not turn a long press into an
        // item long click.
        visits.getOnItemLongClickListener().onItemLongClick(visits, visits.getChildAt(unsent), unsent, 0);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals("Edit", edit.getStringExtra("Status"));
        assertEquals("202612150001", edit.getStringExtra("LID"));
        // A sent visit drawn in the unsent one's recycled row has no ID to edit.
        View recycled = visits.getAdapter().getView(1 - unsent, visits.getAdapter().getView(unsent, null, visits), visits);
        assertEquals("", ((TextView) recycled.findViewById(R.id.txtID)).getText().toString());

        // Refresh keeps the unsent visit.
        server.setStatus(1001, "P");
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        waitFor(() -> "Refresh berjaya.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Kes Sedang Diproses", text(R.id.txtLawatanMasa));
        // After refresh, one unsent row (Sync 0) and one server row (Sync 1) remain, so refresh
        // did not wipe the local draft.
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1001 AND Sync = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1001 AND Sync = 1"));
    }

    @Test
    public void aCaseTheServerDoesNotHoldShowsTheError() throws Exception {
        // The test server does not hold case 1099, and DataType "2" fetches it from the server, so
        // the failure text is shown and llKesD stays hidden.
        final KesDActivity unknown = Robolectric.buildActivity(KesDActivity.class,
                new Intent().putExtra("VHID", "1099").putExtra("DataType", "2")).setup().get();
        waitFor(() -> unknown.findViewById(R.id.txtFailure).getVisibility() == View.VISIBLE);
        assertEquals("Kesalahan. Sila cuba sekali lagi.", ((TextView) unknown.findViewById(R.id.txtFailure)).getText().toString());
        assertEquals(View.GONE, unknown.findViewById(R.id.llKesD).getVisibility());
    }

    @Test
    public void deletesAPhotoAndChangesAnotherPhotosDescription() throws Exception {
        // Both photos must be downloaded and tagged before the long presses, or the rows would not
        // be ready.
        waitFor(() -> photo(1).getTag() != null);
        photo(0).performLongClick();
        // In the long-press menu, item 1 changes the description and item 0 deletes the photo, as
        // the second half of this test shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Idling the main looper lets the input dialog opened by the menu choice appear, so it
        // becomes the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.editTextDialogUserInput)).setText("Pintu belakang");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ubah penerangan berjaya.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Pintu belakang", ((TextView) ((LinearLayout) photos().getChildAt(0)).getChildAt(0)).getText().toString());
        // The new description has to reach the server record as well as the row on screen.
        assertTrue(server.photos(1001).toString().contains("\"PhotoDescription\":\"Pintu belakang\""));

        photo(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> "Hapus gambar berjaya.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, photos().getChildCount());
        // Deletion removes the photo from the server list, the screen and the local VHKesDPhoto
        // table.
        assertEquals(1, server.photos(1001).length());
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1001"));
    }
}
