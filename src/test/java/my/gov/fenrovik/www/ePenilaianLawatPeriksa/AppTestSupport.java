package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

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
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
