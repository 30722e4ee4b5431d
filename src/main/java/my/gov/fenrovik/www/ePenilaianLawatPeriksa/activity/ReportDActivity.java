/*
 * Shows one of two table reports, picked by the "Type" intent extra. The data comes from a web
 * service, and the TableLayout is built in code. onCreate reads the type, month and year extras
 * and starts the matching AsyncTask. Its doInBackground calls the service off the UI thread, turns
 * the JSON "d" array into a list of string maps and appends a totals entry. Its onPostExecute then
 * sets the title and passes the list to showReport on the UI thread, which switches on the same
 * type to pick a layout. An "R" field in the first array element carries a server error code: "E3"
 * logs the user out, and any other outcome that fails closes the screen.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the request parameters and the views that both loader tasks and showReport write into; no
 * report rows are drawn until a task finishes.
 */
public class ReportDActivity extends ActionBarActivity {

    /**
     * Log tag for the error lines and data dumps written by both tasks.
     */
    private static final String TAG = "ReportActivity";
    private WebServicesCall mWebServicesCall;
    private SessionManager mSession;
    /**
     * Raw string extras from the launching intent. msType picks both the task and the layout
     * branch in showReport, msMonth is sent only for report 1 and used in its title, and msYear is
     * sent by both.
     */
    private String msType, msMonth, msYear;
    private TextView mtxtTitle;
    /**
     * Receives every row that showReport creates; rows are only added here, never removed.
     */
    private TableLayout mtableLayout;
    /**
     * Made visible in each task's onPreExecute and hidden again at the end of onPostExecute,
     * whatever the outcome.
     */
    private ProgressBar mPbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportd);

        // The extras are read into fields before any task starts because the tasks read these
        // fields from their worker thread.
        Intent lIntent = getIntent();
        msType = lIntent.getStringExtra("Type");
        msMonth = lIntent.getStringExtra("Month");
        msYear = lIntent.getStringExtra("Year");

        // Session manager
        mSession = new SessionManager(ReportDActivity.this);
        // Both tasks call this helper from doInBackground, so it has to exist before the switch
        // below starts them.
        mWebServicesCall = new WebServicesCall(ReportDActivity.this);

        mPbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        mtxtTitle = (TextView) findViewById(R.id.txtTitle);
        mtableLayout = (TableLayout) findViewById(R.id.tableLayout);

        // Only "1" and "2" start a load; any other type leaves the progress bar and table as the
        // layout defines them.
        switch (msType){
            case "1":
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of queueing on the default serial executor.
                new AsyncLoadReport1().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "2":
                new AsyncLoadReport2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

        }

    }

    /**
     * Loads one month's case counts per PIC. doInBackground fills mapList and the running totals
     * on a worker thread, and onPostExecute reads them on the UI thread after it returns, so these
     * fields carry the result between the two.
     */
    private class AsyncLoadReport1 extends AsyncTask<Void, Void, Void> {

        /**
         * Set to false at the start of doInBackground and to true on a null response, an "R" error
         * element or any exception; onPostExecute branches on it first.
         */
        Boolean lbFailure;
        ArrayList<HashMap<String, String>> mapList;
        /**
         * Reused for each row. After doInBackground it holds one of three things: the error code
         * under "Failure", the totals entry, or a partly filled row if parsing threw.
         */
        HashMap<String, String> map;
        JSONObject jObject, oneObject;
        JSONArray jArray;
        /**
         * Running sums of the four count columns over every data row, used only to build the final
         * totals entry.
         */
        Integer lnBil = 0, lnBilBelumTindakan = 0, lnBilDalamTindakan = 0, lnBilSiap = 0;

        @Override
        protected Void doInBackground(Void... Params) {
            mapList = new ArrayList<>();
            map = new HashMap<>();
            try {
                //getting JSON from web service
                lbFailure = false;
                // A null result from the service call is treated as a failure below.
                jObject = mWebServicesCall.Report1(msMonth, msYear);
                if (jObject != null) {
                    // A response without a "d" array throws here and is caught as a failure.
                    jArray = jObject.getJSONArray("d");
                    // An empty "d" array is not a failure: mapList stays empty and onPostExecute
                    // reports that there is no data.
                    if (jArray.length() > 0) {
                        // The server marks an error by putting an "R" code in the first element
                        // instead of data; only that code is kept, and no rows are parsed.
                        if (jArray.getJSONObject(0).has("R")) {
                            lbFailure = true;
                            map.put("Failure", jArray.getJSONObject(0).getString("R"));
                        } else {
                            for (int i = 0; i < jArray.length(); i++) {
                                oneObject = jArray.getJSONObject(i);
                                map = new HashMap<>();
                                // Each field is stored as a string for display, while the four
                                // counts are also read as ints for the totals; a missing key or a
                                // count that isn't numeric throws and fails the whole load.
                                map.put("PICSPICID", oneObject.getString("PICSPICID"));
                                map.put("Bil", oneObject.getString("Bil"));
                                lnBil += oneObject.getInt("Bil");
                                map.put("BilBelumTindakan", oneObject.getString("BilBelumTindakan"));
                                lnBilBelumTindakan += oneObject.getInt("BilBelumTindakan");
                                map.put("BilDalamTindakan", oneObject.getString("BilDalamTindakan"));
                                lnBilDalamTindakan += oneObject.getInt("BilDalamTindakan");
                                map.put("BilSiap", oneObject.getString("BilSiap"));
                                lnBilSiap += oneObject.getInt("BilSiap");
                                map.put("PICName", oneObject.getString("PICName"));
                                map.put("PICStaffNo", oneObject.getString("PICStaffNo"));
                                map.put("JabatanID", oneObject.getString("JabatanID"));
                                map.put("JabatanNama", oneObject.getString("JabatanNama"));
                                mapList.add(map);
                            }
                            // Appends the totals entry last. Its JabatanID "Jumlah" is the marker
                            // showReport uses to draw it green, in its own group with no
                            // department heading. For two rows with Bil 3 and 5, this entry
                            // carries Bil "8".
                            map = new HashMap<>();
                            map.put("PICSPICID", "Jumlah");
                            map.put("Bil", lnBil.toString());
                            map.put("BilBelumTindakan", lnBilBelumTindakan.toString());
                            map.put("BilDalamTindakan", lnBilDalamTindakan.toString());
                            map.put("BilSiap", lnBilSiap.toString());
                            map.put("PICName", "JUMLAH");
                            map.put("PICStaffNo", "");
                            map.put("JabatanID", "Jumlah");
                            map.put("JabatanNama", "Jumlah");
                            mapList.add(map);
                        }
                    }
                } else {
                    lbFailure = true;
                }
            } catch (Exception e) {
                // Any exception, including one key missing from a single row, marks the whole
                // result as failed, so rows already added to mapList are never drawn.
                lbFailure = true;
                Log.d(TAG, "Report1 Error : " + e.toString());
            }
            return null;
        }

        //Init AsyncTask
        @Override
        protected void onPreExecute() {
            //update UI
            mtxtTitle.setVisibility(View.GONE);
            // Runs on the UI thread before doInBackground; the title stays hidden until data has
            // arrived.
            mPbLoading.setVisibility(View.VISIBLE);
			
        }

        //Runs after doInBackground
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Three outcomes: data is drawn; an empty list finishes with a "no data" toast; a
            // failure either logs out on "E3" or finishes with an error toast.
            if (!lbFailure) {
                if (!mapList.isEmpty()) {
                    Log.d(TAG, "mapList = " + mapList.toString());
                    String lsTemp = "";
                    // Turns the month number extra into its name for the title; a value outside
                    // "1" to "12" leaves the name empty.
                    switch (msMonth){
                        case "1":
                            lsTemp = "Januari";
                            break;
                        case "2":
                            lsTemp = "Februari";
                            break;
                        case "3":
                            lsTemp = "Mac";
                            break;
                        case "4":
                            lsTemp = "April";
                            break;
                        case "5":
                            lsTemp = "Mei";
                            break;
                        case "6":
                            lsTemp = "Jun";
                            break;
                        case "7":
                            lsTemp = "Julai";
                            break;
                        case "8":
                            lsTemp = "Ogos";
                            break;
                        case "9":
                            lsTemp = "September";
                            break;
                        case "10":
                            lsTemp = "Oktober";
                            break;
                        case "11":
                            lsTemp = "November";
                            break;
                        case "12":
                            lsTemp = "Disember";
                            break;
                    }
                    mtxtTitle.setText("Laporan Bilangan Kes PIC " + lsTemp + " " + msYear);
                    mtxtTitle.setVisibility(View.VISIBLE);
                    showReport(mapList);
                } else {
                    // The toast uses the application context, so it can still be shown after
                    // finish() ends this activity.
                    finish();
                    Toast.makeText(getApplicationContext(), "Tiada data.", Toast.LENGTH_SHORT).show();
                }

            } else {
                // map holds a "Failure" code only when the server sent an "R" element. After a
                // null response or an exception it lacks that key, so those cases take the generic
                // error path.
                if (!map.isEmpty() && "E3".equals(map.get("Failure"))) {
                    mSession.logoutUser();
                    Toast.makeText(getApplicationContext(), "User session timeout.", Toast.LENGTH_LONG).show();
                } else {
                    finish();
                    Toast.makeText(getApplicationContext(), "Kesalahan buka report.", Toast.LENGTH_SHORT).show();
                }
            }
			//update UI
            mPbLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the table for the current msType from the list a task produced, and expects the last
     * entry to be that task's totals entry. Type "1" draws one row per PIC grouped under
     * department headings. Type "2" draws a transposed grid with one row per category and one
     * column per month.
     */
    private void showReport(ArrayList<HashMap<String, String>> mapList) {
        switch (msType){
            case "1":
                //specify area to stretch
                mtableLayout.setStretchAllColumns(true);

                // The same LayoutParams instance is given to every cell that needs side margins.
                TableRow.LayoutParams paddingParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                paddingParams.setMargins(20, 0, 20, 0);

                // Header row. Its first cell is left blank so that the four count headings sit
                // over the count columns, with the name column under the blank.
                TableRow TitleRow = new TableRow(this);
                TextView tv = new TextView(this);
                TitleRow.addView(tv);

                tv = new TextView(this);
                tv.setLayoutParams(paddingParams);
                tv.setGravity(Gravity.RIGHT);
                tv.setText("Bil");
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                TitleRow.addView(tv);

                tv = new TextView(this);
                tv.setLayoutParams(paddingParams);
                tv.setGravity(Gravity.RIGHT);
                tv.setText("Belum\nTdk");
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                TitleRow.addView(tv);

                tv = new TextView(this);
                tv.setLayoutParams(paddingParams);
                tv.setGravity(Gravity.RIGHT);
                tv.setText("Dalam\nTdk");
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                TitleRow.addView(tv);

                tv = new TextView(this);
                tv.setLayoutParams(paddingParams);
                tv.setGravity(Gravity.RIGHT);
                tv.setText("Selesai");
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                TitleRow.addView(tv);

                mtableLayout.addView(TitleRow);

                // The first pass builds every data row without adding it, and records each
                // distinct JabatanID in first-seen order. The second pass adds the rows to the
                // table grouped by department.
                TableRow InfoRow;
                Integer lnColorCount;
                List<TableRow> InfoRowList = new ArrayList<>();
                ArrayList<HashMap<String, String>> jabatanMapList = new ArrayList<>();
                Boolean lbExist;
                HashMap<String, String> jabatanMap;

                for (int i = 0; i < mapList.size(); i++) {
                    lbExist = false;
                    // This linear search keeps jabatanMapList free of duplicates. For JabatanIDs
                    // A, B, A, Jumlah the list becomes A, B, Jumlah, so the table shows group A,
                    // then group B, then the totals.
                    for (int j = 0; j < jabatanMapList.size(); j++) {
                        if (jabatanMapList.get(j).get("JabatanID").equals(mapList.get(i).get("JabatanID"))) {
                            lbExist = true;
                            break;
                        }
                    }

                    if (!lbExist) {
                        jabatanMap = new HashMap<>();
                        jabatanMap.put("JabatanID", mapList.get(i).get("JabatanID"));
                        jabatanMap.put("JabatanNama", mapList.get(i).get("JabatanNama"));
                        jabatanMapList.add(jabatanMap);
                    }

                    InfoRow = new TableRow(this);
                    // The tag ties the row to its department so the second pass can find it by
                    // JabatanID.
                    InfoRow.setTag(mapList.get(i).get("JabatanID"));
                    tv = new TextView(this);
                    tv.setLayoutParams(paddingParams);
                    tv.setText(mapList.get(i).get("PICName"));
                    // The totals row is recognised by its "Jumlah" JabatanID and drawn bold white
                    // on green; ordinary rows keep default colours here and are striped later.
                    if (mapList.get(i).get("JabatanID").equals("Jumlah")) {
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        tv.setTextColor(getResources().getColor(R.color.white));
                        InfoRow.setBackgroundColor(getResources().getColor(R.color.green));
                    }
                    InfoRow.addView(tv);
                    tv = new TextView(this);
                    tv.setLayoutParams(paddingParams);
                    tv.setGravity(Gravity.RIGHT);
                    tv.setText(mapList.get(i).get("Bil"));
                    if (mapList.get(i).get("JabatanID").equals("Jumlah")) {
                        tv.setTextColor(getResources().getColor(R.color.white));
                    }
                    InfoRow.addView(tv);
                    tv = new TextView(this);
                    tv.setLayoutParams(paddingParams);
                    tv.setGravity(Gravity.RIGHT);
                    tv.setText(mapList.get(i).get("BilBelumTindakan"));
                    if (mapList.get(i).get("JabatanID").equals("Jumlah")) {
                        tv.setTextColor(getResources().getColor(R.color.white));
                    }
                    InfoRow.addView(tv);
                    tv = new TextView(this);
                    tv.setLayoutParams(paddingParams);
                    tv.setGravity(Gravity.RIGHT);
                    tv.setText(mapList.get(i).get("BilDalamTindakan"));
                    if (mapList.get(i).get("JabatanID").equals("Jumlah")) {
                        tv.setTextColor(getResources().getColor(R.color.white));
                    }
                    InfoRow.addView(tv);
                    tv = new TextView(this);
                    tv.setLayoutParams(paddingParams);
                    tv.setGravity(Gravity.RIGHT);
                    tv.setText(mapList.get(i).get("BilSiap"));
                    if (mapList.get(i).get("JabatanID").equals("Jumlah")) {
                        tv.setTextColor(getResources().getColor(R.color.white));
                    }
                    InfoRow.addView(tv);

                    InfoRowList.add(InfoRow);
                }

                // Walks the departments in first-seen order; the totals entry is last in mapList,
                // so its group follows the departments that appear before it.
                for (int i = 0; i < jabatanMapList.size(); i++) {
                    if (!jabatanMapList.get(i).get("JabatanID").equals("Jumlah")) {
                        // A blank spacer row separates each heading after the first from the group
                        // above it; the "Jumlah" group gets neither spacer nor heading.
                        if(i>0) {
                            InfoRow = new TableRow(this);
                            tv = new TextView(this);
                            InfoRow.addView(tv);
                            mtableLayout.addView(InfoRow);
                        }

                        InfoRow = new TableRow(this);
                        tv = new TextView(this);
                        tv.setLayoutParams(paddingParams);
                        tv.setText(jabatanMapList.get(i).get("JabatanNama"));
                        tv.setTypeface(Typeface.DEFAULT_BOLD);
                        InfoRow.addView(tv);
                        mtableLayout.addView(InfoRow);
                    }

                    // The counter restarts for each department, so striping starts on each group's
                    // first row: rows 0, 2 and 4 of a group get the light green background, while
                    // rows 1 and 3 stay plain. The totals row is skipped because it already has
                    // its own green.
                    lnColorCount = 0;
                    for (int j = 0; j < InfoRowList.size(); j++) {
                        // Every built row is scanned for each department, so rows within a group
                        // keep the order the server sent them in.
                        if (InfoRowList.get(j).getTag().equals(jabatanMapList.get(i).get("JabatanID"))) {
                            if (lnColorCount % 2 == 0 && !jabatanMapList.get(i).get("JabatanID").equals("Jumlah")) {
                                InfoRowList.get(j).setBackgroundColor(getResources().getColor(R.color.sSlightgreen));
                            }
                            lnColorCount += 1;
                            mtableLayout.addView(InfoRowList.get(j));
                        }
                    }
                }
                break;
            case "2":
                //specify area to stretch
                mtableLayout.setStretchAllColumns(true);

                // Report 2 is transposed: each TableRow is one category or status. Each mapList
                // entry adds one cell to every data row, which gives one column per month plus a
                // final totals column.
                TableRow.LayoutParams layoutParams_2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams_2.setMargins(20, 0, 20, 0);

                // All label rows are created first with only their heading cell; the loop below
                // appends the data cells to them.
                TableRow BulanRow = new TableRow(this);
                TextView tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Bulan");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                BulanRow.addView(tv2);

                // KategoriRow, like StatusRow and EmptyRow below, gets no data cells; these act as
                // section headings and a spacer.
                TableRow KategoriRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Kategori");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                KategoriRow.addView(tv2);

                TableRow PembersihanRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Pembersihan");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                PembersihanRow.addView(tv2);

                TableRow PenyelenggaraanRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Penyelenggaraan");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                PenyelenggaraanRow.addView(tv2);

                TableRow PenguatkuasaanRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Penguatkuasaan");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                PenguatkuasaanRow.addView(tv2);

                TableRow LainRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Lain-lain");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                LainRow.addView(tv2);

                TableRow EmptyRow = new TableRow(this);
                tv2 = new TextView(this);
                EmptyRow.addView(tv2);

                TableRow StatusRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Status");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                StatusRow.addView(tv2);

                TableRow SelesaiRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Selesai");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                SelesaiRow.addView(tv2);

                TableRow BelumSelesaiRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("Belum Selesai");
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                BelumSelesaiRow.addView(tv2);

                // The totals label is white so it shows on the green background set on this row
                // before it is added.
                TableRow JumlahRow = new TableRow(this);
                tv2 = new TextView(this);
                tv2.setLayoutParams(layoutParams_2);
                tv2.setSingleLine(true);
                tv2.setText("JUMLAH");
                tv2.setTextColor(getResources().getColor(R.color.white));
                tv2.setTypeface(Typeface.DEFAULT_BOLD);
                JumlahRow.addView(tv2);

                // From the report 2 task, mapList holds twelve month entries and then the totals
                // entry, so each data row ends with thirteen value cells after its label.
                for (int i = 0; i < mapList.size(); i++) {
                    String lsTemp = "";
                    // The totals entry has KesMonth "Jumlah", which falls to the default branch
                    // and heads its column "Jumlah".
                    switch (mapList.get(i).get("KesMonth")){
                        case "1":
                            lsTemp = "Jan";
                            break;
                        case "2":
                            lsTemp = "Feb";
                            break;
                        case "3":
                            lsTemp = "Mac";
                            break;
                        case "4":
                            lsTemp = "Apr";
                            break;
                        case "5":
                            lsTemp = "Mei";
                            break;
                        case "6":
                            lsTemp = "Jun";
                            break;
                        case "7":
                            lsTemp = "Jul";
                            break;
                        case "8":
                            lsTemp = "Ogos";
                            break;
                        case "9":
                            lsTemp = "Sept";
                            break;
                        case "10":
                            lsTemp = "Okt";
                            break;
                        case "11":
                            lsTemp = "Nov";
                            break;
                        case "12":
                            lsTemp = "Dis";
                            break;
                        default:
                            lsTemp = "Jumlah";
                            break;
                    }

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setTypeface(Typeface.DEFAULT_BOLD);
                    tv2.setText(lsTemp);
                    BulanRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    // Bil itself is not shown. The JumlahRow cells show the "Jumlah" value
                    // instead, which the loader fills with the same number.
                    tv2.setText(mapList.get(i).get("BilPembersihan"));
                    PembersihanRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setText(mapList.get(i).get("BilPenyelenggaraan"));
                    PenyelenggaraanRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setText(mapList.get(i).get("BilPenguatkuasaan"));
                    PenguatkuasaanRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setText(mapList.get(i).get("BilLain"));
                    LainRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setText(mapList.get(i).get("BilSelesai"));
                    SelesaiRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setText(mapList.get(i).get("BilBelumSelesai"));
                    BelumSelesaiRow.addView(tv2);

                    tv2 = new TextView(this);
                    tv2.setLayoutParams(layoutParams_2);
                    tv2.setSingleLine(true);
                    tv2.setGravity(Gravity.RIGHT);
                    tv2.setText(mapList.get(i).get("Jumlah"));
                    tv2.setTextColor(getResources().getColor(R.color.white));
                    JumlahRow.addView(tv2);
                }

                // Rows are added in display order. Within each section, alternate data rows get
                // the light green background for striping.
                mtableLayout.addView(BulanRow);
                mtableLayout.addView(KategoriRow);

                PembersihanRow.setBackgroundColor(getResources().getColor(R.color.sSlightgreen));
                mtableLayout.addView(PembersihanRow);
                mtableLayout.addView(PenyelenggaraanRow);

                PenguatkuasaanRow.setBackgroundColor(getResources().getColor(R.color.sSlightgreen));
                mtableLayout.addView(PenguatkuasaanRow);
                mtableLayout.addView(LainRow);
                mtableLayout.addView(EmptyRow);

                mtableLayout.addView(StatusRow);
                SelesaiRow.setBackgroundColor(getResources().getColor(R.color.sSlightgreen));
                mtableLayout.addView(SelesaiRow);
                mtableLayout.addView(BelumSelesaiRow);

                // The green background is set before the row is added, matching the white text
                // given to every cell of this row.
                JumlahRow.setBackgroundColor(getResources().getColor(R.color.green));
                mtableLayout.addView(JumlahRow);


                break;

        }

    }

    /**
     * Loads a year's complaint counts by category and builds a fixed list: one entry for each
     * month from 1 to 12, then a totals entry. Its fields carry the result from doInBackground to
     * onPostExecute, as in the report 1 task.
     */
    private class AsyncLoadReport2 extends AsyncTask<Void, Void, Void> {

        Boolean lbFailure;
        ArrayList<HashMap<String, String>> mapList;
        HashMap<String, String> map;
        JSONObject jObject, oneObject;
        JSONArray jArray;
        /**
         * Running sums for each column over the months that matched; months with no server row add
         * nothing.
         */
        Integer lnBil = 0, lnBilPembersihan = 0, lnBilPenyelenggaraan = 0, lnBilPenguatkuasaan = 0, lnBilLain = 0, lnBilSelesai = 0, lnBilBelumSelesai = 0, lnBilJumlah = 0;
        /**
         * Reset for each month to record whether any array element matched that month.
         */
        Boolean lbExist;

        @Override
        protected Void doInBackground(Void... Params) {
            mapList = new ArrayList<>();
            map = new HashMap<>();
            try {
                //getting JSON from web service
                lbFailure = false;
                // Only the year is sent; the elements that come back are matched to months by
                // their KesMonth field below.
                jObject = mWebServicesCall.Report2(msYear);
                if (jObject != null) {
                    jArray = jObject.getJSONArray("d");
                    if (jArray.length() > 0) {
                        if (jArray.getJSONObject(0).has("R")) {
                            lbFailure = true;
                            map.put("Failure", jArray.getJSONObject(0).getString("R"));
                        } else {
                            // Every month gets an entry whether or not the server returned it, so
                            // a successful load yields twelve month columns.
                            for (int i = 1; i <= 12; i++) {
                                map = new HashMap<>();
                                map.put("KesMonth", String.valueOf(i));
                                lbExist = false;
                                for (int j = 0; j < jArray.length(); j++) {
                                    oneObject = jArray.getJSONObject(j);
                                    // KesMonth is compared as a string with the loop index. "3"
                                    // matches month 3, but a form such as "03" would not, and that
                                    // month would fall back to zeros. The break means only the
                                    // first matching element is used.
                                    if (oneObject.getString("KesMonth").equals(i + "")) {
                                        map.put("Bil", oneObject.getString("Bil"));
                                        lnBil += oneObject.getInt("Bil");
                                        map.put("BilPembersihan", oneObject.getString("BilPembersihan"));
                                        lnBilPembersihan += oneObject.getInt("BilPembersihan");
                                        map.put("BilPenyelenggaraan", oneObject.getString("BilPenyelenggaraan"));
                                        lnBilPenyelenggaraan += oneObject.getInt("BilPenyelenggaraan");
                                        map.put("BilPenguatkuasaan", oneObject.getString("BilPenguatkuasaan"));
                                        lnBilPenguatkuasaan += oneObject.getInt("BilPenguatkuasaan");
                                        map.put("BilLain", oneObject.getString("BilLain"));
                                        lnBilLain += oneObject.getInt("BilLain");
                                        map.put("BilSelesai", oneObject.getString("BilSelesai"));
                                        lnBilSelesai += oneObject.getInt("BilSelesai");
                                        // The "not finished" count is worked out rather than read:
                                        // Bil 10 with BilSelesai 7 gives "3". Its sum is taken by
                                        // parsing that stored string back to an int.
                                        map.put("BilBelumSelesai", (oneObject.getInt("Bil") - oneObject.getInt("BilSelesai")) + "");
                                        lnBilBelumSelesai += Integer.parseInt(map.get("BilBelumSelesai"));
                                        // "Jumlah" repeats Bil, so lnBilJumlah and lnBil end up
                                        // equal.
                                        map.put("Jumlah", oneObject.getString("Bil"));
                                        lnBilJumlah += oneObject.getInt("Bil");
                                        lbExist = true;
                                        break;
                                    }
                                }

                                // A month with no matching element shows zeros in every column and
                                // adds nothing to the totals.
                                if (!lbExist) {
                                    map.put("Bil", "0");
                                    map.put("BilPembersihan", "0");
                                    map.put("BilPenyelenggaraan", "0");
                                    map.put("BilPenguatkuasaan", "0");
                                    map.put("BilLain", "0");
                                    map.put("BilSelesai", "0");
                                    map.put("BilBelumSelesai", "0");
                                    map.put("Jumlah", "0");
                                }
                                mapList.add(map);
                            }

                            // Totals entry; its KesMonth "Jumlah" makes showReport label its
                            // column "Jumlah".
                            map = new HashMap<>();
                            map.put("KesMonth", "Jumlah");
                            map.put("Bil", lnBil.toString());
                            map.put("BilPembersihan", lnBilPembersihan.toString());
                            map.put("BilPenyelenggaraan", lnBilPenyelenggaraan.toString());
                            map.put("BilPenguatkuasaan", lnBilPenguatkuasaan.toString());
                            map.put("BilLain", lnBilLain.toString());
                            map.put("BilSelesai", lnBilSelesai.toString());
                            map.put("BilBelumSelesai", lnBilBelumSelesai.toString());
                            map.put("Jumlah", lnBilJumlah.toString());
                            mapList.add(map);

                        }
                    }
                } else {
                    lbFailure = true;
                }
            } catch (Exception e) {
                // As in report 1, a missing key or a count that isn't numeric in any element fails
                // the whole load.
                lbFailure = true;
                Log.d(TAG, "Report2 Error : " + e.toString());
            }
            return null;
        }

        //Init AsyncTask
        @Override
        protected void onPreExecute() {
            //update UI
            mtxtTitle.setVisibility(View.GONE);
            // Runs on the UI thread before the request starts; the title stays hidden until data
            // arrives.
            mPbLoading.setVisibility(View.VISIBLE);

        }

        //Runs after doInBackground
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!lbFailure) {
                // mapList is empty only when the server returned an empty "d" array; otherwise it
                // holds thirteen entries.
                if (!mapList.isEmpty()) {
                    Log.d(TAG, "mapList = " + mapList.toString());
                    // The title carries only the year because this report covers all twelve
                    // months.
                    mtxtTitle.setText("Laporan Aduan Mengikut Kategori Tahunan " + msYear);
                    mtxtTitle.setVisibility(View.VISIBLE);
                    showReport(mapList);
                } else {
                    finish();
                    Toast.makeText(getApplicationContext(), "Tiada data.", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Same failure handling as report 1: "E3" logs the user out, and anything else
                // closes the screen with an error toast.
                if (!map.isEmpty() && "E3".equals(map.get("Failure"))) {
                    mSession.logoutUser();
                    Toast.makeText(getApplicationContext(), "User session timeout.", Toast.LENGTH_LONG).show();
                } else {
                    finish();
                    Toast.makeText(getApplicationContext(), "Kesalahan buka report.", Toast.LENGTH_SHORT).show();
                }
            }
            //update UI
            mPbLoading.setVisibility(View.GONE);
        }
    }

}
