package my.gov.fenrovik.www.ePenilaianLawatPeriksa;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends AppTestSupport {

    private WebServicesCall loggedIn(String user, String pass) {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).createSession(user, pass, "", "");
        return new WebServicesCall(app);
    }

    private static String code(JSONObject answer) throws Exception {
        return answer.getJSONArray("d").getJSONObject(0).getString("R");
    }

    @Test
    public void storesAVisitAndAPhotoAndReadsThePhotoBack() throws Exception {
        WebServicesCall ws = loggedIn("AHMAD", "rahsia1");
        assertEquals("Ahmad bin Ali", WebServicesCall.Login("AHMAD", "rahsia1").getJSONArray("d").getJSONObject(0).getString("UserNama"));

        JSONObject visit = ws.LawatanBaru(1003, "5.4,100.3", "5.41,100.31", "SITI", "", "Catitan baru").getJSONArray("d").getJSONObject(0);
        assertEquals("S", visit.getString("R"));
        JSONObject stored = server.visits(1003).getJSONObject(0);
        assertEquals("Y", stored.getString("LLawatanBersama"));
        assertEquals("Catitan baru", stored.getString("LCatitan"));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        Func func = new Func(RuntimeEnvironment.getApplication());
        JSONObject photo = ws.LawatanUploadPhoto(1003, "Pintu", func.getBitmapToBase64(jpeg.toByteArray())).getJSONArray("d").getJSONObject(0);
        assertEquals("S", photo.getString("R"));
        assertEquals("E5", code(ws.LawatanUploadPhoto(1003, "Bukan gambar", func.getBitmapToBase64("text".getBytes()))));

        InputStream is = new URL(WebServicesCall.LOAD_IMAGE_URL + photo.getInt("PhotoID")).openStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b; (b = is.read()) != -1; )
            read.write(b);
        is.close();
        assertEquals(jpeg.size(), read.size());
        assertEquals(8, BitmapFactory.decodeByteArray(read.toByteArray(), 0, read.size()).getWidth());

        JSONArray photos = ws.VHKesDPhotoList(1003).getJSONArray("d");
        assertEquals("Pintu", photos.getJSONObject(0).getString("PhotoDescription"));
    }

    @Test
    public void answersTheErrorCodesTheAppReads() throws Exception {
        loggedIn("AHMAD", "rahsia1");
        assertEquals("E1", code(WebServicesCall.Login("AHMAD", "salah")));
        assertEquals("E1", code(WebServicesCall.Login("TIADA", "rahsia1")));
        assertEquals("E2", code(WebServicesCall.Login("LIM", "rahsia4")));
        assertEquals("E3", code(loggedIn("AHMAD", "salah").PIC()));
        assertEquals("E3", code(loggedIn("LIM", "rahsia4").VHKesD(1001)));
    }

    @Test
    public void listsCasesByOfficerDatesStatusAndPage() throws Exception {
        WebServicesCall ws = loggedIn("AHMAD", "rahsia1");
        JSONArray all = ws.VHList("AHMAD", "", "", "", "", 100, 0).getJSONArray("d");
        assertEquals(14, all.length());
        assertEquals(1016, all.getJSONObject(0).getInt("VHID"));
        assertTrue(all.getJSONObject(0).getString("ServerDateTime").startsWith("/Date("));

        JSONArray open = ws.VHList("AHMAD", "", "", "", "B,P,L,R", 100, 0).getJSONArray("d");
        for (int i = 0; i < open.length(); i++)
            assertTrue("BPLR".contains(open.getJSONObject(i).getString("VHStatus")));
        assertEquals(12, open.length());

        JSONArray page = ws.VHList("AHMAD", "", "", "", "", 3, 1010).getJSONArray("d");
        assertEquals(3, page.length());
        assertEquals(1009, page.getJSONObject(0).getInt("VHID"));

        JSONArray spring = ws.VHList("AHMAD", "2026-04-01", "2026-05-08", "", "", 100, 0).getJSONArray("d");
        assertEquals(2, spring.length());
        assertEquals(1007, spring.getJSONObject(0).getInt("VHID"));
        assertEquals(1005, spring.getJSONObject(1).getInt("VHID"));

        Func func = new Func(RuntimeEnvironment.getApplication());
        String since = func.getDateTimeFormatFromJSONString(all.getJSONObject(0).getString("ServerDateTime"));
        assertEquals(0, ws.VHList("AHMAD", "", "", since, "", 100, 0).getJSONArray("d").length());
        Thread.sleep(1000);
        server.setStatus(1002, "X");
        JSONArray changed = ws.VHList("AHMAD", "", "", since, "", 100, 0).getJSONArray("d");
        assertEquals(1, changed.length());
        assertEquals("X", changed.getJSONObject(0).getString("VHStatus"));
    }
}
