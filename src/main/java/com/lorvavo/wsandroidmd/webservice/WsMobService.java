/*
 * Talks to the app's SOAP web service and merges the replies into the local database. Each request
 * element is built by string concatenation, wrapped in a fixed envelope and posted through
 * ksoap2's ServiceConnectionSE. Values are read back out of the reply with a small tag scanner,
 * not a full XML parser. Most data calls first obtain an authorization ticket and treat a ticket
 * of under 100 characters as failure. They then send the ticket, split the result into Table
 * records with GetTableRecords and merge those records through the Update* helpers. The server
 * address and credentials are read from the settings table on every call. Flags in
 * WsSyncWithServer, set by GetWebServiceVersion and CheckIfWebServiceSupportHash, decide which
 * login operation GetAndroidAuthorizationTicket uses, so those checks should run before tickets
 * are requested.
 */
package com.lorvavo.wsandroidmd.webservice;

import android.util.Log;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.WsSyncWithServer;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.database.WsTableDepartment;
import com.lorvavo.wsandroidmd.database.WsTableDeptWorktype;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableDoctor;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.database.WsTableSetting;
import com.lorvavo.wsandroidmd.database.WsTableTableUpdating;
import com.lorvavo.wsandroidmd.database.WsTableWorktype;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.kobjects.base64.Base64;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.xml.sax.InputSource;

/**
 * All members are static, so nothing is kept between calls except what is written to the settings
 * table, WsAndroidMDApplication and WsSyncWithServer.
 */
public class WsMobService {
	/**
	 * The SOAPAction header is this namespace followed by the operation name, and it must match
	 * the xmlns attribute that each request body writes by hand.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Every request body is placed between this header and _soapFooter, so callers pass only the
	 * inner operation element.
	 */
	private static final String _soapHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
	private static final String _soapFooter = "</soap:Body></soap:Envelope>";
	
	/**
	 * Undoes XML entity escaping over an entire reply. The service returns DataSet results as
	 * escaped text inside the result element, and unescaping the whole reply turns that text back
	 * into real tags that getXMLElement and GetTableRecords can find. A null input is returned
	 * unchanged.
	 */
	private static String stringByExpandingXMLEntitiesFromString (String sourceString) 
	{
		String resultString = sourceString; 
		if (sourceString == null) 
		{ 
			return resultString; 
		} 
		
		try 
		{ 
			// The order matters. The double-escaped ampersand is handled first and the plain &amp;
			// next, so a doubly escaped "&amp;lt;" becomes "&lt;" at this step and then "<" two
			// steps later. None of the patterns contain regex metacharacters, so replaceAll acts
			// as a literal replace here.
			resultString = sourceString.replaceAll("&amp;amp;", "&");
			resultString = resultString.replaceAll("&amp;", "&");
			resultString = resultString.replaceAll("&lt;", "<");
			resultString = resultString.replaceAll("&gt;", ">");
			resultString = resultString.replaceAll("&quot;", "\"");
			resultString = resultString.replaceAll("&apos;", "'");
			
		} catch (Exception e) 
		{ 
		} 
		// If a replacement throws, the catch keeps whatever was already substituted, so the result
		// can be only partly unescaped.
		return resultString; 
	}
	
	/**
	 * Escapes user-supplied text before it is placed inside a request element. For example,
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input is returned as null, so callers
	 * replace null with an empty string first where that matters (see GetPatients3).
	 */
	private static String stringByAddExpandingXMLEntitiesToString (String sourceString) 
	{
		String resultString = sourceString; 
		if (sourceString == null) 
		{ 
			return resultString; 
		} 
		
		try 
		{ 
			// The ampersand must be replaced first. Otherwise the ampersands introduced by the
			// later entities would be escaped a second time.
			resultString = sourceString.replaceAll("&", "&amp;");
			resultString = resultString.replaceAll("<", "&lt;");
			resultString = resultString.replaceAll(">", "&gt;");
			resultString = resultString.replaceAll("\"", "&quot;");
			resultString = resultString.replaceAll("'", "&apos;");
			
		} catch (Exception e) 
		{ 
		} 
		return resultString; 
	}
	
	/**
	 * Applies the same escaping as stringByAddExpandingXMLEntitiesToString, except that a null
	 * input yields an empty string instead of null.
	 */
	private static String getFormatedString (String sorce_str) {
		
		if (sorce_str == null) 
		{ 
			return "";
		} 
		
		String dest_str = sorce_str;

		try 
		{ 
			dest_str = sorce_str.replaceAll("&", "&amp;");
			dest_str= dest_str.replaceAll("<", "&lt;");
			dest_str= dest_str.replaceAll(">", "&gt;");
			dest_str= dest_str.replaceAll("\"", "&quot;");
			dest_str= dest_str.replaceAll("'", "&apos;");	
		}
		catch (Exception e)
		{
		}
		
		return dest_str;
	}
	
