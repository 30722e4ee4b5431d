/*
 * Shows one VHKes case, picked by the VHID intent extra, together with its Lawatan rows and its
 * photos. The data comes from the local SQLite database or from web services. onCreate reads the
 * extras, wires the views and starts AsyncLoadKesDetail. That task fills map, LawatanList and
 * MediaList off the UI thread, and its onPostExecute binds them to the views; for DataType 1 a
 * server load is also written back into VHKes, VHKesDLawat and VHKesDPhoto. onStop cancels the
 * load and onStart reruns it, a receiver registered between onResume and onPause reacts to sync
 * broadcasts, and the refresh menu item forces a server load. Each photo row can be opened,
 * deleted or given a new description; the last two go through AsyncUpdatePhoto, which calls the
 * server before touching the local row and the layout.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter.LawatanQList;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.ImageLoader;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the support ActionBarActivity so that the layout's Toolbar can be set as the action bar
 * in onCreate.
 */
public class KesDActivity extends ActionBarActivity{

    /**
     * The one current load task. Since an AsyncTask instance can run only once, every reload
     * builds a new instance and stores it here. onStart, onStop and the refresh menu item all read
     * its status.
     */
    private AsyncLoadKesDetail mAsyncLoadKesDetail;

    /**
     * mllFailtoLoad holds the progress bar and the failure text. It is shown while loading and
     * after a failed first load, and hidden once mllKesD has been filled.
     */
    private ProgressBar mpbLoading;
    private TextView mtxtFailure;
    private LinearLayout mllFailtoLoad;
    private LinearLayout mllKesD;
    private LinearLayout mllShowLawatan;
    private LinearLayout mllShowMedia;
    private LinearLayout mllMedia;
    private RelativeLayout mrlShowDetail;

    private ImageView mimgDetailIcon;
    private ImageView mimgLawatanIcon;
    private ImageView mimgMediaIcon;

    /**
     * Filled from map in onPostExecute. mtxtNoLawatan and mtxtNoMedia show the empty-list texts in
     * place of the Lawatan list and the photo rows.
     */
    private TextView mtxtNoDaftar, mtxtKesNilaiSemula, mtxtStatus, mtxtAlamat, mtxtTKuatkuasa, mtxtDaerah, mtxtMukim, mtxtP, mtxtPP, mtxtPPP, mtxtJP, mtxtKerani, mtxtNoLawatan, mtxtNoMedia;
    private Button mbtnLawatan;

    /**
     * Case key parsed from the VHID extra. It is joined into every local query, passed to every
     * web service call, and compared with the VHID of incoming broadcasts.
     */
    private Integer mnVHID;
    /**
     * Parsed from the DataType extra. With 1 the case is read from the local database first and
     * server results are stored back. With 2 the case always comes from the server, nothing is
     * stored, and the session's FName becomes the title. Any other value skips both the local read
     * and the store.
     */
    private Integer mnDataType;

    /**
     * Log tag shared by the log calls in this activity and in its inner tasks.
     */
    private static final String TAG = "KesActivity";

    /**
     * Each flag records whether its section is visible, and the matching show method flips it
     * together with the arrow icon. The detail section is assumed to start hidden and the other
     * two visible.
     */
    private Boolean mbShowDetail = false;       // false -> gone, true -> visible
    private Boolean mbShowLawatan = true;       // false -> gone, true -> visible
    private Boolean mbShowMedia = true;         // false -> gone, true -> visible

    private Boolean mbSuccessUpdatePhoto = false;

    // for action bar
    private Toolbar mToolbar;

    /**
     * Created only when LawatanList has rows; otherwise the list keeps whatever adapter it had
     * before.
     */
    private ListAdapter mAdapter;
    private ListView mListView;

    /**
     * Created in onCreate before the first load, because the load task's constructor already reads
     * mSession and mFunc. mDBHelper comes from getInstance, and each background task opens it and
     * closes it again in its finally block.
     */
    private SessionManager mSession;
    private DBHelper mDBHelper;
    private WebServicesCall mWebServicesCall;
    private Func mFunc;
    private ImageLoader imageLoader;

    /**
     * Both extras arrive as strings and are parsed with Integer.parseInt, so each must hold a
     * decimal integer. Otherwise the activity throws before any view is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kesd);

        // action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is read only after setSupportActionBar has installed the toolbar,
        // which is the order it needs.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        mnVHID = Integer.parseInt(i.getStringExtra("VHID"));
        mnDataType = Integer.parseInt(i.getStringExtra("DataType"));

        // These helpers must exist before AsyncLoadKesDetail is constructed below. Its constructor
        // builds queries with mFunc.SqlQuotes and mSession.getUserID.
        mSession = new SessionManager(this);
        mDBHelper = DBHelper.getInstance(this);
        mWebServicesCall = new WebServicesCall(this);
        mFunc = new Func(this);
        imageLoader = new ImageLoader(this);

        // Only server-only screens (DataType 2) take the session's FName as the toolbar title; the
        // others keep the default title.
        if (mnDataType == 2)
            setTitle(mSession.getFName());      // on toolbar

        mllKesD = (LinearLayout)findViewById(R.id.llKesD);
        mllFailtoLoad = (LinearLayout)findViewById(R.id.llFailtoLoad);
        mpbLoading = (ProgressBar)findViewById(R.id.pbLoading);
        mtxtFailure = (TextView)findViewById(R.id.txtFailure);
        mrlShowDetail = (RelativeLayout)findViewById(R.id.rlKesDetail);
        mllShowLawatan = (LinearLayout)findViewById(R.id.llLawatan);
        mllMedia = (LinearLayout)findViewById(R.id.llMedia);
        mllShowMedia = (LinearLayout)findViewById(R.id.llShowMedia);
        mimgDetailIcon = (ImageView)findViewById(R.id.detailIcon);
        mimgLawatanIcon = (ImageView)findViewById(R.id.lawatanIcon);
        mimgMediaIcon = (ImageView)findViewById(R.id.mediaIcon);
        mtxtNoDaftar = (TextView) findViewById(R.id.txtNoDaftar);
        mtxtKesNilaiSemula = (TextView) findViewById(R.id.txtLawatan);
        mtxtStatus = (TextView) findViewById(R.id.txtLawatanMasa);
        mtxtAlamat = (TextView) findViewById(R.id.txtAlamat);
        mtxtTKuatkuasa = (TextView) findViewById(R.id.txtKuatkuasa);
        mtxtDaerah = (TextView) findViewById(R.id.txtDaerah);
        mtxtMukim = (TextView) findViewById(R.id.txtMukim);
        mtxtP = (TextView) findViewById(R.id.txtP);
        mtxtPP = (TextView) findViewById(R.id.txtPP);
        mtxtPPP = (TextView) findViewById(R.id.txtPPP);
        mtxtJP = (TextView) findViewById(R.id.txtJP);
        mtxtKerani = (TextView) findViewById(R.id.txtKerani);
        mtxtNoLawatan = (TextView) findViewById(R.id.txtNoLawatan);
        mtxtNoMedia = (TextView) findViewById(R.id.txtNoMedia);
        mbtnLawatan = (Button) findViewById(R.id.btnLawatan);

        // Opens LawatanActivity to add an entry for this case, passing VHID as a string and Status
        // "New". The list long-click path passes "Edit" and an LID.
        mbtnLawatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(getBaseContext(), LawatanActivity.class);
                in.putExtra("VHID", mnVHID.toString());
                in.putExtra("Status", "New");
                startActivity(in);

            }
        });

        // Uses the framework id android.R.id.list, so the layout must declare its ListView with
        // that id.
        mListView = (ListView)findViewById(android.R.id.list);

        // load kes detail
        mAsyncLoadKesDetail = new AsyncLoadKesDetail(false);
        // The first load is never a refresh, so with DataType 1 the local copy is tried first. The
        // thread-pool executor keeps this task from queuing behind other AsyncTasks on the default
        // serial executor.
        mAsyncLoadKesDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Has the signature of a layout onClick handler. It flips the detail section between GONE and
     * VISIBLE and swaps the arrow: up while hidden, down while shown.
     */
    public void showDetail(View view){

        if(mbShowDetail){
            mrlShowDetail.setVisibility(View.GONE);
            mimgDetailIcon.setImageResource(R.drawable.ic_arrow_up_trim);
            mbShowDetail = false;
        }
        else{
            mrlShowDetail.setVisibility(View.VISIBLE);
            mimgDetailIcon.setImageResource(R.drawable.ic_arrow_down_trim);
            mbShowDetail = true;
        }

    }

