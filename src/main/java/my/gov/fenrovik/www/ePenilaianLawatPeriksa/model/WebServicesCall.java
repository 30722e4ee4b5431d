/*
 * Wraps the SOAP web service calls the app makes, and turns each reply into a JSONObject. The
 * constructor picks the server base address from the session's development flag. It stores that
 * address, along with an image URL prefix, in static fields that every call then reads. Each
 * public method repeats one pattern: set the operation name and SOAP action, add named typed
 * properties (usually the session user ID and password first), wrap them in a .NET-style SOAP 1.1
 * envelope, and post to User.asmx or ValKes.asmx. Each method returns null on any failure. Because
 * the address fields are static and set only in the constructor, an instance must be built before
 * any call, including the static Login.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Instances hold the context and session used for credentials, while the endpoint, operation name
 * and SOAP action live in static fields shared by all instances and all calls.
 */
public class WebServicesCall {
	/**
	 * Tag used by the success logs; the failure logs use their own per-operation tags instead.
	 */
	private static final String TAG = "WebServicesCall";
	private Context mContext;
	/**
	 * Created in the constructor from mContext; the instance methods read the stored user ID and
	 * password from it on every call.
	 */
	private SessionManager mSession;
	/**
	 * Base server address, set by every constructor run to either the development or the
	 * production host; it ends with a slash so the path below can be appended directly.
	 */
	private static String 	IP_ADDRESS;
	private static String 	IP_ADDRESS_DEVELOPMENT = "http://development.example/";
	private static String 	IP_ADDRESS_PRODUCTION  = "http://production.example/";
	/**
	 * Namespace used both for each request element and as the prefix of every SOAP action.
	 */
	private static String 	WSDL_TARGET_NAMESPACE  = "http://tempuri.org/";
	/**
	 * Base URL of the web service folder; it stays null until a WebServicesCall is constructed.
	 */
	private static String 	SOAP_ADDRESS;
	/**
	 * Overwritten at the start of every call with that call's operation name.
	 */
	private static String 	OPERATION_NAME;
	
	/**
	 * Service file appended to SOAP_ADDRESS for login and device-token operations.
	 */
	private static String 	SA_USER  = "User.asmx";
	/**
	 * Service file appended to SOAP_ADDRESS for all the inspection, photo and report operations.
	 */
	private static String 	SA_VALKES  = "ValKes.asmx";
	private static String 	SOAP_ACTION		= WSDL_TARGET_NAMESPACE;
		
	/**
	 * Timeout passed to HttpTransportSE for short lookups such as login, detail and report calls.
	 */
	private static Integer TIME_OUT_1 = 20000; //Millisecond = 20 Seconds
	/**
	 * Longer timeout used for list, create and photo-update calls, which send or return more data.
	 */
	private static Integer TIME_OUT_2 = 30000; //Millisecond = 30 Seconds
	/**
	 * Prefix for photo download URLs; callers append a photo ID after the trailing "PhotoID=".
	 */
	public static String	LOAD_IMAGE_URL;
	
	/**
	 * Chooses the server and builds the shared URLs, so it must run before any call method, since
	 * Login is static and relies on the fields set here.
	 */
	public WebServicesCall(Context context)
	{
		mContext		= context;	
		// A new SessionManager per instance; the credentials it returns are read at call time, not
		// stored here.
		mSession		= new SessionManager(mContext);
		
		// Only the exact string "1" selects development; any other value selects production. A JVM
		// system property of the named key, when present, replaces the built-in host for that
		// mode.
		if(mSession.getDevelopmentMode().equals("1"))
			IP_ADDRESS = System.getProperty("webservice.development", IP_ADDRESS_DEVELOPMENT);
		else
			IP_ADDRESS = System.getProperty("webservice.production", IP_ADDRESS_PRODUCTION);
		
		SOAP_ADDRESS  = IP_ADDRESS + "MBPPAppWebSvc/";
		// The user ID and password are percent-encoded with Uri.encode so that characters such as
		// "&" or "=" cannot break the query string; the photo ID is left for the caller to append.
		LOAD_IMAGE_URL = IP_ADDRESS + "MBPPAppWebSvc/ImageHandler.ashx?UserID="+Uri.encode(mSession.getUserID())+"&EnPass="+Uri.encode(mSession.getUserPass())+"&PhotoID=";
		
	}
	
	/**
	 * Builds the envelope every call uses: SOAP 1.1 with ksoap2's dotNet flag set, which makes the
	 * serializer write the request in the form ASMX services expect.
	 */
	private static final SoapSerializationEnvelope getSoapSerializationEnvelope(SoapObject request)
	{
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		return envelope;
	}

