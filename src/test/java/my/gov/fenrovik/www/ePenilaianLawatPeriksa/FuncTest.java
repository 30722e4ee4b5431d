/*
 * Checks Func's JSON date parsing, SQL quoting and running numbers against this test's fresh
 * database.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FuncTest extends AppTestSupport {

    @Test
    public void jsonDatesBecomeTheFormsTheSqlUses() throws Exception {
        Func func = new Func(RuntimeEnvironment.getApplication());
        // The millis come from the default time zone, the same one the formatter uses, so the
        // round trip holds on any machine.
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2026-03-04 05:06:07").getTime();
        assertEquals("2026-03-04 05:06:07", func.getDateTimeFormatFromJSONString("/Date(" + millis + ")/"));
        // The +0800 offset is dropped, so it does not shift the date.
        assertEquals("2026-03-04", func.getDateFormatFromJSONString("/Date(" + millis + "+0800)/"));
        assertEquals("'O''Neil'", func.SqlQuotes("O'Neil"));
    }

    @Test
    public void runningNumbersStayUniquePerCode() {
        Application app = RuntimeEnvironment.getApplication();
        Func func = new Func(app);
        DBHelper db = DBHelper.getInstance(app);
        assertEquals("IMG_202612150001", func.getNextNo("IMG_20261215", false));
        assertEquals("IMG_202612150002", func.getNextNo("IMG_20261215", false));
        // A different code has its own counter and starts at 0001.
        assertEquals("202612150001", func.getNextNo("20261215", false));

        // Inside a caller's transaction the number is rolled back with it.
        db.openDB();
        db.beginTransaction();
        // The caller ends its transaction without marking it successful, so this increment is
        // rolled back and the next call issues the same number again.
        assertEquals("202612150002", func.getNextNo("20261215", true));
        db.endTransaction();
        db.closeDB();
        assertEquals("202612150002", func.getNextNo("20261215", false));

        // There is one LastNumber row per code used, and two codes were used.
        assertEquals(2, count("SELECT COUNT(*) FROM LastNumber"));
    }
}
