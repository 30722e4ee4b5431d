/*
 * Settings screen that shows the app and database versions and toggles auto-upload, Wi-Fi-only
 * auto-upload and development mode. Each auto-upload toggle flips its checkbox in code, then
 * writes the new "0"/"1" flag to the session and to the User row for the session's user ID. The
 * database is opened and closed around each write. The development-mode row stays hidden unless
 * the mode is already on or llEnableDevelopmentMode is tapped lnPressedCountMax times. Switching
 * the mode asks for confirmation. A background task then wipes the images directory and five
 * tables, and only on success flips the session flag and logs the user out.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;

public class SettingFragment extends Fragment { 
    private static final String TAG = "SettingFragment";
    
    private Func mFunc;

    private SessionManager mSession;
    private TextView mtxtVersion;
    private LinearLayout mllEnableDevelopmentMode;

    private DBHelper mDBHelper;

    private RelativeLayout mrlAutoUpload;
    private RelativeLayout mrlAutoUploadWifi;
    private RelativeLayout mrlDevelopmentMode;

    private CheckBox mchkAutoUpload;
    private CheckBox mchkAutoUploadWifi;
    private CheckBox mchkDevelopmentMode;

    private ProgressDialog mDialog;

    /**
     * Counts taps on llEnableDevelopmentMode; reset to 0 each time the view is created.
     */
    private Integer lnPressedCount;
    /**
     * Sixteen taps reveal the development-mode row.
     */
    private final Integer lnPressedCountMax = 16;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        mSession = new SessionManager(getActivity().getBaseContext());
        mFunc = new Func(getActivity().getBaseContext());
        mDBHelper = DBHelper.getInstance(getActivity().getBaseContext());
        
        mrlAutoUpload = (RelativeLayout)v.findViewById(R.id.rlAutoUpload);
        mrlAutoUploadWifi = (RelativeLayout)v.findViewById(R.id.rlAutoUploadWifi);
        mrlDevelopmentMode = (RelativeLayout)v.findViewById(R.id.rlDevelopmentMode);
        mtxtVersion = (TextView)v.findViewById(R.id.txtVersion);
        mtxtVersion.setText("App Version: " + mFunc.getAppVersion() + "\nDataBase Version: " + mDBHelper.getVersion());
        
        mchkAutoUpload = (CheckBox)v.findViewById(R.id.chkAutoUpload);
        mchkAutoUploadWifi = (CheckBox)v.findViewById(R.id.chkAutoUploadWifi);
        mchkDevelopmentMode = (CheckBox)v.findViewById(R.id.chkDevelopmentMode);
        
        mllEnableDevelopmentMode = (LinearLayout)v.findViewById(R.id.llEnableDevelopmentMode);

        // Session flags are the strings "1" and "0", and anything other than "1" counts as off;
        // the Wi-Fi row is shown only while auto-upload is on.
        if (mSession.getIsAutoUpLoad().equals("1")) {
            mchkAutoUpload.setChecked(true);
            mrlAutoUploadWifi.setVisibility(View.VISIBLE);

            if (mSession.getIsAutoUpLoadWifi().equals("1")) {
                mchkAutoUploadWifi.setChecked(true);
            } else {
                mchkAutoUploadWifi.setChecked(false);
            }
        } else {
            mchkAutoUpload.setChecked(false);
            mrlAutoUploadWifi.setVisibility(View.GONE);
        }

        // When the mode is already on, the row is visible immediately so it can be switched off
        // without the tap sequence.
        if (mSession.getDevelopmentMode().equals("1")) {
            mchkDevelopmentMode.setChecked(true);
            mrlDevelopmentMode.setVisibility(View.VISIBLE);
        } else {
            mrlDevelopmentMode.setVisibility(View.GONE);
            mchkDevelopmentMode.setChecked(false);
        }

        mrlAutoUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAutoUpLoad();
            }
        });

        mrlAutoUploadWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAutoUpLoadWifi();
            }
        });

        mrlDevelopmentMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDevelopmentMode();
            }
        });

        lnPressedCount = 0;
        mllEnableDevelopmentMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: taps 1 to 16 raise the count to 16, and the 16th reveals the row. Tap 17
                // raises it to 17 silently. From tap 18 on, 17 > 16 holds and only the toast
                // shows.
                if (lnPressedCount > lnPressedCountMax) {
                    Toast.makeText(getActivity().getApplicationContext(), "Developer mode has already been turn on.", Toast.LENGTH_SHORT).show();
                } else {
                    lnPressedCount += 1;

                    // Equality fires exactly once, on the 16th tap.
                    if (lnPressedCount == lnPressedCountMax)
                        mrlDevelopmentMode.setVisibility(View.VISIBLE);
                }
            }
        });
        
        return v;
    }

    private void setAutoUpLoad() {
        String lsAutoupload;

        // The row's click handler flips the checkbox itself, and the value stored below is the
        // state after the flip.
        if (mchkAutoUpload.isChecked()) {
            mchkAutoUpload.setChecked(false);
            // Turning auto-upload off also clears and hides the Wi-Fi option, and both flags are
            // then stored as "0"; turning it on leaves the stored Wi-Fi flag as it was.
            mchkAutoUploadWifi.setChecked(false);
            mrlAutoUploadWifi.setVisibility(View.GONE);
            lsAutoupload = "0";
        } else {
            mchkAutoUpload.setChecked(true);
            mrlAutoUploadWifi.setVisibility(View.VISIBLE);
            lsAutoupload = "1";
        }

        try {
            mDBHelper.openDB();
            // The session is written before the database, so it changes even if the update below
            // throws; errors are only logged, and the checkbox has already flipped by then.
            mSession.createIsAutoUpLoadSession(lsAutoupload);

            if (lsAutoupload.equals("0")) {
                mSession.createIsAutoUpLoadWifiSession("0");
            }

            // update AutoUpload to DB
            ContentValues updateValues = new ContentValues();
            updateValues.put("isAutoUpload", lsAutoupload);

            if (lsAutoupload.equals("0")) {
                updateValues.put("isAutoUploadWifi", "0");
            }

            // Only the row whose UserID equals the session's user ID is changed; if none matches,
            // nothing is written.
            mDBHelper.update("User",
                    updateValues,
                    "UserID =?",
                    new String[] { mSession.getUserID() });

            Log.d(TAG, "update User " + updateValues.toString()
                    + " WHERE UserID = " + mSession.getUserID());
        } catch (Exception ex) {
            Log.d(TAG, "Error :" + ex.toString());
        } finally {
            mDBHelper.closeDB();
        }
    }

    private void setAutoUpLoadWifi() {
        String lsAutouploadWifi;

        // Same flip-then-store pattern as setAutoUpLoad, touching only the Wi-Fi flag.
        if (mchkAutoUploadWifi.isChecked()) {
            mchkAutoUploadWifi.setChecked(false);
            lsAutouploadWifi = "0";
        } else {
            mchkAutoUploadWifi.setChecked(true);
            lsAutouploadWifi = "1";
        }

        try {
            mDBHelper.openDB();
            mSession.createIsAutoUpLoadWifiSession(lsAutouploadWifi);

            // update AutoUploadWifi to DB
            ContentValues updateValues = new ContentValues();
            updateValues.put("isAutoUploadWifi", lsAutouploadWifi);

            mDBHelper.update("User",
                    updateValues,
                    "UserID =?",
                    new String[] { mSession.getUserID() });

            Log.d(TAG, "update User " + updateValues.toString()
                    + " WHERE UserID = " + mSession.getUserID());
        } catch (Exception ex) {
            Log.d(TAG, "Error :" + ex.toString());
        } finally {
            mDBHelper.closeDB();
        }
    }

    private void setDevelopmentMode() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Yes starts the wipe; No simply closes the dialog.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        AsyncSetDevelopmentmode mAsyncSetDevelopmentmode = new AsyncSetDevelopmentmode();
                        mAsyncSetDevelopmentmode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user must answer Yes or No.
        builder.setCancelable(false);
        builder.setMessage("To switch development mode, all data will be permanently erased. " +
                "Confirm to proceed?").
                setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Depth-first delete that removes children before their directory, because File.delete only
     * removes empty directories. A path that does not exist is skipped silently. If listFiles
     * returns null, the loop throws, and the calling task treats that as a failed switch.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    private class AsyncSetDevelopmentmode extends AsyncTask<Void, Void, Void> {
        /**
         * Set to true only after every delete has run and the transaction is marked successful;
         * onPostExecute reads it on the UI thread.
         */
        Boolean lbApply;

        @Override
        protected Void doInBackground(Void... params) {
            lbApply = false;

            try {
                mDBHelper.openDB();
                mDBHelper.beginTransaction();

                // delete all images
                File mediaStorageDir = new File(DBHelper.ImagesStorageDir);
                // File deletion is not part of the database transaction, so if a table delete
                // fails afterwards, the images are already gone.
                DeleteRecursive(mediaStorageDir);

                // delete all records
                mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_USER);
                mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_VHKES);
                mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_VHKESD_LAWAT);
                mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_VHKESD_PHOTO);
                mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_LASTNUMBER);

                mDBHelper.setTransactionSuccessful();

                // if everything ok
                lbApply = true;
            } catch (Exception ex) {
                Log.d(TAG, "Error :" + ex.toString());
            } finally {
                mDBHelper.endTransaction();
                mDBHelper.closeDB();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the wipe; the non-cancelable dialog blocks input until
            // onPostExecute dismisses it.
            mDialog = new ProgressDialog(getActivity());
            mDialog.setMessage("Switching mode...");
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (lbApply) {
                String lsTemp;

                // The new mode is the opposite of the checkbox's current state: checked stores "0"
                // (production), unchecked stores "1" (development).
                if (mchkDevelopmentMode.isChecked()) {
                    mSession.createDevelopmentModeSession("0");
                    lsTemp = "Production mode";
                } else {
                    mSession.createDevelopmentModeSession("1");
                    lsTemp = "Development mode";
                }

                Log.d("development", mSession.getDevelopmentMode());
                // The user is logged out only after a successful wipe and mode change.
                mSession.logoutUser();
                Toast.makeText(getActivity().getApplicationContext(), lsTemp + " has switch on.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Switch mode failed.", Toast.LENGTH_SHORT).show();
            }

            // Dismissed in both branches, so a failed switch also releases the screen.
            mDialog.dismiss();
        }
    }
}
