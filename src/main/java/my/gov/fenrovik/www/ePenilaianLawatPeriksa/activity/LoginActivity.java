/*
 * Logs the user in against the remote web service, then copies that user's server data into the
 * local database before opening the main screen. A button click starts AsyncLogin, and only a
 * successful login starts AsyncSyncDataFromServer. The two tasks share the typed credentials, the
 * progress dialog and the login timestamp through fields of the activity. The sync task replaces
 * the PIC table, adds only inspection cases that are not yet stored locally, records the sync
 * dates in the User table and the session, and registers the device with Google Cloud Messaging.
 * Only after all of that is the session marked as logged in.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.ClearableEditText;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.DBHelper;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.Func;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.SessionManager;
import my.gov.fenrovik.www.ePenilaianLawatPeriksa.model.WebServicesCall;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {
	
	/**
	 * Passed as the sender to GoogleCloudMessaging.register during the sync step.
	 */
	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	private static final String TAG = "LoginActivity";
	private GoogleCloudMessaging mGcm;
	private ClearableEditText metUserID, metPass;
	/**
	 * Captured in the click handler before any task starts; both background tasks read them, and
	 * the sync task also sends the password when registering the device token.
	 */
	private String msUserID, msPass;
	private Button mbtnLogin;
	/**
	 * Shared by both tasks: AsyncLogin dismisses its dialog before the sync task replaces this
	 * field with a horizontal progress dialog.
	 */
	private ProgressDialog mDialog;
	private SessionManager mSession;
	private DBHelper mDBHelper;
	private WebServicesCall mWebServicesCall;
	private Func mFunc;
	/**
	 * msLoginDateTime comes from the login reply and is the fallback sync stamp when no case
	 * supplies one; msRegID is filled by the sync task and saved into the session on success.
	 */
	private String msLoginDateTime, msRegID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mSession = new SessionManager(LoginActivity.this);
		mDBHelper = DBHelper.getInstance(LoginActivity.this);
		mFunc = new Func(LoginActivity.this);
		mWebServicesCall = new WebServicesCall(LoginActivity.this);
        
        metUserID = (ClearableEditText) findViewById(R.id.etUserID);
        metUserID.setHint("Nama Pengguna");/*Hint*/ 
        metUserID.maxLines(1);
        metUserID.singleLine(true);
        metUserID.setUpperCase();//editText upper case.
        metPass = (ClearableEditText) findViewById(R.id.etPass);
        metPass.setHint("Kata Laluan");
        metPass.maxLines(1);
        metPass.singleLine(true);
        metPass.setPassInputType();//editText password input type
        
        // In development mode the fields are pre-filled, so a single tap on the login button is
        // enough.
        if (mSession.getDevelopmentMode().equals("1")) {
        	metUserID.setText("DEVUSER");
        	metPass.setText("YOUR_PASSWORD");
        	Toast.makeText(getApplicationContext(), "Development Mode.", Toast.LENGTH_LONG).show();
        }
        
        mbtnLogin = (Button) findViewById(R.id.btnLogin);
        mbtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user ID is checked before the password, so only the first missing field is
                // reported.
                if (metUserID.getText().length() != 0 && metUserID.getText().toString() != "") {
                	if (metPass.getText().length() != 0 && metPass.getText().toString() != "") {
                		msUserID = metUserID.getText().toString();
                    	msPass = metPass.getText().toString();
                    	
                    	// The network is checked only after both fields are filled in; with no
                    	// connection no task is started.
                    	if (mFunc.isNetworkAvailable()) {
                			new AsyncLogin().execute();
                		} else {
                			Toast.makeText(getApplicationContext(), "Tiada internet.", Toast.LENGTH_LONG).show();
                		}
                	}else{
                		Toast.makeText(getApplicationContext(),"Sila masukkan Kata Laluan.", Toast.LENGTH_LONG).show();
                	}
                }else{ 
                	Toast.makeText(getApplicationContext(),"Sila masukkan ID.", Toast.LENGTH_LONG).show();
                } 
            }
        });
    }
    
    @Override
    public void onBackPressed() {
    	// Closes this screen and sends the user to the home launcher rather than back to any
    	// earlier activity.
    	finish();
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }
    
    /**
     * Sends the credentials to the login service off the UI thread and leaves the outcome in
     * bFailure and map for onPostExecute.
     */
    private class AsyncLogin extends AsyncTask<Void, Void, Void> {
    	HashMap<String, String> map;
    	JSONArray jArray;
    	JSONObject jObject, oneObject;
    	Boolean bFailure;
    	
    	protected void onPreExecute() {
			mDialog = new ProgressDialog(LoginActivity.this);
			mDialog.setMessage("Log masuk...");
			mDialog.setCancelable(false);
			mDialog.show();
		}

		/**
		 * On success, map holds the credentials, name, position and formatted server time; on
		 * failure, it may hold a "failure" code instead.
		 */
		protected Void doInBackground(Void... Params) {
			map = new HashMap<String, String>();
			
			try {
		        jObject = WebServicesCall.Login(msUserID, msPass);
				// Failure is the default, so a null reply or an empty "d" array stays a failure
				// with no code in map.
				bFailure = true;
		        if (jObject != null) {
			    	jArray = jObject.getJSONArray("d");
					if (jArray.length() > 0) {
						oneObject = jArray.getJSONObject(0);
			    		// A row carrying "R" is an error reply; its code is stored for
			    		// onPostExecute to turn into a message.
			    		if (oneObject.has("R")) {
			    			map.put("failure", oneObject.getString("R"));
			    			bFailure = true;
			    		} else { 
		    				map.put("UserID", msUserID);
							map.put("UserPass", msPass);
			    			map.put("UserNama", oneObject.getString("UserNama"));
			    			map.put("UserPosition", oneObject.getString("UserPosition"));
			    			// Kept so the sync task can fall back to the login time when no case
			    			// row brings its own ServerDateTime.
			    			map.put("ServerDateTime", mFunc.getDateTimeFormatFromJSONString(oneObject.getString("ServerDateTime")));
			    			bFailure = false;
						} 
					}       
		        } else {
		        	bFailure = true;
		        } 
			} catch(Exception e){
				bFailure = true;
				Log.d("LoginActivity", "Error : " + e.toString());
				// Any parse or network exception becomes code E5, which onPostExecute shows
				// through its generic else-branch message.
				map.put("failure", "E5");
			} 
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mDialog.dismiss();
			
			// On success the session receives the credentials, but the login itself is only marked
			// after the sync finishes.
			if (bFailure == false) {//Login is successful
				mSession.createSession(map.get("UserID"), map.get("UserPass"),map.get("UserNama"),map.get("UserPosition"));
				msLoginDateTime = map.get("ServerDateTime");

				// The sync runs on the thread-pool executor; this dialog is already dismissed
				// above, and the sync task shows its own.
				new AsyncSyncDataFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				
				// A failure with no code means a null or empty reply, and it gets the "try again"
				// message instead of a coded one.
				if (map.get("failure") != null) {
					if (map.get("failure").equals("E1")) {//"Wrong userID or Password"
						Toast.makeText(getApplicationContext(), "Kesalahan nama pengguna atau kata laluan. Sila cuba sekali lagi.", Toast.LENGTH_SHORT).show();
					} else if (map.get("failure").equals("E2")) {//"Incomplete registration, Please contact system administrator."
						Toast.makeText(getApplicationContext(), "Nama pengguna belum aktif.", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), "Kesalahan.", Toast.LENGTH_SHORT).show();
					} 
				} else {
					Toast.makeText(getApplicationContext(), "Kesalahan. Sila cuba sekali lagi.", Toast.LENGTH_SHORT).show();
				}
			}
		}/*end onPostExecute*/
    }/*end AsyncLogin*/
    
    /**
     * Fills the local database for the logged-in user inside one transaction and reports its
     * progress through msProgressMessage and publishProgress; mbSuccessSyncData decides whether
     * onPostExecute completes the login.
     */
    private class AsyncSyncDataFromServer extends AsyncTask<Void, Integer, Void> {
    	Cursor cursor;
		JSONArray jArray,jArrayD, jArrayMedia;
		JSONObject jObject,jObjectD, jObjectMedia, oneObject,oneObjectD, oneObjectMedia;
		HashMap<String, String> map;
		ContentValues values;
		Boolean mbExist, mbExistUser, mbSuccessSyncData;
		Integer mnVHID, mnKesCount;
		String msLastSyncDate, msLastSyncDateNew, msIsAutoUpload, msIsAutoUploadWifi, msProgressMessage="Dalam proses, Sila tunggu...", msServerDateTime;
    	
    	//onPreExecute is executed in UI Thread
	    @Override
		protected void onPreExecute() {
	    	mDialog = new ProgressDialog(LoginActivity.this);
	    	mDialog.setMessage("Sync data, Sila tunggu...");
	    	mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.setMax(100);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setProgress(0);
			mDialog.show();
	    }
	    
		protected Void doInBackground(Void... Params) {
			try {
				// The fields are reset on every run, so values left over from an earlier run
				// cannot leak into the date and registration logic below.
				mbSuccessSyncData = true;
				msRegID = "";
				msLastSyncDate = "";
				msLastSyncDateNew = "";
				msIsAutoUpload = "";
				msIsAutoUploadWifi = "";
				msServerDateTime = "";

				mDBHelper.openDB();
				// Every early return below skips setTransactionSuccessful, so the finally block
				// ends the transaction without it being marked successful.
				mDBHelper.beginTransaction();
				/********Get users data*************************************************/
				mDBHelper.sqlCommand("DELETE FROM " + DBHelper.TABLE_PIC);
				jObject = mWebServicesCall.PIC();
				if (jObject == null) {
		   			mbSuccessSyncData = false;
	    			return null;
	    		}	
	        	jArray = jObject.getJSONArray("d");
				if (jArray.length() > 0) {
					// An error row in first position aborts the whole sync, and the "R" code is
					// only written to the log.
					if (jArray.getJSONObject(0).has("R")) {
						mbSuccessSyncData = false;
						Log.d("LoginActivity", "PIC failure 'R' = " + jArray.getJSONObject(0).getString("R"));
						return null;
					} else {
						for (int i=0; i < jArray.length();i++) {
							oneObject = jArray.getJSONObject(i);
							values = new ContentValues();
							values.put("UserID", oneObject.getString("UserID"));
							values.put("Nama", oneObject.getString("Nama"));
							mDBHelper.insert("PIC", values);
							Log.d("LoginActivity","insert PIC " + values.toString());
		            		
							msProgressMessage= "Sync PIC\n (" + (i+1) + " / " + jArray.length() + ")";
			        		// The progress value is computed before the step counts: with 4 rows
			        		// it publishes 0, 25, 50 and 75, so the bar never reaches 100 in this
			        		// loop.
			        		publishProgress((i * 100) / jArray.length());
						}
					}
				}
				/*CHECK NEW USER or OLD USER*/
				mbExistUser = false;
	    		// A stored User row marks a returning user and supplies the saved sync dates and
	    		// auto-upload flags for the session.
	    		cursor=mDBHelper.select("SELECT * FROM User WHERE UserID = " + mFunc.SqlQuotes(msUserID) + " LIMIT 1");
	    		if (cursor != null) {
	    			if (cursor .moveToFirst()) {
	    				mbExistUser = true;
	    				msLastSyncDate = cursor.getString(cursor.getColumnIndexOrThrow("LastSync"));
	    				msLastSyncDateNew = cursor.getString(cursor.getColumnIndexOrThrow("LastSyncNew"));
	    				msIsAutoUpload = cursor.getString(cursor.getColumnIndexOrThrow("isAutoUpload"));
	    				msIsAutoUploadWifi = cursor.getString(cursor.getColumnIndexOrThrow("isAutoUploadWifi"));
	    			}
	    		}
	    		cursor.close();
				
	    		/**********KES LIST*****************************************************************/
	    		if (mbExistUser == false) {//new User
	    			// A new user asks for the case list with an empty since-date; a returning user
	    			// passes the stored LastSyncNew, so only cases changed since then come back.
	    			jObject = mWebServicesCall.VHList(msUserID, "", "", "", "B,P,L,R",100000,0);
				} else {//old User
					jObject = mWebServicesCall.VHList(msUserID, msLastSyncDateNew, "", "", "B,P,L,R",100000,0);
				}
	    		if (jObject == null) {
		   			mbSuccessSyncData = false;
	    			return null;
	    		}	
	        	jArray = jObject.getJSONArray("d");
				if (jArray.length() > 0) {
					map = new HashMap<String, String>();
		    		if (jArray.getJSONObject(0).has("R")) {
		    			mbSuccessSyncData = false;
		    			map.put("failure", jArray.getJSONObject(0).getString("R"));
		    		} else {
		    			// The count is kept so that the progress message and the percentage use
		    			// the same total.
		    			mnKesCount = jArray.length();
		    			for (int i=0; i < mnKesCount;i++) {
		            		oneObject=jArray.getJSONObject(i);
		            		// This value is overwritten on each row, so the last case's
		            		// ServerDateTime becomes the new sync stamp.
		            		msServerDateTime = mFunc.getDateTimeFormatFromJSONString(oneObject.getString("ServerDateTime"));
		            		mnVHID = Integer.parseInt(oneObject.getString("VHID"));
		            		// Cases already stored under this VHID are skipped completely, so
		            		// their visit and photo rows are not fetched again.
		            		cursor=mDBHelper.select("SELECT * FROM VHKes WHERE VHID = " + mnVHID);		            		
		            		mbExist= false;
		            		if (cursor != null) {
		            			if (cursor .moveToFirst()) {
		            				mbExist= true;
		            			}
		            		}
		            		cursor.close();
		            		
		            		//Jika kes muka belum wujud.
		            		if (mbExist==false) {
		            			// Text fields such as status and the officer columns are
		            			// upper-cased before they are stored, and New is set to 1 on every
		            			// case inserted here.
		            			values = new ContentValues();
		            			values.put("VHID", mnVHID);
		            			values.put("VHNoDaftar", oneObject.getString("VHNoDaftar"));
		            			values.put("VHCreateDate", (mFunc.getDateTimeFormatFromJSONString(oneObject.getString("VHCreateDate"))));
		            			values.put("VHTarikhKuatKuasa", mFunc.getDateFormatFromJSONString(oneObject.getString("VHTarikhKuatKuasa")));
		    		        	values.put("VHKesNilaiSemula", oneObject.getString("VHKesNilaiSemula").toUpperCase());
		    		        	values.put("VHStatus", oneObject.getString("VHStatus").toUpperCase());
		    		        	values.put("VHCaraSiap", oneObject.getString("VHCaraSiap"));
		    		        	values.put("VHDaerah", oneObject.getString("VHDaerah"));
		    		        	values.put("VHMukim", oneObject.getString("VHMukim"));
		    		        	values.put("VHNoRumah", oneObject.getString("VHNoRumah"));
		    		        	values.put("VHAlamat1", oneObject.getString("VHAlamat1"));
		    		        	values.put("VHAlamat2", oneObject.getString("VHAlamat2"));
		    		        	values.put("VHAlamat3", oneObject.getString("VHAlamat3"));
		    		        	values.put("VHP", oneObject.getString("VHP").toUpperCase());
		    		        	values.put("VHPP", oneObject.getString("VHPP").toUpperCase());
		    		        	values.put("VHPPP", oneObject.getString("VHPPP").toUpperCase());
		    		        	values.put("VHJP", oneObject.getString("VHJP").toUpperCase());
		    		        	values.put("VHKerani", oneObject.getString("VHKerani").toUpperCase());
		    		        	values.put("New", 1);
		    		        	Log.d("LoginActivity","insert VHKes " + values.toString());
		            			mDBHelper.insert("VHKes", values);		            			
		            			/*****KES LAWAT**************************************************************/
		        				jObjectD = mWebServicesCall.VHKesDLawat(mnVHID);
		        		        if (jObjectD == null) {
		        		   			mbSuccessSyncData = false;
		        	    			return null;
		        	    		}
		        	        	jArrayD = jObjectD.getJSONArray("d");
		        				if (jArrayD.length() > 0) {
		        					if (jArrayD.getJSONObject(0).has("R")) {
		        						mbSuccessSyncData = false;
		        						Log.d("LoginActivity", "VHKesDLawat failure 'R' = " + jArrayD.getJSONObject(0).getString("R"));
		        						return null;
		        					} else {
		        						for (int j=0; j < jArrayD.length();j++) {
		        							oneObjectD = jArrayD.getJSONObject(j);
		        							values = new ContentValues();
		        							values.put("LID", oneObjectD.getString("LID"));
		        							values.put("LVHID", mnVHID);
		        							// Visits that come from the server get an empty local
		        							// ID and empty GPS fields and are marked Sync "1".
		        							values.put("LLocalID", "");
		        							values.put("LTLawatan", mFunc.getDateFormatFromJSONString(oneObjectD.getString("LTLawatan")));
		        							values.put("LLawatanMasa", oneObjectD.getString("LLawatanMasa"));
		        							values.put("LPegawai", oneObjectD.getString("LPegawai"));
		        							values.put("LCatitan", oneObjectD.getString("LCatitan"));
		        							values.put("LLawatanBersama", oneObjectD.getString("LLawatanBersama"));
		        							values.put("LPegawaiLain1", oneObjectD.getString("LPegawaiLain1"));
		        							values.put("LPegawaiLain2", oneObjectD.getString("LPegawaiLain2"));
		        							values.put("LGPSCoordinate", "");
		        							values.put("LGPSCoordinateAuto", "");
		        							values.put("Sync", "1");
		        							mDBHelper.insert("VHKesDLawat", values);
		        							Log.d("LoginActivity","insert VHKesDLawat " + values.toString());
		        						}
		        					}
		        				}
		        				/*****KES MEDIA/PHOTO**************************************************************/
	        	            	jObjectMedia = mWebServicesCall.VHKesDPhotoList(mnVHID);
	        			        if (jObjectMedia == null) {
	        			   			mbSuccessSyncData = false;
	        		    			return null;
	        		    		}
	        			    	jArrayMedia = jObjectMedia.getJSONArray("d");
	        					if (jArrayMedia.length() > 0) {
	        			    		if (jArrayMedia.getJSONObject(0).has("R")) {
	        		    				mbSuccessSyncData = false;
	        		    				Log.d("LoginActivity", "VHKesDPhotoList failure 'R' = " + jArrayMedia.getJSONObject(0).getString("R"));
	        		    				return null;
	        			    		} else { 
	        			    			// Each photo is stored with an empty PhotoPath and
	        			    			// PhotoSync 1, so only its metadata comes from this reply.
	        			    			for (int j=0; j < jArrayMedia.length();j++) {//Get Media (Multiple)
	        			    				oneObjectMedia=jArrayMedia.getJSONObject(j);
	        			    				values = new ContentValues();
	        			    				values.put("PhotoVHID", mnVHID);
	        			    				values.put("PhotoID", oneObjectMedia.getString("PhotoID"));
	        			    				values.put("PhotoPath", "");
	        		    		        	values.put("PhotoName", oneObjectMedia.getString("PhotoName"));
	        		    		        	values.put("PhotoDescription", oneObjectMedia.getString("PhotoDescription"));
	        		    		        	values.put("PhotoNameSub", oneObjectMedia.getString("PhotoNameSub"));
	        		    		        	values.put("PhotoSync", 1);
	        			    				mDBHelper.insert("VHKesDPhoto", values);
											Log.d("LoginActivity","insert KES_MEDIA "+values.toString());
	        			    			}
	        			    		}
	        					}
		            		}//Jika kes muka belum wujud.
		            		
		            		// This update runs for every case, whether it was inserted or skipped,
		            		// so the count covers all rows returned.
		            		msProgressMessage= "Sync Kes-kes MBPP Watch\n (" + (i+1) + " / " + mnKesCount + ")";
			        		publishProgress((i * 100) / mnKesCount);
		            	}/*End kes muka*/
		    		}
				}
				/*New User*/
				if (mbExistUser == false) {
					// Uses the last case's server time, or the login time if no case was returned;
					// for example, an empty case list stores msLoginDateTime as both sync dates.
					String lsDatetime;
					if (msServerDateTime.equals("")==false) {
						lsDatetime = msServerDateTime;
					} else {
						lsDatetime = msLoginDateTime;
					}
					values = new ContentValues();
		    		values.put("UserID", msUserID);
		    		values.put("LastSyncNew", lsDatetime);
					values.put("LastSync", lsDatetime);
					values.put("isAutoUpload", "1");
					// Only a new user gets auto-upload turned on in the User row; the Wi-Fi-only
					// flag goes to the session as "0" below.
					mDBHelper.insert("User", values);
						Log.d("LoginActivity","insert User" + values.toString());
					
					mSession.createLastSyncNewPICSDateSession(lsDatetime);//On server date
					mSession.createLastSyncDateSession(lsDatetime);//On server date
					mSession.createIsAutoUpLoadSession("1");
					mSession.createIsAutoUpLoadWifiSession("0");
				} else { 
					// A returning user updates only LastSyncNew; the stored LastSync is left
					// unchanged and is loaded into the session as it was read.
					if (msServerDateTime.equals("")) {
						msServerDateTime = msLoginDateTime;
					}
					values = new ContentValues();
					values.put("LastSyncNew", msServerDateTime);
					mDBHelper.update(DBHelper.TABLE_USER, values, DBHelper.COLUMN_USER_ID + " =?", new String[]{msUserID});
    				Log.d("LoginActivity","update User " +values.toString() + " WHERE UserID = " + msUserID);
					
    				mSession.createLastSyncNewPICSDateSession(msServerDateTime);
        			mSession.createLastSyncDateSession(msLastSyncDate);
        			mSession.createIsAutoUpLoadSession(msIsAutoUpload);
        			mSession.createIsAutoUpLoadWifiSession(msIsAutoUploadWifi);
				}
				// From this point the synced data is marked for commit, before device registration
				// is tried.
				mSession.createSyncKesSession("1");
				mDBHelper.setTransactionSuccessful();
				
				try {
		        	if(mGcm==null) {
	 	               mGcm = GoogleCloudMessaging.getInstance(getApplicationContext());
	 	            }
					// Registration runs after the transaction has been marked successful, so a
					// registration problem does not undo the data already synced.
					msRegID = mGcm.register(PROJECT_NUMBER);
					Log.d("LoginActivity", " Device registered, registration ID= " + msRegID);
		           
					// An empty registration ID or a null token reply returns with this flag false,
					// so the login fails; a reply other than S1 or S2, or a thrown exception,
					// still reaches the line that sets the flag true.
					mbSuccessSyncData = false;
					if (msRegID.equals("")) {
						return null;
					}
					jObject = mWebServicesCall.RegisterDeviceToken(msUserID,msPass,msRegID);
					if (jObject == null) {
						return null;
					}
	    			jArray = jObject.getJSONArray("d");
		    		if (jArray.length() > 0) {
			    		if (jArray.getJSONObject(0).getString("R").equals("S1") || jArray.getJSONObject(0).getString("R").equals("S2")) {
			    			mbSuccessSyncData = true;
			    		} 
		    		}
		        } catch (Exception e){
		        	//Registration fail
		        }
				mbSuccessSyncData = true;
			} catch (Exception e) { 
				// When an error happens after a registration ID was obtained, the device is
				// unregistered again, so no registration is left behind for a login that failed.
				if (msRegID.equals("") == false) {
					try {
						Log.d("LoginActivity", "gcm unregister");
						mGcm.unregister();
					}catch(Exception e2){
						Log.d("LoginActivity", "gcm unregister fail :" + e2.toString());//Error when unregister
					}
				}
				mbSuccessSyncData = false;
				Log.d("LoginActivity", "AsyncSyncDataFromServer Error : " + e.toString());
			} finally {
				// Runs on every exit path, including the early returns, so the transaction is
				// always ended and the database is always closed.
				mDBHelper.endTransaction();
				mDBHelper.closeDB();
			}

			return null;
		}/*End doInBackground*/
	    
	    /**
	     * Runs on the UI thread and shows the message that doInBackground last placed in the
	     * shared field.
	     */
	    protected void onProgressUpdate(Integer... values) {
	    	mDialog.setMessage(msProgressMessage);
	    	mDialog.setProgress(values[0]);
	    }
	    
		@Override
		protected void onPostExecute(Void result) {
			// Only here are the login and the device token written to the session, so a failed
			// sync leaves the user logged out.
			if (mbSuccessSyncData == true) {
				mSession.createLoginSession();
				mSession.createDeviceTokenSession(msRegID);
				
				Toast.makeText(getApplicationContext(), "Berjaya Log masuk!", Toast.LENGTH_LONG).show();
				// The login screen is finished and MainActivity opens on a cleared back stack.
				LoginActivity.this.finish();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(i);
			} else {
				Toast.makeText(getApplicationContext(), "Gagal Log masuk, Sila cuba sekali lagi.", Toast.LENGTH_LONG).show();
			}
			// The dialog is dismissed on both the success and the failure path.
			mDialog.dismiss();
		}
    }
}
