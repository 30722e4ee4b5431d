/*
 * Syncs the session user's kes, lawat and photo rows between local SQLite and the web service. A
 * download task fetches kes from the last sync date. It deletes local kes marked X or S along with
 * their lawat rows, photo rows and image files, and otherwise stores the new status. On success it
 * starts the upload task, and this is the only place an upload begins. The upload sends pending
 * lawatan and unsent photos and records each outcome in the lawat row's Sync column. syncDataAuto
 * and syncDataManual set the shared mode and VHID filter that the upload reads, and both tasks
 * broadcast intents so screens can refresh.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance, so the task fields below are shared by every caller
 * through it, and that sharing is what lets the status checks stop a second download from starting
 * while one is queued or running.
 */
public class SyncKesData{

    private static final String TAG = "SyncKesData";
    // Global variable
    private SessionManager mSession;
    private DBHelper mDBHelper;
    private Func mFunc;
    private Context mContext;
    private static SyncKesData sInstance = null;
    /**
     * Spliced as-is into an SQL IN (...) clause by the upload task in manual mode; an empty string
     * means no VHID filter at all.
     */
    private String msVHID;
    // connect to webservice object
    private WebServicesCall mWebServicesCall;
    /**
     * Latest upload task, or null before the first one; a new one is created only after the
     * previous one has left PENDING and RUNNING, so this class runs at most one at a time.
     */
    public AsyncTaskSQLitetoServer mAsyncTaskSQLitetoServer;
    /**
     * Latest download task; both sync entry points create a new one only when this is null or
     * finished.
     */
    public AsyncTaskSyncServerToSQLite mAsyncTaskSyncServerToSQLite;
    /**
     * True for a manual sync, false for an automatic one; the upload task copies it when it is
     * constructed, so the value set by the most recent sync call before the download finishes is
     * the one that counts.
     */
    private Boolean mbIsUpLoadScreen;

