/*
 * Lists the current user's locally stored visits that are not yet synced (Sync = 0), lets the user
 * tick some or all of them, and passes the chosen IDs to SyncKesData for a manual upload. Rows are
 * loaded by AsyncLoadKes off the UI thread. A load starts on view creation, swipe refresh, search
 * submit, onStart and the "syncSQLiteToServerFinish" broadcast, and each of these checks different
 * conditions first. kesList is shared state: after a load it is the adapter's own list, row taps
 * and the select or unselect actions change it, and submit reads and then replaces it. The footer
 * spinner's visibility also serves as a flag that a load or sync is under way.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter.UploadDataQList;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SyncKesData;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

public class UploadDataFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener{
  /**
   * Search text that the next AsyncLoadKes appends as LIKE filters; empty means no filter.
   * Clearing it on collapse or close does not reload the list by itself.
   */
  private String msSearch = "";
  private static final String TAG = "UploadDataFragment";
  /**
   * IDs of ticked rows, read from each row's txtID view. After a load it is the same list object
   * the adapter holds, so taps and select/unselect act on one list.
   */
  private ArrayList<String> kesList = new ArrayList<>();
  private TextView mtxtNoData,mtxtupLoadDataMode;
  private ListView mListView;
  private ProgressBar mPbLoading;
  private SessionManager mSession;
  private WebServicesCall mWebServiceCall;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Current or most recent load task. Callers check its status before starting another; it stays
   * null if no load was started at creation.
   */
  private AsyncLoadKes mAsyncLoadKes;
  private ListAdapter mAdapter;
  private Func mFunc;
  private DBHelper mDBHelper;
  /**
   * Its isAsyncTaskAvailable result gates most loads, and syncDataManual performs the upload.
   */
  private SyncKesData mSyncKesData;

  /**
   * Builds the helpers and views, attaches the spinner footer and starts the first load unless a
   * sync is busy.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    View v = inflater.inflate(R.layout.fragment_upload_data, container, false);
    mSyncKesData = SyncKesData.getInstance(getActivity().getApplicationContext());
    mSession = new SessionManager(getActivity().getBaseContext());
    mDBHelper = DBHelper.getInstance(getActivity().getBaseContext());
    mFunc = new Func(getActivity().getBaseContext());
    mWebServiceCall = new WebServicesCall(getActivity().getBaseContext());
    mtxtNoData = (TextView) v.findViewById(R.id.txtNoData);
    mtxtupLoadDataMode = (TextView) v.findViewById(R.id.txtupLoadDataMode);
    // The auto-upload banner shows only when the setting is "1"; the same setting hides the manual
    // upload menu item.
    if(mSession.getIsAutoUpLoad().equals("1")){
      mtxtupLoadDataMode.setVisibility(View.VISIBLE);}
    else{
      mtxtupLoadDataMode.setVisibility(View.GONE);
    }
    mListView = (ListView) v.findViewById(android.R.id.list);
    // The spinner is a list footer, so it shows below the rows; onRefresh and onStart read its
    // visibility as a busy flag.
    View view = getActivity().getLayoutInflater().inflate(R.layout.progressbar_layout, null);
    mPbLoading = (ProgressBar)view.findViewById(R.id.loadingPane);
    mListView.addFooterView(view);

    mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.black);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // The swipe indicator is turned off at once because the footer spinner shows progress
        // instead.
        mSwipeRefreshLayout.setRefreshing(false);
        // A new load starts only when the spinner is hidden and the previous task has finished, so
        // a swipe never runs two loads at once.
        if (mPbLoading.getVisibility() != View.VISIBLE && mAsyncLoadKes.getStatus().equals(AsyncTask.Status.FINISHED)){
          mAsyncLoadKes = new AsyncLoadKes();
          mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    });

    mListView.setAdapter(null);

    // While a sync is busy no load starts; the spinner stays visible and onStart or the finish
    // broadcast loads the list later.
    if(mSyncKesData.isAsyncTaskAvailable()){
      mAsyncLoadKes = new AsyncLoadKes();
      mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }else{
      mPbLoading.setVisibility(View.VISIBLE);
    }
    return v;
  }
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_uploaddata, menu);
    SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
    // The hint names the fields the search matches: registration number and address.
    searchView.setQueryHint("No. Daftar / Alamat");
    searchView.setOnQueryTextListener(this);
    searchView.setOnCloseListener(this);

    MenuItem menuItem = menu.findItem(R.id.action_search);
    MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener(){
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing clears the search text; the filtered rows stay until the next load.
        msSearch = "";
        return true;
      }
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }
    });

    // The manual upload item is hidden in auto-upload mode, where syncing happens without it.
    MenuItem uploadData = menu.findItem(R.id.uploadData);
    if(mSession.getIsAutoUpLoad().equals("1")){
      uploadData.setVisible(false);
    }else {
      uploadData.setVisible(true);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    UploadDataQList lUploadDataQList = null;
    switch (item.getItemId()) {
      case R.id.selectAll:
        int currentPosition = mListView.getFirstVisiblePosition();
        // A ListView with a footer returns a wrapping adapter, so the UploadDataQList is taken
        // from inside it; the second branch handles an unwrapped adapter.
        if (mListView.getAdapter() instanceof WrapperListAdapter){
          lUploadDataQList  = (UploadDataQList)((WrapperListAdapter)mListView.getAdapter()).getWrappedAdapter();
        }else if(mListView.getAdapter() instanceof ListAdapter){
          lUploadDataQList = (UploadDataQList) mListView.getAdapter();
        }
        // no list loaded yet
        if (lUploadDataQList == null) {return true;}
        // Every row in the adapter is marked; kesList is then read back from the adapter so that
        // submit sends the IDs the adapter now holds.
        lUploadDataQList.setChecked(true);
        lUploadDataQList.notifyDataSetChanged();
        // Keeps the scroll place after the redraw: with row 4 first visible, row 5 is placed at
        // the top.
        mListView.setSelectionFromTop(currentPosition + 1, 0);
        kesList = lUploadDataQList.getKesList();
        return true;
      case R.id.submit:
        // With nothing ticked no dialog is shown.
        if (kesList.isEmpty()) {return true;}
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; "Batal" matches no case, so the dialog just closes.
            switch (which){
              case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                String lsLawatList = "";
                // IDs are joined with ", ", so ["12", "15", "20"] becomes "12, 15, 20".
                for(int i=0;i<kesList.size();i++) {
                  if (lsLawatList.equals("")) {
                    lsLawatList = kesList.get(i).toString();
                  }else{
                    lsLawatList = lsLawatList + ", " + kesList.get(i).toString();
                  }
                }
                Log.d(TAG,"lawatList = "+lsLawatList);
                mSyncKesData.syncDataManual(lsLawatList);
                // The sent IDs are not chosen for the next submit.
                kesList = new ArrayList<>();
                // The spinner is shown and the list emptied while the sync runs; the finish
                // broadcast reloads it.
                mPbLoading.setVisibility(View.VISIBLE);
                mListView.setAdapter(null);
                break;
            }
          }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the two buttons can close the dialog.
        builder.setCancelable(false);
        builder.setTitle("Hantar lawatan ke server?");
        builder.setMessage("Jumlah " + kesList.size() + " kes telah dipilih.").setPositiveButton("Hantar", dialogClickListener)
                .setNegativeButton("Batal", dialogClickListener).show();
        return true;
      case R.id.unSelect:
        currentPosition = mListView.getFirstVisiblePosition();

        // Same adapter lookup as select-all; here every row is cleared and kesList re-read.
        if (mListView.getAdapter() instanceof WrapperListAdapter){
          lUploadDataQList  = (UploadDataQList)((WrapperListAdapter)mListView.getAdapter()).getWrappedAdapter();
        }else if(mListView.getAdapter() instanceof ListAdapter){
          lUploadDataQList = (UploadDataQList) mListView.getAdapter();
        }
        // no list loaded yet
        if (lUploadDataQList == null) {return true;}
        lUploadDataQList.setChecked(false);
        lUploadDataQList.notifyDataSetChanged();
        mListView.setSelectionFromTop(currentPosition + 1, 0);
        kesList = lUploadDataQList.getKesList();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  /**
   * Stores the text, cancels any pending or running load and starts a filtered one. If a sync is
   * busy nothing loads, but the text is kept for the next load.
   */
  @Override
  public boolean onQueryTextSubmit(String s) {
    msSearch = s;
    if(mSyncKesData.isAsyncTaskAvailable()){
      if(mAsyncLoadKes.getStatus() == AsyncTask.Status.PENDING || mAsyncLoadKes.getStatus() == AsyncTask.Status.RUNNING){
        mAsyncLoadKes.cancel(true);
      }
      mAsyncLoadKes = new AsyncLoadKes();
      mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    return true;
  }

  /**
   * Returning false leaves typing to the default behaviour; filtering happens only on submit.
   */
  @Override public boolean onQueryTextChange(String s) {
    return false;
  }

  @Override public boolean onClose() {
    msSearch = "";
    return true;
  }
  @Override
  public void onStart(){
    super.onStart();
    // A visible spinner with no load pending or running means a sync was running. The load is
    // retried here if the sync task is free again.
    if(mPbLoading.getVisibility() == View.VISIBLE && (mAsyncLoadKes == null || mAsyncLoadKes.getStatus() == AsyncTask.Status.FINISHED)){
      if(mSyncKesData.isAsyncTaskAvailable()){
        mAsyncLoadKes = new AsyncLoadKes();
        mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }else {
        // The spinner stays visible, so this check runs again on the next start.
        mPbLoading.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The receiver is registered only while resumed and is unregistered in onPause, so each register
   * has a matching unregister.
   */
  @Override
  public void onResume() {
    super.onResume();
    IntentFilter lfilter = new IntentFilter();
    lfilter.addAction("syncSQLiteToServerFinish");
    getActivity().registerReceiver(mSycnDataBroadcastReceiver, lfilter);
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().unregisterReceiver(mSycnDataBroadcastReceiver);
  }
  /**
   * Reloads on every finish broadcast without checking the spinner or a running task.
   */
  private BroadcastReceiver mSycnDataBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent){
      // Reload the list once syncing to the server has finished
      mAsyncLoadKes = new AsyncLoadKes();
      mAsyncLoadKes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  };

  /**
   * Single-use task: the constructor builds the base query, doInBackground reads rows into maps
   * and onPostExecute binds them to the list. Each start makes a new instance.
   */
  private class AsyncLoadKes extends AsyncTask<Void, Void, Void> {

    /**
     * Set only when the query or the reading of rows throws.
     */
    Boolean lbFailure;
    Cursor cursor;
    /**
     * One map per row, keyed by column name, plus a joined address and a "Checked" flag.
     */
    ArrayList<HashMap<String, String>> lawatList;
    ContentValues values;
    HashMap<String, String> map ;
    String lsQuerySelectKesList, lsTemp;

    /**
     * Joins VHKes to VHKesDLawat on VHID = LVHID, limited to the session user and unsynced rows.
     * It is built per instance, so the search clause is appended only once.
     */
    private AsyncLoadKes() {
      lsQuerySelectKesList = "SELECT * FROM VHKes " +
          "INNER JOIN VHKesDLawat " +
          "ON VHID = LVHID " +
          "WHERE LUserID = "+mFunc.SqlQuotes(mSession.getUserID())+" " +
          "AND Sync = 0";
    }
    @Override
    protected Void doInBackground(Void... v) {
      lawatList = new ArrayList<HashMap<String, String>>();
      map = new HashMap<>();
      lbFailure = false;
      // Each term is matched as a substring of the registration number and of each of the three
      // address lines; for example "Jalan" becomes '%Jalan%'.
      if(!msSearch.equals("")){
        lsQuerySelectKesList = lsQuerySelectKesList + " AND ("+
            "VHNoDaftar LIKE "+mFunc.SqlQuotes("%"+msSearch+"%")+" " +
            "OR VHAlamat1 LIKE "+mFunc.SqlQuotes("%"+msSearch+"%")+" " +
            "OR VHAlamat2 LIKE "+mFunc.SqlQuotes("%"+msSearch+"%")+" " +
            "OR VHAlamat3 LIKE "+mFunc.SqlQuotes("%"+msSearch+"%")+")";
      }
      // Newest local visit first.
      lsQuerySelectKesList = lsQuerySelectKesList + " ORDER BY LLocalID DESC";
      try{
        mDBHelper.openDB();
        Log.d(TAG,"lsQuerySelectKesList = "+lsQuerySelectKesList);
        cursor = mDBHelper.select(lsQuerySelectKesList);
        if((cursor != null) && cursor.moveToFirst()){
          do {
            map = new HashMap<String, String>();

            map.put("VHID", cursor.getString(cursor.getColumnIndexOrThrow("VHID")));
            map.put("VHNoDaftar", cursor.getString(cursor.getColumnIndexOrThrow("VHNoDaftar")));
            lsTemp = "";
            lsTemp = cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat1")) + " " +
                cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat2")).trim() + " " +
                cursor.getString(cursor.getColumnIndexOrThrow("VHAlamat3")).trim();
            map.put("VHAlamat", lsTemp);

            map.put("LLocalID", cursor.getString(cursor.getColumnIndexOrThrow("LLocalID")));
            map.put("LPegawai", cursor.getString(cursor.getColumnIndexOrThrow("LPegawai")));
            map.put("LCatitan", cursor.getString(cursor.getColumnIndexOrThrow("LCatitan")));
            map.put("LLawatanBersama", cursor.getString(cursor.getColumnIndexOrThrow("LLawatanBersama")));
            map.put("LPegawaiLain1", cursor.getString(cursor.getColumnIndexOrThrow("LPegawaiLain1")));
            map.put("LPegawaiLain2", cursor.getString(cursor.getColumnIndexOrThrow("LPegawaiLain2")));
            // Every row starts unticked.
            map.put("Checked", "0");

            lawatList.add(map);
          }while (cursor.moveToNext());
          cursor.close();
        }
      }catch (Exception e) {
        // Any exception marks the run as failed; rows already read are not shown, because
        // onPostExecute then shows an error instead.
        lbFailure = true;
        Log.d(TAG,"Local fetch data Error :"+e.toString());
      } finally {
        // The cursor and the database are closed whether or not the query succeeded.
        if (cursor != null) cursor.close();
        mDBHelper.closeDB();
      }
      return null;
    }
    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before the query: hides the old message and shows the spinner.
      mtxtNoData.setVisibility(View.GONE);
      mPbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCancelled() {
      Log.d(TAG,"AsyncLoadKes onCancelled.");
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Hiding the spinner here lets swipe refresh and onStart start loads again.
      mPbLoading.setVisibility(View.GONE);
      try{
        if(!lbFailure){
          Log.d("lawatList",lawatList.toString());
          mAdapter = new UploadDataQList(getActivity().getBaseContext(), lawatList);
          // Taps change the adapter's list, so a redrawn row keeps its check.
          kesList = ((UploadDataQList) mAdapter).getKesList();
          mListView.setAdapter(mAdapter);
          // A tap toggles the row's checkbox and adds or removes the row's txtID text in kesList.
          mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                             @Override
                                             public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                                 CheckBox lchkKEs = (CheckBox) view.findViewById(R.id.chkKes);
                                                 TextView ltxtPICSID = (TextView) view.findViewById(R.id.txtID);
                                                 if (lchkKEs.isChecked()) {
                                                   lchkKEs.setChecked(false);
                                                   kesList.remove(ltxtPICSID.getText().toString());
                                                 } else {
                                                   lchkKEs.setChecked(true);
                                                   kesList.add(ltxtPICSID.getText().toString());
                                                 }
                                             }
                                           });
          // A long press opens KesDActivity for the row's VHID with DataType "1" instead of
          // toggling.
          mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                 @Override
                                                 public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                                                   String lsVHID = ((TextView) view.findViewById(R.id.txtID)).getText().toString();
                                                   Intent in = new Intent(getActivity().getBaseContext(), KesDActivity.class);
                                                   in.putExtra("VHID", lsVHID);
                                                   in.putExtra("DataType", "1");
                                                   startActivity(in);
                                                   return true;
                                                 }
                                               });
          // An empty result still sets the adapter, so the menu actions find it; "Tiada data." is
          // shown.
          if(lawatList.isEmpty()){
            mtxtNoData.setText("Tiada data.");
            mtxtNoData.setVisibility(View.VISIBLE);
          }
        }else{
          // Failure code by the "Failure" key: E3 logs out, E10 shows no internet, and any other
          // code or a missing key shows a retry message.
          if(map.get("Failure")!=null){
            String failure = map.get("Failure");
            switch(failure){
              case "E3":
                mSession.logoutUser();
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
          }else{
            mtxtNoData.setText("Kesalahan. Sila cuba sekali lagi.");
            mtxtNoData.setVisibility(View.VISIBLE);
          }
        }
      }catch (Exception e){
        Log.d(TAG,"AsyncLoadKes onPostExecute :"+e.toString());
      }
    }
  }
}
