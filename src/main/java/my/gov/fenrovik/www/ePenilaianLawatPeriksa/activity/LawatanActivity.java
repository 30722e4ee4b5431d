/*
 * Records one visit against the VHID passed in the intent, either as a new visit ("New") or by
 * reloading a saved, unsent one ("Edit", with the LID extra). The form holds a fixed officer
 * spinner, two co-officer spinners filled from the local PIC table, a note, photos from the camera
 * or gallery, and a place chosen by autocomplete or the place picker. Each photo lives in
 * mllImages as a vertical container holding an ImageView, tagged with the photo's file name inside
 * DBHelper.ImagesStorageDir, and a caption EditText. Submitting writes one VHKesDLawat row and one
 * VHKesDPhoto row per container in a single transaction, after waiting briefly for a fresh device
 * location. The Google API client connects in onStart; only after onConnected do the autocomplete
 * adapter get the client and the current place get guessed. A sync broadcast naming this VHID
 * closes the screen.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.adapter.PlaceArrayAdapter;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.ClearableEditText;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SpinnerObject;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Google API connection callbacks itself, so the client built in onCreate reports
 * to this activity through onConnected, onConnectionSuspended and onConnectionFailed.
 */
public class LawatanActivity extends ActionBarActivity implements
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Used as the log tag for every Log call that is not given its own literal tag.
     */
    private static final String TAG = "LawatanActivity";
    /**
     * The three request codes must differ, because onActivityResult tells the camera, gallery and
     * place-picker results apart by this value alone.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int GALLERY_REQUEST = 2;
    private static final int PLACE_PICKER_REQUEST = 3;

    private Toolbar mToolbar;
    private SessionManager mSession;
    private Func mFunc;
    private DBHelper mDBHelper;
    private WebServicesCall mWebServicesCall;
    private ProgressDialog mDialog;
    /**
     * mspPegawai shows the logged-in user and is disabled after loading; mspBersama1 and
     * mspBersama2 hold the optional co-officers, where index 0 is the "Tiada" entry with an empty
     * value.
     */
    private Spinner mspPegawai, mspBersama1, mspBersama2;
    private ClearableEditText metLawatan;
    private ClearableEditText metLawatanMasa;
    private LinearLayout mllImagesTap;
    /**
     * Each child is one photo container built by addImageView; submit, delete and back handling
     * all walk these children to find the tagged ImageView and the caption EditText.
     */
    private LinearLayout mllImages;
    private Button mBtnAddImage;
    private Button mBtnSubmit;
    private TextView mtxtError1;
    private TextView mtxtAddress;
    private TextView mtxtGeocode;
    private EditText mtxtCatitan;
    /**
     * Holds only the most recent deletion entry; a new map is made for every deleted photo before
     * it is added to mDeletedMediaList, so entries do not share a map.
     */
    private HashMap<String, String> mMapMedia;
    /**
     * Connected in onStart and disconnected in onStop; autocomplete, place detection and the place
     * picker all require it to be connected.
     */
    private GoogleApiClient mGoogleApiClient;
    private ImageButton mbtnAutoCompletePlaceClear;
    private AutoCompleteTextView mtxtAutoCompletePlace;
    /**
     * Receives the client only after onConnected and loses it again on suspension or stop, so
     * suggestions are only fetched while connected.
     */
    private PlaceArrayAdapter mPlaceArrayAdapter;
    private ImageButton mbtnMap;

    /**
     * Both corners are the same coordinate pair, so these bounds cover a single point; they are
     * handed to the autocomplete adapter in onCreate.
     */
    private static final LatLngBounds BOUNDS_MPSP = new LatLngBounds(
            new LatLng(5.3709171, 100.43289539999999), new LatLng(5.3709171, 100.43289539999999));

    /**
     * mnVHID is parsed once from the intent and used as the foreign key for both tables and as the
     * match key for sync broadcasts; mnImgCount only feeds the add-image button label and goes up
     * in addImageView and down on deletion.
     */
    private Integer mnVHID, mnImgCount = 0;
    /**
     * msStatus decides insert versus update on submit and how photo deletion behaves; msLawatID
     * comes from the LID extra in Edit mode and is generated from the date stamp on submit in New
     * mode.
     */
    private String msStatus, msLawatID;

    /**
     * The user's chosen place; set by autocomplete, the place picker or a reloaded saved row,
     * cleared by the clear button, and saved as the LGPSCoordinate string.
     */
    private LatLng mlatLng = null;
    /**
     * Fallback device location, guessed from place detection after connecting or reloaded from a
     * saved row; used only when no fresh location arrives during submit.
     */
    private LatLng mlatLngAuto = null;
    /**
     * Written on the main thread by MyLocationListener and polled by the submit task's background
     * wait loop; reset to null at the start of each attempt.
     */
    private LatLng mlatLngAutoNew = null;
    /**
     * In Edit mode, photos the user removes are queued here by name and their files are deleted
     * only when the submit task runs, so backing out keeps them on disk.
     */
    private ArrayList<HashMap<String, String>> mDeletedMediaList = new ArrayList<HashMap<String, String>>();

    /**
     * Turns a tapped suggestion into a place-details request; the answer arrives asynchronously in
     * mUpdatePlaceDetailsCallback, which is what updates the location.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter item at the tapped position supplies the place ID used in the details
            // lookup.
            final PlaceArrayAdapter.PlaceAutocomplete item = mPlaceArrayAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            Log.i("PlaceAutoComplete", "Selected: " + item.description);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            // The callback runs later, once the Places API answers; nothing here changes mlatLng
            // directly.
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            Log.i("PlaceAutoComplete", "Fetching details for ID: " + item.placeId);
        }
    };

    /**
     * Handles the details lookup: on a failed status it only logs and releases the buffer, leaving
     * any earlier location and address text unchanged.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                Log.e("PlaceAutoComplete", "Place query did not complete. Error: " +
                        places.getStatus().toString());
                places.release();
                return;
            }
            // Place Auto-complete get first result only
            final Place place = places.get(0);
            // The search box is emptied after a pick, so the chosen address shows in mtxtAddress
            // rather than in the input.
            mtxtAutoCompletePlace.setText("");

            // Replaces any earlier choice, including one set by the place picker or reloaded from
            // a saved row.
            mlatLng = place.getLatLng();

            // The address is rendered through Html.fromHtml and the view is hidden when the
            // rendered text is empty.
            if (!Html.fromHtml("" + place.getAddress()).toString().equals("")) {
                mtxtAddress.setVisibility(View.VISIBLE);
                mtxtAddress.setText(Html.fromHtml("" + place.getAddress()));
            } else {
                mtxtAddress.setVisibility(View.GONE);
                mtxtAddress.setText("");
            }

            if (mlatLng != null) {
                mtxtGeocode.setVisibility(View.VISIBLE);
                mtxtGeocode.setText(mlatLng.toString());
            } else {
                mtxtGeocode.setVisibility(View.GONE);
                mtxtGeocode.setText("");
            }

            // The Place came from this buffer, so all reads from it happen before the buffer is
            // released at the end.
            places.release();
        }
    };


    /**
     * Registered in onCreate for both sync actions and unregistered in onDestroy. It reacts only
     * when the VHID extra matches this screen's VHID; for example, with mnVHID 15 and extras VHID
     * "15", Deleted "N", the screen just closes, while any other Deleted value also reopens
     * MainActivity.
     */
    private BroadcastReceiver mSycnDataBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Integer.equals compares values; comparing two Integer objects with == would compare
            // identities and could fail for values outside the small cached range.
            Integer VHID = Integer.parseInt(intent.getStringExtra("VHID"));

            if (VHID.equals(mnVHID)) {
                //if delete false, finish activity
                if (intent.getStringExtra("Deleted").equals("N"))
                    finish();

                    //if delete true, redirect to main activity
                else {
                    finish();
                    Intent in = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP removes any activities above an existing MainActivity, so back
                    // from it does not return to this closed screen.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lawatan);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Shows the up arrow, which onOptionsItemSelected routes to onBackPressed so the discard
        // prompt also applies there.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // The VHID extra arrives as a string and must parse as an integer, or onCreate throws.
        mnVHID = Integer.parseInt(i.getStringExtra("VHID"));
        msStatus = i.getStringExtra("Status").toString();
        // Only Edit mode reads LID; in New mode msLawatID stays null until submit generates one.
        if(msStatus.equals("Edit"))
            msLawatID = i.getStringExtra("LID");

        mSession = new SessionManager(this);
        mFunc = new Func(this);
        // DBHelper is a shared instance; each task opens and closes it around its own work.
        mDBHelper = DBHelper.getInstance(this);
        mWebServicesCall = new WebServicesCall(this);

        // This dialog is replaced by a new one in the submit task's onPreExecute before it is ever
        // shown.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Hantar...");
        mDialog.setCancelable(false);

        mspPegawai = (Spinner) findViewById(R.id.spPegawai);
        mspBersama1 = (Spinner) findViewById(R.id.spBersama1);
        mspBersama2 = (Spinner) findViewById(R.id.spBersama2);
        mtxtCatitan = (EditText) findViewById(R.id.txtCatitan);

        // Tapping the date field opens a picker preset to the date already in the field, or today
        // when the field is empty or unparsable; the chosen date is written back as yyyy-MM-dd.
        metLawatan = (ClearableEditText) findViewById(R.id.etLawatan);
        metLawatan.setHint("Tarikh Lawatan");
        metLawatan.setOnClickListener(new View.OnClickListener() {
            // One format instance per listener is used both to parse the current text and to
            // format the picked date, keeping both directions in the same pattern.
            SimpleDateFormat mdateNewFormat = new SimpleDateFormat("yyyy-MM-dd");

            @Override
            public void onClick(View v) {
                String date = metLawatan.getText().toString();

                Calendar newCalendar = Calendar.getInstance();

                if (!date.equals("")) {
                    try {
                        // A parse failure only prints the stack trace, and the calendar keeps
                        // today's date.
                        newCalendar.setTime(mdateNewFormat.parse(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                int year = newCalendar.get(Calendar.YEAR);
                int month = newCalendar.get(Calendar.MONTH);
                int day = newCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(LawatanActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // Calendar months and DatePicker months are both zero-based, so
                        // monthOfYear is passed through unchanged; the time of day left in newDate
                        // is dropped by the date-only format.
                        newDate.set(year, monthOfYear, dayOfMonth);

                        metLawatan.setText(mdateNewFormat.format(newDate.getTime()));
                    }
                }, year, month, day);

                datePickerDialog.show();
            }
        });

        metLawatanMasa = (ClearableEditText) findViewById(R.id.etLawatanMasa);
        metLawatanMasa.setHint("Masa Lawatan");
        metLawatanMasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time picker always opens at the current time; it does not read back what the
                // field already shows.
                Calendar newCalendar = Calendar.getInstance();
                int hour = newCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = newCalendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(LawatanActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The 24-hour result is shown as 12-hour text; for example, 14:30 becomes
                        // "2:30 PM" and 00:05 becomes "12:05 AM".
                        String timeSet = "AM";
                        int hr = 0;
                        if (selectedHour >= 12) {
                            hr = selectedHour - 12;
                            timeSet = "PM";
                        } else {
                            hr = selectedHour;
                        }

                        // Both hour 0 and hour 12 reduce to 0 above, and are shown as 12 with AM
                        // or PM respectively.
                        if (hr == 0)
                            hr = 12;

                        // Minutes are zero-padded to two digits while the hour is not, so 9:07 in
                        // the morning becomes "9:07 AM".
                        metLawatanMasa.setText(String.valueOf(hr) + ":" + String.format("%02d", selectedMinute) + " " + timeSet);
                    }
                }, hour, minute, false);
                timePickerDialog.show();
            }
        });

        mllImagesTap = (LinearLayout) findViewById(R.id.llImagesTap);
        mllImages = (LinearLayout) findViewById(R.id.llImages);
        mtxtError1 = (TextView) findViewById(R.id.txtError1);
        mtxtAddress = (TextView) findViewById(R.id.txtAddress);
        mtxtGeocode = (TextView) findViewById(R.id.txtGeocode);
        mtxtCatitan = (EditText) findViewById(R.id.txtCatitan);

        mBtnAddImage = (Button) findViewById(R.id.btnAddImage);
        // Opens the camera, gallery or cancel chooser; the picked photo comes back through
        // onActivityResult.
        mBtnAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        
        // enableAutoManage ties the client to this activity's lifecycle with client ID 0 and this
        // activity as failure listener; onStart and onStop also connect and disconnect it
        // themselves.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mtxtAutoCompletePlace = (AutoCompleteTextView)
                findViewById(R.id.txtAutoCompletePlace);
        // Suggestions only appear after three typed characters.
        mtxtAutoCompletePlace.setThreshold(3);
        mtxtAutoCompletePlace.setOnItemClickListener(mAutocompleteClickListener);
        // The adapter starts without a client; onConnected supplies one later.
        mPlaceArrayAdapter = new PlaceArrayAdapter(this, android.R.layout.simple_list_item_1, BOUNDS_MPSP, null);
        mtxtAutoCompletePlace.setAdapter(mPlaceArrayAdapter);


        mbtnMap = (ImageButton) findViewById(R.id.btnMap);
        // The map button opens the place picker, which does nothing unless the API client is
        // connected.
        mbtnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPlacePicker();
            }
        });

        mbtnAutoCompletePlaceClear = (ImageButton) findViewById(R.id.btnAutoCompletePlaceClear);
        // Clearing resets the user-chosen place entirely, so a later submit stores an empty
        // LGPSCoordinate unless a new place is picked.
        mbtnAutoCompletePlaceClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mtxtAddress.setText("");
                mtxtGeocode.setText("");
                mtxtAddress.setVisibility(View.GONE);
                mtxtGeocode.setVisibility(View.GONE);
                mlatLng = null;
                mtxtAutoCompletePlace.setText("");
            }
        });

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        // Submitting needs at least one photo container in mllImages; with none, the error text is
        // shown and no task starts.
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean lbApply = true;
                if (mllImages.getChildCount() < 1) {
                    lbApply = false;
                    mtxtError1.setVisibility(View.VISIBLE);
                } else
                    mtxtError1.setVisibility(View.GONE);

                // The task runs on the thread pool because it can block for about ten seconds
                // waiting for a location.
                if (lbApply)
                    new AsyncSumitLawatan().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        // With false the task skips the PIC download, reloads the saved visit in Edit mode, and
        // fills the spinners from the local PIC table.
        AsyncLoadInfo mAsyncLoadInfo = new AsyncLoadInfo(false);
        mAsyncLoadInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //--Receiver for sync broadcasts--
        IntentFilter filter = new IntentFilter();
        filter.addAction("syncDataFromServer");
        filter.addAction("syncSQLiteToServer");
        // The receiver is registered here and unregistered in onDestroy, so it listens for the
        // whole life of the activity, including while stopped.
        registerReceiver(mSycnDataBroadcastReceiver, filter);

    }

    /**
     * Called from onConnected. It asks place detection for likely current places with no filter
     * and keeps the first entry's coordinates in mlatLngAuto as the submit fallback; the catch
     * only covers exceptions thrown while making the request, not inside the callback.
     */
    private void guessCurrentPlace() {
        try {

            PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);
            result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {


                @Override
                public void onResult(PlaceLikelihoodBuffer likelyPlaces) {

                    // Only the first likelihood in the buffer is used; the others are ignored.
                    PlaceLikelihood placeLikelihood = likelyPlaces.get(0);
                    if (placeLikelihood != null && placeLikelihood.getPlace() != null && placeLikelihood.getPlace().getLatLng() != null)
                        mlatLngAuto = placeLikelihood.getPlace().getLatLng();

                    if (placeLikelihood != null) {
                        mlatLngAuto = placeLikelihood.getPlace().getLatLng();
                    }

                    Log.d(TAG, "mlatLngAuto = " + mlatLngAuto.toString());

                    // The buffer is released after the coordinates have been copied out of it.
                    likelyPlaces.release();
                }

            });

        } catch (Exception e) {


        }



    }

    /**
     * Opens the Places picker; the chosen place comes back in onActivityResult under
     * PLACE_PICKER_REQUEST. Without a connected client it returns silently.
     */
    private void displayPlacePicker() {
        if( mGoogleApiClient == null || !mGoogleApiClient.isConnected() )
            return;

        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        if(mlatLng!=null) {

            // With a place already chosen, the picker is started on zero-size bounds at that point
            // so it opens where the user last picked.
            builder.setLatLngBounds(new LatLngBounds(mlatLng,mlatLng));
        }

        try {
            startActivityForResult(builder.build(getApplicationContext()), PLACE_PICKER_REQUEST);

        } catch (GooglePlayServicesRepairableException e) {
            // Both Play services exceptions are only logged, so the button simply does nothing on
            // such devices.
            Log.d("PlacesAPI", "GooglePlayServicesRepairableException thrown");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.d("PlacesAPI", "GooglePlayServicesNotAvailableException thrown");
        }
    }

    /**
     * Options are matched by their text, so changing a label here also requires changing the
     * matching string in the handler below.
     */
    private void selectImage() {
        final CharSequence[] options = {"Ambil gambar", "Pilih gambar dari Gallery", "Batal"};

        AlertDialog.Builder builder = new AlertDialog.Builder(LawatanActivity.this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals("Ambil gambar")) {
                    // Without camera support the choice does nothing.
                    if (mFunc.isDeviceSupportCamera()) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full-size photo to this fixed URI; the result
                        // intent is not read for the camera case, which instead rebuilds the same
                        // URI in onActivityResult.
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mFunc.getPhotoFileUri("tempImage.jpg"));
                        startActivityForResult(intent, CAMERA_REQUEST);
                    }
                } else if (options[item].equals("Pilih gambar dari Gallery")) {
                    Intent intent =
                            new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, GALLERY_REQUEST);

                } else if (options[item].equals("Batal")) {
                    // Cancel only closes the chooser; no activity is started.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored with no
     * changes to the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case CAMERA_REQUEST:
                String filePath = "";
                // The same fixed name as in selectImage, so this reads the file the camera just
                // wrote.
                Uri selectedImageUri = mFunc.getPhotoFileUri("tempImage.jpg");

                try {
                    // compressImage returns a name that addImageView treats as a file inside
                    // ImagesStorageDir without its .jpg extension.
                    filePath = mFunc.compressImage(selectedImageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Kesalahan ambil gambar. " + e.toString(), Toast.LENGTH_LONG).show();
                }

                // After a failure filePath stays "", so no photo container is added.
                if (!filePath.equals("")) {
                    addImageView(filePath, "");
                }
                break;

            case GALLERY_REQUEST:
                String filePathG = "";
                // The gallery result carries the picked image's content URI in the intent data.
                Uri imageUriGallery = data.getData();

                try {
                    filePathG = mFunc.compressImage(imageUriGallery);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Kesalahan pilih gambar. " + e.toString(), Toast.LENGTH_LONG).show();
                }

                if (!filePathG.equals("")) {
                    addImageView(filePathG,"");
                }
                break;

            case PLACE_PICKER_REQUEST:
                // A picker result overwrites mlatLng and both location labels, just as an
                // autocomplete pick does.
                Place place = PlacePicker.getPlace(data, this);
                mlatLng = place.getLatLng();

                // Unlike the autocomplete path, this compares the raw address, so an address that
                // renders to empty HTML text still shows the view.
                if (!place.getAddress().equals("")) {
                    mtxtAddress.setVisibility(View.VISIBLE);
                    mtxtAddress.setText(Html.fromHtml("" + place.getAddress()));
                } else {
                    mtxtAddress.setVisibility(View.GONE);
                    mtxtAddress.setText("");
                }

                if (mlatLng != null) {
                    mtxtGeocode.setVisibility(View.VISIBLE);
                    mtxtGeocode.setText(mlatLng.toString());
                } else {
                    mtxtGeocode.setVisibility(View.GONE);
                    mtxtGeocode.setText("");
                }

                break;

        }
    }

    /**
     * Builds one photo container: loads ImagesStorageDir/filePath.jpg, scales an ImageView to the
     * screen width, tags it with filePath, and adds a caption EditText prefilled with caption.
     * Used for new photos with an empty caption and by AsyncLoadInfo for saved ones; a file that
     * cannot be decoded adds nothing.
     */
    private void addImageView(String filePath, String caption) {

        final LinearLayout linearLayout = new LinearLayout(LawatanActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        // The long-press handler sits on the container, so v is the container itself and is what
        // gets removed from mllImages.
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {

                final CharSequence[] options = {"Hapuskan gambar", "Batal"};
                AlertDialog.Builder builder = new AlertDialog.Builder(LawatanActivity.this);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (options[item].equals("Hapuskan gambar")) {
                            // Scans the container's children to find the ImageView, whose tag
                            // holds the file name.
                            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                                if (linearLayout.getChildAt(j) instanceof ImageView) {
                                    ImageView lImageview = (ImageView) linearLayout.getChildAt(j);
                                    final String lsImagePath = lImageview.getTag().toString();
                                    // In New mode the file is deleted at once; in Edit mode the
                                    // name is queued in mDeletedMediaList and the file is deleted
                                    // only when the submit task runs.
                                    if(!msStatus.equals("Edit")) {
                                        File mediaStorageDir = new File(mDBHelper.ImagesStorageDir);
                                        String picturePath = mediaStorageDir.getPath() + File.separator + lsImagePath + ".jpg";
                                        File pictureFile = new File(picturePath);
                                        try {
                                            if (pictureFile.exists())
                                                pictureFile.delete();
                                        } catch (Exception e) {
                                            Log.d(TAG, "pictureFile.delete() error : " + e.toString());
                                        }
                                    }else{
                                        mMapMedia = new HashMap<String, String>();
                                        mMapMedia.put("imagePath", lsImagePath);
                                        mDeletedMediaList.add(mMapMedia);

                                    }
                                }
                            }
                            // Removing the container also drops its caption, so the submit loop
                            // will no longer see or save this photo.
                            mllImages.removeView(v);
                            mnImgCount--;
                            // Updating the label right after the decrement keeps the button count
                            // equal to the visible photos.
                            updateImageCount();

                        } else if (options[item].equals("Batal")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });

        // Only the width is used below; the height is read but not used for sizing.
        Point size = mFunc.getWindowSize();

        int deviceWidth = size.x;
        int deviceHeight = size.y;

        Bitmap bitmap = null;

        File mediaStorageDir = new File(mDBHelper.ImagesStorageDir);
        String picturePath = mediaStorageDir.getPath() + File.separator + filePath + ".jpg";

        File pictureFile = new File(picturePath);

        // The whole file is decoded at full size; any exception is logged and leaves bitmap null.
        try {
            FileInputStream stream = new FileInputStream(pictureFile);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            Log.d(TAG, "load maklumbalas photo error : " + e.toString());
        }

        // A missing or unreadable file adds no image.
        if (bitmap == null)
            return;

        Integer bitmapWidth = bitmap.getWidth();
        Integer bitmapHeight = bitmap.getHeight();

        ImageView imageView = new ImageView(LawatanActivity.this);

        // The expression is the image height after scaling to the device width. For a 4000x3000
        // photo on a 1080-wide screen it is 3000*1080/4000 = 810, below 1080, so the view is a
        // 1080 square; a 3000x4000 photo gives 1440, which becomes the view height.
        if (bitmapHeight * deviceWidth / bitmapWidth < deviceWidth) {
            layoutParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, deviceWidth);
        } else {
            // Multiplying before dividing keeps integer precision; 4000*1080 is 4,320,000, well
            // within int range.
            int scaledHeight = bitmapHeight * deviceWidth / bitmapWidth;
            layoutParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, scaledHeight);
        }

        // Margins here are raw pixels, not density-independent units.
        layoutParams.setMargins(0, 10, 0, 0);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);

        // CENTER_CROP fills the square box used for wide photos by cropping the sides instead of
        // letterboxing.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        // The tag is the only link from the view back to the file and later to the PhotoPath
        // column; deletion, back handling and submit all read it.
        imageView.setTag(filePath);

        EditText editText = new EditText(LawatanActivity.this);
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Indents the caption box 60 pixels on each side.
        editLayoutParams.setMargins(60, 0, 60, 0);
        editText.setLayoutParams(editLayoutParams);

        editText.setHint("Tambah Penerangan...");

        if (!caption.equals(""))
            editText.setText(caption);

        // The container is added to mllImages first and its children after; the readers check
        // children by type, so their order inside the container does not matter.
        mllImages.addView(linearLayout);
        linearLayout.addView(imageView);
        linearLayout.addView(editText);
        // Focus moves to the new caption so the user can type a description straight away.
        editText.requestFocus();

        mnImgCount++;
        updateImageCount();
        // Adding any photo hides the "needs a photo" error shown by the submit button.
        mtxtError1.setVisibility(View.GONE);
    }

    private void updateImageCount() {
        // The label shows the running count, for example "Tambah gambar (2)" after two photos.
        mBtnAddImage.setText("Tambah gambar (" + mnImgCount + ")");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            // onConnected follows a successful connection and hands the client to the autocomplete
            // adapter.
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // The adapter drops the client before it is disconnected, so no suggestion request is
            // made on a disconnected client.
            mPlaceArrayAdapter.setGoogleApiClient(null);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was not
        // registered would throw.
        unregisterReceiver(mSycnDataBroadcastReceiver);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mPlaceArrayAdapter != null)
            mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
        guessCurrentPlace();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (mPlaceArrayAdapter != null)
            mPlaceArrayAdapter.setGoogleApiClient(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so the discard prompt applies there
            // too.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        if (mllImages.getChildCount() > 0 || mspBersama1.getSelectedItemPosition() > 0
                || mspBersama2.getSelectedItemPosition() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // "Buang" discards: in New mode each photo file is deleted before
                        // finishing, while in Edit mode the files are kept because saved rows
                        // refer to them.
                        case DialogInterface.BUTTON_POSITIVE:
                            if(msStatus.equals("New"))
                            {
                                //tiada guna simpan gambar jika buang perubahan
                                for (int i = 0; i < mllImages.getChildCount(); i++) {
                                    LinearLayout lLinearLayout = (LinearLayout) mllImages.getChildAt(i);

                                    for (int j = 0; j < lLinearLayout.getChildCount(); j++) {
                                        if (lLinearLayout.getChildAt(j) instanceof ImageView) {
                                            ImageView lImageview = (ImageView) lLinearLayout.getChildAt(j);
                                            String lsImagePath = lImageview.getTag().toString();

                                            File mediaStorageDir = new File(mDBHelper.ImagesStorageDir);
                                            String picturePath = mediaStorageDir.getPath() + File.separator + lsImagePath + ".jpg";

                                            File pictureFile = new File(picturePath);

                                            try {
                                                if (pictureFile.exists())
                                                    pictureFile.delete();
                                            } catch (Exception e) {
                                                Log.d(TAG, "pictureFile.delete() error : " + e.toString());
                                            }
                                        }
                                    }
                                }
                            }
                            finish();
                            break;

                        // "Simpan" only closes the dialog and leaves the form as it is, so the
                        // user stays on the screen.
                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must choose one of the two buttons.
            builder.setCancelable(false);
            builder.setTitle("Buang Perubahan?");
            builder.setMessage("Jika anda kembali sekarang, draf anda akan dibuang.").setPositiveButton("Buang", dialogClickListener)
                    .setNegativeButton("Simpan", dialogClickListener).show();
        } else
            super.onBackPressed();
    }

    /**
     * Saves the whole form in one database transaction: it reads the form, tries for a fresh
     * device location, inserts or updates the visit row, and in Edit mode deletes queued photo
     * files and this VHID's unsent photo rows before inserting one photo row per container. Any
     * exception skips setTransactionSuccessful and marks the submit as failed.
     */
    private class AsyncSumitLawatan extends AsyncTask<Void, Void, Void> {
        /**
         * Set true at the start of doInBackground and false in its catch; onPostExecute reads it
         * to choose the success or failure path.
         */
        Boolean lbApply;
        ContentValues values;
        String lsPegawai;
        String lsCatitan;
        String lsBersama;
        String lsBersama1;
        String lsBersama2;
        String lslatLng;
        String lslatLngAuto;
        String lsImagePath;
        String lsPenerangan;

        LinearLayout lLinearLayout;
        ImageView lImageview;
        EditText lEditText;
        SpinnerObject spinnerObject;

        /**
         * The location service is fetched when the task is constructed on the UI thread, before
         * doInBackground runs.
         */
        private final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                mDBHelper.openDB();
                // Everything up to setTransactionSuccessful runs inside this transaction, and the
                // finally block always ends it and closes the database.
                mDBHelper.beginTransaction();

                lbApply = true;

                // The stored officer is always the session user; the disabled mspPegawai spinner
                // only displays it.
                lsPegawai = mSession.getUserID();

                lsCatitan = mtxtCatitan.getText().toString();

                // If the spinners were never filled, the selected item is null and the exception
                // path marks the submit as failed.
                spinnerObject = (SpinnerObject) mspBersama1.getSelectedItem();
                lsBersama1 = spinnerObject.sValue;

                spinnerObject = (SpinnerObject) mspBersama2.getSelectedItem();
                lsBersama2 = spinnerObject.sValue;

                // For example, "Tiada" on both spinners gives two empty values and "N"; any chosen
                // co-officer on either spinner gives "Y".
                if(lsBersama1.equals("") && lsBersama2.equals(""))
                    lsBersama = "N";
                else
                    lsBersama = "Y";

                lslatLng = "";
                if (mlatLng != null) {
                    // Stored as "latitude,longitude" from the doubles, for example LatLng(1.5,
                    // 103.25) becomes "1.5,103.25", the format AsyncLoadInfo splits on reload.
                    lslatLng = mlatLng.latitude + "," + mlatLng.longitude;
                    Log.d(TAG, "lslatLng = " + mlatLng.latitude);
                }

                try {

                    // A fresh location is only attempted when GPS or network location is enabled;
                    // otherwise the stored fallback is used directly.
                    if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {

                      /*----------Get GPS---------*/
                        mlatLngAutoNew = null;
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                        LocationListener mlocListener = new MyLocationListener();
                        Criteria crit = new Criteria();
                        crit.setAccuracy(Criteria.ACCURACY_LOW);
                        // The later setAccuracy call replaces the earlier one, so the criteria ask
                        // for fine accuracy.
                        crit.setAccuracy(Criteria.ACCURACY_FINE);


                        // Only enabled providers are considered; a null result makes the request
                        // below throw, which the outer catch logs.
                        String provider = locationManager.getBestProvider(crit, true);

                        // The fix is delivered on the main thread while this thread waits for it.
                        locationManager.requestLocationUpdates(provider, 61000, 250, mlocListener, Looper.getMainLooper());   //61sec, 250m

                        // wait up to 10 seconds for a location fix
                        long startTime = System.currentTimeMillis();
                        // Checks every two seconds for at most ten: checks at 0, 2, 4, 6 and 8
                        // seconds pass the time test, the fifth sleep ends near 10 seconds and the
                        // loop stops. A location arriving at 3 seconds is noticed at the 4-second
                        // check.
                        while (mlatLngAutoNew == null && (System.currentTimeMillis() - startTime < 10000)) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                            }

                        }
                        // Updates are removed whether or not a location arrived, so the listener
                        // does not keep running after submit.
                        locationManager.removeUpdates(mlocListener);

                    }
                } catch (Exception e) {
                    // Location errors, such as no matching provider, are only logged; the submit
                    // continues with the fallback location.
                    Log.d(TAG, "auto gps error :" + e.toString());
                }

                    /*----------Get LatLong---------*/

                lslatLngAuto = "";

                // use the fresh location if one was received
                if (mlatLngAutoNew != null) {
                    // The fresh location wins; mlatLngAuto is used only when none arrived, and
                    // with neither the column is stored as "".
                    lslatLngAuto = mlatLngAutoNew.latitude + "," + mlatLngAutoNew.longitude;
                    Log.d(TAG, "lslatLngAuto = " + lslatLngAuto);
                }
                // otherwise fall back to the previously known location
                else if (mlatLngAuto != null) {
                    lslatLngAuto = mlatLngAuto.latitude + "," + mlatLngAuto.longitude;
                    Log.d(TAG, "lslatLngAuto = " + lslatLngAuto);
                }

                if(msStatus.equals("New"))
                {
                    // A new visit gets its local ID from Func, built from the current date stamp,
                    // before the row is inserted.
                    msLawatID =  mFunc.getNextNo(mFunc.getCurDateStamp(), true);
                    Log.d(TAG, "msLawatID = " +msLawatID);

                    values = new ContentValues();
                    values.put("LLocalID",msLawatID);
                    values.put("LVHID", mnVHID);
                    values.put("LTLawatan", "");
                    values.put("LLawatanMasa", "");
                    values.put("LPegawai",lsPegawai);
                    values.put("LCatitan",lsCatitan);
                    values.put("LLawatanBersama", lsBersama);
                    values.put("LPegawaiLain1",lsBersama1);
                    values.put("LPegawaiLain2",lsBersama2);
                    values.put("LGPSCoordinate", lslatLng);
                    values.put("LGPSCoordinateAuto", lslatLngAuto);
                    // Sync 0 is the value the Edit reload query filters on, so a saved row can be
                    // reopened until its Sync value changes.
                    values.put("Sync", 0);
                    values.put("LUserID", mSession.getUserID());

                    mDBHelper.insert("VHKesDLawat", values);
                    Log.d(TAG, "insert lawatan " + values.toString());
                }
                else if(msStatus.equals("Edit"))
                {
                    // The update touches only the form fields and Sync; LLocalID, LVHID and the
                    // date and time columns stay as stored.
                    values = new ContentValues();
                    values.put("LPegawai",lsPegawai);
                    values.put("LCatitan",lsCatitan);
                    values.put("LLawatanBersama", lsBersama);
                    values.put("LPegawaiLain1",lsBersama1);
                    values.put("LPegawaiLain2",lsBersama2);
                    values.put("LGPSCoordinate", lslatLng);
                    values.put("LGPSCoordinateAuto", lslatLngAuto);
                    values.put("Sync", 0);
                    values.put("LUserID", mSession.getUserID());

                    // The row is matched by the local ID received in the LID extra.
                    mDBHelper.update("VHKesDLawat", values, "LLocalID =?",
                            new String[]{msLawatID.toString()}
                    );
                    Log.d(TAG, "update Lawatan " + values.toString() + " WHERE LawatID = " + msLawatID.toString());

                    // Deletes the files of photos removed during this edit; a file already gone is
                    // skipped by the exists check.
                    if(!mDeletedMediaList.isEmpty()) {
                        for (int i = 0 ; i < mDeletedMediaList.size() ; i++) {

                                File mediaStorageDir = new File(mDBHelper.ImagesStorageDir);
                                String picturePath = mediaStorageDir.getPath() + File.separator + mDeletedMediaList.get(i).get("imagePath") + ".jpg";
                                File pictureFile = new File(picturePath);
                                Log.d(TAG, "pictureFile = " + pictureFile.toString());
                                try {
                                    if (pictureFile.exists())
                                        pictureFile.delete();
                                } catch (Exception e) {
                                    Log.d(TAG, "pictureFile.delete() error : " + e.toString());
                                }
                        }
                    }

                    // Removes every unsent photo row of this VHID, and the loop below re-inserts
                    // one row per container on screen, so the screen's photo list replaces the
                    // stored one.
                    mDBHelper.delete("VHKesDPhoto", "PhotoVHID =? AND PhotoSync =? ",
                            new String[]{mnVHID.toString(), "0"});
                    Log.d(TAG, "delete table Media, VHID = " + mnVHID.toString() + " AND status =  0)");


                }
                // Runs in both modes: each container yields one photo row carrying its tagged file
                // name and caption.
                for (int i = 0; i < mllImages.getChildCount(); i++) {
                    lLinearLayout = (LinearLayout) mllImages.getChildAt(i);

                    lsImagePath = "";
                    lsPenerangan = "";

                    // Children are recognised by type: the ImageView gives the file name and the
                    // EditText gives the caption; a container missing either leaves that field "".
                    for (int j = 0; j < lLinearLayout.getChildCount(); j++) {
                        if (lLinearLayout.getChildAt(j) instanceof ImageView) {
                            lImageview = (ImageView) lLinearLayout.getChildAt(j);
                            lsImagePath = lImageview.getTag().toString();

                        } else if (lLinearLayout.getChildAt(j) instanceof EditText) {
                            lEditText = (EditText) lLinearLayout.getChildAt(j);
                            lsPenerangan = lEditText.getText().toString();

                        }
                    }

                    values = new ContentValues();
                    // PhotoID, PhotoName and PhotoNameSub are stored empty, and PhotoSync 0
                    // matches the rows deleted and reloaded in Edit mode.
                    values.put("PhotoID", "");
                    values.put("PhotoVHID", mnVHID);
                    values.put("PhotoName", "");
                    values.put("PhotoDescription", lsPenerangan);
                    values.put("PhotoPath", lsImagePath);
                    values.put("PhotoNameSub", "");
                    values.put("PhotoSync", 0);
                    values.put("PhotoUserID", mSession.getUserID());

                    mDBHelper.insert("VHKesDPhoto", values);
                    Log.d(TAG, "insert Media " + values.toString());
                }

                // Reached only when every insert, update and delete above completed without an
                // exception.
                mDBHelper.setTransactionSuccessful();
            } catch (Exception e) {
                lbApply = false;
                Log.d(TAG, "submitLawatan() = " + e.toString());
            } finally {
                // Runs on success and failure alike, so the database is always closed after the
                // transaction ends.
                mDBHelper.endTransaction();
                mDBHelper.closeDB();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // A new non-cancelable dialog is created and shown each run, so the user cannot
            // interact with the form while the task waits for a location and writes.
            mDialog = new ProgressDialog(LawatanActivity.this);
            mDialog.setMessage("Hatar Lawatan...");
            mDialog.setCancelable(false);
            mDialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            mDialog.dismiss();

            // On success the screen closes and MainActivity is brought to the top; on failure the
            // form stays open with everything entered.
            if (lbApply) {
                Toast.makeText(getApplicationContext(), "Hantar lawatan bejaya.", Toast.LENGTH_LONG).show();
                finish();
                Intent in = new Intent(getBaseContext(), MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
            } else
                Toast.makeText(getApplicationContext(), "Hantar lawatan gagal.", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Loads data for the form. With refresh on and a network, it replaces the PIC table from the
     * web service; without refresh in Edit mode, it reads the saved visit and its unsent photos.
     * It then reads PIC into a spinner array with "Tiada" at index 0, and onPostExecute binds the
     * spinners and restores the saved values.
     */
    private class AsyncLoadInfo extends AsyncTask<Void, Void, Void> {
        JSONArray jArray;
        JSONObject jObject;
        JSONObject oneObject;
        ContentValues values;
        Cursor cursor;

        SpinnerObject[] mSpinnerObject = null;
        String sValueBersama1 = "";
        String sValueBersama2 = "";
        String sValueCatitan;
        String sValueGeocode = "";
        HashMap<String,String> mapMedia;
        Boolean bFailureSpinner;
        Boolean bRefreshSpinner;
        ArrayList<HashMap<String,String>> MediaList;

        /**
         * The flag chooses between the download path and the local reload path; onCreate passes
         * false.
         */
        public AsyncLoadInfo(boolean lbRefresh) {
            this.bRefreshSpinner = lbRefresh;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                mDBHelper.openDB();
                bFailureSpinner = false;

                if (bRefreshSpinner) {
                    // Without a network the task returns at once, mSpinnerObject stays null, and
                    // onPostExecute leaves the form as it is.
                    if (!mFunc.isNetworkAvailable())
                        return null;

                    try {
                        mDBHelper.beginTransaction();

                        // The old rows are deleted inside the transaction, so they are only
                        // replaced when the transaction is marked successful after the download.
                        mDBHelper.sqlCommand("DELETE FROM PIC");

                        jObject = mWebServicesCall.PIC();

                        // A null reply or an exception returns from inside the try; the finally
                        // block still ends the transaction without marking it successful.
                        if (jObject == null) {
                            bFailureSpinner = false;
                            return null;
                        }

                        jArray = jObject.getJSONArray("d");

                        if (jArray.length() > 0) {
                            // If the first element has an "R" key, the task returns before
                            // inserting anything and before marking the transaction successful.
                            if(jArray.getJSONObject(0).has("R")) {
                                bFailureSpinner = false;
                                return null;
                            }
                            for (int j = 0; j < jArray.length(); j++) {
                                oneObject = jArray.getJSONObject(j);
                                values = new ContentValues();

                                // Each element must have UserID and Nama; a missing key throws and
                                // the download path returns through the catch.
                                values.put("UserID", oneObject.getString("UserID"));
                                values.put("Nama", oneObject.getString("Nama"));
                                mDBHelper.insert("PIC", values);
                                Log.d(TAG, "insert PIC " + values.toString());

                            }
                        }

                        mDBHelper.setTransactionSuccessful();

                    } catch (Exception e) {
                        Log.d(TAG, "Error :" + e.toString());

                        bFailureSpinner = false;
                        return null;
                    } finally {
                        mDBHelper.endTransaction();
                    }
                }
                else{
                    if(msStatus.equals("Edit")){
                        // The string values are passed through SqlQuotes before being joined into
                        // the SQL, while the VHID is inserted as a number.
                        String lsQuerySelect="SELECT * FROM VHKesDLawat WHERE LVHID = "
                                + String.valueOf(mnVHID) + " AND LLocalID = "+mFunc.SqlQuotes(msLawatID)+" AND Sync"
                                + " = 0" + " AND LUserID = "+mFunc.SqlQuotes(mSession.getUserID());

                        // Photos are matched by VHID, unsent status and user, the same criteria
                        // the submit task deletes by.
                        String lsQuerySelectMedia ="SELECT * FROM VHKesDPhoto WHERE PhotoVHID = "
                                + String.valueOf(mnVHID) + " AND PhotoSync = 0" + " AND "
                                +"PhotoUserID = "+mFunc.SqlQuotes(mSession.getUserID());

                        Cursor cursorLawatan;
                        Boolean lbExist = false;
                        try {
                            cursorLawatan = mDBHelper.select(lsQuerySelect);
                            Log.d(TAG,lsQuerySelect);

                            // Only the first matching visit row is read; with no row, lbExist
                            // stays false and no photos are loaded.
                            if (cursorLawatan != null && cursorLawatan.moveToFirst()) {
                                lbExist =true;
                                sValueBersama1 = cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LPegawaiLain1"));
                                sValueBersama2 = cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LPegawaiLain2"));
                                sValueCatitan = cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LCatitan"));

                                if (!cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LGPSCoordinate")).equals(""))
                                {
                                    // Reverses the submit format: "1.5,103.25" splits into "1.5"
                                    // and "103.25" and becomes LatLng(1.5, 103.25).
                                    String[] lslatlong =  cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LGPSCoordinate")).split(",");
                                    Log.d("lslatLong",lslatlong.toString());
                                    double ldlatitude = Double.parseDouble(lslatlong[0]);
                                    double ldlongitude = Double.parseDouble(lslatlong[1]);
                                    mlatLng = new LatLng(ldlatitude,ldlongitude);
                                    // The raw stored string, not LatLng's text form, is what
                                    // onPostExecute shows in the geocode label.
                                    sValueGeocode = cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LGPSCoordinate"));
                                }
                                else {
                                    // An empty stored coordinate clears any place already held in
                                    // mlatLng.
                                    mlatLng = null;
                                }

                                if (!cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LGPSCoordinateAuto")).equals(""))
                                {

                                    String[] lslatlong = cursorLawatan.getString(cursorLawatan.getColumnIndexOrThrow("LGPSCoordinateAuto")).split(",");
                                    Log.d("lslatLong",lslatlong.toString());
                                    double ldlatitude = Double.parseDouble(lslatlong[0]);
                                    double ldlongitude = Double.parseDouble(lslatlong[1]);
                                    // The reloaded device location becomes the submit fallback if
                                    // no fresh location arrives next time.
                                    mlatLngAuto = new LatLng(ldlatitude,ldlongitude);
                                }
                            }   cursorLawatan.close();

                            // Photos are only looked up when the visit row was found.
                            if(lbExist) {
                                MediaList = new ArrayList<HashMap<String,String>>() ;
                                Cursor cursorMedia = mDBHelper.select(lsQuerySelectMedia);
                                Log.d(TAG,lsQuerySelectMedia);

                                if (cursorMedia != null && cursorMedia.moveToFirst()) {
                                    do {
                                        mapMedia = new HashMap<String, String>();

                                        // Each entry keeps the file name and caption that
                                        // addImageView needs to rebuild the container.
                                        mapMedia.put("PhotoPath", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoPath")));
                                        mapMedia.put("PhotoDescription", cursorMedia.getString(cursorMedia.getColumnIndexOrThrow("PhotoDescription")));
                                        MediaList.add(mapMedia);
                                    } while (cursorMedia.moveToNext());

                                } cursorMedia.close();
                            }
                        }catch (Exception e){
                            // Any error while reloading the saved visit closes the screen.
                            LawatanActivity.this.finish();
                            Log.d(TAG,"Error = "+e.toString()) ;
                        } finally {
                            mDBHelper.closeDB();
                        }
                    }
                }

                // Both paths end here; names sort by Nama, so spinner order follows the names, not
                // the user IDs.
                cursor = mDBHelper.select("SELECT * FROM PIC ORDER BY Nama");

                if (cursor != null && cursor.moveToFirst()) {
                    // One slot more than the row count: for 3 PIC rows the array has 4 entries,
                    // "Tiada" at 0 and rows 0 to 2 at indexes 1 to 3.
                    mSpinnerObject = new SpinnerObject[cursor.getCount() + 1];

                    // The "Tiada" entry carries an empty value, which submit reads as no
                    // co-officer chosen.
                    mSpinnerObject[0] = new SpinnerObject("Tiada","",0);

                    do {
                        mSpinnerObject[cursor.getPosition() + 1] = new SpinnerObject(cursor.getString(cursor.getColumnIndexOrThrow("Nama")), cursor.getString(cursor.getColumnIndexOrThrow("UserID")), 0);
                    } while (cursor.moveToNext());
                }   cursor.close();

            } catch (Exception e) {
                // Any error here is only logged; a null spinner array then leaves the spinners
                // unbound in onPostExecute.
                Log.d(TAG, "Error :" + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Everything below, including the saved note, place and photos, is applied only when
            // the spinner array was built.
            if (mSpinnerObject != null) {
                ArrayAdapter spinnerArrayAdapter;

                // One adapter is shared by all three spinners, and each item is shown using its
                // toString.
                spinnerArrayAdapter = new ArrayAdapter(
                        LawatanActivity.this,
                        android.R.layout.simple_list_item_1,
                        mSpinnerObject
                );

                mspPegawai.setAdapter(spinnerArrayAdapter);
                // The officer spinner is set to the session user and disabled; submit uses the
                // session user anyway.
                mspPegawai.setSelection(mFunc.getIndex(mspPegawai, mSession.getUserID(), 0));
                mspPegawai.setEnabled(false);

                mspBersama1.setAdapter(spinnerArrayAdapter);
                // Saved co-officers are reselected by their stored value; an empty value keeps the
                // default first entry.
                if(!sValueBersama1.equals("")) {
                    mspBersama1.setSelection(mFunc.getIndex(mspBersama1, sValueBersama1, 0));
                }

                mspBersama2.setAdapter(spinnerArrayAdapter);
                if(!sValueBersama2.equals("")) {
                    mspBersama2.setSelection(mFunc.getIndex(mspBersama2, sValueBersama2, 0));
                }

                // The note and the place of an edited visit are shown here, on the UI thread.
                if(msStatus.equals("Edit"))
                    mtxtCatitan.setText(sValueCatitan);
                // Only a stored non-empty coordinate makes the geocode label visible.
                if(!sValueGeocode.equals("")) {
                    mtxtGeocode.setVisibility(View.VISIBLE);
                    mtxtGeocode.setText(sValueGeocode);
                }

                // MediaList is filled only in Edit mode when the visit row exists; each saved
                // photo is rebuilt through addImageView, which also raises the photo count.
                if(MediaList != null && !MediaList.isEmpty())
                {
                    for(int i = 0 ; i<MediaList.size() ; i++)
                    {
                        addImageView(MediaList.get(i).get("PhotoPath"),MediaList.get(i).get("PhotoDescription"));
                    }
                }

            }
        }
    }

    /**
     * Only onLocationChanged does any work; it runs on the main looper given in
     * requestLocationUpdates and hands the location to the waiting submit task.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            // Setting this field is the signal that ends the submit task's wait loop early.
            mlatLngAutoNew = new LatLng(loc.getLatitude(),loc.getLongitude());

            Log.d(TAG,"Latitude = "+ loc.getLatitude() +"Longitude = "+ loc.getLongitude());

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
}