    /**
     * Same toggle for the Lawatan section; mbShowLawatan starts true, so the first call hides it.
     */
    public void showLawatan(View view){

        if(mbShowLawatan){
            mllShowLawatan.setVisibility(View.GONE);
            mimgLawatanIcon.setImageResource(R.drawable.ic_arrow_up_trim);
            mbShowLawatan = false;
        }
        else{
            mllShowLawatan.setVisibility(View.VISIBLE);
            mimgLawatanIcon.setImageResource(R.drawable.ic_arrow_down_trim);
            mbShowLawatan = true;
        }

    }

    /**
     * Toggles mllMedia and its arrow icon. The photo rows themselves are added to mllShowMedia, a
     * separate view.
     */
    public void showMedia(View view){

        if(mbShowMedia){
            mllMedia.setVisibility(View.GONE);
            mllMedia.setVisibility(View.GONE);
            mimgMediaIcon.setImageResource(R.drawable.ic_arrow_up_trim);
            mbShowMedia = false;
        }
        else{
            mllMedia.setVisibility(View.VISIBLE);
            mllMedia.setVisibility(View.VISIBLE);
            mimgMediaIcon.setImageResource(R.drawable.ic_arrow_down_trim);
            mbShowMedia = true;
        }

    }

    /**
     * Fills map, LawatanList and MediaList off the UI thread. Problems are reported through
     * lbFailure and, when there is a code, the Failure key of mapFailure. onPostExecute reads
     * these fields, so they only mean something once doInBackground has returned.
     */
    private class AsyncLoadKesDetail extends AsyncTask<Void, Void, Void> {

        Cursor cursor, cursorLawatan, cursorMedia;
        ContentValues values;
        /**
         * map holds the single case row. mapLawatan and mapMedia are rebuilt for each row before
         * being added to the lists. mapFailure holds at most one key, "Failure".
         */
        HashMap<String,String> map, mapLawatan, mapFailure, mapMedia;
        String lsTemp;

        /**
         * lbExist becomes true when the local VHKes query finds the case. lbLawat becomes true
         * when any local Lawatan row has Sync "0", and it later decides whether the add button is
         * shown.
         */
        Boolean lbRefresh;
        Boolean lbFailure, lbExist, lbLawat;
        JSONArray jArray;
        JSONObject oneObject, jObject;

        /**
         * Always non-null after doInBackground starts, because both lists are created at its top
         * before any early return.
         */
        ArrayList<HashMap<String, String>> LawatanList;
        ArrayList<HashMap<String, String>> MediaList;

        String lsQuerySelect, lsQuerySelectLawantan, lsQuerySelectMedia;

        /**
         * Builds the three local queries once, from mnVHID and the session user ID. Every caller
         * here constructs the task on the UI thread.
         */
        public AsyncLoadKesDetail(Boolean bRefresh) {

            lsQuerySelect = "SELECT * FROM VHKes WHERE VHID = " + mnVHID;
            // Matches Lawatan rows with no LUserID or with the current user's ID, ordered by
            // LTLawatan ascending and then LLawatanMasa descending. The user ID goes through
            // mFunc.SqlQuotes before being placed in the SQL text.
            lsQuerySelectLawantan = "SELECT * FROM VHKesDLawat WHERE LVHID = " + mnVHID + " AND (LUserID IS NULL OR LUserID = " + mFunc.SqlQuotes(mSession.getUserID()) + ")"
                    + " ORDER BY LTLawatan, LLawatanMasa DESC";
            // Same user filter for photos, limited to PhotoSync = 1. The store step reuses this
            // query to find the image files to remove.
            lsQuerySelectMedia = "SELECT * FROM VHKesDPhoto WHERE PhotoVHID = " + mnVHID + " AND (PhotoUserID IS NULL OR PhotoUserID = " + mFunc.SqlQuotes(mSession.getUserID()) + ")"
                    + " AND PhotoSync = 1 ORDER BY PhotoPath, PhotoID DESC";

            // Kept so that onStart can rebuild a cancelled task in the same mode.
            lbRefresh = bRefresh;

        }

