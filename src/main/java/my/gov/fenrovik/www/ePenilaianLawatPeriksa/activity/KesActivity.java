/*
 * Shows a paged list of cases from the VHKes data, read either from the local SQLite database or
 * from a web service, with search, an advanced filter dialog and swipe-to-refresh. Each list load
 * runs in an AsyncLoadKes task, started from view creation, swipe refresh, the load-more button, a
 * saved filter, a submitted search or a sync broadcast, and each start first sets the paging
 * flags. The task rereads the filter values stored in SessionManager, builds either a SQL query or
 * a service call, and then either replaces the list adapter with a new KesQList or appends to the
 * existing one. The filter dialog writes its choices into the session, and AsyncLoadPIC fills the
 * person spinner from the PIC table. Lifecycle callbacks cancel and restart the load task, and the
 * sync receiver is registered only between onResume and onPause.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter.KesQList;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.ClearableEditText;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SpinnerObject;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncKesData;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncService;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that is also the SearchView listener; several fields are written both by UI callbacks
 * and by the background half of AsyncLoadKes, which copies the session filters into the ms*
 * fields.
 */
public class KesActivity extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private  static final String TAG = "KesActivity";
    private ListView mListView;
    private DBHelper mDBHelper;
    private Func mFunc;
    private SessionManager mSession;
    private Spinner mspPIC;
    private Spinner mspStatus;
    private Spinner mspJenisKes;
    private ProgressBar mPbLoading;
    /**
     * True means the next load appends rows to the current adapter. The load-more button sets it
     * true, while view creation, swipe refresh, filter save, search submit and the sync receiver
     * set it false before starting a task.
     */
    private boolean mbIsLoadMore = false;
    private Button mbtnLoadMore;
    private TextView mtxtNoData;
    private ListAdapter mAdapter;
    /**
     * Page size: the LIMIT of the local query and the count sent to the service, so each page
     * holds at most 10 rows.
     */
    private Integer mnCount = 10;
    /**
     * Static and public, so it is shared by all instances of this fragment. Every fresh load
     * resets it to 0, and a load-more query only adds its VHID bound while the value is above 0.
     */
    public static Integer mnLastVHID = 0;
    /**
     * The filter fields from here to msDateT hold copies of the session values, refreshed at the
     * start of every doInBackground.
     */
    private String msPIC = "";
    private String msStatus = "";
    private String msJenisKes = "";
    private String msDateF = "";
    private String msDateT = "";
    private WebServicesCall mWebServiceCall;
    /**
     * Current list load. An AsyncTask runs only once, so every trigger creates a new instance and
     * checks the old one's status before replacing it.
     */
    private AsyncLoadKes mAsyncLoadKes;
    /**
     * Row positions opened in local mode. They are handed to KesQList.addItems on load-more, and
     * the list is recreated on each fresh load.
     */
    private ArrayList mKesPressed;
    private ClearableEditText metDateFrom;
    private ClearableEditText metDateTo;
    private Button mbtnSave;
    private Button mbtnDefault;
    /**
     * Single yyyy-MM-dd pattern used to parse dialog text, to write picked dates and to compare
     * from/to dates, so all stored filter dates share one text form.
     */
    private SimpleDateFormat mdateNewFormat;
    private RadioGroup mradioGData;
    private RadioButton mradioLocal;
    private RadioButton mradioServer;
    private SyncService mSyncService;
    private String msDataType = "";
    /**
     * Submitted search text. An empty value adds no search clause; it is cleared on close or
     * collapse without a reload.
     */
    private String msSearch = "";
    private SyncKesData mSyncKesData;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Fragments are recreated through this public no-argument constructor, so only the
     * Context-free date format is built here and everything needing a Context waits for
     * onCreateView.
     */
    public KesActivity()
    {
        mdateNewFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Builds the helpers, adds two list footers (progress bar, then load-more button) before any
     * adapter is set, wires refresh and load-more, then starts the first page load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.activity_kes, container, false);

        // Sync helpers and the service wrapper come from the application context, while the
        // database and session helpers use the activity's base context.
        mSyncKesData = SyncKesData.getInstance(getActivity().getApplicationContext());
        mSession = new SessionManager(getActivity().getBaseContext());
        mDBHelper = DBHelper.getInstance(getActivity().getBaseContext());
        mFunc= new Func(getActivity().getBaseContext());
        mWebServiceCall= new WebServicesCall(getActivity().getBaseContext());
        mSyncService = SyncService.getInstance(getActivity().getApplicationContext());
        mtxtNoData = (TextView) v.findViewById(R.id.txtNoData);
        mListView = (ListView) v.findViewById(android.R.id.list);
        // The progress bar is a list footer rather than an overlay, so it shows below existing
        // rows during load-more.
        View view = getActivity().getLayoutInflater().inflate(R.layout.progressbar_layout, null);
        mPbLoading = (ProgressBar) view.findViewById(R.id.loadingPane);
        mListView.addFooterView(view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.black);
        // The layout's own refresh spinner is hidden at once because the footer progress bar shows
        // loading instead.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            mSwipeRefreshLayout.setRefreshing(false);

            mbIsLoadMore = false;
            mnLastVHID = 0;
            // A new task starts only once the current one has finished; a swipe during a running
            // load leaves that load running.
            if(mAsyncLoadKes.getStatus().equals(AsyncTask.Status.FINISHED)) {
                mAsyncLoadKes = new AsyncLoadKes();
                mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            }
        });

        // Starts hidden; onPostExecute shows it after any non-empty page.
        mbtnLoadMore = new Button(getActivity().getBaseContext());
        mbtnLoadMore.setText("TAMBAH LAGI");
        mListView.addFooterView(mbtnLoadMore);
        mbtnLoadMore.setVisibility(View.GONE);
        // Hiding the button first stops a second click from queueing another page. A pending or
        // running load is cancelled, and the new task keeps the adapter because mbIsLoadMore is
        // now true.
        mbtnLoadMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mbtnLoadMore.setVisibility(View.GONE);
                mbIsLoadMore = true;

                if(mAsyncLoadKes.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKes.getStatus() == AsyncTask.Status.RUNNING) {
                    mAsyncLoadKes.cancel(true);
                }
                mAsyncLoadKes = new AsyncLoadKes();
                mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Clears any adapter before the first load; onPreExecute clears it again for every
        // non-append load.
        mListView.setAdapter(null);
        mbIsLoadMore = false;
        mnLastVHID = 0;
        mAsyncLoadKes = new AsyncLoadKes();
        mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return v;
    }

    /**
     * Inflates the menu and attaches this fragment as the search submit and close listener; both
     * findItem calls return the same search item.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_kes, menu);

        final SearchView actionView;
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        actionView =
                (SearchView) searchViewItem.getActionView();

        // The local query matches this text with LIKE against the registration number, house
        // number and the three address columns.
        actionView.setQueryHint("No. Daftar / Alamat");
        actionView.setOnQueryTextListener(this);
        actionView.setOnCloseListener(this);

        final MenuItem menuItem = menu.findItem(R.id.action_search);

        // Returning true from both callbacks lets the search item expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clear the search term when the search view is collapsed
                msSearch = "";
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The filter dialog's views are looked up on each open and kept in fields, so initSpinner,
     * AsyncLoadPIC and the date picker callbacks write to the dialog currently shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemThatWasClickedId = item.getItemId();

        if (itemThatWasClickedId == R.id.action_filter) {

            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.advanced_filter_layout);
            dialog.setTitle("Carian");
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            // The spinners start without adapters; initSpinner fills status and type at once, and
            // the person spinner is filled later by AsyncLoadPIC.
            mspPIC = (Spinner) dialog.findViewById(R.id.spPIC);
            mspStatus = (Spinner) dialog.findViewById(R.id.spStatus);
            mspJenisKes = (Spinner) dialog.findViewById(R.id.spJenisKes);
            metDateFrom = (ClearableEditText) dialog.findViewById(R.id.etDateFrom);
            // Date fields start from the last saved filter, in yyyy-MM-dd form or empty.
            metDateFrom.setText(mSession.getFDateF());
            metDateTo = (ClearableEditText) dialog.findViewById(R.id.etDateTo);
            metDateTo.setText(mSession.getFDateT());
            mbtnDefault= (Button) dialog.findViewById(R.id.btnDefault);
            mbtnSave= (Button) dialog.findViewById(R.id.btnSave);
            mradioLocal = (RadioButton) dialog.findViewById(R.id.radioLocal);
            mradioServer= (RadioButton) dialog.findViewById(R.id.radioServer);
            mradioGData = (RadioGroup) dialog.findViewById(R.id.radioGData);

            // Data type "2" is server mode. Any other value, including empty, selects local mode
            // with the person spinner disabled, because local mode filters by the logged-in user's
            // ID.
            if(!mSession.getFDataType().equals("2")) {
                mradioLocal.setChecked(true);
                mspPIC.setEnabled(false);
            } else {
                mradioServer.setChecked(true);
                mspPIC.setEnabled(true);
            }

            // This must follow the setEnabled call above: AsyncLoadPIC's onPostExecute picks the
            // user ID or the saved PIC depending on whether the spinner is enabled.
            initSpinner();

            // Switching to local resets the person to the logged-in user; switching to server only
            // enables the spinner and keeps the current choice.
            mradioGData.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch(i)
                    {
                        case R.id.radioLocal:
                            mspPIC.setEnabled(false);
                            mspPIC.setSelection(mFunc.getIndex(mspPIC, mSession.getUserID(), 0));
                            break;
                        case R.id.radioServer:
                            mspPIC.setEnabled(true);
                            break;
                    }
                }
            });

            // Each date field opens a picker seeded from its current text; type 1 writes back to
            // the from field and type 2 to the to field.
            metDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String date = metDateFrom.getText().toString();
                    setDatePicker(1, date);
                }
            });

            metDateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String date = metDateTo.getText().toString();
                    setDatePicker(2, date);
                }
            });

            // Resets status, case type and both dates in the dialog only; data source and person
            // stay as they are, and nothing is stored until Save.
            mbtnDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    mspStatus.setSelection(0);
                    mspJenisKes.setSelection(0);
                    metDateTo.setText("");
                    metDateFrom.setText("");

                }
            });

            // Save validates dates, stores all filter values in the session, closes the dialog and
            // starts a fresh first-page load.
            mbtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Boolean lApply = true;
                    // Checks run only when a to date is set: it then needs a from date, and the
                    // from date must not come after it. Equal dates pass because Date.after is
                    // false for them. A from date on its own is accepted and is later read as a
                    // one-day range.
                    if(!metDateTo.getText().toString().equals("")) {
                        if (!metDateFrom.getText().toString().equals("")) {
                            try {
                                Date lDateF = mdateNewFormat.parse(metDateFrom.getText().toString());
                                Date lDateT = mdateNewFormat.parse(metDateTo.getText().toString());
                                if (lDateF.after(lDateT)) {
                                    lApply = false;
                                    Toast.makeText(getActivity().getApplicationContext(), "Kesalahan tarikh.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (ParseException e) {
                                lApply = false;
                                Toast.makeText(getActivity().getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            lApply = false;
                            Toast.makeText(getActivity().getApplicationContext(), "Sila masukan tarikh dari.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    if(lApply) {
                        // Server mode takes the person from the spinner's SpinnerObject. Local
                        // mode uses the user's own ID with an empty name.
                        String lsPIC="";
                        String lsName = "";
                        String lsDataType="";
                        if(mradioServer.isChecked())
                        {
                            lsDataType = "2";
                            // The spinner has no item while AsyncLoadPIC has not yet set an
                            // adapter or the PIC table is empty; the previously saved PIC and name
                            // are then kept.
                            if(mspPIC.getSelectedItem() != null) {
                                SpinnerObject spinnerObject = (SpinnerObject) mspPIC.getSelectedItem();
                                lsPIC = spinnerObject.sValue;
                                lsName = spinnerObject.textDisplay;
                            }
                            else
                            {
                                lsPIC = mSession.getFPICID();
                                lsName= mSession.getFName();
                            }
                        }
                        else
                        {
                            // Data type "1" is the value doInBackground tests for its local
                            // branch.
                            lsDataType = "1";
                            lsPIC = mSession.getUserID();
                            lsName = "";
                        }

                        // Both spinners got adapters in initSpinner, so a selected item exists.
                        // The first entry's empty code means no status or type filter.
                        SpinnerObject spinnerObject = (SpinnerObject) mspStatus.getSelectedItem();
                        String lsStatus = spinnerObject.sValue;

                        String lsJenisKes = "";
                        spinnerObject = (SpinnerObject) mspJenisKes.getSelectedItem();
                        lsJenisKes = spinnerObject.sValue;

                        String lsDateF = metDateFrom.getText().toString();
                        String lsDateT = metDateTo.getText().toString();

                        // Saves all seven values; the load task reads them from the session, not
                        // from these locals.
                        mSession.createFilterSession(lsPIC, lsName, lsStatus, lsJenisKes, lsDateF, lsDateT, lsDataType);
                        dialog.dismiss();

                        // Fresh load: paging resets, any pending or running task is cancelled, and
                        // a new task starts from the first page.
                        mbIsLoadMore = false;
                        mnLastVHID = 0;
                        if(mAsyncLoadKes.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKes.getStatus() == AsyncTask.Status.RUNNING) {
                            mAsyncLoadKes.cancel(true);
                        }
                        mAsyncLoadKes = new AsyncLoadKes();
                        mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                }
            });

            dialog.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the person spinner load and fills the fixed status and case-type lists, restoring
     * each saved value through Func.getIndex or falling back to the first "all" entry.
     */
    private void initSpinner()
    {
            // With false, the PIC table is only read, not refreshed from the server.
            new AsyncLoadPIC(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Each SpinnerObject carries a display text and the code stored in the session: status
        // codes B, P, L, R and case-type codes N and Y, with "" for all.
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, new SpinnerObject[]{
                new SpinnerObject("Semua Kes", "", 0),
                new SpinnerObject("Kes Baru", "B", 0),
                new SpinnerObject("Kes Sedang Diprosesn", "P", 0),
                new SpinnerObject("Kes Proses Kelulusan", "L", 0),
                new SpinnerObject("Kes Kadaran", "R", 0),
        });
        mspStatus.setAdapter(spinnerArrayAdapter);
        // An empty saved status selects entry 0, the empty-code "all" option, without a lookup.
        if(!mSession.getFStatus().equals("")) {
            mspStatus.setSelection(mFunc.getIndex(mspStatus, mSession.getFStatus(), 0));
        } else {
            mspStatus.setSelection(0);
        }

        spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, new SpinnerObject[]{
                new SpinnerObject("Semua Kes", "", 0),
                new SpinnerObject("Penilaian Harta Baru", "N", 0),
                new SpinnerObject("Pindaan Kepada Senarai Nilaian", "Y", 0),
        });
        mspJenisKes.setAdapter(spinnerArrayAdapter);
        if(!mSession.getFJenisKes().equals("")) {
            mspJenisKes.setSelection(mFunc.getIndex(mspJenisKes, mSession.getFJenisKes(), 0));
        } else {
            mspJenisKes.setSelection(0);
        }

    }

    /**
     * Shows a DatePickerDialog and writes the picked date, as yyyy-MM-dd, into the from field for
     * type 1 or the to field for type 2.
     */
    private void setDatePicker(final Integer type, final String date){
        final Integer lstype=type;
        Calendar newCalendar = Calendar.getInstance();
        // Empty or unparsable text leaves the calendar at the current date; a parse error is only
        // printed.
        if(!date.equals("")) {
            try {
                newCalendar.setTime(mdateNewFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = newCalendar.get(Calendar.YEAR);
        int month = newCalendar.get(Calendar.MONTH);
        int day = newCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar and DatePicker both count months from 0, so the values pass through with no
        // offset.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);

                if(lstype == 1) {
                    metDateFrom.setText(mdateNewFormat.format(newDate.getTime()));
                } else if(lstype == 2) {
                    metDateTo.setText(mdateNewFormat.format(newDate.getTime()));
                }

            }
        }, year, month, day);

        datePickerDialog.show();
    }

    /**
     * Stores the query and starts a fresh first-page load. Returning true tells SearchView the
     * submit is handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {

        msSearch = s;
        mbIsLoadMore = false;
        mnLastVHID =0;
        if(mAsyncLoadKes.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKes.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncLoadKes.cancel(true);
        }
        mAsyncLoadKes = new AsyncLoadKes();
        mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Returning false keeps SearchView's default handling; typing alone never reloads the list.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Clears the term without reloading, so the shown rows stay until the next load. Returning
     * true stops SearchView's own clear-and-collapse handling.
     */
    @Override
    public boolean onClose() {
        msSearch = "";
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled runs again.
        if (mAsyncLoadKes.isCancelled()) {
            mAsyncLoadKes = new AsyncLoadKes();
            mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // With a network, an automatic sync runs on each start, and new cases are pulled into
        // SQLite unless the session's sync flag is "1".
        if (mFunc.isNetworkAvailable()) {
            mSyncKesData.syncDataAuto();
            if(!mSession.getSyncKes().equals("1")) {
                mSyncService.SyncNewKesToSQLite();
            }
        }
    }

    /**
     * Registers for the two sync actions. Paired with onPause, so reloads from broadcasts happen
     * only while the fragment is resumed.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("syncNewPICSFromServer");
        filter.addAction("syncDataFromServer");
        getActivity().registerReceiver(mSycnDataBroadcastReceiver, filter);
    }

    /**
     * Unregisters the receiver registered in onResume; each register has exactly one matching
     * unregister.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(mSycnDataBroadcastReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A load still pending or running is cancelled when the fragment stops; onStart runs it
        // again.
        if(mAsyncLoadKes.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKes.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncLoadKes.cancel(true);
        }
    }

    /**
     * One-shot list load. doInBackground fills mapList or sets lbFailure, and onPostExecute
     * renders it on the UI thread; map also carries an error code under the "Failure" key.
     */
    private class AsyncLoadKes extends AsyncTask<Void, Void, Void> {

        /**
         * After a successful load this holds the last row added; on failure it may hold only the
         * "Failure" code.
         */
        HashMap<String, String> map;
        String lsTemp="";
        ArrayList<HashMap<String, String>> mapList;
        /**
         * Set on any fetch error. onPostExecute then shows an error text instead of touching the
         * list.
         */
        Boolean lbFailure;
        String lsQuerySelect;
        ContentValues values;
        JSONObject jObject;
        JSONArray jArray;
        Cursor cursor;

        @Override
        protected Void doInBackground(Void... Params) {

            // The filters are reread on every run, so saved dialog values take effect. The server
            // branch sends the dates with their time suffixes without storing them back.
            msPIC = mSession.getFPICID();
            msStatus = mSession.getFStatus();
            msJenisKes = mSession.getFJenisKes();
            msDateF = mSession.getFDateF();
            msDateT = mSession.getFDateT();
            msDataType = mSession.getFDataType();

            // A new empty map means a failure without a code falls to the generic error text in
            // onPostExecute.
            mapList = new ArrayList<>();
            map = new HashMap<>();
            lbFailure=false;
            // "1" reads from the local database, otherwise from the server
            if(msDataType.equals("1")) {

                // A case matches when the chosen person is in any of the four person columns; each
                // value goes through mFunc.SqlQuotes.
                lsQuerySelect = "SELECT * FROM VHKes WHERE (" +
                        "VHP = " + mFunc.SqlQuotes(msPIC) + " OR " +
                        "VHPP = " + mFunc.SqlQuotes(msPIC) + " OR " +
                        "VHPPP = " + mFunc.SqlQuotes(msPIC) + " OR " +
                        "VHJP = " + mFunc.SqlQuotes(msPIC) + ")";

                    // The status may be a comma list: "B,P" becomes VHStatus IN (quoted B, quoted
                    // P), with items joined by ", ".
                    if (!msStatus.equals("")) {
                        String[] lsSplitString = msStatus.split(",");
                        lsTemp = "";
                        for (String lsString : lsSplitString) {
                            if (lsTemp.equals(""))
                                lsTemp = mFunc.SqlQuotes(lsString);
                            else
                                lsTemp = lsTemp + ", " + mFunc.SqlQuotes(lsString);
                        }
                        lsQuerySelect = lsQuerySelect + " AND VHStatus IN  (" + lsTemp + ")";
                    }

                    if (!msJenisKes.equals(""))
                        lsQuerySelect = lsQuerySelect + " AND VHKesNilaiSemula = " + mFunc.SqlQuotes(msJenisKes);

                    // With a to date the range runs from the from date at 00:00:00 to the to date
                    // at 23:59:59; with only a from date it covers that one day. BETWEEN on these
                    // strings selects that day span only when VHCreateDate holds text in the same
                    // yyyy-MM-dd HH:mm:ss form.
                    if (!msDateT.equals(""))
                        lsQuerySelect = lsQuerySelect + " AND VHCreateDate BETWEEN " + mFunc.SqlQuotes(msDateF + " 00:00:00") + " AND " + mFunc.SqlQuotes(msDateT + " 23:59:59");
                    else if (!msDateF.equals(""))
                        lsQuerySelect = lsQuerySelect + " AND VHCreateDate BETWEEN " + mFunc.SqlQuotes(msDateF + " 00:00:00") + " AND " + mFunc.SqlQuotes(msDateF + " 23:59:59");

                    // Load-more pages keep only rows whose VHID is below the stored bound, and
                    // only when that bound is above 0.
                    if (mbIsLoadMore && mnLastVHID > 0)
                        lsQuerySelect = lsQuerySelect + " AND VHID < " + mnLastVHID;

                    if (!msSearch.equals("")) {
                        lsQuerySelect = lsQuerySelect + " AND (" +
                                "VHNoDaftar LIKE " + mFunc.SqlQuotes("%" + msSearch + "%") +
                                " OR VHNoRumah LIKE " + mFunc.SqlQuotes("%" + msSearch + "%") +
                                " OR VHAlamat1 LIKE " + mFunc.SqlQuotes("%" + msSearch + "%") +
                                " OR VHAlamat2 LIKE " + mFunc.SqlQuotes("%" + msSearch + "%") +
                                " OR VHAlamat3 LIKE " + mFunc.SqlQuotes("%" + msSearch + "%") + ")";
                    }

                    // Newest first, capped at mnCount rows per page.
                    lsQuerySelect = lsQuerySelect + " ORDER BY VHCreateDate DESC";
                    lsQuerySelect = lsQuerySelect + " LIMIT " + String.valueOf(mnCount);

                    try {
                        mDBHelper.openDB();
                        Log.d(TAG, "lsQuerySelect = " + lsQuerySelect);
                        cursor = mDBHelper.select(lsQuerySelect);
                        // An empty result makes moveToFirst false and leaves mapList empty, which
                        // a fresh load shows as the no-data text.
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                map = new HashMap<String, String>();
                                map.put("VHID", cursor.getString(cursor.getColumnIndexOrThrow("VHID")));
                                map.put("VHNoDaftar", cursor.getString(cursor.getColumnIndexOrThrow("VHNoDaftar")));
                                map.put("VHKesNilaiSemula", cursor.getString(cursor.getColumnIndexOrThrow("VHKesNilaiSemula")));
                                map.put("VHStatus", cursor.getString(cursor.getColumnIndexOrThrow("VHStatus")));
                                map.put("VHNoRumah", cursor.getString(cursor.getColumnIndexOrThrow("VHNoRumah")));
                                lsTemp = "";
                                lsTemp = cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat1")) +
                                        " " + cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat2")).trim() +
                                        " " + cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat3")).trim();
                                map.put("VHAlamat", lsTemp);
                                map.put("New", cursor.getString(cursor.getColumnIndexOrThrow("New")));

                                mapList.add(map);
                            } while (cursor.moveToNext());
                            cursor.close();
                        }
                    } catch (Exception e) {
                        lbFailure = true;
                        Log.d(TAG, "Local fetch data Error :" + e.toString());
                    } finally {
                        // The cursor and database are closed on every path, including after an
                        // exception.
                        if (cursor != null) cursor.close();
                        mDBHelper.closeDB();
                    }


            } else {
                try {

                    if (mFunc.isNetworkAvailable()) {
                        // Time suffixes are added only when a to date is set; a lone from date is
                        // sent as the bare date.
                        String lsDateF = msDateF, lsDateT = msDateT;
                        if (!msDateT.equals("")) {
                            lsDateF = msDateF + " 00:00:00";
                            lsDateT = msDateT + " 23:59:59";
                        }

                        // The server call gets the person, dates, status, page size and paging
                        // bound; the search text and case type are not passed.
                        jObject = mWebServiceCall.VHList(msPIC, lsDateF, lsDateT, "", msStatus, mnCount, mnLastVHID);
                        // No response object counts as a failure without a code, so the generic
                        // error text is shown.
                        if (jObject == null) {
                            lbFailure = true;
                            return null;
                        }

                        jArray = jObject.getJSONArray("d");
                        if (jArray.length() > 0) {
                            // A first element with an "R" key is an error reply; its value becomes
                            // the failure code, for example E3, which logs the user out in
                            // onPostExecute.
                            if (jArray.getJSONObject(0).has("R")) {
                                map.put("Failure", jArray.getJSONObject(0).getString("R"));
                                lbFailure = true;
                            } else {
                                for (int i = 0; i < jArray.length(); i++) {
                                    map = new HashMap<String, String>();
                                    JSONObject oneObject = jArray.getJSONObject(i);
                                    map.put("VHID", oneObject.getString("VHID"));
                                    map.put("VHNoDaftar", oneObject.getString("VHNoDaftar"));
                                    map.put("VHKesNilaiSemula", oneObject.getString("VHKesNilaiSemula"));
                                    map.put("VHStatus", oneObject.getString("VHStatus"));
                                    map.put("VHNoRumah", oneObject.getString("VHNoRumah"));
                                    lsTemp = "";
                                    lsTemp = oneObject.getString("VHAlamat1") +
                                            " " + oneObject.getString("VHAlamat2").trim() +
                                            " " + oneObject.getString("VHAlamat3").trim();
                                    map.put("VHAlamat", lsTemp);
                                    // Server rows are always marked not new, so the read-marking
                                    // in the click handler never applies to them.
                                    map.put("New", "0");
                                    mapList.add(map);
                                }
                            }
                        }
                    } else {
                        // E10 is the no-network code, shown as its own message in onPostExecute.
                        map.put("Failure", "E10");
                        lbFailure = true;
                    }
                } catch (Exception e) {
                    lbFailure = true;
                    Log.d(TAG, "Server fetch data Error :" + e.toString());
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread before the fetch: it hides the no-data text and load-more button,
         * shows the footer progress, and empties the list only for a fresh load so earlier pages
         * stay during load-more.
         */
        @Override
        protected void onPreExecute() {
            mtxtNoData .setVisibility(View.GONE);
            mPbLoading.setVisibility(View.VISIBLE);
            mbtnLoadMore.setVisibility(View.GONE);

            if(!mbIsLoadMore) {
                mListView.setAdapter(null);
            }
        }

        /**
         * onPostExecute does not run for a cancelled task, so the footer progress bar stays
         * visible and the list unchanged until a later task completes.
         */
        @Override
        protected void onCancelled() {
            Log.d(TAG, "AsyncLoadKes onCancelled.");
        }

        /**
         * Any exception in rendering is only logged, leaving the list as it was.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("11", "111");
            mPbLoading.setVisibility(View.GONE);

            try {
                if (lbFailure) {
                    Log.d("222", "111");
                    // E3 logs the user out and shows a toast, E10 shows the no-internet text, and
                    // any other code or a missing code shows the generic retry text.
                    if(map.get("Failure") != null) {
                        switch (map.get("Failure")) {
                            case "E3":
                                mSession.logoutUser();
                                Toast.makeText(getActivity().getApplicationContext(), "User session timeout.", Toast.LENGTH_LONG).show();
                                break;
                            case "E10":
                                mtxtNoData.setText("Tiada Internet.");
                                mtxtNoData.setVisibility(View.VISIBLE);
                                break;
                            default:
                                mtxtNoData.setText("Kesalahan. Sila cuba sekali lagi.");
                                mtxtNoData.setVisibility(View.VISIBLE);
                                break;
                        }
                    } else {
                        mtxtNoData.setText("Kesalahan. Sila cuba sekali lagi.");
                        mtxtNoData.setVisibility(View.VISIBLE);
                    }
                } else {

                    Log.d("mapList", mapList.toString());
                    // A fresh load installs a new KesQList and its click listener; load-more keeps
                    // both.
                    if (!mbIsLoadMore) {

                        mAdapter = new KesQList(getActivity().getBaseContext(), mapList);
                        mListView.setAdapter(mAdapter);

                        mKesPressed = new ArrayList();
                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {

                                // The ID and type are read from the clicked row's own views, so
                                // rows appended by load-more work the same way.
                                String lsVHID = ((TextView) view.findViewById(R.id.txtID)).getText().toString();
                                String lsType =  ((TextView) view.findViewById(R.id.txtType)).getText().toString();
                                String lsDataType = mSession.getFDataType();
                                // The detail screen receives the case ID and the current data
                                // source flag.
                                Intent in = new Intent(getActivity().getBaseContext(), KesDActivity.class);
                                in.putExtra("VHID", lsVHID);
                                in.putExtra("DataType", lsDataType);
                                startActivity(in);

                                // Mark a new local case as read once opened
                                if (lsType.equals("1") && lsDataType.equals("1")) {
                                    // The background change updates the visible row at once, and
                                    // the database update sets New to "0" so later loads show the
                                    // case as read. The position goes into mKesPressed for
                                    // addItems.
                                    view.setBackground(view.getResources().getDrawable(R.drawable.bg_list_selector));
                                    mDBHelper.openDB();

                                    values = new ContentValues();
                                    values.put("New", "0");
                                    mDBHelper.update(DBHelper.TABLE_VHKES, values, DBHelper.COLUMN_VHKES_VHID + " =?", new String[]{lsVHID.toString()});
                                    mDBHelper.closeDB();

                                    mKesPressed.add(i);
                                }

                            }
                        });
                    } else {

                        // ListView wraps its adapter in a WrapperListAdapter once footer views
                        // exist, so the first branch unwraps to reach the KesQList set on the
                        // fresh load.
                        ListAdapter myExistingAdapter = null;
                        int currentPosition = mListView.getFirstVisiblePosition();

                        if (mListView.getAdapter() instanceof WrapperListAdapter) {
                            myExistingAdapter = (KesQList) ((WrapperListAdapter) mListView.getAdapter()).getWrappedAdapter();
                        } else if (mListView.getAdapter() instanceof ListAdapter) {
                            myExistingAdapter = (KesQList) mListView.getAdapter();
                        }

                        ((KesQList) myExistingAdapter).addItems(mapList, mKesPressed);
                        ((KesQList) myExistingAdapter).notifyDataSetChanged();
                        // Keeps the view near where the user was, one row below the first visible
                        // position, instead of jumping to the top.
                        mListView.setSelectionFromTop(currentPosition + 1, 0);
                    }

                    // An empty load-more page leaves the button hidden from onPreExecute, which
                    // ends paging. Any non-empty page shows it again, even one with fewer than
                    // mnCount rows.
                    if (mapList.isEmpty()) {
                        if (!mbIsLoadMore) {
                            mtxtNoData.setText("Tiada data.");
                            mtxtNoData.setVisibility(View.VISIBLE);
                            mbtnLoadMore.setVisibility(View.GONE);
                        }
                    } else {
                        mbtnLoadMore.setVisibility(View.VISIBLE);
                    }

                }
            } catch (Exception e) {
                Log.d(TAG, "AsyncLoadKes onPostExecute :" + e.toString());
            }
        }
    }

    /**
     * Fills the person spinner from the PIC table ordered by name; when built with true, it first
     * replaces the table's rows with the server's list.
     */
    private class AsyncLoadPIC extends AsyncTask<Void, Void, Void>{

        ContentValues values;
        SpinnerObject[] mSpinnerObject = null;
        Cursor cursor;
        JSONObject jObject;
        JSONArray jArray;
        JSONObject oneObject;
        Boolean bRefreshSpinner;
        Boolean bRefreshPIC;
        Boolean bFailure;

        /**
         * The flag decides whether the server refresh runs and whether a failure toast is shown.
         */
        public AsyncLoadPIC(boolean lbRefresh)
        {
            this.bRefreshSpinner = lbRefresh;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mDBHelper.openDB();

                bFailure = false;

                bRefreshPIC = true;
                if (bRefreshSpinner) {
                    if (mFunc.isNetworkAvailable()) {

                        try {
                            // Delete and inserts share one transaction. Every early return comes
                            // before setTransactionSuccessful, so endTransaction in the finally
                            // block rolls back and the old rows stay.
                            mDBHelper.beginTransaction();

                            mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_PIC);

                            jObject = mWebServiceCall.PIC();
                            if (jObject == null) {
                                bFailure = true;
                                return null;
                            }

                            jArray = jObject.getJSONArray("d");
                            if (jArray.length() > 0) {
                                if(jArray.getJSONObject(0).has("R")) {
                                    bFailure = true;
                                    return null;
                                }
                                // Each server entry becomes one PIC row with its UserID and Nama.
                                for (int i = 0; i < jArray.length(); i++) {
                                    oneObject = jArray.getJSONObject(i);
                                    values = new ContentValues();
                                        values.put("UserID", oneObject.getString("UserID"));
                                        values.put("Nama", oneObject.getString("Nama"));
                                    mDBHelper.insert("PIC", values);
                                    Log.d(TAG, "insert PIC "+ values.toString());
                                }
                            }

                            // Marks the transaction for commit only after every insert has
                            // succeeded.
                            mDBHelper.setTransactionSuccessful();

                        } catch (Exception e) {
                            Log.d(TAG, "Error :" + e.toString());
                            bFailure = true;
                            return null;
                        } finally {
                            mDBHelper.endTransaction();
                        }
                    } else {
                        bFailure = true;
                        return null;
                    }
                }

                // The array is indexed by cursor position, so the spinner keeps the name order. An
                // empty table leaves mSpinnerObject null.
                cursor = mDBHelper.select("SELECT * FROM " + DBHelper.TABLE_PIC + " ORDER BY " + DBHelper.COLUMN_PIC_NAME);
                if (cursor != null && cursor.moveToFirst())
                {
                    mSpinnerObject = new SpinnerObject[cursor.getCount()];
                    do {
                        mSpinnerObject[cursor.getPosition()] = new SpinnerObject(
                                cursor.getString(cursor.getColumnIndexOrThrow("Nama")),
                                cursor.getString(cursor.getColumnIndexOrThrow("UserID")),
                                0);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                Log.d(TAG, "Error :" + e.toString());
                bFailure=false;
            } finally {
                mDBHelper.closeDB();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            // The toast appears only when a requested server refresh failed.
            if(bRefreshSpinner && bFailure)
            {
                Toast.makeText(getActivity().getApplicationContext(), "Gagal refresh pegawai, Sila cuba sekali lagi.", Toast.LENGTH_SHORT).show();
            }


            // With no rows, the spinner keeps its previous adapter or stays empty.
            if(mSpinnerObject != null) {
                ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, mSpinnerObject);
                mspPIC.setAdapter(spinnerArrayAdapter);

                // A disabled spinner (local mode) selects the logged-in user; an enabled one
                // (server mode) selects the saved PIC.
                if(!mspPIC.isEnabled()) {
                    mspPIC.setSelection(mFunc.getIndex(mspPIC, mSession.getUserID(), 0));
                }
                else
                {
                    mspPIC.setSelection(mFunc.getIndex(mspPIC, mSession.getFPICID(), 0));
                }
            }
        }
    }

    // Reloads the local case list when a sync broadcast arrives
    private BroadcastReceiver mSycnDataBroadcastReceiver = new BroadcastReceiver() {
        // Server-mode lists ignore the broadcast. In local mode a pending or running load is
        // cancelled and a fresh first page starts with paging reset.
        @Override
        public void onReceive(Context context, Intent intent) {

            if(mSession.getFDataType().equals("1")) {
                if (mAsyncLoadKes.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKes.getStatus() == AsyncTask.Status.RUNNING) {
                    mAsyncLoadKes.cancel(true);
                }

                mbIsLoadMore = false;
                mnLastVHID = 0;
                mAsyncLoadKes = new AsyncLoadKes();
                mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

}