	/**
	 * Adds an HTTP Basic Authorization header, but only when the stored user ID contains a
	 * backslash. Otherwise the request carries no credentials in its headers and relies on the
	 * ticket or password fields in the SOAP body.
	 */
	protected static void addBasicAuthentication(ServiceConnection conn) throws IOException {
        String username = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue;
        if (username.contains("\\")) {
            String password = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD).mSettingValue;

            if ((username != null) && (password != null)) {
                StringBuffer sb = new StringBuffer();

                sb.append(username);
                sb.append(':');
                sb.append(password);

                // The header value is "Basic " followed by the Base64 of "user:password", encoded
                // with the platform default charset. For example, user a\b with password p gives
                // the Base64 of the bytes of "a\b:p".
                byte[] raw = sb.toString().getBytes();
                
                // The same buffer is reused: it is cleared and refilled with the header value, and
                // Base64.encode appends the encoded credentials to it.
                sb.setLength(0);
                sb.append("Basic ");
                Base64.encode(raw, 0, raw.length, sb);


                conn.setRequestProperty("Authorization", sb.toString());
            }
        }
	}
	
	/**
	 * Posts one SOAP call to the stored server and returns the whole reply, with entities
	 * unescaped. The service file is authservice.asmx when isAuth is true and dataservice.asmx
	 * otherwise. A stored base of host/ws becomes host/ws/dataservice.asmx, and host/ws/ becomes
	 * the same without a doubled slash. The connection uses a fixed 60 000 ms timeout.
	 */
	private static String SendRequestGetResponseByWebService (String body, String func, int timeOut, boolean isAuth) throws IOException {
		
		String receiveData = null;
		
		try {
			byte [] postData = (_soapHeader + body + _soapFooter).getBytes();
			
			// The server URL is read again on every call, so a changed setting takes effect on the
			// next request. An empty setting makes charAt throw, and that exception is passed on
			// to the caller.
			String SERVER_ADDR = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_URL).mSettingValue;
			char c = SERVER_ADDR.charAt(SERVER_ADDR.length() - 1);
			String serviceName = isAuth ? "authservice.asmx" : "dataservice.asmx";
			String url = c == '/' ? SERVER_ADDR.concat(serviceName) : 
											SERVER_ADDR.concat("/" + serviceName);
			
			ServiceConnectionSE con = new ServiceConnectionSE(url, 60*1000);
		    
		    con.setRequestProperty("SOAPAction", NAMESPACE + func);
		    con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		    con.setRequestProperty("Connection", "keep-alive");
		    // Content-Length is computed from the encoded byte array, not the string length,
		    // because the two differ once any character encodes to more than one byte.
		    con.setRequestProperty("Content-Length", "" + postData.length);
		    con.setRequestMethod("POST");

            // The headers, including the optional Authorization header, have to be set before
            // connect(). After the connection opens they can no longer be changed.
            addBasicAuthentication(con);
		    
		    con.connect();
		    
		    OutputStream os = con.openOutputStream();
		    
		    os.write(postData, 0, postData.length);
		    os.flush();
		    os.close();
		    
		    InputStream is = null;
		    // An HTTP error status makes openInputStream throw. Reading the error stream instead
		    // lets the SOAP fault body reach callers, which detect a fault by searching for
		    // "<faultcode>". The exception is rethrown only when there is no error body.
		    try {
		        is = con.openInputStream();
		    } 
		    catch (IOException e) {
		    	is = con.getErrorStream();
		        if (is == null) {
		            con.disconnect();
		            throw(e);
		        }
		    }
		    
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();     
		    
		    // The body is read in 256-byte chunks until read returns -1, then decoded with the
		    // platform default charset.
		    byte[] buf = new byte[256]; 
		    while (true) {     
		        int n = is.read(buf, 0, 256);    
		        if (n == -1)      
		            break;     
		        baos.write(buf, 0, n);    
		    }     
		    baos.flush();     
		    byte[] reply = baos.toByteArray();
		    receiveData = new String(reply);

		    is.close();
		    
		}
		catch (Exception e) {
			throw e;
		}
		
		// Unescaping here lets every caller search the nested DataSet markup directly.
		receiveData = stringByExpandingXMLEntitiesFromString(receiveData);
		return receiveData;
	}
	
	/**
	 * Same request flow as SendRequestGetResponseByWebService, but it posts to the serverAddress
	 * passed in rather than the stored URL, so an address can be probed before or without saving
	 * it. serverAddress must be non-empty, or charAt throws.
	 */
	private static String SendRequestGetResponseByWebService2 (String body, String func, int timeOut, String serverAddress, boolean isAuth) throws IOException {
			
			String receiveData = null;
			
			try {
				byte [] postData = (_soapHeader + body + _soapFooter).getBytes();
				
				char c = serverAddress.charAt(serverAddress.length() - 1);
				String serviceName = isAuth ? "authservice.asmx" : "dataservice.asmx";
				String url = c == '/' ? serverAddress.concat(serviceName) : serverAddress.concat("/" + serviceName);
				
				ServiceConnectionSE con = new ServiceConnectionSE(url, 60*1000);
			    
			    con.setRequestProperty("SOAPAction", NAMESPACE + func);
			    con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			    con.setRequestProperty("Connection", "keep-alive");
			    con.setRequestProperty("Content-Length", "" + postData.length);
			    con.setRequestMethod("POST");
                addBasicAuthentication(con);
			    
			    con.connect();
			    
			    OutputStream os = con.openOutputStream();
			    
			    os.write(postData, 0, postData.length);
			    os.flush();
			    os.close();
			    
			    InputStream is = null;
			    try {
			        is = con.openInputStream();
			    } 
			    catch (IOException e) {
			    	is = con.getErrorStream();
			        if (is == null) {
			            con.disconnect();
			            throw(e);
			        }
			    }
			    
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();     
			    
			    byte[] buf = new byte[256]; 
			    while (true) {     
			        int n = is.read(buf, 0, 256);    
			        if (n == -1)      
			            break;     
			        baos.write(buf, 0, n);    
			    }     
			    baos.flush();     
			    byte[] reply = baos.toByteArray();
			    receiveData = new String(reply);

			    is.close();
			    
			}
			catch (Exception e) {
				throw e;
			}
			
			receiveData = stringByExpandingXMLEntitiesFromString(receiveData);
			return receiveData;
		}

	/**
	 * Logs in and returns a ticket string, or null. The login operation depends on the shared
	 * flags. With hash support it calls GetAuthorizationTicket4 with a SHA-256 hex digest of the
	 * password. Otherwise it calls GetiPhoneAuthorizationTicket3 with encrypted credentials when
	 * encrypted passwords are supported, or plain GetiPhoneAuthorizationTicket. As a side effect,
	 * every outcome updates the application's online status.
	 */
	public static String GetAndroidAuthorizationTicket()
	{
		try {
			String func;
			String param;
			String user = "";
			String password = "";
			user = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue;
			password = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD).mSettingValue;

            if (WsSyncWithServer.m_isSupportHash.get()) {
                func = "GetAuthorizationTicket4";
                // A null hash means SHA-256 is unavailable on the device. getHashString has
                // already recorded the error, so the UI is refreshed to show it and no request is
                // sent.
                String m = getHashString(password);
                if (m == null) {
                    WsAndroidMDApplication.mApp.mSyncWithServe.JustUpdateResultsInUi();
                    return null;
                }
                param = "<GetAuthorizationTicket4 xmlns=\"http://tempuri.org/\"><deviceID>" + WsAndroidMDApplication.mDeviceID + "</deviceID><userName>" + stringByAddExpandingXMLEntitiesToString(user) + "</userName><passwordHash>" + m + "</passwordHash></GetAuthorizationTicket4>";
            }
            else {
                if (WsSyncWithServer.m_isSupportEncryptedPassword.get()) {
                    func = "GetiPhoneAuthorizationTicket3";
                    // In encrypted mode both values go through WsAndroidMDDbAdapter.encrypt before
                    // escaping, so the server receives ciphertext in the same userName and
                    // password elements used by the plain call.
                    user = WsAndroidMDDbAdapter.encrypt(user);
                    password = WsAndroidMDDbAdapter.encrypt(password);
                } else {
                    func = "GetiPhoneAuthorizationTicket";
                }
                param = "<" + func + " xmlns=\"http://tempuri.org/\"><deviceID>" + WsAndroidMDApplication.mDeviceID + "</deviceID><userName>" + stringByAddExpandingXMLEntitiesToString(user) + "</userName><password>" + stringByAddExpandingXMLEntitiesToString(password)
                        + "</password></" + func + ">";
            }

            // The login goes to the auth service, and the answer is read from the element named
            // after the operation plus "Result", for example GetAuthorizationTicket4Result.
            String result = SendRequestGetResponseByWebService(param, func, 20, true);
			String ticket = getXMLElement(result, func + "Result", 0);
			if (ticket != null) {
                // A reply counts as a ticket only if it is longer than 100 characters and contains
                // no space. A short or space-containing reply, such as an error sentence, marks
                // the app offline and yields null.
                if (ticket.length() > 100) {
                    if (ticket.indexOf(' ') < 0) {
                        WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_on);
                        return ticket;
                    }
                }
                WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
            }
            else {
                WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
            }

            return null;
		}
		catch (Exception e) {
			// Any exception, including a network failure or an unusable URL setting, marks the app
			// offline.
			WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
		}
		
		return null;
	}
	
	/**
	 * Because GetAndroidAuthorizationTicket returns a ticket only when it is longer than 100
	 * characters, this yields "OK" for a successful login and the unavailable message otherwise.
	 */
	public static String CheckUserIDAndPassword()
	{
		String ticket = WsMobService.GetAndroidAuthorizationTicket(); 
		if (ticket == null || ticket.length() < 100)
		{
			return "WsMobService is unavailable";
		}
		
		if (ticket != null && ticket.length() > 100)
		{
			return "OK";
		}
		else
		{
			if (ticket != null && ticket.length() > 50)
				return ticket.substring(0, 50);
			else
				return "WsMobService is unavailable";
		}
	}
	
	/**
	 * Checks a password typed by the user against the server. It returns -1 when the server cannot
	 * be reached or the reply lacks the result element, 1 when the server answered without a
	 * usable ticket, and 0 when a ticket longer than 100 characters came back. It always uses the
	 * plain GetiPhoneAuthorizationTicket call, whatever the hash and encryption flags say, and
	 * unlike GetAndroidAuthorizationTicket it does not reject tickets that contain spaces.
	 */
	public static int CheckOnlinePassword(String onlinePassword)
	{ 
		int rtv = -1;
		
		try {
			String userID = "";

			userID = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue;
			String param = "<GetiPhoneAuthorizationTicket xmlns=\"http://tempuri.org/\"><deviceID>" + WsAndroidMDApplication.mDeviceID + "</deviceID><userName>" + stringByAddExpandingXMLEntitiesToString(userID) + "</userName><password>" + stringByAddExpandingXMLEntitiesToString(onlinePassword)
    		+ "</password></GetiPhoneAuthorizationTicket>";
			
			String resultXml = SendRequestGetResponseByWebService(param, "GetiPhoneAuthorizationTicket", 20, true);
			if (resultXml == null) {
				return -1;
			}
			
			String resultTag = "GetiPhoneAuthorizationTicket" + "Result";
			
			// A reply without the result tag, such as a SOAP fault, is reported as -1 and not as a
			// wrong password.
			if (resultXml.indexOf(resultTag) < 0) {
				return -1;
			}
			
			String ticket = getXMLElement(resultXml, resultTag, 0);
			rtv = 1;
			if (ticket != null && ticket.length() > 100) {
				rtv = 0;
			}
			
			// After a successful check, the stored password is updated only if it differs, so
			// later automatic logins use the password that was just verified.
			if (rtv == 0) {
				WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD);
				int res = (onlinePassword.compareTo(_WsTableSetting.mSettingValue));
				if (res != 0) {
					_WsTableSetting.mSettingValue = onlinePassword;
					_WsTableSetting.Dehydrate();
				}
			}
		}
		catch (Exception e) {
			rtv = -1;
		}
		
		return rtv;
	}
	
	/**
	 * Asks the server how much of an uploaded audio file it holds. It returns -6666 when the reply
	 * is a SOAP fault, and the parsed result otherwise. A missing result, an unparsable number or
	 * an exception all give 0, so a caller cannot tell those cases from a genuine length of 0.
	 */
	public static int CheckUploadingAudioFileLength(String audioFileName)
	{
		
		String param = "<CheckUploadingAudioFileLength xmlns=\"http://tempuri.org/\"><AudioFileName>" + audioFileName + "</AudioFileName></CheckUploadingAudioFileLength>";
		
		try {
			String resultXml = SendRequestGetResponseByWebService(param, "CheckUploadingAudioFileLength", 20, false);
			
			int pos = 0;
			pos = resultXml.indexOf("<faultcode>", pos);
			if (pos >= 0) {
				return -6666;
			}

			String tmp = getXMLElement(resultXml, "CheckUploadingAudioFileLengthResult" , 0);
			
			if (tmp != null) {
				return WsConvert.parseInt(tmp, 0);
			}
			
		} catch (Exception e) {
			
		}
		
		return 0;
	}
	
	/**
	 * Returns true only when the auth service at srvAddr answers CheckNetworkConnectionResult with
	 * "OK", compared case-insensitively. A null reply, a missing element or any exception gives
	 * false.
	 */
	public static boolean CheckNetworkConnection(String srvAddr)
	{
		try {
			String param = "<CheckNetworkConnection xmlns=\"http://tempuri.org/\" />";
			String result = SendRequestGetResponseByWebService2(param, "CheckNetworkConnection", 20, srvAddr, true);
			
			if (result == null) {
				return false;
			}
			
			String tmp = getXMLElement(result, "CheckNetworkConnectionResult", 0);
			
			if (tmp == null) {
				return false;
			}
			
			return (tmp.compareToIgnoreCase("OK") == 0) ? true : false;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sends GetTableUpdating with an empty ticket and empty arguments and ignores the content of
	 * the answer. Any reply without a SOAP fault counts as support. A fault, or an exception
	 * during the call, counts as no support.
	 */
	public static boolean IsSupportTableUpdating()
	{
		try {
			String param = "<GetTableUpdating xmlns=\"http://tempuri.org/\"><ticket></ticket><strScheduleDateStart></strScheduleDateStart><strAddedDays></strAddedDays></GetTableUpdating>";
			String result = SendRequestGetResponseByWebService(param, "GetTableUpdating", 20, false);
			
			if (result.indexOf("<faultcode>", 0) >= 0) {
				return false;
			}
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs four checks in order and stops at the first failure: host reachability, the
	 * CheckNetworkConnection handshake, a login, and GetTableUpdating support. Each step needs the
	 * one before it, for example a login is pointless if the host is unreachable.
	 */
	public static boolean CheckIsOnLine()
	{ 
		try {
			String srvAddr = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_URL).mSettingValue; 
			if (!WsNetworkManager.isHostAvailable(srvAddr)) {
				return false;
			}
			
			if (!CheckNetworkConnection(srvAddr)) {
				return false;
			}
			
			String ticket = GetAndroidAuthorizationTicket();
			
			// This check accepts a ticket of exactly 100 characters. That case cannot occur here,
			// because GetAndroidAuthorizationTicket already demands more than 100.
			if (ticket != null && ticket.length() >= 100) {
				return IsSupportTableUpdating();
			}
			
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Downloads the server's per-table change dates. It returns 0 on success, 1 when no ticket is
	 * available or an exception occurs, and -1 when the server answers with a SOAP fault.
	 * lastDateTime is sent in .NET date format as the schedule start date, and maxDays as the
	 * number of days to add.
	 */
	public static int GetTableUpdating(Date lastDateTime, int maxDays)
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return 1;
			
			String calDate = WsConvert.getDotNetDateTimeString(lastDateTime);
			
			String param = "<GetTableUpdating xmlns=\"http://tempuri.org/\"><ticket>" 
									+ ticket + "</ticket><strScheduleDateStart>" 
									+ calDate + "</strScheduleDateStart><strAddedDays>"
									+ String.valueOf(maxDays) + "</strAddedDays></GetTableUpdating>";
			
			String result = SendRequestGetResponseByWebService(param, "GetTableUpdating", 20, false);
			
			if (result.indexOf("<faultcode>", 0) >= 0) {
				return -1;
			}
			
			String xmlData = getXMLElement(result, "GetTableUpdatingResult", 0);
			
			// Each Table record carries a table type, a doctor ID, a service date and an updated
			// date. UpdateTableUpdating stores them, and the IsServerUpdatedDateChanged checks in
			// GetLookupTables3 compare against them.
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			
			UpdateTableUpdating(rcds);

		} catch (Exception e) {
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Removes local work types that no longer exist on the server. It asks the server which of the
	 * local IDs still exist and deletes the rest. For example, local IDs 3,5,7 with a server
	 * answer of 3 and 7 delete the local row whose WTID is 5. A null answer from GetSQLResult3,
	 * meaning no ticket, a fault or an error, returns before any deletion, so a failed call never
	 * removes anything.
	 */
	public static void ProcessDeletedWorktype()
	{
		try {
		
		String idList = WsAndroidMDDbAdapter.getWorktypeIDList();
		
		// The comma-separated local ID list is pasted directly into the IN clause. The server
		// column is named WORYTPEID, and the same name is used to read the answer.
		String param = String.format("select distinct WORYTPEID from worktype where WORYTPEID in (%s)", idList); 
		ArrayList<String> results = GetSQLResult3(param);
		if (results == null) return;
		
		String [] ids = idList.split(",");
		for (int i = 0; i < ids.length; i++)
		{
			String tmpID = ids[i];
			boolean exist = false;
			
			// IDs are compared as integers, so text that does not parse becomes 0 on both sides.
			// An answer that is present but empty matches nothing, and every local ID is then
			// deleted.
			int wTypeID = WsConvert.parseInt(tmpID, 0);
			for (int j = 0; j < results.size(); j++) {
				String tmp = results.get(j);
				String wtID = getXMLElement(tmp, "WORYTPEID", 0);
				int wTypeID2 = WsConvert.parseInt(wtID, 0);
				if (wTypeID == wTypeID2) {
					exist = true;
					break;
				}
			}
			
			if (!exist) {
				WsAndroidMDDbAdapter.mDb.execSQL("delete from worktype where WTID = " + tmpID);
			}
		}

		} catch (Exception e) {
			
		}
	
	}
	
	/**
	 * Same pruning as ProcessDeletedWorktype, applied to departments. It matches on the server's
	 * departmentid column and deletes local rows by deptid.
	 */
	public static void ProcessDeletedDepartment()
	{
		try {
			
		String idList = WsAndroidMDDbAdapter.getDepartmentIDList();
		
		String param = String.format("select distinct departmentid from department where departmentid in (%s)", idList); 
		ArrayList<String> results = GetSQLResult3(param);
		if (results == null) return;
		
		String [] ids = idList.split(",");
		for (int i = 0; i < ids.length; i++)
		{
			String tmpID = ids[i];
			boolean exist = false;
			
			int deptID = WsConvert.parseInt(tmpID, 0);
			for (int j = 0; j < results.size(); j++) {
				String tmp = results.get(j);
				String resultID = getXMLElement(tmp, "departmentid", 0);
				int deptID2 = WsConvert.parseInt(resultID, 0);
				if (deptID == deptID2) {
					exist = true;
					break;
				}
			}
			
			if (!exist) {
				WsAndroidMDDbAdapter.mDb.execSQL("delete from department where deptid = " + tmpID);
			}
		}

		} catch (Exception e) {
			
		}
	
	}
	
	/**
	 * Runs an SQL statement on the server and returns its Table records, or null when no ticket is
	 * available, the reply is a SOAP fault or an exception occurs. The statement bytes are
	 * Base64-encoded with Base64Coder, so the SQL text needs no XML escaping inside the rqt
	 * element.
	 */
	public static ArrayList<String> GetSQLResult3(String sqlStatement)
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return null;
			
			byte [] encodedStatement = sqlStatement.getBytes();
			String param = "<GetSQLResult3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket><rqt>" + new String(Base64Coder.encode(encodedStatement, 0, encodedStatement.length)) + "</rqt></GetSQLResult3>";
			String result = SendRequestGetResponseByWebService(param, "GetSQLResult3", 20, false);
			if (result.indexOf("<faultcode>", 0) >= 0) return null;
			
			String xmlData = getXMLElement(result, "GetSQLResult3Result", 0);
			ArrayList<String> rcd = GetTableRecords(xmlData, "Table");
			
			return rcd;
			
		} catch (Exception e) {
		}
		
		return null;
		
	}
	
	/**
	 * Incremental work type download. It requests only rows changed since the newest locally
	 * recorded update, merges them through UpdateWorktypeTables, then reloads the in-memory work
	 * type cache with LoadWorktype. With no recorded date, the request starts from the first of
	 * January 2000, which fetches everything.
	 */
	public static void GetWorkTypes3() 
	{
		
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
		    
			Date dt = WsTableWorktype.getLastUpdated();
			if (dt ==  null) 
			{ 
				// GregorianCalendar months are zero-based, so month 0 is January.
				dt = new GregorianCalendar(2000, 0, 1).getTime();
			}
			else
			{
				Calendar oCalendar = Calendar.getInstance();
				oCalendar.setTime(dt);
				// The timestamp is moved back one second so the range is inclusive. A row stamped
				// 10:00:05, the same second as the stored newest date, is still returned when the
				// request is sent with 10:00:04.
				oCalendar.add(Calendar.SECOND, -1);
				dt = oCalendar.getTime();
			}

			String calDate = WsConvert.getDotNetDateTimeString(dt);
			
			String param = "<GetWorkTypes3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket><LastUpdate>" + calDate + "</LastUpdate></GetWorkTypes3>";
			String result = SendRequestGetResponseByWebService(param, "GetWorkTypes3", 20, false);
			
			String xmlData = getXMLElement(result, "GetWorkTypes3Result", 0);
			
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdateWorktypeTables(rcds);
			WsAndroidMDDbAdapter.LoadWorktype();
		}			
		catch (Exception e) {
		}
	}
	
	/**
	 * Incremental department download, using the same one-second-back rule as GetWorkTypes3. The
	 * results are merged by UpdateDepartmentTables and the department cache is then reloaded with
	 * LoadDept.
	 */
	public static void GetDepartments3()
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			Date dt = WsTableDepartment.getLastUpdated();
			if (dt ==  null) 
			{ 
				dt = new GregorianCalendar(2000, 0, 1).getTime();
			}
			else
			{
				Calendar oCalendar = Calendar.getInstance();
				oCalendar.setTime(dt);
				oCalendar.add(Calendar.SECOND, -1);
				dt = oCalendar.getTime();
			}

			String calDate = WsConvert.getDotNetDateTimeString(dt);
			String param = "<GetDepartments3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket><LastUpdate>" + calDate + "</LastUpdate></GetDepartments3>";
			String result = SendRequestGetResponseByWebService(param, "GetDepartments3", 20, false);
			
			String xmlData = getXMLElement(result, "GetDepartments3Result", 0);
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdateDepartmentTables(rcds);
			WsAndroidMDDbAdapter.LoadDept();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fetches every department-to-work-type link and mirrors it locally. A fault marker in the
	 * result text, or an empty record list, clears the local deptworktype table. Otherwise
	 * UpdateDeptWorktype deletes local pairs that are missing from the server and inserts new
	 * ones.
	 */
	public static void GetDeptWorktype()
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String param = "<GetDeptWorktype3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket></GetDeptWorktype3>";
			String result = SendRequestGetResponseByWebService(param, "GetDeptWorktype3", 20, false);
			String xmlData = getXMLElement(result, "GetDeptWorktype3Result", 0);
			
			// If the result element is missing, xmlData is null. indexOf then throws, and the
			// outer catch leaves the table unchanged.
			if(xmlData.indexOf("<faultcode", 0) > 0) {
				WsAndroidMDDbAdapter.execSQLCommand("delete from deptworktype");
				return;
			}

			// When the result has no NewDataSet root, a new login is attempted, and the method
			// returns if that fails. If the login succeeds, the same xmlData is still parsed,
			// which gives no records and so clears the table below.
			if (xmlData.indexOf("<NewDataSet", 0) < 0) {
				//not contain reference data!
				ticket = GetAndroidAuthorizationTicket();
				if (ticket == null || ticket.length() < 100) return;
			}
			
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			if (rcds.size() < 1) {
				//empty
				WsAndroidMDDbAdapter.execSQLCommand("delete from deptworktype");
				return;
			}
				
			UpdateDeptWorktype(rcds);			
				
		} catch (Exception e) {
		}		
	}
	
	/**
	 * Fetches the logged-in user's profile from the auth service. UpdateUserInfo stores the name
	 * and the default work type and department in settings, and writes a matching doctor row.
	 */
	public static void GetUserInfo()
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String param = "<GetUserInfo xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket></GetUserInfo>";
			String result = SendRequestGetResponseByWebService(param, "GetUserInfo", 20, true);
			
			String userInfo = getXMLElement(result, "GetUserInfoResult", 0);
			UpdateUserInfo(userInfo);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Searches server patients by first name, last name and MRN, leaving out the MRNs given in
	 * firstVoicejobMRN, with at most maxRecords results. fullPatient is passed to
	 * UpdatePatientTable and decides whether unknown patients are inserted into the database or
	 * only appended to the search list.
	 */
	public static void GetPatients3(int maxRecords, String patientFName, String patientLName, String mrn, String firstVoicejobMRN, boolean fullPatient)
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			// Nulls are replaced with empty strings before escaping. The escaping helper returns
			// null for null, and string concatenation would then write the literal text "null"
			// into the element.
			if (patientFName == null) patientFName = "";
			if (patientLName == null) patientLName = "";
			if (mrn == null) mrn = "";
			if (firstVoicejobMRN == null) firstVoicejobMRN = "";
			
			String param = "<GetPatients3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket>"
												+ "<MaxRecords>" + String.valueOf(maxRecords) + "</MaxRecords>"
												+ "<FirstName>" + stringByAddExpandingXMLEntitiesToString(patientFName) + "</FirstName>"
												+ "<LastName>" + stringByAddExpandingXMLEntitiesToString(patientLName) + "</LastName>"
												+ "<MRN>" + stringByAddExpandingXMLEntitiesToString(mrn) + "</MRN>"
												+ "<ExcludedMRNs>" + stringByAddExpandingXMLEntitiesToString(firstVoicejobMRN) + "</ExcludedMRNs>"
												+ "</GetPatients3>";
			
			String result = SendRequestGetResponseByWebService(param, "GetPatients3", 20, false);
			String xmlData = getXMLElement(result, "GetPatients3Result", 0);
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdatePatientTable(rcds, fullPatient);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Incremental census download, using the same one-second-back and year-2000 fallback rule as
	 * GetWorkTypes3. The maximum row count is taken as stored text from the max-download-records
	 * setting, and the census cache is reloaded after the merge.
	 */
	public static void GetCensus3()
	{
		
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			WsTableSetting maximumSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS);
			Date lastServerDate = WsTableCensus.getLastUpdated();
		    if (lastServerDate == null) {
		    	lastServerDate = new GregorianCalendar(2000, 0, 1).getTime();
		    }
		    else
		    {
				Calendar oCalendar = Calendar.getInstance();
				oCalendar.setTime(lastServerDate);
				oCalendar.add(Calendar.SECOND, -1);
				lastServerDate = oCalendar.getTime();
		    }
		    
		    String calDate = WsConvert.getDotNetDateTimeString(lastServerDate);
		    
		    String param = "<GetCensus3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket>"
									+ "<maximum>" + maximumSetting.mSettingValue + "</maximum>"
									+ "<LastUpdate>" + calDate + "</LastUpdate>"
		    						+ "</GetCensus3>";
		    
			String result = SendRequestGetResponseByWebService(param, "GetCensus3", 20, false);
			String xmlData = getXMLElement(result, "GetCensus3Result", 0);
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdateCensusTables(rcds);
			
			WsAndroidMDDbAdapter.LoadCensus();
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Downloads census rows for one department. The request always sends maximum 0 and the fixed
	 * early date, and the results are merged through the same UpdateCensusTables path as
	 * GetCensus3 before the census cache is reloaded.
	 */
	public static void GetCensusDeptExMy3(String deptid, int maxRecords, Date lastServerDate)
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
		    
		    // fixed early date, so all records are requested
		    String calDate = "2000-01-01T00:00:00.000+00:00";
		    
		    String param = "<GetCensusDeptExMy3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket>"
									+ "<deptID>" + deptid + "</deptID>"
									+ "<maximum>" + 0 + "</maximum>"
									+ "<LastUpdate>" + calDate + "</LastUpdate>"
		    						+ "</GetCensusDeptExMy3>";
		    
			String result = SendRequestGetResponseByWebService(param, "GetCensusDeptExMy3", 20, false);
			String xmlData = getXMLElement(result, "GetCensusDeptExMy3Result", 0);
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdateCensusTables(rcds);
			
			WsAndroidMDDbAdapter.LoadCensus();
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks the server whether it runs with census data. It returns 1 when the answer equals
	 * "census" case-insensitively, -1 for any other non-empty answer, and 0 when the answer is
	 * unknown: no ticket, an empty or missing result, or an exception. GetLookupTables3 keeps the
	 * stored census status unchanged when the result is 0.
	 */
	public static int GetServerCensusInfo()
	{
		try {
			
			int rtv = 0;
			String authors = WsAndroidMDDbAdapter.getcensusAuthorIDList();
			
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return rtv;
			
			String param = "<IsServerWithCensus xmlns=\"http://tempuri.org/\"></IsServerWithCensus>";
			String resultXml = SendRequestGetResponseByWebService(param, "IsServerWithCensus", 20, false);
			
			String serCensusInfo = getXMLElement(resultXml, "IsServerWithCensusResult", 0);
			
			if (serCensusInfo != null && serCensusInfo.length() != 0) {
				boolean isWithCensus = serCensusInfo.compareToIgnoreCase("census") == 0 ? true : false;
				rtv = isWithCensus ? 1 : -1;
			}
			
			return rtv;
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Sends the local census IDs and deletes those the server reports as deleted. The answer is a
	 * comma-separated list. Entries that parse to 0 are skipped, so "12,abc,15" deletes census 12
	 * and 15.
	 */
	public static void GetDeletedCensusList()
	{
		try {
			
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String idList = WsAndroidMDDbAdapter.getCensusIDList();
			String param = "<GetDeletedCensusList xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket><originalIDList>" + idList + "</originalIDList></GetDeletedCensusList>";			
			
			String result = SendRequestGetResponseByWebService(param, "GetDeletedCensusList", 20, false);
			String del_ids = getXMLElement(result,"GetDeletedCensusListResult", 0);

			if (del_ids == null || del_ids.length() < 1) {
				return;
			}
			
			String [] ids = del_ids.split(",");
			if (ids == null) {
				return;
			}
			
			for (int i = 0; i < ids.length; i++)
			{
				int cid = WsConvert.parseInt(ids[i], 0);
				if (cid != 0)
					WsTableCensus.Delete(cid);
			}
				
		} catch (Exception e) {
		}				
	}
	
	/**
	 * Downloads schedule rows for the day lastDateTime, changed since lastServerDate, and merges
	 * them through UpdateScheduleTables. Both dates are sent in .NET date-time format.
	 */
	public static void GetSchedule3(Date lastDateTime, Date lastServerDate)
	{
		try {
			
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String calDate = WsConvert.getDotNetDateTimeString(lastDateTime);
			String calServerDate = WsConvert.getDotNetDateTimeString(lastServerDate);
			
			String param = "<GetSchedule3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket>"
									+ "<strScheduleDate>" + calDate + "</strScheduleDate>"
									+ "<LastUpdate>" + calServerDate + "</LastUpdate>"
		    						+ "</GetSchedule3>";
			
			String result = SendRequestGetResponseByWebService(param, "GetSchedule3", 20, false);
			String xmlData = getXMLElement(result, "GetSchedule3Result", 0);
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdateScheduleTables(rcds);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends the local visit IDs for one schedule date and deletes those the server reports as
	 * removed. IDs that parse to 0 are skipped, as in GetDeletedCensusList.
	 */
	public static void GetDeletedScheduleJobList3(Date strScheduleDate)
	{
		try {
			
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String idList = WsAndroidMDDbAdapter.getScheduleIDList(strScheduleDate);
			
			String calDate = WsConvert.getDotNetDateTimeString(strScheduleDate);
			
			String param = "<GetDeletedScheduleJobList3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket>"
									+ "<originalIDList>" + idList + "</originalIDList>"
									+ "<strScheduleDate>" + calDate + "</strScheduleDate>"
		    						+ "</GetDeletedScheduleJobList3>";
			
			String result = SendRequestGetResponseByWebService(param, "GetDeletedScheduleJobList3", 20, false);
			String del_ids = getXMLElement(result,"GetDeletedScheduleJobList3Result", 0);

			if (del_ids == null || del_ids.length() < 1) {
				return;
			}
			
			String [] ids = del_ids.split(",");
			if (ids == null) {
				return;
			}
			
			for (int i = 0; i < ids.length; i++)
			{
				int vid = WsConvert.parseInt(ids[i], 0);
				if (vid != 0)
					WsTableSchedule.Delete(vid);
			}
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Downloads doctor records for the author IDs found in the local census and fully synchronises
	 * the doctor table. UpdateDoctorTables also deletes local doctors that are absent from a
	 * non-empty server list.
	 */
	public static void GetDoctor3() 
	{
		try {
			
			String authors = WsAndroidMDDbAdapter.getcensusAuthorIDList();

			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String param = "<GetDoctor3 xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket><authorIDList>" + authors + "</authorIDList></GetDoctor3>";
			String result = SendRequestGetResponseByWebService(param, "GetDoctor3", 20, false);
			String xmlData = getXMLElement(result, "GetDoctor3Result", 0);
			
			ArrayList<String> rcds = GetTableRecords(xmlData, "Table");
			UpdateDoctorTables(rcds);
			
		} catch (Exception e) {
		}
	
	}	

    /**
     * Fetches the server's application options from the auth service. A non-empty faultcode
     * element resets all options to their defaults and stops. Otherwise the semicolon-separated
     * option string goes to processAppOptions.
     */
    public static void GetAppOptions()
    {		
	    try {
	
    		String ticket = GetAndroidAuthorizationTicket();
    		if (ticket == null || ticket.length() < 100) return;

		String param = "<GetAppOptions xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket></GetAppOptions>"; 
		    String result = SendRequestGetResponseByWebService(param, "GetAppOptions", 20, true);
		    
 		    String tempStr = getXMLElement(result, "faultcode", 0);
		    
		    if (tempStr != null && tempStr.length() > 0) {
			    WsAndroidMDDbAdapter.setAppOptionDefault();
			    return;
		    }
		    
		    tempStr = getXMLElement(result, "GetAppOptionsResult", 0);
		    processAppOptions(tempStr);
		    
	    } catch (Exception e) {
	    }
    }
	
    /**
     * Applies server option strings of the form Section.Sub[.Sub2]:value;... to the settings
     * table. Keys are matched case-insensitively, and unknown keys are ignored. For example,
     * "Schedule.Hide:TRUE" stores "1" in the hide-schedule setting, and
     * "Census.MyPatients.ReName:X" stores X as that tab's name. Each applied option clears
     * bSetToDefault before its value is written.
     */
    public static void processAppOptions(String allOptions)
    {
	    try {
		
		    // Defaults are restored first, so any option the server no longer sends goes back to
		    // its default instead of keeping an older server value. A null or empty input
		    // therefore still resets everything.
		    WsAndroidMDDbAdapter.setAppOptionDefault();
		
    		if (allOptions == null || allOptions.length() < 1) {
			    return;
		    }
		
		    String [] options = allOptions.split(";");
		    for (int i = 0; i < options.length; i++) {
			    String curOption = options[i];
    			
			    if (curOption == null || curOption.length() < 1) {
				    continue;
			    }

			    // Only the first two parts of the colon split are used, so a value that itself
			    // contains a colon is cut short: "Jobs.ReName:a:b" stores "a".
			    String [] option = curOption.split(":");
			    if (option == null || option.length < 2) {
				    continue;
			    }
    			
			    String optionKey = option[ 0 ];
			    String optionValue = option[ 1 ];
    			
			    if (optionKey == null || optionKey.length() < 1) {
				    continue;
			    }
			
			    // split takes a regular expression, so the dot must be escaped. An unescaped "."
			    // would match every character and leave an empty array.
			    String [] optionSections = optionKey.split("\\.");
			    if (optionSections == null || optionSections.length < 1) {
				    continue;
			    }
			
			    String ms1 = null;
			    String ms2 = null;
			    String ms3 = null;
			    if (optionSections.length > 0) ms1 = optionSections[ 0 ];
			    if (optionSections.length > 1) ms2 = optionSections[ 1 ];
			    if (optionSections.length > 2) ms3 = optionSections[ 2 ];
		    
			    if (ms1 == null) {
				    continue;
			    }
    		    
			    if (ms1.compareToIgnoreCase("Schedule") == 0)
			    {
				    if (ms2 == null) {
					    continue;
				    }
					
				    if (ms2.compareToIgnoreCase("Hide") == 0) {
					    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_HIDE_SCHEDULE);
					    _WsTableSetting.bSetToDefault = false;
					    // Only a case-insensitive "TRUE" hides the schedule. Any other value,
					    // including a missing one, stores "0".
					    if (optionValue != null && optionValue.compareToIgnoreCase("TRUE") == 0) {
						    _WsTableSetting.setSettingValue("1");
					    }
					    else {
						    _WsTableSetting.setSettingValue("0");
					    }
					    _WsTableSetting.Dehydrate();
					
				    }
				    else if (ms2.compareToIgnoreCase("ReName") == 0) {
					    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_SCHEDULE);
					    _WsTableSetting.bSetToDefault = false;
					    _WsTableSetting.setSettingValue(optionValue);
					    _WsTableSetting.Dehydrate();
				    }
					
			    }
			    else if (ms1.compareToIgnoreCase("Census") == 0) {
					
				    if (ms2 == null) {
					    continue;
				    }
					
				    if (ms2.compareToIgnoreCase("ReName") == 0) {
					    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS);
					    _WsTableSetting.bSetToDefault = false;
					    _WsTableSetting.setSettingValue(optionValue);
					    _WsTableSetting.Dehydrate();
				    }
				    else if (ms2.compareToIgnoreCase("MyPatients") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_MYPATIENTS);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
						
				    }
				    else if (ms2.compareToIgnoreCase("DeptPatients") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_DEPTPATIENTS);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
					
				    }
				    else if (ms2.compareToIgnoreCase("AllPatients") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_ALLPATIENTS);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
					
				    }
			    }
			    else if (ms1.compareToIgnoreCase("Jobs") == 0) {
				    if (ms2 == null) {
					    continue;
				    }
					
				    if (ms2.compareToIgnoreCase("ReName") == 0) {
					    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS);
					    _WsTableSetting.bSetToDefault = false;
					    _WsTableSetting.setSettingValue(optionValue);
					    _WsTableSetting.Dehydrate();
				    }
				    else if (ms2.compareToIgnoreCase("ToDo") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_TODO);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
					
				    }
				    else if (ms2.compareToIgnoreCase("Draft") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_DRAFT);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
					
				    }
				    else if (ms2.compareToIgnoreCase("Outbox") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_OUTBOX);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
				    }
				    else if (ms2.compareToIgnoreCase("Sent") == 0) {
					    if (ms3 == null) {
						    continue;
					    }
						
					    if (ms3.compareToIgnoreCase("ReName") == 0) {
						    WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_SENT);
						    _WsTableSetting.bSetToDefault = false;
						    _WsTableSetting.setSettingValue(optionValue);
						    _WsTableSetting.Dehydrate();
					    }
				    }
			    }
		    }
	    } catch (Exception e) {
	    }
    }
	
	/**
	 * Runs a full lookup refresh in a fixed order: app options, reference tables, census status,
	 * census data if the server has census, changed schedule days from lastServerDate through
	 * maxDays days later, and finally the user profile. The schedule caches are reloaded only if
	 * at least one day was downloaded.
	 */
	public static void GetLookupTables3(Date lastServerDate, int maxDays)
	{
		GetAppOptions();
		
		getReferenceTables();
		
		int isServCensus = WsMobService.GetServerCensusInfo();
		
		// Only a definite answer (1 or -1) changes the stored census status. An unknown answer (0)
		// keeps the previous value, although the setting is still saved.
		WsTableSetting censusSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_LAST_LOGIN_SERVER_CENSUS_STATUS);
		if (censusSetting != null) {
			if (isServCensus == 1) censusSetting.setSettingValue("1");
			else if (isServCensus == -1) censusSetting.setSettingValue("0");
			censusSetting.Dehydrate();
		}

		WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID);		
		
		if (isServCensus == 1) {
			
			WsTableTableUpdating.IsServerUpdatedDateChanged(WsGlobal.TableUpdating_TableType_CENSUS, _WsTableSetting.mSettingValue, null);
			WsTableTableUpdating.IsRecordsUpdatedDateChanged(WsGlobal.TableUpdating_TableType_CENSUS, _WsTableSetting.mSettingValue, null);
				
			WsMobService.GetCensus3();

			// Besides the user's own census, every census row of the default department is
			// fetched, and then the rows the server reports as deleted are removed.
			WsTableDepartment _WsTableDepartment = WsAndroidMDDbAdapter.getDefaultDepartment();
			if (_WsTableDepartment != null) {
				WsMobService.GetCensusDeptExMy3(String.valueOf(_WsTableDepartment.mDEPTID), 0, null);
			}
				
			WsMobService.GetDeletedCensusList();

			WsAndroidMDDbAdapter.LoadCensus();
		}
		
		boolean bLoadScheduleNeeded = false;
		
		// The loop is inclusive, so maxDays 2 visits three days. The times are lastServerDate plus
		// 12, 36 and 60 hours, each one the noon of its day.
		for (int i = 0; i <= maxDays; i++)
		{
			// noon of the i-th day after lastServerDate
			Calendar calScheduleDate = Calendar.getInstance();
			calScheduleDate.setTime(lastServerDate);
			calScheduleDate.add(Calendar.HOUR_OF_DAY, 24 * i + 12);
			Date dt = calScheduleDate.getTime();
			
			// Each day uses its own newest local update, moved back one second, as the lower bound
			// for changed rows. A day with no local rows falls back to the start of 2000.
			Date lastUpdated = WsTableSchedule.getLastUpdated(dt);
			if (lastUpdated == null) {
				lastUpdated = new GregorianCalendar(2000, 0, 1).getTime();
			}
			else {
				Calendar oCalendar = Calendar.getInstance();
				oCalendar.setTime(lastUpdated);
				oCalendar.add(Calendar.SECOND, -1);
				lastUpdated = oCalendar.getTime();
			}
			
			int serverUpdated = WsTableTableUpdating.IsServerUpdatedDateChanged(WsGlobal.TableUpdating_TableType_SCHEDULE, _WsTableSetting.mSettingValue, dt 
											) ? 1 : 0;
			int recordsUpdated = WsTableTableUpdating.IsRecordsUpdatedDateChanged(WsGlobal.TableUpdating_TableType_SCHEDULE, _WsTableSetting.mSettingValue, dt)? 1 : 0;
			
			// A day is downloaded only when the server-side change date or the locally recorded
			// change date for that doctor and day differs. Unchanged days cost no schedule
			// request.
			if (serverUpdated == 1 || recordsUpdated == 1) {
				WsMobService.GetSchedule3(dt, lastUpdated);
				WsMobService.GetDeletedScheduleJobList3(dt);
				
				bLoadScheduleNeeded = true;
			}
		}
		
		if (bLoadScheduleNeeded) {
			WsAndroidMDDbAdapter.LoadScheduleFromCurrentDate();
			WsAndroidMDDbAdapter.LoadScheduleToDo();
		}
		
		WsMobService.GetUserInfo();
	}

	
	/**
	 * Refreshes all reference tables. Work types and departments are each pruned of server-deleted
	 * IDs before changed rows are fetched. The department-work-type links come after both tables.
	 * Then the setting validity check runs, the link and author caches are reloaded, and the
	 * doctor list is downloaded.
	 */
	public static void getReferenceTables()
	{
		GetAppOptions();

		// stop at the first reference table whose update dates changed
		for (int i = WsGlobal.TableUpdating_TableType_WORKTYPE; i <= WsGlobal.TableUpdating_TableType_DOCTORDEPT; i++)
		{
			if (WsTableTableUpdating.IsServerUpdatedDateChanged(i, null, null)
					|| WsTableTableUpdating.IsRecordsUpdatedDateChanged(i, null, null)) {
				break;
			}
		}

		ProcessDeletedWorktype();
		WsMobService.GetWorkTypes3();
		
		ProcessDeletedDepartment();
		WsMobService.GetDepartments3();

		WsMobService.GetDeptWorktype();

		WsAndroidMDDbAdapter.CheckSettingDepWorktypeValid();

		WsAndroidMDDbAdapter.LoadDeptWorktype();
		WsAndroidMDDbAdapter.LoadDeptAuthor();
		
		WsMobService.GetDoctor3();
	}
	
	/**
	 * Applies client settings that the server sends as client records with setName and setValue.
	 * Timeout is mapped to a screen-timeout index. PatientIDLabel is stored and becomes the
	 * patient label, falling back to "MRN" when empty. RecordingQuality maps Normal, Medium and
	 * High to the recording-quality constants, and any other value stores an empty string.
	 */
	public static void GetClientSettings()
	{	
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;
			
			String param = "<GetClientSettings xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket></GetClientSettings>";
			String result = SendRequestGetResponseByWebService(param, "GetClientSettings", 20, false);
			
			String xmlData = getXMLElement(result, "GetClientSettingsResult", 0);
			// These records are wrapped in client elements, not Table, so the record tag name is
			// passed explicitly.
			ArrayList<String> rcds = GetTableRecords(xmlData, "client");
			
			for (int i = 0; i < rcds.size(); i++)
			{
				String curRcd = rcds.get(i);
				
				String setName = getXMLElement(curRcd, "setName", 0);
				if (setName == null) setName = "";
				String setValue = getXMLElement(curRcd, "setValue", 0);
				if (setValue == null) setValue = "";
				
				if (setName.compareToIgnoreCase("Timeout") == 0) {
					//server screen timeout setting
					UpdateServerScreenTimeoutSetting(setValue);
				}
				
				if (setName.compareToIgnoreCase("PatientIDLabel") == 0) {
					//save to the app setting.
					WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_PatientIDLabel);
					_WsTableSetting.mSettingValue = setValue;
					_WsTableSetting.Dehydrate();
					if (setValue.length() > 0) {
						WsAndroidMDApplication.mPattientLabel = setValue;
					}
					else {
						WsAndroidMDApplication.mPattientLabel = "MRN";
					}
					
				}
				
				if (setName.compareToIgnoreCase("RecordingQuality") == 0) {
					String setQuality = "";
					// "Normal" = 0, "Medium" = 1, "High" = 2
					//save to the app setting.
					if (setValue != null && setValue != "") {
						// The quality names are compared case-insensitively. An unrecognised name
						// leaves setQuality empty, and the user's recording-quality setting is
						// then left untouched.
						if (setValue.compareToIgnoreCase("Normal") == 0) setQuality = Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_NORMAL);
						else if (setValue.compareToIgnoreCase("Medium") == 0) setQuality = Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM);
						else if (setValue.compareToIgnoreCase("High") == 0) setQuality = Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH);
					}
					
					WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RecordingQuality);
					_WsTableSetting.mSettingValue = setQuality;
					_WsTableSetting.Dehydrate();
					if (setQuality.length() > 0) {
						_WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_RECORDING_QUALITY);
						_WsTableSetting.mSettingValue = setQuality;
					}
				}
			}			
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only requests a ticket, which as a side effect updates the online status.
	 */
	public static void GetServerScreenTimeoutSetting()
	{
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null || ticket.length() < 100) return;

		} catch (Exception e) {
		}
	}
	
    public static int compareVersion(String version1, String version2) {
        if (version1 == null) return -1;
        if (version2 == null) return 1;
        try {
            String[] vals1 = version1.split("\\.");
            String[] vals2 = version2.split("\\.");
            final int minLength = Math.min(vals1.length, vals2.length);
            // Iterate over each section, returning the first that doesn't match
            for (int i = 0; i < minLength; i++) {
                int ver1 = Integer.parseInt(vals1[i]);
                int ver2 = Integer.parseInt(vals2[i]);
                if (ver1 < ver2) {
                    return -1;
                } else if (ver1 > ver2) {
                    return 1;
                }
    
            }
            // They are the same up to minLength. If one is still longer, it's newer
            if (vals1.length < vals2.length) {
                return -1;
            } else if (vals1.length > vals2.length) {
                return 1;
            }
            // Ok they are the same.
            return 0;
        } catch (Exception ex) {
        	return -2;
        }
    }	

    public static void GetWebServiceVersion(String serverAddress)
    {
		try {
			
			String srcServer = serverAddress;
			if (srcServer == null) {
				srcServer = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_URL).mSettingValue;
			}
			
    		CheckIfWebServiceSupportHash(srcServer);

			String param = "<GetWebServerVersion xmlns=\"http://tempuri.org/\" />";
			String result = SendRequestGetResponseByWebService2(param, "GetWebServerVersion", 20, srcServer, true);

      if (result == null)
      {
          return;
      }

			String srvVersion = getXMLElement(result, "GetWebServerVersionResult", 0);
			
			if (srvVersion == null) {
				return;
			}
			
			int ans = compareVersion(srvVersion, "4.3.1.6");
			
			// Only -2 is below -1, so an unparsable server version leaves the encrypted-password
			// flag at its previous value.
			if (ans < -1) {
				return;
			}
			
			boolean isSupport = ans >= 0 ? true : false;
			WsSyncWithServer.m_isSupportEncryptedPassword.set(isSupport);
		} catch (Exception e) {
		}
		
    }	
    
    /**
     * Decides whether logins can send a password hash. The server is asked to hash a fixed sample
     * string, and its answer is compared with the local SHA-256 hex of the same string. The check
     * succeeds when the two match. It also succeeds when the device cannot hash but the server
     * returned a non-empty hash, in which case GetAndroidAuthorizationTicket later stops at its
     * null-hash branch and shows the recorded device error.
     */
    public static void CheckIfWebServiceSupportHash(String serverAddress)
    {
		try {

      // The device flag is set back to true before hashing, because getHashString clears it only
      // on failure. A device that failed once can therefore recover on a later check.
      WsSyncWithServer.m_isDeviceSupportHash.set(true);

      String param = "<GetHashString xmlns=\"http://tempuri.org/\"><str>" + "test1234" + "</str></GetHashString>";
			String result = SendRequestGetResponseByWebService2(param, "GetHashString", 20, serverAddress, true);
      String serverHash = getXMLElement(result, "GetHashStringResult", 0);

			String deviceHash = getHashString("test1234");

      boolean support = false;
      if (deviceHash != null)
      {
          // If the server hash is missing while the device hash exists, compareTo throws. The
          // catch then records the check as unsupported and logs the message.
          support = deviceHash.compareTo(serverHash) == 0;
      }
      else if (serverHash != null && serverHash.length() > 0)
      {
          support = true;
      }
			WsSyncWithServer.m_isSupportHash.set(support);
		} catch (Exception e) {
            WsSyncWithServer.m_isSupportHash.set(false);
            Log.i(WsGlobal.TAG, String.format("CheckIfWebServiceSupportHash error:%s", e.getMessage()));
		}
		
    }   
    
    /**
     * Returns the lowercase hex SHA-256 of the string's platform-default bytes, always 64
     * characters. It returns null when the algorithm is missing, and in that case also clears the
     * device-support flag and stores the error message.
     */
    public static String getHashString(String str)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch(NoSuchAlgorithmException e) {
            String errorMessage = "Can't calculate SHA-256: " + e.getMessage();
            Log.e(WsGlobal.TAG, errorMessage);
            WsSyncWithServer.m_isDeviceSupportHash.set(false);
            WsSyncWithServer.m_isDeviceHashFotalErrorMessage = errorMessage;

            return null;
        }
        
        byte[] d = digest.digest(str.getBytes());

        String result = null;
        if (d != null)
        {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i < d.length; i++) {
                // Integer.toHexString sign-extends negative bytes: byte -1 gives "ffffffff", and
                // its last two characters "ff" are kept. A single digit such as "a" for byte 10 is
                // padded to "0a".
                String hex = Integer.toHexString(d[i]);
                if(hex.length() == 1) {
                    sb.append("0");
                    sb.append(hex.charAt(hex.length()-1));
                } else {
                    sb.append(hex.substring(hex.length() - 2));
                }
            }

            result = sb.toString();
        }

        return result;
    }

    /**
     * Uploads one chunk of audio bytes, audioFileData from offset for length bytes, Base64-encoded
     * in a single request. It returns true only when the result is 0 and the reply includes
     * audioFileLength. On success, the file name and length from the server are written back into
     * audioInfo.
     */
    public static boolean UploadFile(AudioUploadInfo audioInfo, byte[] audioFileData, int offset, int length) {
        boolean rtv = false;

        try {
            String ticket = GetAndroidAuthorizationTicket();
            if (ticket == null || ticket.length() < 100) return false;

            if (audioInfo.mAudioFileName == null) audioInfo.mAudioFileName = "";

            // The length is cleared before the request, so any failure path leaves 0 in audioInfo.
            audioInfo.mAudioLength = 0;
            String param = "<UploadFile xmlns=\"http://tempuri.org/\"><ticket>" + ticket + "</ticket><fileType>2</fileType><FileData>"
                    + new String(Base64Coder.encode(audioFileData, offset, length))
                    + "</FileData><strAudioFileName>" + audioInfo.mAudioFileName
                    + "</strAudioFileName><audioFileLength>" + String.valueOf(0)
                    + "</audioFileLength></UploadFile>";

            String result = SendRequestGetResponseByWebService(param, "UploadFile", 20, false);

            if (result == null) return false;

            String ans;
            ans = getXMLElement(result, "UploadFileResult", 0);
            if (ans == null) return false;

            if (WsConvert.parseInt(ans, 0) != 0) return false;

            audioInfo.mAudioFileName = getXMLElement(result, "strAudioFileName", 0);
            String sAudioLength = getXMLElement(result, "audioFileLength", 0);
            if (sAudioLength == null) return false;

            audioInfo.mAudioLength = WsConvert.parseInt(sAudioLength, 0);
            rtv = true;

        } catch (Exception e) {
        }

        return rtv;
    }

	/**
	 * Sends a recorded job's metadata, tied to an already uploaded audio file name, and marks the
	 * job as sent. A job that already has a server ID is only marked sent locally, without a
	 * request, so repeated calls do not create duplicates on the server.
	 */
	public static boolean UploadJobRecordWithCensus3(WsTableDictation oTmpVoiceJob, String audioFileName)
	{
    	try {
    		String ticket = GetAndroidAuthorizationTicket();
    		if (ticket == null || ticket.length() < 100) return false;

			if (oTmpVoiceJob.mSERVERDICTID > 0) {
				// already sent to server
	            oTmpVoiceJob.mSTATUS = WsGlobal.WS_JOB_LOCAL_STATUS_SENT;
		   		oTmpVoiceJob.Dehydrate();
	   			return true;
   			}

   	    	String authorID = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue; 

            // The subject ID is the only job field that is free text, so it is the only one
            // escaped. The other fields are numbers or dates formatted by code.
            String refxmlEscaped = stringByAddExpandingXMLEntitiesToString(oTmpVoiceJob.mSUBJECTID);
   	    	
    		String param = "<UploadJobRecordWithCensus3 xmlns=\"http://tempuri.org/\">" + 
    						"<ticket>" + ticket + "</ticket>" +
    						"<strAudioFileName>" + audioFileName + "</strAudioFileName>" +
    						"<AuthorId>" + stringByAddExpandingXMLEntitiesToString(authorID) + "</AuthorId>" + 
    						"<sCreationDate>" + WsConvert.getDotNetDateTimeString(oTmpVoiceJob.mCREATION) + "</sCreationDate>"+
    						"<sPriority>" + Integer.toString(oTmpVoiceJob.mPRIORITY) + "</sPriority>"+
    						"<sWorkType>" + Integer.toString(oTmpVoiceJob.mWORKTYPE) + "</sWorkType>"+
    						"<sDepartment>" + Integer.toString(oTmpVoiceJob.mDEPARTMENT) + "</sDepartment>" +
    						"<HardwareId>androidmd100_</HardwareId>" +
    						"<SubjectId>" + refxmlEscaped + "</SubjectId>" +
    						"<sVisitId>" + Integer.toString(oTmpVoiceJob.mVISITID) + "</sVisitId>" +
    						"<sDictId>" + Integer.toString((int) oTmpVoiceJob.mRowid) + "</sDictId>" +
    						"<sMs_time>" + Integer.toString(oTmpVoiceJob.mTIME_MS) + "</sMs_time>" +
    						"<sStatus>1</sStatus>" + 
    						"<sCensusID>" + Integer.toString(oTmpVoiceJob.mCENSUSID) + "</sCensusID>" +
    						"</UploadJobRecordWithCensus3>";

    		String result = SendRequestGetResponseByWebService(param, "UploadJobRecordWithCensus3", 20, false);
    		
    		if (result == null) return false;
    		
    		String ans;
    		ans = getXMLElement(result, "UploadJobRecordWithCensus3Result", 0);
    		if (ans == null) return false;

            // The server returns the new job ID. Anything below 1, including an unparsable answer,
            // counts as a failed upload.
            int serverID = WsConvert.parseInt(ans, 0);
    		if (serverID < 1) return false; 
    		
    		oTmpVoiceJob.mSERVERDICTID = serverID;

            // The sync time and the returned server ID are stored on the job before the queue
            // update persists it with the sent status.
            oTmpVoiceJob.mSyncedDate = Calendar.getInstance().getTime();

    		WsAndroidMDDbAdapter.UpdateJobStatusQueue(oTmpVoiceJob, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);

    		return true;

    	} catch (Exception e) {
    	}

    	return false;
	}

	/**
	 * Returns the inner text of each non-empty element named tagName, in document order. For
	 * example, "<Table><a>1</a></Table><Table/>" yields one entry, "<a>1</a>". Elements of the
	 * same name nested inside each other are not handled. A null xmlData, or a scan that runs past
	 * the end, ends in the catch, and the records found so far are returned.
	 */
	private static ArrayList<String> GetTableRecords (String xmlData, String tagName)
	{	
		ArrayList<String> dataRecords = new ArrayList<String>();

		try {
				
			int tagLength = tagName.length();
			int xmlLen = xmlData.length();
			int pos = 0;
			int startPos;
			int endPos;
			
			while (pos < xmlLen) {
				// find start tag, skipping empty (self-closing) elements
				boolean findNonEmptyTag = false;
				char chTmp;

				while (!findNonEmptyTag && pos < xmlLen) {
					pos = xmlData.indexOf("<" + tagName, pos);
					if (pos < 0) return dataRecords;
				
					// The character after the tag name must be a space or '>'. This rejects longer
					// names that share the prefix, so searching for Table skips <TableX>.
					chTmp = xmlData.charAt(pos + tagLength + 1);
					if ((chTmp == ' ') || (chTmp == '>')) {
						pos = xmlData.indexOf(">", pos);
						if (pos < 0) return dataRecords;
						
						// A '/' just before '>' marks a self-closing element, which has no content
						// and is skipped.
						chTmp = xmlData.charAt(pos - 1);
						if (chTmp != '/') findNonEmptyTag = true;
					}
					// Advancing one character past a rejected match lets the next indexOf find the
					// following occurrence instead of the same one.
					if (!findNonEmptyTag) pos++;
				}
				
				if (!findNonEmptyTag) return dataRecords;
	
			    startPos = pos;
				endPos = xmlData.indexOf("</" + tagName, pos);
				// A missing close tag gives -1 here, which ends the scan and returns the records
				// collected so far.
				if (endPos <= startPos) return dataRecords;
				
				// Moves past the '>' of the opening tag, so the record holds only the element's
				// content.
				startPos++;
				dataRecords.add(xmlData.substring(startPos, endPos));
				
				pos = endPos + 1;
			}

		} catch (Exception ex) {
		}
	
		return dataRecords;
	}
	
	/**
	 * Returns the text of the first element named tagName at or after startPos. The opening tag
	 * may carry attributes, so "<ans x='1'>5</ans>" gives "5". It returns null when the tag is
	 * absent, self-closing, holds the literal text "(null)", or has no closing tag, in which case
	 * substring throws and the catch applies. A null xmlData also gives null.
	 */
	private static String getXMLElement (String xmlData, String tagName, int startPos)
	{
		String tagContent = null;
		
		try {
				
			int tagLength = tagName.length();
			int pos = startPos;
			int tagPos = 0;
			int tagEnd = 0;
			char chTmp;
			boolean findTag = false;
				
			while (!findTag && pos < xmlData.length()) {
				tagPos = xmlData.indexOf("<" + tagName, pos);
				if (tagPos < 0) return null;
				
				// As in GetTableRecords, the character after the name must be a space or '>'.
				// Searching for Name therefore does not stop at <NameX>, and the loop moves on to
				// the next match.
				chTmp = xmlData.charAt(tagPos + tagLength + 1);
				if ((chTmp == ' ') || (chTmp == '>')) findTag = true;
				else pos = tagPos + 1 ;
					
			}
				
			if (!findTag) {
				return null;
			}
			
			//example <CATNEWCATALOG>00011</CATNEWCATALOG> or <tag/>
			tagEnd = xmlData.indexOf(">", tagPos);
			if (xmlData.charAt(tagEnd - 1) == '/') {
				return null;
			}
			
			pos = xmlData.indexOf("</" + tagName, tagEnd);
			tagContent = xmlData.substring(tagEnd + 1, pos);
			// The service writes the literal text "(null)" for missing values, and it is turned
			// into a real null here.
			if (tagContent.compareTo("(null)") == 0) {
				tagContent = null;
			}

		} catch (Exception ex) {
		}
	
		return tagContent;
	}

	/**
	 * Merges downloaded work type records into the local table. Records without a WORYTPEID are
	 * skipped. Rows whose WTID already exists locally are updated in place, and the others are
	 * inserted. The newest UPDATED date seen is recorded for the next incremental download.
	 */
	private static void UpdateWorktypeTables(ArrayList<String> rcds)
	{
		ArrayList<WsTableWorktype> gdWorktype = new ArrayList<WsTableWorktype>(); 
		Date dt1 = null;

		try {
			for (int i = 0; i < rcds.size(); i++) {
				String curRcd = rcds.get(i);

				WsTableWorktype _WsTableWorktype = new WsTableWorktype();
			
				String tagValue = getXMLElement(curRcd, "WORYTPEID", 0);
			
				String wDesc = getXMLElement(curRcd, "WTDESCRIPTION", 0);
				String wCode = getXMLElement(curRcd, "WTCODE", 0);
				String updated = getXMLElement(curRcd, "UPDATED", 0);
			
				if (tagValue == null) continue;				
			
				try{
					_WsTableWorktype.mWTID = WsConvert.parseInt(tagValue, 0);
					_WsTableWorktype.mWTDESC = wDesc;
					_WsTableWorktype.mWTCODE = wCode;

					// The newest UPDATED value across the batch is kept. Given dates at 09:00 and
					// 11:00, dt1 ends at 11:00, which becomes the lower bound of the next
					// GetWorkTypes3 call.
					if (updated != null && updated.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(updated);
						if (dt1 != null) {
							if (dt  != null && dt.getTime() > dt1.getTime())
								dt1 = dt;
						}
						else
							dt1 = dt;
					}
					
					gdWorktype.add(_WsTableWorktype);
            	} catch (Exception e) {
            		continue;
            	}
			}
			
			if (gdWorktype.size() < 1) 	return;

			// The local rows are loaded once. Newly inserted rows are appended to the same list,
			// so a duplicate ID later in the batch updates that row instead of inserting a second
			// one.
			ArrayList<WsTableWorktype> worklist = WsAndroidMDDbAdapter.getWorktype();
			for (int i = 0; i < gdWorktype.size(); i++) {		
				WsTableWorktype curGd = gdWorktype.get(i);
				boolean find = false;
				for (int k = 0; k < worklist.size(); k++) {		
					WsTableWorktype curWorklist = worklist.get(k);
					if (curWorklist.mWTID == curGd.mWTID) { 
						find = true; 
						
						curWorklist.mWTDESC = curGd.mWTDESC;
						curWorklist.mWTCODE = curGd.mWTCODE;

						curWorklist.Dehydrate();
						
						break;
					}
				}
	
				if (!find) { 
					curGd.Insert();
					worklist.add(curGd);
				}
			} 
		} catch (Exception ex) {
		} finally {
			// This is in finally so the records-updated date is stored even on the early return or
			// after an error. It then holds the newest date found, or null when there was none.
			WsTableTableUpdating.UpdateRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_WORKTYPE, null, null, dt1);
		}
	}

	/**
	 * Stores the server's change dates for each table type, doctor and service date. An unparsable
	 * table type becomes -1, and empty dates are passed as null. There is no catch here, so a
	 * failure reaches GetTableUpdating, which returns 1.
	 */
	private static void UpdateTableUpdating(ArrayList<String> rcds)
	{
		for (int i = 0; i < rcds.size(); i++) {
			String curRcd = rcds.get(i);
			
			String tagValue = getXMLElement(curRcd, "tabletype", 0);
			int ix = WsConvert.parseInt(tagValue, -1);
			
			String doctorID = getXMLElement(curRcd, "doctorid", 0);

			String serviceDate = getXMLElement(curRcd, "servicedate", 0);

			String lastUpdated = getXMLElement(curRcd, "updated", 0);
			
			Date dt1 = null;
			if (lastUpdated == null) lastUpdated = "";
			if (lastUpdated.length() > 0) dt1 = WsConvert.getDateFromDotNetDateTimeString(lastUpdated);
			
			Date dt2 = null;
			if (serviceDate == null) serviceDate = "";
			if (serviceDate.length() > 0) dt2 = WsConvert.getDateFromDotNetDateTimeString(serviceDate);
			
			WsTableTableUpdating.UpdateServerUpdatedDate(ix, doctorID, dt2, dt1); 
		}
	}

	/**
	 * Merges department records the same way UpdateWorktypeTables merges work types. The key is
	 * the DEPARTMENTID field matched against the local mDEPTID, and the newest UPDATED date is
	 * recorded in finally.
	 */
	private static void UpdateDepartmentTables(ArrayList<String> rcds)
	{
		ArrayList<WsTableDepartment> gdDepartment = new ArrayList<WsTableDepartment>(); 
		Date dt1 = null;

		try {
			for (int i = 0; i < rcds.size(); i++) {
				String curRcd = rcds.get(i);

				WsTableDepartment _WsTableDepartment = new WsTableDepartment();
			
				String tagValue = getXMLElement(curRcd, "DEPARTMENTID", 0);
			
				String deptDesc = getXMLElement(curRcd, "DEPARTDESCRIPTION", 0);
				String deptCode = getXMLElement(curRcd, "DEPTCODE", 0);
				
				String updated = getXMLElement(curRcd, "UPDATED", 0);
			
				if (tagValue == null) continue;				
			
				try{
					_WsTableDepartment.mDEPTID = WsConvert.parseInt(tagValue, 0);
					_WsTableDepartment.mDEPTDESC = deptDesc;
					_WsTableDepartment.mDEPTCODE = deptCode;

					if (updated != null && updated.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(updated);
						if (dt1 != null) {
							if (dt  != null && dt.getTime() > dt1.getTime())
								dt1 = dt;
						}
						else
							dt1 = dt;
					}
					
					gdDepartment.add(_WsTableDepartment);
            	} catch (Exception e) {
            		continue;
            	}
			}
			
			if (gdDepartment.size() < 1)return;

			
			
			ArrayList<WsTableDepartment> deptlist = WsAndroidMDDbAdapter.getDepartment();
			for (int i = 0; i < gdDepartment.size(); i++) {		
				WsTableDepartment curGd = gdDepartment.get(i);
				boolean find = false;
				for (int k = 0; k < deptlist.size(); k++) {		
					WsTableDepartment curdeptlist = deptlist.get(k);
					if (curdeptlist.mDEPTID == curGd.mDEPTID) {
						find = true;
						curdeptlist.mDEPTDESC = curGd.mDEPTDESC;
						curdeptlist.mDEPTCODE = curGd.mDEPTCODE;
						curdeptlist.Dehydrate();
						break;
					}
				}
	
				if (!find) {
					curGd.Insert();
					deptlist.add(curGd);
				}

			} 
		} catch (Exception ex) {
		} finally {
			WsTableTableUpdating.UpdateRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_DEPARTMENT, null, null, dt1);
		}
	}
	/**
	 * Fully synchronises the doctor table with the server list. Local doctors missing from the
	 * list are deleted, existing ones are updated field by field, and new ones are inserted. An
	 * empty server list returns before any deletion, so an empty or failed reply keeps the local
	 * doctors.
	 */
	private static void UpdateDoctorTables(ArrayList<String> rcds) {
		
		ArrayList<WsTableDoctor> gdDoctor = new ArrayList<WsTableDoctor>(); 

		for (int i = 0; i < rcds.size(); i++) {
			String curRcd = rcds.get(i);
		
			WsTableDoctor _WsTableDoctor = new WsTableDoctor();
		
			String tagValue = getXMLElement(curRcd, "doctorID", 0);
			String tagName = getXMLElement(curRcd, "Name", 0);
		
			if (tagValue == null) continue;				
		
			try{
				_WsTableDoctor.mDOCTORID = WsConvert.parseInt(tagValue, 0);
				_WsTableDoctor.mNAME = tagName;
				_WsTableDoctor.mPASSWORD = getXMLElement(curRcd, "PASSWORD", 0);
				_WsTableDoctor.mDEPTID = WsConvert.parseInt(getXMLElement(curRcd, "DEFDEP", 0), 0);
				_WsTableDoctor.mWTID = WsConvert.parseInt(getXMLElement(curRcd, "DEFWT", 0), 0);
				_WsTableDoctor.mNTUSER = getXMLElement(curRcd, "NTUSER", 0);
				
				gdDoctor.add(_WsTableDoctor);
        	} catch (Exception e) {
        		continue;
        	}
		}
		
		if (gdDoctor.size() < 1) return;

		ArrayList<WsTableDoctor> dbDoctor = WsAndroidMDDbAdapter.getDoctor();

		// After each removal the scan starts again from the beginning, because removing element j
		// shifts later indices and a running index would skip a row.
		boolean changed = true;
		
		while(changed) { // delete db records that don't exist in gdDoctor, rescanning after each removal
			changed = false;
			
			for (int j = 0; j < dbDoctor.size(); j++) {
				boolean found = false;
				
				WsTableDoctor cur = dbDoctor.get(j);
				for (int k = 0; k < gdDoctor.size(); k++) {
					WsTableDoctor cur2 = gdDoctor.get(k);
					
					if (cur.mDOCTORID == cur2.mDOCTORID) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					cur.Delete(); // remove doctor record from db
					dbDoctor.remove(j); // remove doctor record from db list
					changed = true; // flag as changed, force to repeat the while
					break;
				}
			}
		}

		for (int i = 0; i < gdDoctor.size(); i++) {		
			WsTableDoctor curGd = gdDoctor.get(i);
			boolean find = false;
			for (int k = 0; k < dbDoctor.size(); k++) {		
				WsTableDoctor curdocList = dbDoctor.get(k);
				if (curdocList.mDOCTORID == curGd.mDOCTORID) { 
					find = true;
					curdocList.mNAME = curGd.mNAME;
					curdocList.mPASSWORD = curGd.mPASSWORD;
					curdocList.mDEPTID = curGd.mDEPTID;
					curdocList.mWTID = curGd.mWTID;
					curdocList.mNTUSER = curGd.mNTUSER;
					curdocList.Dehydrate();
					
					break;
				}
			}

			if (!find) { 
				curGd.Insert();
				dbDoctor.add(curGd);
			}
		} 		
	}

	/**
	 * Mirrors the server's department-work-type pairs. A local pair is kept only if the same pair
	 * of IDs appears in the download. Pairs already present are left alone and new pairs are
	 * inserted. Records missing either ID are skipped.
	 */
	private static void UpdateDeptWorktype(ArrayList<String> rcds) {
		try {
			ArrayList<WsTableDeptWorktype> gdDeptWorktype = new ArrayList<WsTableDeptWorktype>();
			
			for (int i = 0; i < rcds.size(); i++) {
				String curRcd = rcds.get(i);

				WsTableDeptWorktype curDeptWorktype = new WsTableDeptWorktype();
			
				String deptID = getXMLElement(curRcd, "deptID", 0);
				String worktypeID = getXMLElement(curRcd, "worktypeID", 0);
			
				if (deptID == null || worktypeID == null) continue;				
			
				try {
					curDeptWorktype.mDeptID = WsConvert.parseInt(deptID, 0);
					curDeptWorktype.mWorktypeID = WsConvert.parseInt(worktypeID, 0);
					
					gdDeptWorktype.add(curDeptWorktype);
            	} catch (Exception e) {
            		continue;
            	}
			}	
			
			ArrayList<WsTableDeptWorktype> dbDeptWorkType = WsAndroidMDDbAdapter.getDeptWorktype();

			// The same restart-after-removal deletion pass as UpdateDoctorTables, matching on both
			// IDs.
			boolean changed = true;
			
			while(changed) { // delete db records that don't exist in gdDeptWorktype, rescanning after each removal
				changed = false;
				
				for (int j = 0; j < dbDeptWorkType.size(); j++) {
					boolean found = false;
					
					WsTableDeptWorktype cur = dbDeptWorkType.get(j);
					for (int k = 0; k < gdDeptWorktype.size(); k++) {
						WsTableDeptWorktype cur2 = gdDeptWorktype.get(k);
						
						if (cur.mDeptID == cur2.mDeptID && cur.mWorktypeID == cur2.mWorktypeID) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						cur.Delete(); // remove record from db
						dbDeptWorkType.remove(j); // remove record from db list
						changed = true; // flag as changed, force to repeat the while
						break;
					}
				}
			}

			for (int i = 0; i < gdDeptWorktype.size(); i++) {		
				WsTableDeptWorktype curGd = gdDeptWorktype.get(i);
				boolean find = false;
				for (int k = 0; k < dbDeptWorkType.size(); k++) {		
					WsTableDeptWorktype curdocList = dbDeptWorkType.get(k);
					if (curdocList.mDeptID == curGd.mDeptID && curdocList.mWorktypeID == curGd.mWorktypeID) { 
						// already exists
						find = true;
						break;
					}
				}
	
				if (!find) { // not found in db. insert
					curGd.Insert();
					dbDeptWorkType.add(curGd);
				}
			} 	
						
		} catch (Exception ex) {
		} finally {
			// These links carry no per-row date, so the current time is recorded as the
			// records-updated date, whether or not the merge succeeded.
			WsTableTableUpdating.UpdateRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_DEPTWORKTYPE, null, null, Calendar.getInstance().getTime());
		}
		
	}

	/**
	 * Builds a single-line address from a reverse-geocoding XML reply. It uses the first result
	 * whose first type is street_address. From that result's components it keeps the long names of
	 * the street number, route, locality, state-level area, postal code and country. It returns
	 * null when no street_address result exists or an error occurs.
	 */
	private static String getFormatted_address(String wholeXml) {
		try {
		
		ArrayList<String> rcds = GetTableRecords(wholeXml, "result");
		int pos = 0; 
		String best_address_component = null;
		
		while (pos < rcds.size()) {
			best_address_component = rcds.get(pos);
			
			// getXMLElement returns only the first type element, so a result or component is
			// classified by its first listed type.
			String addressType = getXMLElement(best_address_component, "type", 0);
			if (addressType == null) {
				pos++;
				best_address_component = null;
				continue;
			}
			
			if (addressType.compareToIgnoreCase("street_address") == 0) break;
			
			pos++;
			best_address_component = null;
		}
		
		if (best_address_component == null || best_address_component.length() < 1) {
			return null;
		}

		ArrayList<String> address_components = GetTableRecords(best_address_component, "address_component");
		
		String formatted_address = "";
		String street_number = null;
		String route = null;
		String locality = null;
		String administrative_area_level_1 = null;
		String state = null;
		String postal_code = null;
		String country = null;
		
		String longName_United_States = "United States";
		
		for (int j = 0; j < address_components.size(); j++)
		{
			String curComponent = address_components.get(j);
			String curType = null;

			curType = getXMLElement(curComponent, "type", 0);
			
			if (curType != null) {
				if (curType.compareToIgnoreCase("street_number") == 0) {
					street_number = getXMLElement(curComponent, "long_name", 0);
				}
				else if (curType.compareToIgnoreCase("route") == 0) {
					route = getXMLElement(curComponent, "long_name", 0);
				}
				else if (curType.compareToIgnoreCase("locality") == 0) {
					locality = getXMLElement(curComponent, "long_name", 0);
				}
				else if (curType.compareToIgnoreCase("administrative_area_level_3") == 0) {
					// A level-3 area is preferred for the state position. The level-1 area is used
					// only when no level-3 name was found.
					state = getXMLElement(curComponent, "long_name", 0);
				}
				else if (curType.compareToIgnoreCase("administrative_area_level_1") == 0) {
					administrative_area_level_1 = getXMLElement(curComponent, "long_name", 0);
				}
				else if (curType.compareToIgnoreCase("country") == 0) {
					country = getXMLElement(curComponent, "long_name", 0);
					// When the country is "United States", the component's own formatted_address
					// element is returned directly instead of the assembled string.
					if (country != null && country.compareToIgnoreCase(longName_United_States) == 0) {
						formatted_address = getXMLElement(curComponent, "formatted_address", 0);
						return formatted_address;
					}
				}
				else if (curType.compareToIgnoreCase("postal_code") == 0) {
					postal_code = getXMLElement(curComponent, "long_name", 0);
				}
			}
		}
		
		if (state == null || state.length() <= 0) {
			state = administrative_area_level_1;
		}
		
		// Missing parts are formatted by String.format as the text "null". Empty parts leave ", ,"
		// in the output, which getGoogleGeoAddress detects.
		formatted_address = String.format("%s %s, %s, %s %s, %s", street_number, route, locality, state, postal_code, country);
		return formatted_address;
		
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Reverse-geocodes a latitude and longitude with the public maps geocoding service's XML
	 * interface. It prefers the address assembled by getFormatted_address, and otherwise falls
	 * back to the first formatted_address element in the reply. It returns null on any failure.
	 */
	public static String getGoogleGeoAddress(double lat, double lng) {
		
		try {
		
		// Locale.US forces a dot as the decimal separator. Under a locale that uses commas, 40.5
		// would otherwise be written as "40,5" and break the latlng parameter.
		String googleUrl = String.format(Locale.US, "http://maps.google.com/maps/api/geocode/xml?latlng=%f,%f&sensor=false", lat, lng);
		URL url = new URL(googleUrl);

        InputSource iSource = new InputSource(url.openStream());
        InputStream iStream = iSource.getByteStream();
   	 	if (iStream != null) {
   	 		try {
   	 		ByteArrayOutputStream baos = new ByteArrayOutputStream();     
            byte[] buf = new byte[256]; 
            
            while (true) {     
                int n = iStream.read(buf, 0, 256);    
                if (n == -1)      
                    break;     
                baos.write(buf, 0, n);    
            }     
            baos.flush();     
            byte[] reply = baos.toByteArray();
		    
		    String result = new String(reply);
		    
		    result = stringByExpandingXMLEntitiesFromString(result);

		    String formatted_address0 = getFormatted_address(result);
		    
		    // The assembled address is replaced by the service's own formatted_address whenever it
		    // is null, empty or contains ", ", which marks an empty part.
		    boolean isNoRepetition = formatted_address0 != null && formatted_address0.indexOf(", ,") < 0;
		    if (!isNoRepetition || (formatted_address0 == null || formatted_address0.length() < 1)) {
		    	formatted_address0 = getXMLElement(result, "formatted_address", 0);
		    }
		    
		    return formatted_address0;

   	 		} 
   	 		finally
   	 		{
   	 			iStream.close();
   	 		}
   	 	}
   	 	}
   	 	catch (Exception e) {
   	 	}
		
		return null;
	}
	
	/**
	 * Stores the profile returned by GetUserInfo. The author name goes into the doctor-name
	 * setting, empty when missing. The default work type and department are stored as integers, 0
	 * when missing or unparsable. A doctor row for AUTHORID is then saved with the locally stored
	 * password.
	 */
	private static void UpdateUserInfo(String userInfo)
	{
		try {
			String tmpID = getXMLElement(userInfo, "AUTHORID", 0);
			String tmpName = getXMLElement(userInfo, "AUTHORNAME", 0);
			String defaultWT = getXMLElement(userInfo, "DEFWT", 0);
			String defaultDep = getXMLElement(userInfo, "DEFDEP", 0);
			String tmpNTUser = getXMLElement(userInfo, "NTUSER", 0);
			
			WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_NAME);
				if (tmpName == null || tmpName.length() <= 0) _WsTableSetting.mSettingValue = "";
				else {
					_WsTableSetting.mSettingValue = tmpName;
				}
				_WsTableSetting.Dehydrate();
			
				_WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_WORKTYPE);
				_WsTableSetting.mSettingValue = Integer.toString(WsConvert.parseInt(defaultWT, 0));
				_WsTableSetting.Dehydrate();
			
				_WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_DEPARTMENT);
				_WsTableSetting.mSettingValue = Integer.toString(WsConvert.parseInt(defaultDep, 0));
				_WsTableSetting.Dehydrate();

			WsTableDoctor _WsTableDoctor_Local = new WsTableDoctor();
			_WsTableDoctor_Local.mDOCTORID = WsConvert.parseInt(tmpID, 0);
			
				_WsTableDoctor_Local.mNAME = tmpName;
				_WsTableDoctor_Local.mPASSWORD = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD).mSettingValue;
				_WsTableDoctor_Local.mDEPTID = WsConvert.parseInt(defaultDep, 0);
				_WsTableDoctor_Local.mWTID = WsConvert.parseInt(defaultWT, 0);
				_WsTableDoctor_Local.mNTUSER = tmpNTUser;
				_WsTableDoctor_Local.Dehydrate();
		} catch (Exception ex) {
		}	
	}
	/**
	 * Merges census records into both the census and the patient tables. Census rows are matched
	 * by CENSUSID and patients by SUBJECTID, and existing rows are updated while new ones are
	 * inserted. The newest of all UPDATED and PTUPDATED dates is stored, together with the first
	 * ALTERNATEAUTHORID seen, for the next incremental download.
	 */
	private static void UpdateCensusTables(ArrayList<String> rcds)
	{
		ArrayList<WsTableCensus> useCensus = new ArrayList<WsTableCensus>(); 
		ArrayList<WsTablePatient> usePatients = new ArrayList<WsTablePatient>();
		Date dt1 = null;
		String lastAltID = null; 
		

		try {
			for (int i = 0; i < rcds.size(); i++) {
				String curRcd = rcds.get(i);

				WsTableCensus _WsTableCensus = new WsTableCensus();
			
				String tagValue = getXMLElement(curRcd, "CENSUSID", 0);

				// The first non-null alternate author ID is kept even if its record is skipped
				// later for lacking a CENSUSID. It becomes the doctor key for the stored census
				// update date.
				String altStr = getXMLElement(curRcd, "ALTERNATEAUTHORID", 0);
				if (lastAltID == null && altStr != null) {
					lastAltID = altStr;
				}
				
				String censusSubjectID = getXMLElement(curRcd, "SUBJECTID", 0);
				String censusDictated = getXMLElement(curRcd, "DICTATED", 0);
				String censusDepartment = getXMLElement(curRcd, "DEPTID", 0);

				String last_updated = getXMLElement(curRcd, "UPDATED", 0);

				String censusLName = getXMLElement(curRcd, "LASTNAME", 0);
				String censusFName = getXMLElement(curRcd, "FIRSTNAME", 0);

				String censusDateOfBirth = getXMLElement(curRcd, "DATEOFBIRTH", 0);
				String censusAddress1 = getXMLElement(curRcd, "ADDRESS1", 0);
				String censusAddress2 = getXMLElement(curRcd, "ADDRESS2", 0);
				String censusCity = getXMLElement(curRcd, "CITY", 0);
				String censusState = getXMLElement(curRcd, "STATE", 0);
				String censusZip = getXMLElement(curRcd, "ZIP", 0);
				String censusHomeNumber = getXMLElement(curRcd, "HOMENUMBER", 0);
				String censusBusinessNumber = getXMLElement(curRcd, "BUSINESSNUMBER", 0);
				String censusSSN = getXMLElement(curRcd, "SSN", 0);
				String censusInsuranceName = getXMLElement(curRcd, "INSURANCENAME", 0);

				String patientLastUpdated = getXMLElement(curRcd, "PTUPDATED", 0);
				
				if (tagValue == null) continue;				
			
					try{
					
					_WsTableCensus.mCENSUSID = WsConvert.parseInt(tagValue, 0);
					_WsTableCensus.mA_AUTHORID = WsConvert.parseInt(altStr, 0);
					_WsTableCensus.mSUBJECTID = censusSubjectID;
					
					_WsTableCensus.mDEPTID = WsConvert.parseInt(censusDepartment, 0);

					if (last_updated != null && last_updated.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(last_updated);
						if (dt1 != null) {
							if (dt  != null && dt.getTime() > dt1.getTime())
								dt1 = dt;
						}
						else
							dt1 = dt;
					}
					
					_WsTableCensus.mFNAME = censusFName;
					_WsTableCensus.mLNAME = censusLName;
					
					// Only a case-insensitive "y" counts as dictated. A dictated row also gets the
					// completed server status, while an undictated row keeps the default status of
					// a new WsTableCensus.
					if (censusDictated == null || censusDictated.length() == 0) {
						_WsTableCensus.mDICTATED = 0;
					}
					else {
						if (censusDictated.compareToIgnoreCase("y") == 0) {
							_WsTableCensus.mDICTATED = 1;
						}
						else {
							_WsTableCensus.mDICTATED = 0;
						}
					}
					
					if (_WsTableCensus.mDICTATED == 1) _WsTableCensus.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
					
					useCensus.add(_WsTableCensus);

					
					WsTablePatient _WsTablePatient = new WsTablePatient();
					
					_WsTablePatient.mSUBJECTID = censusSubjectID;
					_WsTablePatient.mLASTNAME = censusLName;
					_WsTablePatient.mFIRSTNAME = censusFName;

					if (censusDateOfBirth != null && censusDateOfBirth.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(censusDateOfBirth);
						_WsTablePatient.mDATEOFBIRTH = dt;
					}
					else _WsTablePatient.mDATEOFBIRTH = null;
					
					_WsTablePatient.mADDRESS1 = censusAddress1;
					_WsTablePatient.mADDRESS2 = censusAddress2;
					_WsTablePatient.mCITY = censusCity;
					_WsTablePatient.mSTATE = censusState;
					_WsTablePatient.mZIP = censusZip;
					_WsTablePatient.mHOMENUMBER = censusHomeNumber;
					_WsTablePatient.mBUSINESSNUMBER = censusBusinessNumber;
					_WsTablePatient.mSSN = censusSSN;
					_WsTablePatient.mINSURANCENAME = censusInsuranceName;

					// The patient's own update date feeds the same newest-date tracker, so a
					// patient-only change still advances the next census download window.
					if (patientLastUpdated != null && patientLastUpdated.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(patientLastUpdated);
						if (dt1 != null) {
							if (dt  != null && dt.getTime() > dt1.getTime())
								dt1 = dt;
						}
						else
							dt1 = dt;
					}
					
					usePatients.add(_WsTablePatient);
            	} catch (Exception e) {
            		continue;
            	}
			}
			
			// With no usable census rows, neither table is touched. The finally block still
			// records the date.
			if (useCensus.size() < 1) return;
	
			for (int i = 0; i < useCensus.size(); i++) {		
				WsTableCensus curCensus = useCensus.get(i);
				WsTableCensus localCensus = WsTableCensus.getCensusRecord(curCensus.mCENSUSID);
	
				if (localCensus == null) { 
					curCensus.Insert();
				}
				else {
					localCensus.mA_AUTHORID = curCensus.mA_AUTHORID;
					localCensus.mSUBJECTID = curCensus.mSUBJECTID;
					localCensus.mDICTATED = curCensus.mDICTATED;
					localCensus.mDEPTID = curCensus.mDEPTID;
					localCensus.mFNAME = curCensus.mFNAME;
					localCensus.mLNAME = curCensus.mLNAME;
					localCensus.mSTATUS = curCensus.mSTATUS;
					
					localCensus.Dehydrate();
				}
			} 
			
			for (int i = 0; i < usePatients.size(); i++) {		
				WsTablePatient curPatient = usePatients.get(i);
				WsTablePatient localPatient = WsTablePatient.getPatientRecord(curPatient.mSUBJECTID);
				
				if (localPatient != null) {
					localPatient.mADDRESS1 = curPatient.mADDRESS1;		
					localPatient.mADDRESS2 = curPatient.mADDRESS2;		
					localPatient.mBUSINESSNUMBER = curPatient.mBUSINESSNUMBER;		
					localPatient.mCITY = curPatient.mCITY;		
					localPatient.mDATEOFBIRTH = curPatient.mDATEOFBIRTH;	
					localPatient.mFIRSTNAME = curPatient.mFIRSTNAME;	
					localPatient.mLASTNAME = curPatient.mLASTNAME;	
					localPatient.mHOMENUMBER = curPatient.mHOMENUMBER;	
					localPatient.mINSURANCENAME = curPatient.mINSURANCENAME;	
					localPatient.mSSN = curPatient.mSSN;	
					localPatient.mSTATE = curPatient.mSTATE;	
					localPatient.mZIP = curPatient.mZIP;	
					
					localPatient.Dehydrate();
				}
				else {
					curPatient.Insert();
				}
			} 
				
		} 
		catch (Exception ex) 
		{
		} 
		finally {
			// The newest date is recorded in finally, keyed by table type and alternate author, so
			// a partial failure still moves the incremental window.
			WsTableTableUpdating.UpdateRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_CENSUS, lastAltID, null, dt1);
		}
		
	}

	/**
	 * Merges schedule records into the schedule and patient tables. Visits are matched by VISITID
	 * and patients by SUBJECTID. The date of service is cut to midnight local time, and records
	 * without a date of service are skipped. The first record's service date and the newest
	 * UPDATED or PTUPDATED date are recorded in finally for that day's incremental download.
	 */
	private static void UpdateScheduleTables(ArrayList<String> rcds)
	{
		ArrayList<WsTableSchedule> useSchedule = new ArrayList<WsTableSchedule>();
		ArrayList<WsTablePatient> usePatients = new ArrayList<WsTablePatient>();
		Date firstDate = null;
		Date updateDate = null;
		String alternateAuthorID = null;
		

		try {
			for (int i = 0; i < rcds.size(); i++) {
				String curRcd = rcds.get(i);

				WsTableSchedule _WsTableSchedule = new WsTableSchedule();
			
				String tagValue = getXMLElement(curRcd, "VISITID", 0);

				String altStr = getXMLElement(curRcd, "ALTERNATEAUTHORID", 0);
				if (alternateAuthorID == null && altStr != null) {
					alternateAuthorID = altStr;
				}

				
				String scheduleSubjectID = getXMLElement(curRcd, "SUBJECTID", 0);
				String scheduleDateOfService = getXMLElement(curRcd, "DATEOFSERVICE", 0);
				String scheduleTimeOfService = getXMLElement(curRcd, "TIMEOFSERVICE", 0);

				String last_updated = getXMLElement(curRcd, "UPDATED", 0);
				
				String scheduleDictated = getXMLElement(curRcd, "DICTATED", 0);

				String scheduleLName = getXMLElement(curRcd, "LASTNAME", 0);
				String scheduleFName = getXMLElement(curRcd, "FIRSTNAME", 0);

				String scheduleDateOfBirth = getXMLElement(curRcd, "DATEOFBIRTH", 0);
				String scheduleAddress1 = getXMLElement(curRcd, "ADDRESS1", 0);
				String scheduleAddress2 = getXMLElement(curRcd, "ADDRESS2", 0);
				String scheduleCity = getXMLElement(curRcd, "CITY", 0);
				String scheduleState = getXMLElement(curRcd, "STATE", 0);
				String scheduleZip = getXMLElement(curRcd, "ZIP", 0);
				String scheduleHomeNumber = getXMLElement(curRcd, "HOMENUMBER", 0);
				String scheduleBusinessNumber = getXMLElement(curRcd, "BUSINESSNUMBER", 0);
				String scheduleSSN = getXMLElement(curRcd, "SSN", 0);
				String scheduleInsuranceName = getXMLElement(curRcd, "INSURANCENAME", 0);

				String patientLastUpdated = getXMLElement(curRcd, "PTUPDATED", 0);
				
				if (tagValue == null) continue;				
			
				try{
					
					_WsTableSchedule.mVISITID = WsConvert.parseInt(tagValue, 0);
					_WsTableSchedule.mALTERNATEAUTHORID = WsConvert.parseInt(altStr, 0);
					_WsTableSchedule.mSUBJECTID = scheduleSubjectID;
					
					if (scheduleDateOfService != null && scheduleDateOfService.length() > 0) {
						Date dateOfService = WsConvert.getDateFromDotNetDateTimeString(scheduleDateOfService);
						// The deprecated year, month and day constructor rebuilds the date at
						// local midnight, dropping the time of day, so all visits on one day share
						// the same date value.
						_WsTableSchedule.mDATEOFSERVICE = new Date(dateOfService.getYear(), dateOfService.getMonth(), dateOfService.getDate());
					}
					else continue;
					// The first accepted record's date identifies the schedule day under which the
					// update date is stored. This assumes one download covers a single day, as
					// GetSchedule3 requests.
					if (firstDate == null) firstDate = _WsTableSchedule.mDATEOFSERVICE;
						
					_WsTableSchedule.mTIMEOFSERVICE = scheduleTimeOfService;

					if (last_updated != null && last_updated.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(last_updated);
						if (updateDate != null) {
							if (dt  != null && dt.getTime() > updateDate.getTime())
								updateDate = dt;
						}
						else
							updateDate = dt;
					}
					
					_WsTableSchedule.mFIRSTNAME = scheduleFName;
					_WsTableSchedule.mLASTNAME = scheduleLName;
					
					if (scheduleDictated == null || scheduleDictated.length() == 0) {
						_WsTableSchedule.mDICTATED = 0;
					}
					else {
						if (scheduleDictated.compareToIgnoreCase("y") == 0) {
							_WsTableSchedule.mDICTATED = 1;
						}
						else {
							_WsTableSchedule.mDICTATED = 0;
						}
					}
					
					if (_WsTableSchedule.mDICTATED == 1) _WsTableSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
					
					useSchedule.add(_WsTableSchedule);					
					
					WsTablePatient _WsTablePatient = new WsTablePatient();
					
					_WsTablePatient.mSUBJECTID = scheduleSubjectID;
					_WsTablePatient.mLASTNAME = scheduleLName;
					_WsTablePatient.mFIRSTNAME = scheduleFName;

					if (scheduleDateOfBirth != null && scheduleDateOfBirth.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(scheduleDateOfBirth);
						_WsTablePatient.mDATEOFBIRTH = dt;
					}
					else _WsTablePatient.mDATEOFBIRTH = null;

					_WsTablePatient.mADDRESS1 = scheduleAddress1;
					_WsTablePatient.mADDRESS2 = scheduleAddress2;
					_WsTablePatient.mCITY = scheduleCity;
					_WsTablePatient.mSTATE = scheduleState;
					_WsTablePatient.mZIP = scheduleZip;
					_WsTablePatient.mHOMENUMBER = scheduleHomeNumber;
					_WsTablePatient.mBUSINESSNUMBER = scheduleBusinessNumber;
					_WsTablePatient.mSSN = scheduleSSN;
					_WsTablePatient.mINSURANCENAME = scheduleInsuranceName;

					if (patientLastUpdated != null && patientLastUpdated.length() > 0) {
						Date dt = WsConvert.getDateFromDotNetDateTimeString(patientLastUpdated);
						if (updateDate != null) {
							if (dt  != null && dt.getTime() > updateDate.getTime())
								updateDate = dt;
						}
						else
							updateDate = dt;
					}
					
					usePatients.add(_WsTablePatient);
            	} catch (Exception e) {
            		continue;
            	}
			}
			
			if (useSchedule.size() < 1) return;
	
			for (int i = 0; i < useSchedule.size(); i++) {		
				WsTableSchedule curSchedule = useSchedule.get(i);
				WsTableSchedule localSchedule = WsTableSchedule.getScheduleRecord(curSchedule.mVISITID);
	
				if (localSchedule == null) { 
					curSchedule.Insert();
				}
				else {
					localSchedule.mALTERNATEAUTHORID = curSchedule.mALTERNATEAUTHORID;
					localSchedule.mDATEOFSERVICE = curSchedule.mDATEOFSERVICE;
					localSchedule.mTIMEOFSERVICE = curSchedule.mTIMEOFSERVICE;
					localSchedule.mDICTATED = curSchedule.mDICTATED;
					localSchedule.mFIRSTNAME = curSchedule.mFIRSTNAME;
					localSchedule.mLASTNAME = curSchedule.mLASTNAME;
					// A local status is overwritten only when the server marks the visit as
					// dictated. An undictated server row does not reset a status that was set
					// locally.
					if (curSchedule.mDICTATED != 0) localSchedule.mSTATUS = curSchedule.mSTATUS;
					
					localSchedule.Dehydrate();
				}
			}
			
			for (int i = 0; i < usePatients.size(); i++) {		
				WsTablePatient curPatient = usePatients.get(i);
				WsTablePatient localPatient = WsTablePatient.getPatientRecord(curPatient.mSUBJECTID);
				
				if (localPatient != null) {
					localPatient.mADDRESS1 = curPatient.mADDRESS1;		
					localPatient.mADDRESS2 = curPatient.mADDRESS2;		
					localPatient.mBUSINESSNUMBER = curPatient.mBUSINESSNUMBER;		
					localPatient.mCITY = curPatient.mCITY;		
					localPatient.mDATEOFBIRTH = curPatient.mDATEOFBIRTH;	
					localPatient.mFIRSTNAME = curPatient.mFIRSTNAME;	
					localPatient.mLASTNAME = curPatient.mLASTNAME;	
					localPatient.mHOMENUMBER = curPatient.mHOMENUMBER;	
					localPatient.mINSURANCENAME = curPatient.mINSURANCENAME;	
					localPatient.mSSN = curPatient.mSSN;	
					localPatient.mSTATE = curPatient.mSTATE;	
					localPatient.mZIP = curPatient.mZIP;	
					
					localPatient.Dehydrate();
				}
				else {
					curPatient.Insert();
				}
			}			 
				
		} catch (Exception ex) {
		} finally {
			WsTableTableUpdating.UpdateRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_SCHEDULE, alternateAuthorID, firstDate, updateDate);
		}
		
	}

	/**
	 * Merges patient search results. Known patients are updated when the stored SUBJECTID matches
	 * case-insensitively. Unknown patients are inserted only when fullPatient is true. When
	 * fullPatient is false, each parsed patient is appended to the list from getPatientSearch
	 * instead. Dates of birth use getDateFromServiceString1, not the .NET date parser used for
	 * census and schedule.
	 */
	private static void UpdatePatientTable(ArrayList<String> rcds, boolean fullPatient)
	{
		ArrayList<WsTablePatient> usePatients = new ArrayList<WsTablePatient>();
		ArrayList<WsTablePatient> localPatient = WsAndroidMDDbAdapter.getPatientSearch();
		
		for (int i = 0; i < rcds.size(); i++) {
			String curRcd = rcds.get(i);

			WsTablePatient _WsTablePatient = new WsTablePatient();
			
			String tagValue = getXMLElement(curRcd, "SUBJECTID", 0);
			
			String patientLName = getXMLElement(curRcd, "LASTNAME", 0);
			String patientFName = getXMLElement(curRcd, "FIRSTNAME", 0);
			
			String patientDateOfBirth = getXMLElement(curRcd, "DATEOFBIRTH", 0);
			String patientAddress1 = getXMLElement(curRcd, "ADDRESS1", 0);
			String patientAddress2 = getXMLElement(curRcd, "ADDRESS2", 0);
			String patientCity = getXMLElement(curRcd, "CITY", 0);
			String patientState = getXMLElement(curRcd, "STATE", 0);
			String patientZip = getXMLElement(curRcd, "ZIP", 0);
			String patientHomeNumber = getXMLElement(curRcd, "HOMENUMBER", 0);
			String patientBusinessNumber = getXMLElement(curRcd, "BUSINESSNUMBER", 0);
			String patientSSN = getXMLElement(curRcd, "SSN", 0);
			String patientInsuranceName = getXMLElement(curRcd, "INSURANCENAME", 0);

			String last_updated = getXMLElement(curRcd, "UPDATED", 0);
			
			if (tagValue == null) continue;				
		
			try{
				
				_WsTablePatient.mSUBJECTID = tagValue;
				_WsTablePatient.mLASTNAME = patientLName;
				_WsTablePatient.mFIRSTNAME = patientFName;
				
				if (patientDateOfBirth != null && patientDateOfBirth.length() > 0) {
					Date dt = WsConvert.getDateFromServiceString1(patientDateOfBirth);
					_WsTablePatient.mDATEOFBIRTH = dt;
				}
				else _WsTablePatient.mDATEOFBIRTH = null;

				_WsTablePatient.mADDRESS1 = patientAddress1;
				_WsTablePatient.mADDRESS2 = patientAddress2;
				_WsTablePatient.mCITY = patientCity;
				_WsTablePatient.mSTATE = patientState;
				_WsTablePatient.mZIP = patientZip;
				_WsTablePatient.mHOMENUMBER = patientHomeNumber;
				_WsTablePatient.mBUSINESSNUMBER = patientBusinessNumber;
				_WsTablePatient.mSSN = patientSSN;
				_WsTablePatient.mINSURANCENAME = patientInsuranceName;

				usePatients.add(_WsTablePatient);
				// When fullPatient is false, every parsed patient, new or not, is appended to the
				// search list and no new database rows are created.
				if (!fullPatient) localPatient.add(_WsTablePatient);
        	} catch (Exception e) {
        		continue;
        	}
			
		}

		if (usePatients.size() < 1) return;
		
		for (int i = 0; i < usePatients.size(); i++) {
			WsTablePatient curPatient = usePatients.get(i);
			
			WsTablePatient patientRecord = WsTablePatient.getPatientRecord(curPatient.mSUBJECTID);
			
			if (patientRecord == null) { 
				if (fullPatient) {
					curPatient.Insert();
				}
			}
			else {
				if (patientRecord.mSUBJECTID.compareToIgnoreCase(curPatient.mSUBJECTID) == 0) {
					patientRecord.mLASTNAME = curPatient.mLASTNAME;
					patientRecord.mFIRSTNAME = curPatient.mFIRSTNAME;
					
					patientRecord.mDATEOFBIRTH = curPatient.mDATEOFBIRTH;
					patientRecord.mADDRESS1 = curPatient.mADDRESS1;
					patientRecord.mADDRESS2 = curPatient.mADDRESS2;
					patientRecord.mCITY = curPatient.mCITY;
					patientRecord.mSTATE = curPatient.mSTATE;
					patientRecord.mZIP = curPatient.mZIP;
					patientRecord.mHOMENUMBER = curPatient.mHOMENUMBER;
					patientRecord.mBUSINESSNUMBER = curPatient.mBUSINESSNUMBER;
					patientRecord.mSSN = curPatient.mSSN;
					patientRecord.mINSURANCENAME = curPatient.mINSURANCENAME;
					
					patientRecord.Dehydrate();
				}
			}
		} 
	}
	
	/**
	 * Converts the server's screen-timeout minutes into a setting index: under 5 or unparsable
	 * gives 0, 5-9 gives 1, 10-14 gives 2, 15-29 gives 3, 30-59 gives 4, and 60 or more gives 5.
	 * For example, 20 minutes stores 3.
	 */
	private static void UpdateServerScreenTimeoutSetting(String timeoutString) {
		try {
			WsTableSetting _WsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_SCREEN_TIMEOUT);
			int timeoutMinutes = WsConvert.parseInt(timeoutString, 0);
			int iTimeout = 0;
			if (timeoutMinutes >= 5) {
				if (timeoutMinutes < 10) iTimeout = 1;
				else if (timeoutMinutes < 15) iTimeout = 2; 
				else if (timeoutMinutes < 30) iTimeout = 3; 
				else if (timeoutMinutes < 60) iTimeout = 4;
				else iTimeout = 5;
			}	
			
			_WsTableSetting.mSettingValue = String.valueOf(iTimeout);
			_WsTableSetting.Dehydrate();

		} catch (Exception ex) {
			
		} finally {
			// The active screen-timeout settings are refreshed in finally, so they are re-read
			// even if saving the new value failed.
			WsAndroidMDDbAdapter.updateScreenTimeoutSettings();
		}
	}

}
