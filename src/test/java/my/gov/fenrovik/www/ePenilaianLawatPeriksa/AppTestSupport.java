/*
 * Base for Robolectric tests of the whole app. Before each test it resets the app's singletons and
 * starts a WebServiceStandIn server, whose address the system properties pass to the app; after
 * each test it stops that server. The static helpers drive screens as a user would: logIn and
 * openMain reach the main screen, show switches screens, addPhoto supplies a picture, and first
 * and count read results from the app's database. waitFor is how a test lets background tasks and
 * main-thread callbacks finish.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LawatanActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LoginActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncKesData;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncService;
import webservice.WebServiceStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the web service stand-in on a free port, points the app at it and clears the app's
 * singletons, which would otherwise keep the previous test's application.
 */
public abstract class AppTestSupport {

    protected WebServiceStandIn server;

    @Before
    public void startServer() throws Exception {
        // Sets each sInstance to null by reflection, so the next getInstance builds a new object
        // on this test's application.
        for (Class<?> singleton : new Class<?>[]{DBHelper.class, SyncKesData.class, SyncService.class}) {
            Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server = new WebServiceStandIn(0, WebServiceStandIn.DATA_FILE);
        server.start();
        System.setProperty("webservice.production", server.address());
        System.setProperty("webservice.development", server.address() + "dev/");
    }

    @After
    public void stopServer() {
        // Runs after every test, whether it passed or not, so the next test starts its own server.
        server.stop();
    }

    /** Types the ID and password into the login screen and taps the button. */
    static LoginActivity logIn(String user, String pass) {
        // setup runs the activity through create, start and resume before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserID)).setText(user);
        ((EditText) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** The first column of the first row, read on an open database as the app reads it. */
    static String first(String sql) {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openDB();
        try {
            Cursor cursor = db.select(sql);
            // The result of moveToFirst is not checked: the query must return a row, or getString
            // throws.
            cursor.moveToFirst();
            String value = cursor.getString(0);
            // The cursor is closed before the database it was read from.
            cursor.close();
            return value;
        } finally {
            db.closeDB();
        }
    }

    static int count(String sql) {
        // For queries such as COUNT(*), whose first column is a whole number.
        return Integer.parseInt(first(sql));
    }

    /** Logs AHMAD in and opens the main screen that the login starts, once its sync is done. */
    protected static MainActivity openMain() throws Exception {
        final LoginActivity login = logIn("AHMAD", "rahsia1");
        waitFor(() -> login.isFinishing());
        // Builds MainActivity from the intent the finishing login screen started, so the main
        // screen opens as it would after a real login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // isAsyncTaskAvailable turning true is taken as the end of the sync that the login
        // started.
        waitFor(() -> SyncKesData.getInstance(RuntimeEnvironment.getApplication()).isAsyncTaskAvailable());
        return main;
    }

    /** A new case of AHMAD's, as the server stores it. */
    protected static JSONObject newCase(int vhid) throws Exception {
        // vhid goes into both VHID and VHNoDaftar, so 12 gives NV012.
        return new JSONObject()
                .put("VHID", vhid).put("VHNoDaftar", "NV0" + vhid).put("VHTarikhKuatKuasa", "2027-01-01").put("VHKesNilaiSemula", "N")
                .put("VHStatus", "B").put("VHCaraSiap", "").put("VHDaerah", "Seberang Perai Utara").put("VHMukim", "Mukim 1")
                .put("VHNoRumah", "7").put("VHAlamat1", "Jalan Baru").put("VHAlamat2", "").put("VHAlamat3", "Butterworth")
                .put("VHP", "AHMAD").put("VHPP", "").put("VHPPP", "").put("VHJP", "").put("VHKerani", "");
    }

    /** The device's location providers switched off. */
    protected static void locationOff() {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers are turned off, so code asking for either one gets none.
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER})
            shadowOf(manager).setProviderEnabled(provider, false);
    }

    /** Switches the main screen through its menu item and returns the screen now shown. */
    protected static android.app.Fragment show(MainActivity main, int item) {
        // The click goes through onOptionsItemSelected; item is one of MainActivity's menu ids, 1
        // to 5.
        shadowOf(main).clickMenuItem(item);
        // showScreen's commit runs later, so it is executed here before the fragment is looked up.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A JPEG as the camera or the gallery leaves it. */
    static void jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        // 1600 x 1200 is larger than compressImage's limit of 1024, so the stored photo is sampled
        // by 2 to 800 x 600.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
    }

    /** Adds a photo the way the host returns it: option 0 the camera, option 1 the gallery. */
    static void addPhoto(LawatanActivity lawatan, int option) throws Exception {
        lawatan.findViewById(R.id.btnAddImage).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Intent request = shadowOf(lawatan).getNextStartedActivityForResult().intent;
        Intent result = null;
        if (option == 0) {
            // For the camera, the picture is left as tempImage.jpg in ImagesStorageDir and the
            // result carries no data.
            jpeg(new File(DBHelper.ImagesStorageDir, "tempImage.jpg"));
        } else {
            // The gallery returns a Uri, and nanoTime keeps each picked file's name distinct.
            File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + System.nanoTime() + ".jpg");
            jpeg(picked);
            result = new Intent().setData(Uri.fromFile(picked));
        }
        // Delivers the result against the request that was started, as the host would.
        shadowOf(lawatan).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            // Idling runs what background tasks have posted to the main thread, and the sleep
            // gives those tasks time to progress; the test fails after 20 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
