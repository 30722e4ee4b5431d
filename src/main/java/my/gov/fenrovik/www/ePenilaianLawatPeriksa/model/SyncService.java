/*
 * Downloads cases newer than the last sync date from a web service and copies any not already
 * stored into local SQLite tables, along with each case's visit and photo records. One shared
 * instance, built from the application context, owns the session, database helper, helper
 * functions and web service caller. SyncNewKesToSQLite starts a background task unless one is
 * already pending or running. The task's doInBackground does the fetching and inserting and
 * records the latest server time, new case IDs and any failure code in task fields. onPostExecute
 * then reads those fields on the UI thread to save the sync date and notify, or to log the user
 * out.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService {
	private static final String TAG = "SyncService";
	
	private Context mContext;
	private DBHelper mDBHelper;
	private SessionManager mSession;
	private Func mFunc;
	private WebServicesCall mWebServicesCall;
	private AsyncTaskSyncNewKesToSQLite syncNewKesToSQLite;

	private static SyncService sInstance;

	/**
	 * Creates the instance lazily from the application context so the singleton never holds an
	 * Activity; synchronized so two concurrent first calls cannot build two instances.
	 */
	public static synchronized SyncService getInstance(Context context) {

		if (sInstance == null) { // if there is no instance available... create
									// new one
			sInstance = new SyncService(context.getApplicationContext());
		}

		return sInstance;
	}

	/**
	 * Public, so an instance made here directly does not share the singleton's task field and can
	 * run a sync alongside it.
	 */
	public SyncService(Context context) {

		this.mContext = context;
		this.mSession = new SessionManager(this.mContext);
		this.mDBHelper  = DBHelper.getInstance(this.mContext);
		this.mFunc = new Func(this.mContext);
		this.mWebServicesCall = new WebServicesCall(this.mContext);
	}

	public void SyncNewKesToSQLite() {

		// A new task is started only when none exists or the previous one has finished, so
		// repeated triggers never overlap; a fresh object is needed because an AsyncTask can be
		// executed only once.
		if (syncNewKesToSQLite == null || (syncNewKesToSQLite != null &&
				syncNewKesToSQLite.getStatus() != AsyncTask.Status.PENDING &&
				syncNewKesToSQLite.getStatus() != AsyncTask.Status.RUNNING)) {
			syncNewKesToSQLite = new AsyncTaskSyncNewKesToSQLite();
			syncNewKesToSQLite.execute();
		}
	}

	/**
	 * Sets the launcher icon badge to the given count through ShortcutBadger.
	 */
	public void showBadger(Integer piCount) {
		ShortcutBadger.applyCount(mContext, piCount);
	}

	private class AsyncTaskSyncNewKesToSQLite extends AsyncTask<Void, Void, Void> {

		/**
		 * These fields carry results from doInBackground to onPostExecute: lbFailure,
		 * lsServerDateTime, PICSList and mapFailure decide what happens after the sync.
		 */
		Boolean lbExist = false, lbFailure = false;
		Integer lnVHID;
		JSONObject jObject, oneObject, jObjectD, oneObjectD, jObjectMedia, oneObjectMedia;
		JSONArray jArray, jArrayD, jArrayMedia;
		Cursor cursor;
		ArrayList<HashMap<String, String>> PICSList;
		ContentValues values;
		HashMap<String, String> map, mapFailure;
		String lsDateF, lsServerDateTime, lsTemp;

		@Override
		protected Void doInBackground(Void... Params) {

			PICSList = new ArrayList<HashMap<String, String>>();
			map = new HashMap<String, String>();
			mapFailure = new HashMap<String, String>();

            if (isCancelled()) {
                return null;
            }

			try {

				mDBHelper.openDB();

				lbFailure = false;

				// The last successful sync time stored in the session bounds which cases the
				// server returns.
				lsDateF = mSession.getLastSyncNewPICSDate();
				Log.d(TAG, "AsyncTaskSyncNewKesToSQLite msDateF = " + lsDateF);

				// Starts empty so that when the server returns no rows, neither the user table nor
				// the session date is changed.
				lsServerDateTime = "";

				jObject = mWebServicesCall.VHList(mSession.getUserID(), lsDateF, "", "", "B,P,L,R", 100000, 0);
				if (jObject != null) {
					jArray = jObject.getJSONArray("d");

					if (jArray.length() > 0) {

						// A first element holding key R is an error code instead of data; it is
						// kept under "Failure" so onPostExecute can act on it, for example logging
						// out on "E3".
						if (jArray.getJSONObject(0).has("R")) {
							lbFailure = true;
							mapFailure.put("Failure", jArray.getJSONObject(0).getString("R"));
						} else {

							for (int i = 0; i < jArray.length(); i++) {
								map = new HashMap<String, String>();
								oneObject = jArray.getJSONObject(i);

								// Overwritten for every row, so after the loop it holds the value
								// from the last row the server sent.
								lsServerDateTime = mFunc.getDateTimeFormatFromJSONString(oneObject.getString("ServerDateTime"));

                                lnVHID = Integer.parseInt(oneObject.getString("VHID"));

								// Cases already present locally are skipped entirely, so their
								// visits and photos are not refreshed here.
								cursor = mDBHelper.select("SELECT * FROM VHKes WHERE VHID = " + lnVHID);
								lbExist = false;
								if (cursor != null) {
									if (cursor.moveToFirst()) {
										lbExist = true;
									}
								}
								cursor.close();

								if (!lbExist) {

									try {

										// One transaction per case, so the case row, its visits
										// and its photos commit together; any early return or
										// exception before setTransactionSuccessful leaves the
										// transaction unmarked, and endTransaction in finally
										// rolls it back.
										mDBHelper.beginTransaction();

										values = new ContentValues();
										values.put("VHID", lnVHID);
										values.put("VHNoDaftar", oneObject.getString("VHNoDaftar"));
										values.put("VHCreateDate", mFunc.getDateTimeFormatFromJSONString(oneObject.getString("VHCreateDate")));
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
										Log.d(TAG, "insert VHKes " + values.toString());
										mDBHelper.insert("VHKes", values);

										jObjectD = mWebServicesCall.VHKesDLawat(lnVHID);
										if (jObjectD != null) {

											jArrayD = jObjectD.getJSONArray("d");
											if (jArrayD.length() > 0) {

												// An error code in the visit list aborts the whole
												// sync; cases committed earlier stay, but the return
												// skips the LastSyncNew update below, and lbFailure
												// stops the session date from advancing.
												if (jArrayD.getJSONObject(0).has("R")) {
													lbFailure = true;
													mapFailure.put("Failure", jArrayD.getJSONObject(0).getString("R"));
													return null;
												} else {

													for (int j = 0; j < jArrayD.length(); j++) {
														oneObjectD = jArrayD.getJSONObject(j);
														values = new ContentValues();
														// Visit rows carry the server ID with an empty local
														// ID and Sync set to "1", marking them as already on
														// the server.
														values.put("LID", oneObjectD.getString("LID"));	//id return from server
														values.put("LVHID", lnVHID);
														values.put("LLocalID", "");
														values.put("LTLawatan", mFunc.getDateFormatFromJSONString(oneObjectD.getString("LTLawatan")));
														values.put("LLawatanMasa", oneObjectD.getString("LLawatanMasa"));
														values.put("LPegawai", oneObjectD.getString("LPegawai"));
														values.put("LLawatanBersama", oneObjectD.getString("LLawatanBersama"));
														values.put("LPegawaiLain1", oneObjectD.getString("LPegawaiLain1"));
														values.put("LPegawaiLain2", oneObjectD.getString("LPegawaiLain2"));
														values.put("LCatitan", oneObjectD.getString("LCatitan"));
														values.put("LGPSCoordinate", "");
														values.put("LGPSCoordinateAuto", "");
														values.put("Sync", "1");
														mDBHelper.insert("VHKesDLawat", values);
														Log.d(TAG, "insert VHKesDLawat " + values.toString());
													}
												}
											}
										} else {
											// A null response is treated as a failure and ends the
											// sync the same way as an error code.
											lbFailure = true;
											return null;
										}

										//check media list for each VHKes
										jObjectMedia = mWebServicesCall.VHKesDPhotoList(lnVHID);
										if (jObjectMedia != null) {

											jArrayMedia = jObjectMedia.getJSONArray("d");

											if (jArrayMedia.length() > 0) {

												if (jArrayMedia.getJSONObject(0).has("R")) {
													lbFailure = true;
													mapFailure.put("Failure", jArrayMedia.getJSONObject(0).getString("R"));
													return null;
												} else {

													for (int j = 0; j < jArrayMedia.length(); j++) {
														oneObjectMedia = jArrayMedia.getJSONObject(j);

														values = new ContentValues();
														values.put("PhotoVHID", lnVHID);
														values.put("PhotoID", oneObjectMedia.getString("PhotoID"));
														// Only photo metadata is stored; no local file path
														// is set here.
														values.put("PhotoPath", "");
														values.put("PhotoName", oneObjectMedia.getString("PhotoName"));
														values.put("PhotoDescription", oneObjectMedia.getString("PhotoDescription"));
														values.put("PhotoNameSub", oneObjectMedia.getString("PhotoNameSub"));
														values.put("PhotoSync", 1);
														mDBHelper.insert("VHKesDPhoto", values);
														Log.d(TAG, "insert KES_MEDIA " + values.toString());

													}
												}
											}
										} else {
											lbFailure = true;
											return null;
										}

										mDBHelper.setTransactionSuccessful();
										// Only cases whose transaction was marked successful are
										// added, so PICSList size is the number of newly stored
										// cases shown in the notification.
										map.put("VHID", lnVHID.toString());
										PICSList.add(map);

									} catch (Exception e) {
										lbFailure = true;
										Log.d(TAG, "Error insert kes to sqlite : " + e.toString());
										return null;
									} finally {
										mDBHelper.endTransaction();
									}
								}
							}
						}
					}
				} else {
					lbFailure = true;
				}

				// Stores the newest server time on the user row; this is reached only when the
				// loop finished without an early return.
				if (!lsServerDateTime.equals("")) {
					//update last sync date in user
					values = new ContentValues();
					values.put("LastSyncNew", lsServerDateTime);
					mDBHelper.update(DBHelper.TABLE_USER, values, DBHelper.COLUMN_USER_ID + " =?", new String[] {mSession.getUserID()});
					Log.d(TAG, "update User " + values.toString() + " WHERE UserID = " + mSession.getUserID());
				}
			} catch (Exception e) {
				lbFailure = true;
				Log.d(TAG, "AsyncTaskSyncNewKesToSQLite Error :" + e.toString());
			} finally {
				// Runs on every exit path, including the early returns inside the case loop, so
				// the database is always closed.
				mDBHelper.closeDB();		
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The session date advances even when every returned case already existed; for
			// example, 3 rows all stored before give a new date but no notification, because
			// PICSList stays empty.
			if (!lbFailure) {
				if (!lsServerDateTime.equals("")) {
					mSession.createLastSyncNewPICSDateSession(lsServerDateTime);

					if (!PICSList.isEmpty()) {
						mFunc.showNotification("You have " + PICSList.size() + " new case!", 2);

						// Lets any registered receiver know that new cases are in the local
						// database.
						Intent intent = new Intent("syncNewPICSFromServer");
						mContext.sendBroadcast(intent);
					}
				}
			} else {

				if (mapFailure.get("Failure") != null) {
					// Only "E3" is handled, as a session timeout that logs the user out; other
					// failure codes and failures without a code produce no message.
					if (mapFailure.get("Failure").equals("E3")) {
						mSession.logoutUser();
						Toast.makeText(mContext.getApplicationContext(), "User session timeout.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
