/*
 * Robolectric tests for the case list in KesActivity, which is the fragment in MainActivity's
 * content area. rows waits until a load has finished and counts rows without the footer that
 * HeaderViewListAdapter adds. readRows reads the wrapped adapter's mData list by reflection, so
 * tests can check each row's VHNoDaftar. The tests cover paging with the footer button, search,
 * opening a case, the filter dialog with its date checks and server officer choice, and a load
 * that is still pending when the screen stops.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.KesDActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KesListTest extends AppTestSupport {

    private MainActivity main;
    private KesActivity kes;

    private ListView list() {
        // The list belongs to the fragment's view, not to the activity, so it is looked up through
        // kes.getView().
        return (ListView) kes.getView().findViewById(android.R.id.list);
    }

    /** Rows shown, waiting for a load to finish. */
    private int rows() throws Exception {
        waitFor(() -> list().getAdapter() != null
                && kes.getView().findViewById(R.id.loadingPane).getVisibility() == View.GONE);
        // Counting the wrapped adapter leaves out the footer button that the header/footer wrapper
        // adds.
        return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount();
    }

    private String row(int position) {
        return ((java.util.HashMap<?, ?>) readRows().get(position)).get("VHNoDaftar").toString();
    }

    private java.util.List<?> readRows() {
        try {
            Object adapter = ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
            // mData is a private field of the adapter. If it is renamed, readRows fails with an
            // AssertionError rather than a reflection exception.
            java.lang.reflect.Field data = adapter.getClass().getDeclaredField("mData");
            data.setAccessible(true);
            return (java.util.List<?>) data.get(adapter);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void open() throws Exception {
        main = openMain();
        // KesActivity is a fragment hosted in android.R.id.content, so it is found through the
        // fragment manager.
        kes = (KesActivity) main.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Dialog filter() {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        // The filter dialog is shown by the menu item, and the latest dialog is the one just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsPagesSearchesAndOpensCases() throws Exception {
        open();
        // The first page holds 10 cases, newest first, from NV02615 down to NV02602.
        assertEquals(10, rows());
        assertEquals("NV02615", row(0));
        assertEquals("NV02602", row(9));

        // TAMBAH LAGI after the last row has been shown.
        list().setSelection(9);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list().getChildCount(); i++)
            if (list().getChildAt(i) instanceof Button)
                list().getChildAt(i).performClick();
        // The second page adds the last two cases, making 12 rows that end at NV02600.
        waitFor(() -> readRows().size() == 12);
        assertEquals("NV02600", row(11));

        // Searching for "Kulim" matches only NV02603, and a search with no match shows the "Tiada
        // data." text.
        kes.onQueryTextSubmit("Kulim");
        assertEquals(1, rows());
        assertEquals("NV02603", row(0));
        kes.onQueryTextSubmit("Tiada jalan ini");
        assertEquals(0, rows());
        assertEquals("Tiada data.", ((TextView) kes.getView().findViewById(R.id.txtNoData)).getText().toString());

        kes.onQueryTextSubmit("NV02615");
        rows();
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertEquals(KesDActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening a case clears its New flag, which leaves 11 of the 12 cases marked new.
        assertEquals(0, count("SELECT COUNT(*) FROM VHKes WHERE VHNoDaftar = 'NV02615' AND New = 1"));
        assertEquals(11, count("SELECT COUNT(*) FROM VHKes WHERE New = 1"));

        // The server's list of another officer.
        Dialog dialog = filter();
        // This waits for any load started around opening the dialog to finish before the dialog is
        // used.
        rows();
        dialog.findViewById(R.id.radioServer).performClick();
        // The officer spinner fills from the server in the background, and the test waits until it
        // has 3 entries.
        waitFor(() -> ((android.widget.Spinner) dialog.findViewById(R.id.spPIC)).getCount() == 3);
        android.widget.Spinner pic = dialog.findViewById(R.id.spPIC);
        pic.setSelection(1);
        dialog.findViewById(R.id.btnSave).performClick();
        // An empty query reloads the list with the saved filter, which gives the chosen officer's
        // 8 cases.
        kes.onQueryTextSubmit("");
        assertEquals(8, rows());
        assertEquals("NV02611", row(3));
    }

    @Test
    public void filterChecksItsDates() throws Exception {
        open();
        rows();
        Dialog dialog = filter();
        EditText from = dialog.findViewById(R.id.etDateFrom), to = dialog.findViewById(R.id.etDateTo);
        // A to-date on its own is rejected with a prompt for the from-date, and a from-date later
        // than the to-date is rejected next.
        to.setText("2026-04-30");
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals("Sila masukan tarikh dari.", ShadowToast.getTextOfLatestToast());
        from.setText("2026-05-01");
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals("Kesalahan tarikh.", ShadowToast.getTextOfLatestToast());

        from.setText("2026-01-01");
        dialog.findViewById(R.id.btnSave).performClick();
        // With a valid range, 5 cases are listed, the first being NV02604.
        assertEquals(5, rows());
        assertEquals("NV02604", row(0));

        dialog = filter();
        // The default button clears the date fields, and saving brings back the full first page of
        // 10.
        dialog.findViewById(R.id.btnDefault).performClick();
        assertEquals("", ((EditText) dialog.findViewById(R.id.etDateFrom)).getText().toString());
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(10, rows());
    }

    @Test
    public void aLoadCutOffByLeavingTheScreenRunsOnReturn() throws Exception {
        open();
        rows();
        // Background work waits, so the screen stops while its load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.pause().stop();
        // Passing null restores the normal executor before the restart, so the reload on resume
        // can run and fill the list.
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.start().resume();
        main = screen.get();
        kes = (KesActivity) main.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(10, rows());
    }
}
