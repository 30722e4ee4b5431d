/*
 * Holds helpers that other classes create with a context; each instance uses the shared DBHelper
 * singleton. getNextNo keeps a per-code counter in the LastNumber table, and compressImage uses it
 * to name each day's photos in sequence. The date helpers turn the web service's /Date(...)/
 * strings into the text forms used in SQL. The network, notification, spinner and list-height
 * helpers stand alone.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.MainActivity;

/**
 * Shared helpers: quoting for SQL, the web service's JSON dates, network state, notifications,
 * running numbers from the LastNumber table and the photo files under DBHelper.ImagesStorageDir.
 */
public class Func {

    private static final String TAG = "Func";
    /**
     * The largest side, in pixels, that a photo may have after compressImage.
     */
    private static final int IMAGE_MAX_SIZE = 1024;
    private Context mContext;
    private DBHelper mDBHelper;

    public Func(Context context) {
        mContext = context;
        mDBHelper = DBHelper.getInstance(context);
    }

    public String SqlQuotes(String lsValue) {
        // Doubles each single quote and wraps the result, so O'Neil becomes 'O''Neil'; a null
        // value throws NullPointerException.
        return "'" + lsValue.replace("'", "''") + "'";
    }

    /**
     * "/Date(1481784000000)/" or "/Date(1481784000000+0800)/" to yyyy-MM-dd HH:mm:ss.
     */
    public String getDateTimeFormatFromJSONString(String lsJSONDate) {
        return formatJSONDate(lsJSONDate, "yyyy-MM-dd HH:mm:ss");
    }

    public String getDateFormatFromJSONString(String lsJSONDate) {
        return formatJSONDate(lsJSONDate, "yyyy-MM-dd");
    }

    private String formatJSONDate(String lsJSONDate, String lsPattern) {
        // Takes the text between the first ( and the first ); a string with no ) throws
        // StringIndexOutOfBoundsException.
        String lsMillis = lsJSONDate.substring(lsJSONDate.indexOf('(') + 1, lsJSONDate.indexOf(')'));
        // The last + or - starts the zone offset, which is dropped. The test is > 0 so that a
        // leading minus on a time before the epoch stays part of the number. For 1000+0800, lnZone
        // is 4 and 1000 is kept; for -5000, lnZone is 0 and -5000 is kept.
        int lnZone = Math.max(lsMillis.lastIndexOf('+'), lsMillis.lastIndexOf('-'));
        if (lnZone > 0)
            lsMillis = lsMillis.substring(0, lnZone);
        // Formats in the device's default time zone; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(lsPattern, Locale.US).format(new Date(Long.parseLong(lsMillis)));
    }

    /** The active network when it is connected, else null. */
    private NetworkInfo getConnectedNetwork() {
        NetworkInfo lNetworkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return lNetworkInfo != null && lNetworkInfo.isConnected() ? lNetworkInfo : null;
    }

    public boolean isNetworkAvailable() {
        return getConnectedNetwork() != null;
    }

