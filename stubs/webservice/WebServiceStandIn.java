/*
 * Stand-in for the app's ASP.NET web service (User.asmx, ValKes.asmx and ImageHandler.ashx under
 * MBPPAppWebSvc/), which can't be had here. A small SOAP 1.1 server on 127.0.0.1 that reads its
 * users, cases, visits, photos and complaints from data.json beside this file at start, keeps
 * them in memory and computes every answer from them and from what the app sends.
 *
 * Run: java webservice.WebServiceStandIn [port] [data file]; tests start it in-process.
 * Besides the service it takes POST /stub/case (a case as JSON) and
 * POST /stub/status?VHID=&Status=, so a run can add a case or change a status while it runs.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class WebServiceStandIn {

    public static final String DATA_FILE = "stubs/webservice/data.json";
    private static final String[] CASE_FIELDS = {"VHNoDaftar", "VHKesNilaiSemula", "VHStatus", "VHCaraSiap", "VHDaerah",
            "VHMukim", "VHNoRumah", "VHAlamat1", "VHAlamat2", "VHAlamat3", "VHP", "VHPP", "VHPPP", "VHJP", "VHKerani"};

    private final HttpServer server;
    private final JSONArray users, cases, visits, photos, complaints;
    private final Map<Integer, byte[]> photoBytes = new HashMap<>();
    private final Set<String> deviceTokens = new HashSet<>();

    public WebServiceStandIn(int port, String dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        cases = data.getJSONArray("cases");
        visits = data.getJSONArray("visits");
        photos = data.getJSONArray("photos");
        complaints = data.getJSONArray("complaints");
        for (int i = 0; i < photos.length(); i++)
            photoBytes.put(photos.getJSONObject(i).getInt("PhotoID"), jpeg(photos.getJSONObject(i).getString("Colour")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        WebServiceStandIn service = new WebServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : DATA_FILE);
        service.start();
        System.out.println("Web service stand-in on " + service.address());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's setting takes, e.g. http://127.0.0.1:8765/ */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addCase(JSONObject kes) throws Exception {
        String now = format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        kes.put("VHCreateDate", kes.optString("VHCreateDate", now)).put("VHEditDate", now);
        cases.put(kes);
    }

    public synchronized void setStatus(int vhid, String status) throws Exception {
        JSONObject kes = find(cases, "VHID", vhid);
        kes.put("VHStatus", status).put("VHEditDate", format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
    }

    public synchronized JSONArray visits(int vhid) {
        return filter(visits, "LVHID", vhid);
    }

    public synchronized JSONArray photos(int vhid) {
        return filter(photos, "PhotoVHID", vhid);
    }

    public synchronized Set<String> deviceTokens() {
        return new HashSet<>(deviceTokens);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "text/xml; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.endsWith("/ImageHandler.ashx")) {
                body = photoBytes.get(Integer.parseInt(query.get("PhotoID")));
                if (user(query.get("UserID"), query.get("EnPass")) == null)
                    status = 403;
                else if (body == null)
                    status = 404;
                type = "image/jpeg";
            } else if (path.equals("/stub/case")) {
                addCase(new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                body = "OK".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/stub/status")) {
                setStatus(Integer.parseInt(query.get("VHID")), query.get("Status"));
                body = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
                // The operation is chosen only by the first element inside the SOAP body; the
                // request path and the SOAPAction header are never read, so every .asmx path
                // reaches the same operations. An ASP.NET web service by default routes a SOAP
                // request by its SOAPAction header and by the service the path names.
                Element operation = firstElement(firstElement(envelope));
                Map<String, String> params = new HashMap<>();
                for (Node node = operation.getFirstChild(); node != null; node = node.getNextSibling())
                    if (node instanceof Element)
                        params.put(node.getLocalName(), node.getTextContent());
                String name = operation.getLocalName();
                // The response element always uses the tempuri.org namespace, whatever namespace
                // the request used. An ASP.NET web service answers in the namespace the service
                // declares, and tempuri.org is only its default.
                body = soap(name, answer(name, params).toString()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        exchange.close();
    }

    private JSONObject answer(String operation, Map<String, String> p) throws Exception {
        JSONArray d = new JSONArray();
        JSONObject user = user(p.get("UserID"), p.get("EnPass"));
        if (operation.equals("Login")) {
            JSONObject known = find(users, "UserID", p.get("UserID"));
            if (known == null || !known.getString("Password").equals(p.get("EnPass")))
                return result("E1");
            if (!known.getBoolean("Active"))
                return result("E2");
            return new JSONObject().put("d", d.put(new JSONObject().put("UserNama", known.getString("Nama"))
                    .put("UserPosition", known.getString("Position")).put("ServerDateTime", jsonDate(System.currentTimeMillis()))));
        }
        if (user == null)
            return result("E3");
        long now = System.currentTimeMillis();
        switch (operation) {
            case "RegisterDeviceToken":
                return result(deviceTokens.add(p.get("UserID") + "|" + p.get("DeviceToken")) ? "S1" : "S2");
            case "UnregisterDeviceToken":
                deviceTokens.remove(p.get("UserID") + "|" + p.get("DeviceToken"));
                return result("S");
            case "PIC":
                for (int i = 0; i < users.length(); i++)
                    if (users.getJSONObject(i).getBoolean("Active"))
                        d.put(new JSONObject().put("UserID", users.getJSONObject(i).getString("UserID"))
                                .put("Nama", users.getJSONObject(i).getString("Nama")));
                break;
            case "VHList":
                return vhList(p, now);
            case "VHKesD":
                JSONObject kes = find(cases, "VHID", Integer.parseInt(p.get("VHID")));
                if (kes != null)
                    d.put(caseRecord(kes, now));
                break;
            case "VHKesDLawat":
                JSONArray caseVisits = visits(Integer.parseInt(p.get("VHID")));
                for (int i = 0; i < caseVisits.length(); i++) {
                    JSONObject visit = new JSONObject(caseVisits.getJSONObject(i).toString());
                    d.put(visit.put("LTLawatan", jsonDate(parse(visit.getString("LTLawatan")))));
                }
                break;
            case "VHKesDPhotoList":
                JSONArray casePhotos = photos(Integer.parseInt(p.get("VHID")));
                for (int i = 0; i < casePhotos.length(); i++) {
                    JSONObject photo = casePhotos.getJSONObject(i);
                    d.put(new JSONObject().put("PhotoID", photo.getInt("PhotoID")).put("PhotoName", photo.getString("PhotoName"))
                            .put("PhotoDescription", photo.getString("PhotoDescription")).put("PhotoNameSub", photo.getString("PhotoNameSub")));
                }
                break;
            case "LawatanBaru":
                return lawatanBaru(p, now);
            case "LawatanUploadPhoto":
                return uploadPhoto(p);
            case "UpdatePhoto":
                JSONObject photo = find(photos, "PhotoID", Integer.parseInt(p.get("PhotoID")));
                if (photo == null)
                    return result("E4");
                if ("Y".equals(p.get("isDelete"))) {
                    photos.remove(index(photos, photo));
                    photoBytes.remove(photo.getInt("PhotoID"));
                } else {
                    photo.put("PhotoDescription", p.get("Penerangan"));
                }
                return result("S");
            case "Report1":
                return report1(Integer.parseInt(p.get("Month")), Integer.parseInt(p.get("Year")));
            case "Report2":
                return report2(Integer.parseInt(p.get("Year")));
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
        return new JSONObject().put("d", d);
    }

    private JSONObject vhList(Map<String, String> p, long now) throws Exception {
        String listUser = p.get("VHListUserID").toUpperCase(Locale.US);
        long dateF = p.get("DateF").isEmpty() ? Long.MIN_VALUE : parse(p.get("DateF"));
        long dateT = p.get("DateT").isEmpty() ? Long.MAX_VALUE
                : p.get("DateT").length() == 10 ? parse(p.get("DateT") + " 23:59:59") : parse(p.get("DateT"));
        long dateEditF = p.get("DateEditF").isEmpty() ? Long.MIN_VALUE : parse(p.get("DateEditF"));
        List<String> statuses = p.get("Status").isEmpty() ? null : Arrays.asList(p.get("Status").toUpperCase(Locale.US).split(","));
        int count = Integer.parseInt(p.get("Count"));
        int lastVHID = Integer.parseInt(p.get("LastVHID"));

        TreeMap<Integer, JSONObject> found = new TreeMap<>();
        for (int i = 0; i < cases.length(); i++) {
            JSONObject kes = cases.getJSONObject(i);
            long created = parse(kes.getString("VHCreateDate"));
            boolean officer = false;
            for (String role : new String[]{"VHP", "VHPP", "VHPPP", "VHJP"})
                officer |= kes.getString(role).equalsIgnoreCase(listUser);
            if (officer && created >= dateF && created <= dateT
                    && parse(kes.optString("VHEditDate", kes.getString("VHCreateDate"))) >= dateEditF
                    && (statuses == null || statuses.contains(kes.getString("VHStatus").toUpperCase(Locale.US)))
                    && (lastVHID <= 0 || kes.getInt("VHID") < lastVHID))
                found.put(kes.getInt("VHID"), kes);
        }
        JSONArray d = new JSONArray();
        for (JSONObject kes : found.descendingMap().values()) {
            if (d.length() >= count)
                break;
            d.put(caseRecord(kes, now));
        }
        return new JSONObject().put("d", d);
    }

    private JSONObject caseRecord(JSONObject kes, long now) throws Exception {
        JSONObject record = new JSONObject().put("VHID", kes.getInt("VHID"))
                .put("VHCreateDate", jsonDate(parse(kes.getString("VHCreateDate"))))
                .put("VHTarikhKuatKuasa", jsonDate(parse(kes.getString("VHTarikhKuatKuasa"))))
                .put("ServerDateTime", jsonDate(now));
        for (String field : CASE_FIELDS)
            record.put(field, kes.getString(field));
        return record;
    }

    private JSONObject lawatanBaru(Map<String, String> p, long now) throws Exception {
        int vhid = Integer.parseInt(p.get("VHID"));
        if (find(cases, "VHID", vhid) == null)
            return result("E4");
        int lid = 1;
        for (int i = 0; i < visits.length(); i++)
            lid = Math.max(lid, visits.getJSONObject(i).getInt("LID") + 1);
        String companion1 = p.get("PegawaiBersama1"), companion2 = p.get("PegawaiBersama2");
        String time = format(now, "HH:mm");
        visits.put(new JSONObject().put("LID", lid).put("LVHID", vhid).put("LTLawatan", format(now, "yyyy-MM-dd"))
                .put("LLawatanMasa", time).put("LPegawai", p.get("UserID"))
                .put("LLawatanBersama", companion1.isEmpty() && companion2.isEmpty() ? "N" : "Y")
                .put("LPegawaiLain1", companion1).put("LPegawaiLain2", companion2).put("LCatitan", p.get("Catitan"))
                .put("LGPSCoordinate", p.get("GPSCoordinate")).put("LGPSCoordinateAuto", p.get("GPSCorrdinateAuto")));
        return new JSONObject().put("d", new JSONArray().put(new JSONObject().put("R", "S")
                .put("LTLawatan", jsonDate(parse(format(now, "yyyy-MM-dd")))).put("LLawatanMasa", time)));
    }

    /** Refuses (E5) a photo whose data is not a JPEG. */
    private JSONObject uploadPhoto(Map<String, String> p) throws Exception {
        int vhid = Integer.parseInt(p.get("VHID"));
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(p.get("MediaData"));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (find(cases, "VHID", vhid) == null)
            return result("E4");
        if (bytes.length < 3 || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8)
            return result("E5");
        int photoID = 1;
        for (int i = 0; i < photos.length(); i++)
            photoID = Math.max(photoID, photos.getJSONObject(i).getInt("PhotoID") + 1);
        photos.put(new JSONObject().put("PhotoID", photoID).put("PhotoVHID", vhid).put("PhotoName", "IMG_" + photoID + ".jpg")
                .put("PhotoDescription", p.get("Penerangan")).put("PhotoNameSub", ""));
        photoBytes.put(photoID, bytes);
        return new JSONObject().put("d", new JSONArray().put(new JSONObject().put("R", "S").put("PhotoID", photoID)));
    }

    /** Cases of the month per officer (as VHP), ordered by department and officer. */
    private JSONObject report1(int month, int year) throws Exception {
        String prefix = String.format(Locale.US, "%04d-%02d", year, month);
        JSONArray d = new JSONArray();
        TreeMap<String, JSONObject> rows = new TreeMap<>();
        for (int i = 0; i < cases.length(); i++) {
            JSONObject kes = cases.getJSONObject(i);
            JSONObject officer = find(users, "UserID", kes.getString("VHP"));
            if (officer == null || !kes.getString("VHCreateDate").startsWith(prefix))
                continue;
            String key = officer.getString("JabatanID") + "|" + officer.getString("UserID");
            JSONObject row = rows.get(key);
            if (row == null) {
                row = new JSONObject().put("PICSPICID", officer.getString("UserID")).put("PICName", officer.getString("Nama"))
                        .put("PICStaffNo", officer.getString("StaffNo")).put("JabatanID", officer.getString("JabatanID"))
                        .put("JabatanNama", officer.getString("JabatanNama")).put("Bil", 0).put("BilBelumTindakan", 0)
                        .put("BilDalamTindakan", 0).put("BilSiap", 0);
                rows.put(key, row);
            }
            String status = kes.getString("VHStatus").toUpperCase(Locale.US);
            row.put("Bil", row.getInt("Bil") + 1);
            if (status.equals("B"))
                row.put("BilBelumTindakan", row.getInt("BilBelumTindakan") + 1);
            else if ("PLR".contains(status))
                row.put("BilDalamTindakan", row.getInt("BilDalamTindakan") + 1);
            else if (status.equals("S"))
                row.put("BilSiap", row.getInt("BilSiap") + 1);
        }
        for (JSONObject row : rows.values())
            d.put(row);
        return new JSONObject().put("d", d);
    }

    /** Complaints per month of the year, by category; months without complaints are left out. */
    private JSONObject report2(int year) throws Exception {
        TreeMap<Integer, JSONObject> months = new TreeMap<>();
        for (int i = 0; i < complaints.length(); i++) {
            JSONObject complaint = complaints.getJSONObject(i);
            if (!complaint.getString("Date").startsWith(String.format(Locale.US, "%04d-", year)))
                continue;
            int month = Integer.parseInt(complaint.getString("Date").substring(5, 7));
            JSONObject row = months.get(month);
            if (row == null) {
                row = new JSONObject().put("KesMonth", String.valueOf(month)).put("Bil", 0).put("BilPembersihan", 0)
                        .put("BilPenyelenggaraan", 0).put("BilPenguatkuasaan", 0).put("BilLain", 0).put("BilSelesai", 0);
                months.put(month, row);
            }
            String category = "Bil" + complaint.getString("Category");
            if (!row.has(category) || category.equals("BilSelesai"))
                category = "BilLain";
            row.put("Bil", row.getInt("Bil") + 1).put(category, row.getInt(category) + 1);
            if (complaint.getBoolean("Selesai"))
                row.put("BilSelesai", row.getInt("BilSelesai") + 1);
        }
        return new JSONObject().put("d", new JSONArray(months.values()));
    }

    private JSONObject user(String userID, String enPass) throws Exception {
        JSONObject user = find(users, "UserID", userID);
        return user != null && user.getBoolean("Active") && user.getString("Password").equals(enPass) ? user : null;
    }

    private static JSONObject result(String code) throws Exception {
        return new JSONObject().put("d", new JSONArray().put(new JSONObject().put("R", code)));
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws Exception {
        for (int i = 0; i < array.length(); i++)
            if (String.valueOf(array.getJSONObject(i).get(key)).equals(String.valueOf(value)))
                return array.getJSONObject(i);
        return null;
    }

    private static int index(JSONArray array, JSONObject item) throws Exception {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i) == item)
                return i;
        return -1;
    }

    private static JSONArray filter(JSONArray array, String key, int value) {
        JSONArray found = new JSONArray();
        for (int i = 0; i < array.length(); i++)
            if (array.optJSONObject(i).optInt(key) == value)
                found.put(array.optJSONObject(i));
        return found;
    }

    private static String jsonDate(long millis) {
        return "/Date(" + millis + ")/";
    }

    private static long parse(String date) throws ParseException {
        return new SimpleDateFormat(date.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
    }

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(millis);
    }

    private static String soap(String operation, String result) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>" + escape(result)
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>";
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element)
                return (Element) node;
        return null;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0)
                    query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        return query;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; )
            os.write(buffer, 0, n);
        return os.toByteArray();
    }

    /** A small JPEG of one colour, for the photos listed in the data file. */
    private static byte[] jpeg(String colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(colour));
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", os);
        return os.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
