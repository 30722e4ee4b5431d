/*
 * Manages the app's local SQLite database: it defines the schema for six tables and public names
 * for those tables and their columns, creates and upgrades the schema, and offers thin wrappers
 * for queries, writes and transactions. getInstance hands out one shared helper, and openDB and
 * closeDB count opens so the writable connection in mDatabase stays open while any caller still
 * holds it. Every write and transaction wrapper uses mDatabase, so calls must sit between openDB
 * and closeDB. select instead goes through getReadableDatabase and does not depend on that
 * counter.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Built once, when the class loads, by appending a fixed sub-path to the external storage
     * root.
     */
    public static final String ImagesStorageDir = Environment.getExternalStorageDirectory() + "/MBPPePenilaianLawatPeriksa/Media/Images";

    private static final String TAG = "DBHelper";
    private static final String DATABASE_NAME = "MBPPeLawat.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. onUpgrade ends
     * at case 5, so each new version needs its own case there, or later upgrades from it throw.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Set only by openDB and null until then, so insert, update, delete, sqlCommand and the
     * transaction calls fail if made before the first openDB.
     */
    private SQLiteDatabase mDatabase;
    private static DBHelper sInstance;

    // Database creation sql statement
    private static final String
            SQL_CREATE_TABLE_PIC = "CREATE TABLE PIC(UserID TEXT,Nama TEXT);",
            SQL_CREATE_TABLE_USER = "CREATE TABLE User(UserID TEXT,LastSyncNew TEXT,LastSync TEXT,isAutoUpload TEXT,isAutoUploadWifi TEXT);",
            SQL_CREATE_TABLE_VHKES = "CREATE TABLE VHKes(VHID INTEGER PRIMARY KEY,VHNoDaftar TEXT,VHCreateDate DATETIME DEFAULT CURRENT_TIMESTAMP,VHTarikhKuatKuasa TEXT,VHKesNilaiSemula TEXT,VHStatus TEXT,VHCaraSiap TEXT,VHDaerah TEXT,VHMukim TEXT,VHNoRumah TEXT,VHAlamat1 TEXT,VHAlamat2 TEXT,VHAlamat3 TEXT,VHP TEXT,VHPP TEXT,VHPPP TEXT,VHJP TEXT,VHKerani TEXT,New INTEGER);",
            SQL_CREATE_TABLE_VHKESD_LAWAT = "CREATE TABLE VHKesDLawat(LID INTEGER ,LLocalID TEXT ,LVHID INTEGER,LTLawatan DATE DEFAULT CURRENT_TIMESTAMP,LLawatanMasa TEXT,LPegawai TEXT,LCatitan TEXT,LLawatanBersama TEXT,LPegawaiLain1 TEXT,LPegawaiLain2 TEXT,LGPSCoordinate TEXT,LGPSCoordinateAuto TEXT,Sync INTEGER,LUserID TEXT);",
            SQL_CREATE_TABLE_VHKESD_PHOTO = "CREATE TABLE VHKesDPhoto(PhotoID INTEGER,PhotoVHID INTEGER,PhotoName TEXT,PhotoDescription TEXT,PhotoPath TEXT,PhotoNameSub TEXT,PhotoSync INTEGER,PhotoUserID TEXT);",
            SQL_CREATE_TABLE_LASTNUMBER = "CREATE TABLE LastNumber(Code TEXT PRIMARY KEY,LastNo INTEGER);";


    // Name of table
    public static final String
            TABLE_PIC = "PIC",
            TABLE_USER = "User",
            TABLE_VHKES = "VHKes",
            TABLE_VHKESD_LAWAT = "VHKesDLawat",
            TABLE_VHKESD_PHOTO = "VHKesDPhoto",
            TABLE_LASTNUMBER = "LastNumber";

    // Name of column
    public static final String
            //PIC
            COLUMN_PIC_ID = "UserID",
            COLUMN_PIC_NAME = "Nama",

            //User
            COLUMN_USER_ID = "UserID",
            COLUMN_USER_LASTSYNCNEW = "LastSyncNew",
            COLUMN_USER_LASTSYNC = "LastSync",
            COLUMN_USER_ISAUTOUPLOAD = "isAutoUpload",
            COLUMN_USER_ISAUTOUPLOADWIFI = "isAutoUploadWifi",

            //VHKes
            COLUMN_VHKES_VHID = "VHID",
            COLUMN_VHKES_NODAFTAR = "VHNoDaftar",
            COLUMN_VHKES_CREATEDATE = "VHCreateDate",
            COLUMN_VHKES_TARIKHKUATKUASA = "VHTarikhKuatKuasa",
            COLUMN_VHKES_KESNILAISEMULA = "VHKesNilaiSemula",
            COLUMN_VHKES_STATUS = "VHStatus",
            COLUMN_VHKES_CARASIAP = "VHCaraSiap",
            COLUMN_VHKES_DAERAH = "VHDaerah",
            COLUMN_VHKES_MUKIM = "VHMukim",
            COLUMN_VHKES_NORUMAH = "VHNoRumah",
            COLUMN_VHKES_ALAMAT1 = "VHAlamat1",
            COLUMN_VHKES_ALAMAT2 = "VHAlamat2",
            COLUMN_VHKES_ALAMAT3 = "VHAlamat3",
            COLUMN_VHKES_P = "VHP",
            COLUMN_VHKES_PP = "VHPP",
            COLUMN_VHKES_PPP = "VHPPP",
            COLUMN_VHKES_JP = "VHJP",
            COLUMN_VHKES_KERANI = "VHKerani",
            COLUMN_VHKES_NEW = "New",

            //VHKesDLawat
            COLUMN_VHKESD_LAWAT_ID = "LID",
            COLUMN_VHKESD_LAWAT_LOCALID = "LLocalID",
            COLUMN_VHKESD_LAWAT_VHID = "LVHID",
            COLUMN_VHKESD_LAWAT_LAWATAN = "LTLawatan",
            COLUMN_VHKESD_LAWAT_LAWATANMASA = "LLawatanMasa",
            COLUMN_VHKESD_LAWAT_PEGAWAI = "LPegawai",
            COLUMN_VHKESD_LAWAT_CATITAN = "LCatitan",
            COLUMN_VHKESD_LAWAT_PEGAWAIBERSAMA = "LLawatanBersama",
            COLUMN_VHKESD_LAWAT_PEGAWAILAIN1 = "LPegawaiLain1",
            COLUMN_VHKESD_LAWAT_PEGAWAILAIN2 = "LPegawaiLain2",
            COLUMN_VHKESD_LAWAT_GPSCOORDINATE = "LGPSCoordinate",
            COLUMN_VHKESD_LAWAT_GPSCOORDINATEAUTO = "LGPSCoordinateAuto",
            COLUMN_VHKESD_LAWAT_SYNC = "Sync",
            COLUMN_VHKESD_LAWAT_USERID = "LUserID",

            //VHKesDPhoto
            COLUMN_VHKESD_PHOTO_ID = "PhotoID",
            COLUMN_VHKESD_PHOTO_NAME = "PhotoName",
            COLUMN_VHKESD_PHOTO_NAMESUB = "PhotoNameSub",
            COLUMN_VHKESD_PHOTO_DESC = "PhotoDescription",
            COLUMN_VHKESD_PHOTO_PATH = "PhotoPath",
            COLUMN_VHKESD_PHOTO_VHID = "PhotoVHID",
            COLUMN_VHKESD_PHOTO_SYNC = "PhotoSync",
            COLUMN_VHKESD_PHOTO_USERID = "PhotoUserID",

            //LastNumber
            COLUMN_LASTNUMBER_CODE = "Code",
            COLUMN_LASTNUMBER_LASTNO = "LastNo";

    /**
     * Synchronized so that two threads racing on the first call cannot build two helpers with
     * separate open counters.
     */
    public static synchronized DBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Counts callers currently between openDB and closeDB. For example, two openDB calls leave it
     * at 2, and the first closeDB leaves it at 1 with the connection still open. Only the second
     * closeDB reaches 0 and closes it.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public synchronized void openDB() {
        // Only the transition from 0 to 1 fetches the connection, so later openers share the same
        // mDatabase.
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = this.getWritableDatabase();
        }
    }

    public synchronized void closeDB() {
        // The connection is closed only when the last holder leaves and it is actually open.
        if (mOpenCounter.decrementAndGet() == 0 && mDatabase != null && mDatabase.isOpen()) {
            // Closing database
            mDatabase.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE_PIC);
        Log.d(TAG, SQL_CREATE_TABLE_PIC);
        database.execSQL(SQL_CREATE_TABLE_USER);
        Log.d(TAG, SQL_CREATE_TABLE_USER);
        database.execSQL(SQL_CREATE_TABLE_VHKES);
        Log.d(TAG, SQL_CREATE_TABLE_VHKES);
        database.execSQL(SQL_CREATE_TABLE_VHKESD_LAWAT);
        Log.d(TAG, SQL_CREATE_TABLE_VHKESD_LAWAT);
        database.execSQL(SQL_CREATE_TABLE_VHKESD_PHOTO);
        Log.d(TAG, SQL_CREATE_TABLE_VHKESD_PHOTO);
        database.execSQL(SQL_CREATE_TABLE_LASTNUMBER);
        Log.d(TAG, SQL_CREATE_TABLE_LASTNUMBER);
        Log.d(TAG, "database created!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);

        // Each case falls through into the later ones, so an older database gets every column
        // added since its version. Any oldVersion not listed throws, which aborts opening the
        // database.
        switch (oldVersion) {
            case 1:
                // ALTER TABLE adds each column to existing rows with NULL values.
                database.execSQL("ALTER TABLE User ADD COLUMN isAutoUploadWifi STRING");
                database.execSQL("ALTER TABLE VHKes ADD COLUMN VHNoRumah STRING");
            case 2:
            case 3:
            // Databases up to version 4 gain LCatitan.
            case 4:
                database.execSQL("ALTER TABLE VHKesDLawat ADD COLUMN LCatitan STRING");
            case 5:
                // Version 5 is current, so once the earlier cases have run there is nothing more
                // to do.
                break;
            default:
                // Throwing here makes the open fail instead of continuing with a schema whose
                // shape is unknown.
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion" + oldVersion);
        }
    }

    /**
     * Opens through the counter, reads the schema version and closes again in finally, after the
     * return value has been read. Any exception is logged, and the method returns 0.
     */
    public Integer getVersion() {
        try {
            this.openDB();
            return mDatabase.getVersion();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            this.closeDB();
        }
        return 0;
    }

    //============================================== SQL Statement===============================================================================================

    public Cursor select(String sql) {
        // Runs the SQL with no bind arguments, so any values must already be in the string. The
        // Cursor is returned unclosed, and closing it is left to the caller.
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public void insert(String tablename, ContentValues values) {
        // A null nullColumnHack means an empty ContentValues cannot produce a row. The row id that
        // insert returns is not passed back.
        mDatabase.insert(tablename, null, values);
    }

    public void update(String tablename, ContentValues values, String where, String[] whereArgs) {
        // The where clause uses ? placeholders that are filled in order from whereArgs. A null
        // where applies the change to every row of the table.
        mDatabase.update(tablename, values, where, whereArgs);
    }

    public void delete(String tablename, String where, String[] whereArgs) {
        // As with update, a null where removes every row.
        mDatabase.delete(tablename, where, whereArgs);
    }

    public void sqlCommand(String sql) {
        // Runs one statement that returns no rows, such as DDL or a write built as a full SQL
        // string.
        mDatabase.execSQL(sql);
    }

    public void beginTransaction() {
        // Pair this with endTransaction in a finally block. The writes become permanent only if
        // setTransactionSuccessful is called before endTransaction, and otherwise they are rolled
        // back.
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        // Call this after the last write and before endTransaction. Do no further database work
        // between it and endTransaction.
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        // Commits or rolls back depending on whether setTransactionSuccessful was called since
        // beginTransaction.
        mDatabase.endTransaction();

    }
}