	/**
	 * Checks the given credentials against User.asmx and returns the parsed JSON reply, or null on
	 * any failure. It is static, yet it still needs SOAP_ADDRESS from an earlier constructor call.
	 */
	public static JSONObject Login(String UserID,String EnPass)
	{
		JSONObject jObject = null;
		// These two static fields are rewritten on every call, so the action sent below always
		// names the operation of the current method.
		OPERATION_NAME 	= "Login";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		// The request element takes the operation name inside the service namespace; each property
		// added to it becomes a child element named by setName.
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();;
		
		// Each property is named, valued, typed as String, and added in this order; the name given
		// to setName is the element name the server receives.
		piUserID.setName("UserID");		piUserID.setValue(UserID);   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(EnPass);	 	piEnPass.setType(String.class);			request.addProperty(piEnPass);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		// The endpoint is built when the call runs, so a later constructor call that switches mode
		// affects even calls made through older instances.
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_USER, TIME_OUT_1);
		
		try
		{
			// Blocking network call; it must run off the Android main thread, where network access
			// throws NetworkOnMainThreadException, which the catch below would turn into null.
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// The server is expected to return one primitive string that holds JSON. A structured
			// reply fails this cast, and non-JSON text fails the parse on the next line; both end
			// in the catch.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"Login = "+jObject.toString());
		}
		catch (Exception e)
		{
			// Every failure (timeout, I/O, SOAP fault, cast or JSON error) is logged and collapsed
			// into a null return, so callers must null-check and cannot tell the causes apart.
			e.printStackTrace();	
			Log.d("Login Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Sends the caller's explicit credentials, not the session's, along with a fixed device type
	 * of "ANDROID" and the token, to User.asmx.
	 */
	public  JSONObject RegisterDeviceToken(String UserID,String EnPass,String DeviceToken)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "RegisterDeviceToken";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();;
		PropertyInfo piDeviceType 	= new PropertyInfo();;
		PropertyInfo piDeviceToken 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(UserID);   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(EnPass);	 	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		// Device type is hard-coded, so every registration from this class reports the Android
		// platform.
		piDeviceType.setName("DeviceType"); 	piDeviceType.setValue("ANDROID");	 	piDeviceType.setType(String.class);			request.addProperty(piDeviceType);
		piDeviceToken.setName("DeviceToken"); 	piDeviceToken.setValue(DeviceToken);	 	piDeviceToken.setType(String.class);			request.addProperty(piDeviceToken);
		
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_USER, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"RegisterDeviceToken = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("regDeviceToken Error", e.toString());
			return null;
		}

		return jObject;	
	}
	/**
	 * Same request shape as RegisterDeviceToken, except that the user ID and password come from
	 * the session at call time rather than from parameters.
	 */
	public  JSONObject UnregisterDeviceToken(String DeviceToken)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "UnregisterDeviceToken";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();;
		PropertyInfo piDeviceType 	= new PropertyInfo();;
		PropertyInfo piDeviceToken 	= new PropertyInfo();;
		