    public boolean checkWifi() {
        NetworkInfo lNetworkInfo = getConnectedNetwork();
        return lNetworkInfo != null && lNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A later message with the same id replaces the one shown. A tap opens MainActivity.
     */
    public void showNotification(String lsMessage, int lnID) {
        Intent lIntent = new Intent(mContext, MainActivity.class);
        // NEW_TASK lets the intent start from a non-activity context, and CLEAR_TOP brings back a
        // running MainActivity instead of stacking another one.
        lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using lnID as the request code gives each id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it when the id is reused.
        PendingIntent lPendingIntent = PendingIntent.getActivity(mContext, lnID, lIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(lsMessage)
                .setAutoCancel(true)
                .setContentIntent(lPendingIntent);
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(lnID, lBuilder.build());
    }

    public String getBitmapToBase64(byte[] bytes) {
        // NO_WRAP leaves out the line breaks the encoder would otherwise add.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public String getCurDateStamp() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * Next running number for the code, as the code followed by four digits. A caller already in
     * a transaction passes true; otherwise the read and the write get a transaction of their own.
     */
    public String getNextNo(String lsCode, boolean lbInTransaction) {
        // Starts at 1, so a code seen for the first time gets 0001.
        int lnNextNo = 1;
        mDBHelper.openDB();
        try {
            // When this is true, the caller's transaction covers the read and the write, so a
            // rollback there also takes back the number, as FuncTest checks.
            if (!lbInTransaction)
                mDBHelper.beginTransaction();
            try {
                Cursor cursor = mDBHelper.getReadableDatabase().rawQuery(
                        "SELECT LastNo FROM LastNumber WHERE Code = ?", new String[]{lsCode});
                boolean lbExist = cursor.moveToFirst();
                // For a stored LastNo of 41, the next number is 42.
                if (lbExist)
                    lnNextNo = cursor.getInt(0) + 1;
                cursor.close();

                ContentValues values = new ContentValues();
                values.put("LastNo", lnNextNo);
                if (lbExist) {
                    mDBHelper.update("LastNumber", values, "Code =?", new String[]{lsCode});
                } else {
                    values.put("Code", lsCode);
                    mDBHelper.insert("LastNumber", values);
                }
                // Without this, endTransaction would roll the increment back.
                if (!lbInTransaction)
                    mDBHelper.setTransactionSuccessful();
            } finally {
                if (!lbInTransaction)
                    mDBHelper.endTransaction();
            }
        } finally {
            // The database is closed on every path, after the transaction has ended in the inner
            // finally.
            mDBHelper.closeDB();
        }
        // %04d pads to four digits, so code AB with 42 gives AB0042; from 10000 on, the number
        // takes five digits.
        return lsCode + String.format(Locale.US, "%04d", lnNextNo);
    }

    public Point getWindowSize() {
        Point size = new Point();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Position of the SpinnerObject whose sValue is lsValue, or lnDefault when none has it.
     */
    public int getIndex(Spinner spinner, String lsValue, int lnDefault) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every item must be a SpinnerObject; any other item type throws ClassCastException.
            if (((SpinnerObject) spinner.getItemAtPosition(i)).sValue.equals(lsValue))
                return i;
        }
        return lnDefault;
    }

    public String getAppVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Gives a ListView inside a ScrollView the height of all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int lnWidthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int lnTotalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Creates a new row view for each position and measures it at its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(lnWidthSpec, View.MeasureSpec.UNSPECIFIED);
            lnTotalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds the row heights plus one divider between each pair: three 100 px rows with 2 px
        // dividers give 304.
        params.height = lnTotalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public boolean isDeviceSupportCamera() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public Uri getPhotoFileUri(String lsFileName) {
        File mediaStorageDir = new File(DBHelper.ImagesStorageDir);
        // The folder is made only when external storage is mounted; a failure is logged and the
        // Uri is returned anyway.
        if (isExternalStorageAvailable() && !mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            Log.d(TAG, "Failed to create directory");
        return Uri.fromFile(new File(mediaStorageDir, lsFileName));
    }

    /**
     * Shrinks the picture behind the Uri to at most IMAGE_MAX_SIZE pixels a side and keeps it as
     * ImagesStorageDir/yyyyMMdd/name.jpg. Returns "yyyyMMdd/name", the PhotoPath form, or "" when
     * the Uri holds no picture.
     */
    public String compressImage(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream is = mContext.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        // A stream that is not a decodable picture leaves the size unset.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return "";

        int lnScale = 1;
        // Doubles the sample size until the long side fits. For 4000 x 3000, 4000 and 2000 are too
        // big and 1000 fits, so the scale is 4 and the photo loads at 1000 x 750.
        while (Math.max(options.outWidth, options.outHeight) / lnScale > IMAGE_MAX_SIZE)
            lnScale *= 2;
        // New options leave inJustDecodeBounds false, so the second pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = lnScale;
        is = mContext.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        if (bitmap == null)
            return "";

        String lsCurDateStamp = getCurDateStamp();
        File mediaStorageDir = new File(DBHelper.ImagesStorageDir, lsCurDateStamp);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            Log.d(TAG, "Failed to create directory");
        // Uses a per-day code, so the first photo of a day is IMG_ plus the stamp plus 0001; the
        // number is taken in its own transaction.
        String lsFileName = getNextNo("IMG_" + lsCurDateStamp, false);
        FileOutputStream os = new FileOutputStream(new File(mediaStorageDir, lsFileName + ".jpg"));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        os.close();
        return lsCurDateStamp + "/" + lsFileName;
    }
}
