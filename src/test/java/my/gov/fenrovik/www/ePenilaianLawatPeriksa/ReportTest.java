/*
 * Exercises the report screen (menu item 3). The user picks a report button, a month from spMonth
 * and a year, then presses btnCari; the fragment then starts ReportDActivity, which loads the data
 * and fills a TableLayout. The report helper replays those steps and returns null when validation
 * stops the search before any activity is started, so the failure cases read the toast instead.
 * Pressing btnBack restores the report buttons and hides the input panel, llReportInfo, which the
 * error test relies on before it switches from report 1 to report 2.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.ReportDActivity;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppTestSupport {

    private MainActivity main;
    private View screen;

    @Before
    public void openReports() throws Exception {
        main = openMain();
        screen = show(main, 3).getView();
    }

    /** Asks for a report as the user does and opens the report screen that it starts. */
    private ReportDActivity report(int button, int month, String year) throws Exception {
        // The report button must be clicked first, because it chooses which report btnCari will
        // ask for.
        screen.findViewById(button).performClick();
        ((Spinner) screen.findViewById(R.id.spMonth)).setSelection(month);
        ((EditText) screen.findViewById(R.id.etYear)).setText(year);
        screen.findViewById(R.id.btnCari).performClick();
        // No intent here means validation rejected the input and showed a toast instead.
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null)
            return null;
        final ReportDActivity report = Robolectric.buildActivity(ReportDActivity.class, started).setup().get();
        // Loading ends off the main thread. Waiting for either the progress bar to go or the
        // activity to finish covers both a filled table and the no-data case, in which the
        // activity closes itself.
        waitFor(() -> report.findViewById(R.id.pbLoading).getVisibility() == View.GONE || report.isFinishing());
        return report;
    }

    private static String cell(ReportDActivity report, int row, int column) {
        TableRow tableRow = (TableRow) ((TableLayout) report.findViewById(R.id.tableLayout)).getChildAt(row);
        return ((TextView) tableRow.getChildAt(column)).getText().toString();
    }

    @Test
    public void report1GroupsTheMonthsCasesByDepartmentWithATotal() throws Exception {
        ReportDActivity report = report(R.id.btnReport1, 4, "2026");
        assertEquals("Laporan Bilangan Kes PIC April 2026", ((TextView) report.findViewById(R.id.txtTitle)).getText().toString());
        // Row 0 is the header and row 6 the JUMLAH total; department names in rows 1 and 4 head
        // the officer rows beneath them.
        assertEquals(7, ((TableLayout) report.findViewById(R.id.tableLayout)).getChildCount());
        assertEquals("Jabatan Penilaian", cell(report, 1, 0));
        assertEquals("Ahmad bin Ali", cell(report, 2, 0));
        assertEquals("Jabatan Harta", cell(report, 4, 0));
        assertEquals("Raju a/l Muthu", cell(report, 5, 0));
        assertEquals("JUMLAH", cell(report, 6, 0));
        assertEquals("2", cell(report, 6, 1));
        assertEquals("2", cell(report, 6, 2));

        screen.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnReport2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llReportInfo).getVisibility());
    }

    @Test
    public void report2FillsTheMonthsWithoutComplaints() throws Exception {
        ReportDActivity report = report(R.id.btnReport2, 0, "2026");
        assertEquals("Laporan Aduan Mengikut Kategori Tahunan 2026", ((TextView) report.findViewById(R.id.txtTitle)).getText().toString());
        // The 14 columns are one category label, twelve months and a total, which is why column 3
        // is the third month.
        assertEquals(14, ((TableRow) ((TableLayout) report.findViewById(R.id.tableLayout)).getChildAt(0)).getChildCount());
        assertEquals("Mac", cell(report, 0, 3));
        assertEquals("1", cell(report, 2, 3));
        // A month with no complaints shows "0" rather than a blank cell.
        assertEquals("0", cell(report, 2, 4));
        assertEquals("Jumlah", cell(report, 0, 13));
        assertEquals("9", cell(report, 10, 13));
    }

    @Test
    public void wrongInputNoDataAndAnEndedSessionEachGiveTheirMessage() throws Exception {
        // Month position 0 is rejected for report 1, which needs a month.
        assertEquals(null, report(R.id.btnReport1, 0, "2026"));
        assertEquals("Sila pilih bulan.", ShadowToast.getTextOfLatestToast());
        // A year containing a non-digit is rejected before any request is made.
        assertEquals(null, report(R.id.btnReport1, 3, "20a6"));
        assertEquals("Kesalahan tahun.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnBack).performClick();
        // Report 2 needs no month, but an empty year is still rejected.
        assertEquals(null, report(R.id.btnReport2, 0, ""));
        assertEquals("Kesalahan tahun.", ShadowToast.getTextOfLatestToast());

        // With no data for the year, ReportDActivity shows a toast and finishes instead of showing
        // a table.
        ReportDActivity report = report(R.id.btnReport2, 0, "2024");
        assertTrue(report.isFinishing());
        assertEquals("Tiada data.", ShadowToast.getTextOfLatestToast());

        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Overwriting the session with a second value that differs from the one the server issued
        // at login makes the server answer with the timeout message, and the app then clears the
        // session.
        session.createSession("AHMAD", "lama", "Ahmad bin Ali", "");
        report(R.id.btnReport2, 0, "2026");
        assertEquals("User session timeout.", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
    }
}