    // Singleton; keeps only the application context to avoid leaking an activity
    public static synchronized SyncKesData getInstance(Context context) {
        // There's only one instance
        if (sInstance == null) {
            sInstance = new SyncKesData(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Creates the session, database, helper and web-service objects that both tasks use;
     * getInstance passes the application context here.
     */
    public SyncKesData(Context context) {

        mContext = context;
        mSession = new SessionManager(mContext);
        mDBHelper = DBHelper.getInstance(context);
        mFunc = new Func(context);
        mWebServicesCall = new WebServicesCall(context);
    }

    /**
     * Starts a download only when no download task exists or the last one has finished, so
     * repeated calls while one is queued or running do nothing. Clearing mbIsUpLoadScreen for the
     * download it starts keeps the chained upload from adding Sync 0 rows when auto upload is off.
     */
    public void syncDataAuto(){

        if (mAsyncTaskSyncServerToSQLite == null) {
            mbIsUpLoadScreen = false;
            mAsyncTaskSyncServerToSQLite = new AsyncTaskSyncServerToSQLite();
            // execute() puts the task on AsyncTask's default serial executor, unlike the manual
            // path, which uses the thread pool.
            mAsyncTaskSyncServerToSQLite.execute();
        } else if (mAsyncTaskSyncServerToSQLite.getStatus() != AsyncTask.Status.PENDING &&
                mAsyncTaskSyncServerToSQLite.getStatus() != AsyncTask.Status.RUNNING) {
            mbIsUpLoadScreen = false;
            mAsyncTaskSyncServerToSQLite = new AsyncTaskSyncServerToSQLite();
            mAsyncTaskSyncServerToSQLite.execute();
        }
    }

    /**
     * Starts a download whose chained upload, when auto upload is off, also sends Sync 0 lawatan,
     * limited to the kes listed in lsVHID unless it is empty; for example "12,15" limits those
     * rows to kes 12 and 15.
     */
    public void syncDataManual(String lsVHID){

        // Flag and filter are written before the status check, so even when a download is already
        // queued or running, its chained upload sees manual mode and this VHID list, because the
        // upload task reads them only when it is created and run.
        mbIsUpLoadScreen = true;
        msVHID = lsVHID;
        if (mAsyncTaskSyncServerToSQLite == null) {
            mAsyncTaskSyncServerToSQLite = new AsyncTaskSyncServerToSQLite();
            // Runs on the thread pool executor, so it is not queued behind other tasks on the
            // serial executor.
            mAsyncTaskSyncServerToSQLite.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mAsyncTaskSyncServerToSQLite.getStatus() != AsyncTask.Status.PENDING &&
                mAsyncTaskSyncServerToSQLite.getStatus() != AsyncTask.Status.RUNNING) {
            mAsyncTaskSyncServerToSQLite = new AsyncTaskSyncServerToSQLite();
            mAsyncTaskSyncServerToSQLite.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True only when both task fields are null, or both tasks exist and neither is PENDING or
     * RUNNING; a state where only one of the two fields is set returns false.
     */
    public Boolean isAsyncTaskAvailable(){

        Boolean lbIsAsyncTaskAvaliable = false;

        // Task is ready to be used, we can start the task
        if (mAsyncTaskSyncServerToSQLite == null &&  mAsyncTaskSQLitetoServer == null) lbIsAsyncTaskAvaliable = true;
        // Both previous tasks have finished
        else if ( mAsyncTaskSyncServerToSQLite != null &&
                (mAsyncTaskSyncServerToSQLite.getStatus() != AsyncTask.Status.PENDING && mAsyncTaskSyncServerToSQLite.getStatus() != AsyncTask.Status.RUNNING)
                && mAsyncTaskSQLitetoServer != null &&
                (mAsyncTaskSQLitetoServer.getStatus() != AsyncTask.Status.PENDING && mAsyncTaskSQLitetoServer.getStatus() != AsyncTask.Status.RUNNING)) {

            lbIsAsyncTaskAvaliable = true;
        }

        return lbIsAsyncTaskAvaliable;
    }

    // Upload data to server
    private class AsyncTaskSQLitetoServer extends AsyncTask<Void, Void, Void> {

        /**
         * Outcome flags for the current row; bSuccessKes is reset at the start of each row's
         * upload and bSuccessMedia whenever the lawatan step succeeds, so a stale value never
         * decides a row's status.
         */
        Boolean bSuccessKes = false;
        Boolean bSuccessMedia = false;
        Integer VHID;
        String LawatID, NoDaftar, Catitan, PegawaiBersama1, PegawaiBersama2;
        String GPSCoordinate, GPSCoordinateAuto, Lawatan, LawatanMasa;

        Cursor cursor;
        String lsQuery;

        /**
         * Registration numbers of kes whose lawatan and photos were fully uploaded; onPostExecute
         * shows one notification for each.
         */
        ArrayList<HashMap<String, String>> UploadedList;
        ContentValues values;

        HashMap mapFailure;

        // Image
        Cursor cursorMedia;
        File file;
        byte[] bytes;
        FileInputStream fis;
        /**
         * Photos of the current row that could be read from disk, each holding the base64 data,
         * description and PhotoPath; a photo whose file cannot be read is left out and keeps
         * PhotoSync 0.
         */
        ArrayList<HashMap<String, String>> MediaList;
        HashMap<String, String> mapMedia;
        Boolean bPhotoUpload;
        String fileBase64String;

        // json
        JSONObject jObject;
        JSONArray jArray;

        /**
         * Folder the photo files are read from; each file name is the PhotoPath column plus
         * ".jpg".
         */
        File mediaStorageDir = new File(mDBHelper.ImagesStorageDir);
        /**
         * Snapshot of mbIsUpLoadScreen taken when the task object is created in the download's
         * onPostExecute, so later sync calls do not change this run's query.
         */
        Boolean lbIsUpLoadScreen = mbIsUpLoadScreen;

        @Override
        protected Void doInBackground(Void... Params) {

            Log.d(TAG, "AsyncTaskSQLitetoServer start..");

            // return null if task already canceled
            if(isCancelled())
                return null;

            // A failure at this level, such as the main query or a VHID parse failing, ends the
            // whole run, while failures inside one row's upload are caught further down so the
            // remaining rows are still tried; the finally closes the database in both cases.
            try {

                UploadedList = new ArrayList<HashMap<String, String>>();
                mapFailure = new HashMap();
                mDBHelper.openDB();

                // Base query: lawat rows of the current user joined to their kes. The Sync filter
                // added below picks the work: 0 means the server has not accepted the lawatan, 2
                // means it has but some photos were not accepted.
                lsQuery = "SELECT * FROM " + DBHelper.TABLE_VHKES + " INNER JOIN " + DBHelper.TABLE_VHKESD_LAWAT +
                        " ON " + DBHelper.COLUMN_VHKES_VHID + " = " + DBHelper.COLUMN_VHKESD_LAWAT_VHID +
                        " WHERE " + DBHelper.COLUMN_VHKESD_LAWAT_USERID + " = " + mFunc.SqlQuotes(mSession.getUserID());

                // With auto upload set to "1", every row at Sync 0 or 2 is sent, whether the sync
                // was manual or automatic.
                if ( mSession.getIsAutoUpLoad().equals("1")){ // if auto upload permission = allow

                    lsQuery += " AND " + DBHelper.COLUMN_VHKESD_LAWAT_SYNC + " IN (0, 2)";
                }
                else{

                    // With auto upload off, rows at Sync 2 are still retried on every run, but new
                    // lawatan are sent only from the manual path.
                    lsQuery += " AND " + DBHelper.COLUMN_VHKESD_LAWAT_SYNC + " = 2";

                    // on the upload screen, also include kes not yet uploaded
                    if ( lbIsUpLoadScreen ){

                        // The UNION adds the user's Sync 0 rows; both halves select the same join,
                        // so their columns line up.
                        lsQuery += " UNION SELECT * FROM " + DBHelper.TABLE_VHKES + " INNER JOIN " + DBHelper.TABLE_VHKESD_LAWAT +
                                " ON " + DBHelper.COLUMN_VHKES_VHID + " = " + DBHelper.COLUMN_VHKESD_LAWAT_VHID +
                                " WHERE " + DBHelper.COLUMN_VHKESD_LAWAT_USERID + " = " + mFunc.SqlQuotes(mSession.getUserID()) +
                                " AND " + DBHelper.COLUMN_VHKESD_LAWAT_SYNC + " = 0 ";
                        // Example: msVHID "12,15" appends "AND ... IN (12,15)", so only those kes
                        // are sent; an empty msVHID sends every Sync 0 row of the user.
                        if ( !msVHID.equals("") ) lsQuery += " AND " + DBHelper.COLUMN_VHKES_VHID + " IN (" + msVHID + ")";
                    }
                }
                cursor = mDBHelper.select(lsQuery);

                // Print Testing
                Log.d(TAG, "AsyncTaskSQLitetoServer = " + lsQuery);

                if (cursor != null && cursor.moveToFirst()) {

                    do {

                        // The VHID text is parsed to an Integer here, outside the per-row try, so
                        // a non-numeric value ends the run through the outer catch.
                        VHID = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("VHID")));
                        // local id, used with VHID and user id to identify the lawat
                        LawatID = cursor.getString(cursor.getColumnIndexOrThrow("LLocalID"));
                        NoDaftar = cursor.getString(cursor.getColumnIndexOrThrow("VHNoDaftar"));
                        PegawaiBersama1 = cursor.getString(cursor.getColumnIndexOrThrow("LPegawaiLain1"));
                        PegawaiBersama2 = cursor.getString(cursor.getColumnIndexOrThrow("LPegawaiLain2"));
                        Catitan = cursor.getString(cursor.getColumnIndexOrThrow("LCatitan"));
                        GPSCoordinate = cursor.getString(cursor.getColumnIndexOrThrow("LGPSCoordinate"));
                        GPSCoordinateAuto = cursor.getString(cursor.getColumnIndexOrThrow("LGPSCoordinateAuto"));

                        // Print Testing
                        Log.d("VHID", VHID + "");
                        Log.d("NoDaftar", NoDaftar + "");
                        Log.d("PegawaiBersama1", PegawaiBersama1 + "");
                        Log.d("PegawaiBersama2", PegawaiBersama2 + "");
                        Log.d("Catitan", Catitan + "");
                        Log.d("GPSCoordinate", GPSCoordinate + "");
                        Log.d("GPSCoordinateAuto", GPSCoordinateAuto + "");

                        /** Get PICS Info start **/
                        lsQuery = "SELECT * FROM " + DBHelper.TABLE_VHKESD_PHOTO
                                + " WHERE " + DBHelper.COLUMN_VHKESD_PHOTO_SYNC + " = 0"
                                + " AND " + DBHelper.COLUMN_VHKESD_PHOTO_VHID + " = " + String.valueOf(VHID)
                                + " AND " + DBHelper.COLUMN_VHKESD_PHOTO_USERID + " = " + mFunc.SqlQuotes(mSession.getUserID());
                        // Only photos with PhotoSync 0 for this kes and user are picked, so photos
                        // accepted on an earlier run are not sent again.
                        cursorMedia = mDBHelper.select(lsQuery); // Images Info

                        // Print Testing
                        Log.d(TAG, "lsQuerySelectMeida = " + lsQuery);

                        MediaList = new ArrayList<>();
                        if (cursorMedia != null && cursorMedia.moveToFirst()) {

                            do {

                                mapMedia = new HashMap<String, String>();

                                file = new File(mediaStorageDir.getPath() + File.separator + cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoPath")) + ".jpg");

                                // The buffer is sized from the file length; for a missing file the
                                // length is 0 and opening the stream throws, which the empty catch
                                // below turns into skipping that photo.
                                bytes = new byte[(int) file.length()];

                                // Read in the bytes
                                try {
                                    fis = new FileInputStream(file);
                                    fis.read(bytes);
                                    fis.close();

                                    // Convert image into encoded base 64 save into string
                                    fileBase64String = mFunc.getBitmapToBase64(bytes);

                                    // These three keys are what the upload loop reads: MediaData
                                    // and PhotoDescription go to the server, and PhotoPath
                                    // identifies the local photo row to mark as sent.
                                    mapMedia.put("MediaData", fileBase64String);
                                    mapMedia.put("PhotoDescription", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoDescription")));
                                    mapMedia.put("PhotoPath", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoPath")));
                                    MediaList.add(mapMedia);
                                } catch (Exception e) {
                                }

                            } while (cursorMedia.moveToNext());
                        }
                        cursorMedia.close();
                        /** Get Images Info end **/

                        /** START Connect to WEB SERVICE to upload start **/
                        try {
                            // Lawatan stays empty unless the server accepts a new lawatan in this
                            // row, and the later update checks it to decide whether to overwrite
                            // the stored dates.
                            bSuccessKes = false;
                            Lawatan = "";
                            LawatanMasa = "";

                            // Upload the lawatan itself only when it has Sync status 0
                            if ( cursor.getString(cursor.getColumnIndexOrThrow("Sync")).equals( "0" ) ){

                                //  upload lawatan
                                jObject = mWebServicesCall.LawatanBaru(VHID, GPSCoordinate, GPSCoordinateAuto,
                                        PegawaiBersama1 ,PegawaiBersama2 , Catitan);
                                // The reply's "d" array holds the result; "R" equal to "S" means
                                // accepted, while any other answer, a null reply or an empty array
                                // leaves bSuccessKes false so the row stays at Sync 0.
                                if (jObject != null) {

                                    jArray = jObject.getJSONArray("d");
                                    if (jArray.length() > 0) {

                                        // Success insert kes lawatan
                                        if ( jArray.getJSONObject(0).getString("R").equals("S") ) {

                                            bSuccessKes = true;
                                            // The server's visit date is converted with
                                            // getDateFormatFromJSONString and the visit time is
                                            // kept as sent; both are written to the lawat row
                                            // below.
                                            Lawatan = mFunc.getDateFormatFromJSONString(jArray.getJSONObject(0).getString("LTLawatan"));
                                            LawatanMasa = jArray.getJSONObject(0).getString("LLawatanMasa");
                                        }
                                        else{

                                            Log.d(TAG, "LawatanUpdate Failure.");
                                        }
                                    }
                                }
                            }
                            else{

                                // A row at Sync 2 already has its lawatan on the server, so only
                                // its remaining photos are sent.
                                bSuccessKes = true;
                            }

                            // Insert Images Info.
                            if ( bSuccessKes ){

                                // Starts true so a kes with no readable unsent photos counts as
                                // fully uploaded; any rejected or unanswered photo clears it.
                                bSuccessMedia = true;
                                if ( !MediaList.isEmpty() ){

                                    Log.d(TAG, "MediaList = " + MediaList.toString());
                                    // Every photo is tried even after one fails, and each accepted
                                    // one is marked at once, so one bad photo does not hold back
                                    // the rest.
                                    for(int j = 0; j < MediaList.size();j++){


                                        jObject = mWebServicesCall.LawatanUploadPhoto(VHID, MediaList.get(j).get("PhotoDescription").toString(), MediaList.get(j).get("MediaData").toString());
                                        if (jObject != null) {

                                            jArray = jObject.getJSONArray("d");
                                            if (jArray.length() > 0) {

                                                // success inserting photo into server,
                                                // receive the server photo id
                                                if ( jArray.getJSONObject(0).getString("R").equals("S") ) {

                                                    /** Update VHKesDPhoto Table start **/
                                                    values = new ContentValues();
                                                    // PhotoSync 1 keeps this photo out of the next run's
                                                    // photo query. The server PhotoID is parsed to int,
                                                    // and a non-numeric ID throws into the row's catch
                                                    // before the lawat row is updated.
                                                    values.put("PhotoSync", 1);

                                                    // store the server Photo ID
                                                    values.put("PhotoID", Integer.parseInt(jArray.getJSONObject(0).getString("PhotoID")));
                                                    // The photo row is matched by VHID, user and
                                                    // PhotoPath.
                                                    mDBHelper.update(DBHelper.TABLE_VHKESD_PHOTO, values, DBHelper.COLUMN_VHKESD_PHOTO_VHID + " =? AND " +
                                                            DBHelper.COLUMN_VHKESD_PHOTO_USERID + " =? AND " + DBHelper.COLUMN_VHKESD_PHOTO_PATH + " =?",
                                                            new String[]{ VHID.toString(), mSession.getUserID(), MediaList.get(j).get("PhotoPath")});

                                                    // Print Testing
                                                    Log.d(TAG, "update Media " + values.toString() + " WHERE MediaPath = " + MediaList.get(j).get("PhotoPath") + " AND VHID = " + VHID.toString() + " AND User = " + mSession.getUserID());
                                                    /** Update VHKesDPhoto Table end **/
                                                }
                                                else{

                                                    Log.d(TAG, "PICSUploadPhoto Failure.");
                                                    bSuccessMedia = false;
                                                }
                                            }
                                        }
                                        else{

                                            bSuccessMedia = false;
                                        }
                                    }
                                }
                            }

                            // 1 means the lawatan and every read photo were accepted. 2 means the
                            // lawatan was accepted but a photo was not; it puts the row back into
                            // the "Sync = 2" filter, so the photos are retried on the next run in
                            // both auto and manual mode. A lawatan the server did not accept stays
                            // 0, so it is sent again.
                            Integer lnSyncStatus;
                            // Example: a Sync 0 row whose lawatan is accepted and two of three
                            // photos succeed ends at 2; the next run picks it by Sync 2, skips the
                            // lawatan and sends only the photo still at PhotoSync 0.
                            if ( bSuccessKes && bSuccessMedia )
                                lnSyncStatus = 1;
                            else if ( bSuccessKes )
                                lnSyncStatus = 2;
                            else
                                lnSyncStatus = 0;

                            /** Update VHKesDLawat Table start **/
                            values = new ContentValues();

                            // Lawatan is only non-empty when this run uploaded the lawatan and the
                            // server answered "S", even if a photo then failed. Rows that were only
                            // retrying photos keep their stored dates.
                            if ( !Lawatan.equals("") ) {

                                values.put("LTLawatan", Lawatan);
                                values.put("LLawatanMasa", LawatanMasa);
                            }
                            values.put("Sync", lnSyncStatus);
                            // Keyed by VHID, user and the local lawat id, so other lawat rows of
                            // the same kes are left as they are.
                            mDBHelper.update(DBHelper.TABLE_VHKESD_LAWAT, values, DBHelper.COLUMN_VHKESD_LAWAT_VHID + " =? AND " + DBHelper.COLUMN_VHKESD_LAWAT_USERID + " =? AND " + DBHelper.COLUMN_VHKESD_LAWAT_LOCALID + " =?",
                                    new String[]{VHID.toString(), mSession.getUserID(), LawatID});

                            // Print Testing
                            Log.d(TAG, "update Lawat " + values.toString() + " WHERE VHID = " + VHID.toString());
                            /** Update VHKesDLawat Table end **/

                            if ( lnSyncStatus == 1 ){

                                // Only rows that reached Sync 1 are reported; rows left at 2 or 0
                                // get no notification or broadcast.
                                HashMap<String, String> mapUploaded = new HashMap<>();
                                mapUploaded.put("VHNoDaftar", NoDaftar);
                                UploadedList.add(mapUploaded);

                                // broadcast to accommodate screen class to refresh
                                Intent intent;
                                // Listeners for "syncSQLiteToServer" receive this VHID with
                                // Deleted "N".
                                intent = new Intent("syncSQLiteToServer");
                                intent.putExtra("VHID", VHID.toString());
                                intent.putExtra("Deleted", "N");
                                mContext.sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            // A failure in one row is logged and the loop goes on with the next;
                            // the row keeps its old Sync value if the update was not reached.
                            Log.d(TAG, "fail = " + e.toString() + " - VHID :" + VHID);
                        }

                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (Exception e) {
                Log.d(TAG, "AsyncTaskSQLitetoServer fail = " + e.toString());
            } finally {

                mDBHelper.closeDB();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Update refresh list
            Intent lintent;
            // Sent on every completed run, even when nothing was uploaded, so screens can reload
            // their lists.
            lintent = new Intent("syncSQLiteToServerFinish");
            mContext.sendBroadcast(lintent);

            // show messages
            if ( !UploadedList.isEmpty() ){

                for(int j = 0; j < UploadedList.size();j++){

                    // One notification per kes, showing its registration number.
                    mFunc.showNotification("Success Uploaded : " + UploadedList.get(j).get("VHNoDaftar"), 1);
                }
            }
        }
    }

    // Download data from server
    private class AsyncTaskSyncServerToSQLite extends AsyncTask<Void, Void, Void> {

        /**
         * Only lbDeleted starts false; lbFailure is set at the start of doInBackground and read in
         * onPostExecute.
         */
        Boolean lbFailure, lbExist, lbDeleted = false;
        /**
         * lsDateF is the last sync date sent to the server; lsServerDateTime ends up holding the
         * ServerDateTime of the last record processed and becomes the new last sync date.
         */
        String lsDateF, lsQuery, lsServerDateTime;
        Cursor cursor;

        JSONObject jObject;
        JSONArray jArray;
        JSONObject oneObject;
        Integer lnVHID;

        ContentValues values;

        /**
         * Holds the server's error code under "Failure" when the reply starts with an "R" entry;
         * onPostExecute logs the user out on "E3".
         */
        HashMap mapFailure;

        @Override
        protected Void doInBackground(Void... Params) {

            Log.d(TAG, "AsyncTaskSyncServerToSQLite start..");

            // return null if task already canceled
            if(isCancelled())
                return null;

            mapFailure = new HashMap();

            try {

                mDBHelper.openDB();

                // Cleared first; each failure path below sets it, which stops both the session
                // date update and the chained upload in onPostExecute.
                lbFailure = false;

                // get last successful synchronize date from session
                lsDateF = mSession.getLastSyncDate();
                Log.d(TAG, "AsyncTaskSyncServerToSQLite msDateF = " + lsDateF);
                lsServerDateTime = "";

                // connect to webservice
                jObject = mWebServicesCall.VHList(mSession.getUserID(), "", "", lsDateF, "", 100000, 0);
                // A null reply counts as failure and leaves the last sync date unchanged.
                if (jObject != null) {

                    // retrive data from webservices
                    jArray = jObject.getJSONArray("d");
                    if (jArray.length() > 0) {

                        Log.d("jArray", "" + jArray.length());
                        // A first element carrying "R" is treated as an error reply rather than
                        // data, and its code is kept for onPostExecute.
                        if (jArray.getJSONObject(0).has("R")) {

                            lbFailure = true;
                            mapFailure.put("Failure", jArray.getJSONObject(0).getString("R"));
                            Log.d(TAG, "AsyncTaskSyncServerToSQLite "+jArray.getJSONObject(0).getString("R"));
                        }
                        else {

                            // Look for all records from server
                            for (int i = 0; i < jArray.length(); i++) {

                                // Each element must carry VHID, ServerDateTime and VHStatus;
                                // lsServerDateTime is overwritten each time, so after the loop it
                                // holds the last element's value.
                                oneObject = jArray.getJSONObject(i);
                                lnVHID = Integer.parseInt(oneObject.getString("VHID"));
                                lsServerDateTime = mFunc.getDateTimeFormatFromJSONString(oneObject.getString("ServerDateTime"));

                                // Select kes based on kes id
                                lsQuery = "SELECT * FROM " + DBHelper.TABLE_VHKES +
                                        " WHERE " + DBHelper.COLUMN_VHKES_VHID + " = " + lnVHID;

                                cursor = mDBHelper.select(lsQuery);

                                Log.d(TAG, lsQuery);
                                lbExist = false;
                                // Only kes already stored locally are handled; a VHID the device
                                // does not have is skipped and nothing is inserted.
                                if (cursor != null && cursor.moveToFirst()) {

                                    // record already exist in local
                                    lbExist = true;
                                }
                                cursor.close();

                                // If record exist, either delete it with its child tables
                                // or update its status
                                if (lbExist) {

                                    try {

                                        // The deletes or the status update for one kes run inside
                                        // one transaction; setTransactionSuccessful is reached
                                        // only when every step succeeded, and the finally ends the
                                        // transaction in every case.
                                        mDBHelper.beginTransaction();

                                        // delete PICS in local
                                        if ( oneObject.getString("VHStatus").toUpperCase().equals("X") || oneObject.getString("VHStatus").toUpperCase().equals("S") ) {

                                            // Status X or S, in either case, removes the kes
                                            // completely: kes row, lawat rows, photo files and
                                            // photo rows.
                                            lbDeleted = true;

                                            // delete kes record
                                            mDBHelper.delete(DBHelper.TABLE_VHKES, DBHelper.COLUMN_VHKES_VHID + " =?", new String[]{lnVHID.toString()});

                                            // Print Testing
                                            Log.d(TAG, "delete table VHKes, VHID = " + lnVHID.toString());

                                            // delete lawat records
                                            mDBHelper.delete(DBHelper.TABLE_VHKESD_LAWAT, DBHelper.COLUMN_VHKESD_LAWAT_VHID + " =?", new String[]{lnVHID.toString()});

                                            // Print Testing
                                            Log.d(TAG, "delete table lawat, VHID = " + lnVHID.toString());

                                            // delete images record and its images in local
                                            lsQuery = "SELECT * FROM " + DBHelper.TABLE_VHKESD_PHOTO + " WHERE " + DBHelper.COLUMN_VHKESD_PHOTO_VHID + " = " + lnVHID;
                                            // Photo rows are read before they are deleted because
                                            // their PhotoPath is needed to find the image files.
                                            cursor = mDBHelper.select(lsQuery);

                                            // Print Testing
                                            Log.d(TAG, lsQuery);

                                            if (cursor != null && cursor.moveToFirst()) {

                                                do {

                                                    // Delete PICS from folder if exist
                                                    File mediaStorageDir = new File(mDBHelper.ImagesStorageDir);

                                                    // MAKE FILE NAME START
                                                    File pictureFile = new File(mediaStorageDir.getPath() + File.separator + cursor.getString(cursor.getColumnIndexOrThrow("PhotoPath")) + ".jpg");

                                                    // Print Testing
                                                    Log.d(TAG, "pictureFile = " + pictureFile.toString());

                                                    // Delete if image file exist
                                                    try {
                                                        // A file that cannot be deleted is only logged, so
                                                        // the photo rows are still removed.
                                                        if (pictureFile.exists()) {
                                                            pictureFile.delete();
                                                        }
                                                    } catch (Exception e) {
                                                        Log.d(TAG, "pictureFile.delete() error : " + e.toString());
                                                    }

                                                } while (cursor.moveToNext());
                                            }
                                            cursor.close();

                                            // delete photo records
                                            mDBHelper.delete(DBHelper.TABLE_VHKESD_PHOTO, DBHelper.COLUMN_VHKESD_PHOTO_VHID + " =?", new String[]{lnVHID.toString()});

                                            // Print Testing
                                            Log.d(TAG, "delete table photo, VHID = " + lnVHID.toString());
                                        }
                                        else{

                                            // Any other status is stored upper-cased with New set
                                            // to 1; for example "a" is stored as "A".
                                            lbDeleted = false;
                                            values = new ContentValues();
                                            values.put("VHStatus", oneObject.getString("VHStatus").toUpperCase());
                                            values.put("New", 1);
                                            mDBHelper.update(DBHelper.TABLE_VHKES, values, DBHelper.COLUMN_VHKES_VHID + " =?",
                                                    new String[]{lnVHID.toString()});

                                            // Print Testing
                                            Log.d(TAG, "update VHKes " + values.toString());
                                        }

                                        mDBHelper.setTransactionSuccessful();

                                        // broadcast to refresh list
                                        Intent intent;
                                        intent = new Intent("syncDataFromServer");
                                        intent.putExtra("VHID", lnVHID.toString());

                                        // Deleted "Y" tells listeners the kes was removed rather
                                        // than updated.
                                        if ( lbDeleted )
                                            intent.putExtra("Deleted", "Y");
                                        else
                                            intent.putExtra("Deleted", "N");

                                        mContext.sendBroadcast(intent);

                                    } catch (Exception e) {

                                        // One kes failing stops the whole download: the remaining
                                        // records are skipped, LastSync in the User table is not
                                        // written, and onPostExecute neither saves the date nor
                                        // starts the upload.
                                        lbFailure = true;
                                        Log.d(TAG, "Error insert kes detail to sqlite : " + e.toString());

                                        return null;
                                    } finally {

                                        mDBHelper.endTransaction();
                                    }
                                }
                            }
                        }
                    }

                    // The date is written only when at least one record came back, so an empty
                    // reply keeps the old LastSync and the next request sends the same date.
                    if ( !lsServerDateTime.equals("") ) {

                        values = new ContentValues();
                        values.put("LastSync", lsServerDateTime);
                        // Stored for the current user in the User table; the session copy is
                        // updated separately in onPostExecute.
                        mDBHelper.update(DBHelper.TABLE_USER, values, DBHelper.COLUMN_USER_ID + " =?", new String[]{mSession.getUserID()});

                        // Print Testing
                        Log.d(TAG, "update User " + values.toString() + " WHERE UserID = " + mSession.getUserID());
                    }
                }
                else {

                    lbFailure = true;
                }
            } catch (Exception e) {

                // Any other exception, such as a missing JSON field, also counts as failure.
                lbFailure = true;
                Log.d(TAG, "AsyncTaskServerToSQLite Error :" + e.toString());

            } finally {

                mDBHelper.closeDB();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if ( !lbFailure ){

                // The session's last sync date moves forward only after a fully successful
                // download.
                if ( !lsServerDateTime.equals("") )
                    mSession.createLastSyncDateSession(lsServerDateTime);

                // if phone able to autoupload data using mobile network
                if ( !mSession.getIsAutoUpLoadWifi().equals("1") || mFunc.checkWifi() ) {

                    /** Async upload data to server task **/
                    if (mAsyncTaskSQLitetoServer == null) {
                        // The upload runs when wifi-only upload is not "1" or checkWifi returns
                        // true; for example, with the setting "1" on mobile data nothing is
                        // uploaded until a later sync. A new task is made only if none exists or
                        // the last has finished, and it snapshots mbIsUpLoadScreen now.
                        mAsyncTaskSQLitetoServer = new AsyncTaskSQLitetoServer();
                        mAsyncTaskSQLitetoServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (mAsyncTaskSQLitetoServer.getStatus() != AsyncTask.Status.PENDING &&
                            mAsyncTaskSQLitetoServer.getStatus() != AsyncTask.Status.RUNNING) {
                        mAsyncTaskSQLitetoServer = new AsyncTaskSQLitetoServer();
                        mAsyncTaskSQLitetoServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            else{

                // Only code "E3" logs the user out and shows a timeout toast; mapFailure is filled
                // only by an "R" reply, so a null reply or an exception never triggers the logout
                // and other failures end without a message.
                if ( mapFailure.get("Failure") != null && mapFailure.get("Failure").equals("E3") ){

                    mSession.logoutUser();
                    Toast.makeText(mContext, "User session timeout.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