		// From here on, every instance method reads the credentials from mSession, so they reflect
		// whatever the session holds at the moment of the call.
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	 	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piDeviceType.setName("DeviceType"); 	piDeviceType.setValue("ANDROID");	 	piDeviceType.setType(String.class);			request.addProperty(piDeviceType);
		piDeviceToken.setName("DeviceToken"); 	piDeviceToken.setValue(DeviceToken);	 	piDeviceToken.setType(String.class);			request.addProperty(piDeviceToken);
		
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_USER, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"UnregisterDeviceToken = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("UnregDeviceToken Error", e.toString());
			return null;
		}

		return jObject;	
	}
	/**
	 * Sends only the session credentials to ValKes.asmx and returns the JSON reply, or null on
	 * failure.
	 */
	public  JSONObject PIC()
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "PIC";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	 	piEnPass.setType(String.class);			request.addProperty(piEnPass);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"PIC = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("PIC Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Sends the session credentials, then the filter values in parameter order: four strings, a
	 * status, and two Integer values typed as Integer. It uses the 30-second timeout.
	 */
	public  JSONObject VHList(
			String VHListUserID,
			String DateF,
			String DateT,
			String DateEditF,
			String Status,
			Integer Count,
			Integer LastVHID)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "VHList";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piVHListUserID 	= new PropertyInfo();
		PropertyInfo piDateF 	= new PropertyInfo();;
		PropertyInfo piDateT 	= new PropertyInfo();;
		PropertyInfo piDateEditF 	= new PropertyInfo();;
		PropertyInfo piStatus 	= new PropertyInfo();;
		PropertyInfo piCount 	= new PropertyInfo();;
		PropertyInfo piLastVHID 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piVHListUserID.setName("VHListUserID"); 	piVHListUserID.setValue(VHListUserID);	 	piVHListUserID.setType(String.class);			request.addProperty(piVHListUserID);
		piDateF.setName("DateF"); 	piDateF.setValue(DateF);	 	piDateF.setType(String.class);			request.addProperty(piDateF);
		piDateT.setName("DateT"); 	piDateT.setValue(DateT);	 	piDateT.setType(String.class);			request.addProperty(piDateT);
		piDateEditF.setName("DateEditF"); 	piDateEditF.setValue(DateEditF);	 	piDateEditF.setType(String.class);			request.addProperty(piDateEditF);
		piStatus.setName("Status"); 	piStatus.setValue(Status);	 	piStatus.setType(String.class);			request.addProperty(piStatus);
		// Count and LastVHID are typed Integer, so they are serialized as numeric elements rather
		// than strings, unlike the other filters.
		piCount.setName("Count"); 	piCount.setValue(Count);	 	piCount.setType(Integer.class);			request.addProperty(piCount);
		piLastVHID.setName("LastVHID"); 	piLastVHID.setValue(LastVHID);	 	piLastVHID.setType(Integer.class);			request.addProperty(piLastVHID);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		// Uses TIME_OUT_2 rather than TIME_OUT_1, giving this call 30 seconds.
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_2);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"VHList = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("VHList Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Fetches data for one VHID from ValKes.asmx, using the session credentials and the 20-second
	 * timeout.
	 */
	public  JSONObject VHKesD(Integer VHID)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "VHKesD";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piVHID 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		// VHID is sent as an Integer-typed element; the same three-property request shape is
		// shared by VHKesDLawat and VHKesDPhotoList.
		piVHID.setName("VHID"); 	piVHID.setValue(VHID);	 	piVHID.setType(Integer.class);			request.addProperty(piVHID);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"VHKesD = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("VHKesD Error", e.toString());
			return null;
		}

		return jObject;	
	}
	/**
	 * Same request as VHKesD (credentials plus an Integer VHID on ValKes.asmx) under a different
	 * operation name and SOAP action.
	 */
	public  JSONObject VHKesDLawat(Integer VHID)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "VHKesDLawat";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piVHID 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piVHID.setName("VHID"); 	piVHID.setValue(VHID);	 	piVHID.setType(Integer.class);			request.addProperty(piVHID);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"VHKesDLawat = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("VHKesDLawat Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Same three-property request as VHKesD under its own operation name; the JSON it returns is
	 * passed through unchanged.
	 */
	public  JSONObject VHKesDPhotoList(Integer VHID)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "VHKesDPhotoList";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piVHID 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piVHID.setName("VHID"); 	piVHID.setValue(VHID);	 	piVHID.setType(Integer.class);			request.addProperty(piVHID);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"VHKesDPhotoList = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("VHKesDPhotoList Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Posts a visit record to ValKes.asmx: the session credentials, an Integer VHID, then five
	 * strings, with a 30-second timeout.
	 */
	public  JSONObject LawatanBaru(
			Integer VHID,
			String GPSCoordinate,
			String GPSCoordinateAuto,
			String PegawaiBersama1,
			String PegawaiBersama2,
			String Catitan)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "LawatanBaru";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piVHID 	= new PropertyInfo();;
		PropertyInfo piGPSCoordinate 	= new PropertyInfo();
		PropertyInfo piGPSCoordinateAuto 	= new PropertyInfo();;
		PropertyInfo piPegawaiBersama1 	= new PropertyInfo();;
		PropertyInfo piPegawaiBersama2 	= new PropertyInfo();;
		PropertyInfo piCatitan 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piVHID.setName("VHID"); 	piVHID.setValue(VHID);	 	piVHID.setType(Integer.class);			request.addProperty(piVHID);
		piGPSCoordinate.setName("GPSCoordinate"); 	piGPSCoordinate.setValue(GPSCoordinate);	piGPSCoordinate.setType(String.class);			request.addProperty(piGPSCoordinate);
		// The server receives the element name passed to setName here, not the Java parameter
		// name, and the two are spelled differently.
		piGPSCoordinateAuto.setName("GPSCorrdinateAuto"); 	piGPSCoordinateAuto.setValue(GPSCoordinateAuto);	piGPSCoordinateAuto.setType(String.class);			request.addProperty(piGPSCoordinateAuto);
		piPegawaiBersama1.setName("PegawaiBersama1"); 	piPegawaiBersama1.setValue(PegawaiBersama1);	piPegawaiBersama1.setType(String.class);			request.addProperty(piPegawaiBersama1);
		piPegawaiBersama2.setName("PegawaiBersama2"); 	piPegawaiBersama2.setValue(PegawaiBersama2);	piPegawaiBersama2.setType(String.class);			request.addProperty(piPegawaiBersama2);
		piCatitan.setName("Catitan"); 	piCatitan.setValue(Catitan);	piCatitan.setType(String.class);			request.addProperty(piCatitan);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_2);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"LawatanBaru = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("LawatanBaru Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Uploads one photo as a string in MediaData, together with a VHID and a description. It uses
	 * a literal 60-second timeout, the longest in this class, because the payload can be large.
	 */
	public  JSONObject LawatanUploadPhoto(Integer VHID,String Penerangan, String MediaData)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "LawatanUploadPhoto";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piVHID 	= new PropertyInfo();;
		PropertyInfo piPenerangan 	= new PropertyInfo();;
		PropertyInfo piMediaData 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piVHID.setName("VHID"); 	piVHID.setValue(VHID);	 	piVHID.setType(Integer.class);			request.addProperty(piVHID);
		piPenerangan.setName("Penerangan"); 	piPenerangan.setValue(Penerangan);	piPenerangan.setType(String.class);			request.addProperty(piPenerangan);
		// MediaData goes in as a plain String property, so any binary content must already be
		// encoded as text by the caller.
		piMediaData.setName("MediaData"); 	piMediaData.setValue(MediaData);	piMediaData.setType(String.class);			request.addProperty(piMediaData);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		// The timeout is a literal 60000 ms rather than one of the named constants.
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, 60000);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"LawatanUploadPhoto = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("UploadPhoto Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Changes one photo by PhotoID; isDelete is sent as a string rather than a boolean, so the
	 * caller decides its exact text. Its log tags read as upload messages.
	 */
	public  JSONObject UpdatePhoto(Integer PhotoID,String isDelete, String Penerangan)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "UpdatePhoto";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piPhotoID 	= new PropertyInfo();;
		PropertyInfo piisDelete 	= new PropertyInfo();;
		PropertyInfo piPenerangan 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		// PhotoID here is the same kind of ID that callers append to LOAD_IMAGE_URL to fetch the
		// image.
		piPhotoID.setName("PhotoID"); 	piPhotoID.setValue(PhotoID);	 	piPhotoID.setType(Integer.class);			request.addProperty(piPhotoID);
		piisDelete.setName("isDelete"); 	piisDelete.setValue(isDelete);	piisDelete.setType(String.class);			request.addProperty(piisDelete);
		piPenerangan.setName("Penerangan"); 	piPenerangan.setValue(Penerangan);	piPenerangan.setType(String.class);			request.addProperty(piPenerangan);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_2);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"LawatanUploadPhoto = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("UploadPhoto Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Requests a report for a month and year, both sent as strings, using the session credentials
	 * and the 20-second timeout.
	 */
	public  JSONObject Report1(
			String Month,
			String Year)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "Report1";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		// Logs the action, both arguments and the endpoint under the tag "test" before the request
		// is built.
		Log.d("test",SOAP_ACTION);
		Log.d("test",Month);
		Log.d("test",Year);
		Log.d("test",SOAP_ADDRESS+SA_VALKES);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piMonth 	= new PropertyInfo();;
		PropertyInfo piYear 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		// Month and Year are sent as given, with no format check; the server decides what values
		// it accepts.
		piMonth.setName("Month"); 	piMonth.setValue(Month);	 	piMonth.setType(String.class);			request.addProperty(piMonth);
		piYear.setName("Year"); 	piYear.setValue(Year);	piYear.setType(String.class);			request.addProperty(piYear);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"Report1 = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("Report1 Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
	/**
	 * Same pattern as Report1 with only a Year string after the credentials; it returns the parsed
	 * JSON, or null on any failure.
	 */
	public  JSONObject Report2(String Year)
	{
		JSONObject jObject = null;
		OPERATION_NAME 	= "Report2";
		SOAP_ACTION		= WSDL_TARGET_NAMESPACE + OPERATION_NAME;
		SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
		
		PropertyInfo piUserID 	= new PropertyInfo();
		PropertyInfo piEnPass 	= new PropertyInfo();
		PropertyInfo piYear 	= new PropertyInfo();;
		
		piUserID.setName("UserID");		piUserID.setValue(mSession.getUserID());   	piUserID.setType(String.class);	    	request.addProperty(piUserID);
		piEnPass.setName("EnPass"); 	piEnPass.setValue(mSession.getUserPass());	piEnPass.setType(String.class);			request.addProperty(piEnPass);
		piYear.setName("Year"); 	piYear.setValue(Year);	piYear.setType(String.class);			request.addProperty(piYear);
	
		SoapSerializationEnvelope envelope	= getSoapSerializationEnvelope(request);
		HttpTransportSE androidHttpTransport= new HttpTransportSE(SOAP_ADDRESS+SA_VALKES, TIME_OUT_1);
		
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			jObject = new JSONObject(response.toString());
			Log.d(TAG,"Report2 = "+jObject.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.d("Report2 Error", e.toString());
			return null;
		}

		return jObject;	
	}
	
}
