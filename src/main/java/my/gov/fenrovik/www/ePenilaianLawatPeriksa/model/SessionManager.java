/*
 * Stores user and app settings in two private SharedPreferences files. The session file holds
 * login details, list filters, sync dates, upload flags and a device token. The config file holds
 * only DevelopmentMode. clearSession and logoutUser wipe only the session file, so DevelopmentMode
 * survives logout. Every setter writes through the editor created in the constructor and commits
 * at once. Getters fall back to "" when a key is absent, except PICID (current user ID) and
 * DevelopmentMode ("0").
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.activity.LoginActivity;

public class SessionManager {

	// Shared Preferences
	SharedPreferences pref;
	
	// Editor for Shared preferences
	SharedPreferences.Editor editor;
	/**
	 * Kept in its own file so that clearing the session file leaves this value untouched.
	 */
	SharedPreferences prefconfig;
	SharedPreferences.Editor editorConfig;
	
	
	// Context
	Context mContext;


	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Shared preferences file name
	private static final String PREF_NAME = "PREF_SMSApp";
	private static final String PREF_NAME_CONFIG = "PREF_SMSApp_Config";
	
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";
	
	// Public preference keys
	public static final String gCUR_USERID = "UserID";
	public static final String gCUR_USERNAME = "UserName";
	public static final String gCUR_USERPASS = "UserPass";
	public static final String gCUR_USERPOSITION = "UserPosition";
	public static final String gJENISKES = "JenisKes";
	public static final String gDATEF = "DateFrom";
	public static final String gDATET = "DateTo";
	public static final String gPICID = "PICID";
	public static final String gName = "Name";
	public static final String gSTATUS = "Status";
	public static final String gDATATYPE = "DataType";
	public static final String gLastSyncNewPICSDate = "LastSyncNewPICSDate";
	public static final String gSyncKes = "SyncKes";
	public static final String gLastSyncDate = "LastSyncDate";
	public static final String gIsAutoUpLoad = "IsAutoUpLoad";
	public static final String gIsAutoUpLoadWifi = "IsAutoUpLoadWifi";
	public static final String gDeviceToken = "DeviceToken";
	
	// Key stored in the config preferences file
	public static final String gDevelopmentMode = "DevelopmentMode";
	
	/**
	 * Constructor
	 * **/
	public SessionManager(Context context){
		// Each instance gets its editors once and reuses them for every write that follows.
		mContext = context;
		pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
		
		prefconfig = mContext.getSharedPreferences(PREF_NAME_CONFIG, PRIVATE_MODE);
		editorConfig  = prefconfig.edit();
	}

	/**
	 * Create login session
	 * */	
	public void createSession(String UserID, String UserPass, String UserName, String UserPostion) {

		// Storing user details in pref
		editor.putString(gCUR_USERID, UserID);
		// Values are stored exactly as given. The login flag is not set here; createLoginSession
		// does that separately.
		editor.putString(gCUR_USERPASS, UserPass);
		editor.putString(gCUR_USERNAME, UserName);
		editor.putString(gCUR_USERPOSITION, UserPostion);
		// Sets DataType to "1", the value ImageLoader checks before reading and saving images on
		// local storage.
		editor.putString(gDATATYPE, "1");
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}	
	
	/**
	 * Clear session details
	 * */	
	public void clearSession(){
		// Clearing all data from Shared Preferences
		editor.clear().commit();
	}	
	
	/**
	 * The flag stays true until clearSession or logoutUser wipes the session file.
	 */
	public void createLoginSession() {
		editor.putBoolean(IS_LOGIN, true);
		editor.commit();
	}
	

	/**
	 * Check login method will check user login status
	 * If false it will redirect user to login page
	 * Else do anything
	 * */
	public void checkLogin(){
		// Check login status
		if(!this.isLoggedIn()){
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(mContext, LoginActivity.class);
			// Closing all the Activities from stack
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			mContext.startActivity(i);
		}
	}	
	
	
	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails(){
		
		// Unlike the single getters, missing keys come back as null here rather than "".
		HashMap<String, String> user = new HashMap<String, String>();
		// user id
		user.put(gCUR_USERID, pref.getString(gCUR_USERID, null));

		// user name
		user.put(gCUR_USERNAME, pref.getString(gCUR_USERNAME, null));
		
		user.put(gCUR_USERPOSITION, pref.getString(gCUR_USERPOSITION, null));

		// return user
		return user;
	}
	
	public String getUserID(){
		String UserID = pref.getString(gCUR_USERID, "");

		return UserID;
	}
	
	public String getUserPass(){
		String UserPass = pref.getString(gCUR_USERPASS, "");

		return UserPass;
	}
	
	public String getUserName(){
		String UserName = pref.getString(gCUR_USERNAME, "");

		return UserName;
	}	
	
	public String getUserPosition(){
		String UserPosition= pref.getString(gCUR_USERPOSITION, "");

		return UserPosition;
	}
	
	/**
	 * Clear session details
	 * */
	public void logoutUser(){
		// Clearing all data from Shared Preferences
		clearSession();
		
		// After logout redirect user to Login Activity
		Intent i = new Intent(mContext, LoginActivity.class);
		// Closing all the Activities
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Add new Flag to start new Activity
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Staring Login Activity
		mContext.startActivity(i);
	}
	
	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn(){
		// False when the flag was never set or the session file has been cleared.
		return pref.getBoolean(IS_LOGIN, false);
	}	
	
	
	/**
	 * Function for Filter**/
	public void createFilterSession(String PICID, String Name, String Status, String JenisKes, String DateF, String DateT, String DataType) {

        // Each argument must be non-null. An empty value removes its key, so the getter returns
        // its default. For PICID that default is the current user ID, so clearing the PICID filter
        // falls back to the logged-in user. An empty DataType makes getFDataType return "", which
        // turns off ImageLoader's local storage.
        if(!PICID.equals(""))
        	editor.putString(gPICID, PICID);
        else
        	editor.remove(gPICID);
        
        if(!Name.equals(""))
        	editor.putString(gName, Name);
        else
        	editor.remove(gName);
        
        if(!Status.equals(""))
        	editor.putString(gSTATUS, Status);
        else
        	editor.remove(gSTATUS);
        
        if(!JenisKes.equals(""))
        	editor.putString(gJENISKES, JenisKes);
        else
        	editor.remove(gJENISKES);

        if(!DateF.equals(""))
        	editor.putString(gDATEF, DateF);
        else
        	editor.remove(gDATEF);
        
        if(!DateT.equals(""))
        	editor.putString(gDATET, DateT);
        else
        	editor.remove(gDATET);

        if(!DataType.equals(""))
        	editor.putString(gDATATYPE, DataType);
        else
        	editor.remove(gDATATYPE);
        
        // One commit applies all the puts and removes above together.
        editor.commit();
	 }	
	
	/**
	 * Function for LastSyncNewPICSDate**/
	public void createLastSyncNewPICSDateSession(String date) {
		// Stored and committed at once, as in every single-value setter below.
		editor.putString(gLastSyncNewPICSDate, date);
        editor.commit();
	 }		
	
	/**
	 * Function for SyncKes**/
	public void createSyncKesSession(String s) {
		editor.putString(gSyncKes, s);
        editor.commit();
	 }	
	
	/**
	 * Function for createLastSyncDate**/
	public void createLastSyncDateSession(String date) {
		editor.putString(gLastSyncDate, date);
        editor.commit();
	 }	
	
	/**
	 * Function for IsAutoUpLoad**/
	public void createIsAutoUpLoadSession(String s) {
		editor.putString(gIsAutoUpLoad, s);
        editor.commit();
	 }	
	
	
	/**
	 * Function for IsAutoUpLoadWifi**/
	public void createIsAutoUpLoadWifiSession(String s) {
		editor.putString(gIsAutoUpLoadWifi, s);
        editor.commit();
	 }	
	 
	/**
	 * Function for DevelopmentMode**/
	public void createDevelopmentModeSession(String s) {
		// Written to the config file, so it survives clearSession and logoutUser.
		editorConfig.putString(gDevelopmentMode, s);
		editorConfig.commit();
	 }	

	/**
	 * Function for DeviceToken**/
	public void createDeviceTokenSession(String s) {
		editor.putString(gDeviceToken, s);
        editor.commit();
	 }	

	public String getFPICID(){
		// Returns the current user's ID, or "" if none is stored, when no PICID filter is set.
		String  PICID = pref.getString(gPICID, getUserID());

		return  PICID;
	}
	
	public String getFName(){
		String  Name = pref.getString(gName, "");

		return  Name;
	}	
	
	public String getFStatus(){
		String  Status = pref.getString(gSTATUS, "");

		return  Status;
	}
	
	public String getFJenisKes(){
		String  JenisKes = pref.getString(gJENISKES, "");

		return  JenisKes;
	}
	
	public String getFDateF(){
		String  DateF = pref.getString(gDATEF, "");

		return  DateF;
	}
	
	public String getFDateT(){
		String  DateT = pref.getString(gDATET, "");

		return  DateT;
	}
	
	public String getFDataType(){
		String  DataType = pref.getString(gDATATYPE, "");

		return  DataType;
	}
	
	public String getLastSyncNewPICSDate(){
		String  LastSyncNewPICSDate = pref.getString(gLastSyncNewPICSDate, "");

		return  LastSyncNewPICSDate;
	}
	
	public String getSyncKes(){
		String  SyncKes = pref.getString(gSyncKes, "");

		return  SyncKes;
	}
	
	public String getLastSyncDate(){
		String  LastSyncDate = pref.getString(gLastSyncDate, "");

		return  LastSyncDate;
	}

	public String getIsAutoUpLoad(){
		String  IsAutoUpLoad = pref.getString(gIsAutoUpLoad, "");

		return  IsAutoUpLoad;
	}
	
	public String getIsAutoUpLoadWifi(){
		String  IsAutoUpLoadWifi = pref.getString(gIsAutoUpLoadWifi, "");

		return  IsAutoUpLoadWifi;
	}	

	public String getDevelopmentMode(){
		// Reads the config file and returns "0" if the mode was never set.
		String  DevelopmentMode = prefconfig.getString(gDevelopmentMode, "0");

		return  DevelopmentMode ;
	}	
	
	
	public String getDeviceToken(){
		String  DeviceToken = pref.getString(gDeviceToken, "");

		return  DeviceToken;
	}	
	
}