        /**
         * Tries the local database when allowed and then the server. Each early return leaves the
         * lists and flags as they are at that moment for onPostExecute to use.
         */
        @Override
        protected Void doInBackground(Void... Params) {

            // The lists and flags are reset at the start of the run, so an early return never
            // leaves them null.
            LawatanList = new ArrayList<HashMap<String, String>>();
            MediaList = new ArrayList<HashMap<String, String>>();

            mapFailure = new HashMap<String, String>();
            lbFailure = false;
            lbExist = false;
            lbLawat = false;

            try{
                // Opened before any select or transaction; the outer finally closes it on every
                // exit.
                mDBHelper.openDB();

                // A refresh skips this block even for DataType 1 and goes straight to the server.
                if(mnDataType == 1 && !lbRefresh){      // load from local database

                    cursor = mDBHelper.select(lsQuerySelect);
                    Log.d(TAG,"lsQuerySelect = " + lsQuerySelect);

                    // When moveToFirst is false there is no local row. lbExist stays false, the
                    // Lawatan and photo queries are skipped, and the server load below runs.
                    if(cursor != null && cursor.moveToFirst()) {

                        lbExist = true;

                        map = new HashMap<String, String>();
                        // getColumnIndexOrThrow throws when a column is missing. The outer catch
                        // turns that into a failure with no code, which is shown as the generic
                        // error text.
                        map.put("VHID", cursor.getString(cursor.getColumnIndexOrThrow("VHID")));
                        map.put("VHNoDaftar", cursor.getString(cursor.getColumnIndexOrThrow("VHNoDaftar")));
                        map.put("VHCreateDate", cursor.getString(cursor.getColumnIndexOrThrow("VHCreateDate")));
                        map.put("VHTarikhKuatKuasa", cursor.getString(cursor.getColumnIndexOrThrow("VHTarikhKuatKuasa")));
                        map.put("VHKesNilaiSemula", cursor.getString(cursor.getColumnIndexOrThrow("VHKesNilaiSemula")));
                        map.put("VHStatus", cursor.getString(cursor.getColumnIndexOrThrow("VHStatus")));
                        map.put("VHCaraSiap", cursor.getString(cursor.getColumnIndexOrThrow("VHCaraSiap")));
                        map.put("VHDaerah", cursor.getString(cursor.getColumnIndexOrThrow("VHDaerah")));
                        map.put("VHMukim", cursor.getString(cursor.getColumnIndexOrThrow("VHMukim")));
                        map.put("VHNoRumah", cursor.getString(cursor.getColumnIndexOrThrow("VHNoRumah")));
                        map.put("VHAlamat1", cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat1")));
                        map.put("VHAlamat2", cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat2")));
                        map.put("VHAlamat3", cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat3")));
                        map.put("VHP", cursor.getString(cursor.getColumnIndexOrThrow("VHP")));
                        map.put("VHPP", cursor.getString(cursor.getColumnIndexOrThrow("VHPP")));
                        map.put("VHPPP", cursor.getString(cursor.getColumnIndexOrThrow("VHPPP")));
                        map.put("VHJP", cursor.getString(cursor.getColumnIndexOrThrow("VHJP")));
                        map.put("VHKerani", cursor.getString(cursor.getColumnIndexOrThrow("VHKerani")));

                        cursorLawatan = mDBHelper.select(lsQuerySelectLawantan);
                        Log.d(TAG,"lsQuerySelectLawantan = " + lsQuerySelectLawantan);

                        if(cursorLawatan != null && cursorLawatan.moveToFirst()) {

                            do{
                                mapLawatan = new HashMap<String, String>();
                                // Local rows carry LLocalID and an empty LID. Server rows below
                                // carry LID and an empty LLocalID.
                                mapLawatan.put("LID", "");
                                mapLawatan.put("LLocalID", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LLocalID")));
                                mapLawatan.put("LTLawatan", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LTLawatan")));
                                mapLawatan.put("LLawatanMasa", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LLawatanMasa")));
                                mapLawatan.put("LPegawai", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LPegawai")));
                                mapLawatan.put("LCatitan", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LCatitan")));
                                mapLawatan.put("LLawatanBersama", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LLawatanBersama")));
                                mapLawatan.put("LPegawaiLain1", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LPegawaiLain1")));
                                mapLawatan.put("LPegawaiLain2", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LPegawaiLain2")));
                                mapLawatan.put("Sync", cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("Sync")));

                                // Any local row with Sync "0" sets lbLawat. onPostExecute ORs it
                                // with DataType 1 to decide whether the add button is shown.
                                if(cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("Sync")).equals("0"))
                                    lbLawat = true;

                                LawatanList.add(mapLawatan);

                            }while(cursorLawatan.moveToNext());

                        }

                        cursorLawatan.close();

                        // Only photos with PhotoSync = 1 are read. Local photo maps have no
                        // PhotoNameSub key, unlike the server ones.
                        cursorMedia = mDBHelper.select(lsQuerySelectMedia);
                        Log.d(TAG,"lsQuerySelectMedia = " + lsQuerySelectMedia);

                        if(cursorMedia != null && cursorMedia.moveToFirst()) {

                            do{
                                mapMedia = new HashMap<String, String>();
                                mapMedia.put("PhotoID", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoID")));
                                mapMedia.put("PhotoName", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoName")));
                                mapMedia.put("PhotoDescription", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoDescription")));
                                mapMedia.put("PhotoPath", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoPath")));

                                MediaList.add(mapMedia);

                            }while(cursorMedia.moveToNext());

                        }

                        cursorMedia.close();

                    }

                    cursor.close();

                }

                // found locally, no need to load from server
                if(mnDataType != 2 && lbExist)
                    return null;

                // check internet connection
                if(!mFunc.isNetworkAvailable()){
                    // E10 is set here, not by the server. onPostExecute turns it into its
                    // no-internet text: a toast on a refresh, mtxtFailure otherwise.
                    lbFailure = true;
                    mapFailure.put("Failure","E10");
                    return null;
                }

                // A null result is read as no response. It sets lbFailure without a code, so the
                // generic error text is shown.
                jObject = mWebServicesCall.VHKesD(mnVHID);
                // no response
                if(jObject == null){
                    lbFailure = true;
                    return null;
                }

                // getJSONArray throws if the "d" key is missing, and the outer catch records that
                // as a failure.
                jArray = jObject.getJSONArray("d");

                // An empty case array means the server has no such case; it is reported as a
                // failure below.
                if(jArray.length() > 0) {

                    oneObject = jArray.getJSONObject(0);

                    // When the first element has an "R" key, the server sent a code instead of
                    // data. The code goes to onPostExecute, where "E3" logs the user out and "E10"
                    // and all other codes pick their messages.
                    if (oneObject.has("R")) {

                        lbFailure = true;
                        mapFailure.put("Failure", oneObject.getString("R"));
                        return null;

                    }

                    // Storing it into a HashMap
                    map = new HashMap<String, String>();
                    // Each getString throws when its key is missing, and that fails the whole
                    // load. The two date fields pass through mFunc's JSON date converters; the
                    // other values are copied unchanged.
                    map.put("VHID", oneObject.getString("VHID"));
                    map.put("VHNoDaftar", oneObject.getString("VHNoDaftar"));
                    map.put("VHCreateDate", mFunc.getDateTimeFormatFromJSONString(oneObject.getString("VHCreateDate")));
                    map.put("VHTarikhKuatKuasa", mFunc.getDateFormatFromJSONString(oneObject.getString("VHTarikhKuatKuasa")));
                    map.put("VHKesNilaiSemula", oneObject.getString("VHKesNilaiSemula"));
                    map.put("VHStatus", oneObject.getString("VHStatus"));
                    map.put("VHCaraSiap", oneObject.getString("VHCaraSiap"));
                    map.put("VHDaerah", oneObject.getString("VHDaerah"));
                    map.put("VHMukim", oneObject.getString("VHMukim"));
                    map.put("VHNoRumah", oneObject.getString("VHNoRumah"));
                    map.put("VHAlamat1", oneObject.getString("VHAlamat1"));
                    map.put("VHAlamat2", oneObject.getString("VHAlamat2"));
                    map.put("VHAlamat3", oneObject.getString("VHAlamat3"));
                    map.put("VHP", oneObject.getString("VHP"));
                    map.put("VHPP", oneObject.getString("VHPP"));
                    map.put("VHPPP", oneObject.getString("VHPPP"));
                    map.put("VHJP", oneObject.getString("VHJP"));
                    map.put("VHKerani", oneObject.getString("VHKerani"));

                    // For the Lawatan and photo lists an empty "d" array is not a failure. It just
                    // leaves the list empty, while an empty case array does fail.
                    jObject = mWebServicesCall.VHKesDLawat(mnVHID);
                    // no response
                    if(jObject == null){
                        lbFailure = true;
                        return null;
                    }

                    jArray = jObject.getJSONArray("d");

                    if(jArray.length() > 0) {

                        oneObject = jArray.getJSONObject(0);

                        if (oneObject.has("R")) {

                            lbFailure = true;
                            mapFailure.put("Failure", oneObject.getString("R"));
                            return null;

                        } else {

                            for (int i = 0; i < jArray.length(); i++) {

                                oneObject = jArray.getJSONObject(i);

                                // Storing it into a HashMap
                                mapLawatan = new HashMap<String, String>();
                                mapLawatan.put("LID", oneObject.getString("LID"));
                                mapLawatan.put("LLocalID", "");
                                mapLawatan.put("LTLawatan", mFunc.getDateFormatFromJSONString(oneObject.getString("LTLawatan")));
                                mapLawatan.put("LLawatanMasa", oneObject.getString("LLawatanMasa"));
                                mapLawatan.put("LPegawai", oneObject.getString("LPegawai"));
                                mapLawatan.put("LCatitan", oneObject.getString("LCatitan"));
                                mapLawatan.put("LLawatanBersama", oneObject.getString("LLawatanBersama"));
                                mapLawatan.put("LPegawaiLain1", oneObject.getString("LPegawaiLain1"));
                                mapLawatan.put("LPegawaiLain2", oneObject.getString("LPegawaiLain2"));
                                // Server rows are always marked Sync "1", so they never set
                                // lbLawat.
                                mapLawatan.put("Sync", "1");

                                LawatanList.add(mapLawatan);
                            }

                        }

                    }

                    // A null result here also fails the whole load, even though the case and
                    // Lawatan data are already in memory.
                    jObject = mWebServicesCall.VHKesDPhotoList(mnVHID);
                    if(jObject == null){
                        lbFailure = true;
                        return null;
                    }

                    jArray = jObject.getJSONArray("d");

                    if(jArray.length() > 0) {

                        oneObject = jArray.getJSONObject(0);

                        if (oneObject.has("R")) {

                            lbFailure = true;
                            mapFailure.put("Failure",oneObject.getString("R"));
                            return null;

                        } else {

                            for (int i = 0; i < jArray.length(); i++) {

                                oneObject = jArray.getJSONObject(i);

                                // Storing it into a HashMap
                                mapMedia = new HashMap<String, String>();
                                mapMedia.put("PhotoID", oneObject.getString("PhotoID"));
                                mapMedia.put("PhotoName", oneObject.getString("PhotoName"));
                                mapMedia.put("PhotoNameSub", oneObject.getString("PhotoNameSub"));
                                mapMedia.put("PhotoDescription", oneObject.getString("PhotoDescription"));
                                // Server photos get an empty PhotoPath, so addImageView hands
                                // ImageLoader the PhotoID with an empty path.
                                mapMedia.put("PhotoPath", "");

                                MediaList.add(mapMedia);
                            }

                        }

                    }

                    // The store runs for DataType 1 both on a refresh and after a local miss.
                    // DataType 2 results are only shown.
                    if(mnDataType == 1){       // save to local database

                        try {

                            // All deletes and inserts below run in one transaction. If any step
                            // throws, lbFailure is set and setTransactionSuccessful is skipped
                            // before endTransaction runs in the finally block.
                            mDBHelper.beginTransaction();

                            // Delete then insert replaces the case row rather than updating it in
                            // place.
                            mDBHelper.delete(DBHelper.TABLE_VHKES, DBHelper.COLUMN_VHKES_VHID + " =?", new String[]{mnVHID.toString()});
                            Log.d(TAG, "delete table VHKes, VHID = " + mnVHID.toString());

                            values = new ContentValues();
                            // VHID is taken from mnVHID, not from the server's VHID string in map.
                            values.put("VHID", mnVHID);
                            values.put("VHNoDaftar", map.get("VHNoDaftar"));
                            values.put("VHCreateDate", map.get("VHCreateDate"));
                            values.put("VHTarikhKuatKuasa", map.get("VHTarikhKuatKuasa"));
                            // Only the stored copy is uppercased. The in-memory map keeps the
                            // server's case, and the display check compares against "N" exactly.
                            values.put("VHKesNilaiSemula", map.get("VHKesNilaiSemula").toUpperCase());
                            values.put("VHStatus", map.get("VHStatus"));
                            values.put("VHCaraSiap", map.get("VHCaraSiap"));
                            values.put("VHDaerah", map.get("VHDaerah"));
                            values.put("VHMukim", map.get("VHMukim"));
                            values.put("VHNoRumah", map.get("VHNoRumah"));
                            values.put("VHAlamat1", map.get("VHAlamat1"));
                            values.put("VHAlamat2", map.get("VHAlamat2"));
                            values.put("VHAlamat3", map.get("VHAlamat3"));
                            values.put("VHP", map.get("VHP"));
                            values.put("VHPP", map.get("VHPP"));
                            values.put("VHPPP", map.get("VHPPP"));
                            values.put("VHJP", map.get("VHJP"));
                            values.put("VHKerani", map.get("VHKerani"));
                            // New is stored as 0 for every case row written from the server.
                            values.put("New", 0);

                            mDBHelper.insert("VHKes", values);
                            Log.d(TAG, "insert kes " + values.toString());

                            // Only Lawatan rows with Sync "1" are deleted for this VHID. Rows with
                            // any other Sync value stay alongside the freshly inserted server
                            // rows.
                            mDBHelper.delete(DBHelper.TABLE_VHKESD_LAWAT, DBHelper.COLUMN_VHKESD_LAWAT_VHID + " =? AND " + DBHelper.COLUMN_VHKESD_LAWAT_SYNC + " =?", new String[]{mnVHID.toString(),"1"});
                            Log.d(TAG, "delete table VHKes, VHID = " + mnVHID.toString());

                            // Every server row is inserted with its LID, an empty LLocalID, empty
                            // GPS fields and Sync "1". The rows are then found again on the next
                            // local load.
                            for (int i = 0; i < LawatanList.size(); i++) {

                                values = new ContentValues();
                                values.put("LID", LawatanList.get(i).get("LID"));
                                values.put("LLocalID", "");
                                values.put("LVHID", mnVHID);
                                values.put("LTLawatan", LawatanList.get(i).get("LTLawatan"));
                                values.put("LLawatanMasa", LawatanList.get(i).get("LLawatanMasa"));
                                values.put("LPegawai", LawatanList.get(i).get("LPegawai"));
                                values.put("LCatitan", LawatanList.get(i).get("LCatitan"));
                                values.put("LLawatanBersama", LawatanList.get(i).get("LLawatanBersama"));
                                values.put("LPegawaiLain1", LawatanList.get(i).get("LPegawaiLain1"));
                                values.put("LPegawaiLain2", LawatanList.get(i).get("LPegawaiLain2"));
                                values.put("LGPSCoordinate", "");
                                values.put("LGPSCoordinateAuto", "");
                                values.put("Sync", "1");

                                mDBHelper.insert("VHKesDLawat", values);

                                Log.d(TAG, "insert lawatan " + values.toString());

                            }

                            // Before the synced photo rows are deleted, this query is read again
                            // to find their PhotoPath values and remove the matching files from
                            // disk.
                            cursorMedia = mDBHelper.select(lsQuerySelectMedia);
                            Log.d(TAG,"lsQuerySelectMedia = " + lsQuerySelectMedia);

                            if(cursorMedia != null && cursorMedia.moveToFirst()) {

                                do{
                                    // remove stored image file
                                    File mediaStorageDir = new File(DBHelper.ImagesStorageDir);

                                    // Path built as ImagesStorageDir, separator, PhotoPath,
                                    // ".jpg". For example, PhotoPath "p1" gives
                                    // ImagesStorageDir/p1.jpg.
                                    File pictureFile = new File(mediaStorageDir.getPath() + File.separator + cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoPath")) + ".jpg");
                                    Log.d(TAG,"pictureFile = " + pictureFile.toString());

                                    // A failed file delete is only logged; it neither aborts the
                                    // transaction nor sets lbFailure.
                                    try {
                                        if (pictureFile.exists())
                                            pictureFile.delete();
                                    } catch (Exception e) {
                                        Log.d(TAG, "pictureFile.delete() error : " + e.toString());
                                    }

                                }while(cursorMedia.moveToNext());

                            }

                            cursorMedia.close();

                            // Deletes this VHID's photo rows with PhotoSync 1; rows with any other
                            // PhotoSync value stay.
                            mDBHelper.delete(DBHelper.TABLE_VHKESD_PHOTO, DBHelper.COLUMN_VHKESD_PHOTO_VHID + " =? AND " + DBHelper.COLUMN_VHKESD_PHOTO_SYNC + " =?", new String[]{mnVHID.toString(),"1"});
                            Log.d(TAG, "delete table VHKes, VHID = " + mnVHID.toString());

                            // Server photos are stored with an empty PhotoPath and PhotoSync 1,
                            // which makes them match lsQuerySelectMedia on the next local load.
                            for (int i = 0; i < MediaList.size(); i++) {

                                values = new ContentValues();
                                values.put("PhotoID", MediaList.get(i).get("PhotoID"));
                                values.put("PhotoVHID", mnVHID);
                                values.put("PhotoName", MediaList.get(i).get("PhotoName"));
                                values.put("PhotoDescription", MediaList.get(i).get("PhotoDescription"));
                                values.put("PhotoPath", "");
                                values.put("PhotoNameSub", MediaList.get(i).get("PhotoNameSub"));
                                values.put("PhotoSync", 1);

                                mDBHelper.insert("VHKesDPhoto", values);

                                Log.d(TAG, "insert media " + values.toString());

                            }

                            // Reached only when every delete and insert above returned without
                            // throwing.
                            mDBHelper.setTransactionSuccessful();
                        }
                        catch(Exception e){
                            lbFailure = true;
                            Log.d(TAG, "Error insert kes detail to sqlite : " + e.toString());

                        }
                        finally{
                            mDBHelper.endTransaction();
                        }

                    }

                } else {
                    // An empty case array means the server has no such case. It fails without a
                    // code and shows the generic error text.
                    lbFailure = true;
                }

            }catch(Exception e){
                // Any exception in this method, including JSON and column lookup errors, ends up
                // here as a generic failure.
                lbFailure = true;
                Log.d(TAG,"LoadKesDetailError : "+e.toString());
            }finally{
                // The cursors and the database are closed on every exit, including the early
                // returns above.
                if(cursor != null) cursor.close();
                // cursorLawatan is only assigned when the local row was found, so it may still be
                // null here.
                if(cursorLawatan != null) cursorLawatan.close();
                mDBHelper.closeDB();
            }

            return null;

        }

        /**
         * Runs on the UI thread before doInBackground. It shows the loading panel with only the
         * progress bar and hides the add button until onPostExecute decides on it.
         */
        @Override
        protected void onPreExecute() {

            mllFailtoLoad.setVisibility(View.VISIBLE);
            mpbLoading.setVisibility(View.VISIBLE);
            mtxtFailure.setVisibility(View.GONE);

           // A first load hides the case content. A refresh keeps the old content visible under
           // the loading panel, so the screen never goes blank during a refresh.
           if(!lbRefresh){      // lbRefresh = false
               mllKesD.setVisibility(View.GONE);
           }

            mbtnLawatan.setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // On a refresh, failures are reported as toasts and the old content stays. On a first
            // load, the failure text is shown in the loading panel.
            if(lbFailure) {

                if(lbRefresh){
                    if(mapFailure.get("Failure") != null){

                        switch (mapFailure.get("Failure")) {
                            case "E3":
                                // "E3" clears the session through logoutUser and tells the user
                                // with a toast. This screen itself stays open.
                                mSession.logoutUser();
                                Toast.makeText(getApplicationContext(), "User session timeout.", Toast.LENGTH_LONG).show();
                                break;
                            case "E10":
                                Toast.makeText(getApplicationContext(), "Tiada Internet.", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), "Kesalahan. Sila cuba sekali lagi.", Toast.LENGTH_LONG).show();
                                break;
                        }

                    }else{
                        Toast.makeText(getApplicationContext(), "Kesalahan. Sila cuba sekali lagi.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    if(mapFailure.get("Failure") != null){

                        switch (mapFailure.get("Failure")) {
                            case "E3":
                                mSession.logoutUser();

                                Toast.makeText(getApplicationContext(), "User session timeout.", Toast.LENGTH_LONG).show();
                                break;
                            case "E10":
                                mtxtFailure.setText("Tiada Internet.");
                                mtxtFailure.setVisibility(View.VISIBLE);
                                break;
                            default:
                                mtxtFailure.setText("Kesalahan. Sila cuba sekali lagi.");
                                mtxtFailure.setVisibility(View.VISIBLE);
                                break;
                        }

                    }else{
                        mtxtFailure.setText("Kesalahan. Sila cuba sekali lagi.");
                        mtxtFailure.setVisibility(View.VISIBLE);
                    }

                    mtxtFailure.setVisibility(View.VISIBLE);
                }

                // The progress bar is hidden on every failure; on a first load mllFailtoLoad stays
                // visible to carry the failure text.
                mpbLoading.setVisibility(View.GONE);

            } else{

                // kes detail loaded
                mtxtNoMedia.setVisibility(View.GONE);
                // Both empty-list texts start hidden and are shown again below only for an empty
                // list.
                mtxtNoLawatan.setVisibility(View.GONE);

                // lbFailure is false only after the local row was found or the server case array
                // had an element, so map is always set on this path.
                Log.d("map",map.toString());
                mtxtNoDaftar.setText(map.get("VHNoDaftar"));
                // "N" selects the new-valuation text; any other value selects the amendment text.
                if (map.get("VHKesNilaiSemula").equals("N"))     lsTemp = "Penilaian Harta Baru";
                else        lsTemp = "Pindaan Kepada Senarai Nilaian";
                mtxtKesNilaiSemula.setText(lsTemp);
                // Each single-letter status code maps to a fixed text; any other value, including
                // a lowercase letter, gives an empty status.
                switch (map.get("VHStatus").toString()){
                    case "B":   lsTemp = "Kes Baru"; break;
                    case "P":   lsTemp = "Kes Sedang Diproses"; break;
                    case "L":   lsTemp = "Kes Proses Kelulusan"; break;
                    case "R":   lsTemp = "Kes Kadaran"; break;
                    case "S":   lsTemp = "Kes Siap"; break;
                    default:    lsTemp = ""; break;
                }
                mtxtStatus.setText(lsTemp);
                // Joins the three address lines with single spaces, trimming the second and third
                // only. For example, "X", " Y " and "" become "X Y ", with the trailing space
                // kept.
                mtxtAlamat.setText(map.get("VHAlamat1")+" "+map.get("VHAlamat2").trim()+" "+map.get("VHAlamat3").trim());
                mtxtTKuatkuasa.setText(map.get("VHTarikhKuatKuasa"));
                mtxtDaerah.setText(map.get("VHDaerah"));
                mtxtMukim.setText(map.get("VHMukim"));
                mtxtP.setText(map.get("VHP"));
                mtxtPP.setText(map.get("VHPP"));
                mtxtPPP.setText(map.get("VHPPP"));
                mtxtJP.setText(map.get("VHJP"));
                mtxtKerani.setText(map.get("VHKerani"));

                // Start Lawatan Processing
                Log.d("LawatanList",LawatanList.toString());

                // LawatanList is never null here, because doInBackground creates it before any
                // early return.
                if(LawatanList != null && !LawatanList.isEmpty()){

                    mAdapter = new LawatanQList(getBaseContext(), LawatanList);
                    mListView.setAdapter(mAdapter);

                    // Called after setAdapter, with the list view that now holds the new adapter.
                    Func.setListViewHeightBasedOnChildren(mListView);

                    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                       int position, long id) {

                            // Reads the id from the row's txtID view, which LawatanQList fills. An
                            // empty id opens nothing.
                            String lsLawatID = ((TextView) view.findViewById(R.id.txtID)).getText().toString();

                            if (!lsLawatID.equals("")) {
                                // open lawatan for editing
                                Intent in = new Intent(getBaseContext(), LawatanActivity.class);
                                in.putExtra("VHID", mnVHID.toString());
                                in.putExtra("LID", lsLawatID);
                                in.putExtra("Status", "Edit");
                                startActivity(in);
                            }

                            // Returns true even when nothing opened, which tells the list that the
                            // long click was handled.
                            return true;
                        }
                    });

                }else{
                    mtxtNoLawatan.setText("Tiada Data.");
                    mtxtNoLawatan.setVisibility(View.VISIBLE);
                }

                // Clears the photo rows of an earlier load so that a reload does not append
                // duplicates.
                mllShowMedia.removeAllViews();

                if(MediaList != null && !MediaList.isEmpty()){

                    Log.d(TAG,"MediaList = "+MediaList.toString());

                    for(int i = 0; i < MediaList.size(); i++) {

                        String lsUrl = "";
                        // lsUrl stays "" unless PhotoID is non-empty. It is passed to addImageView
                        // as the url, which is also the PhotoID used for delete and update.
                        if(!MediaList.get(i).get("PhotoID").equals(""))        lsUrl = MediaList.get(i).get("PhotoID").toString();

                        String lsPath = MediaList.get(i).get("PhotoPath").toString();
                        String lsPenerangan = MediaList.get(i).get("PhotoDescription").toString();

                        addImageView(lsUrl, lsPath, lsPenerangan, mllShowMedia);
                    }


                }else{
                    mtxtNoMedia.setText("Tiada Media.");
                    mtxtNoMedia.setVisibility(View.VISIBLE);
                }

                // The add button is shown for DataType 1, or when a local Lawatan row with Sync
                // "0" was found.
                if(mnDataType == 1 || lbLawat){
                    mbtnLawatan.setVisibility(View.VISIBLE);
                }

                // Only a refresh confirms success with a toast; a first load just shows the
                // content.
                if(lbRefresh)
                    Toast.makeText(getApplicationContext(), "Refresh berjaya.", Toast.LENGTH_LONG).show();

                // show kesD
                mllFailtoLoad.setVisibility(View.GONE);
                // Swapping the panels happens last, after every view has been filled.
                mllKesD.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Handles the two sync actions registered in onResume. It acts only on broadcasts for this
     * VHID while the session's FDataType is "1". Deleted "N" reloads the case; any other value
     * closes the screen and opens MainActivity.
     */
    public BroadcastReceiver mSycnDataBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast's VHID extra is parsed the same way as in onCreate, so it must be a
            // decimal integer string.
            Integer VHID = Integer.parseInt(intent.getStringExtra("VHID"));

            if (VHID.equals(mnVHID) && mSession.getFDataType().equals("1")) {

                // check deleted or not
                if (intent.getStringExtra("Deleted").equals("N")) {

                    // Starts a normal load, which for DataType 1 reads the freshly synced local
                    // rows; the field then points to the new task.
                    mAsyncLoadKesDetail = new AsyncLoadKesDetail(false);
                    mAsyncLoadKesDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {    // kes deleted, return to main
                    finish();
                    Intent in = new Intent(getBaseContext(), MainActivity.class);
                    // CLEAR_TOP brings back an existing MainActivity and removes the activities
                    // above it, rather than stacking a new copy.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }

            }

        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // A load that onStop cancelled runs again.
        if (mAsyncLoadKesDetail.isCancelled()) {
            // The new task keeps the refresh mode of the cancelled one, so an interrupted refresh
            // runs again as a refresh.
            mAsyncLoadKesDetail = new AsyncLoadKesDetail(mAsyncLoadKesDetail.lbRefresh);
            mAsyncLoadKesDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the receiver only gets broadcasts while
        // this screen is in the foreground.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("syncDataFromServer");
        iFilter.addAction("syncSQLiteToServer");
        registerReceiver(mSycnDataBroadcastReceiver, iFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mSycnDataBroadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A load cancelled here does not run onPostExecute; onStart runs it again on return.
        if (mAsyncLoadKesDetail.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKesDetail.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) also interrupts the worker thread. The finally block of doInBackground
            // still runs and closes the database.
            mAsyncLoadKesDetail.cancel(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kesd, menu);
        // Returning true makes the menu from menu_kesd visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            // A refresh starts only when the network is available and no load is pending or
            // running. A tap during a load does nothing.
            case R.id.action_refresh:
                if(mFunc.isNetworkAvailable()) {
                    if (mAsyncLoadKesDetail != null)
                        if (mAsyncLoadKesDetail.getStatus() != AsyncTask.Status.PENDING && mAsyncLoadKesDetail.getStatus() != AsyncTask.Status.RUNNING){
                            mAsyncLoadKesDetail = new AsyncLoadKesDetail(true);
                            mAsyncLoadKesDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                }else{
                    Toast.makeText(getApplicationContext(), "Tiada internet.", Toast.LENGTH_LONG).show();
                }

                return true;

            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                //up button
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {

        // Only calls the default back behaviour, which finishes this activity.
        super.onBackPressed();

    }

    /**
     * Builds one vertical row per photo: the description, a progress bar, then the image, which
     * starts hidden. ImageLoader.DisplayImage gets the url and path along with both views. Click
     * and long-click handlers are attached to the image, and the finished row is appended to
     * llImg.
     */
    private void addImageView(final String url, final String path, final String imageDesc, final LinearLayout llImg){

        final TextView textView = new TextView(this);
        final ImageView imageView = new ImageView(this);
        final ProgressBar progressBar = new ProgressBar(this);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixel values, so these margins are not scaled by screen density.
        layoutParams.setMargins(60, 0, 30, 0);
        textView.setLayoutParams(layoutParams);
        textView.setText(imageDesc);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 50, 0, 50);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // Starts as GONE; this method never makes it visible, and DisplayImage receives it
        // together with the progress bar.
        imageView.setVisibility(View.GONE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Log.d(TAG,"addImageView url = "+url);
        Log.d(TAG,"addImageView path = "+path);
        Log.d(TAG,"addImageView imageDesc = "+imageDesc);

        imageLoader.DisplayImage(url, path, imageView, progressBar);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The viewer opens only once the image view has a tag; this method never sets the
                // tag itself.
                if(imageView.getTag() != null){

                    Intent in = new Intent(getBaseContext(), ImageViewerActivity.class);
                    in.putExtra("imagePath", imageView.getTag().toString());
                    // mnDataType is passed on as a string, matching how this activity receives its
                    // own extras.
                    in.putExtra("dataType", mnDataType.toString());
                    startActivity(in);

                }

            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The chosen option is found by comparing its text, so these strings and the
                // equals checks below must stay identical.
                final CharSequence[] options = { "Hapuskan gambar","Ubah penerangan","Batal" };

                AlertDialog.Builder builder = new AlertDialog.Builder(KesDActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Hapuskan gambar")) {

                            // Without a network the delete is refused at once with a centred
                            // toast, and no task starts.
                            if (!mFunc.isNetworkAvailable()) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Hapus gambar gagal. Tiada internet.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                            } else {

                                // Passes a null dialog and "Y" for delete. The delete branch of
                                // AsyncUpdatePhoto never uses the dialog, so null is accepted
                                // there.
                                new AsyncUpdatePhoto(null, llImg, linearLayout, textView, url, "Y", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }

                        } else if (options[item].equals("Ubah penerangan")) {

                            LayoutInflater li = getLayoutInflater();
                            View view = li.inflate(R.layout.inputdialog_layout, null);
                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(KesDActivity.this);
                            alertDialogBuilder.setTitle("Ubah penerangan");
                            // The positive button gets a null listener and is rewired in onShow.
                            // This stops the default automatic dismiss, so the dialog stays open
                            // until the update succeeds.
                            alertDialogBuilder.setPositiveButton("Simpan", null);
                            alertDialogBuilder.setNegativeButton("Batal", null);
                            alertDialogBuilder.setView(view);
                            // Not cancelable: only the Batal button, or a successful save, closes
                            // the dialog.
                            alertDialogBuilder.setCancelable(false);

                            TextView textView1 = (TextView) view.findViewById(R.id.textView1);
                            // The current description is shown above the input only when it is
                            // non-empty.
                            if (!imageDesc.equals("")) {
                                textView1.setText(imageDesc);
                                textView1.setVisibility(View.VISIBLE);
                            }

                            final EditText editText = (EditText) view.findViewById(R.id.editTextDialogUserInput);
                            editText.setHint("penerangan...");

                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {

                                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            if (!mFunc.isNetworkAvailable()) {
                                                Toast toast = Toast.makeText(getApplicationContext(), "Simpin penerangan gagal. Tiada internet.", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();

                                            } else {
                                                // Passes the dialog so that a successful update can
                                                // dismiss it. An empty input is sent as an empty
                                                // description.
                                                new AsyncUpdatePhoto(alertDialog, llImg, linearLayout, textView, url, "N", editText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                            }

                                        }
                                    });
                                }
                            });

                            alertDialog.show();

                        } else {
                            // Batal only closes the options list.
                            dialog.dismiss();
                        }
                    }
                });

                builder.show();

                return true;
            }
        });

        // Children are added in the order description, progress bar, image, which sets the
        // vertical order of the row.
        linearLayout.addView(textView);
        linearLayout.addView(progressBar);
        linearLayout.addView(imageView);

        // The row is appended to llImg, so photos appear in MediaList order.
        llImg.addView(linearLayout);

    }

    /**
     * Sends a photo delete or description change to the server and applies it locally only after
     * an "S" result. A modal ProgressDialog blocks the screen while it runs.
     */
    private class AsyncUpdatePhoto extends AsyncTask<Void, Void, Void> {

        ContentValues values;
        JSONArray jArray;
        JSONObject oneObject, jObject;

        Cursor cursor;

        Boolean bFailure;
        ProgressDialog mDialog;
        AlertDialog ldialog;

        String lsDelete;
        String lsPenerangan;
        String lsPhotoID;

        LinearLayout lllImg;
        LinearLayout llinearLayout;
        TextView ltextView;

        /**
         * A Delete value of "Y" deletes the photo; any other value updates its description to
         * Penerangan. dialog is only used by the update branch.
         */
        public AsyncUpdatePhoto(AlertDialog dialog, LinearLayout llImg, LinearLayout linearLayout, TextView textView, String PhotoID, String Delete, String Penerangan) {

            ldialog = dialog;
            lllImg = llImg;
            llinearLayout = linearLayout;
            ltextView = textView;
            lsDelete = Delete;
            lsPhotoID = PhotoID;
            lsPenerangan = Penerangan;

        }

        @Override
        protected void onPreExecute() {

            // Not cancelable, so the user waits for the result. It is dismissed at the end of
            // onPostExecute in both branches.
            mDialog = new ProgressDialog(KesDActivity.this);
            mDialog.setMessage("Dalam proses...");
            mDialog.setIndeterminate(false);
            mDialog.setCancelable(false);
            mDialog.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                mDBHelper.openDB();
                // Starts as failed and is cleared only by an "S" result. A null response, an empty
                // "d" array or any exception therefore all count as failures.
                bFailure = true;

                // PhotoID is parsed as an integer here. An empty PhotoID throws
                // NumberFormatException, which the catch turns into a failure before any local
                // change.
                jObject = mWebServicesCall.UpdatePhoto(Integer.parseInt(lsPhotoID), lsDelete, lsPenerangan);

                if (jObject == null) {                        // no response
                    return null;
                }

                jArray = jObject.getJSONArray("d");

                if (jArray.length() > 0) { //if there is result

                    oneObject = jArray.getJSONObject(0);

                    // getString throws if "R" is missing, so a data object in place of a result
                    // code also ends in the catch.
                    if (oneObject.getString("R").equals("S")) { // update success
                        bFailure = false;
                    }

                }

                if(!bFailure) {

                    if(lsDelete.equals("Y")){

                        // Runs only after the server accepted the delete. lsPhotoID has already
                        // been parsed as an integer above, so the concatenated SQL holds a number.
                        mDBHelper.sqlCommand("DELETE FROM VHKesDPhoto WHERE PhotoID = " + lsPhotoID);
                        Log.d(TAG, "delete Photo " + lsPhotoID);

                    }else{
                        values = new ContentValues();
                        values.put("PhotoDescription", lsPenerangan);

                        // Updates only the description column of the row whose photo id equals
                        // lsPhotoID.
                        mDBHelper.update(DBHelper.TABLE_VHKESD_PHOTO, values, DBHelper.COLUMN_VHKESD_PHOTO_ID + " =?", new String[]{lsPhotoID});
                        Log.d(TAG, "update Photo " + values.toString());
                    }

                }

            }catch (Exception e){
                Log.d(TAG, "Error :" + e.toString());
                bFailure = true;
            }finally {
                // Closed on every exit, including the early return on a null response.
                mDBHelper.closeDB();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure the edit dialog, if any, stays open so the user can retry.
            if(bFailure){

                Toast toast = Toast.makeText(getApplicationContext(), "Gagal...Sila cuba lagi satu kali.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }else {

                if(lsDelete.equals("Y")){

                    // Removes just this photo's row. When no rows remain, the no-media text is
                    // shown again.
                    lllImg.removeView(llinearLayout);
                    if(lllImg.getChildCount() < 1){
                        mtxtNoMedia.setText("Tiada Media.");
                        mtxtNoMedia.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getApplicationContext(), "Hapus gambar berjaya.", Toast.LENGTH_LONG).show();

                }else{

                    // Only the update branch has a dialog to dismiss. The row's description text
                    // is replaced in place, with no reload.
                    ldialog.dismiss();
                    ltextView.setText(lsPenerangan);
                    Toast.makeText(getApplicationContext(), "Ubah penerangan berjaya.", Toast.LENGTH_LONG).show();

                }


            }

            // Dismissed after either outcome, so the screen is never left blocked.
            mDialog.dismiss();


        }
    }



}
