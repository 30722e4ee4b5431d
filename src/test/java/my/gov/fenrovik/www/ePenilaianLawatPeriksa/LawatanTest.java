/*
 * Robolectric tests for LawatanActivity, the screen that records or edits a visit on case 1003.
 * Before each test, a stub media-store provider, mounted storage, a camera feature and a simulated
 * GPS fix are set up, and then the main screen is opened. openNewVisit reaches the screen through
 * the case detail's new-visit button. submit keeps feeding a fresh fix until the visit is saved or
 * the failure toast shows. The tests check the saved VHKesDLawat and VHKesDPhoto rows, the kept
 * photo files and their removal, and the draft discard and missing-photo checks.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;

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
import java.io.FileOutputStream;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesDActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LawatanActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LawatanTest extends AppTestSupport {

    /**
     * A single Application instance, shared by the location manager and package manager set-up.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LawatanActivity lawatan;

    /** The device's media store, which turns the camera's file Uri into a content Uri. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void device() throws Exception {
        // The stub is registered under MediaStore's authority, so media-store calls made while
        // adding a photo reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The camera feature is reported present, and the simulated fix gives the device a known
        // location before any screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(5.364, 100.467));
        openMain();
    }

    /** Opens the visit screen from the case detail's new-visit button. */
    private void openNewVisit() throws Exception {
        final KesDActivity detail = Robolectric.buildActivity(KesDActivity.class,
                new Intent().putExtra("VHID", "1003").putExtra("DataType", "1")).setup().get();
        // The new-visit button only appears once the case has loaded, so the test waits for it
        // before clicking.
        waitFor(() -> detail.findViewById(R.id.btnLawatan).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnLawatan).performClick();
        // The visit screen is built from the intent the detail screen started, so it receives the
        // same extras a real tap would pass.
        lawatan = Robolectric.buildActivity(LawatanActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        // The companion spinner fills in the background, and 4 entries means its list has arrived.
        waitFor(() -> spinner(R.id.spBersama1).getCount() == 4);
    }

    private Spinner spinner(int id) {
        return (Spinner) lawatan.findViewById(id);
    }

    private LinearLayout images() {
        return (LinearLayout) lawatan.findViewById(R.id.llImages);
    }

    private String imagePath(int i) {
        // On this screen, child 0 of each photo row carries the path tag, unlike the detail
        // screen, where the image is child 2.
        return ((LinearLayout) images().getChildAt(i)).getChildAt(0).getTag().toString();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time so it counts as recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Submits; a device with its location on gets the fix while the visit is saved. */
    private void submit() throws Exception {
        lawatan.findViewById(R.id.btnSubmit).performClick();
        final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor(() -> {
            // A new fix is fed on every poll while GPS is on. This value becomes
            // LGPSCoordinateAuto on the saved visit.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                shadowOf(manager).simulateLocation(fix(5.37, 100.44));
            // The wait ends on either success (the activity finishing) or the failure toast, so a
            // failed save does not hang the test.
            return lawatan.isFinishing() || "Hantar lawatan gagal.".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void recordsANewVisitWithCompanionsPlaceAndPhotos() throws Exception {
        openNewVisit();
        assertEquals("AHMAD", ((my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SpinnerObject) spinner(R.id.spPegawai).getSelectedItem()).sValue);
        // The officer spinner is preset to the logged-in user and disabled, so it cannot be
        // changed.
        assertFalse(spinner(R.id.spPegawai).isEnabled());
        assertEquals("Tiada", spinner(R.id.spBersama1).getSelectedItem().toString());
        // Choosing entry 3 in the first companion spinner is what sets LLawatanBersama to 'Y' and
        // fills LPegawaiLain1 in the saved row.
        spinner(R.id.spBersama1).setSelection(3);
        ((EditText) lawatan.findViewById(R.id.txtCatitan)).setText("Rumah berkunci");

        AutoCompleteTextView place = (AutoCompleteTextView) lawatan.findViewById(R.id.txtAutoCompletePlace);
        place.setText("Kulim");
        waitFor(() -> place.getAdapter().getCount() == 1);
        // The listener is called directly with position 0, picking the only suggestion, which
        // fills the address and the rounded coordinates.
        place.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("Jalan Kulim, 14000 Bukit Mertajam", ((TextView) lawatan.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("lat/lng: (5.3631,100.4667)", ((TextView) lawatan.findViewById(R.id.txtGeocode)).getText().toString());

        lawatan.findViewById(R.id.btnMap).performClick();
        Intent picker = shadowOf(lawatan).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        // Place id P2 from the picker replaces the address, and its coordinates, not the
        // autocomplete ones, become LGPSCoordinate.
        shadowOf(lawatan).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "P2"));
        assertEquals("Jalan Raja Uda, 12300 Butterworth", ((TextView) lawatan.findViewById(R.id.txtAddress)).getText().toString());

        addPhoto(lawatan, 0);
        addPhoto(lawatan, 1);
        assertEquals(2, images().getChildCount());
        // The button label counts the photos added so far.
        assertEquals("Tambah gambar (2)", ((TextView) lawatan.findViewById(R.id.btnAddImage)).getText().toString());
        String path = imagePath(0);
        // A kept path is an eight-digit folder, a slash, IMG_ and twelve digits, and the file on
        // disk adds .jpg.
        assertTrue(path.matches("\\d{8}/IMG_\\d{12}"));
        File kept = new File(DBHelper.ImagesStorageDir, path + ".jpg");
        // The kept photo is stored at a width of 800 pixels.
        assertEquals(800, android.graphics.BitmapFactory.decodeFile(kept.getPath()).getWidth());
        ((EditText) ((LinearLayout) images().getChildAt(1)).getChildAt(1)).setText("Pagar");

        submit();
        assertEquals("Hantar lawatan bejaya.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(lawatan).getNextStartedActivity().getComponent().getClassName());
        // The fix is asked for once, not for good.
        waitFor(() -> shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LVHID = 1003 AND Sync = 0 AND LUserID = 'AHMAD'"
                + " AND LLawatanBersama = 'Y' AND LPegawaiLain1 = 'SITI' AND LCatitan = 'Rumah berkunci'"
                + " AND LGPSCoordinate = '5.4301,100.3868' AND LGPSCoordinateAuto = '5.37,100.44' AND LLocalID LIKE '________0001'"));
        assertEquals(2, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1003 AND PhotoSync = 0"));
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoDescription = 'Pagar' AND PhotoPath = '" + imagePath(1) + "'"));
    }

    @Test
    public void editsAnUnsentVisit() throws Exception {
        // Location off: the visit keeps the place found near the last known location.
        locationOff();
        openNewVisit();
        // Entry 1 in the second companion spinner is enough to make the visit count as joint, as
        // the Edit check below confirms.
        spinner(R.id.spBersama2).setSelection(1);
        ((EditText) lawatan.findViewById(R.id.txtCatitan)).setText("Catitan asal");
        lawatan.findViewById(R.id.btnMap).performClick();
        shadowOf(lawatan).receiveResult(shadowOf(lawatan).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "P5"));
        addPhoto(lawatan, 1);
        addPhoto(lawatan, 1);
        // The first photo's path is noted so it can be found again after reopening, since the row
        // order may differ.
        String removed = imagePath(0);
        submit();
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LGPSCoordinateAuto = '5.3631,100.4667'"));
        String localID = first("SELECT LLocalID FROM VHKesDLawat WHERE Sync = 0");

        lawatan = Robolectric.buildActivity(LawatanActivity.class, new Intent().putExtra("VHID", "1003")
                .putExtra("Status", "Edit").putExtra("LID", localID)).setup().get();
        // In Edit mode the screen loads the saved visit by LID in the background, so the test
        // waits for both photos to be rebuilt.
        waitFor(() -> images().getChildCount() == 2);
        assertEquals("Catitan asal", ((EditText) lawatan.findViewById(R.id.txtCatitan)).getText().toString());
        // The geocode shown is the P5 place's, kept from the first save.
        assertEquals("5.1659,100.4773", ((TextView) lawatan.findViewById(R.id.txtGeocode)).getText().toString());
        assertEquals(1, spinner(R.id.spBersama2).getSelectedItemPosition());

        for (int i = 0; i < 2; i++)
            if (imagePath(i).equals(removed)) {
                images().getChildAt(i).performLongClick();
                // Item 0 of the long-press menu removes the photo, and the row count drops to 1
                // straight away.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                break;
            }
        assertEquals(1, images().getChildCount());
        submit();
        assertEquals("Hantar lawatan bejaya.", ShadowToast.getTextOfLatestToast());
        // Saving the edit deletes the removed photo's file and its VHKesDPhoto row.
        assertFalse(new File(DBHelper.ImagesStorageDir, removed + ".jpg").exists());
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDPhoto WHERE PhotoVHID = 1003"));
        assertEquals(1, count("SELECT COUNT(*) FROM VHKesDLawat WHERE LCatitan = 'Catitan asal' AND LLawatanBersama = 'Y'"));

        // A photo whose file is gone is left out when the visit is opened again.
        assertTrue(new File(DBHelper.ImagesStorageDir, first("SELECT PhotoPath FROM VHKesDPhoto WHERE PhotoVHID = 1003") + ".jpg").delete());
        lawatan = Robolectric.buildActivity(LawatanActivity.class, new Intent().putExtra("VHID", "1003")
                .putExtra("Status", "Edit").putExtra("LID", localID)).setup().get();
        // Waiting on the note field shows the reload has finished before the photo rows are
        // counted.
        waitFor(() -> "Catitan asal".equals(((EditText) lawatan.findViewById(R.id.txtCatitan)).getText().toString()));
        assertEquals(0, images().getChildCount());
    }

    @Test
    public void asksForAPhotoAndDiscardsADraft() throws Exception {
        openNewVisit();
        lawatan.findViewById(R.id.btnSubmit).performClick();
        // Submitting with no photo shows txtError1 and saves no visit.
        assertEquals(View.VISIBLE, lawatan.findViewById(R.id.txtError1).getVisibility());
        assertEquals(0, count("SELECT COUNT(*) FROM VHKesDLawat WHERE Sync = 0"));

        addPhoto(lawatan, 0);
        // Adding a photo hides the error straight away.
        assertEquals(View.GONE, lawatan.findViewById(R.id.txtError1).getVisibility());
        File photo = new File(DBHelper.ImagesStorageDir, imagePath(0) + ".jpg");
        assertTrue(photo.exists());
        lawatan.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button discards the draft, and idling the looper lets the screen finish and
        // delete the photo file it had kept.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lawatan.isFinishing());
        assertFalse(photo.exists());
    }
}
